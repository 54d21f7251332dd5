/*
 * Holds a point's fixed x and y, the number of the area it lies in, which setArea can change, and
 * a set of integer categories that starts empty and setCat can replace; getCat returns the live
 * set itself.
 */
package com.brabedor.igis.operators.util;

import java.util.HashSet;

//面内的质心点，记录所在的面及其类别
public class Centroid {
    private double x;
    private double y;
    private int area;   /* area the centroid lies in, 0 for none */
    private HashSet<Integer> cat;

    public Centroid(double x, double y, int area) {
        this.x = x;
        this.y = y;
        this.area = area;
        this.cat = new HashSet<Integer>();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public HashSet<Integer> getCat() {
        return cat;
    }

    public void setCat(HashSet<Integer> cat) {
        this.cat = cat;
    }
}
