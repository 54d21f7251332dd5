// Stand-in for GeoTools' org.geotools.data.shapefile.ShapefileDataStore (GeoTools is not served here).
// It really reads and writes a shapefile: .shp and .shx (points, polylines, polygons), the dBase III
// .dbf in the store's charset, and a .prj in WKT 1 through Apache SIS.
package org.geotools.data.shapefile;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.sis.io.wkt.Convention;
import org.apache.sis.io.wkt.WKTFormat;
import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Lineal;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.Polygonal;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

public class ShapefileDataStore {
    private static final int NULL_SHAPE = 0;
    private static final int POINT = 1;
    private static final int POLYLINE = 3;
    private static final int POLYGON = 5;

    private final String base;
    private final GeometryFactory geometryFactory = new GeometryFactory();
    private Charset charset = StandardCharsets.ISO_8859_1;
    private SimpleFeatureType schema;
    private CoordinateReferenceSystem forcedCrs;

    public ShapefileDataStore(URL url) {
        try {
            String path = new File(url.toURI()).getPath();
            this.base = path.toLowerCase(Locale.ROOT).endsWith(".shp") ? path.substring(0, path.length() - 4) : path;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public SimpleFeatureType getSchema() throws IOException {
        if (schema == null) {
            schema = readSchema();
        }
        return schema;
    }

    public String[] getTypeNames() throws IOException {
        return new String[]{getSchema().getName()};
    }

    /**
     * Every feature is read into a list when the reader is made, and close does nothing; the
     * GeoTools reader reads records from the open files as it goes and close releases them.
     */
    public FeatureReader<SimpleFeatureType, SimpleFeature> getFeatureReader() throws IOException {
        Iterator<SimpleFeature> features = readFeatures().iterator();
        return new FeatureReader<SimpleFeatureType, SimpleFeature>() {
            public boolean hasNext() {
                return features.hasNext();
            }

            public SimpleFeature next() {
                return features.next();
            }

            public void close() {
            }
        };
    }

    /** Makes a new, empty shapefile of that type, replacing any file of the same name. */
    public void createSchema(SimpleFeatureType type) throws IOException {
        schema = type;
        writeFeatures(new ArrayList<SimpleFeature>());
    }

    /** The CRS written to the .prj, in place of the schema's. */
    public void forceSchemaCRS(CoordinateReferenceSystem crs) throws IOException {
        // In this stub the CRS is only kept until the next write of the files, whereas GeoTools'
        // forceSchemaCRS writes the .prj file straight away.
        forcedCrs = crs;
    }

    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(String typeName, Transaction transaction) throws IOException {
        return getFeatureWriter(transaction);
    }

    /** Walks the features of the file, then appends; on close the file is rewritten with all of them. */
    public FeatureWriter<SimpleFeatureType, SimpleFeature> getFeatureWriter(Transaction transaction) throws IOException {
        List<SimpleFeature> features = readFeatures();
        return new FeatureWriter<SimpleFeatureType, SimpleFeature>() {
            private int position;
            private SimpleFeature current;

            public boolean hasNext() {
                return position < features.size();
            }

            public SimpleFeature next() {
                current = position < features.size() ? features.get(position)
                        : new SimpleFeature(schema, new Object[schema.getAttributeCount()]);
                position++;
                return current;
            }

            public void write() {
                if (position > features.size()) {
                    features.add(current);
                }
            }

            public void close() throws IOException {
                writeFeatures(features);
            }
        };
    }

    /**
     * Empty in this stub; GeoTools' dispose releases the resources the store holds.
     */
    public void dispose() {
    }

    private Path file(String extension) {
        return Path.of(base + extension);
    }

    // ---------------------------------------------------------------- reading

    private SimpleFeatureType readSchema() throws IOException {
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        builder.setName(file(".shp").getFileName().toString().replaceFirst("\\.[^.]*$", ""));
        if (Files.exists(file(".prj"))) {
            try {
                builder.setCRS(org.apache.sis.referencing.CRS.fromWKT(Files.readString(file(".prj"), StandardCharsets.ISO_8859_1)));
            } catch (FactoryException e) {
                throw new IOException(e);
            }
        }
        int shapeType = ByteBuffer.wrap(Files.readAllBytes(file(".shp"))).order(ByteOrder.LITTLE_ENDIAN).getInt(32);
        builder.add("the_geom", shapeType == POLYGON ? MultiPolygon.class : shapeType == POLYLINE ? MultiLineString.class
                : shapeType == POINT ? Point.class : null);
        ByteBuffer dbf = ByteBuffer.wrap(Files.readAllBytes(file(".dbf"))).order(ByteOrder.LITTLE_ENDIAN);
        for (int p = 32; dbf.get(p) != 0x0D; p += 32) {
            int width = dbf.get(p + 16) & 0xff;
            char type = (char) dbf.get(p + 11);
            Class<?> binding = type == 'C' ? String.class : type == 'L' ? Boolean.class : type == 'D' ? Date.class
                    : type == 'F' || dbf.get(p + 17) > 0 ? Double.class : width <= 9 ? Integer.class : type == 'N' ? Long.class : String.class;
            builder.add(text(dbf, p, 11).replace("\0", "").trim(), binding);
        }
        return builder.buildFeatureType();
    }

    private List<SimpleFeature> readFeatures() throws IOException {
        SimpleFeatureType type = getSchema();
        int geometryIndex = type.indexOf(type.getGeometryDescriptor().getLocalName());
        ByteBuffer shp = ByteBuffer.wrap(Files.readAllBytes(file(".shp")));
        ByteBuffer dbf = ByteBuffer.wrap(Files.readAllBytes(file(".dbf"))).order(ByteOrder.LITTLE_ENDIAN);
        int count = dbf.getInt(4);
        int headerLength = dbf.getShort(8) & 0xffff;
        int recordLength = dbf.getShort(10) & 0xffff;
        List<SimpleFeature> features = new ArrayList<>();
        int position = 100;
        for (int record = 0; record < count && position + 8 <= shp.limit(); record++) {
            Geometry geometry = readShape(shp.order(ByteOrder.LITTLE_ENDIAN), position + 8);
            position += 8 + 2 * shp.order(ByteOrder.BIG_ENDIAN).getInt(position + 4);
            int offset = headerLength + record * recordLength;
            if (dbf.get(offset) == '*') {
                continue;
            }
            offset++;
            Object[] values = new Object[type.getAttributeCount()];
            int field = 32;
            for (int i = 0; i < values.length; i++) {
                if (i == geometryIndex) {
                    values[i] = geometry;
                    continue;
                }
                int width = dbf.get(field + 16) & 0xff;
                values[i] = parse(type.getDescriptor(i).getType().getBinding(), text(dbf, offset, width).trim());
                offset += width;
                field += 32;
            }
            features.add(new SimpleFeature(type, values));
        }
        return features;
    }

    private String text(ByteBuffer buffer, int offset, int length) {
        return new String(buffer.array(), offset, length, charset);
    }

    private static Object parse(Class<?> binding, String text) throws IOException {
        if (text.isEmpty() || text.equals("?")) {
            return null;
        }
        if (binding == Integer.class) {
            return Integer.valueOf(text);
        } else if (binding == Long.class) {
            return Long.valueOf(text);
        } else if (binding == Double.class) {
            return Double.valueOf(text);
        } else if (binding == Boolean.class) {
            return "TtYy".indexOf(text.charAt(0)) >= 0;
        } else if (binding == Date.class) {
            try {
                return new SimpleDateFormat("yyyyMMdd").parse(text);
            } catch (ParseException e) {
                throw new IOException(e);
            }
        }
        return text;
    }

    private Geometry readShape(ByteBuffer shp, int p) {
        // Only the null, point, polyline and polygon codes are handled here, and any other code,
        // including the Z and M variants that GeoTools also reads, goes on to the polygon branch.
        int shapeType = shp.getInt(p);
        if (shapeType == NULL_SHAPE) {
            return null;
        }
        if (shapeType == POINT) {
            return geometryFactory.createPoint(new Coordinate(shp.getDouble(p + 4), shp.getDouble(p + 12)));
        }
        int numParts = shp.getInt(p + 36);
        int numPoints = shp.getInt(p + 40);
        int points = p + 44 + 4 * numParts;
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < numParts; i++) {
            int start = shp.getInt(p + 44 + 4 * i);
            int end = i + 1 < numParts ? shp.getInt(p + 48 + 4 * i) : numPoints;
            Coordinate[] coordinates = new Coordinate[end - start];
            for (int k = start; k < end; k++) {
                coordinates[k - start] = new Coordinate(shp.getDouble(points + 16 * k), shp.getDouble(points + 16 * k + 8));
            }
            parts.add(coordinates);
        }
        if (shapeType == POLYLINE) {
            return geometryFactory.createMultiLineString(parts.stream()
                    .map(geometryFactory::createLineString).toArray(LineString[]::new));
        }
        // 顺时针为外环，逆时针为洞，洞归入包含它的外环
        List<LinearRing> shells = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        List<LinearRing> orphans = new ArrayList<>();
        for (Coordinate[] ring : parts) {
            if (ring.length < 4) {
                continue;
            }
            if (Orientation.isCCW(ring)) {
                orphans.add(geometryFactory.createLinearRing(ring));
            } else {
                shells.add(geometryFactory.createLinearRing(ring));
                holes.add(new ArrayList<>());
            }
        }
        for (LinearRing hole : orphans) {
            int shell = 0;
            while (shell < shells.size() && !PointLocation.isInRing(hole.getCoordinateN(0), shells.get(shell).getCoordinates())) {
                shell++;
            }
            if (shell == shells.size()) {
                shells.add(hole);
                holes.add(new ArrayList<>());
            } else {
                holes.get(shell).add(hole);
            }
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < polygons.length; i++) {
            polygons[i] = geometryFactory.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
        }
        return geometryFactory.createMultiPolygon(polygons);
    }

    // ---------------------------------------------------------------- writing

    private void writeFeatures(List<SimpleFeature> features) throws IOException {
        int geometryIndex = schema.indexOf(schema.getGeometryDescriptor().getLocalName());
        Class<?> binding = schema.getGeometryDescriptor().getType().getBinding();
        // Any binding that is neither polygonal nor lineal, MultiPoint included, is written here
        // as the point type with only its first coordinate, whereas GeoTools writes a MultiPoint
        // schema with the multipoint shape type.
        int shapeType = Polygonal.class.isAssignableFrom(binding) ? POLYGON : Lineal.class.isAssignableFrom(binding) ? POLYLINE : POINT;

        List<byte[]> shapes = new ArrayList<>();
        Envelope bounds = new Envelope();
        for (SimpleFeature feature : features) {
            Geometry geometry = (Geometry) feature.getAttribute(geometryIndex);
            shapes.add(shape(geometry, shapeType));
            if (geometry != null) {
                bounds.expandToInclude(geometry.getEnvelopeInternal());
            }
        }
        int shpLength = 100;
        for (byte[] shape : shapes) {
            shpLength += 8 + shape.length;
        }
        ByteBuffer shp = header(shpLength, shapeType, bounds);
        ByteBuffer shx = header(100 + 8 * shapes.size(), shapeType, bounds);
        for (int i = 0; i < shapes.size(); i++) {
            byte[] shape = shapes.get(i);
            shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(shape.length / 2);
            shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(shape.length / 2).put(shape);
        }
        Files.write(file(".shp"), shp.array());
        Files.write(file(".shx"), shx.array());
        Files.write(file(".dbf"), dbf(features, geometryIndex));

        CoordinateReferenceSystem crs = forcedCrs != null ? forcedCrs : schema.getCoordinateReferenceSystem();
        Files.deleteIfExists(file(".prj"));
        if (crs != null) {
            WKTFormat format = new WKTFormat();
            format.setConvention(Convention.WKT1_COMMON_UNITS);
            format.setIndentation(WKTFormat.SINGLE_LINE);
            Files.writeString(file(".prj"), format.format(crs), StandardCharsets.ISO_8859_1);
        }
    }

    private static ByteBuffer header(int length, int shapeType, Envelope bounds) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, length / 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, shapeType);
        if (!bounds.isNull()) {
            buffer.putDouble(36, bounds.getMinX()).putDouble(44, bounds.getMinY())
                    .putDouble(52, bounds.getMaxX()).putDouble(60, bounds.getMaxY());
        }
        return buffer.position(100);
    }

    private static byte[] shape(Geometry geometry, int shapeType) {
        if (geometry == null || geometry.isEmpty()) {
            return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(NULL_SHAPE).array();
        }
        if (shapeType == POINT) {
            Coordinate point = geometry.getCoordinate();
            return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(POINT).putDouble(point.x).putDouble(point.y).array();
        }
        // 外环顺时针，洞逆时针
        List<Coordinate[]> parts = new ArrayList<>();
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (shapeType == POLYLINE) {
                parts.add(part.getCoordinates());
                continue;
            }
            Polygon polygon = (Polygon) part;
            parts.add(oriented(polygon.getExteriorRing().getCoordinates(), false));
            for (int k = 0; k < polygon.getNumInteriorRing(); k++) {
                parts.add(oriented(polygon.getInteriorRingN(k).getCoordinates(), true));
            }
        }
        int numPoints = 0;
        for (Coordinate[] part : parts) {
            numPoints += part.length;
        }
        Envelope box = geometry.getEnvelopeInternal();
        ByteBuffer buffer = ByteBuffer.allocate(44 + 4 * parts.size() + 16 * numPoints).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(shapeType).putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
        buffer.putInt(parts.size()).putInt(numPoints);
        int start = 0;
        for (Coordinate[] part : parts) {
            buffer.putInt(start);
            start += part.length;
        }
        for (Coordinate[] part : parts) {
            for (Coordinate point : part) {
                buffer.putDouble(point.x).putDouble(point.y);
            }
        }
        return buffer.array();
    }

    private static Coordinate[] oriented(Coordinate[] ring, boolean ccw) {
        Coordinate[] copy = ring.clone();
        if (Orientation.isCCW(copy) != ccw) {
            Collections.reverse(Arrays.asList(copy));
        }
        return copy;
    }

    private byte[] dbf(List<SimpleFeature> features, int geometryIndex) {
        List<Integer> fields = new ArrayList<>();
        for (int i = 0; i < schema.getAttributeCount(); i++) {
            if (i != geometryIndex) {
                fields.add(i);
            }
        }
        // 每个字段的文本，字段宽度取最长值
        byte[][][] texts = new byte[fields.size()][features.size()][];
        int[] widths = new int[fields.size()];
        char[] types = new char[fields.size()];
        int recordLength = 1;
        for (int f = 0; f < fields.size(); f++) {
            Class<?> binding = schema.getDescriptor(fields.get(f)).getType().getBinding();
            types[f] = binding == Boolean.class ? 'L' : binding == Date.class ? 'D' : Number.class.isAssignableFrom(binding) ? 'N' : 'C';
            widths[f] = binding == Integer.class ? 9 : binding == Long.class ? 19 : binding == Double.class || binding == Float.class ? 33
                    : binding == Date.class ? 8 : 1;
            for (int r = 0; r < features.size(); r++) {
                texts[f][r] = format(features.get(r).getAttribute(fields.get(f)));
                widths[f] = Math.min(254, Math.max(widths[f], texts[f][r].length));
            }
            recordLength += widths[f];
        }
        int headerLength = 32 + 32 * fields.size() + 1;
        ByteBuffer dbf = ByteBuffer.allocate(headerLength + recordLength * features.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
        LocalDate today = LocalDate.now();
        dbf.put((byte) 3).put((byte) (today.getYear() - 1900)).put((byte) today.getMonthValue()).put((byte) today.getDayOfMonth());
        dbf.putInt(features.size()).putShort((short) headerLength).putShort((short) recordLength);
        for (int f = 0; f < fields.size(); f++) {
            AttributeDescriptor descriptor = schema.getDescriptor(fields.get(f));
            Class<?> binding = descriptor.getType().getBinding();
            byte[] name = descriptor.getLocalName().getBytes(charset);
            dbf.put(32 + 32 * f, name, 0, Math.min(10, name.length));
            dbf.put(43 + 32 * f, (byte) types[f]);
            dbf.put(48 + 32 * f, (byte) widths[f]);
            dbf.put(49 + 32 * f, (byte) (binding == Double.class || binding == Float.class ? 15 : 0));
        }
        dbf.position(headerLength - 1).put((byte) 0x0D);
        for (int r = 0; r < features.size(); r++) {
            dbf.put((byte) ' ');
            for (int f = 0; f < fields.size(); f++) {
                byte[] text = texts[f][r];
                int length = Math.min(text.length, widths[f]);
                byte[] cell = new byte[widths[f]];
                Arrays.fill(cell, (byte) ' ');
                System.arraycopy(text, 0, cell, types[f] == 'N' ? widths[f] - length : 0, length);
                dbf.put(cell);
            }
        }
        dbf.put((byte) 0x1A);
        return dbf.array();
    }

    private byte[] format(Object value) {
        String text;
        if (value == null) {
            text = "";
        } else if (value instanceof Double || value instanceof Float) {
            text = String.format(Locale.ROOT, "%.15f", ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            text = (Boolean) value ? "T" : "F";
        } else if (value instanceof Date) {
            text = new SimpleDateFormat("yyyyMMdd").format((Date) value);
        } else {
            text = value.toString();
        }
        return text.getBytes(charset);
    }
}
