/*
 * Splits two coordinate lines, or one line against itself, at the points where they meet, and
 * returns the pieces. lineIntersection sorts all segments by their left end and sweeps across
 * them, testing each one against the still-reachable segments of the other line. intersect records
 * each hit as a Break in aBreaks or bBreaks. cutLine then sorts each line's breaks along it and
 * slices its coordinates there. No line is broken at its own first or last vertex, nor where both
 * lines pass through a shared vertex with the same neighbours.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.locationtech.jts.algorithm.RobustLineIntersector;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

import scala.Tuple4;

/**
 * 求两条线（或一条线自身）的交点并在交点处打断。
 * A sweep in x keeps the active segments of each line; each segment entering is intersected with
 * the active segments of the other line (with itself when same is true). The result holds the
 * pieces of A and their count, then the pieces of B and their count; a line that is not broken
 * has count 0, and its pieces put end to end give the whole line.
 */
public class BentleyOttmannAlgorithm {
    /**
     * Distance under which an intersection is replaced by an exact segment end, since vertexIndex
     * compares points exactly.
     */
    private static final double SNAP = 1e-6;

    private final List<Coordinate> aPoints;
    private final List<Coordinate> bPoints;
    private final Envelope aBox;
    private final Envelope bBox;
    private final boolean same;
    private final List<Break> aBreaks = new ArrayList<Break>();
    private final List<Break> bBreaks = new ArrayList<Break>();

    /**
     * Either box may be null, which skips the disjoint-box shortcut; with same true, bPoints is
     * never read.
     */
    public BentleyOttmannAlgorithm(List<Coordinate> aPoints, List<Coordinate> bPoints, Envelope aBox, Envelope bBox, boolean same) {
        this.aPoints = aPoints;
        this.bPoints = bPoints;
        this.aBox = aBox;
        this.bBox = bBox;
        this.same = same;
    }

    //线段
    private static class Seg {
        final int line;
        final int index;
        final Coordinate p0;
        final Coordinate p1;

        Seg(int line, int index, Coordinate p0, Coordinate p1) {
            this.line = line;
            this.index = index;
            this.p0 = p0;
            this.p1 = p1;
        }

        double minX() {
            return Math.min(p0.x, p1.x);
        }

        double maxX() {
            return Math.max(p0.x, p1.x);
        }
    }

    //打断点：所在线段及距线段起点的距离
    private static class Break {
        /**
         * Segment index, or for a break on a vertex the vertex index with along 0, so a vertex
         * break at k sorts after every break inside segment k-1 and before any inside segment k.
         */
        final int seg;
        final double along;
        final Coordinate point;

        Break(int seg, double along, Coordinate point) {
            this.seg = seg;
            this.along = along;
            this.point = point;
        }
    }

    public Tuple4<List<List<Coordinate>>, Integer, List<List<Coordinate>>, Integer> lineIntersection() {
        List<List<Coordinate>> aLines = new ArrayList<List<Coordinate>>();
        List<List<Coordinate>> bLines = new ArrayList<List<Coordinate>>();
        if (aBox != null && bBox != null && !aBox.intersects(bBox)) {
            return new Tuple4<>(aLines, 0, bLines, 0);
        }

        List<Seg> segs = new ArrayList<Seg>();
        addSegs(segs, 0, aPoints);
        if (!same) {
            addSegs(segs, 1, bPoints);
        }
        segs.sort(Comparator.comparingDouble(Seg::minX));

        List<List<Seg>> active = new ArrayList<List<Seg>>();
        active.add(new ArrayList<Seg>());
        active.add(new ArrayList<Seg>());
        RobustLineIntersector intersector = new RobustLineIntersector();
        for (Seg seg : segs) {
            List<Seg> others = same ? active.get(0) : active.get(1 - seg.line);
            Iterator<Seg> iterator = others.iterator();
            while (iterator.hasNext()) {
                Seg other = iterator.next();
                // Later segments start no further left than this one, so an active segment ending
                // left of its start can never meet them and is dropped for good.
                if (other.maxX() < seg.minX()) {
                    iterator.remove();
                    continue;
                }
                // The A segment is always passed first, so intersect files breaks and looks up
                // vertices against the right lines.
                if (seg.line == 0) {
                    intersect(intersector, seg, other);
                } else {
                    intersect(intersector, other, seg);
                }
            }
            // A segment is added only after its own tests, so in same mode it is never intersected
            // with itself.
            active.get(same ? 0 : seg.line).add(seg);
        }

        int naLines = cutLine(aPoints, aBreaks, aLines);
        int nbLines = same ? 0 : cutLine(bPoints, bBreaks, bLines);
        return new Tuple4<>(aLines, naLines, bLines, nbLines);
    }

    /**
     * n points give n-1 segments, segment i running from point i to i+1; fewer than two points
     * give none.
     */
    private static void addSegs(List<Seg> segs, int line, List<Coordinate> points) {
        for (int i = 0; i < points.size() - 1; i++) {
            segs.add(new Seg(line, i, points.get(i), points.get(i + 1)));
        }
    }

