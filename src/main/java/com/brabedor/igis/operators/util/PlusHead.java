/*
 * Keeps a planar topology of boundary lines, end nodes, areas, isles and centroids keyed by
 * integer ids, and runs the passes that clean boundaries and turn them into polygons. Callers
 * build it from a line map and run cleaning passes such as breaking, snapping, duplicate removal,
 * merging, and dangle and bridge removal. They then call buildArea, buildAttachIsles, centroid
 * placement and category assignment, and finally read polygons back. Every edit goes through
 * Vect_write_line or Vect_delete_line, which keep node line lists current and, depending on built,
 * rebuild nearby areas. A signed line id names a direction: +id leaves its first point, -id leaves
 * its last.
 */
package com.brabedor.igis.operators.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.geotools.data.FeatureWriter;
import org.geotools.data.Transaction;
import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.shapefile.ShapefileDataStoreFactory;
import org.geotools.feature.simple.SimpleFeatureTypeBuilder;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateArrays;
import org.locationtech.jts.geom.CoordinateXY;
import org.locationtech.jts.geom.CoordinateXYM;
import org.locationtech.jts.geom.CoordinateXYZM;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.quadtree.Quadtree;
import org.locationtech.jts.index.strtree.STRtree;
import org.locationtech.jts.io.ParseException;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import scala.Tuple2;
import scala.Tuple3;
import scala.Tuple4;
import scala.Tuple6;

// 拓扑结构
public class PlusHead {
    static final int GV_FORWARD = 1;
    static final int GV_BACKWARD = 2;
    /**
     * Side selectors. An area on the GV_LEFT side of a line is stored in its left area id, and one
     * on GV_RIGHT in its right area id. dig_angle_next_line steps to the following list entry for
     * GV_RIGHT and to the preceding entry for any other value.
     */
    static final int GV_LEFT = 1;
    static final int GV_RIGHT = 2;
    /**
     * Build levels are ordered so code can test built >= level. At GV_BUILD_AREAS and above, each
     * line insert or delete rebuilds the areas beside it. GV_BUILD_ATTACH_ISLES also reattaches
     * isles in the changed box, and GV_BUILD_CENTROIDS also reattaches centroids.
     */
    static final int GV_BUILD_NONE = 0;
    static final int GV_BUILD_BASE = 1;
    static final int GV_BUILD_AREAS = 2;
    static final int GV_BUILD_ATTACH_ISLES = 3;
    static final int GV_BUILD_CENTROIDS = 4;
    static final int GV_BUILD_ALL = GV_BUILD_CENTROIDS;
    /**
     * Distinct single-bit values (4 and 8), so they can be combined with | and tested with &.
     */
    public static final int GV_BOUNDARY = 1 << 2;
    public static final int GV_CENTROID = 1 << 3;    /*  centroid        */
    /**
     * Node positions in the order they were first met. calculateNodesLines and dig_add_node append
     * to it, and dig_del_line drops a node only from nodeSpatialIndex.
     * Vect_clean_small_angles_at_nodes rebuilds the list from that map before using it.
     */
    private List<Coordinate> nodes;

    /**
     * Keyed by positive line id. dig_del_line removes an entry, and every pass also checks
     * Line.getState, so a missing entry and a false state both count as a dead line.
     */
    private HashMap<Integer, Line> lines; // 所有的线段
    /**
     * Areas are keyed from 1 by areaIdMax; a line side refers to an area with its positive key.
     */
    private HashMap<Integer, Area> areas;
    /**
     * Isles are keyed from 1 by isleIdMax; a line side refers to an isle with its negated key,
     * e.g. -3 for isle 3.
     */
    private HashMap<Integer, Isle> isles;
    /**
     * Centroids by id. calculateCentroids uses the area id as the centroid id. Centroid.getArea
     * holds the owning area, 0 when the centroid is outside every area, and a negated id when that
     * area already has another centroid.
     */
    private HashMap<Integer, Centroid> centroids;

    // { "position": Node }
    private HashMap<Coordinate, Node> nodeSpatialIndex; // 节点的地理空间索引
    // 线的空间索引
    private STRtree lineSpatialIndex;
    // 质心的空间索引
    private STRtree centroidSpatialIndex;
    // 面的空间索引
    private STRtree areaSpatialIndex;
    // 孤岛的空间索引
    private STRtree isleSpatialIndex;
    /**
     * Current build level, one of the GV_BUILD_* values. buildArea, buildAttachIsles and the
     * centroid builders raise it. The elimination methods drop it to GV_BUILD_BASE so their
     * deletions skip incremental area rebuilding.
     */
    private int built;
    private int nodeIdMax;
    /**
     * Next id handed out by dig_add_line; because it starts above the largest input key, a new
     * line never reuses an existing id.
     */
    private int lineIdMax;
    /**
     * Next area id; buildArea resets it, and the next isle id, to 1 before rebuilding.
     */
    private int areaIdMax;
    private int isleIdMax;
    /**
     * When true, the passes print progress headings and counts to standard output.
     */
    private boolean outLog;
    /**
     * Dimension reported for the first live line's coordinates. The snapping and small-angle
     * passes use it to pick the Coordinate subclass of every point they create.
     */
    private int coordinateDimension;

    /**
     * Keeps the given map itself, not a copy, so every pass edits the caller's map. Sets up the
     * line index and node map and marks the level GV_BUILD_BASE, which V2__add_line_to_topo_nat
     * requires before any line can be written. Areas, isles and their indexes stay empty until
     * buildArea.
     */
    public PlusHead(HashMap<Integer, Line> lines) {
        this.outLog = false;
        this.lines = lines;
        this.centroids = new HashMap<>();
        // Collections.max throws NoSuchElementException on an empty key set, so at least one line
        // is required; keys {3, 7, 12} give 13 as the first new id.
        this.lineIdMax = Collections.max(this.lines.keySet()) + 1;
        this.isleIdMax = 1;
        this.areaIdMax = 1;
        this.nodeIdMax = 1;
        this.isles = new HashMap<>();
        // areaSpatialIndex and isleSpatialIndex stay null until buildArea builds them, so isle
        // attachment must not run before it.
        this.areas = new HashMap<>();
        // Created empty so centroid queries made before calculateCentroids find nothing.
        centroidSpatialIndex = new STRtree();

        // The line index and the node map are built before any pass can query them.
        buildLineSpatiaIndexLocal();
        this.calculateNodesLines();
        // GV_BUILD_BASE: nodes and lines exist, so writes and deletes only touch nodes until
        // buildArea raises the level.
        this.built = GV_BUILD_BASE;
        this.coordinateDimension = calculateCoordinateDimension();
        System.out.println("点的维度："+this.coordinateDimension);
    }

    /**
     * Returns the dimension JTS reports for the coordinates of the first live line in HashMap
     * order, or 0 when no line is live; all lines are taken to share that dimension.
     */
    public int calculateCoordinateDimension() {
        int dimension = 0;
        for (Map.Entry<Integer, Line> entry : this.lines.entrySet()) {
            if (entry.getValue().getState()) {
                dimension = CoordinateArrays.dimension(entry.getValue().getPoints().toArray(new Coordinate[0]));
                break;
            }
        }
        return dimension;
    }

    public boolean isOutLog() {
        return outLog;
    }

    public void setOutLog(boolean outLog) {
        this.outLog = outLog;
    }

    public STRtree getLineSpatialIndex() {
        return lineSpatialIndex;
    }

    public void setLineSpatialIndex(STRtree lineSpatialIndex) {
        this.lineSpatialIndex = lineSpatialIndex;
    }

    public STRtree getCentroidSpatialIndex() {
        return centroidSpatialIndex;
    }

    public void setCentroidSpatialIndex(STRtree centroidSpatialIndex) {
        this.centroidSpatialIndex = centroidSpatialIndex;
    }

    public STRtree getAreaSpatialIndex() {
        return areaSpatialIndex;
    }

    public void setAreaSpatialIndex(STRtree areaSpatialIndex) {
        this.areaSpatialIndex = areaSpatialIndex;
    }

    public STRtree getIsleSpatialIndex() {
        return isleSpatialIndex;
    }

    public void setIsleSpatialIndex(STRtree isleSpatialIndex) {
        this.isleSpatialIndex = isleSpatialIndex;
    }

    public int getBuilt() {
        return built;
    }

    /**
     * Lowering this to GV_BUILD_BASE stops line writes and deletes from rebuilding areas, as the
     * elimination methods do before deleting many lines at once.
     */
    public void setBuilt(int built) {
        this.built = built;
    }

    public List<Coordinate> getNodes() {
        return nodes;
    }

    public void setNodes(List<Coordinate> nodes) {
        this.nodes = nodes;
    }

    /**
     * Returns the live node map, not a copy, so edits through it change the topology directly.
     */
    public HashMap<Coordinate, Node> getNodeSpatialIndex() {
        return nodeSpatialIndex;
    }

    public void setNodeSpatialIndex(HashMap<Coordinate, Node> nodeSpatialIndex) {
        this.nodeSpatialIndex = nodeSpatialIndex;
    }

    public HashMap<Integer, Centroid> getCentroids() {
        return centroids;
    }

    public void setCentroids(HashMap<Integer, Centroid> centroids) {
        this.centroids = centroids;
    }

    public HashMap<Integer, Isle> getIsles() {
        return isles;
    }

    public void setIsles(HashMap<Integer, Isle> isles) {
        this.isles = isles;
    }

    /**
     * Returns the live line map used by every pass, not a copy.
     */
    public HashMap<Integer, Line> getLines() {
        return lines;
    }

    public void setLines(HashMap<Integer, Line> lines) {
        this.lines = lines;
    }

    public HashMap<Integer, Area> getAreas() {
        return areas;
    }

    public void setAreas(HashMap<Integer, Area> areas) {
        this.areas = areas;
    }

    public int getAreaIdMax() {
        return areaIdMax;
    }

    public void setAreaIdMax(int areaIdMax) {
        this.areaIdMax = areaIdMax;
    }

    public int getIsleIdMax() {
        return isleIdMax;
    }

    public void setIsleIdMax(int isleIdMax) {
        this.isleIdMax = isleIdMax;
    }

    public int getLineIdMax() {
        return lineIdMax;
    }

    public void setLineIdMax(int lineIdMax) {
        this.lineIdMax = lineIdMax;
    }

