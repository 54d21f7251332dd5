/*
 * Compares a manually digitized polygon shapefile with an AI-detected one in a shared projected
 * CRS. detectMissingFeatures copies every manual feature into a new shapefile labeled "人工". It
 * then subtracts the manual polygons from each AI polygon and appends the remaining pieces,
 * labeled "漏检", with their AI attributes placed after the manual ones. selectFeatures runs the
 * opposite comparison and rewrites the manual file in place, setting ErrorType to "通过" where AI
 * polygons cover most of a manual polygon. Both use getCharset to decode attributes,
 * getBoxIntersectState to skip pairs whose envelopes are apart, and the multipolygon helpers to
 * fit geometries into a MultiPolygon geometry field.
 */
package com.brabedor.igis.operators;

import cn.hutool.core.io.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.geometry.jts.JTS;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.operation.MathTransform;

/**
 * Holds no state; every member is static, so calls can be made in any order.
 */
public class MissingDetectionTool {
    /**
     * Runs one detection on six arguments in the order of detectMissingFeatures' parameters; with
     * any other argument count it uses fixed local paths and thresholds. Prints the elapsed
     * milliseconds.
     */
    public static void main(String[] args) throws ParseException {
        // 人工/AI解析结果SHP
        String manualShpFile = "D:\\work\\项目文件\\漏检\\部卫片图斑\\部卫片图斑.shp";
        String aiShpFile = "D:\\work\\项目文件\\漏检\\通用变化检测-南京\\20241028095231272749.shp";


        // 漏检结果SHP
        String outShpFile = "D:\\out\\漏检new1_0.5.shp";

        // 误检判定阈值,ai缓冲差集面积和ai面积比率小于areaRatio即判定为误检
        double areaRatio = 0.5;

        // 过滤漏检差集面积小于 areaThresholdMissing 的要素
        double areaThresholdMissing = 100;

        // 过滤的AI识别结果，小于 areaThresholdAi 的要素
        double areaThresholdAi = 100;

        // Any other argument count keeps the hard-coded values; a non-numeric threshold argument
        // makes Double.parseDouble throw before any file is opened.
        if (args.length == 6) {
            manualShpFile = args[0];
            aiShpFile = args[1];
            areaRatio = Double.parseDouble(args[2]);
            areaThresholdMissing = Double.parseDouble(args[3]);
            areaThresholdAi = Double.parseDouble(args[4]);
            outShpFile = args[5];
        }

        long starttime = System.currentTimeMillis();
        detectMissingFeatures(manualShpFile, aiShpFile, areaRatio, areaThresholdMissing, areaThresholdAi, outShpFile);
        System.out.println("时间：" + (System.currentTimeMillis() - starttime) + " 毫秒");
    }

