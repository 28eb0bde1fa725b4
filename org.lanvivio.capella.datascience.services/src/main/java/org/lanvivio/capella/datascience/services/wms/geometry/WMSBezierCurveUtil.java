package org.lanvivio.capella.datascience.services.wms.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class providing mathematical algorithms to generate smooth Cubic Bézier / Catmull-Rom Splines
 * from sparse coordinate path nodes.
 */
public final class WMSBezierCurveUtil {

	/** Default curve tension. */
	public static final double DEFAULT_TENSION = 0.5;

	/** Default number of interpolated points per segment. */
	public static final int DEFAULT_SUBDIVISIONS = 16;

	public static final double MIN_TENSION = 0.0;
	public static final double MAX_TENSION = 1.0;
	public static final int MIN_SUBDIVISIONS = 2;
	public static final int MAX_SUBDIVISIONS = 64;

	private WMSBezierCurveUtil() {
		// Prevent instantiation
	}

	/**
	 * Computes a smooth spline through a list of control points using Catmull-Rom Bézier tangents.
	 *
	 * @param controlPoints Control point coordinates.
	 * @param isClosed Whether the path should close to form a looping Polygon.
	 * @param tension Smoothing factor, clamped to [0.0, 1.0].
	 * @param subdivisions Number of points generated per segment between control nodes, clamped to [2, 64].
	 * @return Smooth list of dense spline coordinate points.
	 */
	public static List<WMSGeometryQuery.GeoCoordinate> computeBezierSpline(
			List<WMSGeometryQuery.GeoCoordinate> controlPoints,
			boolean isClosed,
			double tension,
			int subdivisions) {

		if (controlPoints == null || controlPoints.isEmpty()) {
			return Collections.emptyList();
		}

		// Out-of-range settings are clamped, not rejected: tension 1.5 becomes 1.0 and
		// subdivisions 0 becomes 2. Negative tension becomes 0, which later selects the
		// straight-segment path.
		double tau = Math.max(MIN_TENSION, Math.min(MAX_TENSION, tension));
		int subs = Math.max(MIN_SUBDIVISIONS, Math.min(MAX_SUBDIVISIONS, subdivisions));

		// A single open point cannot be smoothed; return a copy
		if (!isClosed && controlPoints.size() < 2) {
			List<WMSGeometryQuery.GeoCoordinate> copy = new ArrayList<>(controlPoints.size());
			for (WMSGeometryQuery.GeoCoordinate pt : controlPoints) {
				copy.add(pt.clone());
			}
			return copy;
		}

		if (isClosed) {
			return computeClosedBezierSpline(controlPoints, tau, subs);
		} else {
			return computeOpenBezierSpline(controlPoints, tau, subs);
		}
	}

