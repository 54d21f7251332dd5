/*
 * Tests MissingDetectionTool, which compares a manual polygon layer with an AI-detected one.
 * layers writes both shapefiles with a chosen CRS, charset and scale. The tests run main,
 * detectMissingFeatures or selectFeatures on them and read the results back, checking labels,
 * suffixed attributes, geometry, CRS and the charset named in the .cpg. setLanguageByte edits the
 * dBase header so that charset detection from it can be tested.
 */
package com.brabedor.igis.operators;

import static com.brabedor.igis.operators.Shapes.box;
import static com.brabedor.igis.operators.Shapes.geometry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.io.WKTReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.referencing.crs.GeographicCRS;

import com.brabedor.igis.operators.util.ReadWriteUtils;

class MissingDetectionToolTest {
    /**
     * Java accepts CP936 as a charset name; it matches the name getCharset reports for a 0x4d
     * header byte.
     */
    private static final Charset GBK = Charset.forName("CP936");

    @TempDir
    Path dir;

    /**
     * Manual M0 = [0,100]², M1 = [200,300]x[0,100]; AI A0 wholly outside, A1 inside M0, A2 = [250,450]x[0,100]
     * half over M1. Coordinates are multiplied by scale.
     */
    private void layers(String crs, Charset charset, double scale, boolean errorType) throws Exception {
        // Only the manual layer can get the ErrorType field that selectFeatures needs.
        String spec = "the_geom:MultiPolygon,名称:String,id:Integer" + (errorType ? ",ErrorType:String" : "");
        Shapes.write(dir.resolve("manual.shp"), crs, charset, spec,
                row(box(0, 0, 100 * scale, 100 * scale), "人工0", 0, errorType),
                row(box(200 * scale, 0, 300 * scale, 100 * scale), "人工1", 1, errorType));
        Shapes.write(dir.resolve("ai.shp"), crs, charset, "the_geom:MultiPolygon,名称:String,id:Integer",
                row(box(500 * scale, 0, 600 * scale, 100 * scale), "识别0", 0, false),
                row(box(2 * scale, 3 * scale, 98 * scale, 97 * scale), "识别1", 1, false),
                row(box(250 * scale, 0, 450 * scale, 100 * scale), "识别2", 2, false));
    }

    private static Object[] row(String wkt, String name, int id, boolean errorType) {
        return errorType ? new Object[]{wkt, name, id, "未检"} : new Object[]{wkt, name, id};
    }

    private String path(String name) {
        return dir.resolve(name).toString();
    }

