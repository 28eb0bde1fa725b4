package org.lanvivio.capella.datascience.wms.editor;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.DatascienceActivityManager;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSCoordinateTransform;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.wms.editor.outline.WMSEditorContentOutlinePage;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;

/**
 * Editor that shows WMS imagery and lets the user pan, zoom and draw, move or resize geometry
 * queries on it.
 */
public class WMSEditor extends EditorPart
		implements ILayerTypeProvider, ISelectionProvider, ITabbedPropertySheetPageContributor {
	private double panOffsetX = 0.0;
	private double panOffsetY = 0.0;
	private Point lastDragPoint = null;
	private Point dragStartPoint = null;
	private boolean isTranslatingMap = false;
	private int totalDx = 0;
	private int totalDy = 0;
	private int pendingTranslateDx = 0;
	private int pendingTranslateDy = 0;
	/**
	 * Iterators see a snapshot, so queries added while a hit test or paint iterates do not cause
	 * an exception.
	 */
	private List<WMSGeometryQuery> geometryQueries = new java.util.concurrent.CopyOnWriteArrayList<>();
	private WMSGeometryQuery.GeometryType activeDrawType = null;
	private TacticalSymbolTemplate activeTacticalTemplate = null;
	private MeteorologyFeatureTemplate activeMeteoTemplate = null;
	private List<WMSGeometryQuery.GeoCoordinate> inProgressDrawCoords = new ArrayList<>();
	private Point currentMouseCursorPt = null;
	private WMSGeometryQuery selectedGeometryQuery = null;
	private int hoveredHandleIndex = -1;
	private boolean isDraggingGeometry = false;
	private boolean isResizingGeometry = false;
	private WMSGeometryQuery.GeoCoordinate dragStartGeo = null;
	private List<WMSGeometryQuery.GeoCoordinate> dragInitialCoords = null;

	private TacticalActivityManager.ITacticalActivityListener tacticalActivityListener;
	private DatascienceActivityManager.IDatascienceActivityListener datascienceActivityListener;
	/**
	 * These six threads live until dispose shuts the pool down.
	 */
	private ExecutorService httpExecutor = java.util.concurrent.Executors.newFixedThreadPool(6);

	private WMSEditorContentOutlinePage outlinePage;
	private ComposedAdapterFactory adapterFactory;

	/**
	 * Listeners are removed first so no activity callback reaches a half-disposed editor.
	 * shutdownNow interrupts running requests rather than waiting for them, and super.dispose runs
	 * last.
	 */
	@Override
	public void dispose() {
		if (tacticalActivityListener != null) {
			TacticalActivityManager.removeTacticalActivityListener(tacticalActivityListener);
			tacticalActivityListener = null;
		}
		if (datascienceActivityListener != null) {
			DatascienceActivityManager.removeDatascienceActivityListener(datascienceActivityListener);
			datascienceActivityListener = null;
		}
		if (httpExecutor != null && !httpExecutor.isShutdown()) {
			httpExecutor.shutdownNow();
		}
		if (outlinePage != null) {
			outlinePage.dispose();
			outlinePage = null;
		}
		if (adapterFactory != null) {
			adapterFactory.dispose();
			adapterFactory = null;
		}
		super.dispose();
	}

	/**
	 * Translates mouse input into drawing, geometry selection, move or resize, map panning, and
	 * rubber-band zoom, in that order of precedence.
	 */
	protected class MouseManager implements MouseMoveListener, MouseListener, MouseTrackListener, MouseWheelListener {

        private ImageVisualizationConfig visualizationConfig;

        /**
         * This config carries the rubber-band selection and mouse state. CRS and pan offsets are
         * read from the editor's imageVisualizationConfig instead.
         */
        public MouseManager(final ImageVisualizationConfig visualizationConfig) {
            this.visualizationConfig = visualizationConfig;
        }

        @Override
        public void mouseScrolled(MouseEvent e) {
            // The wheel zooms only with CTRL or MOD1 held, so a plain wheel is left to the
            // scrolled composite. A count of 0 does nothing.
            if ((e.stateMask & (SWT.CTRL | SWT.MOD1)) != 0) {
                if (e.count > 0) {
                    zoomIn();
                } else if (e.count < 0) {
                    zoomOut();
                }
            }
        }

        @Override
        public void mouseDown(MouseEvent e) {
            // Drawing mode takes precedence over selection. Buttons other than left and right fall
            // through to hit-testing below.
            if (activeDrawType != null) {
                // Before layout the label can report zero size, so the scrolled composite's size
                // is used, then a fixed 600x400. pixelToGeo must divide by a nonzero size.
                int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
                        : (sc.getBounds().width > 0 ? sc.getBounds().width : 600);
                int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
                        : (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
                double[] bbox = computeCurrentBBOX();
                WMSGeometryQuery.GeoCoordinate geo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW, viewH);

                if (e.button == 1) { // Left click
                    // The vertex is recorded even for point templates, which clear the list
                    // straight after.
                    inProgressDrawCoords.add(geo);

                    // If both a meteorology and a tactical template are set, the meteorology
                    // template wins.
                    if (activeMeteoTemplate != null) {
                        if (activeMeteoTemplate.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
                            WMSGeometryQuery q = activeMeteoTemplate.createGeometryQuery(null, null);
                            q.addCoordinate(geo.getLon(), geo.getLat());
                            q.setLayerName(getPrimaryLayerName());
                            // With no editor config, coordinates are tagged EPSG:4326.
                            q.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
                            String wmsUrl = getPrimaryWmsUrl();
                            q.setServerUrl(wmsUrl);
                            addGeometryQuery(q);
                            activeDrawType = null;
                            activeMeteoTemplate = null;
                            inProgressDrawCoords.clear();
                            currentMouseCursorPt = null;
                            updateStatusBar(String.format(java.util.Locale.US, "Placed [%s] %s (%s) at (%.4f, %.4f)",
                                    q.getStandard(), q.getName(), q.getMeteoFeatureType(), geo.getLon(), geo.getLat()));
                        } else {
                            updateStatusBar(String.format(java.util.Locale.US,
                                    "Added vertex #%d for [%s] %s at (%.4f, %.4f) - Double-click to complete",
                                    inProgressDrawCoords.size(), activeMeteoTemplate.getStandard(),
                                    activeMeteoTemplate.getName(), geo.getLon(), geo.getLat()));
                        }
                    } else if (activeTacticalTemplate != null) {
                        if (activeTacticalTemplate.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
                            WMSGeometryQuery q = activeTacticalTemplate.createGeometryQuery(null, null);
                            q.addCoordinate(geo.getLon(), geo.getLat());
                            q.setLayerName(getPrimaryLayerName());
                            q.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
                            String wmsUrl = getPrimaryWmsUrl();
                            q.setServerUrl(wmsUrl);
                            addGeometryQuery(q);
                            activeDrawType = null;
                            activeTacticalTemplate = null;
                            inProgressDrawCoords.clear();
                            currentMouseCursorPt = null;
                            updateStatusBar(String.format(java.util.Locale.US, "Placed [%s] %s (%s) at (%.4f, %.4f)",
                                    q.getStandard(), q.getName(), q.getSidc(), geo.getLon(), geo.getLat()));
                        } else {
                            updateStatusBar(String.format(java.util.Locale.US,
                                    "Added vertex #%d for [%s] %s at (%.4f, %.4f) - Double-click to complete",
                                    inProgressDrawCoords.size(), activeTacticalTemplate.getStandard().getCode(),
                                    activeTacticalTemplate.getName(), geo.getLon(), geo.getLat()));
                        }
                    } else if (activeDrawType == WMSGeometryQuery.GeometryType.POINT) {
                        // Auto-complete point drawing instantly
                        WMSGeometryQuery pointQuery = new WMSGeometryQuery(
                                "ProbePoint_" + (System.currentTimeMillis() % 10000),
                                WMSGeometryQuery.GeometryType.POINT, WMSGeometryQuery.WMSQueryType.GET_TIMESERIES);
                        pointQuery.addCoordinate(geo.getLon(), geo.getLat());
                        pointQuery.setLayerName(getPrimaryLayerName());
                        pointQuery.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
                        addGeometryQuery(pointQuery);

                        activeDrawType = null;
                        inProgressDrawCoords.clear();
                        currentMouseCursorPt = null;
                        updateStatusBar(
                                String.format(java.util.Locale.US, "Created Point Probe at (%.4f, %.4f)", geo.getLon(), geo.getLat()));
                    } else {
                        updateStatusBar(String.format(java.util.Locale.US,
                                "Added vertex #%d at (%.4f, %.4f) - Double-click to complete transect",
                                inProgressDrawCoords.size(), geo.getLon(), geo.getLat()));
                    }
                    imgLabel.redraw();
                    return;
                } else if (e.button == 3) { // Right click - cancel drawing
                    activeDrawType = null;
                    activeTacticalTemplate = null;
                    activeMeteoTemplate = null;
                    inProgressDrawCoords.clear();
                    currentMouseCursorPt = null;
                    updateStatusBar("Drawing canceled.");
                    imgLabel.redraw();
                    return;
                }
            }

            // ── Geometry Selection and Vertex/Body Interaction Hit-Testing ──
            int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
                    : (sc.getBounds().width > 0 ? sc.getBounds().width : 600);
            int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
                    : (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
            double[] bbox = computeCurrentBBOX();

            WMSGeometryHitTest.HitResult hit = WMSGeometryHitTest.findHit(geometryQueries, e.x, e.y, bbox, viewW, viewH);
            if (hit != null) {
                selectedGeometryQuery = hit.getQuery();
                setSelectedGeometry(selectedGeometryQuery, true);
                // Focus ends on the label so keys such as Delete reach it.
                sc.setFocus();
                imgLabel.setFocus();

                if (e.button == 1) { // Left click
                    dragStartGeo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW, viewH);
                    // This is a separate list taken at press time, but it holds the same
                    // coordinate objects as the query.
                    dragInitialCoords = new ArrayList<>(selectedGeometryQuery.getCoordinates());

                    // Pressing a handle resizes by that vertex; pressing the body moves the whole
                    // geometry.
                    if (hit.isHandle()) {
                        isResizingGeometry = true;
                        isDraggingGeometry = false;
                        hoveredHandleIndex = hit.getVertexIndex();
                        updateStatusBar(String.format(java.util.Locale.US, "Selected handle #%d of [%s] for resizing",
                                hit.getVertexIndex() + 1, selectedGeometryQuery.getName()));
                    } else {
                        isDraggingGeometry = true;
                        isResizingGeometry = false;
                        hoveredHandleIndex = -1;
                        updateStatusBar(String.format(java.util.Locale.US, "Selected [%s] for moving (drag to reposition)",
                                selectedGeometryQuery.getName()));
                    }
                    imgLabel.redraw();
                    return;
                } else if (e.button == 3) { // Right click
                    updateStatusBar(String.format(java.util.Locale.US,
                            "Selected [%s] - Right-click for options or press Delete to remove", selectedGeometryQuery.getName()));
                    imgLabel.redraw();
                    return;
                }
            }

            // With SHIFT or ALT held, any button starts a rubber band of zero size at the press
            // point, and panning is off.
            if ((e.stateMask & (SWT.SHIFT | SWT.ALT)) != 0) {
                isTranslatingMap = false;
                dragStartPoint = new Point(e.x, e.y);
                visualizationConfig.setMouseState(3);
                WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(e.x, e.y, 0, 0));
                imgLabel.redraw();
            } else if (e.button == 1) {
                // Clear active selection on empty map click
                if (selectedGeometryQuery != null) {
                    // The cast picks the GeometryQueryItem overload for the null argument.
                    setSelectedGeometry((GeometryQueryItem) null, true);
                }
                isTranslatingMap = true;
                dragStartPoint = new Point(e.x, e.y);
                // Totals restart at each press so deltas from an earlier pan do not leak in.
                totalDx = 0;
                totalDy = 0;
                sc.setFocus();
            }
        }

        @Override
        public void mouseUp(MouseEvent e) {
            // While drawing, every action happens on press, so release must not start a pan or
            // zoom.
            if (activeDrawType != null) {
                // Mouse up is ignored while drawing
                return;
            }

            // Move and resize are committed only on release: the model item is synced once and the
            // resulting WKT is shown.
            if (isDraggingGeometry || isResizingGeometry) {
                isDraggingGeometry = false;
                isResizingGeometry = false;
                dragStartGeo = null;
                dragInitialCoords = null;

                if (selectedGeometryQuery != null) {
                    syncGeometryQueryItem(selectedGeometryQuery);
                    updateStatusBar(String.format(java.util.Locale.US, "Updated [%s]: %s", selectedGeometryQuery.getName(),
                            selectedGeometryQuery.toWkt()));
                }
                imgLabel.redraw();
                return;
            }

            if (isTranslatingMap && dragStartPoint != null) {
                int totalDxPx = e.x - dragStartPoint.x;
                int totalDyPx = e.y - dragStartPoint.y;
                isTranslatingMap = false;
                dragStartPoint = null;
                lastDragPoint = null;
                totalDx = 0;
                totalDy = 0;

                // A press and release within 1 px on both axes counts as a click, so the editor is
                // neither panned nor marked dirty.
                if (Math.abs(totalDxPx) <= 1 && Math.abs(totalDyPx) <= 1) {
                    imgLabel.redraw();
                    return;
                }

                // These totals keep growing across releases and are not reset here.
                pendingTranslateDx += totalDxPx;
                pendingTranslateDy += totalDyPx;

                int widgetW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
                        : (sc.getBounds().width > 0 ? sc.getBounds().width : 600);
                int widgetH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
                        : (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
                double[] bbox = computeCurrentBBOX();
                double spanX = bbox[2] - bbox[0];
                double spanY = bbox[3] - bbox[1];
                // Dragging right moves the view west, so X is negated, while screen Y grows
                // downward, so Y keeps its sign. For example, a 100 px drag right in an 800 px
                // wide view spanning 40 degrees gives shiftX = -(100/800)*40 = -5.
                double shiftX = -((double) totalDxPx / widgetW) * spanX;
                double shiftY = ((double) totalDyPx / widgetH) * spanY;
                panOffsetX += shiftX;
                panOffsetY += shiftY;

                // Save panOffsets to config
                if (imageVisualizationConfig != null) {
                    imageVisualizationConfig.setPanOffsetX(panOffsetX);
                    imageVisualizationConfig.setPanOffsetY(panOffsetY);
                }

                markDirty(true);
                // The 50 ms delay lets a quick run of pans or zooms be rebuilt once.
                scheduleDebouncedBuildImage(50);
            } else if (dragStartPoint != null) {
                visualizationConfig.setMouseState(4);
                Rectangle sel = WMSConfigHelper.getSwtBboxSelection(visualizationConfig);

                // If the rubber band was not tracked during the drag, it is rebuilt from the press
                // and release points. min and abs normalise it, so dragging in any direction gives
                // a positive width and height.
                if (sel == null || sel.width <= 0 || sel.height <= 0) {
                    int x = Math.min(dragStartPoint.x, e.x);
                    int y = Math.min(dragStartPoint.y, e.y);
                    int w = Math.abs(e.x - dragStartPoint.x);
                    int h = Math.abs(e.y - dragStartPoint.y);
                    sel = new Rectangle(x, y, w, h);
                }
                dragStartPoint = null;

                // Both sides must exceed 5 px before zooming, so a near-click with SHIFT or ALT
                // only clears the band.
                if (sel != null && sel.width > 5 && sel.height > 5) {
                    // This path falls back to 800x600, while the other paths fall back to 600x400.
                    int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
                            : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
                    int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
                            : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);
                    applyBBoxZoom(sel, viewW, viewH);

                    // Clear selection box
                    WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(0, 0, 0, 0));

                    markDirty(true);
                    scheduleDebouncedBuildImage(50);
                } else {
                    // Selection too small, just clear it
                    WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(0, 0, 0, 0));
                    imgLabel.redraw();
                }
            } else {
                visualizationConfig.setMouseState(4);
                WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(0, 0, 0, 0));
                imgLabel.redraw();
            }
        }

    }

    private ILogger logger = Logger.getLogger(WMSEditor.class);

	private ImageVisualizationConfig imageVisualizationConfig;

	private File editorFile;
	private ScrolledComposite sc;
	private Label imgLabel;

}
