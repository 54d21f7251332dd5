// Stand-in for GeoTools' org.geotools.data.Transaction (GeoTools is not served here): only auto-commit exists.
package org.geotools.data;

public class Transaction {
    public static final Transaction AUTO_COMMIT = new Transaction();

    private Transaction() {
    }
}
