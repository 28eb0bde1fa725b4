/*
 * Stand-in for draw2d's org.eclipse.draw2d.geometry.Point (no fitting draw2d on Maven Central): the
 * members the plot engine calls.
 */
package org.eclipse.draw2d.geometry;

/** A point in pixels. */
public class Point {
	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public org.eclipse.swt.graphics.Point getSWTPoint() {
		return new org.eclipse.swt.graphics.Point(x, y);
	}
}