	/**
	 * Computes an interpolating spline for an open linestring.
	 */
	private static List<WMSGeometryQuery.GeoCoordinate> computeOpenBezierSpline(
			List<WMSGeometryQuery.GeoCoordinate> pts,
			double tension,
			int subdivisions) {

		int n = pts.size();
		if (n < 2) {
			List<WMSGeometryQuery.GeoCoordinate> copy = new ArrayList<>(n);
			for (WMSGeometryQuery.GeoCoordinate pt : pts) {
				copy.add(pt.clone());
			}
			return copy;
		}

		// With only two nodes, both reflected phantom points lie on the same line, so the Bézier
		// handles stay on the segment and the curve would be straight anyway. Linear interpolation
		// gives the same shape with even spacing.
		if (n == 2 || tension <= 0.0) {
			// Pure straight linear interpolation spans
			List<WMSGeometryQuery.GeoCoordinate> result = new ArrayList<>();
			for (int i = 0; i < n - 1; i++) {
				WMSGeometryQuery.GeoCoordinate p0 = pts.get(i);
				WMSGeometryQuery.GeoCoordinate p1 = pts.get(i + 1);
				for (int s = 0; s < subdivisions; s++) {
					// t runs from 0 up to (subdivisions-1)/subdivisions and never reaches 1. This
					// keeps each segment's end from being duplicated as the next segment's start.
					// The last node is appended once after the loop, giving (n-1)*subdivisions+1
					// points, e.g. 3*16+1 = 49 for four nodes.
					double t = (double) s / subdivisions;
					result.add(interpolateLinear(p0, p1, t));
				}
			}
			result.add(pts.get(n - 1).clone());
			return result;
		}

		// Catmull-Rom Spline computations converted to Cubic Bézier curve equivalents:
		// Catmull-Rom tangent factor t = tension / 3.0
		List<WMSGeometryQuery.GeoCoordinate> smoothed = new ArrayList<>((n - 1) * subdivisions + 1);
		for (int i = 0; i < n - 1; i++) {
			// Select active nodes. If at path edges, virtually extrapolate phantom points
			WMSGeometryQuery.GeoCoordinate pPrev = (i == 0)
					? extrapolateVirtualPoint(pts.get(1), pts.get(0))
					: pts.get(i - 1);

			WMSGeometryQuery.GeoCoordinate p0 = pts.get(i);
			WMSGeometryQuery.GeoCoordinate p1 = pts.get(i + 1);

			WMSGeometryQuery.GeoCoordinate pNext = (i == n - 2)
					? extrapolateVirtualPoint(pts.get(n - 2), pts.get(n - 1))
					: pts.get(i + 2);

			// Compute control point positions (tangents)
			double factor = tension / 3.0;
			// Handle = p0 + tension/3 * (p1 - pPrev). At the default tension 0.5 this is (p1 -
			// pPrev)/6, the uniform Catmull-Rom tangent of (p1 - pPrev)/2 scaled by the Bézier
			// third. The curve therefore passes through every node.
			WMSGeometryQuery.GeoCoordinate c1 = new WMSGeometryQuery.GeoCoordinate(
					p0.getLon() + factor * (p1.getLon() - pPrev.getLon()),
					p0.getLat() + factor * (p1.getLat() - pPrev.getLat()),
					interpolateElevationTangent(p0, pPrev, p1, factor, true)
			);

			WMSGeometryQuery.GeoCoordinate c2 = new WMSGeometryQuery.GeoCoordinate(
					p1.getLon() - factor * (pNext.getLon() - p0.getLon()),
					p1.getLat() - factor * (pNext.getLat() - p0.getLat()),
					interpolateElevationTangent(p1, pNext, p0, factor, false)
			);

			// Interpolate dense points across the segment
			for (int s = 0; s < subdivisions; s++) {
				double t = (double) s / subdivisions;
				smoothed.add(calculateCubicBezierPoint(p0, c1, c2, p1, t));
			}
		}
		// Guarantee termination matches exactly at last node
		smoothed.add(pts.get(n - 1).clone());

		return smoothed;
	}

