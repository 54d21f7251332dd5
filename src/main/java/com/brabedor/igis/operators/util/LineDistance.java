/*
 * Finds the closest point on a segment to a given point, returning the squared distance, that foot
 * point, its distance from the segment start, and a flag for where the projection fell.
 */
package com.brabedor.igis.operators.util;

import scala.Tuple6;

public class LineDistance {
	private static final double tolerance = 1e-9;

	private static boolean ZERO(double x) {
		// 判断数字是不是绝对值极小的数
		return ((x) < tolerance && (x) > -tolerance);
	}

	/**
	 * 1个点和1个线段，计算点到线段的2D垂足和距离的平方（3D也可以）
	 * 返回6个元素，分属2个类型：double 和 int。double类型：距离的平方，垂足的x，y，z，以及垂足距首点的距离pdist
	 * int类型：状态数据（0：线内，-1：首点外，+1：尾点外）
	 * 
	 * 注意，返回的第一个元素是距离的平方
	 * 即：double Vect_points_distance ( x, y, z, px, py, pz, with_z )
	 * 的平方。
	 */
	public static Tuple6<Double, Double, Double, Double, Double, Integer> dig_distance2_point_to_line(double x,
			double y, double z, double x1, double y1, double z1, double x2, double y2, double z2, int with_z) {
		double dx, dy, dz;
		double a, b, t;
		double px = 0, py = 0, pz = 0;
		double dpx, dpy, dpz;
		double pdist;
		int st = 0;

		// A with_z of 0 zeroes every z, reducing the formula to 2D.
		if (with_z == 0) {
			z = z1 = z2 = 0.0;
		}
		dx = x2 - x1;
		dy = y2 - y1;
		dz = z2 - z1;
		// A segment whose extent is under 1e-9 on every axis is treated as the single point
		// x1,y1,z1.
		if (ZERO(dx) && ZERO(dy) && ZERO(dz)) {
			// 如果这条线不能计算方向向量（一个点或者是连接的节点是同一个点）
			dx = x1 - x;
			dy = y1 - y;
			dz = z1 - z;
			px = x1;
			py = y1;
			pz = z1;
		} else {
			// a=(x2-x1).(x2-x1) dot product
			// b=(x-x1).(x2-x1) dot product
			// t=b/a factor
			a = dx * dx + dy * dy + dz * dz;
			b = dx * (x - x1) + dy * (y - y1) + dz * (z - z1);
			// t is the projection along the segment, clamped to [0,1]: point (3,1) on (0,0)-(2,0)
			// gives t=1.5, foot (2,0), st=1, squared distance 2 and pdist 2; a t of exactly 0 or 1
			// leaves st at 0.
			t = b / a;
			if (t <= 0.0) {
				if (t < 0.0) {
					st = -1;
				}
				px = x1;
				py = y1;
				pz = z1;
			} else if (t >= 1.0) {
				if (t > 1.0) {
					st = 1;
				}
				px = x2;
				py = y2;
				pz = z2;
			} else {
				px = t * dx + x1;
				py = t * dy + y1;
				pz = t * dz + z1;
			}
			dx = px - x;
			dy = py - y;
			dz = pz - z;
		}
		dpx = px - x1;
		dpy = py - y1;
		dpz = pz - z1;
		pdist = Math.sqrt(dpx * dpx + dpy * dpy + dpz * dpz);

		return new Tuple6<Double, Double, Double, Double, Double, Integer>(dx * dx + dy * dy + dz * dz, px, py, pz,
				pdist, st);
	}

}
