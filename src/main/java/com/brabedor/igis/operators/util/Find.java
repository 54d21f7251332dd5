/*
 * Finds which area of a PlusHead holds a point. Candidate areas come from the area spatial index,
 * are ordered by bounding-box size and are tested in turn with Poly's outer-ring and island tests.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Envelope;

public class Find {
	/**
	 * Returns the id of the smallest area containing the point (x, y)
	 * and not lying in one of its isles, or 0 if there is none.
	 */
	public static int Vect_find_area(PlusHead plus, double x, double y) {
        // A zero-size envelope at the point queries the index. Each id is cast to int, and ids
        // whose area entry is null are dropped.
        Envelope box = new Envelope(x, x, y, y);
        List query = new ArrayList();
        List list = plus.getAreaSpatialIndex().query(box);
        for (int k = 0; k < list.size(); k++) {
            int id = (int) list.get(k);
            if (plus.getAreas().get(id) != null) {
                query.add(id);
            }
        }
        List<BoxSize> size_list = new ArrayList<>();
        for (int i = 0; i < query.size(); i++) {
            int id = (int) query.get(i);
            Area area1 = plus.getAreas().get(id);
            box = area1.getBox();
            size_list.add(new BoxSize(id, (box.getMaxY() - box.getMinY()) * (box.getMaxX() - box.getMinX()), box));
        }
        // Two candidates are ordered by hand so that the smaller box comes first. For ids 7 (box
        // area 10) and 3 (box area 4), id 3 and its box move to slot 0. More than two candidates
        // are sorted with BoxSize.compareBOXSIZE.
        if (query.size() == 2) {
            if (size_list.get(1).getSize() < size_list.get(0).getSize()) {
                int id1 = (int) query.get(1);
                int id2 = (int) query.get(0);
                Envelope box1 = plus.getAreas().get(id1).getBox();
                Envelope box2 = plus.getAreas().get(id2).getBox();
                size_list.get(0).setI(id1);
                size_list.get(1).setI(id2);
                size_list.get(0).setBox(box1);
                size_list.get(1).setBox(box2);
            }
        } else if (query.size() > 2) {
            size_list.sort(BoxSize.compareBOXSIZE);
        }
        for(int i=0;i<query.size();i++)
        {
            int area = size_list.get(i).getI();
            int ret = Poly.Vect_point_in_area_outer_ring(x, y, plus, area, size_list.get(i).getBox());
            if (ret >= 1) {
                Area Area1 = plus.getAreas().get(area);
                for(int j=0;j<Area1.getIsles().size();j++) {
                    int isle = Area1.getIsles().get(j);
                    box = plus.getIsles().get(isle).getBox();
                    ret = Poly.Vect_point_in_island(x, y, plus, isle, box);
                    // The first area whose outer ring holds the point decides the result: a point
                    // in one of its isles gives 0 without later candidates being tried.
                    if (ret >= 1) {
                        return 0; /* Point lies in an isle */
                    }
                }
                return area;
            }
         }
         return 0;	/* No areas */
    }
}
