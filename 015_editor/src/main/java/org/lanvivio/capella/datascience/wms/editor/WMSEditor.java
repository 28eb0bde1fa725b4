package org.lanvivio.capella.datascience.wms.editor;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.DatascienceActivityManager;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.wms.editor.outline.WMSEditorContentOutlinePage;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;

@SuppressWarnings("restriction")
public class WMSEditor extends EditorPart implements ILayerTypeProvider, ISelectionProvider, ITabbedPropertySheetPageContributor {


	/**
	 * This id must match the id under which the editor is declared to the workbench.
	 */
	public final static String ID = "org.lanvivio.capella.datascience.wms.editor.WMSEditor";

	private final ListenerList<ISelectionChangedListener> selectionChangedListeners = new ListenerList<ISelectionChangedListener>();

	/**
	 * Starts as the empty selection, so getSelection never yields null before the first change.
	 */
	private ISelection currentSelection = StructuredSelection.EMPTY;

	private ILogger logger = Logger.getLogger(WMSEditor.class);
	private ImageVisualizationConfig imageVisualizationConfig;
	private File editorFile;

	private IFile workspaceFile;
	private boolean isDirty = false;

	// Drawing components
	private org.eclipse.swt.custom.ScrolledComposite sc;
	private Label imgLabel;

	// Pan-Zoom state
	private double zoomLevel = 1.0;
	private double panOffsetX = 0.0;
	private double panOffsetY = 0.0;
	private Double baseMinX = null;
	private Double baseMinY = null;
	private Double baseMaxX = null;
	private Double baseMaxY = null;
	private Point lastDragPoint = null;
	private Point dragStartPoint = null;
	private boolean isTranslatingMap = false;

	// Live drag translation state & render sequencing
	private int totalDx = 0;
	private int totalDy = 0;
	private int pendingTranslateDx = 0;
	private int pendingTranslateDy = 0;
	private final java.util.concurrent.atomic.AtomicLong renderSequence = new java.util.concurrent.atomic.AtomicLong(0);

	// Geometry Queries and drawing tools state
	private java.util.List<WMSGeometryQuery> geometryQueries = new java.util.concurrent.CopyOnWriteArrayList<>();
	private WMSGeometryQuery.GeometryType activeDrawType = null; // null if not drawing
	private TacticalSymbolTemplate activeTacticalTemplate = null;
	private MeteorologyFeatureTemplate activeMeteoTemplate = null;
	private java.util.List<WMSGeometryQuery.GeoCoordinate> inProgressDrawCoords = new java.util.ArrayList<>();
	private org.eclipse.swt.graphics.Point currentMouseCursorPt = null; // track mouse for live rubber-band
	private boolean isBezierDrawMode = false;

	// Selection & transformation state
	private WMSGeometryQuery selectedGeometryQuery = null;
	private WMSGeometryQuery hoveredGeometryQuery = null;
	/**
	 * -1 means no resize handle is under the pointer.
	 */
	private int hoveredHandleIndex = -1;
	private boolean isDraggingGeometry = false;
	private boolean isResizingGeometry = false;
	private WMSGeometryQuery.GeoCoordinate dragStartGeo = null;
	private java.util.List<WMSGeometryQuery.GeoCoordinate> dragInitialCoords = null;
	private boolean isSyncingGeometry = false;

	private final org.eclipse.emf.common.notify.Adapter modelNotificationListener = new org.eclipse.emf.common.notify.impl.AdapterImpl() {
		@Override
		public void notifyChanged(org.eclipse.emf.common.notify.Notification msg) {
			// Touch notifications report no value change, so they must not mark the editor dirty
			// or trigger a resync.
			if (msg.isTouch()) {
				return;
			}
			// Automatically sync WMS Geometry models on direct EMF model changes
			if (msg.getNotifier() instanceof org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem) {
				org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem qItem = (org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem) msg.getNotifier();
				syncFromGeometryQueryItem(qItem);
			}
		}
	};

	// Colours
	private org.eclipse.swt.graphics.Color fgColor;
	private org.eclipse.swt.graphics.Color bgColor;

