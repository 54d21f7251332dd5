/*
 * Writes features and bare geometries to shapefiles in a JUnit temporary directory through
 * ReadWriteUtils and reads them back, checking geometries, attribute values and the kind of CRS
 * recovered. The first test covers every attribute type of the dBase table and a feature whose
 * attributes are null apart from its geometry. The second covers plain geometries with a
 * geographic CRS and the "X Y" text file of points. The last expects writes into a folder that
 * does not exist, or of mixed geometry kinds, to throw.
 */
package com.brabedor.igis.operators.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.geotools.data.DataUtilities;
import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;

import com.brabedor.igis.operators.Shapes;

import scala.Tuple2;

class ReadWriteUtilsTest {
    @TempDir
    Path dir;

    @Test
    void featuresComeBackWithTheirGeometriesAttributesAndCrs() throws Exception {
        // The shell and the triangle run clockwise and both holes counter-clockwise, so a reader
        // that keeps shapefile ring order can give the same vertices in the same order, and must
        // put both holes back into the first shell.
        String withHoles = "MULTIPOLYGON(((0 0,0 10,10 10,10 0,0 0),(2 2,4 2,4 4,2 4,2 2),(6 6,8 6,8 8,6 8,6 6)),((20 0,20 5,25 5,20 0)))";
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(DataUtilities.createType("t",
                "the_geom:MultiPolygon,name:String,count:Integer,big:Long,ratio:Double,ok:Boolean,day:Date"));
        Object[] values = {new WKTReader().read(withHoles), "abc", 42, 12345678901L, 0.125, true,
                new SimpleDateFormat("yyyyMMdd").parse("20241028")};
        for (Object value : values) {
            builder.add(value);
        }
        SimpleFeature feature = builder.buildFeature(null);
        // buildFeature resets the builder, so this second feature starts with every attribute null
        // and only its geometry is set next.
        SimpleFeature empty = builder.buildFeature(null);
        empty.setAttribute(0, new WKTReader().read("POLYGON((0 0,1 0,1 1,0 0))"));
        String shp = dir.resolve("round.shp").toString();

        // EPSG:3857 is a projected CRS, which is why a ProjectedCRS is expected back from the
        // read.
        ReadWriteUtils.simpleFeatureToShpFile(List.of(feature, empty), shp, Shapes.crs("EPSG:3857"));
        Tuple2<List<SimpleFeature>, ?> read = ReadWriteUtils.readShpFile(shp);

        assertInstanceOf(ProjectedCRS.class, read._2());
        SimpleFeature back = read._1().get(0);
        // equalsExact needs the same parts, rings and vertex order; the read geometry's text is
        // the failure message.
        assertTrue(((Geometry) back.getDefaultGeometry()).equalsExact((Geometry) values[0]), back.getDefaultGeometry().toString());
        // Index 0 is the geometry, so attributes are compared from 1, with the field name as the
        // failure message.
        for (int i = 1; i < values.length; i++) {
            assertEquals(values[i], back.getAttribute(i), back.getFeatureType().getDescriptor(i).getLocalName());
        }
        // The nulls of the second feature must stay null, not turn into 0, false or an empty
        // string.
        for (int i = 1; i < values.length; i++) {
            assertNull(read._1().get(1).getAttribute(i));
        }
    }

    @Test
    void geometriesAndPointsAreWrittenAndReadBack() throws Exception {
        String shp = dir.resolve("lines.shp").toString();
        Geometry line = new WKTReader().read("LINESTRING(0 0,5 5,10 0)");

        // WGS84 is geographic, so a GeographicCRS is expected back.
        ReadWriteUtils.geometryToShpFile(List.of(line, line.reverse()), shp, Shapes.crs(Shapes.WGS84));
        Tuple2<List<Geometry>, ?> read = ReadWriteUtils.readShpGeometry(shp);

        assertInstanceOf(GeographicCRS.class, read._2());
        assertEquals(2, read._1().size());
        // The reversed line comes back as a MultiLineString, with its own vertex order (10 0, 5 5,
        // 0 0) kept.
        assertEquals("MULTILINESTRING ((10 0, 5 5, 0 0))", read._1().get(1).toText());

        Path txt = dir.resolve("points.txt");
        // The file is expected to start with the "X Y" header and then print each x and y as a
        // double, so 2 reads "2.0".
        ReadWriteUtils.writeTxt(txt.toString(), Arrays.asList(new Coordinate(1.5, 2), new Coordinate(3, 4)));
        assertEquals(List.of("X Y", "1.5 2.0", "3.0 4.0"), Files.readAllLines(txt));
    }

    @Test
    void failedWritesThrow() throws Exception {
        Geometry square = new WKTReader().read("POLYGON((0 0,0 1,1 1,1 0,0 0))");
        Geometry line = new WKTReader().read("LINESTRING(0 0,5 5)");
        // The folder "missing" is never made, so every write aimed inside it must fail.
        String missing = dir.resolve("missing").resolve("out.shp").toString();
        SimpleFeatureBuilder builder = new SimpleFeatureBuilder(DataUtilities.createType("t", "the_geom:Polygon"));
        builder.add(square);
        SimpleFeature feature = builder.buildFeature(null);

        assertThrows(RuntimeException.class, () -> ReadWriteUtils.geometryToShpFile(List.of(square), missing, null));
        assertThrows(RuntimeException.class, () -> ReadWriteUtils.simpleFeatureToShpFile(List.of(feature), missing, null));
        // Here any Exception will do, while the other writes must throw a RuntimeException.
        assertThrows(Exception.class, () -> PlusHead.geometryToShpFile(List.of(square), missing, null));
        // a line after a polygon does not fit the polygon file
        assertThrows(RuntimeException.class, () -> ReadWriteUtils.geometryToShpFile(List.of(square, line), dir.resolve("mixed.shp").toString(), null));
        // An empty point list still has to fail, so the failure comes from the path and not from
        // the data.
        assertThrows(RuntimeException.class, () -> ReadWriteUtils.writeTxt(dir.resolve("missing").resolve("p.txt").toString(), List.of()));
    }
}
