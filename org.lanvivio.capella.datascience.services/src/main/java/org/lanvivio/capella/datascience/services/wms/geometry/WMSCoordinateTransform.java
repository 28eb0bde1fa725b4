package org.lanvivio.capella.datascience.services.wms.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.graphics.Point;

/**
 * Utility class providing spatial mathematics, geographic coordinate projections,
 * screen <-> world coordinate conversion, and geodesic spherical calculations.
 */
public class WMSCoordinateTransform {

	/** Earth mean radius in kilometers */
	public static final double EARTH_RADIUS_KM = 6371.0088;

	/**
	 * Converts a geographic coordinate (lon/lat) into screen pixels (X/Y) coordinates.
	 *
	 * @param lon Longitude coordinate.
	 * @param lat Latitude coordinate.
	 * @param minX Minimum longitude limit.
	 * @param minY Minimum latitude limit.
	 * @param maxX Maximum longitude limit.
	 * @param maxY Maximum latitude limit.
	 * @param canvasWidth Current canvas pixels width.
	 * @param canvasHeight Current canvas pixels height.
	 * @return Screen pixel coordinate point.
	 */
	public static Point geoToPixel(double lon, double lat, double minX, double minY, double maxX, double maxY, int canvasWidth, int canvasHeight) {
		double spanX = maxX - minX;
		double spanY = maxY - minY;

		// Return (0,0) for a degenerate or inverted bbox, or a canvas with no area, to avoid a
		// division by zero.
		if (spanX <= 0 || spanY <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
			return new Point(0, 0);
		}

		// X maps directly. Y is flipped since North is positive latitude, but on-screen Y==0 is top
		int px = (int) Math.round(((lon - minX) / spanX) * canvasWidth);
		// Example: with bbox [-180,-90,180,90] on a 360x180 canvas, lon 0 and lat 45 give pixel
		// (180, 45). Positions outside the bbox are not clamped and map outside the canvas.
		int py = (int) Math.round(((maxY - lat) / spanY) * canvasHeight);

		return new Point(px, py);
	}

	/**
	 * Overloaded conversion using consolidated bounding box array layout.
	 */
	public static Point geoToPixel(double lon, double lat, double[] bbox, int canvasWidth, int canvasHeight) {
		// The array layout is [minX, minY, maxX, maxY]. A null or short array falls back to the
		// whole world.
		if (bbox == null || bbox.length < 4) {
			return geoToPixel(lon, lat, -180.0, -90.0, 180.0, 90.0, canvasWidth, canvasHeight);
		}
		return geoToPixel(lon, lat, bbox[0], bbox[1], bbox[2], bbox[3], canvasWidth, canvasHeight);
	}

	/**
	 * Utility to convert an existing GeoCoordinate position into a screen-space point.
	 */
	public static Point geoToPixel(WMSGeometryQuery.GeoCoordinate geo, double[] bbox, int canvasWidth, int canvasHeight) {
		if (geo == null) return new Point(0, 0);
		return geoToPixel(geo.getLon(), geo.getLat(), bbox, canvasWidth, canvasHeight);
	}

	/**
	 * Converts screen pixel coordinates (X/Y) into geographic coordinates (lon/lat).
	 *
	 * @param px Screen pixel X coordinate.
	 * @param py Screen pixel Y coordinate.
	 * @param minX Minimum longitude limit.
	 * @param minY Minimum latitude limit.
	 * @param maxX Maximum longitude limit.
	 * @param maxY Maximum latitude limit.
	 * @param canvasWidth Current canvas pixels width.
	 * @param canvasHeight Current canvas pixels height.
	 * @return Geographic coordinate.
	 */
	public static WMSGeometryQuery.GeoCoordinate pixelToGeo(int px, int py, double minX, double minY, double maxX, double maxY, int canvasWidth, int canvasHeight) {
		double spanX = maxX - minX;
		double spanY = maxY - minY;

		// Only the canvas size is guarded here. A zero span simply maps every pixel to the same
		// longitude or latitude.
		if (canvasWidth <= 0 || canvasHeight <= 0) {
			return new WMSGeometryQuery.GeoCoordinate(minX, minY);
		}

		// This is the inverse of geoToPixel, exact up to its pixel rounding.
		double lon = minX + ((double) px / canvasWidth) * spanX;
		// Invert Y-axis interpolation
		double lat = maxY - ((double) py / canvasHeight) * spanY;

		return new WMSGeometryQuery.GeoCoordinate(lon, lat);
	}

