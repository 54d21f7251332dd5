package com.brabedor.igis.operators.util;

import java.util.List;

import org.locationtech.jts.geom.Envelope;

//岛：由边界线围成的内部环
public class Isle {
    private List<Integer> lines;    /* boundary lines, +:clockwise, -:counterclw order */
    private int area;               /* enclosing area, 0 for none */
    private Envelope box;           /* bounding box */
    private boolean state;          /* true while the isle is alive */

    /**
     * The list is stored as given, not copied. area starts at 0 (no enclosing area), box stays
     * null until setBox is called, and the isle starts alive.
     */
    public Isle(List<Integer> lines) {
        this.lines = lines;
        this.area = 0;
        this.state = true;
    }

    public List<Integer> getLines() {
        return lines;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public Envelope getBox() {
        return box;
    }

    public void setBox(Envelope box) {
        this.box = box;
    }

    public boolean isState() {
        return state;
    }
}