    private void intersect(RobustLineIntersector intersector, Seg a, Seg b) {
        if (!Envelope.intersects(a.p0, a.p1, b.p0, b.p1)) {
            return;
        }
        intersector.computeIntersection(a.p0, a.p1, b.p0, b.p1);
        // 相交为1个点，共线重叠时为重叠段的2个端点
        for (int k = 0; k < intersector.getIntersectionNum(); k++) {
            // All four segment ends are snap candidates, so a hit within SNAP of any of them
            // becomes that exact vertex.
            Coordinate point = snap(intersector.getIntersection(k), a.p0, a.p1, b.p0, b.p1);
            List<Coordinate> bLine = same ? aPoints : bPoints;
            int aVertex = vertexIndex(point, a.index, aPoints);
            int bVertex = vertexIndex(point, b.index, bLine);
            // 两线在该顶点前后相同（同向或反向重合），不打断
            if (aVertex >= 0 && bVertex >= 0 && sameNeighbours(aPoints, aVertex, bLine, bVertex)) {
                continue;
            }
            addBreak(aBreaks, aPoints, a.index, aVertex, point);
            addBreak(same ? aBreaks : bBreaks, bLine, b.index, bVertex, point);
        }
    }

    /**
     * Returns a copy of the nearest given vertex closer than SNAP, else a new coordinate with only
     * x and y; a hit 1e-9 from a.p1 comes back as a copy of a.p1.
     */
    private static Coordinate snap(Coordinate point, Coordinate... vertices) {
        Coordinate nearest = null;
        double min = SNAP;
        for (Coordinate vertex : vertices) {
            double distance = vertex.distance(point);
            if (distance < min) {
                min = distance;
                nearest = vertex;
            }
        }
        return nearest != null ? nearest.copy() : new Coordinate(point.x, point.y);
    }

    //交点为线段seg的起点或终点时返回该顶点序号，否则-1
    private static int vertexIndex(Coordinate point, int seg, List<Coordinate> points) {
        if (point.equals2D(points.get(seg))) {
            return seg;
        }
        if (point.equals2D(points.get(seg + 1))) {
            return seg + 1;
        }
        return -1;
    }

    /**
     * If any of the four neighbours is missing, as at an open line's end, the lines count as
     * different and the break is kept.
     */
    private static boolean sameNeighbours(List<Coordinate> a, int aVertex, List<Coordinate> b, int bVertex) {
        Coordinate aPrev = neighbour(a, aVertex, -1);
        Coordinate aNext = neighbour(a, aVertex, 1);
        Coordinate bPrev = neighbour(b, bVertex, -1);
        Coordinate bNext = neighbour(b, bVertex, 1);
        if (aPrev == null || aNext == null || bPrev == null || bNext == null) {
            return false;
        }
        return (aPrev.equals2D(bPrev) && aNext.equals2D(bNext)) || (aPrev.equals2D(bNext) && aNext.equals2D(bPrev));
    }

    //闭合线首尾相接
    private static Coordinate neighbour(List<Coordinate> points, int vertex, int step) {
        int last = points.size() - 1;
        // Closed means at least four points with first equal to last; stepping past either end
        // then wraps beside the other end, so for P0..P4 with P4 equal to P0, before P0 is P3 and
        // after P4 is P1.
        boolean closed = last > 2 && points.get(0).equals2D(points.get(last));
        int index = vertex + step;
        if (closed && index < 0) {
            index = last - 1;
        } else if (closed && index > last) {
            index = 1;
        }
        return index >= 0 && index <= last ? points.get(index) : null;
    }

    private static void addBreak(List<Break> breaks, List<Coordinate> points, int seg, int vertex, Coordinate point) {
        int last = points.size() - 1;
        // 线的起点、终点不打断
        if (vertex == 0 || vertex == last) {
            return;
        }
        if (vertex >= 0) {
            breaks.add(new Break(vertex, 0, point));
        } else {
            breaks.add(new Break(seg, points.get(seg).distance(point), point));
        }
    }

    //按打断点将线切成若干段，返回段数，无打断点时为0
    private static int cutLine(List<Coordinate> points, List<Break> breaks, List<List<Coordinate>> pieces) {
        if (breaks.isEmpty()) {
            return 0;
        }
        breaks.sort(Comparator.comparingInt((Break b) -> b.seg).thenComparingDouble(b -> b.along));
        List<Break> stops = new ArrayList<Break>();
        // Stops are the line start, each break at a point other than the previous stop's, and the
        // line end, so repeated breaks at one point become one stop.
        stops.add(new Break(0, 0, points.get(0)));
        for (Break b : breaks) {
            if (!b.point.equals2D(stops.get(stops.size() - 1).point)) {
                stops.add(b);
            }
        }
        int last = points.size() - 1;
        stops.add(new Break(last, 0, points.get(last)));

        for (int i = 0; i < stops.size() - 1; i++) {
            Break from = stops.get(i);
            Break to = stops.get(i + 1);
            List<Coordinate> piece = new ArrayList<Coordinate>();
            piece.add(from.point);
            // Copies the vertices after from's segment start up to to's segment start, leaving the
            // last vertex to the end stop; points P0..P3 with one break X inside segment 1 give
            // pieces [P0, P1, X] and [X, P2, P3].
            for (int k = from.seg + 1; k <= to.seg && k < last; k++) {
                addPoint(piece, points.get(k));
            }
            addPoint(piece, to.point);
            if (piece.size() > 1) {
                pieces.add(piece);
            }
        }
        return pieces.size();
    }

    private static void addPoint(List<Coordinate> piece, Coordinate point) {
        // Skips a point equal to the last one kept, so a break lying on a vertex does not repeat
        // it.
        if (!point.equals2D(piece.get(piece.size() - 1))) {
            piece.add(point);
        }
    }
}
