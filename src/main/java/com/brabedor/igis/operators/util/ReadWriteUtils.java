/*
 * Reads and writes shapefiles with GeoTools, plus a plain-text coordinate dump. The two readers
 * open a ShapefileDataStore, walk its features, and return either the geometry-typed attribute
 * values or the features themselves, together with the schema's CRS. The two writers create a new
 * shapefile whose schema comes from the first list element, apply the CRS when it is not null, and
 * append each element through an auto-commit FeatureWriter. Checked exceptions in the bodies are
 * rethrown as RuntimeException. The finally blocks close the reader or writer before disposing the
 * store.
 */
package com.brabedor.igis.operators.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.geotools.data.FeatureReader;
import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import scala.Tuple2;

public class ReadWriteUtils {
    /**
     * Adds the value of every GeometryDescriptor attribute of every feature. A schema with several
     * geometry attributes therefore yields several list entries per feature.
     */
    public static Tuple2<List<Geometry>, CoordinateReferenceSystem> readShpGeometry(String shpFilePath) throws IOException {
        ShapefileDataStore shapefileDataStore = null;
        FeatureReader<SimpleFeatureType, SimpleFeature> featureReader = null;
        CoordinateReferenceSystem crs = null;
        List<Geometry> result = new ArrayList<>();
        try {
            File file = new File(shpFilePath);
// 获得文件数据源 本地Shp文件
            shapefileDataStore = new ShapefileDataStore(file.toURI().toURL());
            SimpleFeatureType sftShp = shapefileDataStore.getSchema();
// 获得坐标系统
            crs = sftShp.getCoordinateReferenceSystem();
// 返回一个特征读取器 用于要素循环
            featureReader = shapefileDataStore.getFeatureReader();

            // Progress is printed at counts 0, 10000, 20000 and so on, before the feature is
            // processed.
            int count = 0;
// 如果有要素
            while (featureReader.hasNext()) {
// 获取要素
                SimpleFeature sf = featureReader.next();
                if (count % 10000 == 0) {
                    System.out.println("the current total is: " + count);
                }
// 遍历要素的全部属性
                for (int i = 0; i < sf.getAttributeCount(); i++) {
// 判断指定属性描述符是否是GeometryDescriptor的实例
                    AttributeDescriptor attributeDescriptor = sftShp.getDescriptor(i);

                    if (attributeDescriptor instanceof GeometryDescriptor) {
// 获取要素中的几何 所有几何属性都加入结果
                        Geometry geometry = (Geometry) sf.getAttribute(i);
                        result.add(geometry);
                    }
                }


                count++;
            }
            System.out.println("导入数据条数: " + count);
        } catch (IOException e) {
            // Failures while reading are wrapped, so the declared IOException can only come from
            // closing the reader in finally.
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (NoSuchElementException e) {
            throw new RuntimeException(e);
        } finally {
// 关闭特征读取器
            if (featureReader != null) {
                // The reader is closed before the store that created it is disposed.
                featureReader.close();
            }
// 关闭数据存储器
            if (shapefileDataStore != null) {
                shapefileDataStore.dispose();
            }
        }
        return new Tuple2<>(result, crs);
    }


    /**
     * Same loop as readShpGeometry, but keeps each whole feature with all its attributes.
     */
    public static Tuple2<List<SimpleFeature>, CoordinateReferenceSystem> readShpFile(String shpFilePath) throws IOException {
        ShapefileDataStore shapefileDataStore = null;
        FeatureReader<SimpleFeatureType, SimpleFeature> featureReader = null;
        CoordinateReferenceSystem crs = null;
        List<SimpleFeature> result = new ArrayList<>();
        try {
            File file = new File(shpFilePath);
// 获得文件数据源 本地Shp文件
            shapefileDataStore = new ShapefileDataStore(file.toURI().toURL());
            SimpleFeatureType sftShp = shapefileDataStore.getSchema();
// 获得坐标系统
            crs = sftShp.getCoordinateReferenceSystem();
// 返回一个特征读取器 用于要素循环
            featureReader = shapefileDataStore.getFeatureReader();

            int count = 0;
// 如果有要素
            while (featureReader.hasNext()) {
// 获取要素
                SimpleFeature sf = featureReader.next();
                if (count % 10000 == 0) {
                    System.out.println("the current total is: " + count);
                }
                result.add(sf);

                count++;
            }
            System.out.println("导入数据条数: " + count);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (NoSuchElementException e) {
            throw new RuntimeException(e);
        } finally {
// 关闭特征读取器
            if (featureReader != null) {
                featureReader.close();
            }
// 关闭数据存储器
            if (shapefileDataStore != null) {
                shapefileDataStore.dispose();
            }
        }
        return new Tuple2<>(result, crs);


    }


    /**
     * Writes "X Y" as a header, then one space-separated pair per line. IO errors are thrown.
     */
    public static void writeTxt(String filePath, List<Coordinate> points) {
        BufferedWriter writer = null;
        try {
            // 1. 创建文件输出流
            writer = new BufferedWriter(new FileWriter(filePath));

            // 2. 写入表头
            String header = "X Y";
            writer.write(header);
            writer.newLine(); // 换行

            // 3. 遍历列表，写入数据
            for (int i = 0; i < points.size(); i++) {
                // Uses Java's default double-to-string form, for example "1.0 2.5". Any Z value is
                // dropped.
                writer.write(points.get(i).getX() + " " + points.get(i).getY());
                writer.newLine();
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // 4. 关闭流
            try {
                if (writer != null) {
                    // Closing flushes the buffered lines, so data may be missing from the file
                    // until this runs.
                    writer.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The list must not be empty, because get(0) supplies the geometry class. The file name must
     * contain a dot, or the substring call throws. Every geometry is written into a field typed by
     * the first element's class.
     */
    public static void geometryToShpFile(List<Geometry> geometries, String shpFilePathName, CoordinateReferenceSystem crs) throws ParseException {

        File file = new File(shpFilePathName);
        String fileName = file.getName();
        // Removes the text from the last dot onward, for example "roads.v2.shp" becomes
        // "roads.v2". This becomes the feature type name.
        String outTable = fileName.substring(0, fileName.lastIndexOf("."));
// 创建要素类型构造器及设置名称
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
// 获取首条数据的几何类型
        Class<? extends Geometry> geomClass = geometries.get(0).getClass();
// 添加几何字段和其对应类型
        builder.add("the_geom", geomClass);
        builder.setName(outTable);
// 构建要素类型
        final SimpleFeatureType nsft = builder.buildFeatureType();

        ShapefileDataStore shapefileDataStore = null;
        FeatureWriter<SimpleFeatureType, SimpleFeature> writer = null;

        try {
// 实例化Shp文件参数集合
            Map<String, Serializable> parameters = new HashMap<>();
// 设置Shp文件路径
            parameters.put(ShapefileDataStoreFactory.URLP.key, file.toURI().toURL());
// 创建数据存储对象
            shapefileDataStore = (ShapefileDataStore) new ShapefileDataStoreFactory().createNewDataStore(parameters);
// 创建Shp文件类型
            shapefileDataStore.createSchema(nsft);
// 坐标系统
            if (crs != null) {
                shapefileDataStore.forceSchemaCRS(crs);
            }
// 根据创建好的数据存储器 建立写入器
            writer = shapefileDataStore.getFeatureWriter(outTable, Transaction.AUTO_COMMIT);
// 要素计数
            int count = 0;
// 循环写入
            for (int i = 0; i < geometries.size(); i++) {
// 获得单个要素
                SimpleFeature next = writer.next();
                next.setAttribute(0, geometries.get(i));
// 写入
                writer.write();
// 统计个数自增
                count++;
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
// 关闭资源
                if (writer != null) {
                    // The writer is closed before the store is disposed. An exception from either
                    // call is wrapped as a RuntimeException.
                    writer.close();
                }
                if (shapefileDataStore != null) {
                    shapefileDataStore.dispose();
                }
            } catch (Exception e2) {
                throw new RuntimeException(e2);
            }
        }
    }


    /**
     * The output schema is the first feature's type, so the list must not be empty. Every feature
     * must have at least as many attributes as that type, in the same order. The dot in the file
     * name is required here as well.
     */
    public static void simpleFeatureToShpFile(List<SimpleFeature> geometries, String shpFilePathName, CoordinateReferenceSystem crs) {

        SimpleFeature feature = geometries.get(0);

        File file = new File(shpFilePathName);
        String fileName = file.getName();
        String outTable = fileName.substring(0, fileName.lastIndexOf("."));
// 使用首条要素的类型
        final SimpleFeatureType nsft = feature.getType();
        ShapefileDataStore shapefileDataStore = null;
        FeatureWriter<SimpleFeatureType, SimpleFeature> writer = null;

        try {
// 实例化Shp文件参数集合
            Map<String, Serializable> parameters = new HashMap<>();
// 设置Shp文件路径
            parameters.put(ShapefileDataStoreFactory.URLP.key, file.toURI().toURL());
// 创建数据存储对象
            shapefileDataStore = (ShapefileDataStore) new ShapefileDataStoreFactory().createNewDataStore(parameters);
// 创建Shp文件类型
            shapefileDataStore.createSchema(nsft);
// 坐标系统
            if (crs != null) {
                shapefileDataStore.forceSchemaCRS(crs);
            }
// 根据创建好的数据存储器 建立写入器
            writer = shapefileDataStore.getFeatureWriter(outTable, Transaction.AUTO_COMMIT);
// 要素计数
            int count = 0;
// 循环写入
            for (int i = 0; i < geometries.size(); i++) {
                SimpleFeature feature1 = geometries.get(i);
// 获得单个要素
                SimpleFeature next = writer.next();


                // Attributes are copied by position, not by name, so the order in each input
                // feature must match the schema's order.
                for (int j = 0; j < nsft.getAttributeCount(); j++) {
                    next.setAttribute(j, feature1.getAttribute(j));
                }
// 写入
                writer.write();
// 统计个数自增
                count++;
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
// 关闭资源
                if (writer != null) {
                    writer.close();
                }
                if (shapefileDataStore != null) {
                    shapefileDataStore.dispose();
                }
            } catch (Exception e2) {
                throw new RuntimeException(e2);
            }
        }


    }

}