	/**
	 * Overloaded conversion using consolidated bounding box array layout.
	 */
	public static WMSGeometryQuery.GeoCoordinate pixelToGeo(int px, int py, double[] bbox, int canvasWidth, int canvasHeight) {
		if (bbox == null || bbox.length < 4) {
			return pixelToGeo(px, py, -180.0, -90.0, 180.0, 90.0, canvasWidth, canvasHeight);
		}
		return pixelToGeo(px, py, bbox[0], bbox[1], bbox[2], bbox[3], canvasWidth, canvasHeight);
	}

	/**
	 * Computes the great-circle distance in kilometers between two coordinates
	 * using the Haversine formula.
	 *
	 * @param lat1 Latitude of start point (degrees).
	 * @param lon1 Longitude of start point (degrees).
	 * @param lat2 Latitude of end point (degrees).
	 * @param lon2 Longitude of end point (degrees).
	 * @return Great-circle distance in kilometers.
	 */
	public static double haversineDistanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double rLat1 = Math.toRadians(lat1);
		double rLat2 = Math.toRadians(lat2);

		double a = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) +
				Math.cos(rLat1) * Math.cos(rLat2) *
				Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);

		// Example: (0,0) to (0,1) gives about 111.19 km, i.e. one degree of arc at this radius.
		double c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));
		return EARTH_RADIUS_KM * c;
	}

	/**
	 * Formats a distance measure, showing metres for distances below 1 km
	 * and kilometres otherwise.
	 *
	 * @param distanceKm Distance in kilometers.
	 * @return Formatted distance string.
	 */
	public static String formatDistance(double distanceKm) {
		// Locale.US keeps '.' as the decimal separator. Examples: 0.5 gives "500 m", 2.5 gives
		// "2.50 km", 12.34 gives "12.3 km". Values just under 1 km, such as 0.9996, print as "1000
		// m".
		if (distanceKm < 1.0) {
			return String.format(Locale.US, "%.0f m", distanceKm * 1000.0);
		} else if (distanceKm < 10.0) {
			return String.format(Locale.US, "%.2f km", distanceKm);
		} else {
			return String.format(Locale.US, "%.1f km", distanceKm);
		}
	}

	/**
	 * Linearly interpolates coordinates (and elevation when both ends have one) between two points,
	 * including both end points.
	 */
	public static List<WMSGeometryQuery.GeoCoordinate> interpolatePoints(
			WMSGeometryQuery.GeoCoordinate p1,
			WMSGeometryQuery.GeoCoordinate p2,
			int numSteps) {
		
		List<WMSGeometryQuery.GeoCoordinate> result = new ArrayList<>();
		// In this case the two input objects themselves are returned, not new coordinates.
		if (numSteps <= 1) {
			result.add(p1);
			result.add(p2);
			return result;
		}

		// The loop is inclusive, producing numSteps+1 points. With numSteps 4, f takes the values
		// 0, 0.25, 0.5, 0.75 and 1.
		for (int i = 0; i <= numSteps; i++) {
			double f = (double) i / numSteps;
			double lon = p1.getLon() + f * (p2.getLon() - p1.getLon());
			double lat = p1.getLat() + f * (p2.getLat() - p1.getLat());
			Double ele = null;
			if (p1.getElevation() != null && p2.getElevation() != null) {
				ele = p1.getElevation() + f * (p2.getElevation() - p1.getElevation());
			}
			result.add(new WMSGeometryQuery.GeoCoordinate(lon, lat, ele));
		}
		return result;
	}

	/**
	 * Normalizes a longitude into the range [-180, 180].
	 */
	public static double normalizeLon(double lon) {
		while (lon < -180.0) lon += 360.0;
		while (lon > 180.0) lon -= 360.0;
		// Both bounds are kept: 540 becomes 180 and -540 becomes -180.
		return lon;
	}

	/**
	 * Clamps a latitude into the range [-90, 90].
	 */
	public static double clampLat(double lat) {
		return Math.max(-90.0, Math.min(90.0, lat));
	}
}
