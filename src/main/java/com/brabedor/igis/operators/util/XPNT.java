/*
 * Holds a point with fixed x and y plus an anchor value, the only field that can change after
 * construction, through setAnchor.
 */
package com.brabedor.igis.operators.util;

//吸附时的点：-1 未处理，0 本身为锚点，>0 为其锚点的id
public class XPNT {
    private double x;
    private double y;
    private int anchor;

    public XPNT(double x, double y, int anchor) {
        this.x = x;
        this.y = y;
        this.anchor = anchor;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getAnchor() {
        return anchor;
    }

    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }
}