    /**
     * Byte 29 of a dBase header is its language driver id; only that byte changes, not the stored
     * text.
     */
    private static void setLanguageByte(Path dbf, int value) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(dbf.toFile(), "rw")) {
            file.seek(29);
            file.write(value);
        }
    }

    @Test
    void programWritesManualPolygonsAndMissedAiParts() throws Exception {
        layers("EPSG:3857", StandardCharsets.UTF_8, 1, false);

        MissingDetectionTool.main(new String[]{path("manual.shp"), path("ai.shp"), "0.5", "100", "100", path("out.shp")});

        assertEquals("utf-8", Files.readString(dir.resolve("out.cpg")));
        List<SimpleFeature> out = Shapes.read(dir.resolve("out.shp"), StandardCharsets.UTF_8);
        // Manual polygons come first, then missed AI parts: A0 whole, and A2 cut to [300,450] x
        // [0,100] beyond M1's right edge; A1 lies inside M0 and gives nothing.
        assertEquals(List.of("人工", "人工", "漏检", "漏检"), out.stream().map(f -> f.getAttribute("label")).toList());
        // Manual rows carry their fields with suffix _m and leave the _ai fields null; AI rows
        // fill the _ai ones.
        assertEquals("人工1", out.get(1).getAttribute("名称_m"));
        assertNull(out.get(1).getAttribute("名称_ai"));
        assertEquals("识别0", out.get(2).getAttribute("名称_ai"));
        assertEquals(2, out.get(3).getAttribute("id_ai"));
        assertEquals(10000, geometry(out.get(2)).getArea(), 1e-6);
        assertEquals(0, geometry(out.get(3)).symDifference(new WKTReader().read(box(300, 0, 450, 100))).getArea(), 1e-6);
    }

    @Test
    void aiPolygonMostlyNearManualOnesIsAFalseDetection() throws Exception {
        layers("EPSG:3857", StandardCharsets.UTF_8, 1, false);

        // A2's part outside M1 widened by 10 is 140 x 100, 0.7 of A2
        MissingDetectionTool.detectMissingFeatures(path("manual.shp"), path("ai.shp"), 0.75, 100, 100, path("out.shp"));

        List<SimpleFeature> out = ReadWriteUtils.readShpFile(path("out.shp"))._1();
        // Only the ratio changed from the first test, 0.5 to 0.75, and the 0.7 above falls between
        // them, so A2 drops out and A0 is the last row.
        assertEquals(3, out.size());
        assertEquals(0, out.get(2).getAttribute("id_ai"));
    }

    @Test
    void geographicCp936LayersAreMeasuredInMetresAndWrittenInDegrees() throws Exception {
        layers(Shapes.WGS84, GBK, 1e-4, false);
        // A 0x4d header byte makes getCharset report CP936, as the last test shows, and the
        // output's .cpg then names CP936 too.
        setLanguageByte(dir.resolve("manual.dbf"), 0x4d);
        setLanguageByte(dir.resolve("ai.dbf"), 0x4d);

        // 100 m² would drop everything measured in degrees
        MissingDetectionTool.detectMissingFeatures(path("manual.shp"), path("ai.shp"), 0.5, 100, 100, path("out.shp"));

        assertEquals("CP936", Files.readString(dir.resolve("out.cpg")));
        List<SimpleFeature> out = Shapes.read(dir.resolve("out.shp"), GBK);
        assertEquals(4, out.size());
        assertEquals("识别2", out.get(3).getAttribute("名称_ai"));
        // The missed part is the metric case's [300,450] x [0,100] scaled by 1e-4, so it is
        // written back in degrees.
        assertEquals(0, geometry(out.get(3)).symDifference(new WKTReader().read(box(0.03, 0, 0.045, 0.01))).getArea(), 1e-12);
        SimpleFeature read = ReadWriteUtils.readShpFile(path("out.shp"))._1().get(0);
        // The output keeps the input's geographic CRS.
        assertEquals(true, read.getFeatureType().getCoordinateReferenceSystem() instanceof GeographicCRS);
    }

    @Test
    void selectFeaturesMarksManualPolygonsCoveredByAi() throws Exception {
        layers("EPSG:3857", StandardCharsets.UTF_8, 1, true);

        // M0 is left 976 of 10000 uncovered by A1, M1 half of its area by A2
        MissingDetectionTool.selectFeatures(path("manual.shp"), path("ai.shp"), 0.5);

        List<SimpleFeature> manual = Shapes.read(dir.resolve("manual.shp"), StandardCharsets.UTF_8);
        // M0 passes, while M1, exactly half covered, stays 未检 at ratio 0.5; manual.shp itself is
        // rewritten, with 名称 unchanged.
        assertEquals(List.of("通过", "未检"), manual.stream().map(f -> f.getAttribute("ErrorType")).toList());
        assertEquals("人工1", manual.get(1).getAttribute("名称"));
    }

    @Test
    void selectFeaturesNeedsAnErrorTypeField() throws Exception {
        layers("EPSG:3857", StandardCharsets.UTF_8, 1, false);

        RuntimeException error = assertThrows(RuntimeException.class,
                () -> MissingDetectionTool.selectFeatures(path("manual.shp"), path("ai.shp"), 0.5));
        // The message is on the cause, so the field check reaches the caller wrapped in another
        // exception.
        assertEquals("人工解析结果没有ErrorType字段", error.getCause().getMessage());
    }

    @Test
    void charsetComesFromTheCpgOrTheLanguageByte() throws Exception {
        layers("EPSG:3857", StandardCharsets.UTF_8, 1, false);

        assertEquals("utf-8", MissingDetectionTool.getCharset(path("ai.shp")));
        setLanguageByte(dir.resolve("ai.dbf"), 0x4d);
        // Setting the header byte changes the answer to CP936, and once a .cpg exists its text
        // wins over the byte.
        assertEquals("CP936", MissingDetectionTool.getCharset(path("ai.shp")));
        MissingDetectionTool.generatecpgFile(path("ai.cpg"), "GBK");
        assertEquals("GBK", MissingDetectionTool.getCharset(path("ai.shp")));
        Files.writeString(dir.resolve("ai.cpg"), "UTF-8\r\n");
        // A trailing CRLF in the .cpg is not part of the reported name.
        assertEquals("UTF-8", MissingDetectionTool.getCharset(path("ai.shp")));
    }
}
