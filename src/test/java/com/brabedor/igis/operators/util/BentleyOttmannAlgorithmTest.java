/*
 * Checks how BentleyOttmannAlgorithm.lineIntersection cuts two coordinate lists where they meet,
 * reading its four results as the pieces and a count for the first line, then the pieces and a
 * count for the second. cut passes two different lines, each with its box from
 * Line.calculateLineBox, and false as the last flag. selfCut passes one line as both inputs with
 * true, expects the fourth result to be 0 and returns the second. assertPieces checks that the
 * pieces, joined in order, give back the whole line with each joining vertex present only once.
 */
package com.brabedor.igis.operators.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;

import scala.Tuple4;

class BentleyOttmannAlgorithmTest {
    /**
     * Reads the arguments as x, y pairs, so line(0, 0, 10, 10) gives (0,0) then (10,10); an odd
     * count ends by reading past the array.
     */
    private static List<Coordinate> line(double... xy) {
        List<Coordinate> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Coordinate(xy[i], xy[i + 1]));
        }
        return points;
    }

    private static Tuple4<List<List<Coordinate>>, Integer, List<List<Coordinate>>, Integer> cut(List<Coordinate> a, List<Coordinate> b) {
        return new BentleyOttmannAlgorithm(a, b, Line.calculateLineBox(a), Line.calculateLineBox(b), false).lineIntersection();
    }

    private static int selfCut(List<Coordinate> a) {
        Tuple4<List<List<Coordinate>>, Integer, List<List<Coordinate>>, Integer> result =
                new BentleyOttmannAlgorithm(a, a, Line.calculateLineBox(a), Line.calculateLineBox(a), true).lineIntersection();
        assertEquals(0, result._4());
        return result._2();
    }

    /** The pieces put end to end give the whole line. */
    private static void assertPieces(List<Coordinate> whole, List<List<Coordinate>> pieces, int count) {
        assertEquals(count, pieces.size());
        // Each later piece must begin where the joined list ends, and its first point is skipped
        // so the shared vertex is kept once: [(0,0),(5,5)] and [(5,5),(10,10)] join to
        // (0,0),(5,5),(10,10).
        List<Coordinate> joined = new ArrayList<>(pieces.get(0));
        for (List<Coordinate> piece : pieces.subList(1, pieces.size())) {
            assertEquals(joined.get(joined.size() - 1), piece.get(0));
            joined.addAll(piece.subList(1, piece.size()));
        }
        assertEquals(whole, joined);
    }

    @Test
    void linesCrossingInTheirMiddlesBreakIntoTwoPiecesEach() {
        var result = cut(line(0, 0, 10, 10), line(0, 10, 10, 0));

        // The diagonals cross at (5,5), and the first piece must run from the line's own start, so
        // pieces come back in line order.
        assertEquals(line(0, 0, 5, 5), result._1().get(0));
        assertPieces(line(0, 0, 5, 5, 10, 10), result._1(), 2);
        assertPieces(line(0, 10, 5, 5, 10, 0), result._3(), 2);
        assertEquals(2, result._2());
        assertEquals(2, result._4());
    }

    @Test
    void endsBreakOnlyTheOtherLine() {
        // (10,0) is an end of both lines, so touching only at an end adds nothing to either count.
        var ends = cut(line(0, 0, 10, 0), line(10, 0, 10, 10));
        assertEquals(0, ends._2());
        assertEquals(0, ends._4());

        // The end (5,0) of the first line lies inside the segment (0,0)-(10,0) of the second, so
        // only the second is split, at a new point (5,0).
        var tee = cut(line(5, 0, 5, 10), line(0, 0, 10, 0, 20, 0));
        assertEquals(0, tee._2());
        assertPieces(line(0, 0, 5, 0, 10, 0, 20, 0), tee._3(), 2);

        var apart = cut(line(0, 0, 1, 1), line(5, 5, 6, 5));
        assertEquals(0, apart._2());
        assertEquals(0, apart._4());
    }

    @Test
    void sharedRunBreaksOnlyWhereTheLinesPart() {
        // The lines run over the same path from (0,0) to (20,0) in opposite directions.
        var result = cut(line(0, -10, 0, 0, 10, 0, 20, 0, 20, -10), line(20, 10, 20, 0, 10, 0, 0, 0, 0, 10));

        assertPieces(line(0, -10, 0, 0, 10, 0, 20, 0, 20, -10), result._1(), 3);
        // The middle piece keeps the inner vertex (10,0): the lines are cut only at (0,0) and
        // (20,0), where they part.
        assertEquals(line(0, 0, 10, 0, 20, 0), result._1().get(1));
        assertPieces(line(20, 10, 20, 0, 10, 0, 0, 0, 0, 10), result._3(), 3);
    }

    @Test
    void crossingNextToAVertexTakesTheVertex() {
        // The vertical line misses the vertex (10,0) by 1e-9; the joined pieces must equal the
        // line with no added point, so the cut falls on that vertex.
        var result = cut(line(0, 0, 10, 0, 20, 0), line(10 + 1e-9, -5, 10 + 1e-9, 5));

        assertPieces(line(0, 0, 10, 0, 20, 0), result._1(), 2);
        assertEquals(new Coordinate(10, 0), result._3().get(0).get(1));
    }

    @Test
    void selfCrossingIsFoundAndASimpleRingIsNot() {
        // In this bow tie, segments (0,0)-(10,10) and (10,0)-(0,10) cross at (5,5).
        assertTrue(selfCut(line(0, 0, 10, 10, 10, 0, 0, 10)) > 0);
        // The last segment, from (10,10) to (5,-5), crosses the first segment at about (6.67,0).
        assertTrue(selfCut(line(0, 0, 10, 0, 10, 10, 5, -5)) > 0);
        // A closed square meets itself only where its first and last points coincide, which is not
        // counted.
        assertEquals(0, selfCut(line(0, 0, 0, 10, 10, 10, 10, 0, 0, 0)));
        assertEquals(0, selfCut(line(0, 0, 0, 10, 10, 10, 10, 0)));
    }
}