    /**
     * Splits lines at every vertex where boundaries cross or branch, in two passes over all live
     * lines. The first pass records, for each distinct vertex position, the directions of the two
     * segments meeting there, or marks the vertex as a break point. The second pass cuts each line
     * at its marked vertices, writes the pieces with the line's categories and deletes the
     * original. Returns true, after rebuilding the line index, when any piece was written.
     */
    public boolean breakPolygons() throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Breaking polygons...");
        }

        // Keyed by Coordinate, whose equals and hashCode use x and y only. Vertices of different
        // lines at the same 2D position therefore share one entry whatever their z.
        HashMap<Coordinate, XPoint> rbTree = new HashMap<Coordinate, XPoint>();
        for (Map.Entry<Integer, Line> entry : lines.entrySet()) {
            Line line = entry.getValue();
            if (!line.getState()) {
                continue;
            }
            List<Coordinate> points = line.getPoints();
            int pointsNum = line.getPoints().size();
            int lastPoint = pointsNum - 1;
            int cross = -1;
            int closed = -1;
            double dx = 0;
            double dy = 0;
            double a1 = 0;
            double a2 = 0;
            // Exact comparison of the first and last points decides whether the line is a closed
            // ring.
            if (points.get(0).x == points.get(lastPoint).x && points.get(0).y == points.get(lastPoint).y) {
                closed = 1;
            } else {
                closed = 0;
            }

            for (int j = 0; j < pointsNum; j++) {
                // A closed ring's last point repeats its first, so it is skipped rather than
                // recorded twice for one line.
                if ((j == lastPoint) && (closed == 1)) {
                    continue;
                }

                XPoint xPointSearch = new XPoint();
                xPointSearch.setX(points.get(j).x);
                xPointSearch.setY(points.get(j).y);
                XPoint xPointFound = rbTree.get(points.get(j));
                // Ends of open lines, and every vertex of a line of at most two points, are always
                // break points; only inner vertices get the pair of angles a1 and a2.
                if ((pointsNum <= 2) || ((closed == 0) && (j == 0 || j == lastPoint))) {
                    cross = 1;
                } else {
                    cross = 0;

                    if ((j == 0) && (closed == 1)) {
                        dx = points.get(lastPoint).x - points.get(0).x;
                        dy = points.get(lastPoint).y - points.get(0).y;
                        a1 = Math.atan2(dy, dx);
                        dx = points.get(1).x - points.get(0).x;
                        dy = points.get(1).y - points.get(0).y;
                        a2 = Math.atan2(dy, dx);
                    } else {
                        // a1 points to the previous vertex and a2 to the next, in radians. For
                        // vertex (0,0) between (-1,0) and (0,1), a1 = pi and a2 = pi/2.
                        dx = points.get(j - 1).x - points.get(j).x;
                        dy = points.get(j - 1).y - points.get(j).y;
                        a1 = Math.atan2(dy, dx);
                        dx = points.get(j + 1).x - points.get(j).x;
                        dy = points.get(j + 1).y - points.get(j).y;
                        a2 = Math.atan2(dy, dx);
                    }
                }
                // Once a vertex is a break point it stays one, so later visits change nothing.
                if (xPointFound != null) {
                    if (xPointFound.getCross() == 1) {
                        continue;
                    }
                    // A visit by an open line's end marks a crossing. A visit along a different
                    // pair of directions also marks one. The same pair in either order, compared
                    // exactly, means the lines run together through this vertex: stored (pi, pi/2)
                    // and new (pi/2, pi) leave it unmarked.
                    if (cross == 1) {
                        xPointFound.setCross(1);
                    } else if (((a1 != xPointFound.getA1()) || (a2 != xPointFound.getA2()))
                            && ((a1 != xPointFound.getA2()) || (a2 != xPointFound.getA1()))) {
                        xPointFound.setCross(1);
                    }

                } else {
                    // First visit. Index 0 is tested here too, so the start vertex of a closed
                    // ring that no other line reached first is stored as a break point.
                    if ((j == 0) || (j == (pointsNum - 1)) || (pointsNum < 3)) {
                        xPointSearch.setA1(0);
                        xPointSearch.setA2(0);
                        xPointSearch.setCross(1);
                    } else {
                        xPointSearch.setA1(a1);
                        xPointSearch.setA2(a2);
                        xPointSearch.setCross(0);
                    }
                    rbTree.put(points.get(j), xPointSearch);
                }
            }
        }
        // Ids are copied first because Vect_write_line adds entries to lines while this loop runs.
        List<Integer> lineIdList = new ArrayList<Integer>();
        for (Map.Entry<Integer, Line> entry : lines.entrySet()) {
            if (entry.getValue().getState()) {
                lineIdList.add(entry.getKey());
            }
        }
        int newLine = 0;
        for (int i = 0; i < lineIdList.size(); i++) {
            Integer lineId = lineIdList.get(i);
            Line line1 = lines.get(lineId);
            if (line1 == null) {
                continue;
            }
            if (!line1.getState()) {
                continue;
            }
            List<Coordinate> points = line1.getPoints();
            int origPointsNum = line1.getPoints().size();
            int broken = 0;
            int last = 0;
            // Each piece runs from the previous cut, last, to the current vertex inclusive, so
            // consecutive pieces share their cut vertex.
            for (int j = 1; j < origPointsNum; j++) {
                // 未打断的线不处理最后一个点
                if (origPointsNum <= 1 || ((j == origPointsNum - 1) && broken == 0)) {
                    break;
                }
                XPoint xPointSearch = new XPoint();
                xPointSearch.setX(points.get(j).x);
                xPointSearch.setY(points.get(j).y);
                XPoint xPointFound = rbTree.get(points.get(j));
                if (xPointFound == null) {
                    // Every vertex of a live line was entered in the first pass, so a miss means
                    // the line changed between the passes.
                    throw new RuntimeException("Point not in search tree!");
                }
                // At the last vertex of a line that was already cut, the tail from last to the end
                // is written. With 5 vertices and a cut at index 2, this writes 0..2 at the cut
                // and 2..4 here.
                if ((j == (origPointsNum - 1)) && (broken == 1) && (origPointsNum > 1)) {
                    List<Coordinate> bPoints = new ArrayList<Coordinate>();
                    for (int k = last; k <= j; k++) {
                        bPoints.add(points.get(k));
                    }
                    // A piece of one point is not written.
                    if (bPoints.size() > 1) {
                        Vect_write_line(bPoints, line1.getCat());
                        newLine++;
                    }
                    last = j;
                    broken = 1;
                    continue;
                }
                if ((xPointFound.getCross() == 1) && (origPointsNum > 1)) {
                    List<Coordinate> bPoints = new ArrayList<Coordinate>();
                    for (int k = last; k <= j; k++) {
                        bPoints.add(points.get(k));
                    }
                    if (bPoints.size() > 1) {
                        Vect_write_line(bPoints, line1.getCat());
                        newLine++;
                    }
                    last = j;
                    broken = 1;
                }
            }

            // The original is removed only after its pieces exist, and only when at least one cut
            // happened; an unmarked line is left untouched.
            if (broken == 1) {
                Vect_delete_line(lineId);
            }
        }

        if (outLog) {
            System.out.println("Breaks: " + newLine);
        }

        // Line writes do not update the STRtree, so it is rebuilt before returning.
        if (newLine > 0) {
            buildLineSpatiaIndexLocal();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Multiset equality: same size and the same count of each value, whatever the order. [1,2,2]
     * matches [2,1,2] but not [1,1,2].
     */
    public static boolean compareLists(List<Integer> list1, List<Integer> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }

        Map<Integer, Integer> countMap1 = new HashMap<>();
        for (Integer num : list1) {
            countMap1.put(num, countMap1.getOrDefault(num, 0) + 1);
        }

        Map<Integer, Integer> countMap2 = new HashMap<>();
        for (Integer num : list2) {
            countMap2.put(num, countMap2.getOrDefault(num, 0) + 1);
        }

        return countMap1.equals(countMap2);
    }

    /**
     * Deletes lines that duplicate another live line and merges their categories into the
     * survivor. Candidates for a line A are the live lines whose boxes contain A's pruned first
     * point. Each pair is handled once, with the lower id deleted. Returns the number of deleted
     * lines, after rebuilding the line index when any were removed.
     */
    public int Vect_remove_duplicates() throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Removing duplicates......");
        }
        int aline;
        List<Integer> lineIdList = new ArrayList<Integer>();
        for (Map.Entry<Integer, Line> entry : lines.entrySet()) {
            if (entry.getValue().getState()) {
                lineIdList.add(entry.getKey());
            }
        }
        int nlines = lineIdList.size();
        int ndupl = 0;
        for (int id = 0; id < nlines; id++) {
            aline = lineIdList.get(id); // 线段id
            Line lineA = lines.get(aline);
            if (lineA == null) {
                continue;
            }
            if (lineA.getState()) {
                List<Coordinate> aPoints = lineA.getPoints();
                HashSet<Integer> ACats = lineA.getCat();
                // Categories are collected in a copy and stored on A only after all candidates are
                // checked, so A's own set is not changed while comparing.
                HashSet<Integer> cats = new HashSet<Integer>(ACats);
                List<Coordinate> APoints = Line.linePrune(aPoints);
                Coordinate na1 = APoints.get(0);
                Coordinate na2 = APoints.get(APoints.size() - 1);
                int bline; // 待比较线段号
                List<Integer> List1 = new ArrayList<Integer>();
                // A point envelope at A's first pruned vertex; only lines whose boxes contain that
                // point are compared.
                List<Integer> query = (List<Integer>) lineSpatialIndex.query(new Envelope(APoints.get(0)));
                for (int j = 0; j < query.size(); j++) {
                    Line line1 = lines.get(query.get(j));
                    if (line1 == null) {
                        continue;
                    }
                    if (line1.getState()) {
                        List1.add(query.get(j));
                    }
                }
                int is_dupl = 0;
                for (int i = 0; i < List1.size(); i++) {
                    bline = List1.get(i); // 线段id
                    // Only candidates with a lower id are compared, so each pair is seen once and
                    // the higher id survives. When the loop later reaches a deleted lower id, the
                    // null check skips it.
                    if (aline > bline) {
                        Line lineB = lines.get(bline);
                        List<Coordinate> bPoints = lineB.getPoints();
                        HashSet<Integer> BCats = lineB.getCat();
                        // 去除节点和共线点，仅保留角点，查看角点是否重合
                        List<Coordinate> BPoints = Line.linePrune(bPoints);
                        Coordinate nb1 = BPoints.get(0);
                        Coordinate nb2 = BPoints.get(BPoints.size() - 1);
                        // These two tests skip B in two cases: when A starts where B starts but
                        // ends elsewhere than B ends, or when A starts where B ends but ends
                        // elsewhere than B starts. Every other pair goes to
                        // Line.checkLineDuplicate.
                        if (!na1.equals(nb1) || na2.equals(nb2)) {
                            if (!na1.equals(nb2) || na2.equals(nb1)) {
                                int flag = Line.checkLineDuplicate(lineA, lineB);
                                // Any result other than -1 is treated as a duplicate.
                                if (flag != -1) {
                                    cats.addAll(BCats);
                                    if (is_dupl == 0) {
                                        is_dupl = 1;
                                    }
                                    Vect_delete_line(bline);
                                    ndupl++;
                                }
                            }
                        }
                    }
                }
                if (is_dupl == 1) {
                    lineA.setCat(cats);
                }
            }
        }
        if (ndupl > 0) {
            buildLineSpatiaIndexLocal();
        }
        if (outLog) {
            System.out.println("Removed duplicates: " + ndupl);
        }
        return ndupl;
    }

    /**
     * A JTS STRtree refuses inserts once it has been queried, so the index is always rebuilt from
     * scratch. Only live lines are inserted, keyed by their stored box.
     */
    public void buildLineSpatiaIndexLocal() {
        this.lineSpatialIndex = new STRtree();
        Iterator<Map.Entry<Integer, Line>> iterator = this.lines.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Line> next = iterator.next();
            // 如果为已删除状态则跳过
            if (next.getValue().getState()) {
                this.lineSpatialIndex.insert(next.getValue().getCoorBox(), next.getKey());
            }
        }

    }

    /**
     * Every area is inserted by its box, with no state check; buildArea calls this after the areas
     * map is filled.
     */
    public void buildAreaSpatiaIndex() {
        this.areaSpatialIndex = new STRtree();
        Iterator<Map.Entry<Integer, Area>> iterator = this.areas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Area> next = iterator.next();
            this.areaSpatialIndex.insert(next.getValue().getBox(), next.getKey());
        }
    }

    public void buildIsleSpatiaIndex() {
        this.isleSpatialIndex = new STRtree();
        Iterator<Map.Entry<Integer, Isle>> iterator = this.isles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Isle> next = iterator.next();
            this.isleSpatialIndex.insert(next.getValue().getBox(), next.getKey());
        }
    }

    /**
     * Each centroid is inserted as a point envelope; null entries are skipped.
     */
    public void buildCentroidsSpatiaIndex() {
        this.centroidSpatialIndex = new STRtree();
        for (Map.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
            int id = entry.getKey();
            Centroid centroid = entry.getValue();
            if (centroid == null) {
                continue;
            }
            this.centroidSpatialIndex.insert(new Envelope(new Coordinate(centroid.getX(), centroid.getY())), id);
        }
    }

    //节点由线组成
    public void calculateNodesLines() {
        // 存放取到的节点列表
        this.nodes = new ArrayList<Coordinate>();
        // Rebuilds the node map from scratch. For each live line, the first point's node gets +id
        // and the last point's node gets -id through Node.nodeAddLine, so a closed line registers
        // both signs on one node.
        this.nodeSpatialIndex = new HashMap<Coordinate, Node>();
        int lineId;
        Line line;
        Coordinate startPt;
        Coordinate endPt;
        Node startNode;
        Node endNode;
        for (Map.Entry<Integer, Line> entry : lines.entrySet()) {
            lineId = entry.getKey();
            line = entry.getValue();
            if (!line.getState()) {
                continue;
            }
            // 获取线的坐标点列表
            List<Coordinate> points = line.getPoints();
            startPt = points.get(0);
            endPt = points.get(points.size() - 1);
            // Nodes are found by exact 2D position, so line ends join only when their x and y are
            // equal; Vect_snap_lines moves near vertices together beforehand.
            startNode = this.nodeSpatialIndex.get(startPt);
            if (startNode == null) {
                startNode = new Node(startPt);
                this.nodeSpatialIndex.put(startPt, startNode);
                nodes.add(startPt);
            }
            startNode.nodeAddLine(lineId, this);
            endNode = this.nodeSpatialIndex.get(endPt);
            if (endNode == null) {
                endNode = new Node(endPt);
                this.nodeSpatialIndex.put(endPt, endNode);
                nodes.add(endPt);
            }
            endNode.nodeAddLine(-lineId, this);
        }
    }

    /**
     * Cuts pairs of live lines at their intersections. Each line A is tested against candidate
     * lines with a higher id whose boxes overlap A's box. The pieces from BentleyOttmannAlgorithm
     * replace A, B or both, and new pieces are appended to the work list so they are tested in
     * turn. Returns true, after rebuilding the line index, when any line was cut.
     */
    public boolean breakLines() throws Exception {

        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Breaking boundaries...");
        }
        List<Integer> lineIdList = new ArrayList<Integer>();
        for (Map.Entry<Integer, Line> entry : lines.entrySet()) {
            Line line = entry.getValue();
            if (line.getState()) {
                lineIdList.add(entry.getKey());
            }
        }
        // Lines written during this pass go into this Quadtree, since the STRtree cannot take
        // inserts; each query merges both indexes.
        Quadtree newLineSpatialIndex = new Quadtree();
        boolean toUpdateLine = false;
        int num = 0;

        for (int iline = 0; iline < lineIdList.size(); iline++) {
            boolean toBreak = false;
            int lineAId = lineIdList.get(iline);
            Line lineA = lines.get(lineAId);
            if (lineA == null) {
                continue;
            }
            if (lineA.getState()) {
                List<Coordinate> aPoints = lineA.getPoints();
                Envelope aBox = lineA.getCoorBox();
                // touch1_* record whether any vertex except the first lies on each side of A's
                // box, and touch2_* the same excluding the last. Together they tell whether an end
                // node is A's only point on that side.
                int touch1_n = 0;
                int touch1_s = 0;
                int touch1_e = 0;
                int touch1_w = 0;
                for (int j = 1; j < aPoints.size(); j++) { // ignore first point
                    if (aPoints.get(j).getY() == aBox.getMaxY()) {
                        touch1_n = 1;
                    }
                    if (aPoints.get(j).getY() == aBox.getMinY()) {
                        touch1_s = 1;
                    }
                    if (aPoints.get(j).getX() == aBox.getMaxX()) {
                        touch1_e = 1;
                    }
                    if (aPoints.get(j).getX() == aBox.getMinX()) {
                        touch1_w = 1;
                    }
                }
                int touch2_n = 0;
                int touch2_s = 0;
                int touch2_e = 0;
                int touch2_w = 0;
                for (int j = 0; j < aPoints.size() - 1; j++) { // ignore last point
                    if (aPoints.get(j).getY() == aBox.getMaxY()) {
                        touch2_n = 1;
                    }
                    if (aPoints.get(j).getY() == aBox.getMinY()) {
                        touch2_s = 1;
                    }
                    if (aPoints.get(j).getX() == aBox.getMaxX()) {
                        touch2_e = 1;
                    }
                    if (aPoints.get(j).getX() == aBox.getMinX()) {
                        touch2_w = 1;
                    }
                }
                List query = this.lineSpatialIndex.query(aBox);
                List query1 = newLineSpatialIndex.query(aBox);
                query.addAll(query1);
                for (int j = 0; j < query.size(); j++) {
                    int lineBId = (int) query.get(j);
                    // Each pair is tested once, from its lower id. Ids found in the stale STRtree
                    // may belong to deleted lines, which the null check skips.
                    if (lineBId == lineAId || lineAId > lineBId) {
                        continue;
                    }
                    Line lineB = lines.get(lineBId);
                    if (lineB == null) {
                        continue;
                    }
                    if (lineB.getState()) {
                        Envelope bBox = lineB.getCoorBox();
                        List<Coordinate> bPoints = lineB.getPoints();
                        Coordinate anode1 = aPoints.get(0);
                        Coordinate anode2 = aPoints.get(lineA.getPoints().size() - 1);
                        Coordinate bnode1 = bPoints.get(0);
                        Coordinate bnode2 = bPoints.get(lineB.getPoints().size() - 1);
                        Coordinate node = null; // intersection
                        // node becomes a copy of an end point shared by A and B, checking A's
                        // start first.
                        if (anode1.equals(bnode1) || anode1.equals(bnode2)) {
                            node = new Coordinate(anode1);
                        } else if (anode2.equals(bnode1) || anode2.equals(bnode2)) {
                            node = new Coordinate(anode2);
                        }
                        if (node != null) {
                            double nodex = node.getX();
                            double nodey = node.getY();

                            // Suppose the shared node is A's only point on A's north edge and B's
                            // box starts at that height. Then A lies south of the node and B north
                            // of it, so they can meet only at the node and no intersection search
                            // is needed. The next three tests do the same for south, east and
                            // west.
                            if ((node.equals(anode1) && (nodey == aBox.getMaxY() && touch1_n == 0) && nodey == bBox.getMinY()) || (node.equals(anode2) && (nodey == aBox.getMaxY() && touch2_n == 0) && nodey == bBox.getMinY())) {
                                // both b line end points on a box north
                                continue;
                            }
                            if ((node.equals(anode1) && (nodey == aBox.getMinY() && touch1_s == 0) && nodey == bBox.getMaxY()) || (node.equals(anode2) && (nodey == aBox.getMinY() && touch2_s == 0) && nodey == bBox.getMaxY())) {
                                // both b line end points on a box south
                                continue;
                            }
                            if ((node.equals(anode1) && (nodex == aBox.getMaxX() && touch1_e == 0) && nodex == bBox.getMinX()) || (node.equals(anode2) && (nodex == aBox.getMaxX() && touch2_e == 0) && nodex == bBox.getMinX())) {
                                // both b line end points on a box east
                                continue;
                            }
                            if ((node.equals(anode1) && (nodex == aBox.getMinX() && touch1_w == 0) && nodex == bBox.getMaxX()) || (node.equals(anode2) && (nodex == aBox.getMinX() && touch2_w == 0) && nodex == bBox.getMaxX())) {
                                // both b line end points on a box west
                                continue;
                            }
                        }

                        List<Line> AXLines = new ArrayList<Line>();
                        List<Line> BXLines = new ArrayList<Line>();
                        int naxlines = 0;
                        int nbxlines = 0;
                        BentleyOttmannAlgorithm bentleyOttmannAlgorithm = new BentleyOttmannAlgorithm(lineA.getPoints(), lineB.getPoints(), lineA.getCoorBox(), lineB.getCoorBox(), false);

                        // The tuple holds A's pieces and their count, then B's pieces and their
                        // count; null means no cut.
                        Tuple4<List<List<Coordinate>>, Integer, List<List<Coordinate>>, Integer> cutLines = bentleyOttmannAlgorithm.lineIntersection();
                        if (cutLines != null) {
                            naxlines = cutLines._2();
                            for (int i = 0; i < naxlines; i++) {
                                // Each piece is pruned and keeps the categories of the line it
                                // came from.
                                List<Coordinate> coordinates = Line.linePrune(cutLines._1().get(i));
                                AXLines.add(new Line(coordinates, lineA.getCat()));
                            }
                            nbxlines = cutLines._4();
                            for (int i = 0; i < nbxlines; i++) {
                                List<Coordinate> coordinates = Line.linePrune(cutLines._3().get(i));
                                BXLines.add(new Line(coordinates, lineB.getCat()));
                            }
                        }

                        if (naxlines > 0) {
                            // The original is deleted before its pieces are written; pieces of
                            // fewer than two points are dropped.
                            Vect_delete_line(lineAId);
                            for (int k = 0; k < naxlines; k++) {
                                if (AXLines.get(k).getPoints().size() > 1) {
                                    int newLineId = Vect_write_line(AXLines.get(k).getPoints(), AXLines.get(k).getCat());
                                    // New pieces go into the Quadtree so later lines find them,
                                    // and onto lineIdList so they are themselves tested against
                                    // other lines.
                                    newLineSpatialIndex.insert(AXLines.get(k).getCoorBox(), newLineId);
                                    lineIdList.add(newLineId);
                                    num++;
                                }
                            }
                        }
                        if (nbxlines > 0) {
                            Vect_delete_line(lineBId);
                            for (int k = 0; k < nbxlines; k++) {
                                if (BXLines.get(k).getPoints().size() > 1) {
                                    int newLineId = Vect_write_line(BXLines.get(k).getPoints(), BXLines.get(k).getCat());
                                    newLineSpatialIndex.insert(BXLines.get(k).getCoorBox(), newLineId);
                                    lineIdList.add(newLineId);
                                    num++;
                                }
                            }
                        }
                        if (naxlines > 0 || nbxlines > 0) {
                            toBreak = true;
                        }

                        // Once A is replaced its id is dead, so the scan of its candidates stops;
                        // its pieces are handled later from the work list. If only B was cut, A
                        // goes on to its next candidate.
                        if (naxlines > 0) {
                            break;
                        }
                    }
                }
                if (toBreak) {
                    toUpdateLine = true;
                }
            }
        }
        if (outLog) {
            System.out.println("Intersections: " + num);
        }
        if (toUpdateLine) {
            buildLineSpatiaIndexLocal();
        }
        return toUpdateLine;
    }

    /**
     * Returns 0 when every category of ACats is also in BCats, or when both are empty, and 1
     * otherwise. The test is one-way: {1} against {1,2} gives 0, but {1,2} against {1} gives 1.
     */
    static int compare_cats(Set<Integer> ACats, Set<Integer> BCats) {
        int found;

        // 任一为空：两者都空视为相同，否则视为不同
        if (ACats.size() == 0 || BCats.size() == 0) {
            if (ACats.size() == 0 && BCats.size() == 0) {
                return 0;
            } else if (ACats.size() == 0 && BCats.size() > 0) {
                return 1;
            } else if (ACats.size() > 0 && BCats.size() == 0) {
                return 1;
            }
        }

        for (Integer numberA : ACats) {
            found = 0;
            for (Integer numberB : BCats) {
                if (Objects.equals(numberA, numberB)) {
                    found = 1;
                    break;
                }
            }
            if (found == 0)
                return 1;
        }

        return 0;
    }

    /**
     * Joins chains of live lines that meet at nodes with exactly two line entries into single
     * lines, as long as each next line's categories include those of the seed line. For each seed
     * it first walks back from the seed's start to find the chain's first line, then walks forward
     * from there collecting signed ids. Chains of more than one line are rewritten as one line
     * with the seed's categories. Returns the number of source lines merged.
     */
    public int Vect_merge_lines() throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");

            System.out.println("Merging boundaries...");
        }
        int merged = 0;
        int newl = 0;
        int node_n_lines;
        int lines_type;

        Line Line1;
        int next_line;
        int first;
        int last;

        // 获取所有线
        List<Integer> lineIdList = new ArrayList<Integer>();
        for (Map.Entry<Integer, Line> entry : lines.entrySet()) {
            if (entry.getValue().getState()) {
                lineIdList.add(entry.getKey());
            }
        }

        for (int idx = 0; idx < lineIdList.size(); idx++) {
            int line = lineIdList.get(idx);
            Line1 = lines.get(line);
            if (Line1 == null) {
                continue;
            }
            if (!Line1.getState()) {
                continue;
            }

            HashSet<Integer> MCats = Line1.getCat();
            // 当前线的一端是否能连上一根线
            Node next_node = nodeSpatialIndex.get(Line1.getPoints().get(0));// 得到线的起点 节点
            // first holds the current line negated relative to the direction of travel; since the
            // walk goes backward, -first later names the chain's first line in forward direction.
            first = -line;
            while (true) {
                node_n_lines = next_node.getLineIdList().size(); // 节点大小------一个节点可能相连好几根线  一般是两根。。
                // lines_type counts every entry at the node, including the line arrived on, so 2
                // means the node joins exactly two line ends; a closed line at a node also counts
                // twice.
                lines_type = 0;
                next_line = first;


                for (int i = 0; i < node_n_lines; i++) {
                    int curr_line = next_node.getLineIdList().get(i);
                    lines_type++;

                    //与当前线段是同一条线就跳过
                    if (Math.abs(curr_line) == Math.abs(first))
                        continue;
                    var Cats = lines.get(Math.abs(curr_line)).getCat();
                    if (compare_cats(MCats, Cats) == 0) {
                        // With two entries only one other line remains, so next_line ends as that
                        // line when its categories include MCats and stays first otherwise.
                        next_line = curr_line;
                    }
                }
                // 节点数为2并且下一根线不等于上一根线 // 防止整个线进到一个完全没有出口的包围圈内，无论是岛屿还是其他面。比如一个只能进去的洞。
                if (lines_type == 2 && (Math.abs(next_line) != Math.abs(first))) {
                    //下一根线不等于自身
                    if (Math.abs(next_line) != line) {

                        // Step onto the preceding line; a negative id means it is traversed
                        // against its point order, so its far node is at its first point.
                        first = next_line;

                        if (first < 0)
                            next_node = nodeSpatialIndex.get(lines.get(-first).getPoints().get(0));
                        else
                            next_node = nodeSpatialIndex.get(lines.get(first).getPoints().get(lines.get(first).getPoints().size() - 1));
                        continue;
                    }
                }

                break;
            }
            last = -first;
            if (last < 0) // line has to be reverted
                next_node = nodeSpatialIndex.get(lines.get(-last).getPoints().get(0));
            else
                next_node = nodeSpatialIndex.get(lines.get(last).getPoints().get(lines.get(last).getPoints().size() - 1));

            List<Integer> List1 = new ArrayList<Integer>();
            while (true) {
                // Each visited line is added before its far node is examined, so a seed with no
                // continuation yields a list of one and is left alone.
                List1.add(last);
                node_n_lines = next_node.getLineIdList().size();
                lines_type = 0;
                next_line = last;
                for (int i = 0; i < node_n_lines; i++) {
                    int curr_line = next_node.getLineIdList().get(i);
                    lines_type++;

                    //与当前线段是同一条线就跳过
                    if (Math.abs(curr_line) == Math.abs(last))
                        continue;

                    HashSet<Integer> Cats = lines.get(Math.abs(curr_line)).getCat();
                    if (compare_cats(MCats, Cats) == 0) {
                        next_line = curr_line;
                    }
                }
                // Continue only through a node with exactly two entries, onto a line other than
                // the current one. The walk stops at the chain's first line, so a ring of lines is
                // collected once instead of looping.
                if (lines_type == 2 && (Math.abs(next_line) != Math.abs(last))) {
                    // 防止整个线进到一个完全没有出口的包围圈内，无论是岛屿还是其他面。比如一个只能进去的洞。
                    if (Math.abs(next_line) != Math.abs(first)) {
                        last = next_line;
                        if (last < 0) // line has to be reverted
                            next_node = nodeSpatialIndex.get(lines.get(-last).getPoints().get(0));
                        else
                            next_node = nodeSpatialIndex.get(lines.get(last).getPoints().get(lines.get(last).getPoints().size() - 1));
                        continue;
                    }
                }
                break;
            }
            // 到这里相同的线被收集，准备删除重新写入
            if (List1.size() > 1) {
                List<Coordinate> MPoints = new ArrayList<>();
                for (int i = 0; i < List1.size(); i++) {
                    Line1 = lines.get(Math.abs(List1.get(i)));
                    List<Coordinate> Points = Line1.getPoints();
                    //如果线段不是合并后的最后一个点则去掉旧线的最后一个点（避免坐标重复）
                    if (i < List1.size() - 1) {
                        // Each line but the last drops its final point, because the next one
                        // starts there. For 3 as A,B,C followed by 5 as C,D, the result is
                        // A,B,C,D. Negative ids are reversed on a copy first.
                        if (List1.get(i) > 0) {
                            MPoints.addAll(Points.subList(0, Points.size() - 1));
                        } else {
                            List<Coordinate> coordinates = new ArrayList<>(Points);
                            Collections.reverse(coordinates);
                            MPoints.addAll(coordinates.subList(0, coordinates.size() - 1));
                        }
                    } else {
                        if (List1.get(i) > 0) {
                            MPoints.addAll(Points);
                        } else {
                            List<Coordinate> coordinates = new ArrayList<>(Points);
                            Collections.reverse(coordinates);
                            MPoints.addAll(coordinates);
                        }
                    }

                    // Each source line is deleted right after its points are read.
                    Vect_delete_line(Math.abs(List1.get(i)));
                }
                // The merged line gets a new id from lineIdMax and is not revisited, since it is
                // not in lineIdList.
                Vect_write_line(MPoints, MCats);
                // Counts source lines, so two chains of three lines give 6 merged and 2 new.
                merged += List1.size();
                newl++;
            }
        }
        if (merged > 0) {
            buildLineSpatiaIndexLocal();
        }
        if (outLog) {
            System.out.println(merged + " boundaries merged");
            System.out.println(newl + " new boundaries");
        }

        return merged;
    }

    /**
     * Same chain merge as Vect_merge_lines, except that categories are not compared: any single
     * other line at a two-entry node continues the chain. The seed's categories are kept for the
     * merged line.
     */
    public int Vect_merge_lines1() throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Merging boundaries...");
        }
        int merged = 0;
        int newl = 0;
        int node_n_lines;
        int lines_type;

        Line Line1;
        int next_line;
        int first;
        int last;

        // 获取所有线
        List<Integer> lineIdList = new ArrayList<Integer>();
        for (Map.Entry<Integer, Line> entry : lines.entrySet()) {
            if (entry.getValue().getState()) {
                lineIdList.add(entry.getKey());
            }
        }

        for (int idx = 0; idx < lineIdList.size(); idx++) {
            int line = lineIdList.get(idx);
            Line1 = lines.get(line);
            if (Line1 == null) {
                continue;
            }
            if (!Line1.getState()) {
                continue;
            }

            HashSet<Integer> MCats = Line1.getCat();
            // 当前线的一端是否能连上一根线
            Node next_node = nodeSpatialIndex.get(Line1.getPoints().get(0));// 得到线的起点 节点
            first = -line;
            while (true) {
                node_n_lines = next_node.getLineIdList().size(); // 节点大小------一个节点可能相连好几根线  一般是两根。。
                lines_type = 0;
                next_line = first;

                for (int i = 0; i < node_n_lines; i++) {
                    int curr_line = next_node.getLineIdList().get(i);
                    lines_type++;

                    //与当前线段是同一条线就跳过
                    if (Math.abs(curr_line) == Math.abs(first))
                        continue;

                    // Without a category test, the other entry at the node is always taken.
                    next_line = curr_line;
                }
                // 节点数为2并且下一根线不等于上一根线 // 防止整个线进到一个完全没有出口的包围圈内，无论是岛屿还是其他面。比如一个只能进去的洞。
                if (lines_type == 2 && (Math.abs(next_line) != Math.abs(first))) {
                    //下一根线不等于自身
                    if (Math.abs(next_line) != line) {

                        first = next_line;

                        if (first < 0)
                            next_node = nodeSpatialIndex.get(lines.get(-first).getPoints().get(0));
                        else
                            next_node = nodeSpatialIndex.get(lines.get(first).getPoints().get(lines.get(first).getPoints().size() - 1));
                        continue;
                    }
                }

                break;
            }
            last = -first;
            if (last < 0) // line has to be reverted
                next_node = nodeSpatialIndex.get(lines.get(-last).getPoints().get(0));
            else
                next_node = nodeSpatialIndex.get(lines.get(last).getPoints().get(lines.get(last).getPoints().size() - 1));

            List<Integer> List1 = new ArrayList<Integer>();
            while (true) {
                List1.add(last);
                node_n_lines = next_node.getLineIdList().size();
                lines_type = 0;
                next_line = last;
                for (int i = 0; i < node_n_lines; i++) {
                    int curr_line = next_node.getLineIdList().get(i);
                    lines_type++;

                    //与当前线段是同一条线就跳过
                    if (Math.abs(curr_line) == Math.abs(last))
                        continue;

                    next_line = curr_line;
                }
                if (lines_type == 2 && (Math.abs(next_line) != Math.abs(last))) {
                    // 防止整个线进到一个完全没有出口的包围圈内，无论是岛屿还是其他面。比如一个只能进去的洞。
                    if (Math.abs(next_line) != Math.abs(first)) {
                        last = next_line;
                        if (last < 0) // line has to be reverted
                            next_node = nodeSpatialIndex.get(lines.get(-last).getPoints().get(0));
                        else
                            next_node = nodeSpatialIndex.get(lines.get(last).getPoints().get(lines.get(last).getPoints().size() - 1));
                        continue;
                    }
                }
                break;
            }
            // 到这里相同的线被收集，准备删除重新写入
            if (List1.size() > 1) {
                List<Coordinate> MPoints = new ArrayList<>();
                for (int i = 0; i < List1.size(); i++) {
                    Line1 = lines.get(Math.abs(List1.get(i)));
                    List<Coordinate> Points = Line1.getPoints();

                    //如果线段不是合并后的最后一个点则去掉旧线的最后一个点（避免坐标重复）
                    if (i < List1.size() - 1) {
                        if (List1.get(i) > 0) {
                            MPoints.addAll(Points.subList(0, Points.size() - 1));
                        } else {
                            List<Coordinate> coordinates = new ArrayList<>(Points);
                            Collections.reverse(coordinates);
                            MPoints.addAll(coordinates.subList(0, coordinates.size() - 1));
                        }
                    } else {
                        if (List1.get(i) > 0) {
                            MPoints.addAll(Points);
                        } else {
                            List<Coordinate> coordinates = new ArrayList<>(Points);
                            Collections.reverse(coordinates);
                            MPoints.addAll(coordinates);
                        }
                    }

                    Vect_delete_line(Math.abs(List1.get(i)));
                }
                Vect_write_line(MPoints, MCats);
                merged += List1.size();
                newl++;
            }
        }
        if (merged > 0) {
            buildLineSpatiaIndexLocal();
        }
        if (outLog) {
            System.out.println(merged + " boundaries merged");
            System.out.println(newl + " new boundaries");
        }

        return merged;
    }

    /**
     * Runs the per-line simplification for every live line with one shared GeometryFactory.
     * simplifierWithTopoCheck later reads the results back through getsimplifiedPoints and
     * getSimplifyCoorBox.
     */
    public void simplifierLinesAndCalculateBox(double tolerance) {
        GeometryFactory geometryFactory = new GeometryFactory();
        Iterator<Map.Entry<Integer, Line>> iterator = this.lines.entrySet().iterator();
        Line line;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Line> next = iterator.next();
            line = next.getValue();
            if (!line.getState()) {
                continue;
            }
            line.simplifierAndCalculateBox(geometryFactory, tolerance);
        }
    }

    /**
     * Same loop, passing box to Line.simplifierAndCalculateBoxInBox for each live line.
     */
    public void simplifierLinesAndCalculateBox(double tolerance, Envelope box) throws Exception {
        GeometryFactory geometryFactory = new GeometryFactory();
        Iterator<Map.Entry<Integer, Line>> iterator = this.lines.entrySet().iterator();
        Line line;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Line> next = iterator.next();
            line = next.getValue();
            if (!line.getState()) {
                continue;
            }
            line.simplifierAndCalculateBoxInBox(geometryFactory, tolerance, box);
        }
    }

    /**
     * Builds a shell-only polygon for each area with a nonzero centroid id, ignoring its isles.
     * createPolygon throws when the ring from Area.calculateAreaCoordinates is not closed or has
     * fewer than four points.
     */
    public List<Polygon> writeAreas() throws Exception {
        GeometryFactory geometryFactory = new GeometryFactory();
        List<Polygon> result = new ArrayList<>();
        Iterator<Map.Entry<Integer, Area>> iterator = this.areas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Area> next = iterator.next();
            Area area = next.getValue();
            if (area == null) {
                continue;
            }
            if (area.getCentroid() == 0) {
                continue;
            }
            List<Integer> areaLineId = area.getLines();
            List<Coordinate> areaCoordinates = Area.calculateAreaCoordinates(areaLineId, this.lines, false);
            Coordinate[] coordinates = new Coordinate[areaCoordinates.size()];
            areaCoordinates.toArray(coordinates);
            Polygon polygon = geometryFactory.createPolygon(coordinates);
            result.add(polygon);
        }
        return result;
    }

    /**
     * Returns one polygon per category, built from each area whose centroid has exactly one
     * category, with its attached isles as holes. Areas without a centroid or category, areas with
     * several categories, and areas whose ring cannot be assembled are skipped, the first two
     * kinds being counted. If two areas carry the same category, the one met later in HashMap
     * order replaces the earlier.
     */
    public HashMap<Integer, Polygon> getPolygon() throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
        }
        GeometryFactory geometryFactory = new GeometryFactory();
        HashMap<Integer, Polygon> result = new HashMap<>();
        Iterator<Map.Entry<Integer, Area>> iterator = this.areas.entrySet().iterator();
        int n_nocat = 0;
        int n_overlap = 0;
        int n_singlcat = 0;
        int n_feature;

        n_nocat = 0;
        n_overlap = 0;
        n_singlcat = 0;
        n_feature = 0;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Area> next = iterator.next();
            // 查询面iD对应的质心的类型
            Area area = next.getValue();
            int centroid = area.getCentroid();
            // Centroid ids start at 1, so 0 or less means the area has no centroid.
            if (centroid <= 0) {
                n_nocat++;
                continue;
            }
            HashSet<Integer> cats = this.centroids.get(centroid).getCat();

            if (cats.size() <= 0) {
                n_nocat++;
                continue;
            }
            if (cats.size() > 1) {
                n_overlap++;
                continue;
            }
            if (cats.size() == 1) {
                n_singlcat++;
            }
            List<Integer> areaLineId = area.getLines();
            List<Coordinate> areaCoordinates = Area.calculateAreaCoordinates(areaLineId, this.lines, false);
            if (areaCoordinates == null) {
                continue;
            }
            Coordinate[] coordinates = new Coordinate[areaCoordinates.size()];
            areaCoordinates.toArray(coordinates);
            Polygon polygon = null;
            if (area.getIsles().size() <= 0) {
                polygon = geometryFactory.createPolygon(coordinates);
            } else {
                // With isles, the outer ring and each isle ring become LinearRings; an isle whose
                // coordinates come back null is left out of the holes.
                LinearRing shell = geometryFactory.createLinearRing(coordinates);
                List<Integer> isleAreas = area.getIsles();
                List<LinearRing> holeList = new ArrayList<>();
                for (int i = 0; i < isleAreas.size(); i++) {
                    int isleAreaId = isleAreas.get(i);
                    Isle isle = this.isles.get(isleAreaId);
                    List<Integer> lineList = isle.getLines();
                    List<Coordinate> hole = Area.calculateAreaCoordinates(lineList, this.lines, true);
                    if (hole != null) {
                        Coordinate[] holeCoordinates = new Coordinate[hole.size()];
                        hole.toArray(holeCoordinates);
                        LinearRing linearRing = geometryFactory.createLinearRing(holeCoordinates);
                        holeList.add(linearRing);
                    }
                }
                LinearRing[] holes = new LinearRing[holeList.size()];
                holeList.toArray(holes);
                polygon = geometryFactory.createPolygon(shell, holes);
            }
            if (polygon != null) {
                // buffer(0) is used to repair rings that self-touch; when the repair splits the
                // polygon into several parts, the unrepaired polygon is kept whole, since one
                // polygon is returned per category.
                if (!polygon.isValid()) {
                    Geometry repaired = polygon.buffer(0);
                    if (repaired instanceof Polygon) {
                        polygon = (Polygon) repaired;
                    }
                }
            }

            // 先把类别作为要素信息返回
            int polygonId = (int) cats.toArray()[0];
            // cats has exactly one element at this point, so the polygon is keyed by that
            // category.
            result.put(polygonId, polygon);
            n_feature++;
        }
        if (outLog) {
            System.out.println("Total area: " + this.areas.size());
            System.out.println("Overlapping area: " + n_overlap);
            System.out.println("Area without category: " + n_nocat);
            System.out.println("Area without single category: " + n_singlcat);
            System.out.println(n_nocat + " feature without category was skipped.");
            System.out.println(n_feature + " feature write.");
        }
        return result;
    }

    // geometries到SHP文件
    public static void geometryToShpFile(List<Geometry> geometries, String shpFilePathName, CoordinateReferenceSystem crs) throws Exception {
        File file = new File(shpFilePathName);
        String fileName = file.getName();
        // lastIndexOf returns -1 for a name without a dot, which makes substring throw, so the
        // path needs an extension.
        String outTable = fileName.substring(0, fileName.lastIndexOf("."));
        SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
        // get(0) throws on an empty list before any file is created.
        geometries.get(0).getClass();
        //"the_geom"是声明属性值为属性字段的名称
        builder.add("the_geom", MultiPolygon.class);
        builder.setName(outTable);
        SimpleFeatureType nsft = builder.buildFeatureType();
        ShapefileDataStore shapefileDataStore = null;
        FeatureWriter<SimpleFeatureType, SimpleFeature> writer = null;
        try {
            Map<String, Serializable> parameters = new HashMap<>();
            parameters.put(ShapefileDataStoreFactory.URLP.key, file.toURI().toURL());
            shapefileDataStore = (ShapefileDataStore) new ShapefileDataStoreFactory().createNewDataStore(parameters);
            shapefileDataStore.createSchema(nsft);
            if (crs != null) {
                shapefileDataStore.forceSchemaCRS(crs);
            }
            // AUTO_COMMIT writes each feature without an explicit transaction. writer.next appends
            // a new feature, and attribute index 0 is the geometry, the schema's only attribute.
            writer = shapefileDataStore.getFeatureWriter(outTable, Transaction.AUTO_COMMIT);
            SimpleFeature next = null;
            int count = 0;
            for (int i = 0; i < geometries.size(); i++) {
                next = writer.next();
                next.setAttribute(0, geometries.get(i));
                writer.write();
                count++;
            }
            System.out.println("the count is " + count);
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (shapefileDataStore != null) {
                shapefileDataStore.dispose();
            }
        }
    }

    // 获取多部件面的各个部件
    public Tuple2<HashMap<Integer, List<Polygon>>, Boolean> getPolygon1() throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
        }
        GeometryFactory geometryFactory = new GeometryFactory();
        HashMap<Integer, List<Polygon>> result = new HashMap<>();
        Iterator<Map.Entry<Integer, Area>> iterator = this.areas.entrySet().iterator();
        int n_nocat = 0;
        int n_overlap = 0;
        int n_singlcat = 0;
        int n_feature;

        n_nocat = 0;
        n_overlap = 0;
        n_singlcat = 0;
        n_feature = 0;
        boolean innerIntersectFlag = false;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Area> next = iterator.next();
            // 查询面iD对应的质心的类型
            Area area = next.getValue();
            int centroid = area.getCentroid();
            if (centroid <= 0) {
                n_nocat++;
                continue;
            }
            HashSet<Integer> cats = this.centroids.get(centroid).getCat();
            List<Integer> areaLineId = area.getLines();
            List<Coordinate> areaCoordinates = Area.calculateAreaCoordinates(areaLineId, this.lines, false);
            if (areaCoordinates == null) {
                continue;
            }
            Coordinate[] coordinates = new Coordinate[areaCoordinates.size()];
            areaCoordinates.toArray(coordinates);
            Polygon polygon = null;
            if (area.getIsles().size() <= 0) {
                polygon = geometryFactory.createPolygon(coordinates);
            } else {
                LinearRing shell = geometryFactory.createLinearRing(coordinates);
                List<Integer> isleAreas = area.getIsles();
                List<LinearRing> holeList = new ArrayList<>();
                for (int i = 0; i < isleAreas.size(); i++) {
                    int isleAreaId = isleAreas.get(i);
                    Isle isle = this.isles.get(isleAreaId);
                    List<Integer> lineList = isle.getLines();
                    List<Coordinate> hole = Area.calculateAreaCoordinates(lineList, this.lines, true);
                    if (hole != null) {
                        Coordinate[] holeCoordinates = new Coordinate[hole.size()];
                        hole.toArray(holeCoordinates);
                        LinearRing linearRing = geometryFactory.createLinearRing(holeCoordinates);
                        holeList.add(linearRing);
                    }
                }
                LinearRing[] holes = new LinearRing[holeList.size()];
                holeList.toArray(holes);
                polygon = geometryFactory.createPolygon(shell, holes);
            }
            // 修复可能把面拆成多个部分，每个部分都返回
            Geometry repaired = polygon;
            // buffer(0) is applied only to invalid polygons; valid ones pass through as a single
            // part.
            if (polygon != null) {
                if (!polygon.isValid()) {
                    repaired = polygon.buffer(0);
                }
            }

            // HashSet iteration order decides which category is taken when a centroid has several.
            int polygonId = (int) cats.toArray()[0];
            if (result.get(polygonId) == null) {
                result.put(polygonId, new ArrayList<Polygon>());
            } else {
                // A category met a second time sets the flag, and its parts are appended to the
                // existing list.
                innerIntersectFlag = true;
            }
            // getNumGeometries is 1 for a polygon and the part count for a MultiPolygon, so each
            // part is added as its own Polygon.
            for (int i = 0; i < repaired.getNumGeometries(); i++) {
                result.get(polygonId).add((Polygon) repaired.getGeometryN(i));
            }
            n_feature++;

        }
        if (outLog) {
            System.out.println("Total area: " + this.areas.size());
            System.out.println("Overlapping area: " + n_overlap);
            System.out.println("Area without category: " + n_nocat);
            System.out.println("Area without single category: " + n_singlcat);
            System.out.println(n_nocat + " feature without category was skipped.");
            System.out.println(n_feature + " feature write.");
        }
        return new Tuple2<>(result, innerIntersectFlag);
    }

    /**
     * Simplifies all live lines, passing box through when given, then adopts each candidate only
     * when Topology.checkTopoForSimplify returns 1 for it. An adopted line gets its simplified
     * points and box and fresh begin and end angles, and Node.dig_update_node_line is called for
     * it. Lines are checked one at a time in HashMap order, so each check sees the lines adopted
     * before it.
     */
    public void simplifierWithTopoCheck(double tolerance, Envelope box) throws Exception {
        // step1: 简化线
        if (box == null) {
            simplifierLinesAndCalculateBox(tolerance);
        } else {
            simplifierLinesAndCalculateBox(tolerance, box);
        }

        int numsim = 0;
        long ptsum = 0;
        long simsum = 0;
        int not_modified_boundaries = 0;

        // step2: 拓扑校验通过的线才采用简化结果
        for (HashMap.Entry<Integer, Line> entry : this.lines.entrySet()) {
            int lineId = entry.getKey();
            Line line = entry.getValue();
            if (line.getState() && line.getSimplifyFlag()) {
                ptsum += line.getPoints().size();
                if (1 == Topology.checkTopoForSimplify(lineId, line, this)) {
                    // New lists, so the line's points and its simplified list are separate objects
                    // afterward.
                    line.setPoints(new ArrayList<>(line.getsimplifiedPoints()));
                    line.setCoorBox(new Envelope(line.getSimplifyCoorBox()));
                    numsim++;
                    simsum += line.getPoints().size();
                    List<Coordinate> coordinates = line.getPoints();
                    // Angles are recomputed from the new first and last segments because node
                    // lists are ordered by these values.
                    line.setBeginAngle(Angle.calculateBeginAngle(coordinates, 0));
                    line.setEndAngle(Angle.calculateEndAngle(coordinates, 0));
                    Node.dig_update_node_line(this, lineId);
                } else {
                    // A rejected line keeps its original points, which still count toward simsum.
                    simsum += line.getPoints().size();
                    not_modified_boundaries++;
                }
            }

        }
        if (outLog) {
            System.out.println(not_modified_boundaries + " boundaries were not modified because modification would damage topology");
            System.out.println("总点数量：" + ptsum + "抽稀后点数量：" + simsum);
            System.out.println("总线数量：" + lines.size() + "抽稀线数量：" + numsim);
        }
    }

    /**
     * Writes each live line's simplified points to its own shapefile and text file, named by line
     * id inside outPath, joining paths with a backslash.
     */
    public void writesimplifiedLines(String outPath) throws ParseException {
        GeometryFactory geometryFactory = new GeometryFactory();
        Iterator<Map.Entry<Integer, Line>> iterator = this.lines.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Line> next = iterator.next();
            Integer key = next.getKey();
            Line value = next.getValue();
            if (!value.getState()) {
                continue;
            }
            List<Coordinate> points = value.getsimplifiedPoints();
            Coordinate[] coordinates = new Coordinate[points.size()];
            points.toArray(coordinates);
            LineString lineString = geometryFactory.createLineString(coordinates);
            String path = outPath + "\\" + key + ".shp";
            ReadWriteUtils.geometryToShpFile(Arrays.asList(new Geometry[]{lineString}), path, null);

            path = outPath + "\\" + key.toString() + ".txt";
            ReadWriteUtils.writeTxt(path, value.getsimplifiedPoints());
        }
    }

    /**
     * One text file per centroid, named by centroid id, holding its single point.
     */
    public void writeCentroids(String outPath) {
        Iterator<Map.Entry<Integer, Centroid>> iterator = this.centroids.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Centroid> next = iterator.next();
            Integer key = next.getKey();
            Centroid value = next.getValue();
            String path = outPath + "\\" + key.toString() + ".txt";
            ReadWriteUtils.writeTxt(path, Arrays.asList(new Coordinate(value.getX(), value.getY())));
        }
    }

    /**
     * Each id in list must be a centroid key, since the centroid is read without a null check.
     */
    public void writeCentroidsBySelect(String outPath, List<Integer> list) {
        for (int i = 0; i < list.size(); i++) {
            var key = list.get(i);
            Centroid value = this.centroids.get(key);
            String path = outPath + "\\" + Integer.toString(key) + ".txt";
            ReadWriteUtils.writeTxt(path, Arrays.asList(new Coordinate(value.getX(), value.getY())));
        }
    }

    /**
     * Ids are made positive, so signed ids taken from area or isle line lists can be passed; each
     * must be a key in lines.
     */
    public void writesimplifiedLinesBySeclect(String outPath, List<Integer> linesId) throws ParseException {
        GeometryFactory geometryFactory = new GeometryFactory();
        for (int i = 0; i < linesId.size(); i++) {
            var key = Math.abs(linesId.get(i));
            Line value = this.lines.get(key);

            if (!value.getState()) {
                continue;
            }
            List<Coordinate> points = value.getsimplifiedPoints();
            Coordinate[] coordinates = new Coordinate[points.size()];
            points.toArray(coordinates);
            LineString lineString = geometryFactory.createLineString(coordinates);
            String path = outPath + "\\" + key + ".shp";
            ReadWriteUtils.geometryToShpFile(Arrays.asList(new Geometry[]{lineString}), path, null);

            path = outPath + "\\" + Integer.toString(key) + ".txt";
            ReadWriteUtils.writeTxt(path, value.getsimplifiedPoints());
        }
    }

    /**
     * Same as writesimplifiedLinesBySeclect, but writes each line's current points.
     */
    public void writeLinesBySeclect(String outPath, List<Integer> linesId) throws ParseException {
        GeometryFactory geometryFactory = new GeometryFactory();
        for (int i = 0; i < linesId.size(); i++) {
            var key = Math.abs(linesId.get(i));
            Line value = this.lines.get(key);

            if (!value.getState()) {
                continue;
            }
            List<Coordinate> points = value.getPoints();
            Coordinate[] coordinates = new Coordinate[points.size()];
            points.toArray(coordinates);
            LineString lineString = geometryFactory.createLineString(coordinates);
            String path = outPath + "\\" + key + ".shp";
            ReadWriteUtils.geometryToShpFile(Arrays.asList(new Geometry[]{lineString}), path, null);

            path = outPath + "\\" + Integer.toString(key) + ".txt";
            ReadWriteUtils.writeTxt(path, value.getPoints());
        }
    }

    /**
     * Writes the selected live lines into one lines.shp with a lineid attribute. Signed ids are
     * made positive, and missing or dead ones are skipped. Any exception, including one from
     * closing, is rethrown as a RuntimeException.
     */
    public void writeSeclectedLinesOneShpFile(String outPath, List<Integer> linesId) throws FactoryException {
        String path = outPath + "\\lines.shp";
        GeometryFactory geometryFactory = new GeometryFactory();
        ShapefileDataStore shapefileDataStore = null;
        FeatureWriter<SimpleFeatureType, SimpleFeature> featureWriter = null;
        try {
            // 开始写shp
            File file = new File(path);
            String fileName = file.getName();
            String outTable = fileName.substring(0, fileName.lastIndexOf("."));
            SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
            builder.add("lineid", Integer.class);
            builder.add("the_geom", LineString.class);
            // The output is always labelled EPSG:4326, whatever system the coordinates are in.
            final CoordinateReferenceSystem targetCrs = CRS.decode("EPSG:4326");
            builder.crs(targetCrs);
            builder.setName(outTable);
            SimpleFeatureType simpleFeatureType = builder.buildFeatureType();
            shapefileDataStore = new ShapefileDataStore(file.toURI().toURL());
            shapefileDataStore.createSchema(simpleFeatureType);
            shapefileDataStore.forceSchemaCRS(targetCrs);
            featureWriter = shapefileDataStore.getFeatureWriter(outTable, Transaction.AUTO_COMMIT);
            for (int i = 0; i < linesId.size(); i++) {

                var key = Math.abs(linesId.get(i));
                Line value = this.lines.get(key);

                if (value == null) {
                    continue;
                }
                if (!value.getState()) {
                    continue;
                }
                List<Coordinate> points = value.getPoints();
                Coordinate[] coordinates = new Coordinate[points.size()];
                points.toArray(coordinates);
                LineString lineString = geometryFactory.createLineString(coordinates);
                SimpleFeature next = featureWriter.next();
                next.setAttribute("lineid", key);
                next.setAttribute("the_geom", lineString);
                featureWriter.write();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (featureWriter != null) {
                    featureWriter.close();
                }
                if (shapefileDataStore != null) {
                    shapefileDataStore.dispose();
                }
            } catch (IOException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * One shapefile and one text file per live line, with its current points.
     */
    public void writeLines(String outPath) throws ParseException {
        GeometryFactory geometryFactory = new GeometryFactory();
        Iterator<Map.Entry<Integer, Line>> iterator = this.lines.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Line> next = iterator.next();
            Integer key = next.getKey();
            Line value = next.getValue();
            if (!value.getState()) {
                continue;
            }
            List<Coordinate> points = value.getPoints();
            Coordinate[] coordinates = new Coordinate[points.size()];
            points.toArray(coordinates);
            LineString lineString = geometryFactory.createLineString(coordinates);
            String path = outPath + "\\" + key + ".shp";
            ReadWriteUtils.geometryToShpFile(Arrays.asList(new Geometry[]{lineString}), path, null);
            path = outPath + "\\" + key.toString() + ".txt";
            ReadWriteUtils.writeTxt(path, value.getPoints());
        }
    }

    /**
     * Writes every live line into one lines.shp with its id in lineid, labelled EPSG:4326;
     * exceptions are rethrown as RuntimeException.
     */
    public void writeLinesOneShpFile(String outPath) throws FactoryException {
        String path = outPath + "\\lines.shp";
        GeometryFactory geometryFactory = new GeometryFactory();
        ShapefileDataStore shapefileDataStore = null;
        FeatureWriter<SimpleFeatureType, SimpleFeature> featureWriter = null;
        try {
            // 开始写shp
            File file = new File(path);
            String fileName = file.getName();
            String outTable = fileName.substring(0, fileName.lastIndexOf("."));
            SimpleFeatureTypeBuilder builder = new SimpleFeatureTypeBuilder();
            builder.add("lineid", Integer.class);
            builder.add("the_geom", LineString.class);
            final CoordinateReferenceSystem targetCrs = CRS.decode("EPSG:4326");
            builder.crs(targetCrs);
            builder.setName(outTable);
            SimpleFeatureType simpleFeatureType = builder.buildFeatureType();
            shapefileDataStore = new ShapefileDataStore(file.toURI().toURL());
            shapefileDataStore.createSchema(simpleFeatureType);
            shapefileDataStore.forceSchemaCRS(targetCrs);
            featureWriter = shapefileDataStore.getFeatureWriter(outTable, Transaction.AUTO_COMMIT);
            Iterator<Map.Entry<Integer, Line>> iterator = this.lines.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Line> next = iterator.next();
                Line value = next.getValue();
                if (!value.getState()) {
                    continue;
                }
                List<Coordinate> points = value.getPoints();
                Coordinate[] coordinates = new Coordinate[points.size()];
                points.toArray(coordinates);
                LineString lineString = geometryFactory.createLineString(coordinates);
                SimpleFeature next1 = featureWriter.next();
                next1.setAttribute("lineid", next.getKey());
                next1.setAttribute("the_geom", lineString);
                featureWriter.write();
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (featureWriter != null) {
                    featureWriter.close();
                }
                if (shapefileDataStore != null) {
                    shapefileDataStore.dispose();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Dumps each area as "area: id lines isles centroid" on its own line, with lists printed by
     * toString; I/O errors are printed, not thrown.
     */
    public void writeAreas(String filePath) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(filePath));
            Iterator<Map.Entry<Integer, Area>> iterator = this.areas.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Area> next = iterator.next();
                writer.write("area: " + next.getKey() + " " + next.getValue().getLines() + " " + next.getValue().getIsles() + " " + next.getValue().getCentroid());
                writer.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dumps each isle as "isle: id lines area" on its own line; I/O errors are printed, not
     * thrown.
     */
    public void writeIsles(String filePath) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(filePath));
            Iterator<Map.Entry<Integer, Isle>> iterator = this.isles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Isle> next = iterator.next();
                writer.write("isle: " + next.getKey() + " " + next.getValue().getLines() + " " + next.getValue().getArea());
                writer.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the id stored on the given side of a line: positive for an area, negative for an
     * isle, 0 when none is set yet. Returns -1 for a dead line or a side other than GV_LEFT or
     * GV_RIGHT. The line must exist in lines.
     */
    int dig_line_get_area(int lineId, int side) {
        Line line = lines.get(lineId);
        if (!line.getState()) {
            return -1;
        }
        if (side == GV_LEFT) {// GV_LEFT 区
            return line.getLeftAreaId();
        } else if (side == GV_RIGHT) { // GV_RIGHT 区
            return line.getRightAreaId();
        }
        return -1;
    }

    /**
     * Finds lineid with its sign in the node's list and returns the angle of the segment leaving
     * the node: the begin angle for +id, which leaves from its first point, and the end angle for
     * -id. Throws when the node does not hold that signed id.
     */
    float dig_node_line_angle(PlusHead plus, int lineid, Node node) {
        // 获取节点的线段
        List<Integer> lineIdList = node.getLineIdList();
        for (int i = 0; i < lineIdList.size(); i++) {
            if (lineIdList.get(i) == lineid) {
                return lineid > 0 ? plus.getLines().get(lineid).getBeginAngle() : plus.getLines().get(Math.abs(lineid)).getEndAngle();
            }
        }
        throw new RuntimeException("Attempt to read line angle for the line which is not \"\n" + "                    \"connected to the node: \"\n" + "                    \"node %d, line %d");

    }

    /**
     * Returns the line next to current_line in angle order at the node it leaves, with that line's
     * angle. GV_RIGHT steps to the following entry and any other side to the preceding one,
     * wrapping at the ends and skipping entries whose angle is -9. Returns (0, -9) when
     * current_line is not at the node, or when the scan returns to it and its own angle is -9.
     */
    public static Tuple2<Integer, Float> dig_angle_next_line(PlusHead plus, int current_line, int side) {
        Line Line1 = plus.getLines().get(Math.abs(current_line));
        Node Node1 = null;
        // A positive id is looked up at its start node and a negative id at its end node, the node
        // the directed line leaves from.
        if (current_line > 0) {
            Node1 = plus.getNodeSpatialIndex().get(Line1.getPoints().get(0));
        } else {
            Node1 = plus.getNodeSpatialIndex().get(Line1.getPoints().get(Line1.getPoints().size() - 1));
        }

        // The slot is matched with its sign, so for a closed line, whose +id and -id sit on one
        // node, the correct end is found.
        int next = Node1.getLineIdList().size() - 1;
        //当前线在节点的列表中的索引
        while (next >= 0 && Node1.getLineIdList().get(next) != current_line) {
            next -= 1;
        }
        if (next == -1) {// _("unable to find line %d in the list of node lines"), line
            return new Tuple2<Integer, Float>(0, -9F);
        }
        // Example: a node list [+4, -7, +2] sorted by angle, with current -7, gives +2 to the
        // right and +4 to the left; from +2 the right step wraps to +4. A node holding only
        // current_line returns that line itself, which callers treat as a dead end.
        for (; ; ) {
            if (side == PlusHead.GV_RIGHT) {
                if (next == Node1.getLineIdList().size() - 1) {
                    next = 0;
                } else {
                    next += 1;
                }
            } else {
                if (next == 0) {
                    next = Node1.getLineIdList().size() - 1;
                } else {
                    next -= 1;
                }
            }
            int id = Node1.getLineIdList().get(next);
            float angle1 = (id > 0) ? plus.getLines().get(id).getBeginAngle() : plus.getLines().get(Math.abs(id)).getEndAngle();
            if (Float.compare(angle1, -9) != 0) {
                // 返回下一条线的id和夹角
                return new Tuple2<Integer, Float>(Node1.getLineIdList().get(next), angle1);
            }
            if (Node1.getLineIdList().get(next) == current_line) {
                //_("dead loop")
                return new Tuple2<Integer, Float>(0, -9F);
            }
        }
    }

    /**
     * Returns 0 when the angle of line at its node equals that of the neighbour on either side,
     * i.e. two lines leave the node in the same direction, and 1 otherwise. A line alone at its
     * node also gives 0, because its neighbour is itself.
     */
    int dig_node_angle_check(int line) {
        Line Line1 = lines.get(Math.abs(line));
        Node Node1 = null;
        float angle1;
        float angle2;
        if (line > 0) {
            Node1 = nodeSpatialIndex.get(Line1.getPoints().get(0));
        } else {
            Node1 = nodeSpatialIndex.get(Line1.getPoints().get(Line1.getPoints().size() - 1));
        }
        // 当前的角度
        angle1 = dig_node_line_angle(this, line, Node1);

        Tuple2<Integer, Float> value = dig_angle_next_line(this, line, PlusHead.GV_RIGHT);
        angle2 = value._2();
        if (Float.compare(angle1, angle2) == 0) {
            return 0;
        }

        Tuple2<Integer, Float> v2 = dig_angle_next_line(this, line, PlusHead.GV_LEFT);
        angle2 = v2._2();
        if (Float.compare(angle1, angle2) == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Traces the ring on one side of first_line by always taking the next line to the right at
     * each node, starting from -first_line for GV_LEFT. Returns the ring's size and signed ids
     * when the walk comes back to first_line. Returns 0 with null when the ring is rejected, and
     * -1 with null for a dead line or a node with no next line.
     */
    Tuple2<Integer, List<Integer>> dig_build_area_with_line(int first_line, int side) {
        Line line = lines.get(first_line);
        if (!line.getState()) {
            return new Tuple2<Integer, List<Integer>>(-1, null);
        }

        // 获取第一条线的起始节点
        Node node = nodeSpatialIndex.get(line.getPoints().get(0));

        // A first line with an undefined angle (-9) at its start cannot be turned through.
        if (Float.compare(dig_node_line_angle(this, first_line, node), -9) == 0) {
            return new Tuple2<Integer, List<Integer>>(0, null);
        }
        if (side == PlusHead.GV_LEFT) {
            first_line = -first_line;
        }
        List<Integer> array = new ArrayList<>();
        array.add(first_line);
        // prev_line names the reversed line, so dig_angle_next_line looks at the node where the
        // current line ends; for first_line 5 the walk starts at the end node of 5.
        int prev_line = -first_line;
        int n_lines = 1;
        for (; ; ) {
            //下一条线
            int next_line = dig_angle_next_line(this, prev_line, GV_RIGHT)._1();
            if (next_line == 0) {
                return new Tuple2<Integer, List<Integer>>(-1, null);
            }
            // Rejects rings through a node where two lines share a direction, since the right-turn
            // order there is not defined.
            if (dig_node_angle_check(next_line) == 0) {
                return new Tuple2<Integer, List<Integer>>(0, null);
            }
            // 线成环，面被构建
            if (first_line == next_line) {
                return new Tuple2<Integer, List<Integer>>(n_lines, array);
            }

            // Getting back the line just left means the walk hit a dead end and must turn back, so
            // no closed ring exists.
            if (prev_line == next_line) { // go back
                return new Tuple2<Integer, List<Integer>>(0, null);
            }
            // 避免死循环
            for (int i = 0; i < n_lines; i++) {
                if (Math.abs(next_line) == Math.abs(array.get(i))) { //_("dead loop")
                    return new Tuple2<Integer, List<Integer>>(0, null);
                }
            }
            array.add(next_line);
            n_lines++;
            // 到下一个节点反转线
            prev_line = -next_line;
        }
    }

    /**
     * 计算面面积（带符号）
     */
    double dig_find_area_poly(List<Coordinate> Points) {
        // 梯形公式累加：(x_i - x_{i-1}) * (y_i + y_{i-1})
        double tot_area = 0;
        // Example: the square (0,0),(0,1),(1,1),(1,0),(0,0) gives terms 0, 2, 0 and 0, so the
        // result is 1; the same square in reverse order gives -1. The first point must be repeated
        // at the end for the closing edge to count. The sign is positive for clockwise order and
        // negative for counterclockwise.
        for (int i = 1; i < Points.size(); i++) {
            tot_area += (Points.get(i).getX() - Points.get(i - 1).getX()) * (Points.get(i).getY() + Points.get(i - 1).getY());
        }
        tot_area *= 0.5;
        return tot_area;
    }

    /**
     * Stores the next area id on the side of each ring line that faces the area: right for a
     * positive id, left for a negative one. Returns -1 when a side already holds a value, without
     * storing the area or advancing areaIdMax. Otherwise stores an Area with the ring and box and
     * returns its id.
     */
    int dig_add_area(List<Integer> lines, Envelope box) {
        int area;
        int line;
        area = areaIdMax;
        int n_lines = lines.size();
        for (int i = 0; i < n_lines; i++) {
            line = lines.get(i);
            Line Line1 = this.lines.get(Math.abs(line));
            if (line < 0) {
                if (Line1.getLeftAreaId() != 0) {
                    return -1; // _("dig_ptr2area(): area %d is already defined"), abs(line->left)
                }
                Line1.setLeftAreaId(area);
            } else {
                if (Line1.getRightAreaId() != 0) {
                    return -1;
                }
                Line1.setRightAreaId(area);
            }
        }
        Area Area1 = new Area(lines);
        Area1.setBox(box);
        this.areas.put(area, Area1);
        areaIdMax++;
        return area;
    }

    /**
     * Same as dig_add_area, but stores the negated isle id on each line side. The isle stays
     * unattached (area 0) until buildAttachIsles or Vect_attach_isles places it.
     */
    int dig_add_isle(List<Integer> lines, Envelope box) {
        int isle;
        int line;
        isle = isleIdMax;
        int n_lines = lines.size();
        for (int i = 0; i < n_lines; i++) {
            line = lines.get(i);
            Line Line1 = this.lines.get(Math.abs(line));
            if (line < 0) {
                if (Line1.getLeftAreaId() != 0) {
                    return -1; // _("dig_ptr2area(): area %d is already defined"), abs(line->left)
                }
                Line1.setLeftAreaId(-isle);
            } else {
                if (Line1.getRightAreaId() != 0) {
                    return -1;
                }
                Line1.setRightAreaId(-isle);
            }
        }
        Isle Isle1 = new Isle(lines);
        Isle1.setArea(0);
        Isle1.setBox(box);
        this.isles.put(isle, Isle1);
        isleIdMax++;
        return isle;
    }

    /**
     * @return 面id（孤岛返回负的孤岛id，未构建返回0）
     */
    int Vect_build_line_area(int iline, int side) throws Exception {
        // Builds the area or isle on one side of a line if that side is still empty. Clockwise
        // rings, with positive signed area, become areas. Counterclockwise rings become isles and
        // return the negated isle id. A ring of zero size becomes an area flagged zero. Returns 0
        // when the side is taken, the line is dead, no ring closes, or the ring has fewer than
        // four points.
        int area;
        int isle;
        int n_lines;
        List<Integer> lines = null;

        area = dig_line_get_area(iline, side);
        if (area != 0) {
            // line already has area included
            return 0;
        }
        Tuple2<Integer, List<Integer>> v = dig_build_area_with_line(iline, side);
        n_lines = v._1();
        lines = v._2();
        if (n_lines < 1) {
            return 0;
        }
        // 获取面区域的坐标点
        List<Coordinate> APoints = Area.Vect__get_area_points_nat(lines, this);
        // 获得全部面的边框
        Envelope box = Line.calculateLineBox(APoints);
        if (APoints.size() < 4) {
            return 0;
        }
        // A positive value (clockwise order) makes an area and a negative one an isle.
        double area_size = dig_find_area_poly(APoints);
        // 添加面
        if (area_size > 0) {
            area = dig_add_area(lines, box);
            if (area == -1) {
                throw new Exception("Unable to add area (map closed, topo saved)");
            }
            return area;
        } else if (area_size < 0) {
            // 添加孔岛
            isle = dig_add_isle(lines, box);
            if (isle == -1) {
                throw new Exception("Unable to add isle (map closed, topo saved)");
            }
            // isle_id从1开始
            return -isle;
        } else {
            // A zero-size ring is still stored as an area, flagged so calculateCentroids gives it
            // no centroid.
            System.out.println("Area of size = 0.0 ignored");
            area = dig_add_area(lines, box);
            if (area == -1) {
                throw new Exception("Unable to add area (map closed, topo saved)");
            }
            areas.get(area).setZeroArea(true);
            return area;
        }


    }

    // 构建面
    public void buildArea() throws Exception {
        // Rebuilds all areas and isles from scratch. It clears both maps, restarts ids at 1,
        // zeroes both sides of every line, then tries Vect_build_line_area on the left and right
        // of each live line. Sides already covered by an earlier ring are skipped inside
        // Vect_build_line_area. Old centroid and isle links refer to discarded ids afterward, so
        // callers follow with buildAttachIsles and a centroid step.
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Building areas...");
        }
        int line;
        int side = -1;

        // 面id从1开始
        this.areaIdMax = 1;
        this.isleIdMax = 1;
        this.areas = new HashMap<>();
        this.isles = new HashMap<>();

        // Dead lines are zeroed too, so no stale id survives on any line.
        for (HashMap.Entry<Integer, Line> entry : this.lines.entrySet()) {
            Line Line1 = entry.getValue();
            Line1.setRightAreaId(0);
            Line1.setLeftAreaId(0);
        }
        if (lines.size() > 0) {
            for (HashMap.Entry<Integer, Line> entry : this.lines.entrySet()) {
                line = entry.getKey();
                Line Line1 = entry.getValue();
                if (!Line1.getState()) {
                    continue;
                }
                for (int s = 0; s < 2; s++) {
                    side = s == 0 ? GV_LEFT : GV_RIGHT;
                    Vect_build_line_area(line, side);
                }
                //断线
                if (Line1.getLeftAreaId() != 0 && Line1.getRightAreaId() == 0) {
                }
            }
        }
        if (outLog) {
            System.out.println(this.areas.size() + " areas built");
            System.out.println(this.isles.size() + " isles built");
        }
        // 重新建立索引
        this.buildAreaSpatiaIndex();
        // Area and isle indexes are needed by Vect_isle_find_area and Vect_attach_isles.
        this.buildIsleSpatiaIndex();
        this.built = GV_BUILD_AREAS;
    }

    /**
     * 查找孤岛所在的面id
     */
    int Vect_isle_find_area(int isle, Envelope box) {

        // Finds the smallest area whose outer ring contains the isle. It takes the first point of
        // the isle's first line and keeps the areas whose box contains both that point and the
        // whole isle box. It orders them by box size and returns the first that holds the point,
        // or 0 when none does or the isle is dead.
        if (!isles.get(isle).isState()) {
            // 状态已删除
            return 0;
        }
        Isle Isle1 = isles.get(isle);

        int line = Math.abs(Isle1.getLines().get(0));
        Line Line1 = lines.get(line);

        Coordinate Node = Line1.getPoints().get(0);
        Envelope nbox = new Envelope(Node);

        int j = 0;
        List<Integer> List1 = new ArrayList<Integer>();

        List query = this.areaSpatialIndex.query(nbox);
        for (int k = 0; k < query.size(); k++) {
            int areaId = (int) query.get(k);
            if (areas.get(areaId) != null) {
                List1.add(areaId);
            }
        }
        List<BoxSize> size_list = new ArrayList<>();
        for (int i = 0; i < List1.size(); i++) {
            int areaId = List1.get(i);
            Area Area1 = areas.get(areaId);
            Envelope abox = Area1.getBox();
            // Drops areas whose box does not fully contain the isle's box.
            if ((box.getMaxX() > abox.getMaxX()) || (box.getMinX() < abox.getMinX())
                    || (box.getMaxY() > abox.getMaxY()) || (box.getMinY() < abox.getMinY())) {
                continue;
            }
            // List1 is compacted in place so its first j entries match size_list.
            List1.set(j, areaId);

            size_list.add(new BoxSize(areaId, (abox.getMaxY() - abox.getMinY()) * (abox.getMaxX() - abox.getMinX()), abox));
            j++;
        }

        // 得到所有合适的area, 按面积从小到大排列
        int n_values = j;
        if (n_values > 1) {
            if (n_values == 2) {
                // For two candidates, the ids and boxes are swapped so the smaller box comes
                // first; the size fields are not read afterward.
                if (size_list.get(1).getSize() < size_list.get(0).getSize()) {
                    // 面积小的在前
                    int a1 = List1.get(1);
                    int a2 = List1.get(0);
                    size_list.get(0).setI(a1);
                    size_list.get(1).setI(a2);
                    size_list.get(0).setBox(areas.get(a1).getBox());
                    size_list.get(1).setBox(areas.get(a2).getBox());
                }
            } else {
                size_list.sort(BoxSize.compareBOXSIZE);
            }
        }
        // 查找面， 效率较低
        int sel_area = 0;
        for (int i = 0; i < n_values; i++) { // use the smallest area
            int area = size_list.get(i).getI();
            int poly;
            Area Area1 = areas.get(area);

            // 孤岛与面的首条边界相同则跳过
            if (Math.abs(Isle1.getLines().get(0)) == Math.abs(Area1.getLines().get(0))) {
                // The test point is a vertex of this shared first line, so it would lie on such an
                // area's boundary rather than inside it.
                continue;
            }
            Envelope abox = size_list.get(i).getBox();

            // 孤岛范围须在面范围内
            if ((box.getMaxX() > abox.getMaxX()) || (box.getMinX() < abox.getMinX())
                    || (box.getMaxY() > abox.getMaxY()) || (box.getMinY() < abox.getMinY())) {
                continue;
            }
            // Because candidates are ordered by size, the first hit is the innermost enclosing
            // area.
            poly = Poly.Vect_point_in_area_outer_ring(Node.getX(), Node.getY(), this, area, abox);
            if (poly == 1) {
                sel_area = area;
                break;
            }
        }
        return sel_area;
    }

    int dig_area_add_isle(int area, int isle) {
        int i;

        // Registers an isle in an area's isle list once; a repeated id is ignored, and the result
        // is always 0. Throws when the area is gone.
        Area Area1 = areas.get(area);
        if (Area1 == null) {
            throw new RuntimeException("Attempt to add isle to dead area");
        }
        // 检查跳过已注册的岛屿
        for (i = 0; i < Area1.getIsles().size(); i++) {
            if (Area1.getIsles().get(i) == isle) {
                return 0;
            }
        }
        if (Area1.getIsles().size() == 0) {
            List<Integer> isleList = new ArrayList<>();
            isleList.add(isle);
            Area1.setIsles(isleList);
        } else {
            Area1.getIsles().add(isle);
        }
        return 0;
    }

    // 将孤岛挂接到所在的面
    int Vect_attach_isle(int isle, Envelope box) {

        // 返回孤岛所在的面Id（外边界）
        int area = Vect_isle_find_area(isle, box);
        // Attaches the isle only when an enclosing area exists and the isle is not attached yet;
        // the return value is always 0.
        if (area > 0) {
            Isle Isle1 = isles.get(isle);
            if (Isle1.getArea() <= 0) {
                Isle1.setArea(area);
                dig_area_add_isle(area, isle);
            }
        }
        return 0;
    }

    // 构建拓扑的时候使用，边界+岛屿
    public void buildAttachIsles() {
        // Needs the area index from buildArea. The level becomes GV_BUILD_ATTACH_ISLES only when
        // there are isles; with none, built keeps its previous value.
        if (isles.size() > 0) {
            for (HashMap.Entry<Integer, Isle> entry : this.isles.entrySet()) {
                int isleId = entry.getKey();
                Isle isle = entry.getValue();
                if (!isle.isState()) {
                    continue;
                }
                Envelope box = isle.getBox();
                Vect_attach_isle(isleId, box);
            }
            this.built = GV_BUILD_ATTACH_ISLES;
        }
    }

    /**
     * 根据多边形的geometry为落在其中的质心添加类别标识
     *
     * @param polygon
     * @param cat
     * @param min_area
     * @param isProjected
     * @return 落在多边形内的质心id列表
     */
    List<Integer> centroid(
            Polygon polygon,
            int cat,                          // 质心对应的类别标识
            double min_area,                  // 最小面积，小于它的环被忽略
            boolean isProjected) {

        double x;
        double y;
        int centr;
        // Adds cat to each centroid inside the polygon and returns their ids. A centroid counts
        // when it is in or on the exterior ring and not inside any interior ring whose size
        // reaches min_area; smaller rings are ignored, so points in them still count. An exterior
        // ring with fewer than four points, or a size below min_area, gives an empty list.
        List<Integer> centroidList = new ArrayList<>();
        int in;
        HashSet<Integer> newCat;

        LinearRing exteriorRing = polygon.getExteriorRing();
        if (exteriorRing == null) {
            return centroidList;
        }
        List<Coordinate> Points = Arrays.asList(exteriorRing.getCoordinates());
        if (Points.size() < 4) {
            return centroidList;
        }
        // Sizes come from AreaPoly.G_area_of_polygon with isProjected passed through, so min_area
        // is in the same units.
        double size = AreaPoly.G_area_of_polygon(Points, isProjected);
        if (size < min_area)
            return centroidList;
        List<List<Coordinate>> IPoints = new ArrayList<List<Coordinate>>();
        // 收集面积不小于 min_area 的内环
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            LinearRing hRing = polygon.getInteriorRingN(i);
            Coordinate[] interiorPoints = hRing.getCoordinates();
            if (interiorPoints.length > 0) {
                List<Coordinate> points = Arrays.asList(interiorPoints);
                size = AreaPoly.G_area_of_polygon(points, isProjected);
                if (size < min_area) {
                    continue;
                }
                IPoints.add(points);
            }
        }
        if (Points.size() >= 4) {
            // Candidates come from the centroid index by the exterior ring's box and are then
            // tested against the ring itself.
            Envelope box = Line.calculateLineBox(Points);

            // 获得待判断多边形范围内的质心
            List<Integer> List1 = centroidSpatialIndex.query(box);
            for (int i = 0; i < List1.size(); i++) {
                centr = List1.get(i);
                x = centroids.get(centr).getX();
                y = centroids.get(centr).getY();


                int ret = Poly.Vect_point_in_poly(x, y, Points);
                // 质心在多边形内（包括边界）
                if (ret != 0) {
                    in = 1;
                    // 质心落在内环中则不计入
                    for (int j = 0; j < IPoints.size(); j++) {
                        ret = Poly.Vect_point_in_poly(x, y, IPoints.get(j));
                        // A positive result from a kept hole excludes the centroid.
                        if (ret > 0) {
                            in = 0;
                            break;
                        }
                    }

                    if (in != 0) {
                        // A new set is stored, so the centroid's previous set is not changed in
                        // place; a centroid covered by two input polygons ends with both indices.
                        newCat = new HashSet<Integer>(centroids.get(centr).getCat());
                        newCat.add(cat);
                        centroids.get(centr).setCat(newCat);
                        centroidList.add(centr);

                    }
                }
            }

        }
        return centroidList;
    }

    // 计算质心
    public int calculateCentroids() throws Exception {
        // Places one centroid inside each area not flagged zero, using
        // Poly.Vect_get_point_in_area, and links it both ways with the area. The centroid id
        // equals the area id, so per-area values can later be looked up by centroid id. Returns
        // the number of areas where no point could be found; those keep centroid 0.
        this.centroids = new HashMap<>();
        this.centroidSpatialIndex = new STRtree();

        double x;
        double y;
        int failed_centr = 0;
        //  清空面质心信息
        for (Map.Entry<Integer, Area> entry : this.areas.entrySet()) {
            entry.getValue().setCentroid(0);
        }
        for (Map.Entry<Integer, Area> entry : this.areas.entrySet()) {
            int areaId = entry.getKey();
            if (entry.getValue().isZeroArea()) {
                continue;
            }

            int centroidId = areaId;

            // 计算面内的一点作为质心
            Tuple3<Integer, Double, Double> c = Poly.Vect_get_point_in_area(areaId, this);
            if (c._1() < 0) {
                failed_centr++;
                continue;
            }
            x = c._2();
            y = c._3();

            Centroid centroid = new Centroid(x, y, areaId);

            // 将质心按照面添加到空间索引中
            centroidSpatialIndex.insert(new Envelope(new Coordinate(centroid.getX(), centroid.getY())), centroidId);

            centroids.put(centroidId, centroid);

            //设置面的质心信息
            entry.getValue().setCentroid(centroidId);
        }
        return failed_centr;
    }

    /**
     * Gives each centroid the indices of the input polygons covering it. It then drops centroids
     * with no index or with several and clears their area's centroid. Returns the counts of
     * dropped uncovered and overlapping centroids; the centroid index is rebuilt when any were
     * dropped.
     */
    public Tuple2<Integer, Integer> getCentroidsCats(
            List<Polygon> geometries,
            double minArea,
            boolean isProjected) throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Finding centroids...");
        }
        for (int i = 0; i < geometries.size(); i++) {
            // The polygon's position in geometries becomes its category.
            centroid(geometries.get(i), i, minArea, isProjected);
        }
        int n_nocat = 0;
        int n_overlaps = 0;
        int n_singlecat = 0;
        Iterator<Map.Entry<Integer, Centroid>> iterator = centroids.entrySet().iterator();
        boolean removeCentroid = false;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Centroid> next = iterator.next();
            Centroid value = next.getValue();
            if (value.getCat().size() == 0) {
                n_nocat++;
                // Removing through the iterator avoids ConcurrentModificationException; value is
                // still held, so its area can be cleared.
                iterator.remove();
                areas.get(value.getArea()).setCentroid(0);
                removeCentroid = true;
            }
            if (value.getCat().size() > 1) {
                n_overlaps++;
                iterator.remove();
                areas.get(value.getArea()).setCentroid(0);
                removeCentroid = true;
            }
            if (value.getCat().size() == 1) {
                n_singlecat++;
            }
        }

        if (removeCentroid) {
            // Rebuilt so later queries no longer return removed centroids.
            centroidSpatialIndex = new STRtree();
            // 将质心按照面添加到空间索引中
            for (HashMap.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
                int centroidId = entry.getKey();
                Centroid centroid = entry.getValue();
                centroidSpatialIndex.insert(new Envelope(new Coordinate(centroid.getX(), centroid.getY())), centroidId);
            }
        }
        if (outLog) {
            System.out.println("Number of boundaries: " + this.lines.size());
            System.out.println("Number of areas: " + this.areas.size());
            System.out.println("Number of isles: " + this.isles.size());
            System.out.println("Number of centroids: " + this.centroids.size());
            System.out.println("-----------------------------------------------------");
            System.out.println(geometries.size() + " input polygons");
            System.out.println("Total area: " + this.areas.size());
            System.out.println("Overlapping area: " + n_overlaps);
            System.out.println("Area without category: " + n_nocat);
            System.out.println("Area without single category: " + n_singlecat);
        }
        // 返回结果：无类别的质心数、重叠的质心数
        return new Tuple2<>(n_nocat, n_overlaps);
    }

    /**
     * Assigns polygon indices to centroids, then eliminates areas by deleting boundary lines they
     * share with a neighbour, and rebuilds the topology. The areas eliminated are those holding
     * centroids from eliminatePolygonIds or centroids with several categories; centroids with none
     * are dropped. method "area" picks the largest neighbour with a centroid, and "length" the
     * longest boundary. Any other method throws after categories were assigned. Returns the
     * uncovered and overlap counts.
     */
    public Tuple2<Integer, Integer> getCentroidsCatsForElimination(
            List<Polygon> geometries,
            double minArea,
            List<Integer> eliminatePolygonIds,
            List<Integer> noEliminatePolygonIds,
            String method,
            boolean isProjected) throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Finding centroids...");
        }
        HashSet<Integer> eliminateCentroIds = new HashSet<>();
        for (int i = 0; i < eliminatePolygonIds.size(); i++) {
            // The category is the polygon's index in geometries, as in getCentroidsCats.
            List<Integer> centroId = centroid(geometries.get(eliminatePolygonIds.get(i)), eliminatePolygonIds.get(i), minArea, isProjected);
            eliminateCentroIds.addAll(centroId);

        }
        for (int i = 0; i < noEliminatePolygonIds.size(); i++) {
            centroid(geometries.get(noEliminatePolygonIds.get(i)), noEliminatePolygonIds.get(i), minArea, isProjected);
        }
        int n_nocat = 0;
        int n_overlaps = 0;
        int n_singlecat = 0;
        Iterator<Map.Entry<Integer, Centroid>> iterator = centroids.entrySet().iterator();
        boolean removeCentroid = false;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Centroid> next = iterator.next();
            Centroid value = next.getValue();
            if (value.getCat().size() == 0) {
                n_nocat++;
                iterator.remove();
                areas.get(value.getArea()).setCentroid(0);
                removeCentroid = true;
            }
            if (value.getCat().size() > 1) {
                // Overlapping centroids stay in the map, but their areas are eliminated as well.
                eliminateCentroIds.add(next.getKey());
                n_overlaps++;
            }
            if (value.getCat().size() == 1) {
                n_singlecat++;
            }
        }

        if (removeCentroid) {
            centroidSpatialIndex = new STRtree();
            // 将质心按照面添加到空间索引中
            for (HashMap.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
                int centroidId = entry.getKey();
                Centroid centroid = entry.getValue();
                centroidSpatialIndex.insert(new Envelope(new Coordinate(centroid.getX(), centroid.getY())), centroidId);
            }
        }
        if (outLog) {
            System.out.println("Number of boundaries: " + this.lines.size());
            System.out.println("Number of areas: " + this.areas.size());
            System.out.println("Number of isles: " + this.isles.size());
            System.out.println("Number of centroids: " + this.centroids.size());
            System.out.println("-----------------------------------------------------");
            System.out.println(geometries.size() + " input polygons");
            System.out.println("Total area: " + this.areas.size());
            System.out.println("Overlapping area: " + n_overlaps);
            System.out.println("Area without category: " + n_nocat);
            System.out.println("Area without single category: " + n_singlecat);
        }
        List<Integer> eliminateAreaIds = new ArrayList<>();
        for (Integer centroidId : eliminateCentroIds) {
            // For centroids from calculateCentroids, getArea is the area they were placed in.
            eliminateAreaIds.add(centroids.get(centroidId).getArea());
        }
        List<Integer> eliminateLineIds = new ArrayList<>();
        List<Integer> eliminateCentroidIds = new ArrayList<>();
        // Sizes are keyed by area id. Because calculateCentroids made centroid ids equal area ids,
        // buildCentroidsWithSortArea can later read this map by centroid id.
        HashMap<Integer, Double> areaMeterAreaMap = new HashMap<>();
        for (Map.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
            int areaId = entry.getValue().getArea();
            List<Integer> areaLineId = areas.get(areaId).getLines();
            List<Coordinate> areaCoordinates = Area.calculateAreaCoordinates(areaLineId, this.lines, false);
            double meterArea = AreaPoly.G_area_of_polygon(areaCoordinates, isProjected);
            areaMeterAreaMap.put(areaId, meterArea);
        }
        if (method.equals("area")) {
            for (int i = 0; i < eliminateAreaIds.size(); i++) {
                int areaId = eliminateAreaIds.get(i);
                Area area = areas.get(areaId);
                List<Integer> lineList = area.getLines();
                double maxMeterArea = -Double.MAX_VALUE;
                List<Integer> eliminateLineIdList = new ArrayList<>();
                int mergeAreaId = -1;
                for (int j = 0; j < lineList.size(); j++) {
                    int lineId = Math.abs(lineList.get(j));
                    Line line = this.lines.get(lineId);
                    int leftAreaId = line.getLeftAreaId();
                    int rightAreaId = line.getRightAreaId();
                    // The id across this line is whichever side is not the eliminated area. An
                    // isle is replaced with the area it is attached to; 0 or an unattached isle
                    // fails the positive test.
                    int selectAreaId = leftAreaId == areaId ? rightAreaId : leftAreaId;
                    if (selectAreaId < 0) {
                        selectAreaId = isles.get(Math.abs(selectAreaId)).getArea();
                    }
                    if (selectAreaId > 0) {
                        if (areas.get(selectAreaId).getCentroid() > 0) {
                            // Lines shared with the current choice are collected. A strictly
                            // larger neighbour restarts the list, so on equal sizes the first
                            // neighbour met wins.
                            if (selectAreaId == mergeAreaId) {
                                eliminateLineIdList.add(lineId);
                            } else {
                                double areaMeterArea = areaMeterAreaMap.get(selectAreaId);
                                if (areaMeterArea > maxMeterArea) {
                                    eliminateLineIdList.clear();
                                    eliminateLineIdList.add(lineId);
                                    maxMeterArea = areaMeterArea;
                                    mergeAreaId = selectAreaId;
                                }
                            }
                        }
                    }
                }
                if (eliminateLineIdList.size() > 0) {
                    eliminateLineIds.addAll(eliminateLineIdList);
                    // Only lines and centroid ids are recorded here; deletion waits until every
                    // area is examined, so all choices see the same topology.
                    eliminateCentroidIds.add(area.getCentroid());
                } else {
                    System.out.println("当前面没有邻接面用于消除");
                }
            }
            System.out.println("实际消除图斑：" + eliminateLineIds.size());
        } else if (method.equals("length")) {
            System.out.println("length method");
            for (int i = 0; i < eliminateAreaIds.size(); i++) {
                int areaId = eliminateAreaIds.get(i);
                Area area = areas.get(areaId);
                List<Integer> lineList = area.getLines();
                double maxLineLength = -Double.MAX_VALUE;
                int toEliminateAreaId = -1;
                int toEliminateLineId = -1;
                for (int j = 0; j < lineList.size(); j++) {
                    int lineId = Math.abs(lineList.get(j));
                    Line line = this.lines.get(lineId);
                    int leftAreaId = line.getLeftAreaId();
                    // The longest boundary to another positive area wins, taking the left side
                    // when it is such an area and otherwise the right.
                    if (leftAreaId > 0 && leftAreaId != areaId) {
                        double lineLength = Line.Vect_line_length(line.getPoints());
                        if (lineLength > maxLineLength) {
                            toEliminateAreaId = leftAreaId;
                            toEliminateLineId = lineId;
                            maxLineLength = lineLength;
                        }
                    } else {
                        int rightAreaId = line.getRightAreaId();
                        if (rightAreaId > 0 && rightAreaId != areaId) {
                            double lineLength = Line.Vect_line_length(line.getPoints());
                            if (lineLength > maxLineLength) {
                                toEliminateAreaId = rightAreaId;
                                toEliminateLineId = lineId;
                                maxLineLength = lineLength;
                            }
                        }
                    }
                }
                if (toEliminateAreaId > 0) {
                    eliminateLineIds.add(toEliminateLineId);
                    eliminateCentroidIds.add(area.getCentroid());
                } else {
                    System.out.println("当前面没有邻接面用于消除");
                }
            }
            System.out.println("实际消除图斑：" + eliminateLineIds.size());
        } else {
            throw new Exception("method error");
        }
        if (eliminateLineIds.size() > 0) {
            // At GV_BUILD_BASE the deletions below only remove lines and node entries; areas are
            // rebuilt in full afterward.
            this.built = GV_BUILD_BASE;
            for (int i = 0; i < eliminateLineIds.size(); i++) {
                Vect_delete_line(eliminateLineIds.get(i));
            }

            // 更新线索引
            buildLineSpatiaIndexLocal();
            // Lines split only by the deleted boundaries are joined back, and loose ends are
            // removed at any length (-1). Areas are built, bridges are removed with a second build
            // when any were found, then isles and centroids are reattached. When two centroids
            // fall in one merged area, the one from the larger original area keeps it.
            Vect_merge_lines();
            Vect_remove_dangles(-1);
            buildArea();
            int nmodif = Vect_remove_bridges()._1();
            if (nmodif != 0) {
                buildArea();
            }
            buildAttachIsles();
            buildCentroidsWithSortArea(areaMeterAreaMap);
        }
        return new Tuple2<>(n_nocat, n_overlaps);
    }

    /**
     * Same elimination, driven by one flag per input polygon. In the "area" method, lines are
     * deleted as each area is handled at GV_BUILD_BASE, so later areas see lines already gone.
     * Sizes of neighbours missing from the initial map are computed on first use and cached.
     * Timings are printed to standard output.
     */
    public Tuple2<Integer, Integer> getCentroidsCatsForElimination(
            List<Polygon> geometries,
            double minArea,
            List<Boolean> eliminatePolygonFlags,
            String method,
            boolean isProjected) throws Exception {
        long startTime = System.currentTimeMillis();
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Finding centroids...");
        }
        HashSet<Integer> eliminateCentroIds = new HashSet<>();
        for (int i = 0; i < geometries.size(); i++) {
            // Every polygon assigns its index; only flagged ones mark their centroids for
            // elimination.
            List<Integer> centroId = centroid(geometries.get(i), i, minArea, isProjected);
            if (eliminatePolygonFlags.get(i)) {
                eliminateCentroIds.addAll(centroId);
            }
        }
        long executionTime = System.currentTimeMillis() - startTime;
        System.out.println("计算质心的cat: " + executionTime + " 毫秒");
        int n_nocat = 0;
        int n_overlaps = 0;
        int n_singlecat = 0;
        Iterator<Map.Entry<Integer, Centroid>> iterator = centroids.entrySet().iterator();
        boolean removeCentroid = false;
        while (iterator.hasNext()) {
            Map.Entry<Integer, Centroid> next = iterator.next();
            Centroid value = next.getValue();
            if (value.getCat().size() == 0) {
                n_nocat++;
                iterator.remove();
                areas.get(value.getArea()).setCentroid(0);
                removeCentroid = true;
            }
            if (value.getCat().size() > 1) {
                eliminateCentroIds.add(next.getKey());
                n_overlaps++;
            }
            if (value.getCat().size() == 1) {
                n_singlecat++;
            }
        }

        if (removeCentroid) {
            centroidSpatialIndex = new STRtree();
            // 将质心按照面添加到空间索引中
            for (HashMap.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
                int centroidId = entry.getKey();
                Centroid centroid = entry.getValue();
                centroidSpatialIndex.insert(new Envelope(new Coordinate(centroid.getX(), centroid.getY())), centroidId);
            }
        }
        if (outLog) {
            System.out.println("Number of boundaries: " + this.lines.size());
            System.out.println("Number of areas: " + this.areas.size());
            System.out.println("Number of isles: " + this.isles.size());
            System.out.println("Number of centroids: " + this.centroids.size());
            System.out.println("-----------------------------------------------------");
            System.out.println(geometries.size() + " input polygons");
            System.out.println("Total area: " + this.areas.size());
            System.out.println("Overlapping area: " + n_overlaps);
            System.out.println("Area without category: " + n_nocat);
            System.out.println("Area without single category: " + n_singlecat);
        }
        List<Integer> eliminateAreaIds = new ArrayList<>();
        for (Integer centroidId : eliminateCentroIds) {
            eliminateAreaIds.add(centroids.get(centroidId).getArea());
        }

        startTime = System.currentTimeMillis();
        HashMap<Integer, Double> areaMeterAreaMap = new HashMap<>();
        for (Map.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
            int areaId = entry.getValue().getArea();
            List<Integer> areaLineId = areas.get(areaId).getLines();
            List<Coordinate> areaCoordinates = Area.calculateAreaCoordinates(areaLineId, this.lines, false);
            double meterArea = AreaPoly.G_area_of_polygon(areaCoordinates, isProjected);
            areaMeterAreaMap.put(areaId, meterArea);
        }
        executionTime = System.currentTimeMillis() - startTime;
        System.out.println("计算面积时间: " + executionTime + " 毫秒");
        // Set before any deletion, so each deletion only removes the line and its node entries.
        this.built = GV_BUILD_BASE;

        startTime = System.currentTimeMillis();
        if (method.equals("area")) {
            for (int i = 0; i < eliminateAreaIds.size(); i++) {
                // Prints a progress line every 10000 areas.
                if (i % 10000 == 0) {
                    System.out.println("消除面：" + i + " ============================>");
                }
                int areaId = eliminateAreaIds.get(i);
                Area area = areas.get(areaId);
                if (area != null) {
                    List<Integer> lineList = area.getLines();
                    double maxMeterArea = -Double.MAX_VALUE;
                    List<Integer> eliminateLineIdList = new ArrayList<>();
                    int mergeAreaId = 0;
                    for (int j = 0; j < lineList.size(); j++) {
                        int lineId = lineList.get(j);
                        Line line = lines.get(Math.abs(lineId));
                        // Lines deleted while handling earlier areas are still listed in this
                        // area's ring, so missing ones are skipped.
                        if (line == null) {
                            continue;
                        }
                        int leftAreaId = line.getLeftAreaId();
                        int rightAreaId = line.getRightAreaId();
                        int selectAreaId = leftAreaId == areaId ? rightAreaId : leftAreaId;
                        // An empty far side is treated as an error and stops the pass.
                        if (selectAreaId == 0) {
                            throw new Exception("line no area");
                        }
                        if (selectAreaId < 0) {
                            // An isle on the far side stands for the area holding it; an
                            // unattached isle is skipped.
                            int islesArea = isles.get(Math.abs(selectAreaId)).getArea();
                            if (islesArea == 0) {
                                continue;
                            }
                            selectAreaId = islesArea;
                        }
                        if (areas.get(selectAreaId).getCentroid() != 0) {
                            if (selectAreaId == mergeAreaId) {
                                eliminateLineIdList.add(lineId);
                            } else {
                                Double areaMeterArea = areaMeterAreaMap.get(selectAreaId);
                                // A size missing from the map is computed from the area's ring
                                // once and cached for later areas.
                                if (areaMeterArea == null) {
                                    Area selectArea = areas.get(selectAreaId);
                                    if (selectArea == null) {
                                        throw new Exception("area error");
                                    }
                                    List<Coordinate> areaCoordinates = Area.calculateAreaCoordinates(selectArea.getLines(), this.lines, false);
                                    double meterArea = AreaPoly.G_area_of_polygon(areaCoordinates, isProjected);
                                    areaMeterAreaMap.put(selectAreaId, meterArea);
                                    areaMeterArea = meterArea;
                                }
                                if (areaMeterArea > maxMeterArea) {
                                    eliminateLineIdList.clear();
                                    eliminateLineIdList.add(lineId);
                                    maxMeterArea = areaMeterArea;
                                    mergeAreaId = selectAreaId;
                                }
                            }
                        }
                    }
                    if (eliminateLineIdList.size() > 0) {
                        for (int j = 0; j < eliminateLineIdList.size(); j++) {
                            // The chosen lines are deleted at once, by positive id.
                            Vect_delete_line(Math.abs(eliminateLineIdList.get(j)));
                        }
                    } else {
                        System.out.println("当前面没有邻接面用于消除");
                    }
                }
            }
        } else if (method.equals("length")) {
            System.out.println("length method");
            for (int i = 0; i < eliminateAreaIds.size(); i++) {
                int areaId = eliminateAreaIds.get(i);
                Area area = areas.get(areaId);
                List<Integer> lineList = area.getLines();
                double maxLineLength = -Double.MAX_VALUE;
                int toEliminateAreaId = -1;
                int toEliminateLineId = -1;
                for (int j = 0; j < lineList.size(); j++) {
                    int lineId = Math.abs(lineList.get(j));
                    Line line = lines.get(lineId);
                    int leftAreaId = line.getLeftAreaId();
                    if (leftAreaId > 0 && leftAreaId != areaId) {
                        double lineLength = Line.Vect_line_length(line.getPoints());
                        if (lineLength > maxLineLength) {
                            toEliminateAreaId = leftAreaId;
                            toEliminateLineId = lineId;
                            maxLineLength = lineLength;
                        }
                    } else {
                        int rightAreaId = line.getRightAreaId();
                        if (rightAreaId > 0 && rightAreaId != areaId) {
                            double lineLength = Line.Vect_line_length(line.getPoints());
                            if (lineLength > maxLineLength) {
                                toEliminateAreaId = rightAreaId;
                                toEliminateLineId = lineId;
                                maxLineLength = lineLength;
                            }
                        }
                    }
                }
                if (toEliminateAreaId <= 0) {
                    System.out.println("当前面没有邻接面用于消除");
                }
            }
        } else {
            throw new Exception("method error");
        }
        executionTime = System.currentTimeMillis() - startTime;
        System.out.println("消除线时间: " + executionTime + " 毫秒");
        startTime = System.currentTimeMillis();
        // Rebuild sequence: remove all dangling chains, build areas, remove bridges and rebuild if
        // any were found, attach isles, then reattach centroids, preferring the larger original
        // area.
        Vect_remove_dangles(-1);
        buildArea();
        int nmodif = Vect_remove_bridges()._1();
        if (nmodif != 0) {
            buildArea();
        }
        buildAttachIsles();
        buildCentroidsWithSortArea(areaMeterAreaMap);
        executionTime = System.currentTimeMillis() - startTime;
        System.out.println("重构面时间: " + executionTime + " 毫秒");
        return new Tuple2<>(n_nocat, n_overlaps);
    }

    // 构造质心，并将其与面相关联
    public void buildCentroids() throws Exception {
        // Reattaches every centroid to the area containing its point, via Find.Vect_find_area,
        // after clearing all links. The first centroid found in an area, in HashMap order, claims
        // it; later ones get the negated area id as duplicates. Centroids outside every area keep
        // 0.
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Attaching centroids...");
        }

        for (HashMap.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
            entry.getValue().setArea(0);
        }

        for (HashMap.Entry<Integer, Area> entry : this.areas.entrySet()) {
            entry.getValue().setCentroid(0);
        }
        int n_noArea1 = 0;
        int n_noArea2 = 0;

        for (HashMap.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
            int area = 0;
            Integer centroidId = entry.getKey();
            Centroid centroid = entry.getValue();
            // 查找质心所在的面
            area = Find.Vect_find_area(this, centroid.getX(), centroid.getY());
            if (area > 0) {
                Area Area1 = this.areas.get(area);
                // 面上还未注册质心
                if (Area1.getCentroid() == 0) {
                    Area1.setCentroid(centroidId);
                    centroid.setArea(area);
                } else {
                    // 面上多质心
                    centroid.setArea(-area);
                }
            }


        }
        // At GV_BUILD_CENTROIDS later edits also reattach centroids.
        built = GV_BUILD_CENTROIDS;
    }

    /**
     * Same as buildCentroids, except that when an area is already claimed, the centroid with the
     * larger value in centroidAreaMap takes it. Both centroid ids must be keys of the map, since
     * the values are unboxed for the comparison.
     */
    public void buildCentroidsWithSortArea(HashMap<Integer, Double> centroidAreaMap) throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Attaching centroids...");
        }

        for (HashMap.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
            entry.getValue().setArea(0);
        }

        for (HashMap.Entry<Integer, Area> entry : this.areas.entrySet()) {
            entry.getValue().setCentroid(0);
        }

        for (HashMap.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
            int area = 0;
            Integer centroidId = entry.getKey();
            Centroid centroid = entry.getValue();
            // 查找质心所在的面
            area = Find.Vect_find_area(this, centroid.getX(), centroid.getY());
            if (area > 0) {
                Area Area1 = this.areas.get(area);
                // 面上还未注册质心
                if (Area1.getCentroid() == 0) {
                    Area1.setCentroid(centroidId);
                    centroid.setArea(area);
                } else {
                    if (centroidAreaMap.get(centroidId) > centroidAreaMap.get(Area1.getCentroid())) {
                        Area1.setCentroid(centroidId);
                        centroid.setArea(area);
                    } else {
                        // 面上多质心
                        centroid.setArea(-area);
                    }
                }
            }
        }
        built = GV_BUILD_CENTROIDS;
    }

    public int dig_area_del_isle(int area, int isle) {
        int i;

        // Removes an isle id from an area's list; throws when the area is gone or the isle is not
        // listed.
        Area Area1 = areas.get(area);
        if (Area1 == null) {
            throw new RuntimeException("Attempt to delete isle from dead area");
        }

        for (i = 0; i < Area1.getIsles().size() && Area1.getIsles().get(i) != isle; i++) {
        }

        if (i == Area1.getIsles().size()) {
            throw new RuntimeException("Attempt to delete not registered isle");
        }

        // remove(Integer) removes by value; remove(int) would treat isle as a list index.
        Area1.getIsles().remove(Integer.valueOf(isle));
        return 0;
    }

    public int dig_del_area(int area) {

        // Deletes an area and clears every link to it: the facing side of each ring line (right
        // for +id, left for -id, mirroring dig_add_area), its centroid's area, and the area of
        // each live isle. Returns 0 when the area is absent and 1 when it is removed.
        Area Area1 = areas.get(area);
        if (Area1 == null)
            return 0;

        for (int i = 0; i < Area1.getLines().size(); i++) {
            int line = Area1.getLines().get(i);
            Line Line1 = lines.get(Math.abs(line));
            if (line > 0) {
                Line1.setRightAreaId(0);
            } else {
                Line1.setLeftAreaId(0);
            }
        }

        int centr = Area1.getCentroid();
        if (centr > 0) {
            Centroid centroid = centroids.get(centr);
            if (centroid != null) {
                centroid.setArea(0);
            }
        }

        for (int i = 0; i < Area1.getIsles().size(); i++) {
            Isle Isle1 = isles.get(Area1.getIsles().get(i));
            if (Isle1 != null) {
                if (Isle1.isState()) {
                    Isle1.setArea(0);
                }
            }
        }

        areas.remove(area);
        return 1;
    }

    public int dig_del_isle(int isle) {

        // Deletes an isle, clearing its lines' facing sides and removing it from its area's list
        // when that area still exists; the isle must exist. Returns 1.
        Isle Isle1 = isles.get(isle);
        for (int i = 0; i < Isle1.getLines().size(); i++) {
            int line = Isle1.getLines().get(i);
            Line Line1 = lines.get(Math.abs(line));
            if (line > 0) {
                Line1.setRightAreaId(0);
            } else {
                Line1.setLeftAreaId(0);
            }
        }
        if ((Isle1.getArea() > 0)) {
            if ((areas.get(Isle1.getArea()) != null)) {
                dig_area_del_isle(Isle1.getArea(), isle);
            }
        }
        isles.remove(isle);
        return 1;
    }

    public int dig_del_line(int line) {

        // Unregisters +line from its start node and -line from its end node, removes a node left
        // with no lines, then drops the line from the map. Throws when either entry is missing.
        // For a closed line both entries sit on one node, which is removed only after the second.
        Line Line1 = lines.get(line);
        Node Node1 = nodeSpatialIndex.get(Line1.getPoints().get(0));
        int i;
        for (i = 0; i < Node1.getLineIdList().size(); i++) {
            if (Node1.getLineIdList().get(i) == line) {
                break;
            }
        }
        if (i == Node1.getLineIdList().size()) {
            throw new RuntimeException("Attempt to delete not registered line %d from node %d");
        }
        // Removal by value, since remove(int) would use line as an index.
        Node1.getLineIdList().remove(Integer.valueOf(line));
        if (Node1.getLineIdList().size() == 0) {
            nodeSpatialIndex.remove(Line1.getPoints().get(0));
        }

        Node Node2 = nodeSpatialIndex.get(Line1.getPoints().get(Line1.getPoints().size() - 1));
        for (i = 0; i < Node2.getLineIdList().size(); i++) {
            if (Node2.getLineIdList().get(i) == (-line)) {
                break;
            }
        }
        if (i == Node2.getLineIdList().size()) {
            throw new RuntimeException("Attempt to delete not registered line %d from node %d");
        }
        (Node2.getLineIdList()).remove(Integer.valueOf(-line));
        if (Node2.getLineIdList().size() == 0) {
            nodeSpatialIndex.remove(Line1.getPoints().get(Line1.getPoints().size() - 1));
        }

        lines.remove(line);
        return 0;
    }

    int Vect_attach_isles(Envelope box) {
        // Rechecks isles whose boxes meet the changed box. An attached isle stays attached only
        // when its area's box lies strictly inside box on all four sides. Otherwise it is detached
        // and placed again with Vect_attach_isle. Always returns 0.
        List<Integer> List1 = new ArrayList<Integer>();

        List<Integer> query = this.isleSpatialIndex.query(box);
        for (int j = 0; j < query.size(); j++) {
            int id = query.get(j);
            if (isles.get(id) == null) {
                continue;
            }
            List1.add(id);
        }

        for (int i = 0; i < List1.size(); i++) {
            int isle = List1.get(i);
            int area = isles.get(isle).getArea();

            if (area > 0) {
                Envelope abox = areas.get(area).getBox();

                if (!(box.getMinX() < abox.getMinX()) || !(box.getMaxX() > abox.getMaxX()) || !(box.getMinY() < abox.getMinY()) || !(box.getMaxY() > abox.getMaxY())) {
                    // 解除孤岛与原面的关联，稍后重新挂接
                    dig_area_del_isle(area, isle);
                    area = 0;
                    isles.get(isle).setArea(0);
                }
            }
            if (area == 0) {
                Vect_attach_isle(isle, isles.get(isle).getBox());
            }
        }
        return 0;
    }

    int Vect_attach_centroids(Envelope box) {
        // Same rule for centroids that meet box: one whose area box is not strictly inside box is
        // detached. Any centroid without a positive area is looked up again with
        // Find.Vect_find_area, either claiming a free area or taking the negated id as a
        // duplicate. Returns 0.
        List<Integer> List1;
        int i;
        int area;
        int centr;
        Envelope abox;
        Centroid centroid;
        Area Area1;

        // Find_items
        List1 = this.centroidSpatialIndex.query(box);

        for (i = 0; i < List1.size(); i++) {
            centr = List1.get(i);

            centroid = centroids.get(centr);
            area = centroid.getArea();

            if (area > 0) {
                abox = areas.get(area).getBox();

                if (!(box.getMinX() < abox.getMinX()) || !(box.getMaxX() > abox.getMaxX()) || !(box.getMinY() < abox.getMinY()) || !(box.getMaxY() > abox.getMaxY())) {
                    // 解除质心与原面的关联，稍后重新查找
                    areas.get(area).setCentroid(0);
                    centroids.get(centr).setArea(0);
                    area = 0;
                }
            }
            if (area > 0) {
                continue;
            }

            area = Find.Vect_find_area(this, centroid.getX(), centroid.getY());

            if (area > 0) {
                Area1 = areas.get(area);

                if (Area1.getCentroid() == 0) {
                    areas.get(area).setCentroid(centr);
                    centroids.get(centr).setArea(area);
                } else if (Area1.getCentroid() != centr) {
                    centroids.get(centr).setArea(-area);
                }
            }
        }
        return 0;
    }

    public int V2__delete_line_from_topo_nat(int line) throws Exception {
        // Deletes a line and repairs the topology around it. From GV_BUILD_AREAS on, it records
        // the neighbours to the right and left at both ends and deletes the areas or isles on both
        // sides. It then deletes the line, rebuilds areas on the recorded neighbours' sides that
        // faced the gap, and reattaches isles and centroids inside the union of affected boxes.
        // Returns -1 for an unknown, dead or non-positive id, else 0.
        Line Line1;

        int next_line;
        int first = 1;
        Envelope abox = null;
        Envelope box;
        // Up to four neighbours: right and left at the start node, and right and left at the end
        // node.
        int[] adjacent = new int[4];
        int n_adjacent = 0; // 0 or 2 or 4
        int[] new_areas = new int[4];
        int nnew_areas = 0;
        int side;
        int area;

        Line1 = lines.get(line);

        if ((Line1 == null) || (line < 1) || !Line1.getState()) { /* was deleted */
            return -1;  //_("dig_del_line(): line %d was deleted"), line
        }
        // 记录相邻线并删除两侧的面或孤岛
        if (built >= GV_BUILD_AREAS) {
            n_adjacent = 0;

            next_line = dig_angle_next_line(this, line, GV_RIGHT)._1();
            if (next_line != 0 && Math.abs(next_line) != line) {
                adjacent[n_adjacent] = next_line;
                n_adjacent++;
            }
            next_line = dig_angle_next_line(this, line, GV_LEFT)._1();
            if (next_line != 0 && Math.abs(next_line) != line) {
                // The left neighbour is stored negated so its sign later selects the left side of
                // that line.
                adjacent[n_adjacent] = -next_line;  /* going against line */
                n_adjacent++;
            }
            next_line = dig_angle_next_line(this, -line, GV_RIGHT)._1();
            if (next_line != 0 && Math.abs(next_line) != line) {
                adjacent[n_adjacent] = next_line;
                n_adjacent++;
            }
            next_line = dig_angle_next_line(this, -line, GV_LEFT)._1();
            if (next_line != 0 && Math.abs(next_line) != line) {
                adjacent[n_adjacent] = -next_line;  /* going against line */
                n_adjacent++;
            }

            first = 1;

            // Each side's area box is merged into abox before the area is deleted, so reattachment
            // later covers the old region.
            if (Line1.getLeftAreaId() > 0) {
                box = areas.get(Line1.getLeftAreaId()).getBox();

                if (first != 0) {
                    abox = new Envelope(box);
                    first = 0;
                } else {
                    abox.expandToInclude(box);
                }
                //删除面信息，包括质心，岛屿
                dig_del_area(Line1.getLeftAreaId());
            } else if (Line1.getLeftAreaId() < 0) {
                dig_del_isle(-Line1.getLeftAreaId());
            }

            if (Line1.getRightAreaId() > 0) {
                box = areas.get(Line1.getRightAreaId()).getBox();

                if (first != 0) {
                    abox = new Envelope(box);
                    first = 0;
                } else {
                    abox.expandToInclude(box);
                }
                //删除面信息，包括质心，岛屿
                dig_del_area(Line1.getRightAreaId());
            } else if (Line1.getRightAreaId() < 0) {
                dig_del_isle(-Line1.getRightAreaId());
            }

        }

        if (0 != dig_del_line(line))
            return -1;

        //重构面
        if (built >= GV_BUILD_AREAS) {
            // Rebuild areas
            for (int i = 0; i < n_adjacent; i++) {
                // Attempt to connect the missing 1-side area to any other
                side = (adjacent[i] > 0) ? GV_RIGHT : GV_LEFT;
                // A neighbour whose side was already rebuilt from an earlier neighbour returns 0,
                // so one merged ring is built only once.
                area = Vect_build_line_area(Math.abs(adjacent[i]), side);

                if (area > 0) {
                    box = areas.get(area).getBox();

                    if (first != 0) {
                        abox = new Envelope(box);
                        first = 0;
                    } else {
                        abox.expandToInclude(box);
                    }
                    new_areas[nnew_areas] = area;
                    nnew_areas++;
                } else if (area < 0) { // new isle
                    box = isles.get(-area).getBox();

                    if (first != 0) {
                        abox = new Envelope(box);
                        first = 0;
                    } else {
                        abox.expandToInclude(box);
                    }
                }
            }

            // first is 0 once any box was merged, i.e. some area was removed or some area or isle
            // was built.
            if (first == 0) { /* any area was modified */
                if (built >= GV_BUILD_ATTACH_ISLES) {
                    Vect_attach_isles(abox);
                }
                if (built >= GV_BUILD_CENTROIDS) {
                    Vect_attach_centroids(abox);
                }
            }
        }

        return 0;
    }

    /**
     * Creates a node at the exact position when none exists; returns the total node count, not an
     * id.
     */
    int dig_add_node(Coordinate xyz) {
        Node node = nodeSpatialIndex.get(xyz);
        if (node == null) {
            nodeSpatialIndex.put(xyz, new Node(xyz));
            nodes.add(xyz);
        }
        // 返回节点数
        return nodeSpatialIndex.size();
    }

    /**
     * Adds a signed line id to a node, keeping the list sorted by angle with an insertion step:
     * the id is appended, then larger entries shift right until one with an angle not above it is
     * found. Example: angles [0.5, 2.0] and a new 1.0 end as [0.5, 1.0, 2.0]; an equal angle goes
     * after the existing ones. Returns the node's line count.
     */
    int dig_node_add_line(Coordinate nodeid, int lineid, List<Coordinate> points) {
        Node node = nodeSpatialIndex.get(nodeid);
        node.getLineIdList().add(lineid);

        // 线的夹角，端点为单位圆圆点
        float angle = -9;
        // 终点作为单位圆点计算的角
        if (lineid < 0) {
            // -id leaves from the last point, so its angle is taken at the end; +id leaves from
            // the first point.
            angle = Angle.calculateEndAngle(points, 0);
        } else {
            angle = Angle.calculateBeginAngle(points, 0);
        }

        int i;
        for (i = node.getLineIdList().size() - 1; i > 0; i--) {
            // 节点结尾记录的线id
            int id = node.getLineIdList().get(i - 1);
            // Existing entries use the angles stored on their Line.
            float v = (id >= 0) ? lines.get(id).getBeginAngle() : lines.get(Math.abs(id)).getEndAngle();
            if (angle >= v)
                break;
            node.getLineIdList().set(i, node.getLineIdList().get(i - 1));
        }
        // 按角度从小到大插入
        node.getLineIdList().set(i, lineid);

        // 返回当前节点上连线的数量
        return node.getLineIdList().size();
    }

    /**
     * Stores a new Line under lineid, creates missing end nodes, and registers +lineid at the
     * first point and -lineid at the last; both sides start empty. Returns lineid.
     */
    int add_line(int lineid, List<Coordinate> Points, HashSet cats) {
        Line line = new Line(Points, cats);
        lines.put(lineid, line);
        // 第一个点
        Node node = nodeSpatialIndex.get(Points.get(0));
        if (node == null) {
            dig_add_node(Points.get(0));
        }
        line.setLeftAreaId(0);
        line.setRightAreaId(0);
        // 记录节点下的线
        dig_node_add_line(Points.get(0), lineid, Points);

        int lp = Points.size() - 1;
        Node node1 = nodeSpatialIndex.get(Points.get(lp));
        if (node1 == null) {
            dig_add_node(Points.get(lp));
        }
        dig_node_add_line(Points.get(lp), -lineid, Points);
        return lineid;
    }

    /**
     * Uses lineIdMax as the new id, then advances it.
     */
    int dig_add_line(List<Coordinate> Points, HashSet<Integer> cats) {
        int newLineId;
        int ret;

        newLineId = lineIdMax;
        ret = add_line(newLineId, Points, cats);
        lineIdMax++;
        return ret;
    }

    /**
     * @param points 点坐标列表
     * @param cats   category
     * @return 新线id
     */
    // Vect_write_line_dig 增量写入
    int V2__add_line_to_topo_nat(
            List<Coordinate> points,
            HashSet<Integer> cats
    ) throws Exception {

        // Adds the line to lines and its nodes. From GV_BUILD_AREAS on, it also builds areas or
        // isles on both sides of the line and reattaches isles and centroids inside the union of
        // their boxes, as the level allows. Returns the new id; throws below GV_BUILD_BASE.
        int newlineId;
        int side;
        int area;
        Envelope box;
        Envelope abox = null;

        if (built < GV_BUILD_BASE) {
            throw new RuntimeException("Attempt to add line to topology with build level < GV_BUILD_BASE");
        }

        // _("Adding line to topology (changeset %d)...")
        newlineId = dig_add_line(points, cats);

        // _("Building area...")
        boolean first = true;
        if (built >= GV_BUILD_AREAS) {
            for (int s = 0; s < 2; s++) {
                side = (s == 0) ? GV_LEFT : GV_RIGHT;
                area = Vect_build_line_area(newlineId, side);
                if (area > 0) {
                    // many areas could be rebuilt
                    box = areas.get(area).getBox();

                    if (first) {
                        abox = new Envelope(box);
                        first = false;
                    } else {
                        abox.expandToInclude(box);
                    }
                } else if (area < 0) {
                    // new isle
                    box = isles.get(-area).getBox();

                    if (first) {
                        abox = new Envelope(box);
                        first = false;
                    } else {
                        abox.expandToInclude(box);
                    }
                }
            }

            if (!first) { /* any area was modified */
                if (built >= GV_BUILD_ATTACH_ISLES) {
                    Vect_attach_isles(abox);
                }
                if (built >= GV_BUILD_CENTROIDS) {
                    Vect_attach_centroids(abox);
                }
            }
        }
        return newlineId;
    }

    // 删除旧的线，并插入新的线
    int V2_rewrite_line_nat(
            int line,
            List<Coordinate> points,
            HashSet<Integer> cats) throws Exception {
        Line oldLine;

        // Replaces a line by deleting it and adding the new points as a fresh line, so the
        // returned id differs from line, and callers must use the returned id. Returns -1 when the
        // line is unknown or the delete fails.
        oldLine = lines.get(line);
        if (oldLine == null)//_("Vect_rewrite_line(): line %d was deleted"), line
            return -1;

        if (0 != V2__delete_line_from_topo_nat(line)) {
            return -1;
        }

        return V2__add_line_to_topo_nat(points, cats);
    }

    int Vect_rewrite_line(int line, List<Coordinate> points, HashSet<Integer> cats) throws Exception {
        return V2_rewrite_line_nat(line, points, cats);
    }

    // 删除线
    int V2_delete_line_nat(int line) throws Exception {
        Line Line1;
        // Returns -1 for an unknown or dead line, else 0 after the delete and any area repair.
        Line1 = lines.get(line);
        if ((Line1 == null) || !Line1.getState())
            return -1; // _("dig_del_line(): line %d was deleted"), line

        if (0 != V2__delete_line_from_topo_nat(line))
            return -1;

        return 0;
    }

    // 外部应该调用本接口
    // 错误返回负数
    int Vect_delete_line(int line) throws Exception {
        return V2_delete_line_nat(line);
    }

    // 写入新线
    int V2_write_line_nat(List<Coordinate> points, HashSet<Integer> cats) throws Exception {
        return V2__add_line_to_topo_nat(points, cats);
    }

    // 外部应该调用本接口
    int Vect_write_line(List<Coordinate> points, HashSet<Integer> cats) throws Exception {
        // Writes a new line through the topology-aware path; the line STRtree is not updated, so
        // passes rebuild it afterward.
        return V2_write_line_nat(points, cats);
    }

    /**
     * 清除小角度节点
     * Vect_clean_small_angles_at_nodes
     */
    public int Vect_clean_small_angles_at_nodes() throws Exception {
        // Handles zero-angle pairs at nodes, where two line ends leave a node in exactly the same
        // direction. The end with the shorter first segment is cut back to its second vertex. A
        // two-point line from the node to that vertex is written with both lines' categories, and
        // the longer line's end is moved to the same vertex. The node is rescanned after each
        // change. Returns 3 per handled pair and rebuilds the line index when anything changed.
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Cleaning boundaries at nodes...");
        }
        int node;
        int nlines;
        int nmodif = 0;
        int lines_ok;

        // Positions are copied first, since the loop adds and removes nodes in nodeSpatialIndex.
        nodes = new ArrayList<>();
        for (Map.Entry<Coordinate, Node> entry : this.nodeSpatialIndex.entrySet()) {
            Coordinate position = entry.getKey();
            nodes.add(position);
        }

        for (node = 0; node < nodes.size(); node++) {
            Coordinate coordinate = nodes.get(node);
            Node Node1 = this.nodeSpatialIndex.get(coordinate);
            if (Node1 != null) {
                if (Node1.isState()) {
                    // 获得当前节点连接的线，获得夹角；每处理一次后重新扫描该节点
                    while (true) {
                        // -100 cannot equal any stored angle or the -9 marker, so the first usable
                        // entry never matches it.
                        float tmp_angle = -100.0F;
                        int line1 = -999;
                        lines_ok = 1;
                        nlines = Node1.getLineIdList().size();
                        for (int i = 0; i < nlines; i++) {
                            int line2 = Node1.getLineIdList().get(i);
                            Line Line1 = lines.get(Math.abs(line2));
                            if ((Line1 == null) || !Line1.getState()) {
                                continue;
                            }

                            // Node lists are sorted by angle, so equal angles are adjacent and
                            // each usable entry is compared only with the one before it.
                            float angle2 = (line2 > 0) ? Line1.getBeginAngle() : Line1.getEndAngle();
                            if (Float.compare(angle2, -9.0F) == 0) {
                                continue;
                            }
                            //夹角一样说明有相同的角度
                            if (Float.compare(angle2, tmp_angle) != 0) {
                                line1 = line2;
                                tmp_angle = angle2;
                                continue;
                            }
                            int new_short_line = 0;
                            int long_line;
                            int cut_line;

                            double length1, length2;

                            // 计算当前节点连接的第一条线首段长度
                            List<Coordinate> Points = lines.get(Math.abs(line1)).getPoints();

                            if (line1 > 0) {
                                length1 = Line.Vect_points_distance(Points.get(0).getX(), Points.get(0).getY(), 0,
                                        Points.get(1).getX(), Points.get(1).getY(), 0, false);
                            } else {
                                int np = Points.size();
                                length1 = Line.Vect_points_distance(Points.get(np - 1).getX(), Points.get(np - 1).getY(), 0,
                                        Points.get(np - 2).getX(), Points.get(np - 2).getY(), 0, false);
                            }

                            // 计算当前节点连接的第二条线首段长度
                            List<Coordinate> Points1 = lines.get(Math.abs(line2)).getPoints();
                            if (line2 > 0) {
                                length2 = Line.Vect_points_distance(Points1.get(0).getX(), Points1.get(0).getY(), 0,
                                        Points1.get(1).getX(), Points1.get(1).getY(), 0, false);
                            } else {
                                int np = Points1.size();
                                length2 = Line.Vect_points_distance(Points1.get(np - 1).getX(), Points1.get(np - 1).getY(), 0,
                                        Points1.get(np - 2).getX(), Points1.get(np - 2).getY(), 0, false);
                            }
                            // Example: from node (0,0), line1 goes to (2,0) and line2 to (5,0),
                            // both at angle 0. Since 2 < 5, line1 is cut to start at (2,0), a new
                            // line (0,0)-(2,0) is written, and line2 is moved to start at (2,0).
                            if (length1 < length2) {
                                long_line = line2;
                                cut_line = line1;
                            } else {
                                long_line = line1;
                                cut_line = line2;
                            }
                            // A copy, since the cut line is rewritten from these points.
                            List<Coordinate> shortPoints = new ArrayList<>(lines.get(Math.abs(cut_line)).getPoints());
                            HashSet<Integer> SCats = lines.get(Math.abs(cut_line)).getCat();

                            double x, y, z;
                            if (cut_line > 0) {
                                x = shortPoints.get(1).getX();
                                y = shortPoints.get(1).getY();
                                z = shortPoints.get(1).getZ();
                                shortPoints.remove(0);
                            } else {
                                // 短线为残余短线，更新结尾坐标点
                                x = shortPoints.get(shortPoints.size() - 2).getX();
                                y = shortPoints.get(shortPoints.size() - 2).getY();
                                z = shortPoints.get(shortPoints.size() - 2).getZ();
                                shortPoints.remove(shortPoints.size() - 1);
                            }

                            double nx = Node1.getXyz().getX();
                            double ny = Node1.getXyz().getY();
                            double nz = Node1.getXyz().getZ();

                            // create and add short line
                            if (shortPoints.size() > 1) {
                                // The rewrite gives the cut line a new id, held in new_short_line.
                                new_short_line = Vect_rewrite_line(Math.abs(cut_line),
                                        shortPoints,
                                        SCats);
                            } else {
                                // 短线可删除
                                Vect_delete_line(Math.abs(cut_line));
                            }
                            // When both ends belong to one closed line, its old id died in the
                            // rewrite above, so long_line is pointed at the new id with the same
                            // sign.
                            if (Math.abs(line1) == Math.abs(line2)) {
                                // long line needs index update
                                if (long_line > 0) {
                                    long_line = new_short_line;
                                } else {
                                    long_line = -new_short_line;
                                }
                            }

                            HashSet<Integer> LCats = lines.get(Math.abs(long_line)).getCat();
                            HashSet<Integer> OCats = new HashSet<>();
                            OCats.addAll(SCats);
                            OCats.addAll(LCats);

                            // 节点处相等的线分流，两段新线
                            List<Coordinate> newPoints = new ArrayList<>();
                            Coordinate newPoint1 = null, newPoint2 = null, newPoint3 = null;
                            // The coordinate type follows coordinateDimension: 2 gives XY, 3 gives
                            // XYZ, and 4 gives XYZM with M 0. Any other value gives XYM holding z
                            // as M, with newPoint3 as XYZM.
                            switch (this.coordinateDimension) {
                                case 2:
                                    newPoint1 = new CoordinateXY(nx, ny);
                                    newPoint2 = new CoordinateXY(x, y);
                                    newPoint3 = new CoordinateXY(x, y);
                                    break;
                                case 3:
                                    newPoint1 = new Coordinate(nx, ny, nz);
                                    newPoint2 = new Coordinate(x, y, z);
                                    newPoint3 = new Coordinate(x, y, z);
                                    break;
                                case 4:
                                    newPoint1 = new CoordinateXYZM(nx, ny, nz, 0);
                                    newPoint2 = new CoordinateXYZM(x, y, z, 0);
                                    newPoint3 = new CoordinateXYZM(x, y, z, 0);
                                    break;
                                default:
                                    newPoint1 = new CoordinateXYM(nx, ny, nz);
                                    newPoint2 = new CoordinateXYM(x, y, z);
                                    newPoint3 = new CoordinateXYZM(x, y, z, 0);
                                    break;
                            }
                            newPoints.add(newPoint1);
                            newPoints.add(newPoint2);
                            // If the node and the vertex coincide after pruning, no shared segment
                            // is written.
                            List<Coordinate> coordinates = Line.linePrune(newPoints);
                            if (coordinates.size() > 1) {
                                Vect_write_line(coordinates, OCats);
                            }

                            // The long line's point at the node is replaced by the cut vertex; if
                            // fewer than two points remain after pruning, the line is deleted.
                            List<Coordinate> longPoints = new ArrayList<>(lines.get(Math.abs(long_line)).getPoints());
                            if (long_line > 0) {
                                longPoints.set(0, newPoint3);
                            } else {
                                longPoints.set(longPoints.size() - 1, newPoint3);
                            }

                            List<Coordinate> coordinates1 = Line.linePrune(longPoints);
                            if (coordinates1.size() > 1) {
                                Vect_rewrite_line(Math.abs(long_line), coordinates1, LCats);
                            } else {
                                Vect_delete_line(Math.abs(long_line));
                            }
                            nmodif += 3;
                            lines_ok = 0;
                            // Stop after one change and rescan the node, since its line list has
                            // changed.
                            break;
                        }

                        if (lines_ok == 1) { // reached the end
                            break;
                        }
                        if (nodeSpatialIndex.get(coordinate) == null) { /* previous line was cut */
                            break;
                        }
                    }
                }
            }
        }

        if (0 != nmodif) {
            // topology changed
            buildLineSpatiaIndexLocal();
        }
        if (outLog) {
            System.out.println("Modifications: " + nmodif);
        }
        return nmodif;
    }

    /**
     * Snap lines using spatial indecies
     *
     * @param List_lines Array of line ids     线ID列表
     * @param thresh     Snap threshold        抓取范围半径
     */
    void Vect_snap_lines_list_rtree(List<Integer> List_lines, double thresh) throws Exception {
        // Snaps the vertices of the listed lines to nearby vertices within thresh, in three steps.
        // Distinct vertex positions are numbered from 1 and indexed. Each vertex not yet claimed
        // becomes an anchor in number order and claims every vertex within thresh, or takes it
        // from a farther anchor. Each line then moves claimed vertices onto their anchors and
        // inserts anchors lying within thresh of its segments; changed lines are rewritten or
        // deleted.
        int i, line_idx;
        int spoint, pointb, anchor;
        int line;
        List<Coordinate> Points;
        HashSet<Integer> Cats;
        double xmin, xmax, ymin, ymax;
        List<Coordinate> NPoints;
        int nnew;
        int anew;
        int aindex;
        List<NEW> New;
        int ncreated;
        int nsnapped;
        int npoints, apoints;
        int point;
        int v;
        Envelope rect;
        double x1, y1, x2, y2;
        double dist2, dist2_a;
        double thresh2;
        double dx, dy;
        int status;
        List<XPNT> XPnts;
        List<Integer> List1;

        aindex = 0;
        anew = 0;
        // An empty list returns before anything is built.
        if (List_lines.size() < 1) {
            return;
        }
        STRtree RTree = new STRtree();
        HashMap<Coordinate, Integer> pointsMap = new HashMap<>();
        thresh2 = thresh * thresh;
        nnew = 0;

        // 初始化空间索引
        apoints = 0;
        point = 1;
        XPnts = new ArrayList<>();
        // Index 0 is a placeholder, so vertex numbers start at 1 and anchor 0 can mean "is an
        // anchor"; -1 means not yet processed.
        XPnts.add(new XPNT(Double.NaN, Double.NaN, -1));

        // 收集所有线的点并去重，每个不同的点分配一个id
        for (line_idx = 0; line_idx < List_lines.size(); line_idx++) {
            line = List_lines.get(line_idx);
            Line lineValue = lines.get(line);
            if (lineValue == null) {
                continue;
            }
            if (!lineValue.getState()) {
                continue;
            }
            Points = lineValue.getPoints();
            Cats = lineValue.getCat();

            for (v = 0; v < Points.size(); v++) {
                // Positions seen before keep their first number, so a vertex shared by several
                // lines is one entry.
                Integer integer = pointsMap.get(Points.get(v));
                if (integer == null) {
                    RTree.insert(new Envelope(Points.get(v)), point);
                    pointsMap.put(Points.get(v), point);
                    XPnts.add(new XPNT(Points.get(v).x, Points.get(v).y, -1));
                    point++;
                }
            }
        }

        // calculate new vertices and lines
        ncreated = 0;
        nsnapped = 0;
        // 点数
        npoints = point - 1;

        // The numbering order decides which vertex becomes the anchor when several are in reach of
        // each other.
        for (point = 1; point <= npoints; point++) {// find anchors ----- 选出可作为锚点的点
            if (XPnts.get(point).getAnchor() >= 0) { // already found an anchor
                continue;
            }
            XPnts.get(point).setAnchor(0); // mark that it has been processed/is an anchor

            // search all the points in thresh box to find the smallest
            rect = new Envelope(XPnts.get(point).getX() - thresh,
                    XPnts.get(point).getX() + thresh,
                    XPnts.get(point).getY() - thresh,
                    XPnts.get(point).getY() + thresh);

            // The square query box is narrowed to a circle of radius thresh by the
            // squared-distance test below.
            List1 = RTree.query(rect);

            for (i = 0; i < List1.size(); i++) {
                pointb = List1.get(i);
                if (pointb == point) {
                    continue;
                }
                // Example with thresh 1: A(0,0) is 1, B(0.8,0) is 2, C(1.5,0) is 3. Anchor 1
                // claims B (0.64 <= 1) but not C (2.25). B is skipped as claimed. C becomes anchor
                // 3 and reaches B at 0.49 < 0.64, so B snaps to C. Anchors themselves (0) are
                // never claimed.
                dx = XPnts.get(pointb).getX() - XPnts.get(point).getX();
                dy = XPnts.get(pointb).getY() - XPnts.get(point).getY();
                dist2 = dx * dx + dy * dy;
                // 超出抓取半径
                if (dist2 > thresh2) {
                    continue;
                }
                //  新点
                if (XPnts.get(pointb).getAnchor() == -1) {
                    XPnts.get(pointb).setAnchor(point); // new
                } else if (XPnts.get(pointb).getAnchor() > 0) {
                    // 若当前点比已有锚点更近则更新锚点
                    dx = XPnts.get(XPnts.get(pointb).getAnchor()).getX() - XPnts.get(pointb).getX();
                    dy = XPnts.get(XPnts.get(pointb).getAnchor()).getY() - XPnts.get(pointb).getY();
                    dist2_a = dx * dx + dy * dy;
                    if (dist2 < dist2_a) {
                        XPnts.get(pointb).setAnchor(point); /* new */
                    }
                }

            }
        }

        // update lines
        for (line_idx = 0; line_idx < List_lines.size(); line_idx++) {
            int changed = 0;
            line = List_lines.get(line_idx);
            Line lineValue = lines.get(line);
            if (lineValue == null) {
                continue;
            }
            if (!lineValue.getState()) {
                continue;
            }
            // A copy, so the line's own list is not edited while its vertices are read.
            Points = new ArrayList<>(lineValue.getPoints());
            Cats = lineValue.getCat();

            List<Integer> Index = new ArrayList<>();

            // 重新更新当前线上的点，如果符合移动条件则移动
            for (v = 0; v < Points.size(); v++) {
                // Point query at the vertex. Every vertex of a listed live line was indexed and
                // positions are distinct, so the first hit is its own number.
                List1 = RTree.query(new Envelope(Points.get(v)));
                spoint = List1.get(0);

                anchor = XPnts.get(spoint).getAnchor();
                // 如果存在符合移动条件的点则进行更新
                if (anchor > 0) { // move (no cat for new coordinates, use new cat)
                    // Moved vertices are rebuilt at the anchor's x and y with z and M set to 0
                    // where the type has them; dimension 3 yields CoordinateXYM here.
                    switch (this.coordinateDimension) {
                        case 2:
                            Points.set(v, new CoordinateXY(XPnts.get(anchor).getX(),
                                    XPnts.get(anchor).getY()));
                            break;
                        case 3:
                            Points.set(v, new CoordinateXYM(XPnts.get(anchor).getX(),
                                    XPnts.get(anchor).getY(), 0.0));
                            break;
                        case 4:
                            Points.set(v, new CoordinateXYZM(XPnts.get(anchor).getX(),
                                    XPnts.get(anchor).getY(), 0.0, 0.0));
                            break;
                        default:
                            Points.set(v, new CoordinateXYM(XPnts.get(anchor).getX(),
                                    XPnts.get(anchor).getY(), 0.0));
                            break;
                    }
                    ++nsnapped;
                    changed = 1;
                    // Index keeps each vertex's number after moving (the anchor's when moved),
                    // used below to skip a segment's own ends.
                    Index.add(anchor);
                } else {
                    Index.add(spoint);
                }
            }

            NPoints = new ArrayList<Coordinate>();
            // snap can add new points: check if line traverses any snap points
            for (v = 0; v < Points.size() - 1; v++) {
                x1 = Points.get(v).getX();
                x2 = Points.get(v + 1).getX();
                y1 = Points.get(v).getY();
                y2 = Points.get(v + 1).getY();

                // Each segment's start is kept, then anchors lying within thresh of the segment
                // are inserted after it; the last point is added after the loop.
                NPoints.add(Points.get(v)); // first

                if (x1 <= x2) {
                    xmin = x1;
                    xmax = x2;
                } else {
                    xmin = x2;
                    xmax = x1;
                }
                if (y1 <= y2) {
                    ymin = y1;
                    ymax = y2;
                } else {
                    ymin = y2;
                    ymax = y1;
                }


                // search all the points in thresh box to find the smallest
                rect = new Envelope(xmin - thresh,
                        xmax + thresh,
                        ymin - thresh,
                        ymax + thresh);
                // 查找所有点
                List1 = RTree.query(rect);
                // Anchors near the segment's box are candidates. Claimed vertices were already
                // moved, and the segment's own end vertices are skipped.
                nnew = 0;
                New = new ArrayList<>();
                for (i = 0; i < List1.size(); i++) {
                    spoint = List1.get(i);
                    // 不添加线段自身的端点
                    if (spoint == Index.get(v) || spoint == Index.get(v + 1)) {
                        continue;
                    }
                    if (XPnts.get(spoint).getAnchor() > 0) { // snap points already handled in first step
                        continue;
                    }
                    // 查看点在当前线上
                    Tuple6<Double, Double, Double, Double, Double, Integer> result = LineDistance.dig_distance2_point_to_line(XPnts.get(spoint).getX(), XPnts.get(spoint).getY(), 0.0, x1, y1, 0.0, x2, y2, 0.0, 0);
                    dist2 = result._1();
                    Double along = result._5();
                    status = result._6();

                    // Only anchors with status 0 and a squared distance within thresh2 are
                    // inserted, in the order NEW.sort_new gives.
                    if (status != 0 || dist2 > thresh2) {
                        continue;
                    }

                    New.add(new NEW(spoint, along));
                    nnew++;
                }

                if (nnew > 0) {
                    New.sort(NEW.sort_new);
                    for (i = 0; i < nnew; i++) {
                        anew = New.get(i).getAnchor();
                        switch (this.coordinateDimension) {
                            case 2:
                                NPoints.add(new CoordinateXY(XPnts.get(anew).getX(),
                                        XPnts.get(anew).getY()));
                                break;
                            case 3:
                                NPoints.add(new CoordinateXYM(XPnts.get(anew).getX(),
                                        XPnts.get(anew).getY(), 0.0));
                                break;
                            case 4:
                                NPoints.add(new CoordinateXYZM(XPnts.get(anew).getX(),
                                        XPnts.get(anew).getY(), 0.0, 0.0));
                                break;
                            default:
                                NPoints.add(new CoordinateXYM(XPnts.get(anew).getX(),
                                        XPnts.get(anew).getY(), 0.0));
                                break;
                        }
                        ncreated++;
                    }
                    changed = 1;
                }
            }// save new points - last point

            v = Points.size() - 1;
            NPoints.add(Points.get(v));
            // 如果点的位置发生变化则更新当前线
            if (changed == 1) {
                // A changed line is pruned and rewritten under a new id, or deleted when fewer
                // than two points remain; the new id is not revisited in this pass.
                List<Coordinate> coordinates = Line.linePrune(NPoints);
                if (coordinates.size() > 1) {
                    Vect_rewrite_line(line, coordinates, Cats);
                } else {
                    Vect_delete_line(line);
                }
            }
        }
        if (nsnapped > 0 || ncreated > 0) {
            // topology changed
            buildLineSpatiaIndexLocal();
        }
    }

    /**
     * Snaps every live line with Vect_snap_lines_list_rtree.
     */
    public void Vect_snap_lines(double thresh) throws Exception {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
            System.out.println("Snapping boundaries (threshold = " + thresh + ")...");
        }
        List<Integer> List1 = new ArrayList<>();
        for (Map.Entry<Integer, Line> entry : this.lines.entrySet()) {
            int lineId = entry.getKey();
            Line Line1 = entry.getValue();
            if (!Line1.getState()) {
                continue;
            }
            List1.add(lineId);
        }
        Vect_snap_lines_list_rtree(List1, thresh);
    }

    /**
     * 检查边界和质心信息，必要时给出建议的抓取阈值
     */
    public double getSnapInfo(Envelope box, double snap, int failed_centr, int n_overlaps, int n_polygons) {
        if (outLog) {
            System.out.println("-----------------------------------------------------");
        }
        // Checks the built topology and suggests a snapping threshold. It counts live boundaries
        // missing an area on either side, and centroids outside any area (0) or duplicated
        // (negative). If any count is nonzero, a centroid failed, areas overlap, or the centroid
        // count differs from n_polygons, it derives min_snap and max_snap from box and prints
        // advice. Returns the suggested threshold, or -1 when none is suggested.
        int err_boundaries = 0;
        int err_centr_out = 0;
        int err_centr_dupl = 0;
        double xmax;
        double ymax;
        double min_snap;
        double max_snap;
        double e1, e2;
        double resultSnapThreshold = -1;

        Line line;
        Centroid centroid;
        int ncentr;
        // 统计左右两侧任一侧没有面的边界
        for (Map.Entry<Integer, Line> entry : this.lines.entrySet()) {
            line = entry.getValue();
            if (!line.getState()) {
                continue;
            }
            int left = line.getLeftAreaId();
            int right = line.getRightAreaId();
            if (left == 0 || right == 0) {
                err_boundaries++;
            }
        }

        // 统计质心的合法性
        for (Map.Entry<Integer, Centroid> entry : this.centroids.entrySet()) {
            int area;
            centroid = entry.getValue();
            area = centroid.getArea();
            if (area == 0) {
                err_centr_out++;
            } else if (area < 0) {
                err_centr_dupl++;
            }
        }

        ncentr = this.centroids.size();

        if ((failed_centr != 0) || (err_boundaries != 0) || (err_centr_out != 0) || (err_centr_dupl != 0) || (ncentr != n_polygons) || (n_overlaps != 0)) {

            // xmax becomes the largest absolute coordinate over both axes.
            if (Math.abs(box.getMaxX()) > Math.abs(box.getMinX())) {
                xmax = Math.abs(box.getMaxX());
            } else {
                xmax = Math.abs(box.getMinX());
            }
            if (Math.abs(box.getMaxY()) > Math.abs(box.getMinY())) {
                ymax = Math.abs(box.getMaxY());
            } else {
                ymax = Math.abs(box.getMinY());
            }
            if (xmax < ymax) {
                xmax = ymax;
            }
            // double has 52 bits of mantissa, float has 23 bits
            // find number which has only one bit set in mantissa and is >= xmax
            Tuple2<Double, Integer> frexpMin = CentroidProcess.frexp(xmax);
            // The frexp parts of xmax are scaled by 2^-52 for min_snap here and by 2^-23 for
            // max_snap below.
            min_snap = Math.scalb(frexpMin._1(), -52 + frexpMin._2());
            // 取整，不用四舍五入
            min_snap = Math.log10(min_snap);
            // Rounding to a power of ten: negative logs are truncated toward zero and positive
            // ones raised by one, so log10 -9.6 gives 1e-9 and 0.3 gives 10.
            if (min_snap < 0) {
                min_snap = (int) min_snap;
            } else {
                min_snap = (int) (min_snap) + 1;
            }
            min_snap = Math.pow(10, min_snap);

            // snap arg is float
            Tuple2<Double, Integer> frexpMax = CentroidProcess.frexp(xmax);
            max_snap = Math.scalb(frexpMax._1(), -23 + frexpMax._2());
            max_snap = Math.log10(max_snap);
            if (max_snap < 0) {
                max_snap = (int) max_snap;
            } else {
                max_snap = (int) (max_snap) + 1;
            }
            max_snap = Math.pow(10, max_snap);

            if ((failed_centr == 0) && (err_boundaries == 0) && (err_centr_out == 0) && (err_centr_dupl == 0)) {
                if (n_overlaps != 0) {
                    System.out.println(n_overlaps + " areas represent multiple (overlapping) features, because polygons overlap in input layer(s). Such areas are linked to more than 1 row in attribute table. The number of features for those areas is stored as category in layer ");
                    System.out.println("If overlapping is not desired, the input data can be cleaned by snapping vertices to each other.");
                    if (snap < max_snap) {
                        System.out.println("Estimated range of snapping threshold: [" + min_snap + ", " + max_snap + "]");
                    }
                    // With overlaps only, a snap below min_snap suggests min_snap, and one whose
                    // tenfold stays within max_snap suggests that tenfold.
                    if (snap > 0) {
                        if (snap < min_snap) {
                            resultSnapThreshold = min_snap;
                            System.out.println("4:Try to import again, snapping with at least " + min_snap + ": 'snap=" + min_snap + "'");
                        } else if (snap * 10 <= max_snap) {
                            resultSnapThreshold = min_snap = snap * 10;
                            System.out.println("5:Try to import again, snapping with " + min_snap + ": 'snap=" + min_snap + "'");
                        } else {
                            System.out.println("Manual cleaning may be needed.");
                        }
                    }
                } else if (ncentr != n_polygons) {
                    if (ncentr < n_polygons) {
                        System.out.println(n_polygons - ncentr + " input polygons got lost during import.");
                    }
                    if (ncentr > n_polygons) {
                        System.out.println(ncentr - n_polygons + " additional areas where created during import.");
                    }
                    if (snap > 0) {
                        System.out.println(("The snapping threshold " + snap + " might be too large."));
                    } else {
                        System.out.println("The input could be cleaned by snapping vertices to each other.");
                    }
                    System.out.println("Estimated range of snapping threshold: [" + min_snap + ", " + max_snap + "]");
                    if (snap > 0) {
                        System.out.println("Try to reduce the snapping threshold or clean the output manually.");
                    }
                }
            } else {

                System.out.println("The output contains topological errors:");
                if (failed_centr != 0) {
                    System.out.println("Unable to calculate a centroid for " + failed_centr + " areas");
                }
                if (err_boundaries != 0) {
                    System.out.println("Number of incorrect boundaries: " + err_boundaries);
                }
                if (err_centr_out != 0) {
                    System.out.println("Number of centroids outside area: " + err_centr_out);
                }
                if (err_centr_dupl != 0) {
                    System.out.println("Number of duplicate centroids: " + err_centr_dupl);
                }
                System.out.println("The input could be cleaned by snapping.vertices to each other.");
                if (snap < max_snap) {
                    System.out.println("Estimated range of snapping threshold:" + min_snap + ", " + max_snap);
                }
                // With no snap given (negative), the suggestion is the midpoint exponent rounded
                // down: min 1e-9 and max 1e-2 give (-9 - 2)/2 - 0.5 = -6, so 1e-6.
                if (snap < 0) {
                    e1 = Math.log10(min_snap);
                    e2 = Math.log10(max_snap);
                    e1 = (int) ((e1 + e2) / 2 - 0.5);
                    resultSnapThreshold = Math.pow(10, e1);
                    System.out.println("1:Try to import again, snapping with " + resultSnapThreshold + " 'snap=" + resultSnapThreshold + "'");
                } else if (snap < min_snap) {
                    resultSnapThreshold = min_snap;
                    System.out.println("2:Try to import again, snapping with at least" + min_snap + " 'snap=" + min_snap + "'");
                } else if ((snap * 10) < max_snap) {
                    resultSnapThreshold = min_snap = snap * 10;
                    System.out.println("3:Try to import again, snapping with " + min_snap + "'snap=" + min_snap + "'");

                } else {
                    System.out.println("Manual cleaning may be needed.");
                }
            }
        }
        return resultSnapThreshold;
    }


    /**
     * Returns the midpoint suggestion that getSnapInfo gives when no snap was used, without
     * checking the topology; bounds 1e-10 and 1e-3 give exponent -7, so 1e-7.
     */
    public double calculateSnapThreshod(Envelope box) {
        double resultSnapThreshold = -1;
        double xmax;
        double ymax;
        double min_snap;
        double max_snap;
        double e1, e2;

        if (Math.abs(box.getMaxX()) > Math.abs(box.getMinX())) {
            xmax = Math.abs(box.getMaxX());
        } else {
            xmax = Math.abs(box.getMinX());
        }
        if (Math.abs(box.getMaxY()) > Math.abs(box.getMinY())) {
            ymax = Math.abs(box.getMaxY());
        } else {
            ymax = Math.abs(box.getMinY());
        }
        if (xmax < ymax) {
            xmax = ymax;
        }
        // double has 52 bits of mantissa, float has 23 bits
        // find number which has only one bit set in mantissa and is >= xmax
        Tuple2<Double, Integer> frexpMin = CentroidProcess.frexp(xmax);
        min_snap = Math.scalb(frexpMin._1(), -52 + frexpMin._2());
        // 取整，不用四舍五入
        min_snap = Math.log10(min_snap);
        if (min_snap < 0) {
            min_snap = (int) min_snap;
        } else {
            min_snap = (int) (min_snap) + 1;
        }
        min_snap = Math.pow(10, min_snap);

        // snap arg is float
        Tuple2<Double, Integer> frexpMax = CentroidProcess.frexp(xmax);
        max_snap = Math.scalb(frexpMax._1(), -23 + frexpMax._2());
        max_snap = Math.log10(max_snap);
        if (max_snap < 0) {
            max_snap = (int) max_snap;
        } else {
            max_snap = (int) (max_snap) + 1;
        }
        max_snap = Math.pow(10, max_snap);
        e1 = Math.log10(min_snap);
        e2 = Math.log10(max_snap);
        e1 = (int) ((e1 + e2) / 2 - 0.5);
        resultSnapThreshold = Math.pow(10, e1);
        return resultSnapThreshold;
    }

    /**
     * Deletes dangling chains. From each node with exactly one line end, it follows the line and
     * continues through nodes that join exactly one other line, stopping at a node with none or
     * several others. The whole chain is deleted when maxlength is negative or its total length is
     * below maxlength. Deletions take the normal path, so at GV_BUILD_AREAS and above they also
     * rebuild nearby areas.
     */
    public void Vect_remove_dangles(double maxlength) throws Exception {
        List<Integer> lineIdList;

        List<Coordinate> points;
        int next_line = 0;
        int tmp_next_line = 0;
        Node plus_node;
        Node minus_node;
        int node;
        int i;
        int lines_removed = 0;
        int dangles_removed = 0;
        // 当前节点连接的线数量
        int lcount;
        int nnodelines;
        int line;
        List<Coordinate> nodeList;
        List<Integer> lineIdList1;
        double length;


        lcount = tmp_next_line = 0;
        next_line = 0;

        // 点坐标列表
        nodeList = new ArrayList<>();
        // Positions are copied first because deletions remove nodes from the map; removed ones are
        // skipped by the null check.
        for (Map.Entry<Coordinate, Node> entry : this.nodeSpatialIndex.entrySet()) {
            Coordinate position = entry.getKey();
            nodeList.add(position);
        }

        for (node = 0; node < nodeList.size(); node++) {
            Node value = nodeSpatialIndex.get(nodeList.get(node));
            if (value == null) {
                continue;
            }
            lineIdList = value.getLineIdList();
            nnodelines = lineIdList.size();
            lcount = 0;
            // When lcount ends at 1, next_line holds the node's only entry.
            for (i = 0; i < nnodelines; i++) {
                line = lineIdList.get(i);

                lcount++;
                next_line = line;
            }

            List<Integer> List1 = new ArrayList<Integer>();


            // 节点孤立的线段
            if ((lcount == 1)) {
                // 沿悬挂线向下查找，直到遇到非单线节点
                while (true) {
                    List1.add(Math.abs(next_line));
                    // A positive id leaves this node from its first point, so the far node is at
                    // its last point; a negative id is the reverse.
                    points = lines.get(Math.abs(next_line)).getPoints();
                    // 获得边的两端
                    plus_node = nodeSpatialIndex.get(points.get(0));
                    minus_node = nodeSpatialIndex.get(points.get(points.size() - 1));
                    // 线的另一端节点
                    Node next_node = (next_line > 0) ? minus_node : plus_node;
                    lineIdList1 = next_node.getLineIdList();
                    nnodelines = lineIdList1.size();
                    lcount = 0;
                    // The line just followed is also listed at the far node and is not counted.
                    for (i = 0; i < nnodelines; i++) {
                        line = lineIdList1.get(i);
                        // 边不是同一个边
                        if (Math.abs(line) == Math.abs(next_line)) {
                            continue;
                        }
                        lcount++;
                        tmp_next_line = line;
                    }
                    // 只有一条边相连
                    if (lcount == 1) {
                        // A node with exactly one other line extends the chain, e.g. dangle a into
                        // a node that also holds b continues with b. With no other line (an
                        // isolated line) or several (a junction), the walk stops there.
                        next_line = tmp_next_line;
                    } else {
                        next_line = 0;
                        break;
                    }
                }

                length = 0.0;
                for (i = 0; i < List1.size(); i++) {
                    List<Coordinate> Points = lines.get(List1.get(i)).getPoints();
                    length += Line.Vect_line_length(Points);
                }

                // A negative maxlength, such as the -1 passed by the elimination methods, removes
                // every dangle whatever its length.
                if ((maxlength < 0) || (length < maxlength)) {
                    for (i = 0; i < List1.size(); i++) {
                        Vect_delete_line(List1.get(i));
                        lines_removed++;
                    }
                    dangles_removed++;
                }
            }

        }// main for loop for dangles search

    }

    /**
     * Natural Integer order; the TreeSets below sort the same way with it.
     */
    public Comparator<Integer> cmp_int = new Comparator<Integer>() {
        @Override
        public int compare(Integer a, Integer b) {
            return Integer.compare(a, b);
        }
    };

    //返回结果：被清除的线段数、被清除的桥数
    public Tuple2<Integer, Integer> Vect_remove_bridges() throws Exception {
        Line Line1;

        // Deletes bridges: lines with no area on either side that connect two parts of the
        // topology. From each such line, it walks the right-turn face starting on the line's
        // reverse; lines met twice on that walk were passed on both sides. If the walk meets the
        // line in reverse before returning to it forward, those lines are deleted. Returns deleted
        // line and bridge counts; areas must be built first.
        int lines_removed = 0;
        int bridges_removed = 0;
        int i;
        int lineId;
        int next_line;
        int current_line;
        int dangle;
        int other_side;
        List<Integer> lineList;

        lineList = new ArrayList<>();

        // 获取所有边界线段
        for (Map.Entry<Integer, Line> entry : this.lines.entrySet()) {
            lineId = entry.getKey();
            Line1 = entry.getValue();
            if (Line1.getState()) {
                lineList.add(lineId);
            }
        }

        for (i = 0; i < lineList.size(); ++i) {
            lineId = lineList.get(i);
            Line1 = lines.get(lineId);
            if ((Line1 == null) || !Line1.getState()) {
                continue;
            }
            // 仅仅处理两边为空的边
            if ((Line1.getLeftAreaId() != 0) || (Line1.getRightAreaId() != 0)) {
                continue;
            }

            // 边的两端是同一个点则跳过
            Node node1 = nodeSpatialIndex.get(Line1.getPoints().get(0));
            Node node2 = nodeSpatialIndex.get(Line1.getPoints().get(Line1.getPoints().size() - 1));
            // A line whose ends share a node cannot connect two separate parts, so it is skipped.
            if (node1.getXyz().equals(node2.getXyz())) {
                continue;
            }

            current_line = -lineId;
            dangle = 0;         // initial assumption
            other_side = 0;

            TreeSet<Integer> CycleTree = new TreeSet<Integer>(cmp_int);
            TreeSet<Integer> BridgeTree = new TreeSet<Integer>(cmp_int);


            // find all lines which might be bridges on each side (nr of vertices)
            while (true) {
                next_line = dig_angle_next_line(this, current_line, PlusHead.GV_RIGHT)._1();
                int abs_line = Math.abs(next_line);
                // A line seen a second time has been walked on both sides, which makes it part of
                // the bridge.
                if (CycleTree.contains(abs_line)) {
                    if (!BridgeTree.contains(abs_line)) {
                        BridgeTree.add(abs_line);
                    }
                } else {
                    CycleTree.add(abs_line);
                }
                // Coming back on the same line means a dead end, so this is a dangle, not a
                // bridge.
                if (Math.abs(next_line) == Math.abs(current_line)) {
                    dangle = 1;
                    break;        // is dangle
                }
                // Reaching -lineId means the walk went round to the line's other side; reaching
                // +lineId closes the walk.
                if (Math.abs(next_line) == lineId) {
                    if (next_line >= 0) { // comes as expected
                        break;
                    } else {
                        other_side = 1;
                    }
                }
                current_line = -next_line;
            }
            // If the walk never reached the line's other side, the line separates nothing, so
            // nothing is deleted.
            if ((dangle != 0) || (other_side != 1)) { // no bridge
                continue;
            }

            // The line itself is met as -lineId and then as +lineId, so it is in BridgeTree and is
            // deleted with the rest.
            Iterator<Integer> iterator = BridgeTree.iterator();
            while (iterator.hasNext()) {
                int bline = iterator.next();
                Vect_delete_line(bline);
            }
            lines_removed += BridgeTree.size();
            bridges_removed++;
        }// main cycle to search for bridges

        if (lines_removed > 0) {
            buildLineSpatiaIndexLocal();
        }
        return new Tuple2<>(lines_removed, bridges_removed);
    }

}
