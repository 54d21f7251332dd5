/*
 * Checks whether a simplified polyline can replace its original without breaking the planar
 * topology held in a PlusHead, and provides the point-to-segment distance and Douglas-Peucker
 * routines that do such simplification. checkTopoForSimplify runs a fixed series of tests and
 * returns 1 to accept or 0 to reject at the first failure. It reads nodes, lines, areas, isles and
 * centroids from the PlusHead and both point lists from the Line. To test the faces on either
 * side, it rebuilds each face's boundary ring with calculateAreaCoordinates, using the candidate
 * points for the line under test and the stored points for every other line.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

import scala.Tuple4;

/**
 * 判断分割的面是否可以建立拓扑
 */
public class Topology {

        /**
         * Half-width of the band around zero that isZero treats as zero.
         */
        static double tolerance = 1e-10;

        /**
         * Bounds are inclusive, so a point lying exactly on the envelope edge counts as inside.
         */
        static boolean Vect_point_in_box(double x, double y , Envelope Box)
        {
            return !(x < Box.getMinX() ||
                    x > Box.getMaxX() ||
                    y < Box.getMinY() ||
                    y > Box.getMaxY());
        }
        public static List<Coordinate>  calculateAreaCoordinates(List<Integer> orderedLineIds,
                                                                 HashMap<Integer,Line> lines,int inputLineId) throws Exception {
            // 提取状态为 true 的 lineId
            List<Integer> validLineIds = new ArrayList<>();
            for (int i = 0; i < orderedLineIds.size(); i++) {
                int lineId = orderedLineIds.get(i);
                if (lines.get(Math.abs(lineId)).getState() ) {
                    validLineIds.add(lineId);
                }
            }

            // Returns null rather than an empty ring when no line is active.
            if (validLineIds.size() <=0 ) {
                return null;
            }

            // 获取第一条和最后一条 validLineIds 中的 id
            int startLineId = validLineIds.get(0);

            int endLineId = validLineIds.get(validLineIds.size() - 1);

            // 1. 判断多边形是否闭合
            // 获取起始点和终点
            Line startLine = lines.get(Math.abs(startLineId));
            Line endLine = lines.get(Math.abs(endLineId));
            List<Coordinate> startLinePoints = null;
            List<Coordinate> endLinePoints = null;
            // Taking the simplified points here makes the closure test run on the candidate
            // geometry of the line being checked.
            if ( Math.abs(startLineId) == inputLineId){
                startLinePoints = startLine.getsimplifiedPoints();
            } else
            {
                startLinePoints = startLine.getPoints();
            }

            if ( Math.abs(endLineId) == inputLineId){
                endLinePoints = endLine.getsimplifiedPoints();
            } else
            {
                endLinePoints = endLine.getPoints();
            }
            // The ring's start point is where the first line is entered and its end point is where
            // the last line is left, both depending on the sign of the id.
            Coordinate startPoint = (startLineId > 0) ? startLinePoints.get(0) : startLinePoints.get(startLinePoints.size()-1);
            Coordinate endPoint = (endLineId > 0) ? endLinePoints.get(endLinePoints.size() - 1) : endLinePoints.get(0);

            // 判断是否闭合
            if (!startPoint.equals(endPoint)) {
                // Callers get a checked exception instead of an open ring.
                throw new Exception("Error: polygon not closed!");
            }

            // 2. 遍历所有有效的 lineId，获取对应的 points
            List<Coordinate> linePointsSum = new ArrayList<>();
            for (int i = 0; i < validLineIds.size(); i++) {
                int lineId = validLineIds.get(i);
                Line line = lines.get(Math.abs(lineId));
                List<Coordinate> points = null;
                if ( Math.abs(lineId) == inputLineId){
                    points = line.getsimplifiedPoints();
                } else
                {
                    points = line.getPoints();

                }

                // Each line drops its last point because the next line begins with that same
                // point, which avoids duplicate vertices at the joins.
                if (validLineIds.get(i) > 0) {
                    // 正值，按顺序添加点
                    linePointsSum.addAll(points.subList(0, points.size() - 1));
                } else {
                    // 负值，逆向添加点
                    List<Coordinate> coordinates = new ArrayList<>(points); // 这会创建一个新的 List
                    Collections.reverse(coordinates); // 逆向顺序
                    linePointsSum.addAll(coordinates.subList(0, coordinates.size() - 1));
                }
            }
            // Repeats the first vertex so the returned ring is explicitly closed.
            linePointsSum.add(linePointsSum.get(0));

            return  linePointsSum;
        }

