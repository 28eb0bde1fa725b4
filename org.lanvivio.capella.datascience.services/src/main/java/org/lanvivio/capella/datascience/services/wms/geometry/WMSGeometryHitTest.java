package org.lanvivio.capella.datascience.services.wms.geometry;

import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeoCoordinate;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;

/**
 * Utilitaire de hit testing pour déterminer quelle géométrie
 * ou quel vertex a été cliqué dans le canvas WMS.
 */
public class WMSGeometryHitTest {

	/** Tolérance par défaut en pixels pour la sélection des vertices */
	public static final int DEFAULT_HANDLE_TOLERANCE_PX = 10;

	/** Tolérance par défaut en pixels pour la sélection des segments/corps */
	public static final int DEFAULT_BODY_TOLERANCE_PX = 8;

	/** Tolérance par défaut en pixels pour la sélection des points uniques (marqueurs) */
	public static final int DEFAULT_POINT_TOLERANCE_PX = 16;

	/**
	 * Résultat du hit test.
	 */
	public static class HitResult {
		private final WMSGeometryQuery query;
		private final int vertexIndex;
		private final boolean handle;
		private final boolean body;
		private final int pixelX;
		private final int pixelY;

		/**
		 * In this class a result is either a handle hit (handle true, body false) or a body hit
		 * (handle false, body true), never both.
		 */
		public HitResult(WMSGeometryQuery query, int vertexIndex,
				boolean handle, boolean body,
				int pixelX, int pixelY) {
			this.query = query;
			this.vertexIndex = vertexIndex;
			this.handle = handle;
			this.body = body;
			this.pixelX = pixelX;
			this.pixelY = pixelY;
		}

		public WMSGeometryQuery getQuery() { return query; }

		public int getVertexIndex() { return vertexIndex; }

		public boolean isHandle() { return handle; }

		public boolean isBody() { return body; }

		public int getPixelX() { return pixelX; }

		public int getPixelY() { return pixelY; }

		@Override
		public String toString() {
			return String.format("HitResult[query=%s, vertex=%d, isHandle=%b, isBody=%b]",
					query != null ? query.getName() : "null", vertexIndex, handle, body);
		}
	}

	// -------------------------------------------------------------------------
	// Hit testing
	// -------------------------------------------------------------------------

	/**
	 * Teste quelle géométrie (si n'importe) est au pixel donné.
	 *
	 * <p>Ordre de priorité :
	 * <ol>
	 *   <li>Handles (vertices) → vertexIndex défini, isHandle=true</li>
	 *   <li>Corps (segment/polygon/point proche) → vertexIndex=-1, isBody=true</li>
	 * </ol>
	 *
	 * <p>Les géométries sont testées dans l'ordre inverse (dernière = au-dessus visuellement).
	 *
	 * @param queries       liste des géométries candidates
	 * @param screenX       coordonnée X en pixels
	 * @param screenY       coordonnée Y en pixels
	 * @param bbox          bounding box de la vue
	 * @param canvasW       largeur du canvas
	 * @param canvasH       hauteur du canvas
	 * @return HitResult si une géométrie est touchée, null sinon
	 */
	public static HitResult findHit(List<WMSGeometryQuery> queries, int screenX, int screenY,
			double[] bbox, int canvasW, int canvasH) {
		// Uses 10 px for handles and 8 px for bodies.
		return findHit(queries, screenX, screenY, bbox, canvasW, canvasH,
				DEFAULT_HANDLE_TOLERANCE_PX, DEFAULT_BODY_TOLERANCE_PX);
	}

	/**
	 * Version avec tolérance configurable.
	 *
	 * @param queries              liste des géométries candidates
	 * @param screenX              coordonnée X en pixels
	 * @param screenY              coordonnée Y en pixels
	 * @param bbox                 bounding box de la vue
	 * @param canvasW              largeur du canvas
	 * @param canvasH              hauteur du canvas
	 * @param handleTolerancePx    tolérance pour les poignées de vertices
	 * @param bodyTolerancePx      tolérance pour le corps (segments)
	 * @return HitResult si une géométrie est touchée, null sinon
	 */
	public static HitResult findHit(List<WMSGeometryQuery> queries, int screenX, int screenY,
			double[] bbox, int canvasW, int canvasH,
			int handleTolerancePx, int bodyTolerancePx) {
		// bbox needs at least four values and both canvas sizes must be positive, otherwise
		// nothing can be hit.
		if (queries == null || queries.isEmpty() || bbox == null
				|| bbox.length < 4 || canvasW <= 0 || canvasH <= 0) {
			return null;
		}

		// Tester dans l'ordre inverse pour avoir la priorité aux géométries au-dessus

		// 1. Tester les handles (vertices) de toutes les géométries en priorité
		for (int qIdx = queries.size() - 1; qIdx >= 0; qIdx--) {
			WMSGeometryQuery q = queries.get(qIdx);
			if (q == null || !q.isVisible()) {
				continue;
			}

			HitResult handleHit = hitTestHandles(q, screenX, screenY, bbox, canvasW, canvasH, handleTolerancePx);
			if (handleHit != null) {
				return handleHit;
			}
		}

		// 2. Tester le corps
		for (int qIdx = queries.size() - 1; qIdx >= 0; qIdx--) {
			WMSGeometryQuery q = queries.get(qIdx);
			if (q == null || !q.isVisible()) {
				continue;
			}

			HitResult bodyHit = hitTestBody(q, screenX, screenY, bbox, canvasW, canvasH, bodyTolerancePx);
			if (bodyHit != null) {
				return bodyHit;
			}
		}

		return null;
	}

