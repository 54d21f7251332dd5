/*
 * Finds a point inside a polygon's outer ring and outside its isles. Vect_get_point_in_poly_isl
 * first tries the length-weighted average of the ring's edge midpoints from
 * Vect_find_poly_centroid. If Poly.Vect_point_in_poly rejects that point, it scans a horizontal
 * line, and then a vertical line if needed, and the intersect helpers collect ring and isle
 * crossings into the instance lists. The midpoint of the widest span between paired crossings is
 * checked again before it is returned in a status tuple.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

import scala.Tuple2;
import scala.Tuple3;

/**
 * this class implement the process of finding the centroid of polygon
 */
public class CentroidProcess {

	/**
	 * Parallel lists holding the latest scan's crossings: entry k of each list is one point, and z
	 * is always 0.0. The intersect helpers append to them, and Vect_get_point_in_poly_isl replaces
	 * them before each scan.
	 */
	private List<Double> Intersects_x;
	private List<Double> Intersects_y;
	private List<Double> Intersects_z;

	public CentroidProcess(){
		Intersects_x = new ArrayList<Double>();
		Intersects_y = new ArrayList<Double>();
		Intersects_z = new ArrayList<Double>();
	}

	/**
	 * return a tuple2 value: status,centroid
	 * 	status : 0 success -1 failed
	 */
	private static Tuple2<Integer, Coordinate> Vect_find_poly_centroid(List<Coordinate> points) {
		/* Uses Center-Of-Area Math */
		double len,tot_len=0.0;
		double cent_weight_x=0.0,cent_weight_y=0.0;
		double cent_x,cent_y;
		double xptr1,xptr2;
		double yptr1,yptr2;
		// Each edge adds its midpoint weighted by its length. For the ring
		// (0,0),(2,0),(2,2),(0,2),(0,0) each edge has length 2, the x weights sum to 2*(1+2+1+0)=8
		// and tot_len is 8, which gives (1,1).
		for(int i=1;i<points.size();i++)
		{
			xptr1 = points.get(i-1).getX();
			yptr1 = points.get(i-1).getY();
			xptr2 = points.get(i).getX();
			yptr2 = points.get(i).getY();

			len = Math.hypot((xptr1-xptr2),(yptr1-yptr2));
			cent_weight_x += len * ((xptr1+xptr2)/2.0);
			cent_weight_y += len * ((yptr1+yptr2)/2.0);
			tot_len += len;
		}
		// Fewer than two points, or all points equal, give zero length, so the result is status -1
		// with no coordinate.
		if (tot_len == 0.0){
			return new Tuple2<>(-1,null);
		}
		cent_x = cent_weight_x/tot_len;
		cent_y = cent_weight_y/tot_len;
		return new Tuple2<>(0,new Coordinate(cent_x,cent_y));
	}

	/**
	 * Interpolates the x at which the segment meets the line at Y. Its caller reaches it only when
	 * the segment strictly crosses Y, so the two y values differ. For (0,0)-(4,2) and Y=1 the
	 * slope is 2 and the result is 2.
	 */
	private static double dig_x_intersect(double beg_x, double end_x, double beg_y, double end_y, double Y) {
		double slope;

		/* slope of the line sections */
		if (end_x < beg_x || (end_x == beg_x && end_y < beg_y)) {
			double b_tmp = end_x;
			end_x = beg_x;
			beg_x = b_tmp;
			b_tmp = end_y;
			end_y = beg_y;
			beg_y = b_tmp;
		}
		slope = (end_x - beg_x) / (end_y - beg_y);
		return beg_x + slope * (Y - beg_y);
	}

