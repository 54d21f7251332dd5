// Stand-in for GeoTools' org.geotools.feature.simple.SimpleFeatureBuilder (GeoTools is not served here).
package org.geotools.feature.simple;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {
    private final SimpleFeatureType type;
    private Object[] values;
    private int next;

    public SimpleFeatureBuilder(SimpleFeatureType type) {
        this.type = type;
        this.values = new Object[type.getAttributeCount()];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    /** Sets the attribute after the last one added. */
    public void add(Object value) {
        values[next++] = value;
    }

    /** Builds the feature from the values set so far and resets the builder. */
    public SimpleFeature buildFeature(String id) {
        // The id is ignored here; GeoTools gives it to the feature.
        SimpleFeature feature = new SimpleFeature(type, values);
        values = new Object[type.getAttributeCount()];
        next = 0;
        return feature;
    }
}