	/**
	 * Teste si un clic est proche d'un vertex (handle) d'une géométrie.
	 *
	 * @return HitResult avec vertexIndex défini, ou null si aucun handle touché
	 */
	public static HitResult hitTestHandles(WMSGeometryQuery query, int screenX, int screenY,
			double[] bbox, int canvasW, int canvasH, int tolerancePx) {
		if (query == null || query.getCoordinates() == null) {
			return null;
		}

		List<GeoCoordinate> coords = query.getCoordinates();
		int tolSq = tolerancePx * tolerancePx;

		for (int i = 0; i < coords.size(); i++) {
			GeoCoordinate c = coords.get(i);
			Point p = WMSCoordinateTransform.geoToPixel(c.getLon(), c.getLat(), bbox, canvasW, canvasH);
			int dx = screenX - p.x;
			int dy = screenY - p.y;
			// Squared distances avoid a square root. The first vertex within range in list order
			// is returned, not the nearest one.
			if (dx * dx + dy * dy <= tolSq) {
				return new HitResult(query, i, true, false, p.x, p.y);
			}
		}
		return null;
	}

	/**
	 * Teste si un clic est proche du corps (segment, polygon, point) d'une géométrie.
	 *
	 * <p>Pour les polygones, teste également si le point est à l'intérieur de la surface
	 * (méthode ray casting).
	 *
	 * @return HitResult avec vertexIndex=-1 si le corps est touché, null sinon
	 */
	public static HitResult hitTestBody(WMSGeometryQuery query, int screenX, int screenY,
			double[] bbox, int canvasW, int canvasH, int tolerancePx) {
		if (query == null || query.getCoordinates() == null) {
			return null;
		}

		// The body test uses getEffectiveCoordinates, while handles use getCoordinates, so vertex
		// indices always refer to the getCoordinates list. The null check above is on
		// getCoordinates, not on this list.
		List<GeoCoordinate> coords = query.getEffectiveCoordinates();
		if (coords.isEmpty()) {
			return null;
		}

		GeometryType type = query.getGeometryType();

		if (type == GeometryType.POINT) {
			// Test distance au point unique
			GeoCoordinate pt = coords.get(0);
			Point p = WMSCoordinateTransform.geoToPixel(pt.getLon(), pt.getLat(), bbox, canvasW, canvasH);
			// Point markers get a minimum radius: 20 px for tactical symbols, 16 px otherwise. A
			// larger caller tolerance still applies, so with the default body tolerance of 8 a
			// plain point is hit within 16 px.
			int tol = (query.isTacticalSymbol()) ? Math.max(tolerancePx, 20) : Math.max(tolerancePx, DEFAULT_POINT_TOLERANCE_PX);
			int dx = screenX - p.x;
			int dy = screenY - p.y;
			if (dx * dx + dy * dy <= tol * tol) {
				return new HitResult(query, 0, false, true, p.x, p.y);
			}
			return null;
		}

		if (type == GeometryType.LINESTRING) {
			// Test distance à chaque segment [i, i+1]
			if (coords.size() < 2) {
				return null;
			}
			for (int i = 0; i < coords.size() - 1; i++) {
				GeoCoordinate c1 = coords.get(i);
				GeoCoordinate c2 = coords.get(i + 1);

				Point p1 = WMSCoordinateTransform.geoToPixel(c1.getLon(), c1.getLat(), bbox, canvasW, canvasH);
				Point p2 = WMSCoordinateTransform.geoToPixel(c2.getLon(), c2.getLat(), bbox, canvasW, canvasH);

				double dist = pointToSegmentDistance(
						screenX, screenY,
						p1.x, p1.y,
						p2.x, p2.y);

				if (dist <= tolerancePx) {
					// Line and polygon body hits report the click position and vertexIndex -1. A
					// point body hit reports the marker pixel and index 0.
					return new HitResult(query, -1, false, true, screenX, screenY);
				}
			}
			return null;
		}

		if (type == GeometryType.POLYGON || type == GeometryType.BBOX) {
			if (coords.size() < 3) {
				return null;
			}

			// 1. Tester la frontière (comme une linestring fermée)
			for (int i = 0; i < coords.size(); i++) {
				GeoCoordinate c1 = coords.get(i);
				// The modulo closes the ring with an edge from the last vertex back to the first,
				// so coords are expected unclosed. A repeated closing point only adds a
				// zero-length edge, which pointToSegmentDistance handles.
				GeoCoordinate c2 = coords.get((i + 1) % coords.size());

				Point p1 = WMSCoordinateTransform.geoToPixel(c1.getLon(), c1.getLat(), bbox, canvasW, canvasH);
				Point p2 = WMSCoordinateTransform.geoToPixel(c2.getLon(), c2.getLat(), bbox, canvasW, canvasH);

				double dist = pointToSegmentDistance(
						screenX, screenY,
						p1.x, p1.y,
						p2.x, p2.y);

				if (dist <= tolerancePx) {
					return new HitResult(query, -1, false, true, screenX, screenY);
				}
			}

			// 2. Tester l'intérieur via ray casting
			if (isPointInPolygon(coords, screenX, screenY, bbox, canvasW, canvasH)) {
				return new HitResult(query, -1, false, true, screenX, screenY);
			}

			return null;
		}

		// Other geometry types never produce a body hit.
		return null;
	}

