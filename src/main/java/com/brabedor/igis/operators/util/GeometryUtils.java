/*
 * Flattens a MultiPolygon into its Polygon members in order, skipping null or empty members and
 * any other geometry type. Nested MultiPolygons are walked recursively, so their polygons are
 * added where the nested member stood.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public class GeometryUtils {
    public static List<Polygon> multiPolygonToPolygon(MultiPolygon multiPolygon) {
        List<Polygon> geometryList = new ArrayList<>();
        int numPolygons = multiPolygon.getNumGeometries();
        for (int i = 0; i < numPolygons; i++) {
            Geometry geometry = multiPolygon.getGeometryN(i);
            if (geometry == null)
                continue;
            if (geometry.isEmpty()) {
                continue;   //比如空的geometry
            }
            if(geometry instanceof Polygon){
                geometryList.add((Polygon)geometry);
            } else if(geometry instanceof MultiPolygon){    //这里是为了应付 MultiPolygon 的递归嵌套
                List<Polygon> geometries = multiPolygonToPolygon((MultiPolygon) geometry);
                geometryList.addAll(geometries);
            }
        }
        return geometryList;
    }
}
