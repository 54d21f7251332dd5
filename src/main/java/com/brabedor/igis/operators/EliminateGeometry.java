/*
 * Removes small polygon patches from shapefile features and rebuilds the remaining shapes through
 * a topology pass. main supplies paths and a threshold to the file-level
 * eliminateGeometriesWithTopo, which reads features with ReadWriteUtils, hands them to the
 * list-level overload and writes whatever it returns. The list-level overload flattens every
 * feature into one polygon list and flags each polygon whose net area is below the threshold. It
 * then turns every ring into a Line for PlusHead, runs PlusHead's snap, clean, build and centroid
 * steps in a fixed sequence, and maps the per-polygon results back onto output features. Positions
 * in the flattened polygon list link input features, PlusHead categories and results.
 */
package com.brabedor.igis.operators;

import com.brabedor.igis.operators.util.AreaPoly;
import com.brabedor.igis.operators.util.GeometryUtils;
import com.brabedor.igis.operators.util.Line;
import com.brabedor.igis.operators.util.PlusHead;
import com.brabedor.igis.operators.util.ReadWriteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.geotools.feature.simple.SimpleFeatureBuilder;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;

import scala.Tuple2;

/**
 * (1) 输入.shp格式文件，图斑小于某个阈值时，删除图斑，输出.shp
 */
public class EliminateGeometry {

    /**
     * With exactly three arguments they are read as input path, area threshold and output path;
     * any other count falls back to the built-in paths and a threshold of 100. For example,
     * arguments a.shp 50 b.shp eliminate patches whose net area is below 50.
     */
    public static void main(String[] args) throws Exception {

        String method = "area";

        String inputShpFile = null;
        double eliminateAreaThreshold =0 ;
        String outputShpFile = null;

        if (args.length == 3) {

            inputShpFile = args[0];
            eliminateAreaThreshold = Double.parseDouble(args[1]);
            outputShpFile = args[2];
        } else {
            inputShpFile = "./sdk/vector-tools/src/main/resources/multi_simplify_weight.shp";
            eliminateAreaThreshold = 100;
            outputShpFile = "./sdk/vector-tools/src/main/resources/result.shp";
        }

        EliminateGeometry.eliminateGeometriesWithTopo(inputShpFile, eliminateAreaThreshold, outputShpFile);

    }

    /**
     * 获取多边形要素细碎图斑删除（消除面中面）
     * @param inputShpFile    输入shp文件路径
     * @param eliminateAreaThreshold    最小面积
     * @param outputShpFile    输出shp文件路径
     */
    public static void eliminateGeometriesWithTopo(String inputShpFile, double eliminateAreaThreshold, String outputShpFile) throws Exception {

        String method = "area";

        // The tuple carries the feature list and a CRS; only the feature list is used, because the
        // overload reads the CRS from the first feature's type.
        Tuple2<List<SimpleFeature>, CoordinateReferenceSystem> inputGeometries = ReadWriteUtils.readShpFile(inputShpFile);

        // Timing starts after the read, so the printed time covers elimination but not file input.
        long startTime = System.currentTimeMillis();

        List<SimpleFeature> simpleFeatures = inputGeometries._1();

        // Output features can be the same objects as the inputs with their geometry replaced, so
        // the list read here is altered as well.
        List<SimpleFeature> result = eliminateGeometriesWithTopo(simpleFeatures, eliminateAreaThreshold, method);
        if (result == null) {   //输入文件没有要素，不输出
            return;
        }

        long endTime = System.currentTimeMillis();
        long executionTime = endTime - startTime;
        System.out.println("代码执行时间: " + executionTime + " 毫秒");

        System.out.println("输出矢量数量：" + result.size());
        ReadWriteUtils.simpleFeatureToShpFile(result, outputShpFile, null);
    }


