// Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeature (GeoTools is not served here): attribute values in the order of their type.
package org.opengis.feature.simple;

public class SimpleFeature {
    private final SimpleFeatureType type;
    private final Object[] values;

    public SimpleFeature(SimpleFeatureType type, Object[] values) {
        this.type = type;
        this.values = values;
    }

    public SimpleFeatureType getFeatureType() {
        return type;
    }

    public SimpleFeatureType getType() {
        return type;
    }

    public int getAttributeCount() {
        return values.length;
    }

    public Object getAttribute(int index) {
        return values[index];
    }

    /** The value of the attribute of that name, or null when the type has no such attribute. */
    public Object getAttribute(String name) {
        int index = type.indexOf(name);
        return index < 0 ? null : values[index];
    }

    public void setAttribute(int index, Object value) {
        values[index] = value;
    }

    public void setAttribute(String name, Object value) {
        int index = type.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown attribute " + name);
        }
        values[index] = value;
    }

    /**
     * With no geometry attribute this throws NullPointerException; GeoTools returns null.
     */
    public Object getDefaultGeometry() {
        return getAttribute(type.getGeometryDescriptor().getLocalName());
    }

    public void setDefaultGeometry(Object geometry) {
        setAttribute(type.getGeometryDescriptor().getLocalName(), geometry);
    }
}
