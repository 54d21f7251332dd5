/*
 * Holds one polyline as JTS coordinates with its envelope, begin and end angles, left and right
 * area ids and a set of integer ids, and produces a Douglas-Peucker simplified copy with its own
 * envelope. Simplification can run on the whole line. It can also run against a block envelope: on
 * the whole line when the line lies strictly inside the block, and otherwise on the pieces
 * BentleyOttmannAlgorithm cuts at the block boundary, with simplifyFlag recording whether a result
 * was made. Static helpers prune repeated points, compute envelopes, lengths and distances, and
 * compare lines for duplicate geometry.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

import scala.Tuple4;

public class Line {
	/**
	 * The constructor derives coorBox and both angles from these points; setPoints replaces the
	 * list without recomputing them.
	 */
	private List<Coordinate> points;
	private List<Coordinate> simplifiedPoints;
	private Envelope coorBox;
	private Envelope simplifyCoorBox;
	/**
	 * When false, both simplifierAndCalculateBox overloads return at once.
	 */
	private Boolean state;
	/**
	 * False after simplifierAndCalculateBoxInBox makes no result, in which case simplifiedPoints
	 * and simplifyCoorBox keep their earlier values.
	 */
	private Boolean simplifyFlag;
	private HashSet<Integer> cat;
	private float beginAngle;
	private float endAngle;
	private int leftAreaId;
	private int rightAreaId;

	/**
	 * ids is kept by reference; simplifiedPoints stays null until a simplification runs, and an
	 * empty points list gives a null coorBox.
	 */
	public Line(List<Coordinate> points, HashSet<Integer> ids) {
		this.points = points;
		this.coorBox = calculateLineBox(points);
		this.state = true;
		this.simplifiedPoints = null;
		this.simplifyFlag = true;
		this.leftAreaId = 0;
		this.rightAreaId = 0;
		this.beginAngle = Angle.calculateBeginAngle(points, 0.0);
		this.endAngle = Angle.calculateEndAngle(points, 0.0);

		this.cat = ids;
	}

	public HashSet<Integer> getCat() {
		return cat;
	}

	public void setCat(HashSet<Integer> cat) {
		this.cat = cat;
	}

	public int getLeftAreaId() {
		return leftAreaId;
	}

	public void setLeftAreaId(int leftAreaId) {
		this.leftAreaId = leftAreaId;
	}

	public int getRightAreaId() {
		return rightAreaId;
	}

	public void setRightAreaId(int rightAreaId) {
		this.rightAreaId = rightAreaId;
	}

	public Boolean getSimplifyFlag() {
		return simplifyFlag;
	}

	public void setSimplifyFlag(Boolean simplifyFlag) {
		this.simplifyFlag = simplifyFlag;
	}

	public Envelope getCoorBox() {
		return coorBox;
	}

	public List<Coordinate> getSimplifiedPoints() {
		return simplifiedPoints;
	}

	public void setSimplifiedPoints(List<Coordinate> simplifiedPoints) {
		this.simplifiedPoints = simplifiedPoints;
	}

	public void setCoorBox(Envelope coorBox) {
		this.coorBox = coorBox;
	}

	public List<Coordinate> getsimplifiedPoints() {
		return this.simplifiedPoints;
	}

	public void setsimplifiedPoints(List<Coordinate> simplifiedPoints) {
		this.simplifiedPoints = simplifiedPoints;
	}

	public List<Coordinate> getPoints() {
		return points;
	}

	public void setPoints(List<Coordinate> points) {
		this.points = points;
	}

	public Boolean getState() {
		return this.state;
	}

	public void setState(Boolean state) {
		this.state = state;
	}

	public Envelope getSimplifyCoorBox() {
		return simplifyCoorBox;
	}

	public void setSimplifyCoorBox(Envelope simplifyCoorBox) {
		this.simplifyCoorBox = simplifyCoorBox;
	}

	public float getBeginAngle() {
		return beginAngle;
	}

	public void setBeginAngle(float beginAngle) {
		this.beginAngle = beginAngle;
	}

	public float getEndAngle() {
		return endAngle;
	}

	public void setEndAngle(float endAngle) {
		this.endAngle = endAngle;
	}

	/**
	 * Does nothing when state is false. JTS rejects a LineString of exactly one point, so points
	 * needs zero or at least two entries.
	 */
	public void simplifierAndCalculateBox(GeometryFactory geometryFactory, double tolerance) {
		// 对线进行简化，并计算简化后的范围盒
		if (!state) {

			return;
		}
		List<Coordinate> points = this.points;
		Coordinate[] coordinates = new Coordinate[points.size()];
		points.toArray(coordinates);
		LineString lineString = geometryFactory.createLineString(coordinates);
		// 道格拉斯·普克算法
		Geometry simplify = DouglasPeuckerSimplifier.simplify(lineString, tolerance);

		// A non-LineString result falls back to a mutable copy of the points; otherwise
		// Arrays.asList wraps the result array in a fixed-size list that cannot grow or shrink.
		if (!(simplify instanceof LineString)) {
			// 如果简化后的几何类型不是 LineString，保留原始点
			simplifiedPoints = new ArrayList<>(this.points);

			System.out.println("Error: simplier not linestring!");

		} else {
			// 简化后的结果如果是LineString,则转为List返回
			simplifiedPoints = Arrays.asList(simplify.getCoordinates());

		}
		simplifyCoorBox = calculateLineBox(simplifiedPoints);
	}

	/**
	 * Same simplification, without the state check or any field change.
	 */
	public static List<Coordinate> simplifierPoints(List<Coordinate> points, GeometryFactory geometryFactory,
			double tolerance) {

		List<Coordinate> simplifiedPoints = null;
		Coordinate[] coordinates = new Coordinate[points.size()];
		points.toArray(coordinates);
		LineString lineString = geometryFactory.createLineString(coordinates);
		// 道格拉斯·普克算法
		Geometry simplify = DouglasPeuckerSimplifier.simplify(lineString, tolerance);

		if (!(simplify instanceof LineString)) {
			// 如果简化后的几何类型不是 LineString，保留原始点
			simplifiedPoints = new ArrayList<>(points);

			System.out.println("Error: simplier not linestring!");

		} else {
			// 简化后的结果如果是LineString,则转为List返回
			simplifiedPoints = Arrays.asList(simplify.getCoordinates());

		}
		return simplifiedPoints;
	}

	public void simplifierAndCalculateBoxInBox(GeometryFactory geometryFactory, double tolerance, Envelope box)
			throws Exception {

		// 生成box的线段，用于求交运算
		List<Coordinate> boxLine = new ArrayList<>();
		// Closed five-point ring of the block boundary, passed as the second line to the
		// intersection routine.
		boxLine.add(new Coordinate(box.getMinX(), box.getMinY()));
		boxLine.add(new Coordinate(box.getMinX(), box.getMaxY()));
		boxLine.add(new Coordinate(box.getMaxX(), box.getMaxY()));
		boxLine.add(new Coordinate(box.getMaxX(), box.getMinY()));
		boxLine.add(new Coordinate(box.getMinX(), box.getMinY()));

		// 如果线的范围盒在块的范围盒内部，直接简化线
		double xmin1 = box.getMinX();
		double xmax1 = box.getMaxX();
		double ymin1 = box.getMinY();
		double ymax1 = box.getMaxY();
		Envelope lineBox = this.coorBox;

		double xmin2 = lineBox.getMinX();
		double xmax2 = lineBox.getMaxX();
		double ymin2 = lineBox.getMinY();
		double ymax2 = lineBox.getMaxY();
		// Strict bounds: an envelope touching the block edge, e.g. xmax2 equal to xmax1, is not
		// inside and goes on to the intersection test.
		if (xmin2 > xmin1 && xmax2 < xmax1 && ymin2 > ymin1 && ymax2 < ymax1) {

			List<Coordinate> coordinates = simplifierPoints(this.points, geometryFactory, tolerance);
			this.simplifyFlag = true;
			this.simplifiedPoints = coordinates;
			this.simplifyCoorBox = calculateLineBox(this.simplifiedPoints);
		}

		// 如果线的范围盒与块的范围盒相交了，则调用bo算法，将超出范围的线删除掉（裁减线），并简化裁减后的线
		else if (Box.getBoxIntersectState(box, lineBox) == 2) {
			// 调用bo算法,获取相交结果，并且不想保留前后缀
			BentleyOttmannAlgorithm boa = new BentleyOttmannAlgorithm(this.points, boxLine, this.coorBox, box,false);
			// The first element is the list of cut pieces and the second their count; a null
			// result counts as zero pieces and leaves simplifyFlag false.
			Tuple4<List<List<Coordinate>>, Integer, List<List<Coordinate>>, Integer> cutLines = boa.lineIntersection();
			int naxlines = 0;
			if (cutLines != null) {
				naxlines = cutLines._2();
			}

			if (naxlines > 0) {

				List<List<Coordinate>> linePointsList = cutLines._1();
				List<Coordinate> simplifierPoints = new ArrayList<Coordinate>();
				for (int k = 0; k < naxlines; k++) {
					// Consecutive duplicates are pruned first; a piece left with fewer than two
					// points is skipped.
					List<Coordinate> cutPoints = linePruneOne(linePointsList.get(k));
					if(cutPoints.size()>1) {
						if (cutPoints.size() > 2) {
							// Only interior points, not the two ends, are tested; if box contains
							// them, boundary included, the piece is simplified, else it is kept as
							// cut.
							Envelope newBox = calculateLineBox(cutPoints.subList(1, cutPoints.size() - 1));
							
							if(box.contains(newBox)) {
								List<Coordinate> coordinates = simplifierPoints(cutPoints, geometryFactory, tolerance);
								// Each piece but the last drops its final point when appended:
								// pieces [A,B,C] and [C,D] add [A,B] then [C,D], giving [A,B,C,D].
								if(k <naxlines-1)
								{
									simplifierPoints.addAll(coordinates.subList(0,coordinates.size()-1));
								}
								else
								{
									simplifierPoints.addAll(coordinates);
								}
								
							}
							else {
								if(k <naxlines-1)
								{
									simplifierPoints.addAll(cutPoints.subList(0,cutPoints.size()-1));
								}
								else
								{
									simplifierPoints.addAll(cutPoints);
								}
								
							}
							
						}
						else {
							if(k <naxlines-1)
							{
								simplifierPoints.addAll(cutPoints.subList(0,cutPoints.size()-1));
							}
							else
							{
								simplifierPoints.addAll(cutPoints);
							}
							
						}
					}

				}
				// If every piece was skipped, this list is empty and simplifyCoorBox becomes null.
				this.simplifiedPoints = simplifierPoints;
				this.simplifyFlag = true;
				this.simplifyCoorBox = calculateLineBox(this.simplifiedPoints);

			}

			else {
				this.simplifyFlag = false;
			}

		} else {

			this.simplifyFlag = false;
		}


	}
	/**
	 * Only recomputes simplifyCoorBox from the current simplifiedPoints, which must be non-null
	 * when state is true.
	 */
	public void simplifierAndCalculateBox(GeometryFactory geometryFactory, double tolerance, Envelope box) {

		// 计算已简化线的范围盒
		if (!state) {

			return;
		}
		simplifyCoorBox = calculateLineBox(simplifiedPoints);
	}

	/**
	 * Compacts a copy in place with write index j: [A,A,B,B,C] copies B to slot 1 and C to slot 2,
	 * so pointsNum is 3 and slots 4 and 3 are removed, giving [A,B,C].
	 */
	public static List<Coordinate> linePruneOne(List<Coordinate> inputPoints) {
		// 列表去重,同Vector_prune_one
		List<Coordinate> points = new ArrayList<Coordinate>(inputPoints);
		int pointsNum = 0;
		int oriPointsNum = inputPoints.size();
		if (points.size() > 0) {
			int j = 1;
			for (int i = 1; i < points.size(); i++) {
				// x and y are compared exactly and z is ignored; only neighbours count, so [A,B,A]
				// is unchanged.
				if (points.get(i).x != points.get(j - 1).x || points.get(i).y != points.get(j - 1).y) {
					points.set(j, points.get(i));
					j++;
				}
			}
			pointsNum = j;
		}
		if (pointsNum < points.size()) {
			for (int k = oriPointsNum - 1; k >= pointsNum; k--) {
				// pointsNum之前的元素不变，之后（pointsNum-1）的重复元素删除
				points.remove(k);
			}
		}
		return points;

	}

	/**
	 * Repeats linePruneOne until a pass keeps the size; always returns a new list.
	 */
	public static List<Coordinate> linePrune(List<Coordinate> inputPoints) {
		// 多次去重。（与Vector_prune功能相似）

		List<Coordinate> in = null;
		List<Coordinate> out = inputPoints;
		do {
			in = out;
			out = linePruneOne(in);
		} while (in.size() != out.size());
		return out;
	}

	public static Envelope calculateLineBox(List<Coordinate> points) {

		// Null for an empty list; the first point seeds both the minimum and the maximum.
		if (points.size() <= 0) {
			return null;
		}
		Box<Double> box = new Box<Double>(points.get(0).x, points.get(0).y, points.get(0).x, points.get(0).y);
		for (int i = 1; i < points.size(); i++) {
			if (points.get(i).x > box.getMaxX()) {
				box.setMaxX(points.get(i).x);
			} else if (points.get(i).x < box.getMinX()) {
				box.setMinX(points.get(i).x);
			}
			if (points.get(i).y > box.getMaxY()) {
				box.setMaxY(points.get(i).y);
			} else if (points.get(i).y < box.getMinY()) {
				box.setMinY(points.get(i).y);
			}
		}
		return new Envelope(box.getMinX(), box.getMaxX(), box.getMinY(), box.getMaxY());
	}

	/**
	 * 参数：两个线对象，分别判断是否闭合（即线的首点和尾点是否一致）。同向重复返回1，反向重复返回0，无重复返回-1
	 */
	public static int checkLineDuplicate(Line aline, Line bline) {
		// Coordinate.equals compares x and y only; both lines need at least one point.
		boolean aClosed = aline.getPoints().get(0).equals(aline.getPoints().get(aline.points.size() - 1));
		boolean bClosed = bline.getPoints().get(0).equals(bline.getPoints().get(bline.points.size() - 1));

		if (aClosed && bClosed) {
			if (aline.points.size() != bline.points.size()) {
				return -1;
			}

			List<Coordinate> aPoints = aline.getPoints();
			List<Coordinate> bPoints = bline.getPoints();

			Coordinate startPoint = aPoints.get(0);
			int id = -1;
			// The offset is the first of b's vertices, excluding its closing repeat, that equals
			// a's start.
			for (int i = 0; i < bPoints.size() - 1; i++) {
				if (startPoint.equals(bPoints.get(i))) {
					id = i;
					break;
				}
			}
			if (id == -1) {
				return -1;
			}

			// Forward walk with the b index wrapped modulo n−1: a=[P,Q,R,P] and b=[Q,R,P,Q] give
			// id=2, and b[2],b[0],b[1] match P,Q,R, so 1 is returned.
			int forw = 1;
			for (int k = 0; k < aline.points.size() - 1; k++) {
				int i = k + id;
				i = i >= bline.points.size() - 1 ? i - (bline.points.size() - 1) : i;

				if (aPoints.get(k).getX() != bPoints.get(i).getX()
						|| aPoints.get(k).getY() != bPoints.get(i).getY()) {
					forw = 0;
					break;
				}
			}
			if (forw == 1) {
				return 1;
			}

			// Backward walk over all n points, adding n−1 to negative indices: a=[P,Q,R,P] and
			// b=[P,R,Q,P] give id=0, and b[0],b[2],b[1],b[0] match, so 0 is returned.
			int backw = 1;
			for (int k = 0; k < aline.points.size(); k++) {
				int i = id - k;
				i = i < 0 ? (bline.points.size() - 1) + i : i;
				if (aPoints.get(k).getX() != bPoints.get(i).getX()
						|| aPoints.get(k).getY() != bPoints.get(i).getY()) {
					backw = 0;
					break;
				}
			}
			if (backw == 1) {
				return 0;
			}

			return -1;
		} else {
			// Also reached when only one line is closed; compares index by index, then against b
			// reversed.
			if (aline.points.size() != bline.points.size()) {
				return -1;
			}
			int npoints = aline.points.size();
			List<Coordinate> bPoints = null;
			List<Coordinate> aPoints = aline.getPoints();
			bPoints = bline.getPoints();
			int forw = 1;
			int k;
			for (k = 0; k < aline.points.size(); k++) {
				if (aPoints.get(k).getX() != bPoints.get(k).getX()
						|| aPoints.get(k).getY() != bPoints.get(k).getY()) {
					forw = 0;
					break;
				}
			}
			if (forw == 1) {
				return 1;
			}
			int backw = 1;
			for (k = 0; k < aline.points.size(); k++) {
				if (aPoints.get(k).getX() != bPoints.get(npoints - k - 1).getX()
						|| aPoints.get(k).getY() != bPoints.get(npoints - k - 1).getY()) {
					backw = 0;
					break;
				}
			}
			if (backw == 1) {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * With with_z, (0,0,0) to (3,4,12) gives hypot(5,12)=13; without it, z is ignored.
	 */
	public static double Vect_points_distance(double x1, double y1, double z1, double x2, double y2, double z2,
			boolean with_z) {
		double dx, dy, dz;
		dx = x2 - x1;
		dy = y2 - y1;
		dz = z2 - z1;
		if (with_z) {
			return Math.hypot(Math.hypot(dx, dy), dz);
		} else {
			return Math.hypot(dx, dy);
		}

	}

	/**
	 * 2D only: [(0,0),(3,4),(3,10)] gives 5+6=11; fewer than two points gives 0.
	 */
	public static double Vect_line_length(List<Coordinate> Points) {
		double dx;
		double dy;
		double len = 0.0;
		if (Points.size() < 2) {
			return 0.0;
		}

		for (int j = 0; j < Points.size() - 1; j++) {
			// 逐点距离（xy平面）
			dx = Points.get(j + 1).getX() - Points.get(j).getX();
			dy = Points.get(j + 1).getY() - Points.get(j).getY();
			len += Math.hypot(dx, dy);
		}
		return len;
	}

}