	// -------------------------------------------------------------------------
	// Fonctions géométriques utilitaires
	// -------------------------------------------------------------------------

	/**
	 * Distance minimale d'un point à un segment.
	 *
	 * @param px x du point
	 * @param py y du point
	 * @param x1 x de l'extrémité 1
	 * @param y1 y de l'extrémité 1
	 * @param x2 x de l'extrémité 2
	 * @param y2 y de l'extrémité 2
	 * @return distance minimale en pixels
	 */
	public static double pointToSegmentDistance(double px, double py,
			double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double l2 = dx * dx + dy * dy;

		// Segment dégénéré (point)
		if (l2 == 0) {
			return Math.hypot(px - x1, py - y1);
		}

		// Projection du point sur la droite
		double t = Math.max(0, Math.min(1, ((px - x1) * dx + (py - y1) * dy) / l2));
		double projX = x1 + t * dx;
		double projY = y1 + t * dy;

		return Math.hypot(px - projX, py - projY);
	}

	/**
	 * Test d'appartenance d'un point à un polygone via l'algorithme de ray casting.
	 *
	 * <p>Lance un rayon horizontal vers l'est depuis le point et compte les intersections
	 * avec les arêtes du polygone. Un nombre impair d'intersections = point à l'intérieur.
	 *
	 * @param coords  coordonnées du polygon (non fermé, pas de duplication du premier point)
	 * @param px      x du point en pixels écran
	 * @param py      y du point en pixels écran
	 * @param bbox    bounding box de la vue
	 * @param canvasW largeur du canvas
	 * @param canvasH hauteur du canvas
	 * @return true si le point est à l'intérieur du polygone
	 */
	public static boolean isPointInPolygon(List<GeoCoordinate> coords, int px, int py,
			double[] bbox, int canvasW, int canvasH) {
		if (coords == null || coords.size() < 3) {
			return false;
		}

		boolean inside = false;
		// j starts at the last vertex, so the first edge tested is (last, first).
		int j = coords.size() - 1;

		for (int i = 0; i < coords.size(); i++) {
			GeoCoordinate ci = coords.get(i);
			GeoCoordinate cj = coords.get(j);

			Point pi = WMSCoordinateTransform.geoToPixel(ci.getLon(), ci.getLat(), bbox, canvasW, canvasH);
			Point pj = WMSCoordinateTransform.geoToPixel(cj.getLon(), cj.getLat(), bbox, canvasW, canvasH);

			// Le rayon horizontal vers l'est croise l'arête si :
			// - i et j sont de part et d'autre du y du point
			// - et l'intersection x est à droite du point
			if (((pi.y > py) != (pj.y > py))
					&& (px < (double) ((pj.x - pi.x) * (py - pi.y)) / (pj.y - pi.y) + pi.x)) {
				inside = !inside;
			}

			j = i;
		}

		return inside;
	}
}
