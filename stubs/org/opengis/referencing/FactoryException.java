// Stand-in for GeoTools' org.opengis.referencing.FactoryException (GeoTools is not served here; geoapi holds it under org.opengis.util).
package org.opengis.referencing;

public class FactoryException extends org.opengis.util.FactoryException {
    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
