/*
 * Pairs an int anchor with a double along value; the shared comparator orders instances by
 * ascending along using Double.compare, which puts NaN last and -0.0 before 0.0.
 */
package com.brabedor.igis.operators.util;

import java.util.Comparator;

//点在线性列表中的位置
public class NEW {
    private int anchor;
    private double along;
    public NEW(int anchor, double along) {
        this.anchor = anchor;
        this.along = along;
    }
    public int getAnchor() {
        return anchor;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public double getAlong() {
        return along;
    }

    public void setAlong(double along) {
        this.along = along;
    }
    public static Comparator<NEW> sort_new = new Comparator<NEW>() {
        // 比较大小的比较器
        public int compare(NEW p1, NEW p2) {
            return Double.compare(p1.along, p2.along);
        }
    };
}