	/**
	 * Computes an interpolating spline for a closed polygon ring.
	 */
	private static List<WMSGeometryQuery.GeoCoordinate> computeClosedBezierSpline(
			List<WMSGeometryQuery.GeoCoordinate> rawPts,
			double tension,
			int subdivisions) {

		// Compile unique sequence ignoring trailing close duplications
		List<WMSGeometryQuery.GeoCoordinate> uniquePts = new ArrayList<>(rawPts.size());
		for (WMSGeometryQuery.GeoCoordinate pt : rawPts) {
			// Drops the last raw point when it repeats the first, so an explicitly closed ring is
			// not treated as having an extra node.
			if (uniquePts.isEmpty() || !(uniquePts.get(0).equals(pt) && uniquePts.size() >= rawPts.size() - 1)) {
				uniquePts.add(pt);
			}
		}
		// If path was passed closed explicitly with matching loop start nodes
		if (uniquePts.size() > 1 && uniquePts.get(0).equals(uniquePts.get(uniquePts.size() - 1))) {
			uniquePts.remove(uniquePts.size() - 1);
		}

		int k = uniquePts.size();
		// Fewer than three distinct nodes cannot form a ring, so the input is returned as copies
		// of rawPts, including any closing duplicate.
		if (k < 3) {
			List<WMSGeometryQuery.GeoCoordinate> copy = new ArrayList<>(rawPts.size());
			for (WMSGeometryQuery.GeoCoordinate pt : rawPts) {
				copy.add(pt.clone());
			}
			return copy;
		}

		if (tension <= 0.0) {
			// Degrade into straight polygonal segments
			List<WMSGeometryQuery.GeoCoordinate> result = new ArrayList<>();
			for (int i = 0; i < k; i++) {
				WMSGeometryQuery.GeoCoordinate p0 = uniquePts.get(i);
				WMSGeometryQuery.GeoCoordinate p1 = uniquePts.get((i + 1) % k);
				for (int s = 0; s < subdivisions; s++) {
					double t = (double) s / subdivisions;
					result.add(interpolateLinear(p0, p1, t));
				}
			}
			result.add(uniquePts.get(0).clone()); // Auto close
			return result;
		}

		// Closing smooth geometry curve sequence
		List<WMSGeometryQuery.GeoCoordinate> smoothed = new ArrayList<>(k * subdivisions + 1);
		double factor = tension / 3.0;

		for (int i = 0; i < k; i++) {
			// Indices wrap modulo k, so the first and last segments use real neighbours from the
			// other end of the ring rather than phantom points.
			WMSGeometryQuery.GeoCoordinate pPrev = uniquePts.get((i - 1 + k) % k);
			WMSGeometryQuery.GeoCoordinate p0 = uniquePts.get(i);
			WMSGeometryQuery.GeoCoordinate p1 = uniquePts.get((i + 1) % k);
			WMSGeometryQuery.GeoCoordinate pNext = uniquePts.get((i + 2) % k);

			// Bézier Control Handle tangents
			WMSGeometryQuery.GeoCoordinate c1 = new WMSGeometryQuery.GeoCoordinate(
					p0.getLon() + factor * (p1.getLon() - pPrev.getLon()),
					p0.getLat() + factor * (p1.getLat() - pPrev.getLat()),
					interpolateElevationTangent(p0, pPrev, p1, factor, true)
			);

			WMSGeometryQuery.GeoCoordinate c2 = new WMSGeometryQuery.GeoCoordinate(
					p1.getLon() - factor * (pNext.getLon() - p0.getLon()),
					p1.getLat() - factor * (pNext.getLat() - p0.getLat()),
					interpolateElevationTangent(p1, pNext, p0, factor, false)
			);

			for (int s = 0; s < subdivisions; s++) {
				double t = (double) s / subdivisions;
				smoothed.add(calculateCubicBezierPoint(p0, c1, c2, p1, t));
			}
		}

		// Close the ring by repeating the first generated point
		smoothed.add(smoothed.get(0).clone());
		return smoothed;
	}

	/**
	 * Generates a coordinate point using the standard Cubic Bézier Basis Polynomials.
	 * $$ B(t) = (1-t)^3 P_0 + 3(1-t)^2 t P_1 + 3(1-t) t^2 P_2 + t^3 P_3 $$
	 */
	public static WMSGeometryQuery.GeoCoordinate calculateCubicBezierPoint(
			WMSGeometryQuery.GeoCoordinate p0,
			WMSGeometryQuery.GeoCoordinate c1,
			WMSGeometryQuery.GeoCoordinate c2,
			WMSGeometryQuery.GeoCoordinate p1,
			double t) {

		double t2 = t * t;
		double t3 = t2 * t;
		double u = 1.0 - t;
		double u2 = u * u;
		double u3 = u2 * u;

		// The four weights always sum to 1. At t = 0.5 they are 0.125, 0.375, 0.375 and 0.125.
		double b0 = u3;
		double b1 = 3.0 * u2 * t;
		double b2 = 3.0 * u * t2;
		double b3 = t3;

		double lon = b0 * p0.getLon() + b1 * c1.getLon() + b2 * c2.getLon() + b3 * p1.getLon();
		double lat = b0 * p0.getLat() + b1 * c1.getLat() + b2 * c2.getLat() + b3 * p1.getLat();

		Double ele = null;
		// Elevation is produced only when both segment ends have one. A missing handle elevation
		// falls back to its own endpoint's value.
		if (p0.getElevation() != null && p1.getElevation() != null) {
			double c1Ele = (c1.getElevation() != null) ? c1.getElevation() : p0.getElevation();
			double c2Ele = (c2.getElevation() != null) ? c2.getElevation() : p1.getElevation();
			ele = b0 * p0.getElevation() + b1 * c1Ele + b2 * c2Ele + b3 * p1.getElevation();
		}

		return new WMSGeometryQuery.GeoCoordinate(lon, lat, ele);
	}

