/*
 * Records, for one point of a PlusHead topology, the signed ids of lines meeting there, positive
 * when the line starts at the point and negative when it ends there, kept sorted by the matching
 * begin or end angle. nodeAddLine inserts one id in angle order. dig_update_node_line finds a
 * line's start and end nodes by coordinate in the node spatial index, then removes and re-adds its
 * two ids so both lists follow the line's current angles.
 */
package com.brabedor.igis.operators.util;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

public class Node {

	private Coordinate xyz;// 点坐标
	private List<Integer> lineIdList;// 连接点的线id队列
	private boolean state;// 该点状态

	public Node(Coordinate xyz) {
		this.xyz = xyz;
		this.lineIdList = new ArrayList<>();
		this.state = true;
	}
	/**
	 * Assumes the list is already sorted; the new id is appended, then entries with a larger angle
	 * shift one slot right, so on equal angles it lands after the existing ids. Returns the new
	 * size.
	 */
	public int nodeAddLine(int lineid, PlusHead plus) {
		int i;
		lineIdList.add(lineid);
		float angle = -9;
		if (lineid < 0) {
			angle = plus.getLines().get(Math.abs(lineid)).getEndAngle();
		} else {
			angle = plus.getLines().get(lineid).getBeginAngle();
		}

		// Float.compare with NaN yields 0 only when angle is NaN, which == could not detect.
		if (Float.compare(angle, Float.NaN) == 0) {

			throw new RuntimeException("Error:no calculate line angle!");
		}
		// 将线的角度插入到链接点的邻接线角度序列中
		for (i = lineIdList.size() - 1; i > 0; i--) {
			int id = lineIdList.get(i - 1);
			float lineAngle = id >= 0 ? plus.getLines().get(id).getBeginAngle()
					: plus.getLines().get(Math.abs(id)).getEndAngle();

			if (angle >= lineAngle) {
				break;
			}
			lineIdList.set(i, lineIdList.get(i - 1));
		}
		lineIdList.set(i, lineid);
		return lineIdList.size();
	}

	public static int dig_update_node_line(PlusHead plus, int line) {
		int i, n_lines;
		Node N1, N2;
		Line Line1 = plus.getLines().get(line);
		N1 = plus.getNodeSpatialIndex().get(Line1.getPoints().get(0));// 做拓扑后的线对应的节点不能为空
		if (null == N1) {
			throw new RuntimeException("Attempt to delete line " + line + " from not registered node " + Line1.getPoints().get(0));
		}
		// 判断要删除的线是否在对应点的邻接线队列lineIdList中
		n_lines = N1.getLineIdList().size();
		for (i = 0; i < n_lines && N1.getLineIdList().get(i) != line; i++);
		if (i == n_lines) {
			throw new RuntimeException("Attempt to delete not registered line " + line + " from node " + N1);
		}

		// i is an int, so remove works by position, not by value.
		N1.getLineIdList().remove(i);
		N1.nodeAddLine(line, plus);

		N2 = plus.getNodeSpatialIndex().get(Line1.getPoints().get(Line1.getPoints().size() - 1));
		if (null == N2) {
			throw new RuntimeException("Attempt to delete line " + line + " from not registered node " + Line1.getPoints().get(Line1.getPoints().size() - 1));
		}
		n_lines = N2.getLineIdList().size();
		for (i = 0; i < n_lines && N2.getLineIdList().get(i) != -line; i++);
		if (i == n_lines) {
			throw new RuntimeException("Attempt to delete not registered line " + line + " from node " + N2);
		}
		N2.getLineIdList().remove(i);
		N2.nodeAddLine(-line, plus);

		return 0;
	}

	public Coordinate getXyz() {
		return xyz;
	}

	public void setXyz(Coordinate xyz) {
		this.xyz = xyz;
	}

	public List<Integer> getLineIdList() {
		return lineIdList;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public void setLineIdList(List<Integer> lineIdList) {
		this.lineIdList = lineIdList;
	}

}
