// Stand-in for GeoTools' org.geotools.geometry.jts.JTS (GeoTools is not served here): transforms geometries with an Apache SIS transform.
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.opengis.referencing.operation.MathTransform;
import org.opengis.referencing.operation.TransformException;

public class JTS {
    /** A transformed copy of the geometry; the geometry itself is left as it is. */
    public static Geometry transform(Geometry geometry, MathTransform transform) throws TransformException {
        Geometry copy = geometry.copy();
        double[] point = new double[2];
        TransformException[] failure = new TransformException[1];
        copy.apply(new CoordinateSequenceFilter() {
            public void filter(CoordinateSequence sequence, int i) {
                point[0] = sequence.getX(i);
                point[1] = sequence.getY(i);
                try {
                    transform.transform(point, 0, point, 0, 1);
                } catch (TransformException e) {
                    failure[0] = e;
                }
                sequence.setOrdinate(i, 0, point[0]);
                sequence.setOrdinate(i, 1, point[1]);
            }

            public boolean isDone() {
                return failure[0] != null;
            }

            public boolean isGeometryChanged() {
                return true;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return copy;
    }
}
