/*
 * Holds a generic four-value bounding box and classifies how two JTS envelopes relate to each
 * other.
 */
package com.brabedor.igis.operators.util;

import java.io.Serializable;

import org.locationtech.jts.geom.Envelope;

public class Box <T> implements Serializable{
	private T minX; 
	private T minY; 
	private T maxX; 
	private T maxY;
	
	public Box(T minX, T minY, T maxX, T maxY) {
		super();
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public T getMinX() {
		return minX;
	}

	public T getMinY() {
		return minY;
	}

	public T getMaxX() {
		return maxX;
	}

	public T getMaxY() {
		return maxY;
	}

	public void setMinX(T minX) {
		this.minX = minX;
	}

	public void setMinY(T minY) {
		this.minY = minY;
	}

	public void setMaxX(T maxX) {
		this.maxX = maxX;
	}

	public void setMaxY(T maxY) {
		this.maxY = maxY;
	} 
	
	@Override
	public String toString() {
		// Prints in the order minX, maxX, minY, maxY, which differs from the constructor's order.
		return "[" + minX + "," + maxX  + "," + minY + "," + maxY +"]";
	}
	
	/**
    * How do two bounding boxes relate to each other?
    *
    * @return 0: no intersection,
    * 1: one box strictly inside the other,
    * 2: if they overlap otherwise
    */
	public static int getBoxIntersectState(Envelope box1, Envelope box2) {
		double xmin1 = box1.getMinX();
		double xmax1 = box1.getMaxX();
		double ymin1 = box1.getMinY();
		double ymax1 = box1.getMaxY();
		
		double xmin2 = box2.getMinX();
		double xmax2 = box2.getMaxX();
		double ymin2 = box2.getMinY();
		double ymax2 = box2.getMaxY();
		// These comparisons are strict, so boxes that only touch at an edge or corner count as
		// intersecting and fall through to 2.
		if (xmin1 > xmax2 ||
	      ymin1 > ymax2 ||
	      xmin2 > xmax1 || 
		  ymin2 > ymax1){
			return 0;
		} else if((xmin1 > xmin2 && xmax1 < xmax2 && ymin1 > ymin2 && ymax1 < ymax2) ||
		(xmin2 > xmin1 && xmax2 < xmax1 && ymin2 > ymin1 && ymax2 < ymax1)) {
			// Containment also needs strict inequalities on all four sides, so identical boxes, or
			// an inner box sharing an edge with the outer one, give 2.
			return 1;
		} else {
			return 2;
		}
	} 
	
}
