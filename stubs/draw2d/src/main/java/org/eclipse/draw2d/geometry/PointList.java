/*
 * Stand-in for draw2d's org.eclipse.draw2d.geometry.PointList (no fitting draw2d on Maven Central):
 * the members the plot engine calls.
 */
package org.eclipse.draw2d.geometry;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of points. */
public class PointList {
	private final List<Point> points = new ArrayList<>();

	public void addPoint(Point point) {
		points.add(new Point(point.x, point.y));
	}

	/** Moves every point by (dx, dy). */
	public void performTranslate(int dx, int dy) {
		for (Point point : points) {
			point.x += dx;
			point.y += dy;
		}
	}

	public int size() {
		return points.size();
	}

	/** A copy of the point at that index. */
	public Point getPoint(int index) {
		Point point = points.get(index);
		return new Point(point.x, point.y);
	}
}
