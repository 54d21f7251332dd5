// Stand-in for GeoTools' org.geotools.data.DataUtilities (GeoTools is not served here): builds a type from "name:Type,...".
package org.geotools.data;

import java.util.Date;
import java.util.Map;

import org.geotools.feature.SchemaException;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.opengis.feature.simple.SimpleFeatureType;

public class DataUtilities {
    private static final Map<String, Class<?>> TYPES = Map.of("Integer", Integer.class, "Long", Long.class,
            "Double", Double.class, "Float", Float.class, "Boolean", Boolean.class, "String", String.class,
            "Date", Date.class);

    public static SimpleFeatureType createType(String typeName, String typeSpec) throws SchemaException {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(typeName);
        for (String spec : typeSpec.split(",")) {
            String[] nameType = spec.trim().split(":");
            // A third part such as srid=4326 throws here, while GeoTools reads it as the
            // attribute's CRS.
            if (nameType.length != 2) {
                throw new SchemaException("Bad attribute spec: " + spec);
            }
            Class<?> binding = TYPES.get(nameType[1]);
            if (binding == null) {
                try {
                    binding = Class.forName("org.locationtech.jts.geom." + nameType[1]);
                } catch (ClassNotFoundException e) {
                    throw new SchemaException("Unknown type: " + nameType[1]);
                }
            }
            builder.add(nameType[0], binding);
        }
        return builder.buildFeatureType();
    }
}
