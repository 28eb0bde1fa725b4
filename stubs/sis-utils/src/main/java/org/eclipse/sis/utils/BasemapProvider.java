/*
 * Stand-in for the maker's org.eclipse.sis.utils.BasemapProvider (outside code no registry serves):
 * draws the world outlines of the bundled shapefile over a map, projected with Apache SIS into the
 * map's coordinate reference system.
 */
package org.eclipse.sis.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.sis.geometry.GeneralEnvelope;
import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.CommonCRS;
import org.apache.sis.referencing.crs.AbstractCRS;
import org.apache.sis.referencing.cs.AxesConvention;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.operation.MathTransform;

public class BasemapProvider {
	public static final BasemapProvider INSTANCE = new BasemapProvider();

	/** The world outlines drawn as the vector basemap. */
	public static final String WORLD = "/resources/world-administrative-boundaries/world-administrative-boundaries.shp";

	private ShpUtils.ShapeInfo world;

	/**
	 * Draws the world outlines into the rectangle (x, y, w, h) of the GC, which shows the area bbox
	 * (longitude, latitude) in the CRS of crsCode (geographic when null or unknown); xDir and yDir
	 * below 0 mirror the axes (yDir below 0: north up). fillLand and fillOcean fill the land and the
	 * sea, drawOutlines draws the coasts; alpha, color, lineWidth and lineStyle are those of the
	 * drawing.
	 */
	public void renderVectorBasemap(GC gc, int x, int y, int w, int h, String crsCode, GeneralEnvelope bbox,
			boolean fillLand, boolean fillOcean, boolean drawOutlines, int alpha, int xDir, int yDir, Color color,
			int lineWidth, int lineStyle) {
		if (world == null) {
			world = ShpUtils.instance.loadShape(WORLD);
		}
		MathTransform transform = toMap(crsCode);
		double[] bounds = bounds(transform, bbox);
		if (world == null || bounds == null || w <= 0 || h <= 0) {
			return;
		}
		Rectangle clipping = gc.getClipping();
		int oldAlpha = gc.getAlpha();
		Color oldForeground = gc.getForeground();
		Color oldBackground = gc.getBackground();
		int oldWidth = gc.getLineWidth();
		int oldStyle = gc.getLineStyle();
		gc.setClipping(x, y, w, h);
		gc.setAlpha(alpha);
		gc.setLineWidth(lineWidth);
		gc.setLineStyle(lineStyle);
		if (color != null) {
			gc.setForeground(color);
			gc.setBackground(color);
		}
		if (fillOcean) {
			gc.fillRectangle(x, y, w, h);
		}
		for (double[] ring : world.getParts()) {
			int[] polygon = toPixels(ring, transform, bounds, x, y, w, h, xDir, yDir);
			if (polygon.length < 4) {
				continue;
			}
			if (fillLand) {
				gc.fillPolygon(polygon);
			}
			if (drawOutlines) {
				gc.drawPolyline(polygon);
			}
		}
		gc.setClipping(clipping);
		gc.setAlpha(oldAlpha);
		gc.setForeground(oldForeground);
		gc.setBackground(oldBackground);
		gc.setLineWidth(oldWidth);
		gc.setLineStyle(oldStyle);
	}

	/** From longitude/latitude to the map's CRS (x, y order); null for a geographic map. */
	private static MathTransform toMap(String crsCode) {
		if (crsCode == null || crsCode.isBlank()) {
			return null;
		}
		try {
			CoordinateReferenceSystem crs = CRS.forCode(crsCode);
			if (crs instanceof GeographicCRS) {
				return null;
			}
			crs = AbstractCRS.castOrCopy(crs).forConvention(AxesConvention.RIGHT_HANDED);
			return CRS.findOperation(CommonCRS.WGS84.normalizedGeographic(), crs, null).getMathTransform();
		} catch (Exception e) {
			return null;
		}
	}

	/** minX, minY, maxX, maxY of the area in the map's CRS, from points along its edges. */
	private static double[] bounds(MathTransform transform, GeneralEnvelope bbox) {
		if (bbox == null) {
			return null;
		}
		double[] bounds = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i <= 10; i++) {
			for (int j = 0; j <= 10; j++) {
				if (i % 10 != 0 && j % 10 != 0) {
					continue;
				}
				double lon = bbox.getMinimum(0) + i * bbox.getSpan(0) / 10;
				double lat = bbox.getMinimum(1) + j * bbox.getSpan(1) / 10;
				double[] p = project(transform, lon, lat);
				if (p != null) {
					bounds[0] = Math.min(bounds[0], p[0]);
					bounds[1] = Math.min(bounds[1], p[1]);
					bounds[2] = Math.max(bounds[2], p[0]);
					bounds[3] = Math.max(bounds[3], p[1]);
				}
			}
		}
		return bounds[2] > bounds[0] && bounds[3] > bounds[1] ? bounds : null;
	}

	private static double[] project(MathTransform transform, double lon, double lat) {
		double[] p = { lon, lat };
		if (transform != null) {
			try {
				transform.transform(p, 0, p, 0, 1);
			} catch (Exception e) {
				return null;
			}
		}
		return Double.isFinite(p[0]) && Double.isFinite(p[1]) ? p : null;
	}

	private static int[] toPixels(double[] ring, MathTransform transform, double[] bounds, int x, int y, int w, int h,
			int xDir, int yDir) {
		List<Integer> pixels = new ArrayList<>();
		for (int i = 0; i + 1 < ring.length; i += 2) {
			double[] p = project(transform, ring[i], ring[i + 1]);
			if (p == null) {
				continue;
			}
			double fx = (p[0] - bounds[0]) / (bounds[2] - bounds[0]);
			double fy = (p[1] - bounds[1]) / (bounds[3] - bounds[1]);
			pixels.add(x + (int) Math.round((xDir < 0 ? 1 - fx : fx) * w));
			pixels.add(y + (int) Math.round((yDir < 0 ? 1 - fy : fy) * h));
		}
		return pixels.stream().mapToInt(Integer::intValue).toArray();
	}
}
