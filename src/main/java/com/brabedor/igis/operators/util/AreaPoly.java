/*
 * Computes polygon area either on an ellipsoid, from longitude and latitude in degrees, or in the
 * plane, from x and y. The static block fills the series coefficients used by Q and Qbar, sets Qp
 * = Q(pi/2) and derives E from Qp and AE. G_ellipsoid_polygon_area sums one term per edge from
 * these values, and G_area_of_polygon chooses between the two methods.
 */
package com.brabedor.igis.operators.util;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

public class AreaPoly {
	private static final double semiMajor = 6378137.0;	/* Equatorial Radius */
    private static final double e2 = 0.006694385;	/* Ellipsoid eccentricity squared */

    private static final double M_PI_2 = Math.PI / 2.0;
    private static final double M_PI = Math.PI;
    private static final double TWOPI = 2 * M_PI;
  
    private static final double QA;
    private static final double QB;
    private static final double QC;
    private static final double QbarA;
    private static final double QbarB;
    private static final double QbarC;
    private static final double QbarD;
    private static final double AE;
    private static final double Qp;
    private static double E;
	
    static {	
		double e4 = 4.4814790528224995e-05; // e2 * e2
		double e6 = e4 * e2;
		AE = 4.0408299780857234E13; // semiMajor^2 * (1 - e2)
		QA = 0.004462923333333333;
		QB = 0.6 * e4;
		QC = 0.5714285714285714 * e6;
		QbarA = -1.0044629233333333 - 0.6 * e4 - 0.5714285714285714 * e6;
		QbarB = 0.001487641111111111 + 0.4 * e4 + 0.5714285714285714 * e6;
		QbarC = -0.12 * e4 - 0.34285714285714286 * e6;
		QbarD = 0.08163265306122448 * e6;
		Qp = Q(M_PI_2);
		double ee = (4 * M_PI * Qp * AE); // Total ellipsoidal surface
		if(ee < 0) 
			E =  -ee;
		else
			E = ee;
    }
	
    static double Q(double x)
    {
	double sinx = Math.sin(x);
	double sinx2 = sinx * sinx;
        return sinx * (1 + sinx2 * (QA + sinx2 * (QB + sinx2 * QC)));
    }

    static double Qbar(double x)
    {
	double cosx = Math.cos(x);
	double cosx2 = cosx * cosx;
        return cosx * (QbarA + cosx2 * (QbarB + cosx2 * (QbarC + cosx2 * QbarD)));
    }

    public static double G_ellipsoid_polygon_area(List<Coordinate> xy)
    {
    	int point;
    	double x1, x2, y1, y2;
    	double Qbar1, Qbar2;
    	double area = 0.0;
    	double thresh = 1.0e-6;

    	// Starting from the last vertex pairs it with the first, so every edge, including the
    	// closing one, is visited whether or not the ring repeats its first point. An empty list
    	// throws here.
    	x2 = Math.toRadians(xy.get(xy.size() - 1).getX());
    	y2 = Math.toRadians(xy.get(xy.size() - 1).getY());
    	Qbar2 = Qbar(y2);

    	for (point = 0; point < xy.size(); point++) {
    		x1 = x2;
    		y1 = y2;
    		Qbar1 = Qbar2;

    		x2 = Math.toRadians(xy.get(point).getX());
    		y2 = Math.toRadians(xy.get(point).getY());

    		Qbar2 = Qbar(y2);

    		// Shifts one longitude by 2pi until the edge spans at most pi, so edges across the
    		// antimeridian take the short way. For example, x1 = 179 deg and x2 = -179 deg give x2
    		// = 181 deg and dx = 2 deg.
    		if (x1 > x2) {
    			while (x1 - x2 > M_PI) {
    				x2 += TWOPI;
    			}
    		} else if (x2 > x1) {
    			while (x2 - x1 > M_PI) {
    				x1 += TWOPI;
    			}
    		}
    		
    		double dx = x2 - x1;
    		double dy = y2 - y1;

    		// When the two latitudes are within thresh radians, the Qbar difference quotient would
    		// divide by a near-zero dy, so Q at the mid latitude is used instead.
    		if(Math.abs(dy) > thresh)
    			area += dx * (Qp - (Qbar2 - Qbar1) / dy);
    		else
    			area += dx * (Qp - Q((y1 + y2) / 2.0));
    	}

    	area *= AE;

    	if (area < 0.0) {
    		area = -area;
    	}

    	if (area > E) {
    		area = E;
    	}	

    	// A ring splits the closed surface into two regions, and the smaller one is returned, so
    	// the result never exceeds E / 2.
    	if(area > E / 2.0) {
    		area = E - area;
    	}

    	return area;
    }

    public static double G_planimetric_polygon_area(List<Coordinate> xy)
    {
    	int point;
    	double x1, x2, y1, y2;
    	double area = 0.0;

    	x2 = xy.get(xy.size() - 1).getX();
    	y2 = xy.get(xy.size() - 1).getY();

    	for (point = 0; point < xy.size(); point++) {
    		x1 = x2;
    		y1 = y2;

    		x2 = xy.get(point).getX();
    		y2 = xy.get(point).getY();

    		// Trapezoid sum. For the unit square (0,0),(1,0),(1,1),(0,1), only the edge
    		// (1,1)->(0,1) contributes, giving -2; halving gives -1 and the sign flip gives 1. The
    		// sign before the flip depends on winding.
    		area += (y2 + y1) * (x2 - x1);
    	}
    	area /= 2.0;

    	/* Make sure that the area is positive */
    	if (area < 0.0) {
    		area = -area;
    	}

    	return area;
    }
      
    public static double G_area_of_polygon(List<Coordinate> xy, boolean projection)
    {
    	double area;

    	// A false projection means geographic degrees and uses the ellipsoid; a true one uses
    	// plane coordinates.
    	if (!projection) {
    		area = G_ellipsoid_polygon_area(xy);
    	} else {
    		area = 1.0 * G_planimetric_polygon_area(xy);
    	}
    	return area;
    }
}
