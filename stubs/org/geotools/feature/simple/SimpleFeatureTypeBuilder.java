// Stand-in for GeoTools' org.geotools.feature.simple.SimpleFeatureTypeBuilder (GeoTools is not served here).
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Geometry;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Gathers a name, CRS and ordered attributes; the CRS stays on the type, not on each geometry
 * attribute as in GeoTools.
 */
public class SimpleFeatureTypeBuilder {
    private String name;
    private CoordinateReferenceSystem crs;
    private final List<AttributeDescriptor> descriptors = new ArrayList<>();

    public void setName(String name) {
        this.name = name;
    }

    public void setCRS(CoordinateReferenceSystem crs) {
        this.crs = crs;
    }

    public SimpleFeatureTypeBuilder crs(CoordinateReferenceSystem crs) {
        this.crs = crs;
        return this;
    }

    /** A JTS geometry class makes a geometry attribute; the first one is the default geometry. */
    public void add(String name, Class<?> binding) {
        descriptors.add(Geometry.class.isAssignableFrom(binding)
                ? new GeometryDescriptor(name, binding) : new AttributeDescriptor(name, binding));
    }

    public SimpleFeatureType buildFeatureType() {
        return new SimpleFeatureType(name, crs, descriptors);
    }
}
