/*
 * Holds one area's boundary and island line ids, and turns signed line id lists into closed
 * coordinate rings. A positive id walks a line's points forward and a negative one walks them
 * reversed. Each line adds every point but its last, because that point starts the next line, and
 * the first point is appended again to close the ring. calculateAreaCoordinates reads lines from a
 * map and first drops those whose state is false, while the Vect_ methods look lines up through a
 * PlusHead.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;

public class Area {

	private Envelope box;   /* bounding box */
	private List<Integer> lines;      /* Outer boundary, +:clockwise, -:counterclw order */
	private List<Integer> isles;      /* Islands +:clockwise, -:counterclw order */
	private int centroid; /* 0 or +-cat */
	private boolean zeroArea; //this mean that area is reckognized by loop as not containing any isle

	public Area(List<Integer> lines) {
		super();
		this.lines = lines;
		this.centroid = 0;
		this.isles = new ArrayList<Integer>();
		this.zeroArea = false;
	}

	public Envelope getBox() {
		return box;
	}

	public void setBox(Envelope box) {
		this.box = box;
	}

	public List<Integer> getLines() {
		return lines;
	}

	public void setLines(List<Integer> lines) {
		this.lines = lines;
	}

	public List<Integer> getIsles() {
		return isles;
	}

	public void setIsles(List<Integer> isles) {
		this.isles = isles;
	}

	public int getCentroid() {
		return centroid;
	}

	public void setCentroid(int centroid) {
		this.centroid = centroid;
	}

	public boolean isZeroArea() {
		return zeroArea;
	}

	public void setZeroArea(boolean zeroArea) {
		this.zeroArea = zeroArea;
	}
	
	public static List<Coordinate> calculateAreaCoordinates(List<Integer> orderedLineIds, HashMap<Integer, Line> lines, boolean isIsle) throws Exception {
		// Filter valid lines (state == true)
        List<Integer> validLineIds = new ArrayList<>();
        for (int i = 0; i < orderedLineIds.size(); i++) {
            int lineId = orderedLineIds.get(i);
            // Only the absolute id is used as a map key; the sign stays in validLineIds to set the
            // walking direction.
            if (lines.get(Math.abs(lineId)).getState()) {
                validLineIds.add(lineId);
            }
        }

        if (validLineIds.size() <= 0) {
            // Returns null rather than an empty ring when no line has a true state.
            return null;
        }

        int startLineId = validLineIds.get(0);
        int endLineId = validLineIds.get(validLineIds.size() - 1);

        Line startLine = lines.get(Math.abs(startLineId));
        Line endLine = lines.get(Math.abs(endLineId));
        List<Coordinate> startLinePoints = null;
        List<Coordinate> endLinePoints = null;
        
        startLinePoints= startLine.getPoints();
        endLinePoints = endLine.getPoints();

        Coordinate startPoint = (startLineId > 0) ? startLinePoints.get(0) : startLinePoints.get(startLinePoints.size() - 1);
        Coordinate endPoint = (endLineId > 0) ? endLinePoints.get(endLinePoints.size() - 1) : endLinePoints.get(0);

        if (!startPoint.equals(endPoint)) {
            throw new Exception("Error: polygon not closed!");
        }

        // Merge all line points
        List<Coordinate> linePointsSum = new ArrayList<>();
        for (int i = 0; i < validLineIds.size(); i++) {
            Line line = lines.get(Math.abs(validLineIds.get(i)));
            List<Coordinate> points= line.getPoints();

            if (validLineIds.get(i) > 0) {
                linePointsSum.addAll(points.subList(0, points.size() - 1));
            } else {
                List<Coordinate> coordinates = new ArrayList<>(points);
                Collections.reverse(coordinates);
                linePointsSum.addAll(coordinates.subList(0, coordinates.size() - 1));
            }
        }

        // Reverse order if it's an isle
        if (isIsle) {
            // Reversing flips the winding for islands; the closing point is appended afterwards,
            // so it repeats the new first point.
            Collections.reverse(linePointsSum);
        }

        // Close the polygon
        linePointsSum.add(linePointsSum.get(0));

        return linePointsSum;
	}
	
	
	public static List<Coordinate> Vect__get_area_points_nat(List<Integer> inputLines, PlusHead plus) throws Exception {

		int n_lines, line, aline, i;
		List<Coordinate> BPoints = new ArrayList<Coordinate>();
		List<Coordinate> Points;
		Line lineB;
		
		n_lines = inputLines.size();
		
		for (i = 0; i < n_lines; i++) {
			line = inputLines.get(i);
		    aline = Math.abs(line);
			
			lineB = plus.getLines().get(aline);
			Points = lineB.getPoints();
			if (line > 0) {
				BPoints.addAll(Points.subList(0, Points.size() - 1));
			} else {
				List<Coordinate> coordinates = new ArrayList<Coordinate>(Points);
                Collections.reverse(coordinates);
                BPoints.addAll(coordinates.subList(0, coordinates.size() - 1));
                
			}
		}
		// An empty inputLines leaves BPoints empty, and this get(0) throws. Unlike
		// calculateAreaCoordinates, this path has no state filter and no closure check.
		BPoints.add(BPoints.get(0));
		return BPoints;
	}
		
	public static List<Coordinate> Vect_get_area_points(int area, PlusHead plus) throws Exception {
		Area Area1 = plus.getAreas().get(area);
		// Returns null when the area lookup yields no entry.
		if (Area1 == null) {
		    return null;
		}
		return Vect__get_area_points_nat(Area1.getLines(), plus);
	}
	
	public static List<Coordinate> Vect_get_isle_points(int isle, PlusHead plus) throws Exception{
		Isle Isle1 = plus.getIsles().get(isle);
		// Returns null when the isle's state is false.
		if(Isle1.isState() == false)
			return null;
		return Vect__get_area_points_nat(Isle1.getLines(), plus);
	}
	
}
