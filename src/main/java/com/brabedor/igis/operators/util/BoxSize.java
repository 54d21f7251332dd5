/*
 * Pairs an index with a size value and an envelope, so entries can be sorted by size with
 * compareBOXSIZE while keeping their original index.
 */
package com.brabedor.igis.operators.util;

import java.util.Comparator;

import org.locationtech.jts.geom.Envelope;

public class BoxSize {
	private int i; 
	private double size; 
	private Envelope box;
	
	public BoxSize(int i, double size, Envelope box) {
		super();
		this.i = i;
		this.size = size;
		this.box = box;
	}

	public int getI() {
		return i;
	}

	public void setI(int i) {
		this.i = i;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public Envelope getBox() {
		return box;
	}

	public void setBox(Envelope box) {
		this.box = box;
	}
	
	public static Comparator<BoxSize> compareBOXSIZE = new Comparator<BoxSize>() {
		@Override
		public int compare(BoxSize as, BoxSize bs) {
			// Orders ascending by size. A NaN size fails both tests, so it compares equal to every
			// other value.
			if (as.size < bs.size)
				return -1;
			else if (as.size > bs.size)
				return 1;
			else
				return 0;
		}
	};
	
	
}
