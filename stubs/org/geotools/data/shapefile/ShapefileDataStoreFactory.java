// Stand-in for GeoTools' org.geotools.data.shapefile.ShapefileDataStoreFactory (GeoTools is not served here).
package org.geotools.data.shapefile;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

/**
 * Reads only the url entry, cast to URL; GeoTools also parses text values.
 */
public class ShapefileDataStoreFactory {
    public static final Param URLP = new Param("url");

    public static class Param {
        public final String key;

        Param(String key) {
            this.key = key;
        }
    }

    public ShapefileDataStore createNewDataStore(Map<String, Serializable> params) throws IOException {
        return new ShapefileDataStore((URL) params.get(URLP.key));
    }
}
