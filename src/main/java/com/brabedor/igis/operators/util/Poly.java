/*
 * Tests whether a point lies inside, outside or on the boundary of polylines and areas by casting
 * a horizontal ray to the right. segments_x_ray counts the ray's crossings with one polyline and
 * returns -1 as soon as the point lies on it. The point-in callers turn an odd count into 1, an
 * even count into 0, and -1 into 2. The area and isle variants first reject points outside the
 * given envelope, then add up crossings over every boundary line they reference.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

import scala.Tuple3;

public class Poly {
    /**
     * Returns the x where the segment meets the horizontal line y = Y. Callers pass only segments
     * that cross Y strictly, so end_y never equals beg_y. Example: (0,0)-(4,2) with Y=1 gives
     * slope 4/2=2 and x = 0 + 2*1 = 2.
     */
    public static double dig_x_intersect(double beg_x, double end_x, double beg_y, double end_y, double Y) {
        // Putting the endpoints in a fixed order gives the same floating-point result whichever
        // way round the segment is stored.
        if (end_x < beg_x || (end_x == beg_x && end_y < beg_y)) {
            double b = end_x;
            end_x = beg_x;
            beg_x = b;

            b = end_y;
            end_y = beg_y;
            beg_y = b;
        }
        double b = (end_x - beg_x) / (end_y - beg_y);
        return beg_x + b * (Y - beg_y);
    }

    // 统计从点(X,Y)向右的水平射线与折线的交点个数，点在线上时返回-1
    public static int segments_x_ray(double X, double Y, List<Coordinate> Points) {
        int n_intersects = 0;
        for (int n = 1; n < Points.size(); n++) {
            double x1 = Points.get(n - 1).getX();
            double y1 = Points.get(n - 1).getY();
            double x2 = Points.get(n).getX();
            double y2 = Points.get(n).getY();

            // Segments wholly above, wholly below or wholly left of the point cannot meet the
            // rightward ray.
            if ((y1 > Y && y2 > Y) || (y1 < Y && y2 < Y) || (x1 < X && x2 < X)) {
                continue;
            }

            //overlaps
            if (((x1 == X) && (y1 == Y)) || ((x2 == X) && (y2 == Y))) {
                return -1;
            }

            // vertical segment
            if ((x1 == x2) && (x1 == X)) {

                if (((y1 <= Y) && (y2 >= Y)) || ((y1 >= Y) && (y2 <= Y))) {
                    return -1;
                }
            }

            // horizontal segment
            else if ((y1 == y2) && (y1 == Y)) {

                if (((x1 <= X) && (x2 >= X)) || ((x1 >= X) && (x2 <= X))) {
                    return -1;
                }
            } else if (((y1 == Y) && (y2 > Y)) ||
                    ((y2 == Y) && (y1 > Y))) {
                continue;
            } else {
                if ((y1 == Y) && (y2 < Y)) {
                    if (x1 >= X) {
                        n_intersects++;
                    }
                } else if ((y2 == Y) && (y1 < Y)) {
                    if (x2 >= X) {
                        n_intersects++;
                    }
                } else if (((y1 < Y) && (y2 > Y)) ||
                        ((y1 > Y) && (y2 < Y))) {

                    // With both ends at or right of X, the crossing must lie on the ray, so no
                    // interpolation is needed.
                    if ((x1 >= X) && (x2 >= X)) {
                        n_intersects++;
                    } else {
                        double x_inter = dig_x_intersect(x1, x2, y1, y2, Y);
                        // An exact hit at X means the point lies on this segment.
                        if (x_inter == X) {
                            return -1;
                        }
                        if (x_inter > X) {
                            n_intersects++;
                        }
                    }
                }
            }
        }
        return n_intersects;
    }

    /**
     * Returns 0 outside, 1 inside, 2 on a boundary line. A point outside box returns 0 without
     * reading any line.
     */
    public static int Vect_point_in_area_outer_ring(double X, double Y, PlusHead plus, int area, Envelope box) {
        Area Area1 = plus.getAreas().get(area);
        if ((X < box.getMinX()) || (X > box.getMaxX()) ||
                (Y > box.getMaxY()) || (Y < box.getMinY())) {
            return 0;
        }
        int n_intersects = 0;
        for (int i = 0; i < Area1.getLines().size(); i++) {
            // Entries may be negative, so abs turns them into an index into plus.getLines().
            int line = Math.abs(Area1.getLines().get(i));
            List<Coordinate> Points = plus.getLines().get(line).getPoints();
            int inter = segments_x_ray(X, Y, Points);
            if (inter == -1) {
                return 2;
            } else {
                n_intersects += inter;
            }
        }
        // Odd parity means inside. For example, 3 crossings gives 1.
        return n_intersects & 1;
    }


    /**
     * Gathers the outer ring and each isle's coordinates. Returns (-1, NaN, NaN) if any of them is
     * null or empty; otherwise returns the CentroidProcess result for the ring with its isles.
     */
    public static Tuple3<Integer, Double, Double> Vect_get_point_in_area(int area, PlusHead plus) throws Exception {

        Area areaD = plus.getAreas().get(area);
        int n_isles = areaD.getIsles().size();
        List<Coordinate> Points = Area.Vect_get_area_points(area, plus);
        if (Points == null || Points.size() == 0) {
            return new Tuple3<>(-1, Double.NaN, Double.NaN);
        }
        List<List<Coordinate>> IPoints = new ArrayList<>();
        for (int i = 0; i < n_isles; i++) {
            List<Coordinate> coordinates = Area.Vect_get_isle_points(areaD.getIsles().get(i), plus);
            if (coordinates == null || coordinates.size() == 0) {
                return new Tuple3<>(-1, Double.NaN, Double.NaN);
            } else {
                IPoints.add(coordinates);
            }
        }
        return new CentroidProcess().Vect_get_point_in_poly_isl(Points, IPoints);
    }


    /**
     * Same test as the outer-ring variant, but over the isle's lines.
     */
    public static int Vect_point_in_island(double X, double Y, PlusHead plus, int isle, Envelope box) {

        Isle Isle1 = plus.getIsles().get(isle);
        if ((X < box.getMinX()) || (X > box.getMaxX()) ||
                (Y > box.getMaxY()) || (Y < box.getMinY())) {
            return 0;
        }
        int n_intersects = 0;
        for (int i = 0; i < Isle1.getLines().size(); i++) {
            int line = Math.abs(Isle1.getLines().get(i));
            List<Coordinate> Points = plus.getLines().get(line).getPoints();
            int inter = segments_x_ray(X, Y, Points);
            if (inter == -1) {
                return 2;
            } else {
                n_intersects += inter;
            }
        }
        return n_intersects & 1;
    }

    /**
     * Checks a single polyline with no envelope pre-check. Returns 2 on the boundary, otherwise
     * the crossing parity.
     */
    public static int Vect_point_in_poly(double X, double Y, List<Coordinate> Points) {
        int n_intersects = segments_x_ray(X, Y, Points);
        if (n_intersects == -1) {
            return 2;
        } else {
            return n_intersects & 1;
        }
    }

}