    /* Checks line segments against the horizontal ray towards +x
      flag if ray touches the point or the lines segment,
      returns number of segment intersections if no special
      case was detected.
    */
    private static int segments_x_ray(double X, double Y, List<Coordinate> Points) {
        // Counts the crossings of the ray from (X,Y) towards +x, or returns -1 as soon as the
        // start lies on a vertex or an edge. An endpoint on the ray counts only when the other end
        // lies below Y. So a vertex shared by edges crossing the line counts once, and a vertex
        // touched from above not at all.
        double x1, y1, x2, y2;
        double x_inter;
        int n_intersects = 0, n;
    	for (n = 1; n < Points.size(); n++) {
            x1 = Points.get(n-1).getX();
            y1 = Points.get(n-1).getY();
    	    x2 = Points.get(n).getX();
            y2 = Points.get(n).getY();

    	    if ((y1 > Y && y2 > Y) ||
    	        (y1 < Y && y2 < Y) ||
    	        (x1 < X && x2 < X))	/* completely left */
    		continue;

    	    // Check for last coordinate == first point == start of ray
    	    if ((x1 == X && y1 == Y) || (x2 == X && y2 == Y))
    		return -1;

    	    // check whether we are on a vertical segment equal to the ray
    	    if (x1 == x2 && x1 == X &&
    	        ((y1 <= Y && y2 >= Y) ||
    	        (y1 >= Y && y2 <= Y)))
    		return -1;

    	    // check for overlayed horizontal line
    	    if (y1 == y2 && y1 == Y) {
    		if ((x1 <= X && x2 >= X) ||
    		    (x1 >= X && x2 <= X))
    		    return -1;
    		continue;
    	    }

    	    // check for touching cases
    	    if ((y1 == Y && y2 > Y) || (y2 == Y && y1 > Y))
    		continue;

    	    if (y1 == Y && y2 < Y) {
    		if (x1 >= X) {
    		    n_intersects++;
    		}
    		continue;
    	    }

    	    if (y2 == Y && y1 < Y) {
    		if (x2 >= X) {
    		    n_intersects++;
    		}
    		continue;
    	    }

    	    // regular cases now: do the segments intersect?
    	    if ((y1 < Y && y2 > Y) || (y1 > Y && y2 < Y)) {

    		// already determined: both x-coords are larger than X:
    		if (x1 >= X && x2 >= X) {
    		    n_intersects++;
    		    continue;
    		}
    		// only one x-coord is larger than X:
    		x_inter = dig_x_intersect(x1, x2, y1, y2, Y);
    		if (x_inter == X) {
    		    return -1;
    		}
    		if (x_inter > X) {
    		    n_intersects++;
    		}
    	    }
    	}
        return n_intersects;
    }
    
    /**
     * True when x lies between a and b, including a and excluding b in either order, and always
     * false when a equals b. Since each edge includes its start and excludes its end, a vertex on
     * the scan line is taken by just one of its two edges.
     */
    private static boolean V__within(double a, double x, double b) {
        return a < b ? (x >= a && x < b) : (x > b && x <= a);
    }

	/**
	 * Collects the intersections of the horizontal line at y with the ring.
	 */
	private int Vect__intersect_y_line_with_poly( List<Coordinate> Points, double y) {
		// For each edge whose y range takes the line, the crossing x is interpolated and appended.
		// For edge (0,0)-(4,2) and y=1, perc is 0.5 and x is 2. The returned 0 carries no count.
		for (int i = 1; i < Points.size(); i++) {
			double a, b, c, d;
			a = Points.get(i-1).getY();
			b = Points.get(i).getY();
			c = Points.get(i-1).getX();
			d = Points.get(i).getX();

			if (V__within(a, y, b)) {
				if (a == b) {
					continue;
				}
				double perc = (y - a) / (b - a);
				double x = perc * (d-c) + c;
				Intersects_x.add(x);
				Intersects_y.add(y);
				Intersects_z.add(0.0);
			}
		}
		return 0;
	}