	/**
	 * Interpolates straight linear segments.
	 */
	private static WMSGeometryQuery.GeoCoordinate interpolateLinear(
			WMSGeometryQuery.GeoCoordinate p0,
			WMSGeometryQuery.GeoCoordinate p1,
			double t) {

		double lon = p0.getLon() + (p1.getLon() - p0.getLon()) * t;
		double lat = p0.getLat() + (p1.getLat() - p0.getLat()) * t;

		Double ele = null;
		if (p0.getElevation() != null && p1.getElevation() != null) {
			ele = p0.getElevation() + (p1.getElevation() - p0.getElevation()) * t;
		}

		return new WMSGeometryQuery.GeoCoordinate(lon, lat, ele);
	}

	/**
	 * Generates a phantom point by reflecting pFrom through pEnd, used as a tangent reference at open path ends.
	 */
	private static WMSGeometryQuery.GeoCoordinate extrapolateVirtualPoint(
			WMSGeometryQuery.GeoCoordinate pFrom,
			WMSGeometryQuery.GeoCoordinate pEnd) {
		
		// This reflects pFrom through pEnd. For example, pEnd (1,0) and pFrom (2,0) give (0,0), so
		// the end tangent follows the direction of the neighbouring segment.
		double lon = 2.0 * pEnd.getLon() - pFrom.getLon();
		double lat = 2.0 * pEnd.getLat() - pFrom.getLat();

		Double ele = null;
		if (pEnd.getElevation() != null && pFrom.getElevation() != null) {
			ele = 2.0 * pEnd.getElevation() - pFrom.getElevation();
		}

		return new WMSGeometryQuery.GeoCoordinate(lon, lat, ele);
	}

	/**
	 * Interpolate elevation values along curve Bézier tangents.
	 */
	private static Double interpolateElevationTangent(
			WMSGeometryQuery.GeoCoordinate pBase,
			WMSGeometryQuery.GeoCoordinate pA,
			WMSGeometryQuery.GeoCoordinate pB,
			double factor,
			boolean isC1) {
		
		// The argument order mirrors the lon/lat handle formulas. For c1, pA is pPrev and pB is
		// p1; for c2, pA is pNext and pB is p0. A missing neighbour elevation contributes a zero
		// difference.
		if (pBase.getElevation() == null) return null;
		
		double eleA = (pA.getElevation() != null) ? pA.getElevation() : pBase.getElevation();
		double eleB = (pB.getElevation() != null) ? pB.getElevation() : pBase.getElevation();

		return isC1 ? pBase.getElevation() + factor * (eleB - eleA) : pBase.getElevation() - factor * (eleA - eleB);
	}

	/**
	 * Helper function to process a raw parsed string from WKT to a high-density smooth WKT.
	 */
	public static String smoothifyWkt(String wkt, double tension, int subdivisions) {
		// A blank input yields an empty string. If the input cannot be parsed or has no
		// coordinates, it is returned unchanged.
		if (wkt == null || wkt.trim().isEmpty()) return "";

		WMSGeometryQuery query = WMSGeometryQuery.fromWkt(wkt);
		if (query == null || query.getCoordinates().isEmpty()) return wkt;

		WMSGeometryQuery.GeometryType gType = query.getGeometryType();
		// Only POLYGON and BBOX are treated as rings and written back as POLYGON. Every other
		// geometry type is written as LINESTRING.
		boolean isClosed = (gType == WMSGeometryQuery.GeometryType.POLYGON || gType == WMSGeometryQuery.GeometryType.BBOX);

		List<WMSGeometryQuery.GeoCoordinate> smoothed = computeBezierSpline(query.getCoordinates(), isClosed, tension, subdivisions);
		if (smoothed.isEmpty()) return wkt;

		StringBuilder sb = new StringBuilder();
		if (isClosed) {
			sb.append("POLYGON((");
			for (int i = 0; i < smoothed.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(smoothed.get(i).toString());
			}
			sb.append("))");
		} else {
			sb.append("LINESTRING(");
			for (int i = 0; i < smoothed.size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(smoothed.get(i).toString());
			}
			sb.append(")");
		}
		return sb.toString();
	}
}
