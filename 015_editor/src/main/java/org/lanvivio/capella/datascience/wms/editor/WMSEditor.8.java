package org.lanvivio.capella.datascience.wms.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSCoordinateTransform;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;

public class WMSEditor extends EditorPart implements ILayerTypeProvider, ISelectionProvider,
		ITabbedPropertySheetPageContributor {

	private ImageVisualizationConfig imageVisualizationConfig;
	private ScrolledComposite sc;
	private Label imgLabel;

	private Point dragStartPoint = null;
	private boolean isTranslatingMap = false;
	private int totalDx = 0;
	private int totalDy = 0;

	/**
	 * A copy-on-write list lets hit tests and painting iterate over a stable snapshot while
	 * queries are added or removed.
	 */
	private List<WMSGeometryQuery> geometryQueries = new CopyOnWriteArrayList<>();
	private WMSGeometryQuery.GeometryType activeDrawType = null;
	private org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate activeTacticalTemplate = null;
	private MeteorologyFeatureTemplate activeMeteoTemplate = null;

	private List<WMSGeometryQuery.GeoCoordinate> inProgressDrawCoords = new ArrayList<>();
	private Point currentMouseCursorPt = null;
	private boolean isBezierDrawMode = false;

	private WMSGeometryQuery selectedGeometryQuery = null;
	private WMSGeometryQuery hoveredGeometryQuery = null;
	/**
	 * -1 means no vertex handle is hovered.
	 */
	private int hoveredHandleIndex = -1;
	private boolean isDraggingGeometry = false;
	private boolean isResizingGeometry = false;
	private WMSGeometryQuery.GeoCoordinate dragStartGeo = null;
	private java.util.List<WMSGeometryQuery.GeoCoordinate> dragInitialCoords = null;

	protected class MouseManager implements MouseMoveListener, MouseListener, MouseTrackListener, MouseWheelListener {
		private ImageVisualizationConfig visualizationConfig;

		@Override
		public void mouseMove(MouseEvent e) {
			// Prefer the label's size, then the scrolled composite's, and fall back to 600x400
			// when neither has been laid out yet. This keeps the pixel-to-geo conversion from
			// dividing by a zero extent.
			int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
					: (sc.getBounds().width > 0 ? sc.getBounds().width : 600);
			int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
					: (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
			double[] bbox = WMSEditor.this.computeCurrentBBOX();

			// While a draw tool is active, moving the mouse only updates the rubber-band preview
			// point. Dragging, panning, selection and hover hit-testing are all skipped.
			if (activeDrawType != null) {
				currentMouseCursorPt = new Point(e.x, e.y);
				imgLabel.redraw();
				return;
			}

			// 1. Drag Geometry Translation
			if (isDraggingGeometry && selectedGeometryQuery != null && dragStartGeo != null
					&& dragInitialCoords != null) {
				WMSGeometryQuery.GeoCoordinate curGeo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW,
						viewH);
				// The delta is measured from the press position and applied to the snapshot in
				// dragInitialCoords, not to the current vertices. Repeated move events therefore
				// never accumulate drift. For example, a press at (10, 20) and a cursor at (10.5,
				// 19.8) shift every original vertex by (+0.5, -0.2).
				double deltaLon = curGeo.getLon() - dragStartGeo.getLon();
				double deltaLat = curGeo.getLat() - dragStartGeo.getLat();

				java.util.List<WMSGeometryQuery.GeoCoordinate> updated = new ArrayList<>();
				for (WMSGeometryQuery.GeoCoordinate orig : dragInitialCoords) {
					updated.add(new WMSGeometryQuery.GeoCoordinate(orig.getLon() + deltaLon, orig.getLat() + deltaLat));
				}
				selectedGeometryQuery.setCoordinates(updated);
				updateStatusBar(String.format(Locale.US, "Moving [%s]: offset (%.4f, %.4f) -> WKT: %s",
						selectedGeometryQuery.getName(), deltaLon, deltaLat, selectedGeometryQuery.toWkt()));
				imgLabel.redraw();
				return;
			}

			// 2. Resize Vertex
			if (isResizingGeometry && selectedGeometryQuery != null && hoveredHandleIndex >= 0
					&& dragInitialCoords != null) {
				WMSGeometryQuery.GeoCoordinate curGeo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW,
						viewH);
				java.util.List<WMSGeometryQuery.GeoCoordinate> coords = selectedGeometryQuery.getCoordinates();
				// Guards against a handle index that no longer fits the coordinate list.
				if (hoveredHandleIndex < coords.size()) {
					coords.set(hoveredHandleIndex, curGeo);
					// A closed polygon ring repeats its first vertex as its last. When handle 0
					// moves, the last vertex follows so the ring stays closed, but only if it
					// matched the original first vertex within 1e-6. A closed triangle already has
					// 4 coordinates, hence the size > 3 test.
					if (selectedGeometryQuery.getGeometryType() == WMSGeometryQuery.GeometryType.POLYGON
							&& hoveredHandleIndex == 0 && coords.size() > 3) {
						WMSGeometryQuery.GeoCoordinate last = coords.get(coords.size() - 1);
						WMSGeometryQuery.GeoCoordinate firstOrig = dragInitialCoords.get(0);
						if (Math.abs(last.getLon() - firstOrig.getLon()) < 0.000001
								&& Math.abs(last.getLat() - firstOrig.getLat()) < 0.000001) {
							coords.set(coords.size() - 1,
									new WMSGeometryQuery.GeoCoordinate(curGeo.getLon(), curGeo.getLat()));
						}
					}
				}
				// Handles are reported 1-based in the status bar.
				updateStatusBar(String.format(Locale.US, "Resizing [%s] handle #%d -> (%.4f, %.4f)",
						selectedGeometryQuery.getName(), hoveredHandleIndex + 1, curGeo.getLon(), curGeo.getLat()));
				imgLabel.redraw();
				return;
			}

			if (isTranslatingMap && dragStartPoint != null) {
				// The pan offset is the total distance from the press point, not the step since
				// the last event.
				totalDx = e.x - dragStartPoint.x;
				totalDy = e.y - dragStartPoint.y;
				imgLabel.redraw();
				return;
			}

			// Normalising to the minimum corner and absolute extents gives a valid rectangle in
			// any drag direction. For example, a start at (100, 50) and a cursor at (40, 80) give
			// x=40, y=50, w=60, h=30.
			if (this.visualizationConfig.getMouseState() == 3 && dragStartPoint != null) {
				int x = Math.min(dragStartPoint.x, e.x);
				int y = Math.min(dragStartPoint.y, e.y);
				int w = Math.abs(e.x - dragStartPoint.x);
				int h = Math.abs(e.y - dragStartPoint.y);

				WMSConfigHelper.setSwtBboxSelection(this.visualizationConfig, new Rectangle(x, y, w, h));
				imgLabel.redraw();
				return;
			}

			WMSGeometryHitTest.HitResult hit = WMSGeometryHitTest.findHit(geometryQueries, e.x, e.y, bbox, viewW,
					viewH);
			if (hit != null) {
				hoveredGeometryQuery = hit.getQuery();
				hoveredHandleIndex = hit.getVertexIndex();
				if (hit.isHandle()) {
					imgLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_CROSS));
				} else {
					imgLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_SIZEALL));
				}
				imgLabel.redraw();
			} else {
				// Redraw only when the hover state actually changes, not on every move over empty
				// map.
				if (hoveredGeometryQuery != null || hoveredHandleIndex != -1) {
					hoveredGeometryQuery = null;
					hoveredHandleIndex = -1;
					imgLabel.redraw();
				}
				imgLabel.setCursor(null);
			}
		}

		@Override
		public void mouseEnter(MouseEvent e) {
		}

		@Override
		public void mouseExit(MouseEvent e) {
			if (activeDrawType != null) {
				currentMouseCursorPt = null;
				imgLabel.redraw();
			}
			if (hoveredGeometryQuery != null || hoveredHandleIndex != -1) {
				hoveredGeometryQuery = null;
				hoveredHandleIndex = -1;
				imgLabel.redraw();
			}
			imgLabel.setCursor(null);
		}

		@Override
		public void mouseHover(MouseEvent e) {
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			// A meteorology feature needs at least 3 points for a polygon and 2 otherwise. It is
			// checked before the tactical template, so it takes precedence if both are set.
			if (activeMeteoTemplate != null
					&& inProgressDrawCoords.size() >= (activeMeteoTemplate
							.getGeometryType() == WMSGeometryQuery.GeometryType.POLYGON ? 3 : 2)) {
				WMSGeometryQuery q = activeMeteoTemplate.createGeometryQuery(null, null);
				// The points are copied because inProgressDrawCoords is cleared right after the
				// query is added.
				q.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				q.setLayerName(WMSEditor.this.getPrimaryLayerName());
				// The CRS falls back to EPSG:4326 when there is no visualization config.
				q.setCrs(WMSEditor.this.imageVisualizationConfig != null ? WMSEditor.this.imageVisualizationConfig.getCrs() : "EPSG:4326");
				String wmsUrl = WMSEditor.this.getPrimaryWmsUrl();
				q.setServerUrl(wmsUrl);
				addGeometryQuery(q);
				activeDrawType = null;
				activeMeteoTemplate = null;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;
				updateStatusBar(String.format(Locale.US, "Created [%s] %s (%s) with %d points", q.getStandard(),
						q.getName(), q.getMeteoFeatureType(), q.getCoordinates().size()));
				imgLabel.redraw();
				return;
			}

			if (activeTacticalTemplate != null && inProgressDrawCoords.size() >= 2) {
				WMSGeometryQuery q = activeTacticalTemplate.createGeometryQuery(null, null);
				q.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				q.setLayerName(WMSEditor.this.getPrimaryLayerName());
				q.setCrs(WMSEditor.this.imageVisualizationConfig != null ? WMSEditor.this.imageVisualizationConfig.getCrs() : "EPSG:4326");
				String wmsUrl = WMSEditor.this.getPrimaryWmsUrl();
				q.setServerUrl(wmsUrl);
				addGeometryQuery(q);
				activeDrawType = null;
				activeTacticalTemplate = null;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;
				updateStatusBar(String.format(Locale.US, "Created [%s] %s (%s) with %d points", q.getStandard(),
						q.getName(), q.getSidc(), q.getCoordinates().size()));
				imgLabel.redraw();
				return;
			}

			if (activeDrawType == WMSGeometryQuery.GeometryType.LINESTRING && inProgressDrawCoords.size() >= 2) {
				// The suffix is currentTimeMillis modulo 10000, so it lies in 0..9999 and
				// generated names can repeat.
				WMSGeometryQuery transectQuery = new WMSGeometryQuery("Transect_" + (System.currentTimeMillis() % 10000),
						WMSGeometryQuery.GeometryType.LINESTRING, WMSGeometryQuery.WMSQueryType.GET_TRANSECT);
				transectQuery.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				transectQuery.setBezierCurveMode(isBezierDrawMode);
				transectQuery.setLayerName(WMSEditor.this.getPrimaryLayerName());
				transectQuery.setCrs(WMSEditor.this.imageVisualizationConfig != null ? WMSEditor.this.imageVisualizationConfig.getCrs() : "EPSG:4326");
				addGeometryQuery(transectQuery);
				activeDrawType = null;
				isBezierDrawMode = false;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;
				updateStatusBar(String.format(Locale.US, "Created Transect%s with %d points (Length: %s)",
						transectQuery.isBezierCurveMode() ? " (Bézier)" : "", transectQuery.getCoordinates().size(),
						WMSCoordinateTransform.formatDistance(transectQuery.calculateLengthKm())));
				imgLabel.redraw();
			} else if (activeDrawType == WMSGeometryQuery.GeometryType.POLYGON && inProgressDrawCoords.size() >= 3) {
				WMSGeometryQuery polyQuery = new WMSGeometryQuery("ROI_" + (System.currentTimeMillis() % 10000),
						WMSGeometryQuery.GeometryType.POLYGON, WMSGeometryQuery.WMSQueryType.OVERPASS_ROI);
				polyQuery.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				polyQuery.setBezierCurveMode(isBezierDrawMode);
				polyQuery.setLayerName(WMSEditor.this.getPrimaryLayerName());
				polyQuery.setCrs(WMSEditor.this.imageVisualizationConfig != null ? WMSEditor.this.imageVisualizationConfig.getCrs() : "EPSG:4326");
				addGeometryQuery(polyQuery);
				activeDrawType = null;
				isBezierDrawMode = false;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;
				updateStatusBar(String.format(Locale.US, "Created Polygon ROI%s with %d points",
						polyQuery.isBezierCurveMode() ? " (Bézier)" : "", polyQuery.getCoordinates().size()));
				imgLabel.redraw();
			} else if (activeDrawType == null) {
				int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
						: (sc.getBounds().width > 0 ? sc.getBounds().width : 600);
				int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
						: (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
				double[] bbox = WMSEditor.this.computeCurrentBBOX();
				WMSGeometryHitTest.HitResult hit = WMSGeometryHitTest.findHit(geometryQueries, e.x, e.y, bbox, viewW,
						viewH);
				if (hit != null) {
					WMSEditor.this.setSelectedGeometry(hit.getQuery(), true);
					// Automatically execute geometry query on double click
					WMSEditor.this.executeGeometryQuery(selectedGeometryQuery);
				}
			}
		}

	}

}