    /**
     * @param manualShpFile         人工解析shp文件
     * @param aiShpFile             AI解析shp文件
     * @param areaRatio             误检判定阈值,ai缓冲差集面积和ai面积比率小于areaRatio即判定为误检
     * @param areaThresholdMissing  过滤漏检差集面积小于 areaThresholdMissing 的要素
     * @param areaThresholdAi       过滤的AI识别结果，小于 areaThresholdAi 的要素
     * @param outShpFile            漏检结果输出shp文件路径
     */
    public static void detectMissingFeatures(String manualShpFile, String aiShpFile, double areaRatio,
            double areaThresholdMissing, double areaThresholdAi, String outShpFile) {
        // These are declared outside the try so the finally block can close and dispose whatever
        // was opened before a failure; the null checks skip resources that were never reached.
        ShapefileDataStore manualShapefileDataStore = null;
        ShapefileDataStore aiShapefileDataStore = null;
        ShapefileDataStore outShapefileDataStore = null;
        FeatureReader<SimpleFeatureType, SimpleFeature> manualFeatureReader = null;
        FeatureReader<SimpleFeatureType, SimpleFeature> aiFeatureReader = null;
        FeatureWriter<SimpleFeatureType, SimpleFeature> featureWriter = null;
        try {
            File manualFile = new File(manualShpFile);
            File aiFile = new File(aiShpFile);
            // The name is everything before the last dot, including the directory part, for
            // example "D:\\out\\漏检new1_0.5" for the default path; a path without a dot makes
            // substring throw, and the catch below rethrows that.
            String outShpName = outShpFile.substring(0, outShpFile.lastIndexOf("."));

            manualShapefileDataStore = new ShapefileDataStore(manualFile.toURI().toURL());
            aiShapefileDataStore = new ShapefileDataStore(aiFile.toURI().toURL());

            // The charset has to be set on each store before getFeatureReader, otherwise DBF text
            // fields are decoded with the store's default.
            String manualCharset = getCharset(manualShpFile);
            String aiCharset = getCharset(aiShpFile);

            manualShapefileDataStore.setCharset(Charset.forName(manualCharset));
            aiShapefileDataStore.setCharset(Charset.forName(aiCharset));

            manualFeatureReader = manualShapefileDataStore.getFeatureReader();
            aiFeatureReader = aiShapefileDataStore.getFeatureReader();

            // 存储人工几何及包络框
            List<Pair<Geometry, Envelope>> manualGeometries = new ArrayList<>();
            // Every AI feature is kept in memory, and each one is later tested against every
            // cached manual geometry, so the work grows with AI count times manual count.
            List<SimpleFeature> aiFeatures = new ArrayList<>();

            SimpleFeatureType manualSchema = manualShapefileDataStore.getSchema();
            SimpleFeatureType aiSchema = aiShapefileDataStore.getSchema();

            CoordinateReferenceSystem manualCRS = manualSchema.getCoordinateReferenceSystem();
            CoordinateReferenceSystem aiCRS = aiSchema.getCoordinateReferenceSystem();

            // All areas, the two area thresholds and the buffer width of 10 are measured in the
            // units of this target CRS. A projected manual CRS wins, then a projected AI CRS, else
            // EPSG:3857, whose units are metres.
            CoordinateReferenceSystem targetCRS = null;
            // 计算时统一转换到投影坐标系计算面积
            if (manualCRS instanceof ProjectedCRS) {
                targetCRS = manualCRS;
            } else if (aiCRS instanceof ProjectedCRS) {
                targetCRS = aiCRS;
            } else {
                // 如果两个坐标系都不是投影，则转换成伪墨卡托
                targetCRS = CRS.decode("EPSG:3857");
            }
            // A transform stays null when its source already equals the target; every later use
            // sits behind the same equals check. The lenient flag lets GeoTools build a transform
            // even when datum-shift parameters are missing.
            MathTransform mathTransformAiToTarget = null;
            MathTransform mathTransformManualToTarget = null;
            if (!manualCRS.equals(targetCRS)) {
                mathTransformManualToTarget = CRS.findMathTransform(manualCRS, targetCRS, true);
            }
            if (!aiCRS.equals(targetCRS)) {
                mathTransformAiToTarget = CRS.findMathTransform(aiCRS, targetCRS, true);
            }

            String manualGeometryName = manualSchema.getGeometryDescriptor().getLocalName();
            String aiGeometryName = aiSchema.getGeometryDescriptor().getLocalName();

            // The geometry's position is used later to skip or place the geometry when attributes
            // are copied by index.
            int manualGeometryFieldIndex = manualSchema.indexOf(manualGeometryName);
            int aiGeometryFieldIndex = aiSchema.indexOf(aiGeometryName);

            // The check reads the declared schema binding, not each feature, and it fails before
            // the output file is created.
            Class<?> manualGeomClass = manualSchema.getGeometryDescriptor().getType().getBinding();
            Class<?> aiGeomClass = aiSchema.getGeometryDescriptor().getType().getBinding();
            if (!(manualGeomClass == MultiPolygon.class || manualGeomClass == Polygon.class)) {
                throw new RuntimeException("人工解析结果几何属性类型必须是polygon或者multipolygon");
            }
            if (!(aiGeomClass == MultiPolygon.class || aiGeomClass == Polygon.class)) {
                throw new RuntimeException("ai解析结果几何属性类型必须是polygon或者multipolygon");
            }

            // This count is also the output index where the first AI attribute goes.
            int manualSchemaAttributeCount = manualSchema.getAttributeCount();
            SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
            // The output is in the manual CRS, so missing-area pieces computed in the target CRS
            // must be transformed back before they are written.
            builder.setCRS(manualCRS);

            // 人工解析结果添加后缀“_m”
            for (int i = 0; i < manualSchema.getAttributeCount(); i++) {
                AttributeDescriptor descriptor = manualSchema.getDescriptor(i);
                String localName = descriptor.getLocalName() + "_m";
                if (i == manualGeometryFieldIndex) {
                    builder.add("the_geom", MultiPolygon.class);
                } else {
                    builder.add(localName, descriptor.getType().getBinding());
                }
            }

            // AI解析结果添加后缀 “_ai”
            for (int i = 0; i < aiSchema.getAttributeCount(); i++) {
                // The AI geometry is dropped, and the other AI fields follow in their own order.
                // With 3 manual attributes and AI fields [the_geom, score], score_ai lands at
                // index 3 and label at index 4.
                if (i != aiGeometryFieldIndex) {
                    AttributeDescriptor descriptor = aiSchema.getDescriptor(i);
                    String localName = descriptor.getLocalName() + "_ai";
                    builder.add(localName, descriptor.getType().getBinding());
                }
            }
            // 添加label字段 漏检/人工
            builder.add("label", String.class);

            builder.setName(outShpName);
            SimpleFeatureType outSchema = builder.buildFeatureType();

            outShapefileDataStore = new ShapefileDataStore(new File(outShpFile).toURI().toURL());
            // 输出结果使用人工的编码
            outShapefileDataStore.setCharset(Charset.forName(manualCharset));
            // Forcing the CRS makes the written projection file describe the manual CRS rather
            // than whatever the builder carried.
            outShapefileDataStore.forceSchemaCRS(manualCRS);

            // 最后一个label字段
            int outSchemaAttributeCount = outSchema.getAttributeCount();
            // 创建输出shp文件
            outShapefileDataStore.createSchema(outSchema);

            // 输出的编码
            // 人工的编码
            String outCpgPath = outShpFile.substring(0, (outShpFile.length() - 4)) + ".cpg";
            // The .cpg path replaces the last four characters, so "漏检new1_0.5.shp" gives
            // "漏检new1_0.5.cpg"; the path must end in a four-character extension such as ".shp".
            generatecpgFile(outCpgPath, manualCharset);

            // The file is empty right after createSchema, so each next() yields a blank feature
            // that write() appends and commits at once.
            featureWriter = outShapefileDataStore.getFeatureWriter(Transaction.AUTO_COMMIT);

            // 先处理人工的feature，保留人工的所有边界拓扑关系
            while (manualFeatureReader.hasNext()) {
                // The unprojected geometry goes into the output, while a projected copy and its
                // envelope are cached once here for the comparisons against every AI feature.
                SimpleFeature next = manualFeatureReader.next();
                Geometry geometry = (Geometry) next.getAttribute(manualGeometryName);

                Geometry multipolygon = geometryToMultipolygon(geometry);

                if (!manualCRS.equals(targetCRS)) {
                    Geometry projectionGeometry = JTS.transform(geometry, mathTransformManualToTarget);
                    manualGeometries.add(new Pair<>(projectionGeometry, projectionGeometry.getEnvelopeInternal()));
                } else {
                    manualGeometries.add(new Pair<>(geometry, geometry.getEnvelopeInternal()));
                }

                SimpleFeature outFeature = featureWriter.next();
                // Copying by position relies on the output schema beginning with the manual
                // attributes in the same order; only the geometry slot gets the multipolygon form.
                for (int i = 0; i < next.getAttributeCount(); i++) {
                    if (i == manualGeometryFieldIndex) {
                        outFeature.setAttribute(i, multipolygon);
                    } else {
                        outFeature.setAttribute(i, next.getAttribute(i));
                    }
                }
                // The label is always the last output attribute.
                outFeature.setAttribute(outSchemaAttributeCount - 1, "人工");
                featureWriter.write();
            }

            // 人工解析结果几何对象处理完成后，把ai几何对象缓存到内存
            while (aiFeatureReader.hasNext()) {
                SimpleFeature next = aiFeatureReader.next();
                aiFeatures.add(next);
            }

            // 遍历AI几何对象，循环遍历人工结果集，求出人工框外部ai图斑
            // 处理漏检，计算ai几何和人工几何差集
            for (int i = 0; i < aiFeatures.size(); i++) {
                SimpleFeature next = aiFeatures.get(i);

                // Both remainders start as the projected AI polygon. difference loses each
                // overlapping manual polygon exactly, while bufferDifference loses each one
                // widened by 10 units.
                Geometry geometryAi = (Geometry) next.getAttribute(aiGeometryName);
                Geometry difference = null;
                Geometry bufferDifference = null;
                if (!aiCRS.equals(targetCRS)) {
                    difference = JTS.transform(geometryAi, mathTransformAiToTarget);
                } else {
                    difference = geometryAi;
                }
                bufferDifference = difference;

                // This area is taken once from the whole AI polygon and stays the denominator of
                // the ratio test while the remainders shrink.
                double areaAi = difference.getArea();
                // 过滤ai面积小于一定面积的几何图形
                if (areaAi < areaThresholdAi) {
                    continue;
                }

                boolean toErase = false;
                for (int j = 0; j < manualGeometries.size(); j++) {
                    Geometry geometry2 = manualGeometries.get(j).getKey();
                    Envelope envelope2 = manualGeometries.get(j).getValue();
                    // The remainder's current envelope is used, and it can shrink as pieces are
                    // removed. Both 1 and 2 lead to an exact overlay; only 0 skips it.
                    int coverState = getBoxIntersectState(difference.getEnvelopeInternal(), envelope2);
                    if (coverState != 0) {
                        // The buffer is rebuilt for every pair that passes the envelope test; it
                        // is not cached with the manual geometry.
                        BufferOp bufferOp = new BufferOp(geometry2);
                        // 面的buffer大小设置为10
                        double bufferWidth = 10;
                        Geometry bufferGeom = bufferOp.getResultGeometry(bufferWidth);

                        // If an overlay throws, for example JTS's TopologyException on
                        // self-intersecting rings, it is retried on buffer(0) copies, which
                        // rebuild the polygons. A second failure escapes to the outer catch and
                        // ends the run.
                        try {
                            difference = difference.difference(geometry2);
                            // 做缓冲处理，避免位置存在微小差别 ；同时差集的最小面积阈值要一个合理的值
                            bufferDifference = bufferDifference.difference(bufferGeom);
                        } catch (Exception e) {
                            difference = difference.buffer(0).difference(geometry2.buffer(0));
                            bufferDifference = bufferDifference.buffer(0).difference(bufferGeom.buffer(0));
                        }
                    }
                    // The check runs after each subtraction, so the loop can stop at the first
                    // manual polygon that brings the remainder under the ratio.
                    double missingArea = bufferDifference.getArea();
                    // 如果ai缓冲差集为空、面积小于阈值或者和ai原始面积的比例小于areaRatio，则判断为误检
                    if (bufferDifference.isEmpty() || missingArea < areaThresholdAi || missingArea / areaAi < areaRatio) {
                        toErase = true;
                        break;
                    }
                }
                // A dropped AI feature writes nothing, not even its kept pieces.
                if (toErase) {
                    continue;
                }

                // 找出漏检区域
                if (difference != null && !difference.isEmpty()) {
                    // Each part is filtered on its own. With threshold 100, a remainder made of
                    // parts of 300 and 40 writes only the 300 part, as a separate feature.
                    for (int num = 0; num < difference.getNumGeometries(); num++) {
                        Geometry geometryN = difference.getGeometryN(num);
                        // 过滤小面积要素
                        if (geometryN.getArea() < areaThresholdMissing) {
                            continue;
                        }
                        // 如果目标空间参考系不是输出的空间参考系，需要进行转换
                        if (!manualCRS.equals(targetCRS)) {
                            // The inverse of manual-to-target brings the part back into the
                            // output's manual CRS; when the target already is the manual CRS, no
                            // transform is needed.
                            geometryN = JTS.transform(geometryN, mathTransformManualToTarget.inverse());
                        }
                        Geometry newMultipolygon = geometryToMultipolygon(geometryN);

                        // Only the AI attributes, the geometry and the label are filled here; the
                        // manual attribute slots stay unset.
                        SimpleFeature outFeature = featureWriter.next();
                        // 复制AI解析结果的属性值（除了AI结果的几何属性）
                        int index = 0;
                        for (int j = 0; j < next.getAttributeCount(); j++) {
                            if (j != aiGeometryFieldIndex) {
                                outFeature.setAttribute(index + manualSchemaAttributeCount, next.getAttribute(j));
                                index++;
                            }
                        }
                        // The output's the_geom sits at the manual geometry's index, which was
                        // copied from the manual schema.
                        outFeature.setAttribute(manualGeometryFieldIndex, newMultipolygon);
                        outFeature.setAttribute(outSchemaAttributeCount - 1, "漏检");
                        featureWriter.write();
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, checked or not, is rethrown as a RuntimeException after the finally
            // block has released resources.
            throw new RuntimeException(e);
        } finally {
            // Readers and the writer are closed before their stores are disposed. An IOException
            // here skips the remaining closes and replaces any exception already in flight.
            try {
                if (manualFeatureReader != null) {
                    manualFeatureReader.close();
                }
                if (aiFeatureReader != null) {
                    aiFeatureReader.close();
                }
                if (featureWriter != null) {
                    featureWriter.close();
                }
                if (manualShapefileDataStore != null) {
                    manualShapefileDataStore.dispose();
                }
                if (aiShapefileDataStore != null) {
                    aiShapefileDataStore.dispose();
                }
                if (outShapefileDataStore != null) {
                    outShapefileDataStore.dispose();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 验证AI准确率，人工要素被AI结果覆盖时将其ErrorType字段标记为通过
     *
     * @param manualShpFile 人工解析shp文件
     * @param aiShpFile     AI解析shp文件
     * @param areaRatio     误检阈值
     */
    public static void selectFeatures(String manualShpFile, String aiShpFile, double areaRatio) {
        // The manual shapefile itself is modified, and it must already have this field.
        String fieldName = "ErrorType";
        ShapefileDataStore manualShapefileDataStore = null;
        ShapefileDataStore aiShapefileDataStore = null;
        FeatureReader<SimpleFeatureType, SimpleFeature> aiFeatureReader = null;
        FeatureWriter<SimpleFeatureType, SimpleFeature> manualFeatureWriter = null;
        try {
            File manualFile = new File(manualShpFile);
            File aiFile = new File(aiShpFile);

            manualShapefileDataStore = new ShapefileDataStore(manualFile.toURI().toURL());
            aiShapefileDataStore = new ShapefileDataStore(aiFile.toURI().toURL());

            String manualCharset = getCharset(manualShpFile);
            String aiCharset = getCharset(aiShpFile);

            manualShapefileDataStore.setCharset(Charset.forName(manualCharset));
            aiShapefileDataStore.setCharset(Charset.forName(aiCharset));

            aiFeatureReader = aiShapefileDataStore.getFeatureReader();

            // 存储ai几何及包络框
            List<Pair<Geometry, Envelope>> aiGeometries = new ArrayList<>();

            SimpleFeatureType manualSchema = manualShapefileDataStore.getSchema();
            SimpleFeatureType aiSchema = aiShapefileDataStore.getSchema();

            CoordinateReferenceSystem manualCRS = manualSchema.getCoordinateReferenceSystem();
            CoordinateReferenceSystem aiCRS = aiSchema.getCoordinateReferenceSystem();

            // 都转到投影坐标系计算面积
            CoordinateReferenceSystem targetCRS = CRS.decode("EPSG:3857");

            String manualGeometryName = manualSchema.getGeometryDescriptor().getLocalName();
            String aiGeometryName = aiSchema.getGeometryDescriptor().getLocalName();

            // A mismatch only prints a warning, because both inputs are transformed into the same
            // target below.
            if (!manualCRS.equals(aiCRS)) {
                System.out.println("Waring:输入shp文件的坐标系不一致！");
            }

            // 检查人工结果中是否有ErrorType字段
            boolean toHaveErrorType = false;
            // The name match is exact and case-sensitive.
            for (int i = 0; i < manualSchema.getAttributeCount(); i++) {
                AttributeDescriptor descriptor = manualSchema.getDescriptor(i);
                String localName = descriptor.getLocalName();
                if (localName.equals(fieldName)) {
                    toHaveErrorType = true;
                    break;
                }
            }
            if (!toHaveErrorType) {
                throw new RuntimeException("人工解析结果没有" + fieldName + "字段");
            }

            // The writer edits the store's first type in place with auto-commit, so each write()
            // is committed immediately.
            manualFeatureWriter = manualShapefileDataStore.getFeatureWriter(manualShapefileDataStore.getTypeNames()[0], Transaction.AUTO_COMMIT);

            // The AI geometries are projected once and cached with their envelopes; when the AI
            // CRS is already the target, they are cached as read.
            if (!aiCRS.equals(targetCRS)) {
                MathTransform mathTransformAi = CRS.findMathTransform(aiCRS, targetCRS, true);
                while (aiFeatureReader.hasNext()) {
                    SimpleFeature next = aiFeatureReader.next();
                    Geometry geometry = (Geometry) next.getAttribute(manualGeometryName);
                    Geometry projectionGeometry = JTS.transform(geometry, mathTransformAi);
                    aiGeometries.add(new Pair<>(projectionGeometry, projectionGeometry.getEnvelopeInternal()));
                }
            } else {
                while (aiFeatureReader.hasNext()) {
                    SimpleFeature next = aiFeatureReader.next();
                    Geometry geometry = (Geometry) next.getAttribute(manualGeometryName);
                    aiGeometries.add(new Pair<>(geometry, geometry.getEnvelopeInternal()));
                }
            }

            MathTransform mathTransformManual = null;
            if (!manualCRS.equals(targetCRS)) {
                mathTransformManual = CRS.findMathTransform(manualCRS, targetCRS, true);
            }

            // 计算人工几何和ai几何差集
            while (manualFeatureWriter.hasNext()) {
                SimpleFeature next = manualFeatureWriter.next();
                Geometry geometryManual = (Geometry) next.getAttribute(aiGeometryName);
                Geometry difference = null;
                if (!manualCRS.equals(targetCRS)) {
                    difference = JTS.transform(geometryManual, mathTransformManual);
                } else {
                    difference = geometryManual;
                }

                // The original projected area stays the denominator even as the difference
                // shrinks.
                double areaOri = difference.getArea();
                boolean toErase = false;
                for (int j = 0; j < aiGeometries.size(); j++) {
                    Geometry geometry2 = aiGeometries.get(j).getKey();
                    Envelope envelope2 = aiGeometries.get(j).getValue();
                    int coverState = getBoxIntersectState(difference.getEnvelopeInternal(), envelope2);
                    // Unlike detectMissingFeatures, the ratio is checked only after an actual
                    // subtraction. Example: area 1000 with 300 left after an overlap gives 0.3,
                    // which is below 0.5, so the feature is marked 通过.
                    if (coverState != 0) {
                        try {
                            difference = difference.difference(geometry2);
                        } catch (Exception e) {
                            difference = difference.buffer(0).difference(geometry2.buffer(0));
                        }
                        // 如果差集为空或差集面积和原几何面积的比例小于areaRatio，则标记为通过
                        if (difference.isEmpty() || difference.getArea() / areaOri < areaRatio) {
                            toErase = true;
                            break;
                        }
                    }
                }
                // A marked feature gets the literal value 通过 written into the existing field.
                if (toErase) {
                    next.setAttribute(fieldName, "通过");
                    manualFeatureWriter.write();
                }
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (aiFeatureReader != null) {
                    aiFeatureReader.close();
                }
                if (manualFeatureWriter != null) {
                    manualFeatureWriter.close();
                }
                if (manualShapefileDataStore != null) {
                    manualShapefileDataStore.dispose();
                }
                if (aiShapefileDataStore != null) {
                    aiShapefileDataStore.dispose();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 判断两个 Envelope 的交集情况
     *
     * @param box1 第一个envelope
     * @param box2 第二个envelope
     * @return 返回交集情况：0 表示无交集，1 表示包含，2 表示非完全包含的交集
     */
    private static int getBoxIntersectState(Envelope box1, Envelope box2) {
        double xmin1 = box1.getMinX();
        double xmax1 = box1.getMaxX();
        double ymin1 = box1.getMinY();
        double ymax1 = box1.getMaxY();

        double xmin2 = box2.getMinX();
        double xmax2 = box2.getMaxX();
        double ymin2 = box2.getMinY();
        double ymax2 = box2.getMaxY();

        // 无交集
        if (xmin1 > xmax2 || ymin1 > ymax2 || xmin2 > xmax1 || ymin2 > ymax1) {
            return 0;
        }
        // 完全包含的情况
        if ((xmin1 >= xmin2 && xmax1 <= xmax2 && ymin1 >= ymin2 && ymax1 <= ymax2) ||
                (xmin2 >= xmin1 && xmax2 <= xmax1 && ymin2 >= ymin1 && ymax2 <= ymax1)) {
            return 1;
        }
        // 非完全包含的交集
        return 2;
    }


    /**
     * Uses the sibling .cpg file when present, reading its trimmed content as the charset name.
     * Otherwise it reads the DBF header language byte at offset 29: 0x4d maps to CP936, and any
     * other value falls back to UTF-8. The path must end in a 4-character extension.
     */
    public static String getCharset(String shpFile) throws IOException {
        //cpg文件
        String cpgPath = shpFile.substring(0, shpFile.length() - 4) + ".cpg";
        File cpgFile = new File(cpgPath);

        //判断是否存在cpg文件，不存在则通过dbf文件头的第29个字节判断
        if (!cpgFile.exists()) {
            String dbfPath = shpFile.substring(0, shpFile.length() - 4) + ".dbf";
            // A single read() may fill fewer than 30 bytes; then bytes[29] stays 0 and the method
            // returns utf-8.
            InputStream dbf = new FileInputStream(new File(dbfPath));
            byte[] bytes = new byte[30];
            dbf.read(bytes);
            byte b = bytes[29];
            dbf.close();
            // The unsigned conversion keeps bytes of 0x80 and above from turning into "ffffff.."
            // strings, and toHexString produces lowercase digits without padding, matching "4d".
            String bm = Integer.toHexString(Byte.toUnsignedInt(b));
            if ("4d".equals(bm)) {
                return "CP936";
            } else {
                return "utf-8";
            }
        } else {
            // The text is trimmed so that a trailing newline or spaces in the .cpg do not break
            // Charset.forName in the callers.
            String content = FileUtil.readString(cpgFile, "utf-8");
            return content.trim();
        }
    }

    /**
     * 在指定路径下生成一个.cpg文件
     *
     * @param localDirPath  文件本地路径
     * @param charset       编码
     */
    public static void generatecpgFile(String localDirPath, String charset) {
        File file = new File(localDirPath);
        // An existing file is overwritten. Errors are only printed, so detectMissingFeatures goes
        // on without a .cpg.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file));) {
            // Only the charset name is written, with no trailing newline.
            writer.write(charset);
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // polygon或geometrycollection转成multipolygon
    private static Geometry geometryToMultipolygon(Geometry geometry) {
        // The checks compare exact classes, so a MultiPolygon, which is itself a
        // GeometryCollection, and any other type are returned unchanged.
        if (geometry.getClass() == Polygon.class) {
            geometry = new GeometryFactory().createMultiPolygon(new Polygon[]{(Polygon)geometry});
        } else if (geometry.getClass() == GeometryCollection.class) {
            // This can return null when the collection holds no non-empty polygons, for example
            // only lines or points.
            geometry = geometryCollectionToMultiPolygon((GeometryCollection)geometry);
        }
        return geometry;
    }

    /**
     * The members are flattened into one MultiPolygon. Nested MultiPolygons are expanded, while
     * points, lines and other collections are dropped. It returns null when nothing polygonal
     * remains.
     */
    public static MultiPolygon geometryCollectionToMultiPolygon(GeometryCollection geometryCollection) {
        List<Polygon> geometryList = new ArrayList<>();
        for (int i = 0; i < geometryCollection.getNumGeometries(); i++) {
            Geometry geometry = geometryCollection.getGeometryN(i);
            if (geometry == null || geometry.isEmpty()) {
                continue;
            }
            if (geometry instanceof Polygon) {
                geometryList.add((Polygon) geometry);
            } else if (geometry instanceof MultiPolygon) {
                List<Polygon> geometries = multiPolygonToPolygon((MultiPolygon) geometry);
                geometryList.addAll(geometries);
            }
        }
        if (geometryList.size() <= 0) {
            return null;
        }
        Polygon[] polygons = new Polygon[geometryList.size()];
        polygons = geometryList.toArray(polygons);
        return new GeometryFactory().createMultiPolygon(polygons);
    }

    /**
     * Null and empty members are skipped, so the list can be shorter than getNumGeometries or
     * empty.
     */
    public static List<Polygon> multiPolygonToPolygon(MultiPolygon multiPolygon) {
        List<Polygon> geometryList = new ArrayList<>();
        int numPolygons = multiPolygon.getNumGeometries();
        // 遍历每个Polygon，并将其添加到列表中
        for (int i = 0; i < numPolygons; i++) {
            Geometry geometry = multiPolygon.getGeometryN(i);
            if (geometry == null || geometry.isEmpty()) {
                continue;
            }
            if (geometry instanceof Polygon) {
                geometryList.add((Polygon) geometry);
            } else if (geometry instanceof MultiPolygon) {
                List<Polygon> geometries = multiPolygonToPolygon((MultiPolygon) geometry);
                geometryList.addAll(geometries);
            }
        }
        return geometryList;
    }
}
