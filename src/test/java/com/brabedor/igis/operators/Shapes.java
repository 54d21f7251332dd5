/*
 * Writes shapefiles from a DataUtilities spec string and rows of values, and reads them back with
 * a chosen charset. crs turns an EPSG code or WKT into a CRS, both for write and for the tests'
 * own feature types. geometry and box are small helpers that read a feature's geometry and write
 * rectangles as WKT.
 */
package com.brabedor.igis.operators;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.DataUtilities;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/** Writes and reads the shapefiles the tests run on. */
public class Shapes {
    /**
     * A degree-based geographic CRS given as WKT, so crs parses it with Apache SIS instead of as
     * an EPSG code.
     */
    public static final String WGS84 = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],"
            + "PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]]";

    /** crs is an EPSG code, a WKT, or null for no .prj; a String value of a geometry attribute is read as WKT. */
    public static void write(Path shp, String crs, Charset charset, String spec, Object[]... rows) throws Exception {
        SimpleFeatureType type = DataUtilities.createType("t", spec);
        ShapefileDataStore store = new ShapefileDataStore(shp.toUri().toURL());
        store.setCharset(charset);
        store.forceSchemaCRS(crs(crs));
        store.createSchema(type);
        FeatureWriter<SimpleFeatureType, SimpleFeature> writer = store.getFeatureWriter(Transaction.AUTO_COMMIT);
        for (Object[] row : rows) {
            SimpleFeature feature = writer.next();
            for (int i = 0; i < row.length; i++) {
                // Whether a value is parsed as WKT depends on the attribute's binding, so each row
                // must follow the spec's attribute order; every spec in these tests puts the_geom
                // first.
                boolean geometry = Geometry.class.isAssignableFrom(type.getDescriptor(i).getType().getBinding());
                feature.setAttribute(i, geometry ? new WKTReader().read((String) row[i]) : row[i]);
            }
            writer.write();
        }
        // An empty rows array still leaves an empty shapefile, which the empty-input test in
        // SimplifyGeometryTest reads.
        writer.close();
    }

    public static CoordinateReferenceSystem crs(String crs) throws Exception {
        // EPSG codes are decoded by GeoTools and any other text is read as WKT by Apache SIS; null
        // means no CRS.
        return crs == null ? null : crs.startsWith("EPSG") ? CRS.decode(crs) : org.apache.sis.referencing.CRS.fromWKT(crs);
    }

    public static List<SimpleFeature> read(Path shp, Charset charset) throws Exception {
        ShapefileDataStore store = new ShapefileDataStore(shp.toUri().toURL());
        store.setCharset(charset);
        FeatureReader<SimpleFeatureType, SimpleFeature> reader = store.getFeatureReader();
        List<SimpleFeature> features = new ArrayList<>();
        while (reader.hasNext()) {
            features.add(reader.next());
        }
        return features;
    }

    public static Geometry geometry(SimpleFeature feature) {
        return (Geometry) feature.getDefaultGeometry();
    }

    public static String box(double x0, double y0, double x1, double y1) {
        // Corners go (x0,y0), (x0,y1), (x1,y1), (x1,y0) and back, which is clockwise when x0 < x1
        // and y0 < y1; doubles print as 100.0 and the like, which WKT reads.
        return "POLYGON((" + x0 + " " + y0 + "," + x0 + " " + y1 + "," + x1 + " " + y1 + "," + x1 + " " + y0 + "," + x0 + " " + y0 + "))";
    }
}