    /**
     * @param eliminateAreaThreshold 要处理的几何面积阈值
     */
    public static List<SimpleFeature> eliminateGeometriesWithTopo(List<SimpleFeature> simpleFeatures, double eliminateAreaThreshold, String method) throws Exception {

        // Returns null for an empty list, and the input list itself, untouched, when no polygon is
        // below the threshold; otherwise it returns a new list built from the topology results.
        long startTime = System.currentTimeMillis();

        if (simpleFeatures.size() <= 0) {
            return null;
        }

        // The first feature's CRS sets the isProjected flag passed to every AreaPoly call; a CRS
        // that is neither projected nor geographic, or no CRS at all, aborts with an exception.
        boolean isProjected = false;
        SimpleFeature simpleFeature = simpleFeatures.get(0);
        SimpleFeatureType featureType = simpleFeature.getFeatureType();
        CoordinateReferenceSystem crs = featureType.getCoordinateReferenceSystem();
        if (crs instanceof ProjectedCRS) {
            isProjected = true;

        } else if (crs instanceof GeographicCRS) {
            isProjected = false;
            System.out.println("坐标系类型: 地理坐标系 (GeographicCRS)");

        } else if (crs != null) {
            throw new RuntimeException("坐标系类型: 其他坐标系");
        } else {
            throw new RuntimeException("未定义坐标系");
        }


        //多边形数量统计
        Geometry geometry = (Geometry) simpleFeature.getDefaultGeometry();
        // Only the first feature's geometry type is checked; every later feature is cast to that
        // same type, so a file mixing Polygon and MultiPolygon fails with ClassCastException.
        List<Polygon> polygonList = new ArrayList<>();
        HashMap<Integer, List<Integer>> multiPolygonCats = new HashMap<>(); //multiPolygon要素ID和poly的cat对应的映射表
        if (geometry instanceof MultiPolygon) {
            // polygonId runs across all features, so feature 0 with two parts and feature 1 with
            // three parts get cats [0,1] and [2,3,4]; these ids are positions in polygonList.
            int polygonId = 0;
            for(int i=0; i<simpleFeatures.size(); i++) {
                List<Integer> cats = new ArrayList<>();
                MultiPolygon multiPolygon = (MultiPolygon) simpleFeatures.get(i).getDefaultGeometry();
                List<Polygon> polygons = GeometryUtils.multiPolygonToPolygon(multiPolygon);
                for (int j=0; j<polygons.size(); j++) {
                    polygonList.add(polygons.get(j));
                    cats.add(polygonId);
                    polygonId++;
                }
                multiPolygonCats.put(i, cats);
            }

        } else if (geometry instanceof Polygon) {
            // For plain polygons the position in polygonList equals the feature index, which the
            // Polygon branches below rely on when they look up simpleFeatures by result key.
            for(int i=0; i<simpleFeatures.size(); i++) {
                polygonList.add((Polygon) simpleFeatures.get(i).getDefaultGeometry());
            }
        } else {
            throw new RuntimeException("Error: geometry class not support!");
        }

        List<Boolean> eliminatePolygonFlags = new ArrayList<>();
        int eliminatePolygonNum=0;
        // Net area is the exterior ring area minus each hole's area; exterior 150 with one hole of
        // 60 gives 90, which is flagged for a threshold of 100, while a net area exactly equal to
        // the threshold is kept. Flags stay aligned by index with polygonList.
        for (int i=0; i<polygonList.size(); i++) {
            Polygon polygon = polygonList.get(i);
            double exteriorRingArea = AreaPoly.G_area_of_polygon(Arrays.asList(polygon.getExteriorRing().getCoordinates()), isProjected);
            for (int j=0; j<polygon.getNumInteriorRing(); j++) {
                double interiorRingArea = AreaPoly.G_area_of_polygon(Arrays.asList(polygon.getInteriorRingN(j).getCoordinates()), isProjected);
                exteriorRingArea -= interiorRingArea;
            }
            if (exteriorRingArea < eliminateAreaThreshold) {
                eliminatePolygonFlags.add(true);
                eliminatePolygonNum++;
            } else {
                eliminatePolygonFlags.add(false);
            }
        }

        //测试
        System.out.println("总图斑："+polygonList.size());
        System.out.println("消除图斑："+eliminatePolygonNum);
        System.out.println("保留图斑："+(polygonList.size()-eliminatePolygonNum));

        // Returning here keeps every input feature unchanged and skips the topology build.
        if (eliminatePolygonNum <= 0)    //没有需要删除的图斑
            return simpleFeatures;

        //多边形线extline、intline数据转换
        int lineId = 1;
        // With areaThreshold fixed at -1, a ring is skipped only if its computed area is below -1;
        // the same value is passed on to getCentroidsCatsForElimination.
        double areaThreshold = -1;
        HashMap<Integer, Line> lines = new HashMap<>();    //构建拓扑的线集合
        // The extremes start inverted so that the first ring's box replaces them; the union box
        // later feeds the snap threshold calculation and the snap log.
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i=0; i<polygonList.size(); i++) {
            HashSet<Integer> cats = new HashSet<>();
            cats.add(i);
            Polygon polygon = polygonList.get(i);
            LinearRing exteriorRing = polygon.getExteriorRing();
            List<Coordinate> exteriorRingPoints = Arrays.asList(exteriorRing.getCoordinates());

            Coordinate startPt = exteriorRingPoints.get(0);
            Coordinate endPt = exteriorRingPoints.get(exteriorRingPoints.size() - 1);
            // Exact coordinate equality of the first and last points is required; one open ring
            // aborts the whole run.
            if (startPt.getX() != endPt.getX() || startPt.getY() != endPt.getY()) {
                throw new RuntimeException("Error: geometry not closed!");
            }

            //抽厚线拉直线、伸直线
            List<Coordinate> coordinates = Line.linePrune(exteriorRingPoints);

            //小面积图斑丢弃
            double size = AreaPoly.G_area_of_polygon(coordinates, isProjected);
            if (size<areaThreshold) {
                continue;
            }
            Line line = new Line(coordinates, cats);
            lines.put(lineId, line);
            lineId++;

            Envelope coorBox = line.getCoorBox();
            minX = Math.min(coorBox.getMinX(),minX);
            minY = Math.min(coorBox.getMinY(),minY);
            maxX = Math.max(coorBox.getMaxX(),maxX);
            maxY = Math.max(coorBox.getMaxY(),maxY);

            for (int j=0; j<polygon.getNumInteriorRing(); j++) {
                LinearRing interiorRingN = polygon.getInteriorRingN(j);
                List<Coordinate> interiorRingPoints = Arrays.asList(interiorRingN.getCoordinates());
                //抽厚线拉直线、伸直线
                List<Coordinate> pointsIsle = Line.linePrune(interiorRingPoints);

                //小面积图斑丢弃
                size = AreaPoly.G_area_of_polygon(pointsIsle, isProjected);
                if (size<areaThreshold) {
                    continue;
                }
                //初始化
                Line lineIsles = new Line(pointsIsle, cats);
                lines.put(lineId, lineIsles);
                lineId++;
                Envelope box = lineIsles.getCoorBox();
                minX = Math.min(box.getMinX(),minX);
                minY = Math.min(box.getMinY(),minY);
                maxX = Math.max(box.getMaxX(),maxX);
                maxY = Math.max(box.getMaxY(),maxY);
            }
        }
        // PlusHead receives the whole line map, and the calls below run in sequence on that same
        // instance, each working on the lines left by the previous step.
        PlusHead plusHead = new PlusHead(lines);