	private org.eclipse.jface.action.ToolBarManager toolbarManager;

	// Activity listeners
	private TacticalActivityManager.ITacticalActivityListener tacticalActivityListener;
	private DatascienceActivityManager.IDatascienceActivityListener datascienceActivityListener;

	private ExecutorService httpExecutor = Executors.newFixedThreadPool(6);
	private boolean isUpdatingLayout = false;
	private WMSEditorContentOutlinePage outlinePage;

	// Rebuilds the map image only while the drawing widgets are still alive
	private Runnable debouncedBuildImageRunnable = new Runnable() {
		@Override
		public void run() {
			if (sc != null && !sc.isDisposed() && imgLabel != null && !imgLabel.isDisposed()) {
				buildImage();
			}
		}
	};

	private ComposedAdapterFactory adapterFactory;

	/**
	 * Opens the WMS Servers view.
	 */
	public void openServersView() {
		try {
			getSite().getPage().showView("org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView");
		} catch (Exception e) {
			logger.error("Could not open WMS Servers view: " + e.getMessage());
		}
	}


	// ── GEOMETRY QUERY MANAGEMENT & SELECTION SYNC ──────────────────────────────

	public org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem getGeometryQueryItem(WMSGeometryQuery q) {
		// Matching is by id, so a query with a null id never finds its item.
		if (q != null && imageVisualizationConfig != null && imageVisualizationConfig.getGeometryQueries() != null) {
			for (org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
				if (q.getId() != null && q.getId().equals(item.getId())) {
					return item;
				}
			}
		}
		return null;
	}

	public WMSGeometryQuery getWMSGeometryQuery(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item) {
		if (item != null && geometryQueries != null) {
			for (WMSGeometryQuery q : geometryQueries) {
				if (item.getId() != null && item.getId().equals(q.getId())) {
					return q;
				}
			}
		}
		return null;
	}

	/**
	 * When item is null, the selected query also becomes null and the selection falls back to the
	 * config.
	 */
	public void setSelectedGeometry(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item, boolean updateSelection) {
		this.selectedGeometryQuery = getWMSGeometryQuery(item);
		if (updateSelection) {
			if (item != null) {
				setSelection(new org.eclipse.jface.viewers.StructuredSelection(item));
			} else if (imageVisualizationConfig != null) {
				setSelection(new org.eclipse.jface.viewers.StructuredSelection(imageVisualizationConfig));
			}
		}
		
		if (outlinePage != null && outlinePage.getControl() != null && !outlinePage.getControl().isDisposed()) {
			// The outline receives the model item when there is one, otherwise the runtime query.
			outlinePage.selectGeometry(item != null ? item : selectedGeometryQuery);
		}
		
		redrawCanvas();
	}

	/**
	 * When q has no model item, the outline is handed q itself instead of an item.
	 */
	public void setSelectedGeometry(WMSGeometryQuery q, boolean updateSelection) {
		this.selectedGeometryQuery = q;
		org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item = getGeometryQueryItem(q);
		if (updateSelection) {
			if (item != null) {
				setSelection(new org.eclipse.jface.viewers.StructuredSelection(item));
			} else if (imageVisualizationConfig != null) {
				setSelection(new org.eclipse.jface.viewers.StructuredSelection(imageVisualizationConfig));
			}
		}

		if (outlinePage != null && outlinePage.getControl() != null && !outlinePage.getControl().isDisposed()) {
			outlinePage.selectGeometry(item != null ? item : q);
		}

		redrawCanvas();
	}

