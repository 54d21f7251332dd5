/*
 * Simplifies polygon features while keeping shared boundaries consistent between neighbours. Every
 * polygon ring becomes a line tagged with its polygon index; PlusHead then cleans these lines into
 * a topology (snap, deduplicate, break, merge, remove dangles and bridges, build areas and isles),
 * simplifies them with a topology check, and rebuilds polygons that are written back onto the
 * original features. main is a demo that reads a shapefile, round-trips features through VectorRow
 * by reflection, runs the simplification and writes the result. douglasPeuckerSimplifier is a
 * per-feature alternative without shared topology.
 */
package com.brabedor.igis.operators;

import com.brabedor.igis.operators.util.AreaPoly;
import com.brabedor.igis.operators.util.Line;
import com.brabedor.igis.operators.util.PlusHead;
import com.brabedor.igis.operators.util.ReadWriteUtils;
import com.brabedor.igis.operators.util.VectorRow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;

import scala.Tuple2;

public class SimplifyGeometry {
    public static void main(String[] args) throws Exception {
        String inputShpFile = null;
        String outputShpFile = null;

        // Exactly two arguments select input and output paths; any other count falls back to the
        // bundled sample files.
        if (args.length == 2) {
            inputShpFile = args[0];
            outputShpFile = args[1];
        } else {
            inputShpFile = "./sdk/vector-tools/src/main/resources/0_0.shp";
            outputShpFile = "./sdk/vector-tools/src/main/resources/simple.shp";
        }

        // The same value is the default tolerance in the two shorter overloads; it is in the units
        // of the data's coordinate system.
        double tolerance =  9.818938769097836E-6; // 简化公差

        String inputBoxShpFile = null;
        String outBoxShpFile = null;
        // With boxSimplify false, box stays null and is passed on as inputBox to the
        // simplification.
        boolean boxSimplify = false;
        boolean toCalculateBox = false;
        // 读取 Shp 文件
        Tuple2<List<SimpleFeature> ,CoordinateReferenceSystem> shpGeometry = ReadWriteUtils.readShpFile(inputShpFile);
        List<SimpleFeature> geometries = shpGeometry._1();

        Envelope box = null;
        //定义边界框、切分框
        if (boxSimplify) {
            if(! toCalculateBox){
                Tuple2<List<Geometry>, CoordinateReferenceSystem> shpGeometry1 = ReadWriteUtils.readShpGeometry(inputBoxShpFile);
                Geometry geometry = shpGeometry1._1().get(0);
                box = geometry.getEnvelopeInternal();
            }else{//自动计算框
                // Extremes start inverted so that the first envelope read replaces them.
                double xmin = Double.MAX_VALUE;
                double ymin = Double.MAX_VALUE;
                double xmax = -Double.MAX_VALUE;
                double ymax = -Double.MAX_VALUE;
                for (int i = 0; i < geometries.size(); i++) {
                    Geometry defaultGeometry = (Geometry) geometries.get(i).getDefaultGeometry();
                    Envelope envelope = defaultGeometry.getEnvelopeInternal();
                    xmin = Math.min(xmin,envelope.getMinX());
                    ymin = Math.min(ymin,envelope.getMinY());
                    xmax = Math.max(xmax,envelope.getMaxX());
                    ymax = Math.max(ymax,envelope.getMaxY());
                }
                // The box is the data extent shrunk inward by 2*tolerance on every side; with xmin
                // 0, xmax 1 and tolerance 1e-5, x runs from 0.00002 to 0.99998. Envelope takes
                // (x1, x2, y1, y2), not (minX, minY, ...).
                box = new Envelope(xmin + 2 * tolerance , xmax - 2 * tolerance , ymin + 2 * tolerance , ymax - 2 * tolerance);

                // 定义多边形的顶点坐标，确保第一个点和最后一个点相同，形成闭合的环
                Coordinate[] coordinates = new Coordinate[]{
                        new Coordinate(box.getMinX(), box.getMinY()),
                        new Coordinate(box.getMinX(), box.getMaxY()),
                        new Coordinate(box.getMaxX(), box.getMaxY()),
                        new Coordinate(box.getMaxX(), box.getMinY()),
                        new Coordinate(box.getMinX(), box.getMinY())  // 闭合环
                };
                // The box is also written as a single closed polygon in the input CRS.
                Polygon polygon = new GeometryFactory().createPolygon(coordinates);
                ReadWriteUtils.geometryToShpFile(Arrays.asList(polygon),outBoxShpFile,shpGeometry._2());
            }
        }
        //  buildInputTest
        List<VectorRow> vectorRowList = new ArrayList<>();
        // Test rows use the feature index as both value and score, with constant label and grid
        // strings.
        for (int i = 0; i < geometries.size(); i++) {
            SimpleFeature simpleFeature = geometries.get(i);
            int value = i;
            String label = "label";
            double  score = i * 1.0;
            String grid = "grid";
            vectorRowList.add(new VectorRow((Geometry) simpleFeature.getDefaultGeometry(),value,label,score,grid));
        }
         //将 VectorRow 列表转换成 SimpleFeature 列表
         Class<? extends Geometry> geometryClass = vectorRowList.get(0).getShape().getClass();
         SimpleFeatureType simpleFeatureType = VectorRow.createSimpleFeatureType(geometryClass);
         List<SimpleFeature> inputSimpleFeatures = new ArrayList<>();
         for (int i = 0; i < vectorRowList.size(); i++) {
             VectorRow vectorRow = vectorRowList.get(i);
             // 创建 SimpleFeatureBuilder
             SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(simpleFeatureType);
             // 使用反射将属性设置给要素类型
             Field[] fields = VectorRow.class.getDeclaredFields();
             for (Field field : fields) {
                 field.setAccessible(true); // 设置可访问
                 Object value = field.get(vectorRow);
                 featureBuilder.add(value);
             }
             // 创建要素对象
             SimpleFeature feature = featureBuilder.buildFeature(null);
             inputSimpleFeatures.add(feature);
         }
        // 操作代码块
        long startTime = System.currentTimeMillis();
        List<SimpleFeature> result = simplifyGeometriesWithTopo(inputSimpleFeatures,box,tolerance);

        long endTime = System.currentTimeMillis();
        // 计算代码执行时间
        long executionTime = endTime - startTime;

        System.out.println("代码执行时间: " + executionTime + " 毫秒");

        System.out.println("输出数据条数："+result.size());

        List<VectorRow> resultVectorRows = new ArrayList<>();
        Class<?> clazz = VectorRow.class;
        Field[] fields = clazz.getDeclaredFields();
        // Copies attributes back by matching each VectorRow field name to an attribute of the same
        // name.
        for (int i = 0; i < result.size(); i++) {
            SimpleFeature simpleFeature = result.get(i);
            VectorRow vectorRow = new VectorRow();
            for (Field field : fields) {
                String fieldName = field.getName();
                Object attribute = simpleFeature.getAttribute(fieldName);
                field.setAccessible(true);
                field.set(vectorRow,attribute);
            }
            resultVectorRows.add(vectorRow);
        }

        // 写出 Shp 文件
        ReadWriteUtils.simpleFeatureToShpFile(result, outputShpFile, null);

    }