        Envelope box = new Envelope(minX,maxX,minY,maxY);
        double snapThreshold = plusHead.calculateSnapThreshod(box);
        // Snapping runs only when the calculated threshold is positive.
        if (snapThreshold > 0){
            plusHead.Vect_snap_lines(snapThreshold);
        }
        plusHead.Vect_remove_duplicates();
        // Duplicates are removed a second time only when breakPolygons reports a change.
        if (plusHead.breakPolygons()) plusHead.Vect_remove_duplicates();
        int nmodif;
        // Breaking and small-angle cleaning repeat until a pass of
        // Vect_clean_small_angles_at_nodes reports zero modifications.
        do {
            if (plusHead.breakLines()) plusHead.Vect_remove_duplicates();
            nmodif = plusHead.Vect_clean_small_angles_at_nodes();
            plusHead.Vect_remove_duplicates();
        } while ( nmodif > 0 );
        plusHead.Vect_merge_lines();
        plusHead.Vect_remove_dangles(-1);
        plusHead.buildArea();
        // Areas are rebuilt only if bridge removal changed something, so the isle attachment that
        // follows works on current areas.
        nmodif = plusHead.Vect_remove_bridges()._1();
        if (nmodif != 0) plusHead.buildArea();
        plusHead.buildAttachIsles();    //多面带有岛屿的面