	/**
	 * Collects the intersections of the vertical line at x with the ring.
	 */
	private int Vect__intersect_x_line_with_poly( List<Coordinate> Points, double x) {
		// The horizontal case with x and y exchanged: the crossing y is stored together with the
		// fixed x.
		for (int i = 1; i < Points.size(); i++) {
			double a, b, c, d;
			a = Points.get(i-1).getX();
			b = Points.get(i).getX();
			c = Points.get(i-1).getY();
			d = Points.get(i).getY();

			if (V__within(a, x, b)) {
				if (a == b) {
					continue;
				}
				double perc = (x - a) / (b - a);
				double y = perc * (d-c) + c;
				Intersects_x.add(x);
				Intersects_y.add(y);
				Intersects_z.add(0.0);
			}
		}
		return 0;
	}

	/**
	 * Splits a nonzero value so that value = mantissa * 2^exponent, with the mantissa keeping the
	 * sign and, for normal numbers, a magnitude in [1,2). For 12.0 this gives (1.5, 3), and zero
	 * gives (0.0, 0).
	 */
	public static Tuple2<Double, Integer> frexp(double value) {
		if (value == 0.0) {
			return new Tuple2<>(0.0, 0);
		}

		// 获取 double 的指数部分
		int exponent = Math.getExponent(value);

		// 获取 double 的尾数部分（mantissa），乘以 2^(-exponent) 标准化到 [1, 2)
		double mantissa = Math.scalb(value, -exponent); // scalb(value, -exponent) 等效于 value / 2^exponent

		return new Tuple2<>(mantissa, exponent);
	}