        /**
         * 建立拓扑检查
         */
        public static int checkTopoForSimplify(int lineId,
                                       Line line,
                                       PlusHead plusHead) throws Exception {
            // i and j are reused as loop counters across all the steps below.
            int i=0,j=0;
            HashMap<Integer,Line> lines  = plusHead.getLines();
            //仅判断几何
            List<Coordinate> oriLinePoints = line.getPoints();
            List<Coordinate> simplifiedPoints = line.getsimplifiedPoints();
            // For a closed simplified line, the order of its begin and end angles serves as an
            // orientation flag. The flag is computed for both the original and the simplified
            // points. If the flag flips while the shared node has more than two incident line ids,
            // the change is rejected.
            if(simplifiedPoints.get(0).equals(simplifiedPoints.get(simplifiedPoints.size()-1))){
                  float beginAngle1 = Angle.calculateBeginAngle(oriLinePoints,0);
                  float endAngle1  = Angle.calculateEndAngle(oriLinePoints,0);
                  float beginAngle2  = Angle.calculateBeginAngle(simplifiedPoints,0);
                  float endAngle2  = Angle.calculateEndAngle(simplifiedPoints,0);

                int a1 = 0;int a2 = 0;
                if (beginAngle1 > endAngle1){
                    a1 = 1;
                }
                if (beginAngle2 > endAngle2){
                    a2 = 1;
                }
                // The node is looked up at the first simplified point. This lookup assumes the
                // spatial index holds a node there.
                int degree = plusHead.getNodeSpatialIndex().get(
                        simplifiedPoints.get(0)).getLineIdList().size();
                if (a1 != a2 && degree > 2){
                    return 0;
                }
            }

            // If simplification changed no coordinate, the line is accepted without running the
            // costlier checks.
            if (oriLinePoints.size() == simplifiedPoints.size()) {
                boolean same = true;
                for(i = 0; i < oriLinePoints.size(); i++) {
                    if (oriLinePoints.get(i).getX() != simplifiedPoints.get(i).getX() ||
                            oriLinePoints.get(i).getY() != simplifiedPoints.get(i).getY()) {
                        same = false;
                        break;
                    }
                }
                if (same){
                    return 1;
                }
            }

            //1.节点孤立,查看首尾
            i = oriLinePoints.size()-1;
            // The if branch is empty on purpose: only an originally closed line matters here. Such
            // a line is rejected if simplification opened it.
            if (oriLinePoints.get(0).getX() != oriLinePoints.get(i).getX() ||
                    oriLinePoints.get(0).getY() != oriLinePoints.get(i).getY()) {
            } else
            {
                i = simplifiedPoints.size()-1;
                if (simplifiedPoints.get(0).getX() != simplifiedPoints.get(i).getX() ||
                        simplifiedPoints.get(0).getY() != simplifiedPoints.get(i).getY()){
                    return 0;
                }
            }
            //3.交点处节点与角度
            //获取线的首末节点角度
            float angle1 = Angle.calculateBeginAngle(simplifiedPoints,0);
            if(Float.compare(angle1, -9f) == 0){
                return 0;
            }
            Node node = plusHead.getNodeSpatialIndex().get(simplifiedPoints.get(0));
            if (node != null){
                List<Integer>  lineIdList = node.getLineIdList();
                for(i=0;i<lineIdList.size();i++){
                    int id1 = lineIdList.get(i);
                    // Each other line at the start node is compared by the angle at which it
                    // leaves that node. A positive id uses its begin angle and a negative id uses
                    // its end angle. An exact match means two lines would leave the node in the
                    // same direction.
                    if (Math.abs(id1) != lineId) {
                        //--begin_angle 与节点角度 crosslist
                        float v = id1 > 0 ? lines.get(id1).getBeginAngle()
                                : lines.get(Math.abs(id1)).getEndAngle();
                        if(Float.compare(angle1, v) == 0){
                            return 0;
                        }
                    }
                }
            }

            // 计算末尾点的角度
            float angle2 = Angle.calculateEndAngle(simplifiedPoints,0);
            if(Float.compare(angle2, -9f) == 0){
                return 0;
            }
            //获取节点
            i = simplifiedPoints.size()-1;
            // For an open line, node switches to the node at the last point. For a closed line it
            // stays the start node, and the line's own two end angles must differ.
            if(simplifiedPoints.get(0).getX() != simplifiedPoints.get(i).getX() ||
                    simplifiedPoints.get(0).getY() != simplifiedPoints.get(i).getY()) {
                node = plusHead.getNodeSpatialIndex().get(simplifiedPoints.get(i));
            }  else
            {  //首尾同节点
                if(Float.compare(angle1, angle2) == 0){
                    return 0;
                }
            }

            if(node != null){
                List<Integer>  lineIdList = node.getLineIdList();
                for( i=0; i< lineIdList.size(); i++){
                    int  id1 = lineIdList.get(i);
                    if (Math.abs(id1) != lineId){
                        float v = id1 > 0 ? lines.get(id1).getBeginAngle()
                                : lines.get(Math.abs(id1)).getEndAngle();
                        if(Float.compare(angle2, v) == 0) {
                            return 0;
                        }
                    }
                }
            }

            //4.自相交
            //since simplification only removes edges, we only need to check just the simplifiedPoints
            //起点重合点已记入Seg中
            Envelope oriBox = line.getCoorBox();
            Envelope simplifyCoorBox = line.getSimplifyCoorBox();
            // Testing the simplified points against themselves, with the final flag true, detects
            // self-intersection. Any count above zero in the second tuple slot rejects the line.
            BentleyOttmannAlgorithm algorithm = new BentleyOttmannAlgorithm(simplifiedPoints,simplifiedPoints,simplifyCoorBox,simplifyCoorBox,true);
            Tuple4<List<List<Coordinate>>, Integer,List<List<Coordinate>>,Integer> lineIntersection = algorithm.lineIntersection();
            if(lineIntersection != null && lineIntersection._2() > 0){
                return 0;
            }

            //5.自然跨度上查找,不能与除本线外任意线相交
            //原始坐标范围为简化后的坐标更广,更容易查询到被简化的线
            List<Integer> query = new ArrayList<>();
            // The query uses the original envelope, which covers at least the simplified extent.
            // Ids no longer present in the lines map are dropped before testing.
            List<Integer> list = plusHead.getLineSpatialIndex().query(oriBox);//使用原始坐标的extend
            for (j=0;j< list.size();j++){
                int bline = list.get(j);
                //原始表中无此线即已经删除
                if (lines.get(bline) != null){
                    query.add(bline);
                }
            }

            boolean intersect =false;
            for ( i=0;i< query.size();i++){
                int bline = query.get(i);
                // The line itself is skipped here because the previous step already covered
                // self-intersection.
                if (bline == lineId){
                    continue;
                }
                Line lineB = lines.get(bline);
                List<Coordinate> bPoints = lineB.getPoints();
                Envelope bBox = lineB.getCoorBox();
                BentleyOttmannAlgorithm boa = new BentleyOttmannAlgorithm(simplifiedPoints, bPoints, simplifyCoorBox, bBox, false);
                Tuple4<List<List<Coordinate>>, Integer,List<List<Coordinate>>,Integer> re = boa.lineIntersection();
                // A crossing with another line is signalled when either count, the second or the
                // fourth tuple slot, exceeds 1.
                if(re != null &&(re._2() > 1 || re._4() > 1) ){
                    intersect = true;
                    break;
                }
            }
            if (intersect){
                return 0;
            }

            //6.左右面
            int right_o,left_o,area,isle,centr;
            // A negative face id on a side refers to an isle. The isle's owning area supplies the
            // centroid, while the isle's own lines form the ring. A zero area leaves centr at 0
            // and skips the centroid test.
            area = isle = centr = 0;
            List<Integer> BList;
            right_o  = line.getRightAreaId();
            left_o  = line.getLeftAreaId();

            area = left_o;
            if (area < 0) {
                isle = -area;
                area = plusHead.getIsles().get(isle).getArea();
            }
            if (area > 0){
                centr = plusHead.getAreas().get(area).getCentroid();
            }
            // 遍历封闭区域拓扑信息
                Envelope envA = new Envelope(simplifyCoorBox);
                List<Coordinate> BPoints2;

                if (isle != 0){
                    BList = plusHead.getIsles().get(isle).getLines();
                }else {
                    // Any failure fetching the area's lines is rethrown unchecked.
                    try {
                        BList = plusHead.getAreas().get(area).getLines();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // The ring is rebuilt with this line's simplified points, so the centroid test
                // sees the candidate face.
                BPoints2 = calculateAreaCoordinates(BList,lines,lineId);
                if (centr > 0) {
                    Centroid centroid = plusHead.getCentroids().get(centr);
                    double cx = centroid.getX();//左侧质心x
                    double cy = centroid.getY();//左侧质心y
                    // The polygon test runs only when the centroid lies inside the original or the
                    // simplified bounding box. Otherwise this line cannot have moved across it.
                    if (Vect_point_in_box(cx, cy, simplifyCoorBox) ||
                            Vect_point_in_box(cx, cy, oriBox)){//点在简化后的poly内即intersect
                        //判断质心在不在分割线生成的多边形内
                        int ret = Poly.Vect_point_in_poly(cx, cy, BPoints2);
                        // For an outer area, the centroid must test as exactly 1 (inside). For an
                        // isle, any positive result rejects, because the area's centroid must stay
                        // outside the hole.
                        if(isle == 0){//outer
                            if(ret != 1 ){//inside ? 质心必在分割多边形内 : error
                                return  0;
                            }
                        }else {//inner
                            if(ret > 0){//在多边形内or多边形边线上 : error
                                return  0;
                            }
                        }
                    }
                }

            //6.右面
            area = isle = centr = 0;
            area = right_o;
            if (area < 0) {
                isle = -area;
                area = plusHead.getIsles().get(isle).getArea();
            }
            if (area > 0){
                centr = plusHead.getAreas().get(area).getCentroid();
            }

                // 遍历封闭区域拓扑信息
                if (isle != 0){
                    BList = plusHead.getIsles().get(isle).getLines();
                }else {
                    BList = plusHead.getAreas().get(area).getLines();
                }

                BPoints2 = calculateAreaCoordinates(BList,plusHead.getLines(),lineId);
                if (centr > 0) {
                    Centroid centroid = plusHead.getCentroids().get(centr);
                    double cx = centroid.getX();//右侧质心x
                    double cy = centroid.getY();//右侧质心y
                    if (Vect_point_in_box(cx, cy, simplifyCoorBox) ||
                            Vect_point_in_box(cx, cy, oriBox)){
                        int ret2 = Poly.Vect_point_in_poly(cx, cy, BPoints2);
                        if(isle == 0){//outer
                            if(ret2 != 1 ){// 质心必在分割多边形内 : error
                                return  0;
                            }
                        }else {//inner
                            if(ret2 > 0){// 在多边形内or多边形边线上 : error
                                return  0;
                            }
                        }

                    }
                }


            // Reached only when every check has passed.
            return 1;
        }

        /**
         * The bounds are strict, so a value exactly equal to ±tolerance is not zero.
         */
        private static boolean isZero(double x) {
            return x < tolerance && x > -tolerance;
        }
        /*
          平面 几何 或者 3D线性几何
          Calculate the shortest squared distance from point to a line.

           The input are the source point source_x,source_y, source_z,
           the coordinates of the end
           points of the input line from line_x1,line_y1,line_z1 to line_x2,
           line_y2,line_z2, and the 3D flags.
          投影点可能在线外，需要判断
          @param{double source_x},{double source_y}, {double source_z}, -- 点源
          @param {double x1},{double y1},{double z1}, line_x2,
                 line_y2,line_z2,
          @param {int} with_z  为 0 时按 2D 计算，否则按 3D
        */
        Tuple4<Coordinate, Double,Integer,Double> dig_distance2_point_to_line(double sourceX, double sourceY, double sourceZ,
                                                                                      double x1, double y1, double z1,
                                                                                      double x2, double y2, double z2,
                                                                                      int with_z) {
            // Returns a tuple of: the nearest point on the segment, that point's distance from
            // (x1,y1,z1), a status of -1, 0 or 1 for before, within or after the segment, and the
            // squared distance. Example: segment (0,0)-(10,0) and point (3,4) give t=0.3, nearest
            // point (3,0), offset 3, status 0 and squared distance 16.
            double px = 0.0;
            double py = 0.0;
            double pz = 0.0;
            double pdist = 0.0;
            double distance;
            int status = 0;

            // When with_z is 0, all z values are zeroed so the same formulas reduce to 2D.
            if (with_z == 0) {
                sourceZ = 0.0;
                z1 = 0.0;
                z2 = 0.0;
            }
            double dx = x2 - x1;
            double dy = y2 - y1;
            double dz = z2 - z1;
            double tpx, tpy, tpz;
            int st = 0;
            //(x1,y1) -> (x2,y2) 为点 即闭合线
            if (isZero(dx) && isZero(dy) && isZero(dz)) {
                dx = x1 - sourceX;
                dy = y1 - sourceY;
                dz = z1 - sourceZ;
                tpx = x1;
                tpy = y1;
                tpz = z1;
            } else {
                // t is the projection parameter along the segment, where 0 maps to the first end
                // and 1 to the second.
                double t = (dx * (sourceX - x1) + dy * (sourceY - y1) + dz * (sourceZ - z1)) /
                        (dx * dx + dy * dy + dz * dz);
                //投影点不在 x1,y1 -- x2,y2 之间
                if (t <= 0.0) {
                    if (t < 0.0) st = -1;
                    tpx = x1;
                    tpy = y1;
                    tpz = z1;
                } else if (t >= 1.0) {
                    if (t > 1.0) st = 1;
                    tpx = x2;
                    tpy = y2;
                    tpz = z2;
                } else {//在中间
                    tpx = dx * t + x1;
                    tpy = dy * t + y1;
                    tpz = dz * t + z1;
                }
                dx = tpx - sourceX;
                dy = tpy - sourceY;
                dz = tpz - sourceZ;
            }

            px = tpx;
            py = tpy;
            pz = tpz;
            status = st;

            double dpx = tpx - x1;
            double dpy = tpy - y1;
            double dpz = tpz - z1;
            pdist = Math.sqrt(dpx * dpx + dpy * dpy + dpz * dpz);

            distance = dx * dx + dy * dy + dz * dz;

            return   new   Tuple4<>(new Coordinate(px,
                    py, pz ), pdist,status,distance);


        }

        /*
        线简化
        points 原始坐标 包括点层和接边图形
        threshold
        with_z 2d / 3d
        最后一个点有可能是第一个点
        保留两端点
    *
    */
        List<Coordinate> douglas_peucker(List<Coordinate> points, double thresh,int with_z) {
            // Iterative Douglas-Peucker that always keeps both end points. If the last point
            // equals the first, as in a closed line, both copies are kept.
            int current = 0;
            int last = 0;
            double maxdist = 0.0;
            int maxindex = -1;
            double dist = 0.0;
            double x1,y1,z1,
                    x2,y2,z2;
            int pointsNum = points.size();
            // 待处理的首末索引对
            int[] stack = new int[2 * pointsNum];

            // 数据为保留的点的索引
            int [] index = new int[pointsNum];
            // top=2 because the whole range (0, last index) is pre-pushed. icount=1 because index
            // 0 is already kept.
            int top = 2;
            int icount = 1;

            // The threshold is squared because it is compared with squared distances. Example:
            // thresh 2 becomes 4, so a point 1.5 away (squared 2.25) is dropped.
            thresh *= thresh;

            index[0] = 0;
            stack[0] = 0;
            stack[1] = pointsNum-1;


            while (top > 0) {
                // 从栈顶取出一对首末索引
                top--;
                last = stack[top];

                top--;
                current = stack[top];

                //第一个点
                x1 = points.get(current).getX();
                y1 = points.get(current).getY();
                z1 = points.get(current).getZ();


                //最后一个点
                x2 = points.get(last).getX();
                y2 = points.get(last).getY();
                z2 = points.get(last).getZ();

                maxindex = -1;
                maxdist = -1.0;

                // 在 current 和 last之间找到首末点连线距离最大的那个点
                Tuple4<Coordinate, Double,Integer, Double> t;
                // Finds the interior point farthest from the chord current-last. The first
                // candidate is always taken, so maxindex is set whenever an interior point exists.
                for (int i = current + 1; i <= last - 1; i++) {
                     // 点 到 线段的 投影点                    点的距离           距离^2
                    t = dig_distance2_point_to_line(
                            points.get(i).getX(), points.get(i).getY(), points.get(i).getZ(),
                            x1,y1,z1, x2,y2,z2,
                            with_z);

                    dist = t._4();

                    if (maxindex == -1 || dist > maxdist) {
                        maxdist = dist;
                        maxindex = i;
                    }
                }

                // The right half is pushed before the left half. The stack then pops the left half
                // first, so kept indices are appended in ascending order.
                if (maxindex != -1 && !(maxdist <= thresh)) {
                    stack[top++] = maxindex;
                    stack[top++] = last;

                    stack[top++] = current;
                    stack[top++] = maxindex;
                } else {
                    // 将第二个点索引存入index
                    index[icount++] = last;
                }
            }

            List<Coordinate> result = new ArrayList<>();
            // Only the first icount entries of index hold kept points.
            for (int i = 0; i < icount; i++) {
                result.add(points.get(index[i]));
            }
            return result;
        }
}