        long endTime = System.currentTimeMillis();
        long executionTime = endTime-startTime;
        System.out.println("构建拓扑时间: "+executionTime+" 毫秒");

        // The failed-centroid count is used only in the optional snap log.
        int failed_centr = plusHead.calculateCentroids();
        executionTime = System.currentTimeMillis()-endTime;
        System.out.println("计算质心时间: "+executionTime+" 毫秒");

        // polygonList and the flags list are passed together, so their index alignment matters
        // here; only the second tuple value, the overlap count, is read afterwards.
        Tuple2<Integer, Integer> r = plusHead.getCentroidsCatsForElimination(polygonList, areaThreshold, eliminatePolygonFlags, method, isProjected);
        int n_overlaps = r._2();
        if (plusHead.isOutLog()) plusHead.getSnapInfo(box, snapThreshold, failed_centr, n_overlaps, polygonList.size());

        // Result keys are polygon indices (positions in polygonList), each mapped to the polygons
        // left for it; the Boolean reports internal intersection and is consulted only for Polygon
        // input.
        Tuple2<HashMap<Integer, List<Polygon>>, Boolean> resultPolygonFlag = plusHead.getPolygon1();
        HashMap<Integer, List<Polygon>> resultPolygonList = resultPolygonFlag._1();  //结果多边形
        List<SimpleFeature> result = new ArrayList<>();

        // Each MultiPolygon feature gathers the results of all its parts' indices; cats [2,3,4]
        // with results only for 2 and 4 give a two-part MultiPolygon set back on the original
        // feature. Output order follows HashMap iteration, not input order.
        if (geometry instanceof MultiPolygon) {
            GeometryFactory geometryFactory = new GeometryFactory();
            //删除每个multipolygon中图斑后的结果，重新组织成multipolygon
            for (Map.Entry<Integer, List<Integer>> entry : multiPolygonCats.entrySet()) {
                int multipolygonId = entry.getKey();
                List<Integer> cats = entry.getValue();
                List<Polygon> polygons = new ArrayList<>();
                for (int catIndex=0; catIndex<cats.size(); catIndex++) { //将multiPolygon对应的polygon删除图斑后剩余的polygon集合起来
                    List<Polygon> polygon = resultPolygonList.get(cats.get(catIndex));
                    if (null != polygon) {
                        polygons.addAll(polygon);
                    }
                }
                if (polygons.size() <= 0 )    //multiPolygon所有polygon都被删除 则删除multiPolygon
                    continue;
                Polygon[] objects = polygons.toArray(new Polygon[0]);
                MultiPolygon multiPolygon = geometryFactory.createMultiPolygon(objects);
                SimpleFeature feature = simpleFeatures.get(multipolygonId);
                feature.setDefaultGeometry(multiPolygon);
                result.add(feature);
            }

        } else if (geometry instanceof Polygon) {
            // When result polygons intersect internally, output uses a rebuilt type whose geometry
            // attribute is MultiPolygon, with one new feature per source polygon holding all its
            // result parts.
            Boolean innerIntersectFlag = resultPolygonFlag._2();
            if (innerIntersectFlag) {   //polygon有内部相交
                GeometryFactory geometryFactory = new GeometryFactory();
                //确定结果面输出字段，几何字段单独设置
                SimpleFeatureType simpleFeatureType = convertSimpleFeatureType(simpleFeatures.get(0).getFeatureType());
                SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(simpleFeatureType);
                // Attributes are copied by index while the geometry slot is skipped; this works
                // because convertSimpleFeatureType adds the attributes in their original order.
                int geometryIndex = simpleFeatureType.indexOf(simpleFeatureType.getGeometryDescriptor().getName());
                for (Map.Entry<Integer, List<Polygon>> entry : resultPolygonList.entrySet()) {
                    int polygonId = entry.getKey();
                    SimpleFeature feature = simpleFeatures.get(polygonId);
                    for (int attributeIndex=0; attributeIndex<feature.getAttributeCount(); attributeIndex++) {
                        if (attributeIndex != geometryIndex) {
                            featureBuilder.set(attributeIndex, feature.getAttribute(attributeIndex));
                        }
                    }

                    Polygon[] objects = entry.getValue().toArray(new Polygon[0]);
                    MultiPolygon multiPolygon = geometryFactory.createMultiPolygon(objects);
                    featureBuilder.set(geometryIndex, multiPolygon);
                    result.add(featureBuilder.buildFeature(null));
                }

            } else {    //polygon没有内部相交，删除图斑
                // The first resulting part of an id goes into its source feature; each further
                // part goes into a copy of that feature's attributes.
                for (Map.Entry<Integer, List<Polygon>> entry : resultPolygonList.entrySet()) {
                    int polygonId = entry.getKey();
                    List<Polygon> polygons = entry.getValue();
                    for(int polygonIndex=0; polygonIndex<polygons.size(); polygonIndex++) {
                        SimpleFeature feature = simpleFeatures.get(polygonId);
                        if (polygonIndex > 0) {
                            // Each copy uses the source feature's own type, so every extra part
                            // keeps a Polygon geometry and gets an id generated by
                            // buildFeature(null).
                            SimpleFeatureBuilder featureBuilder = new SimpleFeatureBuilder(feature.getFeatureType());
                            for (int attributeIndex=0; attributeIndex<feature.getAttributeCount(); attributeIndex++) {
                                featureBuilder.set(attributeIndex, feature.getAttribute(attributeIndex));
                            }
                            feature = featureBuilder.buildFeature(null);
                        }
                        feature.setDefaultGeometry(polygons.get(polygonIndex));
                        result.add(feature);
                    }
                }
            }

        } else {
            throw new RuntimeException("Error: geometry class not support!");
        }

