// Stand-in for GeoTools' org.geotools.data.FeatureWriter (GeoTools is not served here).
package org.geotools.data;

import java.io.IOException;

/**
 * Lacks getFeatureType() and remove().
 */
public interface FeatureWriter<T, F> {
    boolean hasNext() throws IOException;

    /** The next existing feature, or a new empty one past the end. */
    F next() throws IOException;

    /** Keeps the feature last given by next(). */
    void write() throws IOException;

    void close() throws IOException;
}
