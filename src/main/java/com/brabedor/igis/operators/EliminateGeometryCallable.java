/*
 * Holds a polygon list for a Callable task and carries a static routine that counts which polygons
 * of a feature list fall below an area threshold. countEliminatePolygons repeats the preparation
 * steps of EliminateGeometry's list-level elimination. It derives the projected flag from the
 * first feature's CRS and flattens MultiPolygon or Polygon features into one polygon list. It then
 * flags each polygon whose exterior area minus hole areas is below the threshold. Its only output
 * is the printed totals of all, eliminated and kept patches.
 */
package com.brabedor.igis.operators;

import com.brabedor.igis.operators.util.AreaPoly;
import com.brabedor.igis.operators.util.GeometryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;

public class EliminateGeometryCallable implements Callable<List<Polygon>> {
    /**
     * Set once by the constructor, which stores the caller's list reference.
     */
    private final List<Polygon> polygons;

    EliminateGeometryCallable(List<Polygon> polygons) {
        this.polygons = polygons;
    }

    @Override
    public List<Polygon> call() throws Exception {
        return null;
    }


    /**
     * Returns silently for an empty list; a CRS that is neither projected nor geographic, or no
     * CRS, throws before anything is counted.
     */
    private static void countEliminatePolygons(List<SimpleFeature> simpleFeatures, double eliminateAreaThreshold) {
        long startTime = System.currentTimeMillis();
        if (simpleFeatures.size() <= 0) {
            return;
        }

        boolean isProjected = false;
        SimpleFeature simpleFeature = simpleFeatures.get(0);
        SimpleFeatureType featureType = simpleFeature.getFeatureType();
        CoordinateReferenceSystem crs = featureType.getCoordinateReferenceSystem();
        if (crs instanceof ProjectedCRS) {
            isProjected = true;

        } else if (crs instanceof GeographicCRS) {
            isProjected = false;
            System.out.println("坐标系类型: 地理坐标系 (GeographicCRS)");

        } else if (crs != null) {
            throw new RuntimeException("坐标系类型: 其他坐标系");
        } else {
            throw new RuntimeException("未定义坐标系");
        }


        //多边形数量统计
        Geometry geometry = (Geometry) simpleFeature.getDefaultGeometry();
        List<Polygon> polygonList = new ArrayList<>();
        // Ids count through all features' parts, so features with 2 and 3 parts get [0,1] and
        // [2,3,4]; the map is filled but not read later in this method.
        HashMap<Integer, List<Integer>> multiPolygonCats = new HashMap<>(); //multiPolygon要素ID和poly的cat对应的映射表
        if (geometry instanceof MultiPolygon) {
            int polygonId = 0;
            for(int i=0; i<simpleFeatures.size(); i++) {
                List<Integer> cats = new ArrayList<>();
                MultiPolygon multiPolygon = (MultiPolygon) simpleFeatures.get(i).getDefaultGeometry();
                List<Polygon> polygons = GeometryUtils.multiPolygonToPolygon(multiPolygon);
                for (int j=0; j<polygons.size(); j++) {
                    polygonList.add(polygons.get(j));
                    cats.add(polygonId);
                    polygonId++;
                }
                multiPolygonCats.put(i, cats);
            }

        } else if (geometry instanceof Polygon) {
            for(int i=0; i<simpleFeatures.size(); i++) {
                polygonList.add((Polygon) simpleFeatures.get(i).getDefaultGeometry());
            }
        } else {
            throw new RuntimeException("Error: geometry class not support!");
        }

        List<Boolean> eliminatePolygonFlags = new ArrayList<>();
        int eliminatePolygonNum=0;
        // A polygon with exterior area 120 and holes of 15 and 10 has net area 95 and is flagged
        // for threshold 100; a net area equal to the threshold is kept.
        for (int i=0; i<polygonList.size(); i++) {
            Polygon polygon = polygonList.get(i);
            double exteriorRingArea = AreaPoly.G_area_of_polygon(Arrays.asList(polygon.getExteriorRing().getCoordinates()), isProjected);
            for (int j=0; j<polygon.getNumInteriorRing(); j++) {
                double interiorRingArea = AreaPoly.G_area_of_polygon(Arrays.asList(polygon.getInteriorRingN(j).getCoordinates()), isProjected);
                exteriorRingArea -= interiorRingArea;
            }
            if (exteriorRingArea < eliminateAreaThreshold) {
                eliminatePolygonFlags.add(true);
                eliminatePolygonNum++;
            } else {
                eliminatePolygonFlags.add(false);
            }
        }

        //测试
        System.out.println("总图斑："+polygonList.size());
        System.out.println("消除图斑："+eliminatePolygonNum);
        System.out.println("保留图斑："+(polygonList.size()-eliminatePolygonNum));

        if (eliminatePolygonNum <= 0)    //没有需要删除的图斑
            return ;
    }

    public static void tt(List<SimpleFeature> simpleFeatures, double eliminateAreaThreshold, String method) {

    }
}
