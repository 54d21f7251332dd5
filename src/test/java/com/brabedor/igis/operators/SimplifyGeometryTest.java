/*
 * Tests simplification of polygon layers that must keep neighbours joined. zigzagLayer builds two
 * 100-unit squares side by side whose edges zigzag by 2 units. They are simplified through main,
 * through the path overload with an optional box and through the feature-list overload, and
 * assertJoined checks that the results neither overlap nor pull apart along their shared edge.
 * Further fixtures check that a change crossing a neighbour is refused, that a self-crossing ring
 * keeps its vertices and that plain Douglas-Peucker simplifies each geometry alone.
 */
package com.brabedor.igis.operators;

import static com.brabedor.igis.operators.Shapes.box;
import static com.brabedor.igis.operators.Shapes.geometry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;

import com.brabedor.igis.operators.util.ReadWriteUtils;

class SimplifyGeometryTest {
    @TempDir
    Path dir;

    /**
     * Points along an axis-parallel edge every 5 units, the end left out; those at odd multiples of 5
     * lie 2 units off the edge (left of a vertical edge, above a horizontal one), whichever way it runs.
     */
    private static List<String> zigzag(double x0, double y0, double x1, double y1, double scale) {
        List<String> points = new ArrayList<>();
        double length = Math.abs(x1 - x0) + Math.abs(y1 - y0);
        // A 100-unit edge gives points at 0, 5, ..., 95 along it, and the next edge supplies the
        // end.
        for (int i = 0; i < length / 5; i++) {
            double x = x0 + (x1 - x0) * i * 5 / length;
            double y = y0 + (y1 - y0) * i * 5 / length;
            // off depends only on x + y, so both rings offset the same points of the shared edge x
            // = 100 to x = 98 from either direction, and that boundary zigzags identically in
            // both.
            boolean off = Math.round((x + y) / 5) % 2 == 1;
            // Scaling comes after the offset, so at scale 1e-6 the 2-unit step becomes 2e-6.
            points.add((off && x0 == x1 ? x - 2 : x) * scale + " " + (off && y0 == y1 ? y + 2 : y) * scale);
        }
        return points;
    }

    private static String ring(double scale, double[]... corners) {
        List<String> points = new ArrayList<>();
        for (int i = 0; i < corners.length; i++) {
            double[] to = corners[(i + 1) % corners.length];
            points.addAll(zigzag(corners[i][0], corners[i][1], to[0], to[1], scale));
        }
        points.add(points.get(0));
        return "POLYGON((" + String.join(",", points) + "))";
    }

    /** Two squares side by side whose shared edge x = 100 and outer edges zigzag by 2 units. */
    private Path zigzagLayer(String crs, double scale) throws Exception {
        Path in = dir.resolve("in.shp");
        String a = ring(scale, new double[]{0, 0}, new double[]{0, 100}, new double[]{100, 100}, new double[]{100, 0});
        String b = ring(scale, new double[]{100, 0}, new double[]{100, 100}, new double[]{200, 100}, new double[]{200, 0});
        Shapes.write(in, crs, StandardCharsets.ISO_8859_1, "the_geom:MultiPolygon,name:String",
                new Object[]{a, "A"}, new Object[]{b, "B"});
        return in;
    }

    private static void assertJoined(Geometry a, Geometry b, double sharedLength) {
        assertTrue(a.isValid() && b.isValid());
        // Equal union and summed areas mean no overlap; the intersection's length measures how
        // much border is still shared, and relative tolerances let degree-sized layers pass too.
        assertEquals(a.getArea() + b.getArea(), a.union(b).getArea(), 1e-9 * a.getArea());
        assertEquals(sharedLength, a.intersection(b).getLength(), 1e-9 * sharedLength);
    }

    @Test
    void programSimplifiesAGeographicLayerKeepingNeighboursJoined() throws Exception {
        Path in = zigzagLayer(Shapes.WGS84, 1e-6);
        Path out = dir.resolve("out.shp");

        SimplifyGeometry.main(new String[]{in.toString(), out.toString()});

        List<SimpleFeature> result = ReadWriteUtils.readShpFile(out.toString())._1();
        assertEquals(2, result.size());
        // The output schema is replaced: name is gone, and value, label, score and grid follow the
        // geometry.
        assertEquals(Arrays.asList("the_geom", "value", "label", "score", "grid"),
                result.get(0).getFeatureType().getAttributeDescriptors().stream().map(d -> d.getLocalName()).toList());
        assertEquals(1, result.get(1).getAttribute("value"));
        for (SimpleFeature feature : result) {
            assertTrue(geometry(feature).getNumPoints() <= 6, geometry(feature).toString());
        }
        // The shared edge, 100 units scaled by 1e-6, must still be common to both.
        assertJoined(geometry(result.get(0)), geometry(result.get(1)), 100e-6);
    }