	public void redrawCanvas() {
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	public void syncFromGeometryQueryItem(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item) {
		if (item == null || isSyncingGeometry) return;
		// The flag stops the loop between the two sync directions: setting item fields in
		// syncGeometryQueryItem fires notifications that come back here and return early. The
		// finally block clears the flag even if a setter throws, so syncing keeps working
		// afterwards.
		isSyncingGeometry = true;
		try {
			WMSGeometryQuery q = getWMSGeometryQuery(item);
			if (q != null) {
				if (item.getName() != null) q.setName(item.getName());
				if (item.getColor() != null) q.setColorHex(item.getColor());
				q.setStrokeWidth(item.getStrokeWidth());
				q.setFillAlpha(item.getFillAlpha());
				q.setVisible(item.isVisible());
				if (item.getCrs() != null) q.setCrs(item.getCrs());
				if (item.getLayerName() != null) q.setLayerName(item.getLayerName());
				if (item.getTime() != null) q.setTime(item.getTime());
				if (item.getElevation() != null) q.setElevation(item.getElevation());
				if (item.getFormat() != null) q.setFormat(item.getFormat());
				if (item.getServerUrl() != null) q.setServerUrl(item.getServerUrl());

				WMSGeometryQuery parsed = WMSGeometryQuery.fromGeometryQueryItem(item);
				if (parsed != null) {
					// An item whose text yields no coordinates leaves the drawn shape unchanged
					// instead of emptying it.
					if (parsed.getCoordinates() != null && !parsed.getCoordinates().isEmpty()) {
						q.setCoordinates(parsed.getCoordinates());
					}
					if (parsed.getGeometryType() != null) {
						q.setGeometryType(parsed.getGeometryType());
					}
					if (parsed.getQueryType() != null) {
						q.setQueryType(parsed.getQueryType());
					}
					// Label, label visibility, background, Bezier mode and tension are copied even
					// when unset, so a cleared value in the model clears it on the map as well.
					q.setLabel(parsed.getLabel());
					q.setShowLabel(parsed.isShowLabel());
					q.setBackgroundColor(parsed.getBgRed(), parsed.getBgGreen(), parsed.getBgBlue());
					q.setBezierCurveMode(parsed.isBezierCurveMode());
					q.setBezierTension(parsed.getBezierTension());

					if (item.getCustomParams() != null) {
						q.setCustomParameters(item.getCustomParams());
					}
				}
			} else {
				// With no runtime query for this id, the model item is adopted as a new geometry.
				// An equal query already in the list is not added twice.
				q = WMSGeometryQuery.fromGeometryQueryItem(item);
				if (q != null && !geometryQueries.contains(q)) {
					geometryQueries.add(q);
				}
			}
			// Any non-touch change to a geometry item marks the editor dirty, including changes
			// that only round-trip through the sync.
			markDirty(true);
			redrawCanvas();
			if (outlinePage != null) {
				outlinePage.refreshGeometries();
			}
		} finally {
			isSyncingGeometry = false;
		}
	}

	private void syncGeometryQueryItem(WMSGeometryQuery q) {
		if (q == null || isSyncingGeometry) return;
		// Shares the re-entrancy flag with syncFromGeometryQueryItem. Each EMF setter below
		// notifies modelNotificationListener, which must not copy the half-written item back into
		// q.
		isSyncingGeometry = true;
		try {
		if (this.imageVisualizationConfig != null && this.imageVisualizationConfig.getGeometryQueries() != null) {
			for (org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item : this.imageVisualizationConfig.getGeometryQueries()) {
				// Only the first item with q's id is updated; the break skips any later
				// duplicates.
				if (q.getId().equals(item.getId())) {
					item.setName(q.getName());
					item.setCoordinates(q.getCoordinatesAsString());
					item.setWkt(q.toWkt());
					item.setColor(q.getColorHex());
					item.setStrokeWidth(q.getStrokeWidth());
					item.setFillAlpha(q.getFillAlpha());
					item.setVisible(q.isVisible());

					// Fully synchronize sub-parameters from custom params map
					org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem tempModelItem = q.toGeometryQueryItem(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory.eINSTANCE);
					item.setCustomParams(tempModelItem.getCustomParams());
					break;
				}
			}
			// The editor is marked dirty whenever the config has a geometry list, even if no item
			// carried q's id.
			markDirty(true);
			if (this.outlinePage != null) {
				this.outlinePage.refreshGeometries();
			}
		}
	} finally {
		isSyncingGeometry = false;
	}
}


	/**
	 * Opens a native SWT color picker to change the foreground/stroke color.
	 */
	public void openForegroundColorDialog() {
		// The action applies to the selected geometry, or to the first one when nothing is
		// selected.
		WMSGeometryQuery q = (selectedGeometryQuery != null) ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to set foreground color.");
			return;
		}
		Shell s = getSite().getShell();
		org.eclipse.swt.widgets.ColorDialog cd = new org.eclipse.swt.widgets.ColorDialog(s);
		cd.setRGB(new org.eclipse.swt.graphics.RGB(q.getRed(), q.getGreen(), q.getBlue()));
		// A null result means the dialog was cancelled, and nothing changes.
		org.eclipse.swt.graphics.RGB newRgb = cd.open();
		if (newRgb != null) {
			q.setRgb(newRgb.red, newRgb.green, newRgb.blue);
			syncGeometryQueryItem(q);
			updateStatusBar(String.format(Locale.US, "Set foreground color to %s for [%s]", q.getColorHex(), q.getName()));
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
		}
	}

