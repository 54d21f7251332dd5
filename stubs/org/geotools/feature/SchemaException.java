// Stand-in for GeoTools' org.geotools.feature.SchemaException (GeoTools is not served here).
package org.geotools.feature;

public class SchemaException extends Exception {
    public SchemaException(String message) {
        super(message);
    }
}
