// Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeatureType (GeoTools is not served here): a named list of attributes with a CRS.
package org.opengis.feature.simple;

import java.util.List;

import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureType {
    private final String name;
    private final CoordinateReferenceSystem crs;
    private final List<AttributeDescriptor> descriptors;

    public SimpleFeatureType(String name, CoordinateReferenceSystem crs, List<AttributeDescriptor> descriptors) {
        this.name = name;
        this.crs = crs;
        this.descriptors = List.copyOf(descriptors);
    }

    /**
     * A plain string here, where GeoTools gives a Name.
     */
    public String getName() {
        return name;
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    /** The first geometry attribute, or null when there is none. */
    public GeometryDescriptor getGeometryDescriptor() {
        for (AttributeDescriptor descriptor : descriptors) {
            if (descriptor instanceof GeometryDescriptor) {
                return (GeometryDescriptor) descriptor;
            }
        }
        return null;
    }

    public List<AttributeDescriptor> getAttributeDescriptors() {
        return descriptors;
    }

    public int getAttributeCount() {
        return descriptors.size();
    }

    public AttributeDescriptor getDescriptor(int index) {
        return descriptors.get(index);
    }

    /** The index of the attribute of that name, or -1. */
    public int indexOf(String name) {
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).getLocalName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