    /**
     * Each geometry is simplified on its own, so edges shared by two features may be simplified
     * differently. The input features are modified in place and the same objects are returned.
     */
    public static List<SimpleFeature> douglasPeuckerSimplifier(List<SimpleFeature> simpleFeatures, double tolerance) {
        List<SimpleFeature> result = new ArrayList<>();
        for (int i = 0; i < simpleFeatures.size(); i++) {
            SimpleFeature simpleFeature = simpleFeatures.get(i);
            Geometry geometry = (Geometry) simpleFeature.getDefaultGeometry();
            Geometry simplify = DouglasPeuckerSimplifier.simplify(geometry, tolerance);
            simpleFeature.setDefaultGeometry(simplify);
            result.add(simpleFeature);
        }
        return result;
    }


    /**
     * Delegates with the same default tolerance that main uses.
     */
    public static List<SimpleFeature> simplifyGeometriesWithTopo(List<SimpleFeature> simpleFeatures,Envelope inputBox) throws Exception {
        return simplifyGeometriesWithTopo(simpleFeatures,inputBox,9.818938769097836E-6);
    }


    /**
     * Delegates to the four-argument file overload with the default tolerance.
     */
    public static int simplifyGeometriesWithTopo(String inputShpFile,String  outputShpFile,Envelope inputBox) throws Exception {
        return simplifyGeometriesWithTopo(inputShpFile,outputShpFile,inputBox,9.818938769097836E-6);
    }