	/**
	 * Opens a native SWT color picker to change the background color.
	 */
	public void openBackgroundColorDialog() {
		WMSGeometryQuery q = (selectedGeometryQuery != null) ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to set background color.");
			return;
		}
		Shell s = getSite().getShell();
		org.eclipse.swt.widgets.ColorDialog cd = new org.eclipse.swt.widgets.ColorDialog(s);
		cd.setRGB(new org.eclipse.swt.graphics.RGB(q.getBgRed(), q.getBgGreen(), q.getBgBlue()));
		org.eclipse.swt.graphics.RGB newRgb = cd.open();
		if (newRgb != null) {
			q.setBgRgb(newRgb.red, newRgb.green, newRgb.blue);
			syncGeometryQueryItem(q);
			updateStatusBar(String.format(Locale.US, "Set background color to %s for [%s]", q.getBgColorHex(), q.getName()));
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
		}
	}

	/**
	 * Toggles the label display for the selected geometry.
	 */
	public void toggleSelectedGeometryLabel() {
		WMSGeometryQuery q = (selectedGeometryQuery != null) ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to toggle label.");
			return;
		}
		q.setShowLabel(!q.isShowLabel());
		syncGeometryQueryItem(q);
		updateStatusBar(java.lang.String.format(java.util.Locale.US, "Label %s for [%s]", q.isShowLabel() ? "ENABLED" : "DISABLED", q.getEffectiveLabel()));
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Open a prompt to edit the label text of the selected geometry.
	 */
	public void openEditLabelDialog() {
		WMSGeometryQuery q = (selectedGeometryQuery != null) ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to set label.");
			return;
		}
		org.eclipse.jface.dialogs.InputDialog dlg = new org.eclipse.jface.dialogs.InputDialog(
			getSite().getShell(), "Set Geometry Label", "Enter label text for geometry:",
			q.getLabel() != null ? q.getLabel() : q.getName(), null
		);
		if (dlg.open() == org.eclipse.jface.window.Window.OK) {
			q.setLabel(dlg.getValue());
			// Entering a label also turns its display on, so the edit is visible at once.
			q.setShowLabel(true);
			syncGeometryQueryItem(q);
			updateStatusBar(java.lang.String.format(java.util.Locale.US, "Set label to '%s' for [%s]", q.getEffectiveLabel(), q.getName()));
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
		}
	}

	/**
	 * Gets all active geometry queries.
	 */
	public java.util.List<WMSGeometryQuery> getGeometryQueries() {
		return geometryQueries;
	}

	/**
	 * Adds a new geometry query to the map.
	 */
	public void addGeometryQuery(WMSGeometryQuery query) {
		// Queries equal to one already on the map are ignored, and then nothing is marked dirty.
		if (query != null && !geometryQueries.contains(query)) {
			geometryQueries.add(query);
			org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem modelItem = null;
			if (this.imageVisualizationConfig != null) {
				modelItem = query.toGeometryQueryItem(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory.eINSTANCE);
				// The adapter is attached before the item joins the model, so edits made later in
				// the properties view flow back through syncFromGeometryQueryItem. The contains
				// check keeps one adapter per item, so each change is handled once.
				if (!modelItem.eAdapters().contains(modelNotificationListener)) {
					modelItem.eAdapters().add(modelNotificationListener);
				}
				this.imageVisualizationConfig.getGeometryQueries().add(modelItem);
			}
			this.selectedGeometryQuery = query;
			// Without a config there is no model item, so only the internal selection moves while
			// the workbench selection stays as it was.
			if (modelItem != null) {
				setSelection(new org.eclipse.jface.viewers.StructuredSelection(modelItem));
			}
			markDirty(true);
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
			if (this.outlinePage != null) {
				this.outlinePage.refreshGeometries();
			}
		}
	}

	/**
	 * Removes a specific geometry query.
	 */
	public void removeGeometryQuery(WMSGeometryQuery query) {
	if (query != null) {
		geometryQueries.remove(query);
		if (this.imageVisualizationConfig != null && this.imageVisualizationConfig.getGeometryQueries() != null) {
			// Model items are removed by id, so every item sharing the query's id goes.
			this.imageVisualizationConfig.getGeometryQueries().removeIf(it -> query.getId().equals(it.getId()));
		}
		// The selection falls back to the config only when the removed query was the selected one.
		if (selectedGeometryQuery == query) {
			selectedGeometryQuery = null;
			setSelection(new org.eclipse.jface.viewers.StructuredSelection(imageVisualizationConfig));
		}
		if (hoveredGeometryQuery == query) {
			hoveredGeometryQuery = null;
		}
		markDirty(true);
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
		if (this.outlinePage != null && this.outlinePage.getControl() != null && !this.outlinePage.getControl().isDisposed()) {
			this.outlinePage.refresh();
			this.outlinePage.refreshGeometries();
		}
		updateStatusBar("Removed geometry: " + query.getName());
	}
}


	public void deleteSelectedGeometry() {
		if (selectedGeometryQuery != null) {
			removeGeometryQuery(selectedGeometryQuery);
		} else if (!geometryQueries.isEmpty()) {
			// With nothing selected, the most recently added geometry is the one removed.
			removeGeometryQuery(geometryQueries.get(geometryQueries.size() - 1));
		}
	}

	/**
	 * Executes a geometry query against the primary WMS server and stores the response details in the matching model item.
	 */
	public void executeGeometryQuery(WMSGeometryQuery query) {
		if (query == null) {
			return;
		}

		// Get active servers and base layers
		String wmsUrl = getPrimaryWmsUrl();
		// The layer and server are filled in only when blank. Both helpers may return an empty
		// string when nothing is configured.
		if (query.getLayerName() == null || query.getLayerName().isBlank()) {
			query.setLayerName(getPrimaryLayerName());
		}
		if (query.getServerUrl() == null || query.getServerUrl().isBlank()) {
			query.setServerUrl(wmsUrl);
		}

		// Execute dynamic WMS request handler
		org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryRequestHandler handler =
				new org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryRequestHandler(wmsUrl);

		handler.executeQuery(query);

		// Persist the updated diagnostic metadata to the configuration state
		if (this.imageVisualizationConfig != null && this.imageVisualizationConfig.getGeometryQueries() != null) {
			for (org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item : this.imageVisualizationConfig.getGeometryQueries()) {
				// The response details are stored on the first model item with the same id only.
				if (query.getId().equals(item.getId())) {
					item.setLastQueryUrl(query.getLastQueryUrl());
					item.setLastResponseStatus(query.getLastResponseStatus());
					item.setLastResponseData(query.getLastResponseData());
					item.setRemoteCapability(query.isRemoteCapability());
					break;
				}
			}
		}

		markDirty(true);
		updateStatusBar(String.format("Executed query [%s] (%s)", query.getName(), query.getQueryType().getRequestName()));
	}

	/**
	 * Removes all geometry queries from the map and saved document.
	 */
	public void clearGeometryQueries() {
		// All drawing and pointer state is reset together, so no in-progress stroke, hover or drag
		// refers to a removed geometry.
		geometryQueries.clear();
		activeDrawType = null;
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		selectedGeometryQuery = null;
		hoveredGeometryQuery = null;
		hoveredHandleIndex = -1;
		isDraggingGeometry = false;
		isResizingGeometry = false;

		// Remove the geometry items from the model
		if (this.imageVisualizationConfig != null && this.imageVisualizationConfig.getGeometryQueries() != null) {
			this.imageVisualizationConfig.getGeometryQueries().clear();
		}
		// After clearing, the config itself becomes the selection, so the property sheet never
		// shows a deleted item.
		setSelection(new org.eclipse.jface.viewers.StructuredSelection(imageVisualizationConfig));

		markDirty(true);
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
		if (this.outlinePage != null && this.outlinePage.getControl() != null && !this.outlinePage.getControl().isDisposed()) {
			this.outlinePage.refresh();
			this.outlinePage.refreshGeometries();
		}
		updateStatusBar("Cleared all geometry queries from map.");
	}

	/**
	 * Returns the primary layer name: the configured layer type, else the first visible layer item, else the first layer item.
	 */
	public String getPrimaryLayerName() {
		// The order is the configured layer type, then the first visible item with a non-blank
		// name, then the first item, whose name may be null or blank. Unresolved proxies are
		// skipped because their attributes are not loaded.
		if (imageVisualizationConfig != null) {
			// Prefer the configured layer type
			if (imageVisualizationConfig.getLayerType() != null
					&& !imageVisualizationConfig.getLayerType().eIsProxy()
					&& imageVisualizationConfig.getLayerType().getName() != null) {
				return imageVisualizationConfig.getLayerType().getName();
			}
			// Check layer tree for the first checked and active layer item
			if (imageVisualizationConfig.getLayerSelectionItems() != null && !imageVisualizationConfig.getLayerSelectionItems().isEmpty()) {
				for (LayerSelectionItem item : imageVisualizationConfig.getLayerSelectionItems()) {
					if (item.isVisible() && item.getLayerName() != null && !item.getLayerName().isBlank()) {
						return item.getLayerName();
					}
				}
				// fallback to the first parsed layer item
				return imageVisualizationConfig.getLayerSelectionItems().get(0).getLayerName();
			}
		}
		return "";
	}

	/**
	 * Returns the configured WMS URL, else the first layer item's URL, else an empty string.
	 */
	public String getPrimaryWmsUrl() {
		// The configured URL wins, then the first layer item with a non-blank URL. The empty
		// string means no server is known.
		if (imageVisualizationConfig != null) {
			if (imageVisualizationConfig.getWmsUrl() != null && !imageVisualizationConfig.getWmsUrl().isBlank()) {
				return imageVisualizationConfig.getWmsUrl();
			}
			if (imageVisualizationConfig.getLayerSelectionItems() != null && !imageVisualizationConfig.getLayerSelectionItems().isEmpty()) {
				for (LayerSelectionItem item : imageVisualizationConfig.getLayerSelectionItems()) {
					if (item.getWmsUrl() != null && !item.getWmsUrl().isBlank()) {
						return item.getWmsUrl();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Safely update the status bar message on the UI thread.
	 */
	public void updateStatusBar(String message) {
		// Posts to the UI thread so callers on worker threads can report status. When the image
		// label is already disposed, the message is dropped.
		if (imgLabel != null && !imgLabel.isDisposed()) {
			org.eclipse.swt.widgets.Display display = imgLabel.getDisplay();
			if (display != null && !display.isDisposed()) {
				display.asyncExec(() -> {
					try {
						org.eclipse.ui.IActionBars bars = getEditorSite().getActionBars();
						if (bars != null) {
							org.eclipse.jface.action.IStatusLineManager statusLine = bars.getStatusLineManager();
							if (statusLine != null) {
								statusLine.setMessage(message);
							}
						}
					} catch (Exception e) {
						// ignore
					}
				});
			}
		}
	}
}
