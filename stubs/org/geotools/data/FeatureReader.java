// Stand-in for GeoTools' org.geotools.data.FeatureReader (GeoTools is not served here).
package org.geotools.data;

import java.io.IOException;

/**
 * Lacks GeoTools' getFeatureType().
 */
public interface FeatureReader<T, F> {
    boolean hasNext() throws IOException;

    F next() throws IOException;

    void close() throws IOException;
}
