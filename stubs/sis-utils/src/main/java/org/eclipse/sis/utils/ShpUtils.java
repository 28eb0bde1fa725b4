/*
 * Stand-in for the maker's org.eclipse.sis.utils.ShpUtils (outside code no registry serves): reads the
 * polygons and lines of an ESRI shapefile (.shp) into longitude/latitude rings.
 */
package org.eclipse.sis.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ShpUtils {
	public static ShpUtils instance = new ShpUtils();

	/** The rings of a shapefile: each is x0, y0, x1, y1 ... (longitude, latitude). */
	public static class ShapeInfo {
		private final List<double[]> parts = new ArrayList<>();

		public List<double[]> getParts() {
			return parts;
		}
	}

	/** The shapefile at that path of this bundle's class path (or of the file system); null when none is there. */
	public ShapeInfo loadShape(String path) {
		try (InputStream in = open(path)) {
			return in == null ? null : read(ByteBuffer.wrap(in.readAllBytes()));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static InputStream open(String path) throws IOException {
		InputStream in = ShpUtils.class.getResourceAsStream(path);
		return in != null || !new java.io.File(path).isFile() ? in : new java.io.FileInputStream(path);
	}

	/** Polygon and polyline records (types 3, 5, 13, 15, 23, 25); other records are skipped. */
	static ShapeInfo read(ByteBuffer buffer) {
		ShapeInfo shape = new ShapeInfo();
		int end = buffer.order(ByteOrder.BIG_ENDIAN).getInt(24) * 2;
		int position = 100;
		while (position + 8 <= Math.min(end, buffer.limit())) {
			int length = buffer.order(ByteOrder.BIG_ENDIAN).getInt(position + 4) * 2;
			int content = position + 8;
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int type = buffer.getInt(content);
			if (type == 3 || type == 5 || type == 13 || type == 15 || type == 23 || type == 25) {
				int numParts = buffer.getInt(content + 36);
				int numPoints = buffer.getInt(content + 40);
				int points = content + 44 + 4 * numParts;
				for (int p = 0; p < numParts; p++) {
					int first = buffer.getInt(content + 44 + 4 * p);
					int last = p + 1 < numParts ? buffer.getInt(content + 48 + 4 * p) : numPoints;
					double[] ring = new double[2 * (last - first)];
					for (int i = first; i < last; i++) {
						ring[2 * (i - first)] = buffer.getDouble(points + 16 * i);
						ring[2 * (i - first) + 1] = buffer.getDouble(points + 16 * i + 8);
					}
					shape.parts.add(ring);
				}
			}
			position = content + length;
		}
		return shape;
	}
}