    /**
     * 拓扑保留简化 Shp 文件
     * @param simpleFeatures,输入 一个shp文件内的矢量要素,最好不要重复
     * @param inputBox ,用于简化的边界框
     * @return 返回简化后的 要素要素
     */
    public static List<SimpleFeature> simplifyGeometriesWithTopo(List<SimpleFeature> simpleFeatures,Envelope inputBox,double tolerance) throws Exception{
        // An empty list yields null rather than an empty list.
        if(simpleFeatures.size() <= 0){
            return  null;
        }
        SimpleFeature simpleFeature = simpleFeatures.get(0);
        boolean isProjected = false;
        SimpleFeatureType featureType = simpleFeature.getFeatureType();
        CoordinateReferenceSystem crs = featureType.getCoordinateReferenceSystem();

        // isProjected is passed to every area calculation. A missing CRS is treated as geographic,
        // while any CRS that is neither projected nor geographic aborts the run.
        if (crs instanceof  ProjectedCRS) {
            // 如果是投影坐标系
            isProjected = true;
        } else if (crs instanceof GeographicCRS) {
            // 如果是地理坐标系
            isProjected = false;
            System.out.println("坐标系类型: 地理坐标系 (GeographicCRS)");
        } else if(crs != null){
            throw new RuntimeException("坐标系类型: 其他坐标系");
        }else{
            isProjected = false;
            System.out.println("Warning:未定义坐标系,默认为地理坐标系");
        }

        // Only the first feature decides the branch. The other features are cast to the same type,
        // so a mixed list throws ClassCastException.
        Geometry geometry = (Geometry) simpleFeature.getDefaultGeometry();
        //多边形集合
        List<Polygon> polygonList = new ArrayList<>();
        //多部件面要素集:[第i个复杂的polygon, [cat1，cat2，cat3....]]
        HashMap<Integer,List<Integer>> multiPolygonCats = new HashMap<>();
        // Part IDs run across all features: feature 0 with 2 parts gets IDs 0 and 1, and feature 1
        // with 3 parts gets 2, 3 and 4, giving {0:[0,1], 1:[2,3,4]}. Each ID equals the part's
        // index in polygonList, which is the category it receives below.
        if(geometry instanceof MultiPolygon){
            int polygonId = 0; // 第几个多边形--ID
            for (int i = 0; i < simpleFeatures.size(); i++){
                List<Integer> cats = new ArrayList<>();
                MultiPolygon multiPolygon = (MultiPolygon) simpleFeatures.get(i).getDefaultGeometry();
                for (int j = 0; j < multiPolygon.getNumGeometries(); j++) {
                    polygonList.add((Polygon) multiPolygon.getGeometryN(j));
                    cats.add(polygonId);
                    polygonId ++;
                }
                multiPolygonCats.put(i,cats);
            }
        }else if(geometry instanceof Polygon){
            // Here polygonList index equals feature index, which the Polygon output branch relies
            // on when it maps results back.
            for (int i = 0; i < simpleFeatures.size(); i++) {
                polygonList.add((Polygon) simpleFeatures.get(i).getDefaultGeometry());
            }
        }else{
            throw new RuntimeException("Error: geometry class not support!");
        }

        // 将多边形的外环和内环转换为线
        int n_polies;
        int i, j;

        // Line keys start at 1 and increase by one for each ring kept.
        int lineId = 1;
        // With -1.0, a ring is skipped only if its computed area falls below -1.
        double areaThreshold = -1.0;// 面积小于该值的不创建，-1表示创建全部
        HashMap<Integer,Line> lines = new  HashMap<>();
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

//        导入多边形转线
        for(i = 0;i < polygonList.size();i++){
            // The exterior ring and every hole of polygon i carry the same single category i.
            HashSet<Integer> cats = new HashSet<>();
            cats.add(i);
            Polygon polygon = polygonList.get(i);
            LinearRing exteriorRing = polygon.getExteriorRing();
            List<Coordinate> exteriorRingPoints = Arrays.asList(exteriorRing.getCoordinates());
            Coordinate startPt = exteriorRingPoints.get(0);
            Coordinate endPt = exteriorRingPoints.get(exteriorRingPoints.size() - 1);
            // Closure is checked with exact coordinate equality, and only on the exterior ring.
            if(startPt.getX() != endPt.getX() || startPt.getY() != endPt.getY()){
                throw new RuntimeException("Error: geometry not closed!");
            }
            List<Coordinate> coordinates = Line.linePrune(exteriorRingPoints);
            double size = AreaPoly.G_area_of_polygon(coordinates,isProjected);
            // continue here also skips every hole of this polygon, because the interior-ring loop
            // follows in the same iteration.
            if(size < areaThreshold){
                //The polygon area is too small, skip it.
                continue;
            }else{
                Line line = new Line(coordinates,cats);
                lines.put(lineId,line);//polyLine
                lineId ++;
                // The extent of all kept rings feeds the snap-threshold calculation.
                Envelope coorBox = line.getCoorBox();
                minX = Math.min(coorBox.getMinX(),minX);
                minY = Math.min(coorBox.getMinY(),minY);
                maxX = Math.max(coorBox.getMaxX(),maxX);
                maxY = Math.max(coorBox.getMaxY(),maxY);
            }
            for(j = 0;j<polygon.getNumInteriorRing();j++) {//多个洞boundary
                LinearRing interiorRingN = polygon.getInteriorRingN(j);
                List<Coordinate> interiorRingPoints = Arrays.asList(interiorRingN.getCoordinates());
                List<Coordinate> pointsIsle = Line.linePrune(interiorRingPoints);
                size = AreaPoly.G_area_of_polygon(pointsIsle, isProjected);
                if (size < areaThreshold) {
                    //The polygon area is too small, skip it.
                    continue;
                } else {
                    Line lineIsles = new Line(pointsIsle, cats);
                    lines.put(lineId,lineIsles);//polyLine
                    lineId++;
                    Envelope box = lineIsles.getCoorBox();
                    minX = Math.min(box.getMinX(),minX);
                    minY = Math.min(box.getMinY(),minY);
                    maxX = Math.max(box.getMaxX(),maxX);
                    maxY = Math.max(box.getMaxY(),maxY);
                }
            }
        }
        //Snap: snapping lines to other lines already in the map
        //BreakPol: break lines at every intersection, then build the topology
        //        lines（有标签地将所有Line对象储存起来）
        PlusHead plusHead = new PlusHead(lines);
        //////////////////// Vect_snap_lines ///////////////////////////////////////////////////////////////////////
        Envelope box = new Envelope(minX,maxX,minY,maxY);

        // 计算snap阈值, 吸附（挨得比较近-自动连起来）节点与线路；
        double snapThreshold = plusHead.calculateSnapThreshod(box);
        // Snapping runs only when the extent-based threshold is positive; duplicate removal runs
        // either way.
        if (snapThreshold > 0) {
            // We have threshold and snap > 0, do snap using given threshold
            plusHead.Vect_snap_lines(snapThreshold);
        }
        //remove duplicate lines
        plusHead.Vect_remove_duplicates();
////////////////////////////////// break_polygons ///////////////////////////////////////////////////////////////////
        //build topo...
        if(plusHead.breakPolygons()){
            //remove duplicate lines
            plusHead.Vect_remove_duplicates();
        }
//////////////////////////  ///////////////////////////////////////////////////////////////////
        do{
            // 1. snap 到线上的节点可能使某些线自相交，拆分线；
            if (plusHead.breakLines()) {
                // remove duplicate lines
                plusHead.Vect_remove_duplicates();
            }
            // 4. 清理接近封闭的角（small angles）
            n_polies = plusHead.Vect_clean_small_angles_at_nodes();
            // remove duplicate lines
            plusHead.Vect_remove_duplicates();
        }while (n_polies > 0);
//收尾
        //Remove 2nd and n-th node degree nodes and untwist lines.
        plusHead.Vect_merge_lines();
        // Areas are built only after merging and dangle removal, and are rebuilt only when bridge
        // removal reports a nonzero count.
        plusHead.Vect_remove_dangles(-1.0);
        plusHead.buildArea();
        n_polies = plusHead.Vect_remove_bridges()._1(); // remove bridges
        if( n_polies != 0) {
            plusHead.buildArea();
        }
        //build_isles
        plusHead.buildAttachIsles();

        // The count of failed centroids is used only for the debug log.
        int failed_centr = plusHead.calculateCentroids();

        // Assigns the input polygon categories to the built areas. The second value counts
        // overlaps and is used only for logging.
        Tuple2<Integer, Integer> centroidResult = plusHead.getCentroidsCats(polygonList, areaThreshold,isProjected);
        int n_overlaps = centroidResult._2();

        // 调试用
        if(plusHead.isOutLog())
            plusHead.getSnapInfo(box, snapThreshold, failed_centr, n_overlaps,polygonList.size());

// 简化 拓扑改变检查
        plusHead.simplifierWithTopoCheck(tolerance,inputBox);

        // Areas, isles and centroids are rebuilt after simplification so that getPolygon reflects
        // the simplified lines.
        plusHead.buildArea();
        plusHead.buildAttachIsles();
        plusHead.buildCentroids();

////////////////////////////// addToFeature  ///////////////////////////////////////////////////////////////////

        HashMap<Integer, Polygon> resultPolygonList = plusHead.getPolygon();
        List<SimpleFeature> result = new ArrayList<>();
        // Each original multipolygon feature collects its surviving parts. A feature whose parts
        // all vanished is left out of the result, so the output can be shorter than the input.
        if(geometry instanceof  MultiPolygon){
            GeometryFactory geometryFactory  = new GeometryFactory();
            for (Map.Entry<Integer, List<Integer>> entry : multiPolygonCats.entrySet()) {
                int multipolygonId = entry.getKey();
                List<Integer> cats = entry.getValue();// 属于此多边形的polygon（pID）

                List<Polygon> polygons = new ArrayList<>();
                for (int catIndex = 0; catIndex < cats.size(); catIndex++) {
                    Polygon polygon = resultPolygonList.get(cats.get(catIndex));
                    if (polygon != null) {
                        polygons.add(polygon);
                    }
                }
                if (polygons.size() <= 0) {
                    continue;
                }
                Polygon[] objects = polygons.toArray(new Polygon[0]);
                MultiPolygon multiPolygon = geometryFactory.createMultiPolygon(objects);

                // The original feature object is reused and gets the new geometry, so its
                // attributes carry over unchanged.
                SimpleFeature feature = simpleFeatures.get(multipolygonId);
                feature.setDefaultGeometry(multiPolygon);
                result.add(feature);
            }
        }else if(geometry instanceof  Polygon){
            // Keys index straight into simpleFeatures. Output order follows HashMap iteration, not
            // input order.
            for (Map.Entry<Integer, Polygon> entry : resultPolygonList.entrySet()) {
                int polygonId = entry.getKey();
                Polygon polygon = entry.getValue();
                SimpleFeature feature = simpleFeatures.get(polygonId);
                feature.setDefaultGeometry(polygon);
                result.add(feature);
            }
        }else{
            throw new RuntimeException("Error: geometry class not support!");
        }
        return  result;
    }


