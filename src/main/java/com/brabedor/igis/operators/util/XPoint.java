/*
 * Mutable record of an x and y, the doubles a1 and a2 and the int cross; the no-argument
 * constructor leaves all five at zero, and each field has a plain getter and setter.
 */
package com.brabedor.igis.operators.util;

//打断多边形时记录的顶点：进出两个方向角及是否为交叉点
public class XPoint {
    private double x;
    private double y;
    private double a1;
    private double a2;
    private int cross;

    public XPoint() {
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getA1() {
        return a1;
    }

    public void setA1(double a1) {
        this.a1 = a1;
    }

    public double getA2() {
        return a2;
    }

    public void setA2(double a2) {
        this.a2 = a2;
    }

    public int getCross() {
        return cross;
    }

    public void setCross(int cross) {
        this.cross = cross;
    }
}
