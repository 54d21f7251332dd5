/*
 * Finds the direction in radians at each end of a polyline. Both angle methods first call
 * checkLineDegenerate and return -9 for a single point or all-repeated points. They then step
 * inward past points within thresh of the end point and take atan2 toward the point where they
 * stop. d_atan2 maps a zero vector to 0.
 */
package com.brabedor.igis.operators.util;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

public class Angle {
	
	public static double d_atan2(double y, double x) {
		if(y == 0 && x == 0)
			return 0;
		else
			return Math.atan2(y, x);
	}
	
	public static int checkLineDegenerate(List<Coordinate> points) {
		int n_points = points.size();
		//linedegenerate = 1 point;
		//linedegenerate = 2 ident points;
		//linedegenerate = 0 normal;
		
		if(n_points == 1) {
			//< 2 distinct points 
			return 1;
		}
		
		int ident = 1;
		// Only neighbouring points are compared, so an empty list also keeps ident at 1 and
		// returns 2.
		for(int i = 1; i < n_points; i++) {
			if(!(points.get(i).getX() == points.get(i-1).getX() && points.get(i).getY() == points.get(i-1).getY())) {
				//< at least two distinct points 
				ident = 0;
				break;
			}
		}
		
		if(ident==1) {
			//< all points identical
			return 2;
		} else {
			return 0;
		}
		
	}
	
	public static float calculateBeginAngle(List<Coordinate> points, double thresh) {
		if (checkLineDegenerate(points) > 0) {
			// -9 is outside the [-pi, pi] range of atan2, so it marks a degenerate line.
			return -9.0F;
		}
		
		int n_points = points.size();
		
		double last_x = points.get(0).getX();
		double last_y = points.get(0).getY();
		double xptr = points.get(1).getX();
		double yptr = points.get(1).getY();
		int short_line = 1;
		
		if (n_points != 2) {
			// Only points 1 to n-2 are tested. For example, (0,0),(0.5,0),(0,2),(5,5) with thresh
			// 1 passes (0.5,0), stops at (0,2) and gives atan2(2,0) = pi/2. If none of these
			// points exceeds thresh, point 1 sets the angle.
			for(int i = 1; i < n_points - 1; i++) {
				if (thresh < Math.abs(xptr - last_x) ||
						thresh < Math.abs(yptr - last_y)) {
					short_line = 0;
					break;
				}
				xptr = points.get(i+1).getX();
				yptr = points.get(i+1).getY();
			}
		}
		if (short_line == 1) {
			return (float) d_atan2(points.get(1).getY() - last_y, points.get(1).getX() - last_x);
		} else {
			return (float) d_atan2(yptr - last_y, xptr - last_x);
		}
		
	}
	
	public static float calculateEndAngle(List<Coordinate> points, double thresh) {
		int short_line = 1;
		int n_points = points.size();
		
		if (checkLineDegenerate(points) > 0)
			return -9.0F;
		
		double last_x = points.get(n_points-1).getX();
		double last_y = points.get(n_points-1).getY();
		double xptr = points.get(n_points-2).getX();
		double yptr = points.get(n_points-2).getY();
		
		
		if (n_points != 2) {
			for(int i = n_points - 2; i > 0; i--) {
				if (thresh < Math.abs(xptr - last_x) ||
						thresh < Math.abs(yptr - last_y)) {
					short_line = 0;
					break;
				}
				xptr = points.get(i-1).getX();
				yptr = points.get(i-1).getY();
			}
		}
		
		if (short_line == 1) {
			return (float) d_atan2(points.get(n_points-2).getY() - last_y, points.get(n_points-2).getX() - last_x);
		} else {
			return (float) d_atan2(yptr - last_y, xptr - last_x);
		}
		
		
	}
}