    /**
     * 拓扑保留简化 Shp 文件
     * @param inputShpFile 输入的 Shp 文件路径
     * @param outputShpFile 输出的简化后的 Shp 文件路径
     * @param inputBox ,用于简化的边界框
     * @return 如果简化成功，返回 1，输入文件没有要素时返回 -1
     * @throws Exception 异常抛出
     */
    public static int simplifyGeometriesWithTopo(String inputShpFile, String outputShpFile,Envelope inputBox,double tolerance) throws Exception {
        // 读取 Shp 文件
        Tuple2<List<SimpleFeature>,CoordinateReferenceSystem> shpGeometry = ReadWriteUtils.readShpFile(inputShpFile);
        // An empty input file returns -1 before any timing or output.
        if(shpGeometry._1().size() <= 0){
            return  -1;
        }

        // The timing covers simplification and writing but not reading.
        long startTime = System.currentTimeMillis();

        // 操作代码块
        List<SimpleFeature> simpleFeatures = simplifyGeometriesWithTopo(shpGeometry._1(),inputBox,tolerance);

        // 写出 Shp 文件
        ReadWriteUtils.simpleFeatureToShpFile(simpleFeatures,outputShpFile,null);

        long endTime = System.currentTimeMillis();
        // 计算代码执行时间
        long executionTime = endTime - startTime;
        System.out.println("代码执行时间: " + executionTime + " 毫秒");

        // Reaching here always returns 1; failures surface as exceptions.
        return 1;
    }


}
