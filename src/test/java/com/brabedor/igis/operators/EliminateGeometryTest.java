/*
 * Tests the elimination of small polygons into neighbouring ones, checked through feature counts,
 * names and areas. One test runs the EliminateGeometry command line on shapefiles. The others call
 * eliminateGeometriesWithTopo on a list built by polygons, which writes WKTs to a shapefile and
 * reads them back as Polygon features named F0, F1 and so on. The cases cover a patch touching two
 * neighbours, overlapping inputs, nearly coincident vertices, a self-crossing ring, a polygon with
 * a hole and a layer without a CRS.
 */
package com.brabedor.igis.operators;

import static com.brabedor.igis.operators.Shapes.box;
import static com.brabedor.igis.operators.Shapes.geometry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

import com.brabedor.igis.operators.util.ReadWriteUtils;

class EliminateGeometryTest {
    @TempDir
    Path dir;

    /**
     * Writes the WKTs as a MultiPolygon shapefile with names F0, F1, ..., then rebuilds each
     * feature as a Polygon in a list, the form eliminateGeometriesWithTopo takes.
     */
    private List<SimpleFeature> polygons(String crs, String... wkts) throws Exception {
        Path shp = dir.resolve("list.shp");
        Object[][] rows = new Object[wkts.length][];
        for (int i = 0; i < wkts.length; i++) {
            rows[i] = new Object[]{wkts[i], "F" + i};
        }
        Shapes.write(shp, crs, StandardCharsets.ISO_8859_1, "the_geom:MultiPolygon,name:String", rows);
        // list form with Polygon features, as a caller builds them
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName("t");
        // The CRS comes from the crs argument, so null gives features with no CRS, as the last
        // test needs.
        typeBuilder.setCRS(Shapes.crs(crs));
        typeBuilder.add("name", String.class);
        typeBuilder.add("the_geom", Polygon.class);
        SimpleFeatureType type = typeBuilder.buildFeatureType();
        List<SimpleFeature> features = new ArrayList<>();
        for (SimpleFeature read : ReadWriteUtils.readShpFile(shp.toString())._1()) {
            SimpleFeatureBuilder builder = new SimpleFeatureBuilder(type);
            builder.add(read.getAttribute("name"));
            builder.add(geometry(read).getGeometryN(0));
            features.add(builder.buildFeature(null));
        }
        return features;
    }

    /**
     * Sums every feature with that name, so a feature split into several parts counts whole.
     */
    private static double area(List<SimpleFeature> features, String name) {
        return features.stream().filter(f -> f.getAttribute("name").equals(name))
                .mapToDouble(f -> geometry(f).getArea()).sum();
    }

    @Test
    void smallPatchDissolvesIntoItsLargestNeighbourThroughTheProgram() throws Exception {
        Path in = dir.resolve("in.shp");
        Path out = dir.resolve("out.shp");
        // C sits across x = 100 on top of A and B, with 3 units over A's top and 2 over B's.
        Shapes.write(in, "EPSG:3857", StandardCharsets.ISO_8859_1, "the_geom:MultiPolygon,name:String,code:Integer",
                new Object[]{box(0, 0, 100, 100), "A", 1},
                new Object[]{box(100, 0, 220, 100), "B", 2},
                new Object[]{box(97, 100, 102, 105), "C", 3});

        EliminateGeometry.main(new String[]{in.toString(), "100", out.toString()});

        List<SimpleFeature> result = ReadWriteUtils.readShpFile(out.toString())._1();
        assertEquals(2, result.size());
        SimpleFeature a = result.get(0);
        SimpleFeature b = result.get(1);
        assertEquals("A", a.getAttribute("name"));
        assertEquals(2, b.getAttribute("code"));
        assertEquals(10000, geometry(a).getArea(), 1e-6);
        // C's 25 goes wholly to B, the larger neighbour at 12000, even though it shares more
        // border with A.
        assertEquals(12025, geometry(b).getArea(), 1e-6);
        // the shared edge, and A's top from 97 to 100 that now borders C's part of B
        assertEquals(103, geometry(a).intersection(geometry(b)).getLength(), 1e-6);
        assertEquals(22025, geometry(a).union(geometry(b)).getArea(), 1e-6);
    }

    @Test
    void eachSmallPatchGoesToItsOwnLargestNeighbour() throws Exception {
        // A is 10000 and B 15000, plus three 5 by 4 patches of 20: one on A's top only, one on B's
        // top only, one straddling x = 100.
        List<SimpleFeature> features = polygons("EPSG:3857", box(0, 0, 100, 100), box(100, 0, 250, 100),
                box(40, 100, 45, 104), box(160, 100, 165, 104), box(98, 100, 103, 104));

        List<SimpleFeature> result = EliminateGeometry.eliminateGeometriesWithTopo(features, 50, "area");

        assertEquals(2, result.size());
        assertEquals(10000 + 20, area(result, "F0"), 1e-6);
        // The straddling patch joins B, the larger of its two neighbours, so B gains 40.
        assertEquals(15000 + 20 + 20, area(result, "F1"), 1e-6);
    }