        return result;

    }



    public static List<SimpleFeature> eliminateGeometryThread(List<SimpleFeature> simpleFeatures, double areaThreshold, double eliminatePolygonFlags, int method, boolean isProjected){
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2, 5, 3, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(3), Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());   //设置任务的拒绝策略

        ExecutorService executorService = Executors.newFixedThreadPool(5);

        return null;
    }


    /**
     * Builds a type with the same name, CRS and attribute order, in which every attribute bound to
     * a Geometry subtype becomes MultiPolygon and all others keep their binding; only names and
     * bindings are passed to the builder, so other descriptor settings are not carried over.
     */
    private static SimpleFeatureType convertSimpleFeatureType(SimpleFeatureType originalType) {
        AttributeDescriptor geomDescriptor = originalType.getGeometryDescriptor();
        if (null != geomDescriptor) {
            if (!Polygon.class.isAssignableFrom(geomDescriptor.getType().getBinding())) {
            }
        }

        List<AttributeDescriptor> attributeDescriptors = originalType.getAttributeDescriptors();

        // 创建SimpleFeatureTypeBuilder
        SimpleFeatureTypeBuilder typeBuilder = new SimpleFeatureTypeBuilder();
        typeBuilder.setName(originalType.getName());
        typeBuilder.setCRS(originalType.getCoordinateReferenceSystem());

        // 将多边形类型的几何属性类型为MultiPolygon属性
        for (int i=0; i<attributeDescriptors.size(); i++) {
            AttributeDescriptor descriptor = attributeDescriptors.get(i);
            if (Geometry.class.isAssignableFrom(descriptor.getType().getBinding())) {
                typeBuilder.add(descriptor.getLocalName(), MultiPolygon.class);
            } else {
                typeBuilder.add(descriptor.getLocalName(), descriptor.getType().getBinding());
            }
        }

        // 创建新的SimpleFeatureType
        SimpleFeatureType newType = typeBuilder.buildFeatureType();

        return newType;
    }
}
