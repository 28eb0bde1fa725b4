/*
 * Part of the WMS of the THREDDS data server stand-in (see StandInServers): the pictures it answers
 * with, drawn from the data: map fields, the basemap, colour bars and line charts (PNG, java.awt).
 */
package org.lanvivio.stubs.servers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pictures {
	static final String[] PALETTES = { "rainbow", "greyscale" };
	private static final double EARTH_RADIUS = 6378137;

	private Pictures() {
	}

	/** The map a GetMap or GetFeatureInfo request asks for: its CRS, bounding box and size in pixels. */
	static final class View {
		final double minX, minY, maxX, maxY;
		final int width, height;
		final boolean mercator;

		View(Map<String, String> parameters) {
			String crs = parameters.getOrDefault("CRS", parameters.getOrDefault("SRS", "CRS:84")).toUpperCase(Locale.ROOT);
			String[] b = Http.required(parameters, "BBOX").split(",");
			if (b.length != 4) {
				throw new Http.Failure(400, "BBOX needs 4 numbers");
			}
			double[] n = new double[4];
			for (int i = 0; i < 4; i++) {
				n[i] = Double.parseDouble(b[i].trim());
			}
			mercator = crs.equals("EPSG:3857") || crs.equals("EPSG:900913");
			if (!mercator && !crs.equals("CRS:84") && !crs.equals("EPSG:4326")) {
				// A CRS outside these three ends in a 400 with a plain-text message through
				// Http.Failure, where a WMS 1.3.0 server reports an InvalidCRS service exception,
				// by default as XML.
				throw new Http.Failure(400, "CRS not served: " + crs + " (CRS:84, EPSG:4326, EPSG:3857 are)");
			}
			// WMS 1.3.0 orders EPSG:4326 latitude first
			boolean latFirst = crs.equals("EPSG:4326") && !"1.1.1".equals(parameters.get("VERSION"));
			minX = latFirst ? n[1] : n[0];
			minY = latFirst ? n[0] : n[1];
			maxX = latFirst ? n[3] : n[2];
			maxY = latFirst ? n[2] : n[3];
			width = size(parameters, "WIDTH");
			height = size(parameters, "HEIGHT");
		}

		private static int size(Map<String, String> parameters, String name) {
			int size = Integer.parseInt(Http.required(parameters, name).trim());
			if (size < 1 || size > 4096) {
				throw new Http.Failure(400, name + " must be within 1..4096");
			}
			return size;
		}

		/** Longitude at pixel column x (x + 0.5 is a pixel's centre). */
		double lon(double x) {
			double crsX = minX + x * (maxX - minX) / width;
			return mercator ? Math.toDegrees(crsX / EARTH_RADIUS) : crsX;
		}

		double lat(double y) {
			double crsY = maxY - y * (maxY - minY) / height;
			return mercator ? Math.toDegrees(2 * Math.atan(Math.exp(crsY / EARTH_RADIUS)) - Math.PI / 2) : crsY;
		}

		double x(double lon) {
			double crsX = mercator ? EARTH_RADIUS * Math.toRadians(lon) : lon;
			return (crsX - minX) / (maxX - minX) * width;
		}

		double y(double lat) {
			double clamped = Math.max(-85, Math.min(85, lat));
			double crsY = mercator ? EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2)) : lat;
			return (maxY - crsY) / (maxY - minY) * height;
		}
	}

	/** The colour of a value within a range, in a palette ("greyscale" or else rainbow). */
	static int colour(double value, double[] range, String palette) {
		double f = Math.max(0, Math.min(1, (value - range[0]) / (range[1] - range[0])));
		if (palette.equals("greyscale")) {
			int grey = (int) Math.round(f * 255);
			return 0xff000000 | grey << 16 | grey << 8 | grey;
		}
		return Color.HSBtoRGB((float) (0.7 * (1 - f)), 0.85f, 1f); // blue (low) to red (high)
	}

	/** The palette a style ("boxfill/greyscale", "greyscale") names; rainbow otherwise. */
	static String palette(String style) {
		String name = style == null ? "" : style.substring(style.lastIndexOf('/') + 1);
		// A style naming any other palette falls back to rainbow here, where a WMS server answers
		// a style it does not define with a StyleNotDefined service exception.
		return name.equalsIgnoreCase("greyscale") ? "greyscale" : "rainbow";
	}

	/** Colours the pixels of the view where the field (a time and level of a grid) has a value. */
	static void drawField(BufferedImage image, View view, Grid grid, double[] field, double[] range, String palette) {
		int[] columns = new int[view.width];
		for (int x = 0; x < view.width; x++) {
			columns[x] = grid.column(view.lon(x + 0.5));
		}
		for (int y = 0; y < view.height; y++) {
			int row = grid.row(view.lat(y + 0.5));
			for (int x = 0; row >= 0 && x < view.width; x++) {
				double value = columns[x] < 0 ? Double.NaN : field[row * grid.lon.length + columns[x]];
				if (!Double.isNaN(value)) {
					image.setRGB(x, y, colour(value, range, palette));
				}
			}
		}
	}

	/** The basemap: sea, the ways and tagged nodes of the Overpass data file, and a graticule. */
	static void drawBasemap(BufferedImage image, View view, Overpass osm) {
		Graphics2D g = graphics(image);
		g.setColor(new Color(0xcfe3f0));
		g.fillRect(0, 0, view.width, view.height);
		for (Overpass.Way way : osm.ways()) {
			Path2D path = new Path2D.Double();
			for (double[] lonLat : way.points()) {
				if (path.getCurrentPoint() == null) {
					path.moveTo(view.x(lonLat[0]), view.y(lonLat[1]));
				} else {
					path.lineTo(view.x(lonLat[0]), view.y(lonLat[1]));
				}
			}
			List<double[]> points = way.points();
			boolean closed = points.size() > 2 && Arrays.equals(points.get(0), points.get(points.size() - 1));
			if (closed) {
				g.setColor(way.water() ? new Color(0x9cc3e0) : new Color(0xe8e0c8));
				g.fill(path);
			}
			g.setColor(closed ? new Color(0x8a7f66) : new Color(0xb0503a));
			g.setStroke(new BasicStroke(closed ? 1 : 2));
			g.draw(path);
		}
		g.setColor(new Color(0x30303a));
		for (double[] lonLat : osm.taggedNodes()) {
			g.fillOval((int) view.x(lonLat[0]) - 2, (int) view.y(lonLat[1]) - 2, 5, 5);
		}
		double span = Math.abs(view.lon(view.width) - view.lon(0));
		double step = 30;
		for (double s : new double[] { 0.1, 0.2, 0.5, 1, 2, 5, 10, 15, 30 }) {
			if (span / s <= 12) {
				step = s;
				break;
			}
		}
		g.setColor(new Color(0x70, 0x80, 0x90, 0x90));
		g.setStroke(new BasicStroke(1));
		for (double lon = -180; lon <= 180; lon += step) {
			g.drawLine((int) Math.round(view.x(lon)), 0, (int) Math.round(view.x(lon)), view.height);
		}
		for (double lat = -90; lat <= 90; lat += step) {
			g.drawLine(0, (int) Math.round(view.y(lat)), view.width, (int) Math.round(view.y(lat)));
		}
		g.dispose();
	}

	/** A vertical colour bar from the range's low (bottom) to high (top) value, with their labels. */
	static BufferedImage legend(double[] range, String units, String palette, int width, int height, boolean barOnly) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		int barWidth = barOnly ? width : Math.min(30, width);
		int top = barOnly ? 0 : 8;
		int bar = height - (barOnly ? 0 : 16);
		for (int y = 0; y < bar; y++) {
			double value = range[1] - (y + 0.5) * (range[1] - range[0]) / bar;
			g.setColor(new Color(colour(value, range, palette)));
			g.drawLine(0, top + y, barWidth - 1, top + y);
		}
		if (!barOnly) {
			g.setColor(Color.BLACK);
			g.drawString(number(range[1]), barWidth + 4, top + 10);
			g.drawString(number((range[0] + range[1]) / 2), barWidth + 4, top + bar / 2 + 5);
			g.drawString(number(range[0]), barWidth + 4, top + bar);
			g.drawString(units, barWidth + 4, top + bar / 4 + 5);
		}
		g.dispose();
		return image;
	}

	/** A line chart of values against their position, labelled with a title and the first and last x. */
	static BufferedImage chart(String title, String firstX, String lastX, double[] values, String units, int width,
			int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(image);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		int left = 70;
		int top = 25;
		int right = width - 15;
		int bottom = height - 25;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (double v : values) {
			if (!Double.isNaN(v)) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		if (min > max) {
			min = 0;
			max = 1;
		} else if (max == min) {
			max = min + 1;
		}
		g.setColor(Color.BLACK);
		g.drawString(title, left, 16);
		g.drawLine(left, top, left, bottom);
		g.drawLine(left, bottom, right, bottom);
		g.drawString(number(max), 4, top + 5);
		g.drawString(number(min), 4, bottom);
		g.drawString(units, 4, (top + bottom) / 2);
		g.drawString(firstX, left, height - 6);
		g.drawString(lastX, right - g.getFontMetrics().stringWidth(lastX), height - 6);
		Path2D line = new Path2D.Double();
		for (int n = 0; n < values.length; n++) {
			if (Double.isNaN(values[n])) {
				continue;
			}
			double x = left + (values.length == 1 ? 0.5 : (double) n / (values.length - 1)) * (right - left);
			double y = bottom - (values[n] - min) / (max - min) * (bottom - top);
			if (line.getCurrentPoint() == null) {
				line.moveTo(x, y);
			} else {
				line.lineTo(x, y);
			}
			g.fillOval((int) x - 2, (int) y - 2, 5, 5);
		}
		g.setColor(new Color(0x1f5fbf));
		g.setStroke(new BasicStroke(2));
		g.draw(line);
		g.dispose();
		return image;
	}

	static String number(double value) {
		return String.format(Locale.ROOT, "%.4g", value);
	}

	private static Graphics2D graphics(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		return g;
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