    @Test
    void boxLimitsSimplificationToWhatLiesInsideIt() throws Exception {
        Path in = zigzagLayer("EPSG:3857", 1);
        Path out = dir.resolve("out.shp");

        // JTS Envelope takes minX, maxX, minY, maxY, so the box covers all of A and B up to x =
        // 150; the call returns 1 here, against -1 for an empty layer below.
        assertEquals(1, SimplifyGeometry.simplifyGeometriesWithTopo(in.toString(), out.toString(), new Envelope(-10, 150, -10, 110), 5));

        List<SimpleFeature> result = ReadWriteUtils.readShpFile(out.toString())._1();
        Geometry a = geometry(result.get(0));
        Geometry b = geometry(result.get(1));
        assertTrue(a.getNumPoints() <= 6, a.toString());
        List<Coordinate> bPoints = Arrays.asList(b.getCoordinates());
        // B's top and bottom edges are cut at the box edge x = 150: only the part inside is straightened
        assertTrue(bPoints.contains(new Coordinate(150, 100)) && bPoints.contains(new Coordinate(150, 0)), b.toString());
        // (175,102) and (198,95) are zigzag points of B's top and right edges, outside the box, so
        // they survive.
        assertTrue(bPoints.contains(new Coordinate(175, 102)) && bPoints.contains(new Coordinate(198, 95)), b.toString());
        // Inside the box, B's top and bottom run straight from x = 100 to the cut at 150.
        assertFalse(bPoints.stream().anyMatch(c -> c.x > 100 && c.x < 150), b.toString());
        assertJoined(a, b, 100);
    }

    @Test
    void emptyInputGivesMinusOneOrNull() throws Exception {
        Path in = dir.resolve("empty.shp");
        Shapes.write(in, "EPSG:3857", StandardCharsets.ISO_8859_1, "the_geom:MultiPolygon,name:String");
        Path out = dir.resolve("out.shp");

        assertEquals(-1, SimplifyGeometry.simplifyGeometriesWithTopo(in.toString(), out.toString(), null));
        assertFalse(Files.exists(out));
        assertNull(SimplifyGeometry.simplifyGeometriesWithTopo(new ArrayList<>(), null));
    }

    /** A square whose top edge dips into a bay down to (50, 60), and a small polygon inside the bay. */
    private List<SimpleFeature> bayLayer() throws Exception {
        Path in = dir.resolve("bay.shp");
        // The bay is the triangle (40,100), (50,60), (60,100); at y = 90 it spans x 42.5 to 57.5,
        // so B, from x 45 to 55 and y 90 upward, does not overlap A.
        Shapes.write(in, "EPSG:3857", StandardCharsets.ISO_8859_1, "the_geom:MultiPolygon,name:String",
                new Object[]{"POLYGON((0 0,0 100,40 100,50 60,60 100,100 100,100 0,0 0))", "A"},
                new Object[]{box(45, 90, 55, 105), "B"});
        return ReadWriteUtils.readShpFile(in.toString())._1();
    }

    @Test
    void simplificationThatWouldCrossANeighbourIsRefused() throws Exception {
        List<SimpleFeature> result = SimplifyGeometry.simplifyGeometriesWithTopo(bayLayer(), null, 45);

        Geometry a = geometry(result.get(0));
        // (50,60) lies 40 from the top edge y = 100, within tolerance 45, so only B keeps it;
        // dropping it would put (50,95), inside B, into A.
        assertTrue(Arrays.asList(a.getCoordinates()).contains(new Coordinate(50, 60)), a.toString());
        assertFalse(a.contains(a.getFactory().createPoint(new Coordinate(50, 95))), a.toString());
    }

    @Test
    void aSelfCrossingPolygonThatRepairWouldSplitIsKeptWhole() throws Exception {
        Path in = dir.resolve("twist.shp");
        String twist = "POLYGON((-20 -20,-20 30,20 0,30 10,30 0,20 10,-20 -20))";
        Shapes.write(in, "EPSG:3857", StandardCharsets.ISO_8859_1, "the_geom:MultiPolygon,name:String",
                new Object[]{twist, "A"}, new Object[]{box(40, -20, 70, 30), "B"});

        List<SimpleFeature> result = SimplifyGeometry.simplifyGeometriesWithTopo(ReadWriteUtils.readShpFile(in.toString())._1(), null, 1);

        // Two features means A was not split into its lobes, and the vertex sets match, ignoring
        // order and the repeated closing point.
        assertEquals(2, result.size());
        assertEquals(new HashSet<>(Arrays.asList(new WKTReader().read(twist).getCoordinates())),
                new HashSet<>(Arrays.asList(geometry(result.get(0)).getCoordinates())));
    }

    @Test
    void douglasPeuckerSimplifiesEachGeometryOnItsOwn() throws Exception {
        List<SimpleFeature> result = SimplifyGeometry.douglasPeuckerSimplifier(bayLayer(), 45);

        Geometry a = geometry(result.get(0));
        // Without regard to B the bay vertex goes, leaving the 5-point square that covers (50,95)
        // inside B.
        assertEquals(5, a.getNumPoints(), a.toString());
        assertTrue(a.contains(a.getFactory().createPoint(new Coordinate(50, 95))), a.toString());
    }
}