    @Test
    void overlappingPolygonsComeBackAsMultiPolygons() throws Exception {
        // F0 (30000) and F1 (20000) overlap by 100 by 100; the 25 patch touches only F0's top.
        List<SimpleFeature> features = polygons("EPSG:3857", box(0, 0, 300, 100), box(100, -50, 200, 150),
                box(297, 100, 302, 105));

        List<SimpleFeature> result = EliminateGeometry.eliminateGeometriesWithTopo(features, 100, "area");

        // The input list held Polygon features, yet the output type's geometry binding is
        // MultiPolygon.
        assertEquals(MultiPolygon.class, result.get(0).getFeatureType().getGeometryDescriptor().getType().getBinding());
        assertEquals(2, result.size());
        // The overlap counts once: the union's 40000 plus the eliminated 25.
        assertEquals(30025 + 10000, area(result, "F0") + area(result, "F1"), 1e-6);
        // The second feature has two parts, as F1 outside F0 splits into the 100 by 50 strips
        // above and below it.
        assertEquals(2, geometry(result.get(1)).getNumGeometries());
    }

    @Test
    void snappedLinesAreStillBrokenWhereTheyCross() throws Exception {
        // each ring has two vertices 1e-10 apart, so snapping rewrites both before they are broken
        List<SimpleFeature> features = polygons("EPSG:3857", "POLYGON((0 0,0 100,300 100,300 0,150.0000000001 0,150 0,0 0))",
                "POLYGON((100 -50,100 50,100 50.0000000001,100 150,200 150,200 -50,100 -50))", box(1000, 100, 1005, 105));

        List<SimpleFeature> result = EliminateGeometry.eliminateGeometriesWithTopo(features, 100, "area");

        // The far box touches nothing and is kept, giving three features.
        assertEquals(3, result.size());
        assertEquals(30000, area(result, "F0"), 1e-6);
        // F0 keeps its full 30000 and F1 is left with the 10000 outside it, as in the overlap
        // test.
        assertEquals(10000, area(result, "F1"), 1e-6);
    }

    @Test
    void eachPartOfARepairedSelfCrossingPolygonBecomesAFeature() throws Exception {
        // the ring crosses itself twice; repairing it leaves its two outer lobes
        List<SimpleFeature> features = polygons("EPSG:3857", "POLYGON((-20 -20,-20 30,20 0,30 10,30 0,20 10,-20 -20))",
                box(40, -20, 70, 30), box(70, 0, 71, 1));

        List<SimpleFeature> result = EliminateGeometry.eliminateGeometriesWithTopo(features, 5, "area");

        // The lobes are triangles of 2500/3 and 25, both over 5, so each stays as its own F0
        // feature; with F1 that makes three, and F2's 1 joins F1's 1500.
        assertEquals(3, result.size());
        assertEquals(2500 / 3.0 + 25, area(result, "F0"), 1e-6);
        assertEquals(1501, area(result, "F1"), 1e-6);
    }

    @Test
    void netAreaWithHolesDecidesWhatIsEliminated() throws Exception {
        // the frame's outside is 900 but its net area 900 - 784 = 116
        String frame = "POLYGON((0 0,0 30,30 30,30 0,0 0),(1 1,29 1,29 29,1 29,1 1))";
        List<SimpleFeature> features = polygons("EPSG:3857", frame, box(1, 1, 29, 29), box(30, 0, 100, 30));

        // At a threshold of 116 nothing is eliminated and the very same list object comes back.
        assertSame(features, EliminateGeometry.eliminateGeometriesWithTopo(features, 116, "area"));
        // At 117 the frame goes by its net 116, though its outer 900 is not under the threshold;
        // its area moves to the others, keeping the total at 900 + 2100 = 3000.
        List<SimpleFeature> result = EliminateGeometry.eliminateGeometriesWithTopo(features, 117, "area");
        assertEquals(2, result.size());
        assertEquals(3000, result.stream().mapToDouble(f -> geometry(f).getArea()).sum(), 1e-6);
        assertTrue(result.stream().noneMatch(f -> f.getAttribute("name").equals("F0")));
    }

    @Test
    void layerWithoutCrsIsRejected() throws Exception {
        // A null crs writes no .prj and leaves the rebuilt features without a CRS.
        List<SimpleFeature> features = polygons(null, box(0, 0, 100, 100), box(100, 0, 101, 1));
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> EliminateGeometry.eliminateGeometriesWithTopo(features, 100, "area"));
        assertEquals("未定义坐标系", error.getMessage());
    }
}