	/**
	 *  return tuple3: status,x,y
	 */
	public Tuple3<Integer, Double, Double> Vect_get_point_in_poly_isl(
			List<Coordinate> Points,
			List<List<Coordinate>> IPoints) {
		// Returns (0,x,y) for a point inside Points and outside every ring in IPoints, or
		// (-1,NaN,NaN). Edges are taken only between consecutive points, so a closed ring must
		// repeat its first point at the end.
		double hi_x, lo_x, hi_y, lo_y, cent_x, cent_y;
		int	point_in_isles = 0;
		int  i,j,n_isles=IPoints.size();

		/* Not enough vertices for closed ring; e.g., have centroid */
		if (Points.size() < 3) {
			// One or two points form no ring, so the first point is returned as a success; an
			// empty list fails.
			if (Points.size() > 0) {
				return new Tuple3<>(0,Points.get(0).getX(),Points.get(0).getY());
			} else {
				return new Tuple3<>(-1,Double.NaN,Double.NaN);
			}
		}
		Tuple2<Integer, Coordinate> centroid = Vect_find_poly_centroid(Points);
		if (centroid._1() < 0) {
			return new Tuple3<>(-1,Double.NaN,Double.NaN);
		}
		cent_x = centroid._2().getX();
		cent_y = centroid._2().getY();

		// The centroid is accepted only when the ring test returns 1 and every isle test returns
		// less than 1.
		if (Poly.Vect_point_in_poly(cent_x, cent_y, Points) == 1) {
			for (i = 0; i < n_isles; i++) {
				if (Poly.Vect_point_in_poly(cent_x, cent_y, IPoints.get(i)) >= 1) {
					point_in_isles = 1;
					break;
				}
			}
			if (point_in_isles == 0) {
				return new Tuple3<>(0,cent_x,cent_y);
			}
		}

		/* Attempt to find point within polygon boundary by scanning
		 * along horizontal lines centered vertically between the minimum
		 * and maximum y range, and along vertical lines centered
		 * horizontally between the minimum and maximum x range */

		hi_y = cent_y - 1.0;
		// The bounds start on the wrong side of the centroid, so the break test stays false until
		// each of the four has been set from a vertex on its own side.
		lo_y = cent_y + 1.0;
		hi_x = cent_x - 1.0;
		lo_x = cent_x + 1.0;
		for (i = 0; i < Points.size(); i++) {
			if (lo_y < cent_y && hi_y >= cent_y && lo_x < cent_x && hi_x >= cent_x) {
				break;
			}
			if (Points.get(i).getY() < cent_y) {
				lo_y = Points.get(i).getY();
			}
			if (Points.get(i).getY() >= cent_y) {
				hi_y = Points.get(i).getY();
			}
			if (Points.get(i).getX() < cent_x) {
				lo_x = Points.get(i).getX();
			}
			if (Points.get(i).getX() >= cent_x) {
				hi_x = Points.get(i).getX();
			}
		}

		// Narrows each bound to the nearest ring vertex on its side, and the isle loop below does
		// the same. Once both y bounds come from vertices, no vertex y lies strictly between them,
		// so the midway scan line meets no vertex.
		for (i = 0; i < Points.size(); i++) {
			if (Points.get(i).getY() < cent_y && cent_y - Points.get(i).getY() < cent_y - lo_y) {
				lo_y = Points.get(i).getY();
			}
			if (Points.get(i).getY() >= cent_y && Points.get(i).getY() - cent_y < hi_y - cent_y) {
				hi_y = Points.get(i).getY();
			}
			if (Points.get(i).getX() < cent_x && cent_x - Points.get(i).getX() < cent_x - lo_x) {
				lo_x = Points.get(i).getX();
			}
			if (Points.get(i).getX() >= cent_x && Points.get(i).getX() - cent_x < hi_x - cent_x) {
				hi_x = Points.get(i).getX();
			}
		}

		for (i = 0; i < n_isles; i++) {
			for (j = 0; j < IPoints.get(i).size(); j++) {
				if (IPoints.get(i).get(j).getY() < cent_y && cent_y - IPoints.get(i).get(j).getY() < cent_y - lo_y) {
					lo_y = IPoints.get(i).get(j).getY();
				}
				if (IPoints.get(i).get(j).getY() >= cent_y && IPoints.get(i).get(j).getY() - cent_y < hi_y - cent_y) {
					hi_y = IPoints.get(i).get(j).getY();
				}
				if (IPoints.get(i).get(j).getX() < cent_x && cent_x - IPoints.get(i).get(j).getX() < cent_x - lo_x) {
					lo_x = IPoints.get(i).get(j).getX();
				}
				if (IPoints.get(i).get(j).getX() >= cent_x && IPoints.get(i).get(j).getX() - cent_x < hi_x - cent_x) {
					hi_x = IPoints.get(i).get(j).getX();
				}
			}
		}

		if (lo_y == hi_y) {
			return new Tuple3<>(-1,Double.NaN,Double.NaN);
		}
		/* Scan horizontally */
		double att_x,att_y;
		double dmax,fa,fb;
		double max;
		int maxpos, exp;
		att_y = (hi_y + lo_y) / 2.0;
		Intersects_x = new ArrayList<Double>();
		Intersects_y = new ArrayList<Double>();
		Intersects_z = new ArrayList<Double>();

		Vect__intersect_y_line_with_poly(Points, att_y);
		for (i = 0; i < n_isles; i++) {
			if (0 > Vect__intersect_y_line_with_poly(IPoints.get(i), att_y)) {
				return new Tuple3<>(-1,Double.NaN,Double.NaN);
			}
		}
		if (Intersects_x.size() < 2) {
			return new Tuple3<>(-1,Double.NaN,Double.NaN);
		}
		// After sorting, crossings pair up as (0,1), (2,3) and so on. With ring and isles taken
		// together, each pair bounds a stretch inside the polygon and outside the isles, and the
		// widest stretch is kept.
		Intersects_x.sort(Double::compareTo);
		/* Now look for the largest interval */
		max = 0.0;
		maxpos = 0;
		double diff;
		for (i = 0; i < Intersects_x.size(); i += 2) {
			diff = Intersects_x.get(i + 1) - Intersects_x.get(i);
			if (diff > max) {
				max = diff;
				maxpos = i;
			}
		}

		// The tolerance dmax is the larger endpoint magnitude scaled by 2^-42. For endpoints 3 and
		// 5, frexp(5) is (1.25, 2), so dmax is 1.25*2^-40, about 1.1e-12; a width of 2 passes and
		// att_x becomes 4.
		fa = Math.abs(Intersects_x.get(maxpos));
		fb = Math.abs(Intersects_x.get(maxpos + 1));
		if (fa > fb) {
			Tuple2<Double, Integer> frexp = frexp(fa);
			dmax = frexp._1();
			exp = frexp._2();
		} else {
			Tuple2<Double, Integer> frexp = frexp(fb);
			dmax = frexp._1();
			exp = frexp._2();
		}
		exp = exp - 42;
		dmax = Math.scalb(dmax, exp);

		if (max > dmax) {
			att_x = (Intersects_x.get(maxpos) + Intersects_x.get(maxpos + 1)) / 2.0;
		} else {
			if (lo_x == hi_x) {
				return new Tuple3<>(-1,Double.NaN,Double.NaN);
			}
			att_x = (hi_x + lo_x) / 2.0;
			Intersects_x = new ArrayList<Double>();
			Intersects_y = new ArrayList<Double>();
			Intersects_z = new ArrayList<Double>();

			Vect__intersect_x_line_with_poly(Points, att_x);
			for (i = 0; i < n_isles; i++) {
				if (0 > Vect__intersect_x_line_with_poly(IPoints.get(i), att_x)) {
					return new Tuple3<>(-1,Double.NaN,Double.NaN);
				}
			}
			if (Intersects_x.size() < 2) {
				return new Tuple3<>(-1,Double.NaN,Double.NaN);
			}
			Intersects_y.sort(Double::compareTo);
			max = 0.0;
			maxpos = 0;
			// A span that is too narrow falls back to a vertical line midway between lo_x and
			// hi_x. Intersects_x.size() serves as the bound because every crossing adds one entry
			// to each list.
			for (i = 0; i < Intersects_x.size(); i += 2) {
				diff = Intersects_y.get(i + 1) - Intersects_y.get(i);
				if (diff > max) {
					max = diff;
					maxpos = i;
				}
			}
			fa = Math.abs(Intersects_y.get(maxpos));
			fb = Math.abs(Intersects_y.get(maxpos + 1));
			if (fa > fb) {
				Tuple2<Double, Integer> frexp = frexp(fa);
				dmax = frexp._1();
				exp = frexp._2();
			} else {
				Tuple2<Double, Integer> frexp = frexp(fb);
				dmax = frexp._1();
				exp = frexp._2();
			}
			exp = exp - 42;
			dmax = Math.scalb(dmax, exp);
			if (max > dmax) {
				att_y = (Intersects_y.get(maxpos) + Intersects_y.get(maxpos + 1)) / 2.0;
			} else {
				return new Tuple3<>(-1,Double.NaN,Double.NaN);
			}
		}
		/* att_x,att_y is the alternate point, let's make sure it's */
		/*  within both polygon and outside isles */
		cent_x = att_x;
		cent_y = att_y;
		point_in_isles = 0;
		// The new point is checked as the centroid was: a result of 2 fails at once, 1 goes on to
		// the isle test, and anything else falls to the final failure.
		int ret = Poly.Vect_point_in_poly(cent_x, cent_y, Points);
		if (ret == 2) {
			return new Tuple3<>(-1,Double.NaN,Double.NaN);
		} else if (ret == 1) {
			for (i = 0; i < n_isles; i++) {
				if (Poly.Vect_point_in_poly(cent_x, cent_y, IPoints.get(i)) >= 1) {
					point_in_isles = 1;
					break;
				}
			}
			if (point_in_isles == 0) {
				return new Tuple3<>(0,att_x,att_y);
			}
		}
		return new Tuple3<>(-1,Double.NaN,Double.NaN);
	}
}
