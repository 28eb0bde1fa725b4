/*
 * Shows a map built from WMS GetMap images and lets the user draw, select, move, style and query
 * vector geometries on top of it. All state hangs off one ImageVisualizationConfig. Its layer
 * selection items feed buildImage, which resolves a WMS URL for each visible item and fetches
 * every layer on a 16-thread pool with a 10 second timeout. It then merges the results on the
 * display thread and swaps them into the Label, dropping any render that a later call has
 * overtaken. Zoom level and pan offsets, applied to the box from getBaseBBOX, give
 * computeCurrentBBOX, which both the map requests and the pixel-to-geographic mouse conversions
 * use. Geometry edits change the runtime geometryQueries list and are mirrored by ID into the
 * config's GeometryQueryItems, which are then saved on a later display-thread turn; the nested
 * MouseManager drives drawing, selection, dragging, panning and rubber-band zoom.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.opengis.wms.BoundingBoxType;
import net.opengis.wms.CapabilityType;
import net.opengis.wms.EXGeographicBoundingBoxType;
import net.opengis.wms.LayerType;
import net.opengis.wms.StyleType;
import net.opengis.wms.WMSCapabilitiesType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.logging.ConsoleLogAppender;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.DatascienceActivityManager;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.MeteorologyMenuBuilder;
import org.lanvivio.capella.datascience.netcdf.ui.wms.geometry.AddGeometryQueryDialog;
import org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler;
import org.lanvivio.capella.datascience.services.wms.WMSRequestHandler;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSCoordinateTransform;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryRequestHandler;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.thredds.server.deploy.wms.NetcdfGeometryRasterizer;
import org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalSymbolMenuBuilder;

/**
 * A view for showing WMS Data 
 *
 */
public class WMSView extends ViewPart
		implements ISelectionListener, ISelectionProvider, ILayerTypeProvider, ITabbedPropertySheetPageContributor {

	/**
	 * View identifier; getContributorId returns the same string, so the tabbed property sheet and
	 * the workbench refer to this view by one ID.
	 */
	public static String ID = "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView";

	/**
	 * The constructor attaches ConsoleLogAppender to this logger, so the render and fetch messages
	 * below also reach the console.
	 */
	ILogger logger = Logger.getLogger(WMSView.class);
	private static WMSView instance;
	/**
	 * Divisor applied to the base box span: 1.0 shows the whole base box and 2.0 shows half its
	 * width and height. zoomOut keeps it at or above 0.05, applyBBoxZoom keeps it at or below
	 * 50000, and only resetZoomAndPan and the setter reset it.
	 */
	private double zoomLevel = 1.0;
	/**
	 * Offset of the view center from the base box center, in CRS units. computeCurrentBBOX may
	 * rewrite it when it clamps or wraps the center, and copies it into the config on every call.
	 */
	private double panOffsetX = 0.0;
	private double panOffsetY = 0.0;

	/**
	 * Both colors are created in createPartControl and disposed in dispose. The paint listener
	 * uses them for the rubber-band rectangle and as the fill behind a shifted pan preview.
	 */
	private org.eclipse.swt.graphics.Color fgColor;
	private org.eclipse.swt.graphics.Color bgColor;
	/**
	 * Cached base box; getBaseBBOX returns these four values only when every one of them is
	 * non-null and otherwise derives the box from layer metadata. resetZoomAndPan sets all four
	 * back to null.
	 */
	private Double baseMinX = null;
	private Double baseMinY = null;
	private Double baseMaxX = null;
	private Double baseMaxY = null;

	private Point lastDragPoint = null;
	/**
	 * Pixel position of the press that began a map pan or a rubber-band selection; null means
	 * neither drag is in progress.
	 */
	private Point dragStartPoint = null;
	/**
	 * True from a left-button press on empty map until release; meanwhile the paint listener
	 * shifts the shown image by totalDx and totalDy to preview the pan.
	 */
	private boolean isTranslatingMap = false;
	/**
	 * Live pixel offset of the current pan drag from dragStartPoint, updated on each mouse move
	 * and zeroed on press and release.
	 */
	private int totalDx = 0;
	private int totalDy = 0;
	/**
	 * Pixel offset of finished pans whose new image has not yet arrived. The paint listener keeps
	 * drawing the old image shifted by it, and buildImage sets it back to zero once a current
	 * render completes.
	 */
	private int pendingTranslateDx = 0;
	private int pendingTranslateDy = 0;

	/**
	 * Each buildImage call takes the next number. A render applies its image only if its number is
	 * still the latest, so if calls #5 and #6 overlap and #5 finishes last, #5 sees 6 and is
	 * discarded.
	 */
	private final java.util.concurrent.atomic.AtomicLong renderSequence = new java.util.concurrent.atomic.AtomicLong(0L);

	// Spatial Geometry Queries list
	private List<WMSGeometryQuery> geometryQueries = new java.util.concurrent.CopyOnWriteArrayList<>();
	/**
	 * Non-null while a drawing mode is active. mouseDown then adds vertices instead of selecting
	 * or panning; completion, Escape and a right click set it back to null.
	 */
	private WMSGeometryQuery.GeometryType activeDrawType = null;
	/**
	 * Template whose symbol is placed by the current drawing. Each start method and each plain
	 * drawing action leaves at most one of this and activeMeteoTemplate set, and mouseDown checks
	 * the meteorology template before this one.
	 */
	private TacticalSymbolTemplate activeTacticalTemplate = null;
	/**
	 * Registered once in createToolbarActions and removed in dispose; the null check there keeps a
	 * second call from registering a second listener.
	 */
	private TacticalActivityManager.ITacticalActivityListener tacticalActivityListener = null;
	private MeteorologyFeatureTemplate activeMeteoTemplate = null;
	private DatascienceActivityManager.IDatascienceActivityListener datascienceActivityListener = null;
	/**
	 * Geographic vertices of the shape being drawn. On completion they are copied into the new
	 * query and the list is cleared.
	 */
	private List<WMSGeometryQuery.GeoCoordinate> inProgressDrawCoords = new ArrayList<>();
	/**
	 * Pixel position of the cursor while drawing, used by the overlay painter for the preview
	 * segment; set to null when the cursor leaves or drawing ends.
	 */
	private org.eclipse.swt.graphics.Point currentMouseCursorPt = null;
	/**
	 * Copied into a finished transect or polygon; the B key flips it during drawing, and
	 * completion sets it back to false.
	 */
	private boolean isBezierDrawMode = false;

	/**
	 * Target of Delete, color and label actions. When it is null, delete falls back to the last
	 * geometry in the list and the color and label actions fall back to the first.
	 */
	private WMSGeometryQuery selectedGeometryQuery = null;
	private WMSGeometryQuery hoveredGeometryQuery = null;
	/**
	 * Vertex index under the cursor, or -1 for none; while resizing it holds the index of the
	 * vertex being moved.
	 */
	private int hoveredHandleIndex = -1;
	/**
	 * Set in mouseDown on a hit, with at most one of this and isResizingGeometry true; mouseUp
	 * clears both and persists the edited geometry.
	 */
	private boolean isDraggingGeometry = false;
	private boolean isResizingGeometry = false;
	/**
	 * Geographic point and coordinate snapshot taken at the press. Each move is computed from this
	 * snapshot rather than from the last move, so small steps do not accumulate error.
	 */
	private WMSGeometryQuery.GeoCoordinate dragStartGeo = null;
	private List<WMSGeometryQuery.GeoCoordinate> dragInitialCoords = null;

	/**
	 * Returns the live list itself, not a copy; adding to it directly skips the config mirroring
	 * and saving that addGeometryQuery does.
	 */
	public List<WMSGeometryQuery> getGeometryQueries() {
		return geometryQueries;
	}

	/**
	 * Adds the query once: a query the list already contains, by its equals, is ignored. It then
	 * mirrors the query into the config and schedules a save.
	 */
	public void addGeometryQuery(WMSGeometryQuery query) {
		if (query != null && !geometryQueries.contains(query)) {
			geometryQueries.add(query);
			if (imageVisualizationConfig != null) {
				// The runtime query is turned into a fresh model item, and that item is what gets
				// persisted.
				GeometryQueryItem item = query.toGeometryQueryItem(WmsconfigFactory.eINSTANCE);
				imageVisualizationConfig.getGeometryQueries().add(item);
				saveUserConfigAsync();
			}
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
		}
	}

	/**
	 * Removes the query from the runtime list and every config item with the same ID, then clears
	 * selection and hover if they pointed at it, so no later action targets a removed geometry.
	 */
	public void removeGeometryQuery(WMSGeometryQuery query) {
		if (query != null) {
			geometryQueries.remove(query);
			if (imageVisualizationConfig != null && imageVisualizationConfig.getGeometryQueries() != null) {
				imageVisualizationConfig.getGeometryQueries().removeIf(it -> query.getId().equals(it.getId()));
				saveUserConfigAsync();
			}
			if (selectedGeometryQuery == query) {
				selectedGeometryQuery = null;
			}
			if (hoveredGeometryQuery == query) {
				hoveredGeometryQuery = null;
			}
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
			updateStatusBar("Removed geometry: " + query.getName());
		}
	}

	/**
	 * Deletes the selection, or else the last element of the list; with three geometries and none
	 * selected, the third one is removed.
	 */
	public void deleteSelectedGeometry() {
		if (selectedGeometryQuery != null) {
			removeGeometryQuery(selectedGeometryQuery);
		} else if (!geometryQueries.isEmpty()) {
			removeGeometryQuery(geometryQueries.get(geometryQueries.size() - 1));
		}
	}

	/**
	 * Syncs the modified state (coordinates, WKT, color, custom params) of a runtime WMSGeometryQuery 
	 * back into the persistent ImageVisualizationConfig XMI model, matched by ID.
	 */
	private void syncGeometryQueryItem(WMSGeometryQuery q) {
		if (q == null) return;
		if (imageVisualizationConfig == null || imageVisualizationConfig.getGeometryQueries() == null) {
			return;
		}
		
		// Only the first item with a matching ID is updated. If none matches, nothing changes, but
		// a save is still scheduled.
		for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
			if (q.getId().equals(item.getId())) {
				item.setCoordinates(q.getCoordinatesAsString());
				item.setWkt(q.toWkt());
				item.setColor(q.getColorHex());
				// Custom parameters are taken by building a complete item from the query and
				// keeping only its custom-params field.
				item.setCustomParams(q.toGeometryQueryItem(WmsconfigFactory.eINSTANCE).getCustomParams());
				break;
			}
		}
		saveUserConfigAsync();
	}

	/**
	 * Opens a SWT ColorDialog to set geometry stroke/vertex color.
	 */
	public void openForegroundColorDialog() {
		// With nothing selected, the first geometry in the list is recolored; with an empty list,
		// only a status message is shown.
		WMSGeometryQuery q = selectedGeometryQuery != null ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to set foreground color.");
			return;
		}
		ColorDialog cd = new ColorDialog(getSite().getShell());
		// The dialog starts at the current stroke color; open returns null on cancel, in which
		// case the color stays unchanged and nothing is saved.
		cd.setRGB(new org.eclipse.swt.graphics.RGB(q.getRed(), q.getGreen(), q.getBlue()));
		org.eclipse.swt.graphics.RGB newRgb = cd.open();
		if (newRgb != null) {
			q.setRgb(newRgb.red, newRgb.green, newRgb.blue);
			syncGeometryQueryItem(q);
			updateStatusBar(String.format(java.util.Locale.US, "Set foreground color to %s for [%s]", q.getColorHex(), q.getName()));
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
		}
	}

	/**
	 * Opens a SWT ColorDialog to set geometry background/fill color.
	 */
	public void openBackgroundColorDialog() {
		WMSGeometryQuery q = selectedGeometryQuery != null ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to set background color.");
			return;
		}
		ColorDialog cd = new ColorDialog(getSite().getShell());
		// The fill color is seeded and set separately from the stroke color, through the query's
		// background RGB accessors.
		cd.setRGB(new org.eclipse.swt.graphics.RGB(q.getBgRed(), q.getBgGreen(), q.getBgBlue()));
		org.eclipse.swt.graphics.RGB newRgb = cd.open();
		if (newRgb != null) {
			q.setBgRgb(newRgb.red, newRgb.green, newRgb.blue);
			syncGeometryQueryItem(q);
			updateStatusBar(String.format(java.util.Locale.US, "Set background color to %s for [%s]", q.getBgColorHex(), q.getName()));
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
		}
	}

	/**
	 * Toggles visibility of explanation label text on map overlay.
	 */
	public void toggleSelectedGeometryLabel() {
		WMSGeometryQuery q = selectedGeometryQuery != null ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to toggle label.");
			return;
		}
		// The flag is flipped on the runtime query and then copied into the persisted item by
		// syncGeometryQueryItem.
		q.setShowLabel(!q.isShowLabel());
		syncGeometryQueryItem(q);
		updateStatusBar(String.format(java.util.Locale.US, "Label %s for [%s]", q.isShowLabel() ? "ENABLED" : "DISABLED", q.getEffectiveLabel()));
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Opens a text dialog to edit and enable label explanation text for selected geometry.
	 */
	public void openEditLabelDialog() {
		WMSGeometryQuery q = selectedGeometryQuery != null ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to set label.");
			return;
		}
		// The input field starts with the current label, or with the geometry's name when no label
		// has been set.
		org.eclipse.jface.dialogs.InputDialog dlg = new org.eclipse.jface.dialogs.InputDialog(
				getSite().getShell(), 
				"Set Geometry Label", 
				"Enter label text for geometry:", 
				q.getLabel() != null ? q.getLabel() : q.getName(), 
				null);
		if (dlg.open() == org.eclipse.jface.dialogs.Dialog.OK) {
			q.setLabel(dlg.getValue());
			q.setShowLabel(true); // Automatically enable to reveal text
			syncGeometryQueryItem(q);
			updateStatusBar(String.format(java.util.Locale.US, "Set label to '%s' for [%s]", q.getEffectiveLabel(), q.getName()));
			if (imgLabel != null && !imgLabel.isDisposed()) {
				imgLabel.redraw();
			}
		}
	}

	/**
	 * Clear all custom spatial geometry queries overlays.
	 */
	public void clearGeometryQueries() {
		// Also drops any unfinished drawing and resets selection, hover and drag flags, so no
		// stale reference to a cleared geometry survives.
		geometryQueries.clear();
		activeDrawType = null;
		activeTacticalTemplate = null;
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		selectedGeometryQuery = null;
		hoveredGeometryQuery = null;
		hoveredHandleIndex = -1;
		isDraggingGeometry = false;
		isResizingGeometry = false;

		// Persisted items are cleared too, so the cleared state is what gets saved.
		if (imageVisualizationConfig != null && imageVisualizationConfig.getGeometryQueries() != null) {
			imageVisualizationConfig.getGeometryQueries().clear();
			saveUserConfigAsync();
		}

		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
		updateStatusBar("Cleared all geometry queries from map.");
	}

	/**
	 * Executes a single spatial geometry query against active WMS server.
	 */
	public void executeGeometryQuery(WMSGeometryQuery q) {
		if (q == null) return;
		// URL order: the cached currentWmsUrl when non-blank, else findWmsUrl on the config's
		// capability and layer (which also refreshes the cache), else an empty string when there
		// is no config.
		String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() ? currentWmsUrl : (imageVisualizationConfig != null ? findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType()) : "");
		
		// Only blank layer and server fields are filled in; values the query already carries are
		// kept.
		if ((q.getLayerName() == null || q.getLayerName().isBlank())) {
			q.setLayerName(getPrimaryLayerName());
		}
		if ((q.getServerUrl() == null || q.getServerUrl().isBlank())) {
			q.setServerUrl(wmsUrl);
		}
		
		// The handler is called directly on the calling thread, and the result fields copied below
		// are read right after it returns.
		WMSGeometryRequestHandler handler = new WMSGeometryRequestHandler(wmsUrl);
		handler.executeQuery(q);
		
		// Update persistent model
		if (imageVisualizationConfig != null && imageVisualizationConfig.getGeometryQueries() != null) {
			// The last request URL, response status, response data and remote flag are copied into
			// the first persisted item with the same ID.
			for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
				if (q.getId().equals(item.getId())) {
					item.setLastQueryUrl(q.getLastQueryUrl());
					item.setLastResponseStatus(q.getLastResponseStatus());
					item.setLastResponseData(q.getLastResponseData());
					item.setRemoteCapability(q.isRemoteCapability());
					break;
				}
			}
		}
		
		if (imageVisualizationConfig != null) {
			saveUserConfigAsync();
		}
		updateStatusBar(String.format("Executed query [%s] (%s)", q.getName(), q.getQueryType().getRequestName()));
	}

	/**
	 * Starts interactive polygon drawing mode on the map canvas.
	 */
	public void startDrawPolygon() {
		// Leaves isBezierDrawMode as it is, so the menu items set it before calling this method.
		activeDrawType = WMSGeometryQuery.GeometryType.POLYGON;
		activeTacticalTemplate = null; // a plain drawing: no symbol template left from an unfinished placement
		activeMeteoTemplate = null;
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		updateStatusBar("Polygon ROI Drawing Mode: Click on map to place vertices. Double-click to complete.");
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Starts interactive drawing mode for a specific tactical symbol template (AAP-6 or MIL-STD-2525).
	 */
	public void startDrawTacticalSymbol(TacticalSymbolTemplate template) {
		// Returns without changing anything when the template is null or tactical activity is
		// disabled.
		if (template == null || !TacticalActivityManager.isTacticalActivityEnabled()) return;
		activeMeteoTemplate = null; // mouseDown checks it before the tactical template
		activeTacticalTemplate = template;
		activeDrawType = template.getGeometryType();
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		
		String prompt;
		// The prompt is chosen by the template's geometry type: points complete on one click,
		// while lines and polygons wait for a double-click.
		if (template.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
			prompt = String.format("[%s] %s (%s): Click on map to place symbol & link ncWMS %s.", 
				template.getStandard().getCode(), template.getName(), template.getSidc(), template.getDefaultQueryType().getRequestName());
		} else if (template.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING) {
			prompt = String.format("[%s] %s: Click to place route vertices. Double-click to complete ncWMS %s.", 
				template.getStandard().getCode(), template.getName(), template.getDefaultQueryType().getRequestName());
		} else {
			prompt = String.format("[%s] %s: Click to place polygon vertices. Double-click to complete ncWMS %s.", 
				template.getStandard().getCode(), template.getName(), template.getDefaultQueryType().getRequestName());
		}
		updateStatusBar(prompt);
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Counterpart of startDrawTacticalSymbol for meteorology templates. It is guarded by the
	 * data-science activity flag and clears the tactical template so mouseDown finds only this
	 * one.
	 */
	public void startDrawMeteorologyFeature(MeteorologyFeatureTemplate template) {
		if (template == null || !DatascienceActivityManager.isDatascienceActivityEnabled()) return;
		activeMeteoTemplate = template;
		activeTacticalTemplate = null;
		activeDrawType = template.getGeometryType();
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		
		String prompt;
		if (template.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
			prompt = String.format("[%s] %s: Click on map to place meteorological feature & link ncWMS %s.", 
				template.getStandard(), template.getName(), template.getDefaultQueryType().getRequestName());
		} else if (template.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING) {
			prompt = String.format("[%s] %s: Click to place frontal vertices. Double-click to complete ncWMS %s.", 
				template.getStandard(), template.getName(), template.getDefaultQueryType().getRequestName());
		} else {
			prompt = String.format("[%s] %s: Click to place warning ROI vertices. Double-click to complete ncWMS %s.", 
				template.getStandard(), template.getName(), template.getDefaultQueryType().getRequestName());
		}
		updateStatusBar(prompt);
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Opens the interactive TacticalSymbolDialog to place a symbol by SIDC.
	 */
	public void openTacticalSymbolDialog(TacticalSymbolTemplate.Standard standard) {
		// Does nothing unless tactical activity is enabled. The dialog receives the resolved URL,
		// the primary layer, the config CRS (EPSG:4326 without a config) and the current view box;
		// a query it returns goes through addGeometryQuery.
		if (!TacticalActivityManager.isTacticalActivityEnabled()) return;
		
		String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() 
			? currentWmsUrl 
			: (imageVisualizationConfig != null ? findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType()) : "");
		
		org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalSymbolDialog dialog = 
			new org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalSymbolDialog(
				getSite().getShell(),
				standard,
				wmsUrl,
				getPrimaryLayerName(),
				imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326",
				computeCurrentBBOX()
			);
		
		if (dialog.open() == org.eclipse.jface.dialogs.Dialog.OK) {
			WMSGeometryQuery q = dialog.getQuery();
			if (q != null) {
				addGeometryQuery(q);
				updateStatusBar(String.format("Added tactical symbol '%s' (%s) to map.", q.getName(), q.getSidc() != null ? q.getSidc() : ""));
			}
		}
	}

	/**
	 * Saves later on the display thread. Saves run in the order of the calls and never alongside
	 * model edits.
	 */
	private void saveUserConfigAsync() {
		if (imageVisualizationConfig == null) {
			return;
		}
		// A blank or missing config name is saved as "Default".
		String configName = imageVisualizationConfig.getName();
		if (configName == null || configName.isBlank()) {
			configName = "Default";
		}
		final String name = configName;
		// The save runs on a later display-thread turn; a failure is logged and never reaches the
		// caller.
		Display.getDefault().asyncExec(() -> {
			try {
				WMSConfigResourceUtils.saveUserConfig(imageVisualizationConfig, name);
			} catch (Exception e) {
				logger.error("Failed to auto-save WMS user config: " + e.getMessage());
			}
		});
	}

	/**
	 * Last URL found by findWmsUrl. Callers use it first when it is non-blank, so one resolved
	 * server is reused for later queries.
	 */
	private String currentWmsUrl;

	/**
	 * Gets the primary layer name to use for queries (either from the layer type
	 * or the selection layers list).
	 */
	public String getPrimaryLayerName() {
		// Order: the config layer type's name if that layer is resolved and named; else the first
		// visible item with a non-blank name; else the first item's name, which may be null; else
		// an empty string. With items hidden "a" and visible "b", it returns "b".
		if (imageVisualizationConfig != null) {
			if (imageVisualizationConfig.getLayerType() != null && !imageVisualizationConfig.getLayerType().eIsProxy()
					&& imageVisualizationConfig.getLayerType().getName() != null) {
						
				return imageVisualizationConfig.getLayerType().getName();
			}
			if (imageVisualizationConfig.getLayerSelectionItems() != null && !imageVisualizationConfig.getLayerSelectionItems().isEmpty()) {
				for (LayerSelectionItem item : imageVisualizationConfig.getLayerSelectionItems()) {
					if (item.isVisible() && item.getLayerName() != null && !item.getLayerName().isBlank()) {
						return item.getLayerName();
					}
				}
				return imageVisualizationConfig.getLayerSelectionItems().get(0).getLayerName();
			}
		}
		return "";
	}

	/**
	 * A single shared instance, so timerExec(-1, ...) can cancel the pending run before a new one
	 * is scheduled. When it fires it does nothing until both widgets exist.
	 */
	private Runnable debouncedBuildImageRunnable = new Runnable() {
		@Override
		public void run() {
			if (sc == null || sc.isDisposed() || imgLabel == null || imgLabel.isDisposed()) {
				return;
			}
			buildImage();
		}
	};

	public void scheduleDebouncedBuildImage() {
		scheduleDebouncedBuildImage(200);
	}

	/**
	 * Each call cancels the pending run and restarts the timer, and delays under 10 ms are raised
	 * to 10. Resize events at 0, 50 and 120 ms with a 200 ms delay give one build at about 320 ms.
	 */
	public void scheduleDebouncedBuildImage(int delayMs) {
		if (imgLabel == null || imgLabel.isDisposed()) {
			// Before the label exists, the timer goes on the current display, or the default
			// display off the UI thread.
			org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent() != null ? org.eclipse.swt.widgets.Display.getCurrent()
					: org.eclipse.swt.widgets.Display.getDefault();
			if (display != null && !display.isDisposed()) {
				display.timerExec(-1, debouncedBuildImageRunnable);
				display.timerExec(Math.max(10, delayMs), debouncedBuildImageRunnable);
			}
			return;
		}
		org.eclipse.swt.widgets.Display display = imgLabel.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.timerExec(-1, debouncedBuildImageRunnable);
			display.timerExec(Math.max(10, delayMs), debouncedBuildImageRunnable);
		}
	}

	/**
	 * Does not render; callers follow with buildImage or a scheduled build. The zero pan is also
	 * written to the config, so it is what gets persisted.
	 */
	public void resetZoomAndPan() {
		zoomLevel = 1.0;
		panOffsetX = 0.0;
		panOffsetY = 0.0;
		pendingTranslateDx = 0;
		pendingTranslateDy = 0;
		baseMinX = null;
		baseMinY = null;
		baseMaxX = null;
		baseMaxY = null;
		if (imageVisualizationConfig != null) {
			imageVisualizationConfig.setPanOffsetX(0.0);
			imageVisualizationConfig.setPanOffsetY(0.0);
		}
	}

	/**
	 * Each step multiplies by 1.25 (1.0, 1.25, 1.5625). The debounced build makes a burst of wheel
	 * steps produce one render.
	 */
	public void zoomIn() {
		zoomLevel *= 1.25;
		updateStatusBar(String.format(java.util.Locale.US, "Zoom level: %.2fx", zoomLevel));
		scheduleDebouncedBuildImage(200);
	}

	public void zoomOut() {
		// Each step divides by 1.25 down to 0.05, so the view can span at most twenty times the
		// base box.
		zoomLevel = Math.max(0.05, zoomLevel / 1.25);
		updateStatusBar(String.format(java.util.Locale.US, "Zoom level: %.2fx", zoomLevel));
		scheduleDebouncedBuildImage(200);
	}

	public double getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * The zoom and pan setters change only the field; the view keeps the old image until something
	 * triggers a build.
	 */
	public void setZoomLevel(double zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public double getPanOffsetX() {
		return panOffsetX;
	}

	public void setPanOffsetX(double panOffsetX) {
		this.panOffsetX = panOffsetX;
	}

	public double getPanOffsetY() {
		return panOffsetY;
	}

	public void setPanOffsetY(double panOffsetY) {
		this.panOffsetY = panOffsetY;
	}

	public ImageVisualizationConfig getImageVisualizationConfig() {
		return imageVisualizationConfig;
	}

	public void setImageVisualizationConfig(ImageVisualizationConfig visualizationConfig) {
		setVisualizationConfig(visualizationConfig);
	}

	/**
	 * set a new visualizationConfig
	 *
	 * @param visualizationConfig
	 */
	public void setVisualizationConfig(ImageVisualizationConfig visualizationConfig) {
		// Resetting first clears the cached base box and zoom from the previous config. Zoom
		// returns to 1.0 because the config only stores pan offsets, which are read back next.
		resetZoomAndPan();

		if (visualizationConfig != null) {
			panOffsetX = visualizationConfig.getPanOffsetX();
			panOffsetY = visualizationConfig.getPanOffsetY();
			// Proxies are resolved and written back into the config so later getName, getCRS and
			// bounding box reads work on loaded objects.
			if ((visualizationConfig.getCapabilityType() != null)
					&& (visualizationConfig.getCapabilityType().eIsProxy())) {
				visualizationConfig
						.setCapabilityType(resolveProxy(visualizationConfig.getCapabilityType()));
			}
			if ((visualizationConfig.getLayerType() != null) && (visualizationConfig.getLayerType().eIsProxy())) {
				visualizationConfig.setLayerType(resolveProxy(visualizationConfig.getLayerType()));
			}
			if (visualizationConfig.getLayerSelectionItems() != null) {
				for (LayerSelectionItem item : visualizationConfig.getLayerSelectionItems()) {
					if ((item.getCapability() != null) && (item.getCapability().eIsProxy())) {
						item.setCapability(resolveProxy(item.getCapability()));
					}
					if ((item.getLayer() != null) && (item.getLayer().eIsProxy())) {
						item.setLayer(resolveProxy(item.getLayer()));
					}
				}
			}
		}
		imageVisualizationConfig = visualizationConfig;

		// Restore geometries from model
		geometryQueries.clear();
		// The runtime list is rebuilt from the persisted items; items that fromGeometryQueryItem
		// turns into null are skipped.
		if (visualizationConfig != null && visualizationConfig.getGeometryQueries() != null) {
			for (GeometryQueryItem item : visualizationConfig.getGeometryQueries()) {
				WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
				if (q != null) {
					geometryQueries.add(q);
				}
			}
		}

		// With nothing restored from the model, the deployment service may add items to the
		// config; these are then converted too. Any Throwable from that step is swallowed so the
		// config still loads.
		if (geometryQueries.isEmpty() && visualizationConfig != null) {
			try {
				int restored = org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService.getInstance().restoreGeometries(visualizationConfig, null);
				if (restored > 0) {
					for (GeometryQueryItem item : visualizationConfig.getGeometryQueries()) {
						WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
						if (q != null && !geometryQueries.contains(q)) {
							geometryQueries.add(q);
						}
					}
				}
			} catch (Throwable t) {
				// Any failure while restoring is ignored so the config stays usable
			}
		}

		// Before createPartControl the mouse manager and outline do not exist, and buildImage then
		// returns early because the label is not created yet.
		if (mouseManager != null) {
			mouseManager.setVisualizationConfig(visualizationConfig);
		}
		if (outlinePage != null) {
			outlinePage.refreshInput();
		}
		buildImage();
		// Listeners receive the view's selection, which is the newly installed config.
		fireSelectionChanged();
	}

	@Override
	public LayerType getLayer() {
		return imageVisualizationConfig != null ? imageVisualizationConfig.getLayerType() : null;
	}

	private Image legendImage;
	private MouseManager mouseManager;

	private ScrolledComposite sc;
	private Label imgLabel;
	private ImageVisualizationConfig imageVisualizationConfig;
	private List<ISelectionChangedListener> selectionChangedListener;

	/**
	 * True while buildImage resizes the label and lays out the composite. The resize listener
	 * ignores events during that time; otherwise applying an image would schedule another build,
	 * and so on.
	 */
	private boolean isUpdatingLayout = false;

	/**
	 * The constructor.
	 */
	public WMSView() {
		// The listener list starts empty; the logger gains the console appender here, before any
		// render logs.
		this.selectionChangedListener = Lists.newArrayList();
		logger.addLogAppender(ConsoleLogAppender.instance);
	}

	@Override
	public void init(IViewSite site) throws PartInitException {
		// Registers for workbench selections; dispose removes the registration again.
		super.init(site);
		ISelectionService s = site.getWorkbenchWindow().getSelectionService();
		s.addSelectionListener(this);
	}

	private WMSOutlinePage outlinePage;
	/**
	 * Fixed pool of 16 threads for layer fetches; dispose shuts it down.
	 */
	private ExecutorService httpExecutor = java.util.concurrent.Executors.newFixedThreadPool(16);

	public void createPartControl(Composite parent) {
		// Two columns, with the scrolled map spanning both through its horizontal span.
		parent.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
		parent.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		// The view starts from a fresh config prepared by WMSConfigHelper, and the mouse manager
		// is bound to that same object.
		imageVisualizationConfig = WmsconfigFactory.eINSTANCE.createImageVisualizationConfig();
		WMSConfigHelper.resetConfig(imageVisualizationConfig);

		fgColor = new org.eclipse.swt.graphics.Color(org.eclipse.swt.widgets.Display.getDefault(), 128, 128, 255);
		bgColor = new org.eclipse.swt.graphics.Color(org.eclipse.swt.widgets.Display.getDefault(), 200, 200, 255);
		mouseManager = new MouseManager(imageVisualizationConfig);

		// Size hints of 800 by 600 match the fallback view size that the hit-test and coordinate
		// code use when bounds are still zero.
		sc = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 2;
		layoutData.widthHint = 800;
		layoutData.heightHint = 600;
		sc.setLayoutData(layoutData);
		sc.setContent(imgLabel);

		// The label displays the merged image. On dispose it disposes the image it holds, since
		// SWT labels do not dispose images set on them.
		imgLabel = new Label(sc, SWT.NONE);
		imgLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
		imgLabel.addDisposeListener(ev -> {
			Image shownImg = imgLabel.getImage();
			if (shownImg != null && !shownImg.isDisposed()) {
				shownImg.dispose();
			}
		});

		// create drop target for DnD
		int dndOps = DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE;
		// LocalSelectionTransfer carries no data itself; the drop handler reads the dragged
		// selection from the transfer singleton.
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };

		// Drop targets are added to both the scrolled composite and the label, because the label
		// covers most of the composite.
		DropTarget dropTargetSc = new DropTarget(sc, dndOps);
		dropTargetSc.setTransfer(transfers);
		dropTargetSc.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				// The operation is forced to copy on enter and over, so sources offering only copy
				// are accepted.
				event.detail = DND.DROP_COPY;
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				event.detail = DND.DROP_COPY;
			}

			@Override
			public void drop(DropTargetEvent event) {
				ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
				if (selection instanceof StructuredSelection) {
					StructuredSelection structuredSelection = (StructuredSelection) selection;
					handleDropSelection(structuredSelection);
				}
			}
		});

		DropTarget dropTargetLabel = new DropTarget(imgLabel, dndOps);
		dropTargetLabel.setTransfer(transfers);
		dropTargetLabel.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				event.detail = DND.DROP_COPY;
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				event.detail = DND.DROP_COPY;
			}

			@Override
			public void drop(DropTargetEvent event) {
				ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
				if (selection instanceof StructuredSelection) {
					StructuredSelection structuredSelection = (StructuredSelection) selection;
					handleDropSelection(structuredSelection);
				}
			}
		});

		// One MouseManager instance handles all four listener kinds, so press, move, release and
		// wheel events share its drag state.
		imgLabel.addMouseListener(mouseManager);
		imgLabel.addMouseMoveListener(mouseManager);
		imgLabel.addMouseTrackListener(mouseManager);
		imgLabel.addMouseWheelListener(mouseManager);

		// 1. Key listeners for Delete / Backspace / Escape on the MAIN panel (where
		// mouse operates)
		org.eclipse.swt.events.KeyAdapter keyAdapter = new org.eclipse.swt.events.KeyAdapter() {
			@Override
			public void keyPressed(org.eclipse.swt.events.KeyEvent e) {
				// Delete or Backspace removes the selection, or else the last geometry; doit is
				// set to false so the key is not also handled elsewhere.
				if (e.keyCode == org.eclipse.swt.SWT.DEL || e.keyCode == org.eclipse.swt.SWT.BS) {
					if (selectedGeometryQuery != null) {
						removeGeometryQuery(selectedGeometryQuery);
						e.doit = false;
					} else if (!geometryQueries.isEmpty()) {
						removeGeometryQuery(geometryQueries.get(geometryQueries.size() - 1));
						e.doit = false;
					}
				} else if (e.keyCode == org.eclipse.swt.SWT.ESC) {
					// Escape first cancels a drawing in progress; only when nothing is being drawn
					// does it clear the selection.
					if (activeDrawType != null) {
						activeDrawType = null;
						activeTacticalTemplate = null;
						activeMeteoTemplate = null;
						inProgressDrawCoords.clear();
						currentMouseCursorPt = null;
						updateStatusBar("Drawing canceled.");
						if (imgLabel != null && !imgLabel.isDisposed()) {
							imgLabel.redraw();
						}
						e.doit = false;
					} else if (selectedGeometryQuery != null) {
						selectedGeometryQuery = null;
						if (imgLabel != null && !imgLabel.isDisposed()) {
							imgLabel.redraw();
						}
						updateStatusBar("Geometry deselected.");
						e.doit = false;
					}
				} else if (e.character == 'b' || e.character == 'B') {
					// B flips Bézier mode for the shape being drawn; otherwise it flips the mode
					// of a selected line or polygon and persists the change.
					if (activeDrawType != null) {
						// Toggle for active drawing mode
						isBezierDrawMode = !isBezierDrawMode;
						updateStatusBar(isBezierDrawMode ? 
							"Bézier relative curvature smoothing ENABLED for active drawing." : 
							"Straight segment mode ENABLED for active drawing.");
						if (imgLabel != null && !imgLabel.isDisposed()) {
							imgLabel.redraw();
						}
						e.doit = false;
					} else if (selectedGeometryQuery != null && 
						(selectedGeometryQuery.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING || 
						 selectedGeometryQuery.getGeometryType() == WMSGeometryQuery.GeometryType.POLYGON)) {
						// Toggle curve mode and sync to EObjects
						selectedGeometryQuery.setBezierCurveMode(!selectedGeometryQuery.isBezierCurveMode());
						syncGeometryQueryItem(selectedGeometryQuery);
						updateStatusBar(String.format(java.util.Locale.US, "Toggled Bézier relative curvature mode (%s) for [%s]", 
							selectedGeometryQuery.isBezierCurveMode() ? "ON" : "OFF", selectedGeometryQuery.getName()));
						if (imgLabel != null && !imgLabel.isDisposed()) {
							imgLabel.redraw();
						}
						e.doit = false;
					}
				}
			}
		};
		// The same listener is attached to the label and the scrolled composite, because mouse
		// actions move focus between both.
		imgLabel.addKeyListener(keyAdapter);
		sc.addKeyListener(keyAdapter);

		// 2.Local right-click context menus on the MAIN map canvas
		imgLabel.addMenuDetectListener(new org.eclipse.swt.events.MenuDetectListener() {
			@Override
			public void menuDetected(org.eclipse.swt.events.MenuDetectEvent e) {
				// Menu events give display coordinates; converting them to label coordinates makes
				// them match the pixels the hit test uses.
				Point pt = imgLabel.toControl(e.x, e.y);
				// View size falls back from the label bounds to the composite bounds to 800 by
				// 600, the same chain used in the mouse handlers.
				int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
						: (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
				int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
						: (sc.getBounds().height > 0 ? sc.getBounds().height : 600);
				double[] bbox = computeCurrentBBOX();

				org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest.HitResult hit = 
					org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest.findHit(geometryQueries, pt.x, pt.y, bbox, viewW, viewH);

				// The previous popup is disposed before a new one is built, so menus do not pile
				// up on the label.
				Menu oldMenu = imgLabel.getMenu();
				if (oldMenu != null && !oldMenu.isDisposed()) {
					oldMenu.dispose();
				}
				// A hit on a geometry gives the geometry menu; empty map gives the drawing and
				// view menu.
				Menu popup = new Menu(imgLabel);

				if (hit != null) {
					WMSGeometryQuery q = hit.getQuery();
					// Right-clicking a geometry also selects it and takes focus, so Delete and B
					// work right after the menu closes.
					selectedGeometryQuery = q;
					sc.setFocus();
					imgLabel.setFocus();
					imgLabel.redraw();

					// Bézier options are offered for lines, polygons and boxes, not for points.
					if (q.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING || 
						q.getGeometryType() == WMSGeometryQuery.GeometryType.POLYGON || 
						q.getGeometryType() == WMSGeometryQuery.GeometryType.BBOX) {
						
						org.eclipse.swt.widgets.MenuItem bezierItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.CHECK);
						bezierItem.setText("Bézier Relative Smoothing\tB");
						bezierItem.setSelection(q.isBezierCurveMode());
						bezierItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
							@Override
							public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
								q.setBezierCurveMode(bezierItem.getSelection());
								syncGeometryQueryItem(q);
								updateStatusBar(String.format(java.util.Locale.US, "Bézier relative smoothing %s for [%s]", 
									q.isBezierCurveMode() ? "ENABLED" : "DISABLED", q.getName()));
								if (imgLabel != null && !imgLabel.isDisposed()) {
									imgLabel.redraw();
								}
							}
						});

						org.eclipse.swt.widgets.MenuItem tensionItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
						tensionItem.setText("Set Bézier Curvature Tension...");
						tensionItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
							@Override
							public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
								org.eclipse.jface.dialogs.InputDialog dlg = new org.eclipse.jface.dialogs.InputDialog(
									getSite().getShell(),
									"Bézier Curvature Tension",
									"Enter relative curvature tension percentage (0 - 100):\n(0 = straight segments, 50 = standard natural spline, 100 = high curvature)",
									String.valueOf((int)Math.round(q.getBezierTension() * 100.0)),
									new org.eclipse.jface.dialogs.IInputValidator() {
										@Override
										public String isValid(String newText) {
											try {
												// Accepts only whole numbers from 0 to 100 after
												// trimming; the dialog keeps OK disabled while an
												// error message is returned.
												int val = Integer.parseInt(newText.trim());
												if (val < 0 || val > 100) {
													return "Tension must be between 0 and 100";
												}
												return null;
											} catch (NumberFormatException e) {
												return "Please enter an integer between 0 and 100";
											}
										}
									}
								);
								if (dlg.open() == org.eclipse.jface.dialogs.Dialog.OK) {
									// Parsing cannot fail here because the validator accepted the
									// text; 35 becomes a tension of 0.35.
									int val = Integer.parseInt(dlg.getValue().trim());
									// Changing tension also turns Bézier mode on, so the new value
									// is visible right away.
									q.setBezierTension(val / 100.0);
									// Enable bezier mode automatically if adjusting tension
									q.setBezierCurveMode(true);
									syncGeometryQueryItem(q);
									updateStatusBar(String.format(java.util.Locale.US, "Set Bézier curvature tension to %d%% for [%s]", val, q.getName()));
									if (imgLabel != null && !imgLabel.isDisposed()) {
										imgLabel.redraw();
									}
								}
							}
						});

						new org.eclipse.swt.widgets.MenuItem(popup, SWT.SEPARATOR);
					}

					// Label Options
					org.eclipse.swt.widgets.MenuItem showLabelItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.CHECK);
					showLabelItem.setText("Show Label");
					showLabelItem.setSelection(q.isShowLabel());
					showLabelItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							q.setShowLabel(showLabelItem.getSelection());
							syncGeometryQueryItem(q);
							updateStatusBar(String.format(java.util.Locale.US, "Label %s for [%s]", q.isShowLabel() ? "ENABLED" : "DISABLED", q.getEffectiveLabel()));
							if (imgLabel != null && !imgLabel.isDisposed()) {
								imgLabel.redraw();
							}
						}
					});

					org.eclipse.swt.widgets.MenuItem setLabelItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					setLabelItem.setText("Set Label Text...");
					setLabelItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							org.eclipse.jface.dialogs.InputDialog dlg = new org.eclipse.jface.dialogs.InputDialog(
								getSite().getShell(), 
								"Set Geometry Label", 
								"Enter label text for geometry:", 
								q.getLabel() != null ? q.getLabel() : q.getName(), 
								null);
							if (dlg.open() == org.eclipse.jface.dialogs.Dialog.OK) {
								q.setLabel(dlg.getValue());
								q.setShowLabel(true);
								syncGeometryQueryItem(q);
								updateStatusBar(String.format(java.util.Locale.US, "Set label to '%s' for [%s]", q.getEffectiveLabel(), q.getName()));
								if (imgLabel != null && !imgLabel.isDisposed()) {
									imgLabel.redraw();
								}
							}
						}
					});

					new org.eclipse.swt.widgets.MenuItem(popup, SWT.SEPARATOR);

					// Color options
					org.eclipse.swt.widgets.MenuItem fgColorItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					fgColorItem.setText("Set Foreground Color...");
					fgColorItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							ColorDialog cd = new ColorDialog(getSite().getShell());
							cd.setRGB(new org.eclipse.swt.graphics.RGB(q.getRed(), q.getGreen(), q.getBlue()));
							org.eclipse.swt.graphics.RGB newRgb = cd.open();
							if (newRgb != null) {
								q.setRgb(newRgb.red, newRgb.green, newRgb.blue);
								syncGeometryQueryItem(q);
								updateStatusBar(String.format(java.util.Locale.US, "Set foreground color to %s for [%s]", q.getColorHex(), q.getName()));
								if (imgLabel != null && !imgLabel.isDisposed()) {
									imgLabel.redraw();
								}
							}
						}
					});

					org.eclipse.swt.widgets.MenuItem bgColorItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					bgColorItem.setText("Set Background Color...");
					bgColorItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							ColorDialog cd = new ColorDialog(getSite().getShell());
							cd.setRGB(new org.eclipse.swt.graphics.RGB(q.getBgRed(), q.getBgGreen(), q.getBgBlue()));
							org.eclipse.swt.graphics.RGB newRgb = cd.open();
							if (newRgb != null) {
								q.setBgRgb(newRgb.red, newRgb.green, newRgb.blue);
								syncGeometryQueryItem(q);
								updateStatusBar(String.format(java.util.Locale.US, "Set background color to %s for [%s]", q.getBgColorHex(), q.getName()));
								if (imgLabel != null && !imgLabel.isDisposed()) {
									imgLabel.redraw();
								}
							}
						}
					});

					new org.eclipse.swt.widgets.MenuItem(popup, SWT.SEPARATOR);

					// The item text shows the geometry's name, and after the tab the Del key that
					// does the same.
					org.eclipse.swt.widgets.MenuItem delItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					delItem.setText("Delete Geometry '" + q.getName() + "'\tDel");
					delItem.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_TOOL_DELETE));
					delItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							removeGeometryQuery(q);
						}
					});

					org.eclipse.swt.widgets.MenuItem execItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					execItem.setText("Execute ncWMS Query");
					execItem.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_TOOL_FORWARD));
					execItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							executeGeometryQuery(q);
						}
					});

					new org.eclipse.swt.widgets.MenuItem(popup, SWT.SEPARATOR);

					org.eclipse.swt.widgets.MenuItem clearItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					clearItem.setText("Clear All Geometries");
					clearItem.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_TOOL_DELETE));
					clearItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							clearGeometryQueries();
						}
					});
				} else {
					// The empty-map menu offers points, straight or Bézier transects and polygons,
					// the add dialog, clearing and resetting the view.
					org.eclipse.swt.widgets.MenuItem pointItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					pointItem.setText("Drop Point Probe");
					pointItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							activeDrawType = WMSGeometryQuery.GeometryType.POINT;
							activeTacticalTemplate = null; // a plain drawing: no symbol template left from an unfinished placement
							activeMeteoTemplate = null;
							// Point probes never use curves, so Bézier mode is switched off before
							// the probe is placed.
							isBezierDrawMode = false;
							inProgressDrawCoords.clear();
							currentMouseCursorPt = null;
							updateStatusBar("Point Probe Mode: Click on map to place a point probe (GetTimeseries / Vertical Profile).");
							if (imgLabel != null && !imgLabel.isDisposed()) {
								imgLabel.redraw();
							}
						}
					});

					org.eclipse.swt.widgets.MenuItem lineItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					lineItem.setText("Draw Transect (Straight)");
					lineItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							activeDrawType = WMSGeometryQuery.GeometryType.LINESTRING;
							activeTacticalTemplate = null; // a plain drawing: no symbol template left from an unfinished placement
							activeMeteoTemplate = null;
							isBezierDrawMode = false;
							inProgressDrawCoords.clear();
							currentMouseCursorPt = null;
							updateStatusBar("Transect Drawing Mode: Click on map to place vertices. Double-click to complete.");
							if (imgLabel != null && !imgLabel.isDisposed()) {
								imgLabel.redraw();
							}
						}
					});

					org.eclipse.swt.widgets.MenuItem bezierLineItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					bezierLineItem.setText("Draw Transect (Bézier Curve)");
					bezierLineItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							activeDrawType = WMSGeometryQuery.GeometryType.LINESTRING;
							activeTacticalTemplate = null; // a plain drawing: no symbol template left from an unfinished placement
							activeMeteoTemplate = null;
							isBezierDrawMode = true;
							inProgressDrawCoords.clear();
							currentMouseCursorPt = null;
							updateStatusBar("Bézier Transect Drawing: Click on map to place control vertices (press 'B' to toggle). Double-click to complete.");
							if (imgLabel != null && !imgLabel.isDisposed()) {
								imgLabel.redraw();
							}
						}
					});

					org.eclipse.swt.widgets.MenuItem polyItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					polyItem.setText("Draw Polygon ROI (Straight)");
					polyItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							// Bézier mode is set before startDrawPolygon, which leaves it
							// unchanged.
							isBezierDrawMode = false;
							startDrawPolygon();
						}
					});

					org.eclipse.swt.widgets.MenuItem bezierPolyItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					bezierPolyItem.setText("Draw Polygon ROI (Bézier Curve)");
					bezierPolyItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							isBezierDrawMode = true;
							startDrawPolygon();
						}
					});

					new org.eclipse.swt.widgets.MenuItem(popup, SWT.SEPARATOR);

					org.eclipse.swt.widgets.MenuItem addQueryItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					addQueryItem.setText("Add Geometry Query...");
					addQueryItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							// URL order: cached URL, else findWmsUrl on the config, else an empty
							// string.
							String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() 
								? currentWmsUrl 
								: (imageVisualizationConfig != null ? findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType()) : "");
							AddGeometryQueryDialog dialog = new AddGeometryQueryDialog(
								getSite().getShell(), 
								null, 
								wmsUrl, 
								getPrimaryLayerName(),
								imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326",
								computeCurrentBBOX()
							);
							if (dialog.open() == org.eclipse.jface.dialogs.Dialog.OK) {
								WMSGeometryQuery query = dialog.getQuery();
								if (query != null) {
									addGeometryQuery(query);
									updateStatusBar("Added geometry query '" + query.getName() + "' to map.");
								}
							}
						}
					});

					new org.eclipse.swt.widgets.MenuItem(popup, SWT.SEPARATOR);

					org.eclipse.swt.widgets.MenuItem clearItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					clearItem.setText("Clear All Geometries");
					clearItem.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_TOOL_DELETE));
					// Clear is enabled only when geometries exist.
					clearItem.setEnabled(!geometryQueries.isEmpty());
					clearItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							clearGeometryQueries();
						}
					});

					new org.eclipse.swt.widgets.MenuItem(popup, SWT.SEPARATOR);

					org.eclipse.swt.widgets.MenuItem resetItem = new org.eclipse.swt.widgets.MenuItem(popup, SWT.PUSH);
					resetItem.setText("Reset Zoom & Pan");
					resetItem.setImage(org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_TOOL_UNDO));
					resetItem.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
						@Override
						public void widgetSelected(org.eclipse.swt.events.SelectionEvent ev) {
							// resetZoomAndPan does not render on its own, so a build follows.
							resetZoomAndPan();
							buildImage();
						}
					});
				}

				// The popup is set on the label and shown at the event's display position.
				imgLabel.setMenu(popup);
				popup.setLocation(e.x, e.y);
				popup.setVisible(true);
			}
		});

		// 3. Global Delete action handler for this view
		org.eclipse.jface.action.Action globalDeleteAction = new org.eclipse.jface.action.Action("Delete") {
			@Override
			public void run() {
				deleteSelectedGeometry();
			}
		};
		// Routes the workbench Delete command to the same selection-or-last rule as the Delete
		// key.
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), globalDeleteAction);
		getViewSite().getActionBars().updateActionBars();

		// Sets the composite content now that the label exists.
		sc.setContent(imgLabel);

		// Paint custom background and border decorated box overlay
		imgLabel.addPaintListener(new PaintListener() {

			public void paintControl(PaintEvent e) {

				GC gc = e.gc;

				// Runs after the label has drawn its image, so everything here appears on top of
				// the map.
				gc.setLineWidth(2);
				gc.setBackground(bgColor);
				gc.setForeground(fgColor);

				// Pan preview: draw the current image shifted by the drag offset
				int drawDx = (isTranslatingMap ? totalDx : 0) + pendingTranslateDx;
				// Offset = live drag offset while panning plus the pending offset of finished
				// pans. After a release 40 px to the right, the old image is drawn at x = 40 on a
				// filled background until the new image arrives.
				int drawDy = (isTranslatingMap ? totalDy : 0) + pendingTranslateDy;

				if ((drawDx != 0) || (drawDy != 0)) {
					Image img = imgLabel.getImage();
					if (img != null && !img.isDisposed()) {
						org.eclipse.swt.graphics.Rectangle bounds = imgLabel.getBounds();
						gc.fillRectangle(0, 0, bounds.width, bounds.height);
						gc.drawImage(img, drawDx, drawDy);
					}
				}

				// Mouse state 3 means a rubber-band drag is in progress; its rectangle is
				// outlined, then filled at alpha 64 so the map stays visible underneath.
				if (imageVisualizationConfig.getMouseState() == 3 /* State.mouseDown */) {
					Rectangle rect = WMSConfigHelper.getSwtBboxSelection(imageVisualizationConfig);
					gc.drawRectangle(rect);
					gc.setAlpha(64);
					gc.fillRectangle(rect);
				}

				// Paint Spatial Geometry Query overlays (Polylines, Polygons, Markers)
				org.eclipse.swt.graphics.Rectangle bounds = imgLabel.getBounds();
				// The overlay is projected with the same bounds fallback and the same
				// computeCurrentBBOX as the mouse handlers, so drawn shapes line up with hit
				// tests.
				int viewW = bounds.width > 0 ? bounds.width : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
				int viewH = bounds.height > 0 ? bounds.height : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);

				// The painter receives all interaction state: the drawing preview, selection,
				// hover handle, and whether a drag or resize is active.
				org.lanvivio.capella.datascience.netcdf.ui.wms.geometry.WMSGeometryOverlayPainter.paintOverlays(
					gc, 
					org.eclipse.swt.widgets.Display.getDefault(),
					geometryQueries, 
					computeCurrentBBOX(), 
					viewW, 
					viewH, 
					activeDrawType, 
					isBezierDrawMode, 
					inProgressDrawCoords, 
					currentMouseCursorPt,
					selectedGeometryQuery,
					hoveredGeometryQuery,
					hoveredHandleIndex,
					isDraggingGeometry || isResizingGeometry
				);
			}
		});

		sc.addControlListener(new ControlListener() {

			public void controlResized(ControlEvent e) {
				// Resize and move events schedule a debounced build unless buildImage itself is
				// applying a new image.
				if (!isUpdatingLayout) {
					scheduleDebouncedBuildImage();
				}
			}

			public void controlMoved(ControlEvent e) {
				if (!isUpdatingLayout) {
					scheduleDebouncedBuildImage();
				}
			}
		});

		// Toolbar actions are created last, after the widgets they redraw exist.
		createToolbarActions();
	}

	/**
	 * Handle a selection on the drop target.
	 *
	 * @param incoming
	 *            The selection must be a list of at least one valid element: 
	 *            LayerType or LayerSelectionItem
	 *            
	 */
	public void handleDropSelection(StructuredSelection incoming) {
		// A layer is added through addLayer with version 1.3.0. A LayerSelectionItem is copied, so
		// the dragged object itself is not added to this config. Anything else is ignored.
		if (incoming != null && !incoming.isEmpty() && imageVisualizationConfig != null) {
			boolean addedAny = false;
			for (Object elem : incoming.toList()) {
				if (elem instanceof LayerType) {
					addLayer((LayerType) elem, null, "1.3.0");
					addedAny = true;
				} else if (elem instanceof LayerSelectionItem) {
					LayerSelectionItem item = (LayerSelectionItem) elem;
					LayerSelectionItem copy = EcoreUtil.copy(item);
					imageVisualizationConfig.getLayerSelectionItems().add(copy);
					addedAny = true;
				}
			}
			if (addedAny) {
				if (outlinePage != null) {
					outlinePage.refreshInput();
				}
				// The outline is refreshed first, then a build is scheduled 50 ms later, so
				// several quick drops render once.
				scheduleDebouncedBuildImage(50);
			}
		}
	}

	/**
	 * Add a layer to the visualization configuration.
	 * 
	 * @param layer      The LayerType to add.
	 * @param wmsUrl     The WMS server URL, or null/blank to auto-resolve.
	 * @param version    The WMS request version (e.g. 1.3.0 or 1.1.1).
	 */
	public void addLayer(LayerType layer, String wmsUrl, String version) {
		if (layer == null || imageVisualizationConfig == null) {
			return;
		}

		// Find container capability
		CapabilityType capability = null;
		// Walks up the containers to the first CapabilityType, or to a WMSCapabilitiesType that
		// holds one; capability stays null when neither is found.
		EObject p = layer.eContainer();
		while (p != null) {
			if (p instanceof CapabilityType) {
				capability = (CapabilityType) p;
				break;
			} else if (p instanceof WMSCapabilitiesType) {
				WMSCapabilitiesType caps = (WMSCapabilitiesType) p;
				if (caps.getCapability() != null) {
					capability = caps.getCapability();
					break;
				}
			}
			p = p.eContainer();
		}

		// URL order: the given argument, then the helper's lookup from capability and layer, then
		// the config's own URL.
		if (wmsUrl == null || wmsUrl.isBlank()) {
			wmsUrl = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(capability, layer);
		}
		if (wmsUrl == null || wmsUrl.isBlank()) {
			wmsUrl = imageVisualizationConfig.getWmsUrl();
		}

		LayerSelectionItem item = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
		item.setCapability(capability);
		item.setLayer(layer);
		item.setLayerName(layer.getName());
		item.setLayerTitle(layer.getTitle() != null ? layer.getTitle() : layer.getName());
		item.setWmsUrl(wmsUrl);
		item.setNature("ogc_wms");
		item.setIsBackground(false);
		// A blank version becomes 1.3.0; format, visibility and zero transparency are fixed
		// defaults.
		item.setVersion(version != null && !version.isBlank() ? version : "1.3.0");
		item.setFormat("image/png");
		item.setVisible(true);
		item.setTransparency(0);

		// Add all available CRSs
		if (layer.getCRS() != null && !layer.getCRS().isEmpty()) {
			item.getAvailableCrs().addAll(layer.getCRS());
			item.setCrs(layer.getCRS().get(0));
		} else {
			item.setCrs("EPSG:4326");
		}

		// Add all available Styles
		if (layer.getStyle() != null && !layer.getStyle().isEmpty()) {
			for (StyleType st : layer.getStyle()) {
				if (st.getName() != null) {
					item.getAvailableStyles().add(st.getName());
				}
			}
			item.setStyleName(layer.getStyle().get(0).getName());
		} else {
			item.setStyleName("");
		}

		// The item is only appended; it is rendered at the next build.
		imageVisualizationConfig.getLayerSelectionItems().add(item);
	}

	/**
	 * Deploys the current visualization configuration to a THREDDS Data Server (TDS).
	 */
	public void deployToThredds() {
		// The first two suppliers give null and only the config is supplied to the deploy action.
		org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployToThreddsAction action = 
			new org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployToThreddsAction(
				getSite().getShell(), () -> null, () -> null, () -> imageVisualizationConfig);
		action.run();
	}

	/**
	 * Reconstruct original vector geometries and rebuild the drawing layers directly from a deployed WKT-WMS NetCDF dataset.
	 */
	public void restoreGeometries() {
		// The runtime list is replaced only when the service reports restored items; otherwise the
		// current geometries stay as they are.
		if (imageVisualizationConfig == null) return;
		try {
			int restored = org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService.getInstance()
				.restoreGeometries(imageVisualizationConfig, null);
			if (restored > 0) {
				// Restore geometric queries from imageVisualizationConfig.getGeometryQueries()
				geometryQueries.clear();
				for (org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
					WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
					if (q != null) geometryQueries.add(q);
				}
				// Redraw
				buildImage();
				updateStatusBar(String.format("Restored %d geometries from WKT-WMS / NetCDF manifest", restored));
				org.eclipse.jface.dialogs.MessageDialog.openInformation(
					getSite().getShell(), "Geometries Restored", 
					String.format("Successfully restored %d vector geometries and weather layers from the deployed NetCDF manifest.", restored));
			} else {
				org.eclipse.jface.dialogs.MessageDialog.openInformation(
					getSite().getShell(), "Restore Geometries", "No new geometries to restore, or all geometries already present.");
			}
		} catch (Exception e) {
			logger.error("Failed to restore geometries: " + e.getMessage());
			org.eclipse.jface.dialogs.MessageDialog.openError(
				getSite().getShell(), "Restore Geometries Error", "Failed to restore geometries from NetCDF dataset:\n" + e.getMessage());
		}
	}

	/**
	 * Returns without adding anything when the view site has no toolbar manager.
	 */
	private void createToolbarActions() {
		IActionBars bars = getViewSite().getActionBars();
		if (bars == null || bars.getToolBarManager() == null) {
			return;
		}

		IToolBarManager mgr = bars.getToolBarManager();

		// Action to open WMS Servers view
		org.eclipse.jface.action.Action openServersAction = new org.eclipse.jface.action.Action("WMS Servers View",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/wms_servers.png")) {
			@Override
			public void run() {
				try {
					getSite().getPage().showView("org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView");
				} catch (Exception e) {
					logger.error("Could not open WMS Servers view: " + e.getMessage());
				}
			}
		};
		openServersAction.setToolTipText("Open WMS Servers View to discover and add layers");
		mgr.add(openServersAction);

		// Action to refresh/reload the map rendering
		org.eclipse.jface.action.Action refreshAction = new org.eclipse.jface.action.Action("Refresh Map",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/reload.png")) {
			@Override
			public void run() {
				buildImage();
			}
		};
		refreshAction.setToolTipText("Refresh map layers from WMS servers");
		mgr.add(refreshAction);

		mgr.add(new org.eclipse.jface.action.Separator());

		// Action to Add Spatial Geometry Query
		org.eclipse.jface.action.Action addGeometryAction = new org.eclipse.jface.action.Action("Add Geometry Query...",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/add_geometry.png")) {
			@Override
			public void run() {
				// Reads capability and layer from the config directly when no cached URL exists.
				String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() 
					? currentWmsUrl 
					: findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType());
				AddGeometryQueryDialog dialog = new AddGeometryQueryDialog(
					getSite().getShell(), 
					null, 
					wmsUrl, 
					getPrimaryLayerName(),
					imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326",
					computeCurrentBBOX()
				);
				if (dialog.open() == org.eclipse.jface.dialogs.Dialog.OK) {
					WMSGeometryQuery query = dialog.getQuery();
					if (query != null) {
						addGeometryQuery(query);
						updateStatusBar("Added geometry query '" + query.getName() + "' to map.");
					}
				}
			}
		};
		addGeometryAction.setToolTipText("Add a spatial geometry query (Point, Linestring Transect, Polygon ROI) via WKT or dialog");
		mgr.add(addGeometryAction);

		// Action to interactively draw a transect line
		org.eclipse.jface.action.Action drawTransectAction = new org.eclipse.jface.action.Action("Draw Transect",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/draw_transect.png")) {
			@Override
			public void run() {
				activeDrawType = WMSGeometryQuery.GeometryType.LINESTRING;
				activeTacticalTemplate = null; // a plain drawing: no symbol template left from an unfinished placement
				activeMeteoTemplate = null;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;
				updateStatusBar("Transect Drawing Mode: Click on map to place vertices. Double-click to complete.");
				if (imgLabel != null && !imgLabel.isDisposed()) {
					imgLabel.redraw();
				}
			}
		};
		drawTransectAction.setToolTipText("Interactively draw a transect linestring on the map");
		mgr.add(drawTransectAction);

		// Action to drop a point probe on the map click
		org.eclipse.jface.action.Action dropProbeAction = new org.eclipse.jface.action.Action("Drop Point Probe",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/point_probe.png")) {
			@Override
			public void run() {
				activeDrawType = WMSGeometryQuery.GeometryType.POINT;
				activeTacticalTemplate = null; // a plain drawing: no symbol template left from an unfinished placement
				activeMeteoTemplate = null;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;
				updateStatusBar("Point Probe Mode: Click on map to place a point probe (GetTimeseries / Vertical Profile).");
				if (imgLabel != null && !imgLabel.isDisposed()) {
					imgLabel.redraw();
				}
			}
		};
		dropProbeAction.setToolTipText("Drop a point probe on the map for timeseries or vertical profile queries");
		mgr.add(dropProbeAction);

		// Action to execute all stored geometry queries
		org.eclipse.jface.action.Action executeQueriesAction = new org.eclipse.jface.action.Action("Execute Geometry Queries",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/execute_queries.png")) {
			@Override
			public void run() {
				// With no geometries it only shows a hint and sends nothing.
				if (geometryQueries.isEmpty()) {
					updateStatusBar("No geometry queries defined. Use 'Add Geometry Query' or 'Draw Transect' first.");
					return;
				}
				String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() 
					? currentWmsUrl 
					: (imageVisualizationConfig != null ? findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType()) : "");
				// One handler with the resolved URL serves every query. Queries run one after
				// another in list order, and results are copied into the items before a single
				// save.
				WMSGeometryRequestHandler handler = new WMSGeometryRequestHandler(wmsUrl);
				for (WMSGeometryQuery q : geometryQueries) {
					if ((q.getLayerName() == null || q.getLayerName().isBlank())) {
						q.setLayerName(getPrimaryLayerName());
					}
					if ((q.getServerUrl() == null || q.getServerUrl().isBlank())) {
						q.setServerUrl(wmsUrl);
					}
					handler.executeQuery(q);
					
					// Update persistent model
					if (imageVisualizationConfig != null && imageVisualizationConfig.getGeometryQueries() != null) {
						for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
							if (q.getId().equals(item.getId())) {
								item.setLastQueryUrl(q.getLastQueryUrl());
								item.setLastResponseStatus(q.getLastResponseStatus());
								item.setLastResponseData(q.getLastResponseData());
								item.setRemoteCapability(q.isRemoteCapability());
								break;
							}
						}
					}
				}
				if (imageVisualizationConfig != null) {
					saveUserConfigAsync();
				}
				// The status line reports the list size and the URL, or "server" when no URL was
				// found.
				updateStatusBar(String.format("Executed %d geometry queries against %s",
						geometryQueries.size(), wmsUrl != null && !wmsUrl.isBlank() ? wmsUrl : "server"));
			}
		};
		executeQueriesAction.setToolTipText("Execute all defined geometry queries against active WMS server");
		mgr.add(executeQueriesAction);

		// Action to clear all geometry queries
		org.eclipse.jface.action.Action clearGeometriesAction = new org.eclipse.jface.action.Action("Clear Geometries",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/clear_geometries.png")) {
			@Override
			public void run() {
				clearGeometryQueries();
			}
		};
		clearGeometriesAction.setToolTipText("Clear all geometry overlays from the map");
		mgr.add(clearGeometriesAction);

		// Action to delete selected geometry
		org.eclipse.jface.action.Action deleteGeometryAction = new org.eclipse.jface.action.Action("Delete Selected Geometry",
				org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_DELETE)) {
			@Override
			public void run() {
				deleteSelectedGeometry();
			}
		};
		deleteGeometryAction.setToolTipText("Delete the selected geometry from the map (or press Delete/Backspace)");
		mgr.add(deleteGeometryAction);

		// Action to set foreground/stroke color
		org.eclipse.jface.action.Action fgColorAction = new org.eclipse.jface.action.Action("Set Foreground Color...",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/color-circle.png")) {
			@Override
			public void run() {
				openForegroundColorDialog();
			}
		};
		fgColorAction.setToolTipText("Set foreground/stroke color of selected geometry");
		mgr.add(fgColorAction);

		// Action to set background/fill color
		org.eclipse.jface.action.Action bgColorAction = new org.eclipse.jface.action.Action("Set Background Color...",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/color-circle.png")) {
			@Override
			public void run() {
				openBackgroundColorDialog();
			}
		};
		bgColorAction.setToolTipText("Set background/fill color of selected geometry");
		mgr.add(bgColorAction);

		// Action to toggle label visibility
		org.eclipse.jface.action.Action toggleLabelAction = new org.eclipse.jface.action.Action("Toggle Label Visibility",
				org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_DEF_VIEW)) {
			@Override
			public void run() {
				toggleSelectedGeometryLabel();
			}
		};
		toggleLabelAction.setToolTipText("Toggle visibility of geometry label on map overlay (default hidden)");
		mgr.add(toggleLabelAction);

		// Action to edit/set label text
		org.eclipse.jface.action.Action editLabelAction = new org.eclipse.jface.action.Action("Set Geometry Label...",
				org.eclipse.ui.PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_TOOL_PASTE)) {
			@Override
			public void run() {
				openEditLabelDialog();
			}
		};
		editLabelAction.setToolTipText("Set custom label for selected geometry");
		mgr.add(editLabelAction);

		mgr.add(TacticalSymbolMenuBuilder.createTacticalSeparator());

		TacticalSymbolMenuBuilder.ITacticalSymbolSelectionListener tacticalListener = new TacticalSymbolMenuBuilder.ITacticalSymbolSelectionListener() {
			@Override
			public void onSelectTemplate(TacticalSymbolTemplate template) {
				startDrawTacticalSymbol(template);
			}

			@Override
			public void onOpenSymbolDialog(TacticalSymbolTemplate.Standard standard) {
				openTacticalSymbolDialog(standard);
			}
		};

		mgr.add(TacticalSymbolMenuBuilder.createAAP6ContributionItem(tacticalListener));
		mgr.add(TacticalSymbolMenuBuilder.createMILSTD2525ContributionItem(tacticalListener));
		
		mgr.add(MeteorologyMenuBuilder.createMeteorologySeparator());
		
		MeteorologyMenuBuilder.IMeteorologySelectionListener meteoListener = new MeteorologyMenuBuilder.IMeteorologySelectionListener() {
			@Override
			public void onSelectTemplate(MeteorologyFeatureTemplate template) {
				startDrawMeteorologyFeature(template);
			}
		};
		mgr.add(MeteorologyMenuBuilder.createMeteorologyContributionItem(meteoListener));

		mgr.add(new org.eclipse.jface.action.Separator());

		// Add Configure WMS Servers action
		org.eclipse.jface.action.Action configureServersAction = new org.eclipse.jface.action.Action("Configure WMS Servers...",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/preferences.png")) {
			@Override
			public void run() {
				org.eclipse.jface.preference.PreferenceDialog dialog = org.eclipse.ui.dialogs.PreferencesUtil.createPreferenceDialogOn(
						getSite().getShell(),
						"org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage",
						new String[] { "org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage" },
						null);
				if (dialog != null) {
					dialog.open();
				}
			}
		};
		configureServersAction.setToolTipText("Open WMS Servers preferences to manage server URLs and details");
		mgr.add(configureServersAction);

		// Action to deploy visualization config to THREDDS Server
		org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployToThreddsAction deployToThreddsAction =
			new org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployToThreddsAction(
				getSite().getShell(), () -> null, () -> null, () -> imageVisualizationConfig);
		mgr.add(deployToThreddsAction);

		// Action to restore drawn geometries from the deployed NetCDF WKT-WMS dataset
		org.eclipse.jface.action.Action restoreGeometriesAction = new org.eclipse.jface.action.Action("Restore Drawn Geometries (WKT-WMS)",
				org.lanvivio.capella.datascience.netcdf.ui.Activator.imageDescriptorFromPlugin(
						"org.lanvivio.capella.datascience.netcdf.ui", "icons/reload.png")) {
			@Override
			public void run() {
				restoreGeometries();
			}
		};
		restoreGeometriesAction.setToolTipText("Reconstruct original vector geometries and drawing layers from deployed NetCDF WKT-WMS dataset");
		mgr.add(restoreGeometriesAction);

		// When tactical activity is switched, the toolbar is refreshed on the display thread so
		// the contributions dependent on the activity re-evaluate their visibility.
		if (tacticalActivityListener == null) {
			tacticalActivityListener = enabled -> {
				org.eclipse.swt.widgets.Display display = getViewSite() != null && getViewSite().getShell() != null
					? getViewSite().getShell().getDisplay() : org.eclipse.swt.widgets.Display.getDefault();
				if (display != null && !display.isDisposed()) {
					display.asyncExec(() -> {
						IActionBars currentBars = getViewSite() != null ? getViewSite().getActionBars() : null;
						if (currentBars != null && currentBars.getToolBarManager() != null) {
							currentBars.getToolBarManager().update(true);
						}
					});
				}
			};
			TacticalActivityManager.addTacticalActivityListener(tacticalActivityListener);
		}

		// Same refresh for the data-science activity switch; both listeners are removed in
		// dispose.
		if (datascienceActivityListener == null) {
			datascienceActivityListener = enabled -> {
				org.eclipse.swt.widgets.Display display = getViewSite() != null && getViewSite().getShell() != null
					? getViewSite().getShell().getDisplay() : org.eclipse.swt.widgets.Display.getDefault();
				if (display != null && !display.isDisposed()) {
					display.asyncExec(() -> {
						IActionBars currentBars = getViewSite() != null ? getViewSite().getActionBars() : null;
						if (currentBars != null && currentBars.getToolBarManager() != null) {
							currentBars.getToolBarManager().update(true);
						}
					});
				}
			};
			DatascienceActivityManager.addDatascienceActivityListener(datascienceActivityListener);
		}

		// Make the view itself act as a selection provider too
		getViewSite().setSelectionProvider(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
	}

	/**
	 * Update the Eclipse workbench status line message.
	 */
	private void updateStatusBar(String message) {
		// The message is applied on a later display-thread turn, so fetch threads can call this.
		// Before the label exists, the message is dropped; exceptions while setting it are
		// swallowed.
		if (this.imgLabel != null && !this.imgLabel.isDisposed()) {
			Display display = this.imgLabel.getDisplay();
			if (display != null && !display.isDisposed()) {
				display.asyncExec(() -> {
					try {
						IActionBars bars = getViewSite().getActionBars();
						if (bars != null) {
							IStatusLineManager statusLine = bars.getStatusLineManager();
							if (statusLine != null) {
								statusLine.setMessage(message);
							}
						}
					} catch (Exception e) {
					}
				});
			}
		}
	}

	/**
	 * Converts a parsed WMS BoundingBoxType to a standard bounding box double array [minX, minY, maxX, maxY].
	 * For CRS with latitude/longitude axis order, the axes are swapped when both X values lie within
	 * the latitude range.
	 */
	public static double[] extractBboxFromBoundingBoxType(BoundingBoxType b) {
		// Returns null for null input, otherwise [minX, minY, maxX, maxY] with each pair ordered
		// low to high.
		if (b == null) {
			return null;
		}
		double x1 = b.getMinx();
		double y1 = b.getMiny();
		double x2 = b.getMaxx();
		double y2 = b.getMaxy();

		if (b.getCRS() != null && OGCWMSRequestHandler.isLatLonAxisOrder(b.getCRS())) {
			// For a lat/lon CRS, x values outside -90..90 must be longitudes and are kept as they
			// are. With x from -120 to 60, the box is returned unchanged apart from ordering.
			if (x1 < -90.0 || x2 > 90.0) {
				// X values are outside latitude range (-90 to +90), so it is Longitude!
				return new double[] { Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2) };
			} else {
				// X and Y are both within latitude range, meaning they are Latitudes!
				return new double[] { Math.min(y1, y2), Math.min(x1, x2), Math.max(y1, y2), Math.max(x1, x2) };
			}
		} else {
			// For x from -10 to 60 with y from 30 to 50 under a lat/lon CRS, the first branch
			// reads x as latitude and returns [30, -10, 50, 60]; other CRSs keep x as x.
			return new double[] { Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2) };
		}
	}

	/**
	 * Gets the reference base geographic/CRS bounding box of the current layers.
	 * It prioritizes EX_GeographicBoundingBox, then the layer BoundingBox entries,
	 * then falls back to manual BBOX settings or defaults to global bounds.
	 */
	public double[] getBaseBBOX() {
		// The config CRS, or EPSG:4326 when it is blank, selects which BoundingBox entry counts as
		// a match below.
		String requestedCRS = "EPSG:4326"; // Default
		if (imageVisualizationConfig != null) {
			String c = imageVisualizationConfig.getCrs();
			if (c != null && !c.isEmpty()) {
				requestedCRS = c;
			}
		}

		// Default global bounds in the requested CRS (or fallback to 4326)
		double minX = -180.0;
		double minY = -90.0;
		double maxX = 180.0;
		double maxY = 90.0;
		boolean bboxFound = false;

		// A fully set cache wins over all layer metadata.
		if (baseMinX != null && baseMaxX != null && baseMinY != null && baseMaxY != null) {
			return new double[] { baseMinX, baseMinY, baseMaxX, baseMaxY };
		}

		if (imageVisualizationConfig != null) {
			// 1. Try to extract reference bounds directly from the active layer
			LayerType layer = imageVisualizationConfig.getLayerType();
			// A proxy layer is resolved first; if it stays a proxy, the layer source is skipped.
			if (layer != null && layer.eIsProxy()) {
				layer = resolveProxy(layer);
			}

			if (layer != null && !layer.eIsProxy()) {
				try {
					// Check Geographic bounds first
					EXGeographicBoundingBoxType geoBbox = layer.getEXGeographicBoundingBox();
					// The geographic box is always longitude/latitude and is used before any
					// CRS-specific box.
					if (geoBbox != null) {
						minX = geoBbox.getWestBoundLongitude();
						maxX = geoBbox.getEastBoundLongitude();
						minY = geoBbox.getSouthBoundLatitude();
						maxY = geoBbox.getNorthBoundLatitude();
						bboxFound = true;
					}
					
					// Then check the BoundingBox list
					if (!bboxFound && layer.getBoundingBox() != null && !layer.getBoundingBox().isEmpty()) {
						// Find match by requested CRS
						for (BoundingBoxType b : layer.getBoundingBox()) {
							// The CRS match ignores case; the matched box goes through the
							// axis-order check.
							if (b != null && b.getCRS() != null && b.getCRS().equalsIgnoreCase(requestedCRS)) {
								double[] ext = extractBboxFromBoundingBoxType(b);
								if (ext != null) {
									minX = ext[0];
									minY = ext[1];
									maxX = ext[2];
									maxY = ext[3];
									bboxFound = true;
									break;
								}
							}
						}
						// Fallback to first element in BoundingBox list
						if (!bboxFound && !layer.getBoundingBox().isEmpty() && layer.getBoundingBox().get(0) != null) {
							// With no match, the first entry is used whatever its CRS.
							double[] ext = extractBboxFromBoundingBoxType(layer.getBoundingBox().get(0));
							if (ext != null) {
								minX = ext[0];
								minY = ext[1];
								maxX = ext[2];
								maxY = ext[3];
								bboxFound = true;
							}
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}

			// 2. If not found in layer, check layer selection items
			if (!bboxFound && imageVisualizationConfig.getLayerSelectionItems() != null) {
				// Layer selection items are checked in order with the same
				// geographic-then-CRS-match-then-first-entry rules as the active layer.
				for (LayerSelectionItem item : imageVisualizationConfig.getLayerSelectionItems()) {
					if (item.getLayer() != null) {
						LayerType l = item.getLayer();
						if (l.eIsProxy()) {
							l = resolveProxy(l);
						}
						if (l != null && !l.eIsProxy()) {
							try {
								EXGeographicBoundingBoxType geoBbox = l.getEXGeographicBoundingBox();
								if (geoBbox != null) {
									minX = geoBbox.getWestBoundLongitude();
									maxX = geoBbox.getEastBoundLongitude();
									minY = geoBbox.getSouthBoundLatitude();
									maxY = geoBbox.getNorthBoundLatitude();
									bboxFound = true;
									break;
								}
								if (l.getBoundingBox() != null && !l.getBoundingBox().isEmpty()) {
									for (BoundingBoxType b : l.getBoundingBox()) {
										if (b != null && b.getCRS() != null && b.getCRS().equalsIgnoreCase(requestedCRS)) {
											double[] ext = extractBboxFromBoundingBoxType(b);
											if (ext != null) {
												minX = ext[0];
												minY = ext[1];
												maxX = ext[2];
												maxY = ext[3];
												bboxFound = true;
												break;
											}
										}
									}
									if (!bboxFound && !l.getBoundingBox().isEmpty() && l.getBoundingBox().get(0) != null) {
										double[] ext = extractBboxFromBoundingBoxType(l.getBoundingBox().get(0));
										if (ext != null) {
											minX = ext[0];
											minY = ext[1];
											maxX = ext[2];
											maxY = ext[3];
											bboxFound = true;
											break;
										}
									}
								}
							} catch (Exception e) {
								// ignore
							}
						}
					}
				}
			}

			// 3. Fallback to manual custom bounding box if set in config
			if (!bboxFound && imageVisualizationConfig.getBbox() != null) {
				// Width and height form first; otherwise an explicit min/max pair with positive
				// extent on both axes.
				org.lanvivio.capella.datascience.netcdf.model.wmsconfig.BBox b = imageVisualizationConfig.getBbox();
				if (b.getWidth() > 0 && b.getHeight() > 0) {
					minX = b.getX();
					minY = b.getY();
					maxX = minX + b.getWidth();
					maxY = minY + b.getHeight();
					
					// Expand a box spanning (-180, -90) to (0, 0) to the full world extent
					if (minX == -180.0 && minY == -90.0 && maxX == 0.0 && maxY == 0.0) {
						// A box from (-180, -90) with width and height 180 ends at (0, 0); it is
						// widened to the whole world, and the config's box is rewritten to width
						// 360 and height 180.
						maxX = 180.0;
						maxY = 90.0;
						b.setWidth(360);
						b.setHeight(180);
					}
					bboxFound = true;
				} else if (b.getMaxX() > b.getMinX() && b.getMaxY() > b.getMinY()) {
					minX = b.getMinX();
					minY = b.getMinY();
					maxX = b.getMaxX();
					maxY = b.getMaxY();
					bboxFound = true;
				}
			}
		}

		// Returns the world box from -180,-90 to 180,90 when no source gave a box.
		return new double[] { minX, minY, maxX, maxY };
	}

	/**
	 * Computes the current effective bounding box based on the original base BBOX,
	 * current zoom level, and dynamic pan offsets.
	 */
	public double[] computeCurrentBBOX() {
		// Example: base [-180, -90, 180, 90], zoom 2, pan X 200. The spans are 180 and 90. The X
		// center 200 wraps to -160 and the pan is rewritten to -160, giving [-250, -45, -70, 45].
		if (imageVisualizationConfig != null) {
			String requestedCRS = imageVisualizationConfig.getCrs();
			if (requestedCRS == null || requestedCRS.isEmpty()) {
				requestedCRS = "EPSG:4326";
			}

			double[] base = getBaseBBOX();
			double origMinX = base[0];
			double origMinY = base[1];
			double origMaxX = base[2];
			double origMaxY = base[3];

			double spanX = (origMaxX - origMinX) / zoomLevel;
			double spanY = (origMaxY - origMinY) / zoomLevel;

			// Determine strict world limits for this CRS
			boolean isGeographic = "EPSG:4326".equalsIgnoreCase(requestedCRS)
					|| "CRS:84".equalsIgnoreCase(requestedCRS)
					|| "CRS84".equalsIgnoreCase(requestedCRS);

			// Non-geographic CRSs have unbounded limits, so neither clamping nor wrapping happens
			// for them.
			double limitMinY = isGeographic ? -90.0 : Double.NEGATIVE_INFINITY;
			double limitMaxY = isGeographic ? 90.0 : Double.POSITIVE_INFINITY;
			double limitMinX = isGeographic ? -180.0 : Double.NEGATIVE_INFINITY;
			double limitMaxX = isGeographic ? 180.0 : Double.POSITIVE_INFINITY;

			// Clamp Latitude (Y axis)
			double halfH = spanY / 2.0;
			double baseCenterY = (origMinY + origMaxY) / 2.0;
			double calcCenterY = baseCenterY + panOffsetY;

			// Only the center is clamped to the poles, not the edges. At zoom 0.5 the Y span is
			// 360, so the box still reaches from -180 to 180 in latitude.
			if (isGeographic) {
				// Clamp center to prevent bounding box from going above/below poles
				if (calcCenterY < limitMinY) {
					calcCenterY = limitMinY;
					panOffsetY = calcCenterY - baseCenterY;
				} else if (calcCenterY > limitMaxY) {
					calcCenterY = limitMaxY;
					panOffsetY = calcCenterY - baseCenterY;
				}
			}

			double calcMinY = calcCenterY - halfH;
			double calcMaxY = calcCenterY + halfH;

			// Clamp Longitude (X axis)
			double halfW = spanX / 2.0;
			double baseCenterX = (origMinX + origMaxX) / 2.0;
			double calcCenterX = baseCenterX + panOffsetX;

			if (isGeographic) {
				// Map longitudes to [-180, 180] range
				double worldSpanX = limitMaxX - limitMinX;
				while (calcCenterX > limitMaxX) {
					calcCenterX -= worldSpanX;
				}
				while (calcCenterX < limitMinX) {
					calcCenterX += worldSpanX;
				}
				// The wrapped center is stored back as the pan, so repeated pans keep the offset
				// within one world width of the base center.
				panOffsetX = calcCenterX - baseCenterX;
			}

			double calcMinX = calcCenterX - halfW;
			double calcMaxX = calcCenterX + halfW;

			// Save adjusted pan offsets to persistent model
			imageVisualizationConfig.setPanOffsetX(panOffsetX);
			// Every call copies both pan offsets into the config, so even paint and mouse-move
			// calls update the persisted pan.
			imageVisualizationConfig.setPanOffsetY(panOffsetY);

			return new double[] { calcMinX, calcMinY, calcMaxX, calcMaxY };
		}
		// Without a config, the world box from -180,-90 to 180,90 is returned.
		return new double[] { -180.0, -90.0, 180.0, 90.0 };
	}

	/**
	 * Zooms in to a specific selection rectangle drawn on the map.
	 * Converts the dragged SWT pixels into CRS map geographic coordinates,
	 * calculates the required scale factor, and updates the zoom level and pan offsets.
	 */
	public void applyBBoxZoom(org.eclipse.swt.graphics.Rectangle selRect, int viewW, int viewH) {
		// Selections of 5 px or less on either side, or an empty view, are ignored.
		if (selRect == null || selRect.width <= 5 || selRect.height <= 5 || viewW <= 0 || viewH <= 0) {
			return;
		}

		double[] currentBbox = computeCurrentBBOX();
		double currentMinX = currentBbox[0];
		double currentMinY = currentBbox[1];
		double currentMaxX = currentBbox[2];
		double currentMaxY = currentBbox[3];
		double currentSpanX = currentMaxX - currentMinX;
		double currentSpanY = currentMaxY - currentMinY;

		// Selection center in pixels
		double selPixelCenterX = selRect.x + selRect.width / 2.0;
		double selPixelCenterY = selRect.y + selRect.height / 2.0;

		// Selection center in geographic coordinates
		double selCenterX = currentMinX + (selPixelCenterX / viewW) * currentSpanX;
		// Pixel y grows downward, so latitude is measured down from maxY. In an 800 by 600 view of
		// the world box, a center at (200, 150) maps to (-90, 45).
		double selCenterY = currentMaxY - (selPixelCenterY / viewH) * currentSpanY;

		// Scale factor to fit the selected rect into the full view
		double scaleFactorX = (double) viewW / selRect.width;
		double scaleFactorY = (double) viewH / selRect.height;
		// The smaller factor makes the whole selection fit. For an 800 by 600 view and a 200 by
		// 100 selection, the factors are 4 and 6, so 4 is used.
		double scaleFactor = Math.min(scaleFactorX, scaleFactorY);

		// Don't zoom out accidentally if selection is nearly the view size
		if (scaleFactor < 1.01) {
			// A selection nearly as big as the view still zooms in slightly.
			scaleFactor = 1.01;
		}

		// Base bbox center
		double[] baseBbox = getBaseBBOX();
		double baseCenterX = (baseBbox[0] + baseBbox[2]) / 2.0;
		double baseCenterY = (baseBbox[1] + baseBbox[3]) / 2.0;

		// Apply updates
		zoomLevel = Math.min(50000.0, zoomLevel * scaleFactor);
		// The new pan places the view center on the selection center, measured from the base
		// center. The zoom product is capped at 50000.
		panOffsetX = selCenterX - baseCenterX;
		panOffsetY = selCenterY - baseCenterY;

		// Save to config for persistence
		if (imageVisualizationConfig != null) {
			imageVisualizationConfig.setPanOffsetX(panOffsetX);
			imageVisualizationConfig.setPanOffsetY(panOffsetY);
			imageVisualizationConfig.setSelectionCenterX((float) selCenterX);
			imageVisualizationConfig.setSelectionCenterY((float) selCenterY);
		}

		// Computing the box again applies clamping and wrapping to the new pan before it is
		// reported.
		double[] newBbox = computeCurrentBBOX();
		updateStatusBar(String.format(java.util.Locale.US, "Zoomed to BBOX: [%.4f, %.4f, %.4f, %.4f] (Zoom: %.2fx)",
				newBbox[0], newBbox[1], newBbox[2], newBbox[3], zoomLevel));
	}

	/**
	 * Resolves proxy EObjects using a new ResourceSet.
	 *
	 * @param <T>
	 *            the generic type
	 * @param eObj
	 *            the object to resolve
	 * @return the resolved object, or eObj if it cannot be resolved
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EObject> T resolveProxy(T eObj) {
		// Returns null for null and non-proxies unchanged. Each call builds a new ResourceSet, so
		// proxies are not resolved through a shared cache.
		if (eObj == null) {
			return null;
		}
		if (!eObj.eIsProxy()) {
			return eObj;
		}

		InternalEObject internal = (InternalEObject) eObj;
		URI proxyURI = internal.eProxyURI();
		if (proxyURI == null) {
			return eObj;
		}

		ResourceSetImpl rs = new org.eclipse.emf.ecore.resource.impl.ResourceSetImpl();
		// The "*" key makes every file extension load as XMI.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());

		// If running in Eclipse and trying to resolve a platform:/resource/ proxy
		if (Platform.isRunning() && proxyURI.isPlatformResource()) {
			// Under a running platform, a platform:/resource URI of an existing workspace file is
			// mapped to that file's path on disk. Trimming the fragment maps the whole resource,
			// not one object; failures fall back to normal resolution.
			try {
				String path = proxyURI.toPlatformString(true);
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IFile file = root.getFile(new Path(path));
				if (file != null && file.exists()) {
					URI fileUri = URI.createFileURI(file.getLocation().toOSString());
					rs.getURIConverter().getURIMap().put(proxyURI.trimFragment(), fileUri);
				}
			} catch (Throwable t) {
				// Ignore gracefully fallback to normal EMF resolution
			}
		}

		try {
			EObject resolved = EcoreUtil.resolve(eObj, rs);
			// When the object cannot be resolved, the original proxy is returned, so callers must
			// check eIsProxy again.
			if (resolved == null || resolved.eIsProxy()) {
				return eObj;
			}
			return (T) resolved;
		} catch (Exception e) {
			return eObj;
		}
	}

	/**
	 * Takes the proxy URI, or for a loaded object the URI of its resource, and loads that
	 * workspace file. It scans all contents and returns the "WMS" service URL of the first
	 * TDSDataset that has one; otherwise it returns null.
	 */
	private String resolveWmsUrlFromProxy(EObject eObj) {
		if (eObj == null) {
			return null;
		}
		org.eclipse.emf.common.util.URI proxyURI = eObj.eIsProxy()
				? ((org.eclipse.emf.ecore.InternalEObject) eObj).eProxyURI()
				: eObj.eResource() != null ? eObj.eResource().getURI() : null;
		if (proxyURI == null) {
			return null;
		}

		if (Platform.isRunning() && proxyURI.isPlatformResource()) {
			try {
				String path = proxyURI.toPlatformString(true);
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IFile file = root.getFile(new org.eclipse.core.runtime.Path(path));
				if (file != null && file.exists()) {
					org.eclipse.emf.ecore.resource.impl.ResourceSetImpl rs = new org.eclipse.emf.ecore.resource.impl.ResourceSetImpl();
					rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*",
							new org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl());
					org.eclipse.emf.common.util.URI fileUri = org.eclipse.emf.common.util.URI
							.createFileURI(file.getLocation().toOSString());
					org.eclipse.emf.ecore.resource.Resource r = rs.getResource(fileUri, true);
					if (r != null && r.isLoaded()) {
						org.eclipse.emf.common.util.TreeIterator<org.eclipse.emf.ecore.EObject> it = r.getAllContents();
						while (it.hasNext()) {
							org.eclipse.emf.ecore.EObject eo = it.next();
							if (eo instanceof TDSDataset) {
								TDSDataset ds = (TDSDataset) eo;
								if (ds.getServiceUrls() != null && ds.getServiceUrls().get("WMS") != null) { //$NON-NLS-1$
									return ds.getServiceUrls().get("WMS"); //$NON-NLS-1$
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				// ignore
			}
		}
		return null;
	}

	/**
	 * Order: the helper lookup, then TDSDataset containers above the capability, then above the
	 * layer, then the proxy resource files. Each success updates currentWmsUrl; if all fail, the
	 * previous cached value is returned, which may be null.
	 */
	public String findWmsUrl(CapabilityType cap, LayerType layer) {
		// Resolve proxy containers
		CapabilityType resolvedCap = resolveProxy(cap);
		// Proxies are resolved first so the container walks below can reach the enclosing dataset.
		LayerType resolvedLayer = resolveProxy(layer);

		// 0. Try to resolve through the configuration helper
		String urlFromHelper = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(resolvedCap, resolvedLayer);
		if (urlFromHelper != null && !urlFromHelper.isBlank()) {
			this.currentWmsUrl = urlFromHelper;
			return this.currentWmsUrl;
		}

		// 1. Search container hierarchy for TDSDataset containing the WMS URL
		EObject cur = resolvedCap;
		// The walk stops at the first TDSDataset with a "WMS" entry and ignores datasets without
		// one.
		while (cur != null) {
			if (cur instanceof TDSDataset) {
				TDSDataset ds = (TDSDataset) cur;
				if ((ds.getServiceUrls() != null && ds.getServiceUrls().get("WMS") != null)) { //$NON-NLS-1$
					this.currentWmsUrl = ds.getServiceUrls().get("WMS"); //$NON-NLS-1$
					return this.currentWmsUrl;
				}
			}
			cur = cur.eContainer();
		}

		// 2. Fallback: Search containing hierarchy of the layer
		cur = resolvedLayer;
		while (cur != null) {
			if (cur instanceof TDSDataset) {
				TDSDataset ds = (TDSDataset) cur;
				if ((ds.getServiceUrls() != null && ds.getServiceUrls().get("WMS") != null)) { //$NON-NLS-1$
					this.currentWmsUrl = ds.getServiceUrls().get("WMS"); //$NON-NLS-1$
					return this.currentWmsUrl;
				}
			}
			cur = cur.eContainer();
		}

		// 3. Fallback: Try resolving directly from proxy resource URI
		String urlFromProxy = resolveWmsUrlFromProxy(cap);
		// The unresolved arguments are passed here so a remaining proxy URI still names the file
		// to scan.
		if (urlFromProxy != null && !urlFromProxy.isBlank()) {
			this.currentWmsUrl = urlFromProxy;
			return this.currentWmsUrl;
		}
		urlFromProxy = resolveWmsUrlFromProxy(layer);
		if (urlFromProxy != null && !urlFromProxy.isBlank()) {
			this.currentWmsUrl = urlFromProxy;
			return this.currentWmsUrl;
		}

		return this.currentWmsUrl;
	}

	public String findWmsUrl(LayerSelectionItem item) {
		// The item's own URL wins, then the config URL; only then is the lookup through capability
		// and layer done.
		if (item != null && item.getWmsUrl() != null && !item.getWmsUrl().isBlank()) {
			this.currentWmsUrl = item.getWmsUrl();
			return this.currentWmsUrl;
		}
		if (imageVisualizationConfig != null && imageVisualizationConfig.getWmsUrl() != null && !imageVisualizationConfig.getWmsUrl().isBlank()) {
			this.currentWmsUrl = imageVisualizationConfig.getWmsUrl();
			return this.currentWmsUrl;
		}
		CapabilityType cap = item != null ? item.getCapability() : null;
		LayerType layer = item != null ? item.getLayer() : null;
		return findWmsUrl(cap, layer);
	}

	/**
	 * Returns at once until the label exists; all config reads happen in a later display-thread
	 * turn, and layer downloads run on httpExecutor.
	 */
	public void buildImage() {

		if (imgLabel == null || imgLabel.isDisposed()) {
			return; // not yet ready
		}
		Display d = imgLabel.getDisplay();
		if (d == null || d.isDisposed()) return;

		// The number is taken before the work is queued, so a later call always holds a higher
		// number than any render already queued.
		final long renderId = renderSequence.incrementAndGet();

		d.asyncExec(new Runnable() {

			public void run() {

				// The view may have been closed before this queued turn ran.
				if ((imgLabel == null) || imgLabel.isDisposed()) return; // the view was closed since
				if (imageVisualizationConfig == null) {
					logger.warn("buildImage: imageVisualizationConfig is null");
					return;
				}

				// check layer selection item
				List<LayerSelectionItem> items = imageVisualizationConfig.getLayerSelectionItems();
				logger.info("buildImage: starting render for config '" + imageVisualizationConfig.getName() + "' with " + (items != null ? items.size() : 0) + " total layer items");
				// With no items, one visible item is built from the config's capability and layer
				// and added to the config, so it persists; without both, nothing renders.
				if (items == null || items.isEmpty()) {
					if (imageVisualizationConfig.getCapabilityType() == null
							|| imageVisualizationConfig.getLayerType() == null) {
						logger.warn("buildImage: no layer items and capabilityType/layerType is null");
						return;
					}

					LayerSelectionItem newItem = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
					newItem.setCapability(imageVisualizationConfig.getCapabilityType());
					newItem.setLayer(imageVisualizationConfig.getLayerType());
					newItem.setLayerName(imageVisualizationConfig.getLayerType().getName());
					newItem.setLayerTitle(imageVisualizationConfig.getLayerType().getTitle());
					newItem.setVisible(true);
					imageVisualizationConfig.getLayerSelectionItems().add(newItem);
					items = imageVisualizationConfig.getLayerSelectionItems();
				}

				List<LayerSelectionItem> visibleItems = items.stream()
						.filter(LayerSelectionItem::isVisible)
						.collect(Collectors.toList());
				
				// Hidden items are filtered out here and are not fetched.
				logger.info("buildImage: " + visibleItems.size() + " visible layer items out of " + items.size());

				// When every layer is hidden, the label image is cleared and the old image is
				// disposed.
				if (visibleItems.isEmpty()) {
					// With every layer hidden, the old image is removed from the label and
					// disposed.
					Image hiddenImg = imgLabel.getImage();
					imgLabel.setImage(null);
					if (hiddenImg != null && !hiddenImg.isDisposed()) {
						hiddenImg.dispose();
					}
					updateStatusBar("No layers enabled for rendering.");
					return;
				}

				// Compute scale, CRS, and BBOX
				float scale = imageVisualizationConfig.getScale();
				// A blank CRS is taken from the first visible layer's first CRS, or EPSG:4326, and
				// written into the config.
				String crs = imageVisualizationConfig.getCrs();
				if (crs == null || crs.isEmpty()) {
					// Fallback to layer CRS if config has none
					LayerType layer = visibleItems.get(0).getLayer();
					if (layer != null && layer.getCRS() != null && !layer.getCRS().isEmpty()) {
						crs = layer.getCRS().get(0);
					} else {
						crs = "EPSG:4326";
					}
					imageVisualizationConfig.setCrs(crs);
				}

				// Calculate current BBOX with pan and zoom applied
				double[] b = computeCurrentBBOX();
				String bbox;
				// Lat/lon-ordered CRSs get y first: the box [-10, 40, 20, 60] becomes
				// "40.000000,-10.000000,60.000000,20.000000".
				if (OGCWMSRequestHandler.isLatLonAxisOrder(crs)) {
					// Lat/lon axis order: miny,minx,maxy,maxx
					bbox = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", b[1], b[0], b[3], b[2]);
				} else {
					// Otherwise: minx,miny,maxx,maxy
					bbox = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", b[0], b[1], b[2], b[3]);
				}

				// Size = composite size times scale, at least 100 px; an 800 px wide view at scale
				// 0.5 gives 400, and 150 px gives 100.
				int width = Math.max(100, Float.valueOf(sc.getBounds().width * scale).intValue());
				int height = Math.max(100, Float.valueOf(sc.getBounds().height * scale).intValue());

				logger.info("buildImage: rendering BBOX=" + bbox + ", CRS=" + crs + ", Size=" + width + "x" + height + ", Scale=" + scale);
				logger.info(WMSConfigHelper.getInfos(imageVisualizationConfig));

				// Launch asynchronous fetch for each visible layer item
				final String finalCrs = crs;
				// Values are frozen for the worker lambdas; persisted queries are copied here on
				// the display thread, so workers read this snapshot instead of the live model
				// list.
				final int finalWidth = width;
				final int finalHeight = height;
				final double[] finalBbox = b;
				final List<GeometryQueryItem> finalConfigQueries = imageVisualizationConfig.getGeometryQueries() != null
						? new ArrayList<>(imageVisualizationConfig.getGeometryQueries()) : null;

				// Create background-first sorted copy for proper z-ordering (background at bottom)
				List<LayerSelectionItem> sortedItems = new ArrayList<>(visibleItems);
				// Reverse, then a stable sort putting background items first. Visible [A, B(bg),
				// C] becomes [C, B, A] and then [B, C, A]; the merger receives images in this
				// order.
				java.util.Collections.reverse(sortedItems);
				sortedItems.sort((a, b_) -> Boolean.compare(b_.isBackground(), a.isBackground()));

				List<CompletableFuture<ImageData>> futures = sortedItems.stream()
						.map(item -> {
							// Runs on a pool thread; findWmsUrl also updates the shared
							// currentWmsUrl from there.
							Supplier<ImageData> supplier = () -> {
								try {
									String url = findWmsUrl(item);
									logger.info("buildImage: layer item '" + item.getLayerName() + "' resolved WMS URL: " + url);
									if (url == null || url.isBlank()) {
										logger.error("No WMS service URL available for layer " + item.getLayerName());
										return null;
									}

									String nature = item.getNature() != null ? item.getNature() : "ogc_wms";
									String styleName = "";
									// The item's style is used unless blank, "null" or "default".
									// Otherwise the config's style is used only for items that are
									// neither ogc_wms nor background; in every other case the
									// style is empty.
									if (item.getStyleName() != null && !item.getStyleName().isBlank() && !item.getStyleName().equalsIgnoreCase("null") && !item.getStyleName().equalsIgnoreCase("default")) {
										styleName = item.getStyleName();
									} else if (imageVisualizationConfig.getStyleType() != null && !imageVisualizationConfig.getStyleType().eIsProxy() && imageVisualizationConfig.getStyleType().getName() != null && !imageVisualizationConfig.getStyleType().getName().equalsIgnoreCase("null") && !imageVisualizationConfig.getStyleType().getName().equalsIgnoreCase("default")) {
										if (!"ogc_wms".equalsIgnoreCase(nature) && !item.isBackground()) {
											styleName = imageVisualizationConfig.getStyleType().getName();
										}
									}

									ImageData data = null;
									// wkt_wms layers are rasterized locally from geometries.
									// Sources in order: the persisted snapshot, the runtime list,
									// then geometries extracted from the deployed dataset.
									if ("wkt_wms".equalsIgnoreCase(nature)) {
										List<GeometryQueryItem> queriesToRender = new ArrayList<>();

										if ((finalConfigQueries != null) && !finalConfigQueries.isEmpty()) {
											queriesToRender.addAll(finalConfigQueries);
										} else if ((geometryQueries != null) && !geometryQueries.isEmpty()) {
											// Fallback: gather unsaved geometries from memory runtime list
											for (WMSGeometryQuery q : geometryQueries) {
												queriesToRender.add(q.toGeometryQueryItem(WmsconfigFactory.eINSTANCE));
											}
										} else {
											// Ultimate fallback: extract from Deployed NetCDF manifest
											try {
												List<GeometryQueryItem> extracted = WMSConfigDeploymentService.getInstance().extractGeometries(item, null);
												if (extracted != null && !extracted.isEmpty()) {
													queriesToRender.addAll(extracted);
												}
											} catch (Throwable t) {
												// failsafe to not crash WMS refreshes
											}
										}
										if (!queriesToRender.isEmpty()) {
											java.awt.image.BufferedImage bImg = NetcdfGeometryRasterizer
													.renderGeometriesToImage(queriesToRender, finalBbox[0], finalBbox[1],
															finalBbox[2], finalBbox[3], finalWidth, finalHeight);
											data = WMSImageMerger.convertToSWTImageData(bImg);
										}
										
										// Fallback to standard proxy if no geometries or rasterization fails
										if (data == null) {
											// When nothing was rasterized, the layer is requested
											// from the server like a plain WMS layer.
											String ver = item.getVersion() != null ? item.getVersion() : "1.3.0";
											String fmt = item.getFormat() != null ? item.getFormat() : "image/png";
											OGCWMSRequestHandler ogcHandler = new OGCWMSRequestHandler(url, ver);
											data = ogcHandler.fetchBackgroundLayer(
													item.getLayerName() != null ? item.getLayerName() : "",
													styleName,
													finalCrs,
													finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3],
													finalWidth, finalHeight, fmt, true, null);
										}
									} else if ("ogc_wms".equalsIgnoreCase(nature) || item.isBackground()) {
										// Plain WMS and background items pass TIME, ELEVATION and
										// custom parameters as extra request parameters.
										String ver = item.getVersion() != null ? item.getVersion() : "1.3.0";
										String fmt = item.getFormat() != null ? item.getFormat() : "image/png";
										OGCWMSRequestHandler ogcHandler = new OGCWMSRequestHandler(url, ver);

										java.util.Map<String, String> extraParams = new java.util.HashMap<>();
										if (item.getTime() != null && !item.getTime().isBlank()) {
											extraParams.put("TIME", item.getTime());
										}
										if (item.getElevation() != null && !item.getElevation().isBlank()) {
											extraParams.put("ELEVATION", item.getElevation());
										}
										if (item.getCustomParams() != null && !item.getCustomParams().isBlank()) {
											// "COLORSCALERANGE=0,30&NUMCOLORBANDS=250" gives two
											// entries. A pair without '=' is skipped, and only the
											// first '=' splits, so a value may itself contain '='.
											String[] pairs = item.getCustomParams().split("&");
											for (String pair : pairs) {
												String[] kv = pair.split("=", 2);
												if (kv.length == 2) {
													extraParams.put(kv[0].trim(), kv[1].trim());
												}
											}
										}
										
										data = ogcHandler.fetchBackgroundLayer(
												item.getLayerName() != null ? item.getLayerName() : "",
												styleName,
												finalCrs,
												finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3],
												finalWidth, finalHeight, fmt, true, extraParams);
									} else {
										// Other natures go through WMSRequestHandler with
										// overrides; the BBOX override is the axis-ordered string
										// built earlier.
										CapabilityType cap = item.getCapability();
										LayerType layer = item.getLayer();

										WMSRequestHandler wmsRequestHandler = new WMSRequestHandler(url);
										java.util.Map<String, String> overrides = new java.util.HashMap<>();
										overrides.put("BBOX", bbox);
										overrides.put("WIDTH", "" + finalWidth);
										overrides.put("HEIGHT", "" + finalHeight);
										overrides.put("STYLES", styleName);
										overrides.put("CRS", finalCrs);
										overrides.put("TRANSPARENT", "TRUE");
										overrides.put("FORMAT", "image/png");
										if (item.getLayerName() != null && !item.getLayerName().isBlank()) {
											overrides.put("LAYERS", item.getLayerName());
										}

										try {
											data = wmsRequestHandler.getMapData(cap, layer, overrides);
										} catch (Throwable t) {
											// If that call fails, a direct 1.3.0 PNG request is
											// made with the same box and size.
											logger.warn("getMapData call failed (" + t.getMessage() + "), using direct HTTP fallback for layer '" + item.getLayerName() + "'");
											OGCWMSRequestHandler fallbackOgcHandler = new OGCWMSRequestHandler(url, "1.3.0");
											data = fallbackOgcHandler.fetchBackgroundLayer(
													item.getLayerName() != null ? item.getLayerName() : "",
													styleName,
													finalCrs,
													finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3],
													finalWidth, finalHeight, "image/png", true, null);
										}
									}

									// Transparency is applied on the worker thread, before the
									// display thread creates the image.
									return applyTransparency(data, item.getTransparency());
								} catch (Exception ex) {
									logger.error("Failed to fetch WMS map data for layer '" + item.getLayerName() + "': " + ex.getMessage());
									return null;
								}
							};
							// After 10 s the future completes with a timeout error; exceptionally
							// turns that, like any failure, into null, so one slow layer never
							// blocks the others. The running fetch is not interrupted, and its
							// late result is ignored.
							return CompletableFuture.supplyAsync(supplier, httpExecutor)
									.orTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
									.exceptionally(ex -> {
										logger.error("Timeout/exception for layer '" + item.getLayerName() + "': " + ex.getMessage());
										return null;
									});
								})
					.collect(Collectors.toList());

				// Combine results when all complete
				CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
						.thenAccept(v -> {
							// All futures are complete here, so join does not wait. Null and
							// zero-size results are dropped; the order follows sortedItems.
							List<ImageData> fetchedData = futures.stream()
									.map(CompletableFuture::join)
									.filter(data -> data != null && data.width > 0 && data.height > 0)
									.collect(Collectors.toList());

							logger.info("buildImage: all layer futures finished. Fetched " + fetchedData.size() + " valid ImageData object(s) out of " + visibleItems.size() + " requested layer(s).");

							// With no images, a render that is still current only clears the
							// pending pan shift and repaints, keeping the old image.
							if (fetchedData.isEmpty()) {
								logger.warn("buildImage: fetchedData is empty! No images to display.");
								d.asyncExec(() -> {
									if ((imgLabel == null) || imgLabel.isDisposed()) return;
									if (renderId != renderSequence.get()) return;
									pendingTranslateDx = 0;
									pendingTranslateDy = 0;
									imgLabel.redraw();
								});
								return;
							}

							d.asyncExec(() -> {
								if ((imgLabel == null) || imgLabel.isDisposed()) {
									return;
								}

								// A newer buildImage call has started, so this result is dropped
								// and only the latest view is shown.
								if (renderId != renderSequence.get()) {
									logger.info("buildImage: discarding outdated render #" + renderId + " (current is #" + renderSequence.get() + ")");
									return;
								}

								try {
									// SWT images are created here on the display thread from the
									// worker results.
									List<Image> fetchedImages = fetchedData.stream()
											.map(data -> new Image(d, data))
											.collect(Collectors.toList());

									Image finalMergedImage;
									// A single image is used as it is and is not disposed here,
									// since the label takes it.
									if (fetchedImages.size() == 1) {
										finalMergedImage = fetchedImages.get(0);
									} else {
										// Merge all layer images into one
										finalMergedImage = WMSImageMerger.mergeImages(d, fetchedImages, true);
										
										// Dispose the temporary individual layer images after merging
										for (Image img : fetchedImages) {
											// The merged image is a separate resource, so the
											// per-layer images are disposed once merged.
											if (img != null && !img.isDisposed()) {
												img.dispose();
											}
										}
									}

									if (finalMergedImage != null) {
										// Set before the label size changes, so the resize
										// listener does not schedule another build.
										isUpdatingLayout = true;
										try {
											// The new image already reflects the finished pans, so
											// the shift preview is cleared.
											pendingTranslateDx = 0;
											pendingTranslateDy = 0;

											// The old image is disposed only after the new one is
											// set, so the label never shows a disposed image.
											Image oldImg = imgLabel.getImage();
											imgLabel.setImage(finalMergedImage);

											if (oldImg != null && !oldImg.isDisposed()) {
												oldImg.dispose();
											}

											Rectangle imgBounds = finalMergedImage.getBounds();
											// Label size and scroll minimum follow the image, so
											// scrollbars appear when it is larger than the
											// viewport.
											imgLabel.setSize(imgBounds.width, imgBounds.height);
											sc.setMinSize(imgBounds.width, imgBounds.height);

											imgLabel.getParent().layout(true, true);
											sc.layout(true, true);

											imgLabel.redraw();
											// update forces the paint to happen now rather than at
											// the next idle time.
											imgLabel.update();

											updateStatusBar("Rendered " + fetchedImages.size() + " layer(s) via WMS queries.");
											logger.info("buildImage: successfully set final merged image (" + imgBounds.width + "x" + imgBounds.height + ") on imgLabel and updated layouts.");
										} finally {
											isUpdatingLayout = false;
										}
									} else {
										logger.warn("buildImage: finalMergedImage is null after composition!");
									}
								} catch (Exception ex) {
									logger.error("Error displaying merged WMS image: " + ex.getMessage());
								}
							});
						});
			}

		});
	}

	/**
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart,
	 *      org.eclipse.jface.viewers.ISelection)
	 * @param part
	 * @param selection
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Events from this view are ignored, so firing its own selection does not trigger a
		// rebuild.
		if (part == this) {
			return;
		}
		// Ignore selections coming from editors, the outline or the property sheet
		if (part instanceof org.eclipse.ui.IEditorPart || part instanceof org.eclipse.ui.views.contentoutline.ContentOutline) {
			return;
		}
		String partId = part != null && part.getSite() != null ? part.getSite().getId() : null;
		// Sites whose ID contains "editor" or "Editor", or that are the outline or property views,
		// are skipped as well.
		if (partId != null && (partId.contains("editor") || partId.contains("Editor") || "org.eclipse.ui.views.ContentOutline".equals(partId) || "org.eclipse.ui.views.PropertySheet".equals(partId))) {
			return;
		}
		if (selection instanceof StructuredSelection) {
			StructuredSelection structuredSelection = (StructuredSelection) selection;

			// Items are copied, so the source views' objects never go into this config; copies
			// without a URL get one from findWmsUrl.
			List<LayerSelectionItem> selectedItems = Lists.newArrayList();
			for (Object s : structuredSelection.toList()) {
				if (s instanceof LayerSelectionItem) {
					LayerSelectionItem item = (LayerSelectionItem) s;
					LayerSelectionItem itemCopy = EcoreUtil.copy(item);
					if (itemCopy.getWmsUrl() == null || itemCopy.getWmsUrl().isBlank()) {
						String url = findWmsUrl(itemCopy);
						itemCopy.setWmsUrl(url);
					}
					selectedItems.add(itemCopy);
				} else if (s instanceof LayerType) {
					// A layer becomes an item like in addLayer, but version, format and
					// transparency are left as created and the URL comes from findWmsUrl.
					LayerType layer = (LayerType) s;
					CapabilityType capability = null;
					EObject p = layer.eContainer();
					while (p != null) {
						if (p instanceof CapabilityType) {
							capability = (CapabilityType) p;
							break;
						} else if (p instanceof WMSCapabilitiesType) {
							WMSCapabilitiesType caps = (WMSCapabilitiesType) p;
							if (caps.getCapability() != null) {
								capability = caps.getCapability();
								break;
							}
						}
						p = p.eContainer();
					}

					LayerSelectionItem newItem = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
					newItem.setCapability(capability);
					newItem.setLayer(layer);
					newItem.setLayerName(layer.getName());
					newItem.setLayerTitle(layer.getTitle() != null ? layer.getTitle() : layer.getName());
					newItem.setNature("ogc_wms");
					String url = findWmsUrl(capability, layer);
					newItem.setWmsUrl(url);
					newItem.setVisible(true);

					// Add all available CRSs
					if (layer.getCRS() != null && !layer.getCRS().isEmpty()) {
						newItem.getAvailableCrs().addAll(layer.getCRS());
						newItem.setCrs(layer.getCRS().get(0));
					} else {
						newItem.setCrs("EPSG:4326");
					}

					// Add all available Styles
					if (layer.getStyle() != null && !layer.getStyle().isEmpty()) {
						for (StyleType st : layer.getStyle()) {
							if (st.getName() != null) {
								newItem.getAvailableStyles().add(st.getName());
							}
						}
						newItem.setStyleName(layer.getStyle().get(0).getName());
					} else {
						newItem.setStyleName("");
					}

					selectedItems.add(newItem);
				}
			}

			// A non-empty selection replaces the whole layer list and resets zoom and pan. The
			// first item drives WMSConfigHelper.refresh and the config URL, then a full build
			// follows.
			if (!selectedItems.isEmpty()) {
				resetZoomAndPan();
				imageVisualizationConfig.getLayerSelectionItems().clear();
				imageVisualizationConfig.getLayerSelectionItems().addAll(selectedItems);
				
				LayerSelectionItem primary = selectedItems.get(0);
				WMSConfigHelper.refresh(imageVisualizationConfig, primary.getCapability(), primary.getLayer());
				if (primary.getWmsUrl() != null && !primary.getWmsUrl().isBlank()) {
					imageVisualizationConfig.setWmsUrl(primary.getWmsUrl());
				}
				
				buildImage();
				fireSelectionChanged();
			}

		}
	}

	/**
	 * Each listener gets an event whose selection is the current config.
	 */
	private void fireSelectionChanged() {
		selectionChangedListener
				.forEach(l -> l.selectionChanged(new SelectionChangedEvent(this, this.getSelection())));
	}

	public String getContributorId() {
		return "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView";
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Created on first request and reused, so setVisualizationConfig and drops can refresh
		// that same page.
		if (IContentOutlinePage.class.equals(adapter)) {
			if (outlinePage == null) {
				outlinePage = new WMSOutlinePage(this, imageVisualizationConfig);
			}
			return adapter.cast(outlinePage);
		}
		// A new property sheet page is created for each request.
		if (IPropertySheetPage.class.equals(adapter)) {
			// Provides standard Eclipse Ecore Tabbed Properties for the WMSView itself
			return adapter.cast(new org.eclipse.emf.ecoretools.tabbedproperties.AbstractTabbedPropertySheetPage(this));
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void dispose() {
		// Activity listeners are removed first, then the part is disposed, then the selection
		// listener, outline, pool and colors are released. shutdown does not stop fetches already
		// running.
		if (tacticalActivityListener != null) {
			TacticalActivityManager.removeTacticalActivityListener(tacticalActivityListener);
			tacticalActivityListener = null;
		}
		if (datascienceActivityListener != null) {
			DatascienceActivityManager.removeDatascienceActivityListener(datascienceActivityListener);
			datascienceActivityListener = null;
		}
		super.dispose();
		ISelectionService s = getSite().getWorkbenchWindow().getSelectionService();
		s.removeSelectionListener(this);
		if (outlinePage != null) {
			outlinePage.dispose();
		}
		if (httpExecutor != null) {
			httpExecutor.shutdown();
		}
		if (fgColor != null && !fgColor.isDisposed()) {
			fgColor.dispose();
		}
		if (bgColor != null && !bgColor.isDisposed()) {
			bgColor.dispose();
		}
	}

	public List<ISelectionChangedListener> getSelectionChangedListener() {
		return selectionChangedListener;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Registering a listener twice has no effect.
		if (!selectionChangedListener.contains(listener)) {
			selectionChangedListener.add(listener);
		}
	}

	public ISelection getSelection() {
		// The selection is always the config itself, wrapped in a structured selection.
		return new StructuredSelection(imageVisualizationConfig);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListener.remove(listener);
	}

	public void setSelection(ISelection selection) {
		// Only forwards the given selection to listeners; the view's state is not changed.
		selectionChangedListener
				.forEach(l -> l.selectionChanged(new SelectionChangedEvent(this, selection)));
	}

	/**
	 * Inner class for mouse handling on the visualization canvas.
	 */
	protected class MouseManager
			implements MouseMoveListener, MouseListener, MouseTrackListener, MouseWheelListener {

		/**
		 * The mouse manager's own reference to the config, used for mouse state and the
		 * rubber-band rectangle; setVisualizationConfig keeps it in step with the view.
		 */
		private ImageVisualizationConfig visualizationConfig;

		/**
		 * Constructor
		 * 
		 * @param config
		 */
		public MouseManager(ImageVisualizationConfig config) {
			this.visualizationConfig = config;
		}

		/**
		 * @param config
		 *            the visualizationConfig to set
		 */
		public void setVisualizationConfig(ImageVisualizationConfig config) {
			this.visualizationConfig = config;
		}

		/**
		 * @see org.eclipse.swt.events.MouseWheelListener#mouseScrolled(org.eclipse.swt.events.MouseEvent)
		 */
		public void mouseScrolled(MouseEvent e) {
			// The wheel zooms only with Ctrl or the platform modifier held; otherwise scrolling is
			// left to the composite.
			if ((e.stateMask & (org.eclipse.swt.SWT.CTRL | org.eclipse.swt.SWT.MOD1)) != 0) {
				if (e.count > 0) {
					zoomIn();
				} else if (e.count < 0) {
					zoomOut();
				}
			}
		}

		/**
		 * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
		 */
		public void mouseDown(MouseEvent e) {
			// Handle Spatial Geometry Drawing Modes first
			if (activeDrawType != null) {
				// In drawing mode the click position is converted with the current box and the
				// same size fallback as the painter.
				int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
				int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);
				double[] bbox = computeCurrentBBOX();
				WMSGeometryQuery.GeoCoordinate geo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW, viewH);

				if (e.button == 1) {
					// The second press of a double-click arrives with a count above 1 and is
					// ignored, so no extra vertex is added; mouseDoubleClick completes the shape.
					if (e.count > 1) {
						return;
					}
					// The vertex is added even for point templates; the point branches then clear
					// the list after creating the query.
					inProgressDrawCoords.add(geo);

					if (activeMeteoTemplate != null) {
						if (activeMeteoTemplate.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
							// Instant completion for point meteorological features
							WMSGeometryQuery q = activeMeteoTemplate.createGeometryQuery(null, null);
							// A point feature is complete on one click: the query gets this
							// coordinate, the primary layer, the CRS and the resolved URL, then
							// drawing mode ends.
							q.addCoordinate(geo.getLon(), geo.getLat());
							q.setLayerName(getPrimaryLayerName());
							q.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
							String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() 
								? currentWmsUrl 
								: (imageVisualizationConfig != null ? findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType()) : "");
							q.setServerUrl(wmsUrl);
							
							addGeometryQuery(q);
							
							// Reset drawing state
							activeDrawType = null;
							activeMeteoTemplate = null;
							inProgressDrawCoords.clear();
							currentMouseCursorPt = null;

							updateStatusBar(String.format(java.util.Locale.US, "Placed [%s] %s (%s) at (%.4f, %.4f)",
								q.getStandard(), q.getName(), q.getMeteoFeatureType(), geo.getLon(), geo.getLat()));
						} else {
							updateStatusBar(String.format(java.util.Locale.US, 
								"Added vertex #%d for [%s] %s at (%.4f, %.4f) - Double-click to complete",
								inProgressDrawCoords.size(), activeMeteoTemplate.getStandard(), activeMeteoTemplate.getName(), geo.getLon(), geo.getLat()));
						}
					} else if (activeTacticalTemplate != null) {
						// Point tactical symbols finish on one click; line and area symbols
						// collect vertices until a double-click.
						if (activeTacticalTemplate.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
							// Instant completion for point tactical symbols
							WMSGeometryQuery q = activeTacticalTemplate.createGeometryQuery(null, null);
							q.addCoordinate(geo.getLon(), geo.getLat());
							q.setLayerName(getPrimaryLayerName());
							q.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
							String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() 
								? currentWmsUrl 
								: (imageVisualizationConfig != null ? findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType()) : "");
							q.setServerUrl(wmsUrl);
							
							addGeometryQuery(q);
							
							// Reset drawing state
							activeDrawType = null;
							activeTacticalTemplate = null;
							inProgressDrawCoords.clear();
							currentMouseCursorPt = null;

							updateStatusBar(String.format(java.util.Locale.US, "Placed [%s] %s (%s) at (%.4f, %.4f)",
								q.getStandard(), q.getName(), q.getSidc(), geo.getLon(), geo.getLat()));
						} else {
							updateStatusBar(String.format(java.util.Locale.US, 
								"Added vertex #%d for [%s] %s at (%.4f, %.4f) - Double-click to complete",
								inProgressDrawCoords.size(), activeTacticalTemplate.getStandard().getCode(), activeTacticalTemplate.getName(), geo.getLon(), geo.getLat()));
						}
					} else if (activeDrawType == WMSGeometryQuery.GeometryType.POINT) {
						// Instant completion for point probe
						WMSGeometryQuery pointQuery = new WMSGeometryQuery(
							"ProbePoint_" + (System.currentTimeMillis() % 10000), 
							WMSGeometryQuery.GeometryType.POINT, 
							WMSGeometryQuery.WMSQueryType.GET_TIMESERIES);
						// The probe name ends in the current milliseconds modulo 10000, a number
						// from 0 to 9999.
						pointQuery.addCoordinate(geo.getLon(), geo.getLat());
						pointQuery.setLayerName(getPrimaryLayerName());
						pointQuery.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
						
						addGeometryQuery(pointQuery);
						
						// Reset drawing state
						activeDrawType = null;
						inProgressDrawCoords.clear();
						currentMouseCursorPt = null;

						updateStatusBar(String.format(java.util.Locale.US, "Created Point Probe at (%.4f, %.4f)", geo.getLon(), geo.getLat()));
					} else {
						updateStatusBar(String.format(java.util.Locale.US, 
							"Added vertex #%d at (%.4f, %.4f) - Double-click to complete transect",
							inProgressDrawCoords.size(), geo.getLon(), geo.getLat()));
					}
					// The redraw shows the new vertex, and the return keeps the click from also
					// selecting or panning.
					imgLabel.redraw();
					return;
				} else if (e.button == 3) {
					// A right click while drawing cancels it and discards the collected vertices.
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

			// Hit test first
			int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
			int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);
			// Outside drawing mode, a hit on a geometry is checked before any pan or zoom gesture.
			double[] bbox = computeCurrentBBOX();

			org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest.HitResult hit = 
				org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest.findHit(geometryQueries, e.x, e.y, bbox, viewW, viewH);

			if (hit != null) {
				// Any button that hits a geometry selects it and gives the canvas keyboard focus.
				selectedGeometryQuery = hit.getQuery();
				// Give keyboard focus to the selection canvas
				sc.setFocus();
				imgLabel.setFocus();
				if (e.button == 1) {
					// Start dragging handle or geometry
					dragStartGeo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW, viewH);
					// Snapshot of the coordinates at the press; moves and resizes are computed
					// from it.
					dragInitialCoords = new ArrayList<>(selectedGeometryQuery.getCoordinates());
					
					// A hit on a handle starts a resize of that vertex; a hit on the body starts a
					// move.
					if (hit.isHandle()) {
						isResizingGeometry = true;
						isDraggingGeometry = false;
						hoveredHandleIndex = hit.getVertexIndex();
						updateStatusBar(String.format(java.util.Locale.US, 
							"Selected handle #%d of [%s] for resizing", hit.getVertexIndex() + 1, selectedGeometryQuery.getName()));
					} else {
						isDraggingGeometry = true;
						isResizingGeometry = false;
						hoveredHandleIndex = -1;
						updateStatusBar(String.format(java.util.Locale.US, 
							"Selected [%s] for moving (drag to reposition)", selectedGeometryQuery.getName()));
					}
					imgLabel.redraw();
					return;
				} else if (e.button == 3) {
					// Keep selected and refresh to show selection handles
					updateStatusBar(String.format(java.util.Locale.US, 
						"Selected [%s] - Right-click for options or press Delete to remove", selectedGeometryQuery.getName()));
					imgLabel.redraw();
					return;
				}
			}

			// Shift or Alt starts a rubber-band zoom. Mouse state 3 makes the painter draw the
			// selection, which starts as an empty rectangle at the press.
			if ((e.stateMask & (org.eclipse.swt.SWT.SHIFT | org.eclipse.swt.SWT.ALT)) != 0) {
				isTranslatingMap = false;
				dragStartPoint = new Point(e.x, e.y);
				visualizationConfig.setMouseState(3 /* State.mouseDown */);
				WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(e.x, e.y, 0, 0));
				imgLabel.redraw();
			} else if (e.button == 1) {
				// Clear existing selection click to deselect
				if (selectedGeometryQuery != null) {
					// A left click on empty map clears the selection before the pan starts.
					selectedGeometryQuery = null;
					imgLabel.redraw();
				}
				isTranslatingMap = true;
				dragStartPoint = new Point(e.x, e.y);
				totalDx = 0;
				totalDy = 0;
				// Focus goes to the composite so keys keep working while panning.
				sc.setFocus();
			}
		}

		/**
		 * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
		 */
		public void mouseUp(MouseEvent e) {
			// Releases during drawing are ignored; vertices are added on press.
			if (activeDrawType != null) {
				return;
			}
			// The end of a move or resize persists the geometry once, not on every move.
			if (isDraggingGeometry || isResizingGeometry) {
				isDraggingGeometry = false;
				isResizingGeometry = false;
				dragStartGeo = null;
				dragInitialCoords = null;
				if (selectedGeometryQuery != null) {
					syncGeometryQueryItem(selectedGeometryQuery);
					updateStatusBar(String.format(java.util.Locale.US, 
						"Updated [%s]: %s", selectedGeometryQuery.getName(), selectedGeometryQuery.toWkt()));
				}
				imgLabel.redraw();
				return;
			}
			if (isTranslatingMap && (dragStartPoint != null)) {
				isTranslatingMap = false;
				// Pan conversion: in an 800 px wide view spanning 360 degrees, a 100 px drag right
				// moves the pan 45 degrees west. A 60 px drag down in a 600 px view spanning 180
				// moves it 18 degrees north.
				int finalDx = e.x - dragStartPoint.x;
				int finalDy = e.y - dragStartPoint.y;
				dragStartPoint = null;
				totalDx = 0;
				totalDy = 0;

				// Moves of 1 px or less count as clicks, so the view only repaints.
				if ((Math.abs(finalDx) > 1) || (Math.abs(finalDy) > 1)) {
					// The shift is kept so the old image stays offset until the new one arrives.
					pendingTranslateDx += finalDx;
					pendingTranslateDy += finalDy;
					
					int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
					int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);
					double[] bbox = computeCurrentBBOX();
					double spanX = bbox[2] - bbox[0];
					double spanY = bbox[3] - bbox[1];

					panOffsetX -= (finalDx / (double) viewW) * spanX;
					panOffsetY += (finalDy / (double) viewH) * spanY;
					if (imageVisualizationConfig != null) {
						imageVisualizationConfig.setPanOffsetX(panOffsetX);
						imageVisualizationConfig.setPanOffsetY(panOffsetY);
					}

					updateStatusBar(String.format(java.util.Locale.US, "Map panned: offset (%.4f, %.4f)", panOffsetX, panOffsetY));
					// The 50 ms delay merges quick successive pans into one render.
					scheduleDebouncedBuildImage(50);
				} else {
					imgLabel.redraw();
				}
			} else if (dragStartPoint != null) {
				// Mouse state 4 ends the rubber-band drawing in the paint listener.
				visualizationConfig.setMouseState(4 /* State.mouseUp */);

				Rectangle selRect = WMSConfigHelper.getSwtBboxSelection(visualizationConfig);
				// If the stored rectangle is empty, it is rebuilt from the press and release
				// points.
				if (selRect == null || selRect.width <= 0 || selRect.height <= 0) {
					int x = Math.min(dragStartPoint.x, e.x);
					int y = Math.min(dragStartPoint.y, e.y);
					int w = Math.abs(e.x - dragStartPoint.x);
					int h = Math.abs(e.y - dragStartPoint.y);
					selRect = new Rectangle(x, y, w, h);
				}
				dragStartPoint = null;

				// Check if we have a valid selection area (not just a click)
				if ((selRect != null) && (selRect.width >= 5) && (selRect.height >= 5)) {
					// Only rectangles of at least 5 px on each side zoom; smaller ones are treated
					// as clicks and only cleared.
					int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
					int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);

					applyBBoxZoom(selRect, viewW, viewH);

					// clear selection rect
					WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(0, 0, 0, 0));
					scheduleDebouncedBuildImage(50);
				} else {
					// clear selection rect
					WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(0, 0, 0, 0));
					imgLabel.redraw();
				}
			}
		}

		/**
		 * @see org.eclipse.swt.events.MouseMoveListener#mouseMove(org.eclipse.swt.events.MouseEvent)
		 */
		public void mouseMove(MouseEvent e) {
			// The box is recomputed on every move, so hover and drags use the current zoom and
			// pan.
			int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
			int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);
			double[] bbox = computeCurrentBBOX();

			// While drawing, only the cursor position is tracked for the preview segment.
			if (activeDrawType != null) {
				currentMouseCursorPt = new Point(e.x, e.y);
				imgLabel.redraw();
				return;
			}
			if (isDraggingGeometry && selectedGeometryQuery != null && dragStartGeo != null && dragInitialCoords != null) {
				// Moving shifts every snapshot coordinate by the total delta since the press. A
				// drag from (10, 20) to (12, 19) moves each vertex by +2 in longitude and -1 in
				// latitude.
				WMSGeometryQuery.GeoCoordinate curGeo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW, viewH);
				double deltaLon = curGeo.getLon() - dragStartGeo.getLon();
				double deltaLat = curGeo.getLat() - dragStartGeo.getLat();
				
				List<WMSGeometryQuery.GeoCoordinate> updated = new ArrayList<>();
				for (WMSGeometryQuery.GeoCoordinate orig : dragInitialCoords) {
					updated.add(new WMSGeometryQuery.GeoCoordinate(orig.getLon() + deltaLon, orig.getLat() + deltaLat));
				}
				selectedGeometryQuery.setCoordinates(updated);
				updateStatusBar(String.format(java.util.Locale.US, 
					"Moving [%s]: offset (%.4f, %.4f) -> WKT: %s", 
					selectedGeometryQuery.getName(), deltaLon, deltaLat, selectedGeometryQuery.toWkt()));
				imgLabel.redraw();
				return;
			}
			if (isResizingGeometry && selectedGeometryQuery != null && hoveredHandleIndex >= 0 && dragInitialCoords != null) {
				WMSGeometryQuery.GeoCoordinate curGeo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW, viewH);
				// The moved vertex is set through the list returned by getCoordinates; an index at
				// or beyond its size is skipped.
				List<WMSGeometryQuery.GeoCoordinate> coords = selectedGeometryQuery.getCoordinates();
				if (hoveredHandleIndex < coords.size()) {
					coords.set(hoveredHandleIndex, curGeo);
					
					// For a closed polygon, move the closing vertex together with the first vertex
					if (selectedGeometryQuery.getGeometryType() == WMSGeometryQuery.GeometryType.POLYGON) {
						// The first vertex of a polygon is often repeated as the closing last
						// vertex. If the original last point matched the original first point within 1e-6
						// degrees, it moves too, keeping the ring closed. Polygons of three points
						// or fewer are skipped.
						if (hoveredHandleIndex == 0 && coords.size() > 3) {
							WMSGeometryQuery.GeoCoordinate last = dragInitialCoords.get(dragInitialCoords.size() - 1);
							WMSGeometryQuery.GeoCoordinate firstOrig = dragInitialCoords.get(0);
							if (Math.abs(last.getLon() - firstOrig.getLon()) < 0.000001 && Math.abs(last.getLat() - firstOrig.getLat()) < 0.000001) {
								coords.set(coords.size() - 1, new WMSGeometryQuery.GeoCoordinate(curGeo.getLon(), curGeo.getLat()));
							}
						}
					}
				}
				updateStatusBar(String.format(java.util.Locale.US, 
					"Resizing [%s] handle #%d -> (%.4f, %.4f)", 
					selectedGeometryQuery.getName(), hoveredHandleIndex + 1, curGeo.getLon(), curGeo.getLat()));
				imgLabel.redraw();
				return;
			}
			// Pan drag only updates the preview offset; the pan itself is applied on release.
			if (isTranslatingMap && (dragStartPoint != null)) {
				totalDx = e.x - dragStartPoint.x;
				totalDy = e.y - dragStartPoint.y;

				imgLabel.redraw();
			} else if ((visualizationConfig.getMouseState() == 3 /* State.mouseDown */) && (dragStartPoint != null)) {
				// The rectangle is normalized, so dragging up or left still gives positive width
				// and height.
				int x = Math.min(dragStartPoint.x, e.x);
				int y = Math.min(dragStartPoint.y, e.y);
				int w = Math.abs(e.x - dragStartPoint.x);
				int h = Math.abs(e.y - dragStartPoint.y);

				WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(x, y, w, h));
				imgLabel.redraw();
			} else {
				// Check for hover over geometry vertices / handles / lines
				org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest.HitResult hit = 
					org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest.findHit(geometryQueries, e.x, e.y, bbox, viewW, viewH);
				
				// Hover shows a cross cursor over handles and a move cursor over bodies; leaving
				// all geometries clears hover and resets the cursor.
				if (hit != null) {
					hoveredGeometryQuery = hit.getQuery();
					hoveredHandleIndex = hit.getVertexIndex();
					if (hit.isHandle()) {
						imgLabel.setCursor(org.eclipse.swt.widgets.Display.getDefault().getSystemCursor(org.eclipse.swt.SWT.CURSOR_CROSS));
					} else {
						imgLabel.setCursor(org.eclipse.swt.widgets.Display.getDefault().getSystemCursor(org.eclipse.swt.SWT.CURSOR_SIZEALL));
					}
					imgLabel.redraw();
				} else {
					if (hoveredGeometryQuery != null || hoveredHandleIndex != -1) {
						hoveredGeometryQuery = null;
						hoveredHandleIndex = -1;
						imgLabel.redraw();
					}
					imgLabel.setCursor(null);
				}
			}
		}

		public void mouseEnter(MouseEvent e) {
			// Ignore
		}

		public void mouseExit(MouseEvent e) {
			// Leaving the canvas hides the drawing preview segment and any hover state.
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

		public void mouseHover(MouseEvent e) {
			// Ignore
		}

		/**
		 * Double-click handler: completes polygon or transect drawing!
		 */
		public void mouseDoubleClick(MouseEvent e) {
			// Meteorology polygons need 3 vertices and other meteorology shapes 2; with fewer, the
			// double-click does nothing and drawing continues.
			if (activeMeteoTemplate != null && inProgressDrawCoords.size() >= (activeMeteoTemplate.getGeometryType() == WMSGeometryQuery.GeometryType.POLYGON ? 3 : 2)) {
				WMSGeometryQuery q = activeMeteoTemplate.createGeometryQuery(null, null);
				// The vertices are copied, because the in-progress list is cleared right after.
				q.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				q.setLayerName(getPrimaryLayerName());
				q.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
				String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() 
					? currentWmsUrl 
					: (imageVisualizationConfig != null ? findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType()) : "");
				q.setServerUrl(wmsUrl);
				
				addGeometryQuery(q);
				
				// Reset drawing state
				activeDrawType = null;
				activeMeteoTemplate = null;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;

				updateStatusBar(String.format(java.util.Locale.US, "Created [%s] %s (%s) with %d points",
					q.getStandard(), q.getName(), q.getMeteoFeatureType(), q.getCoordinates().size()));
				imgLabel.redraw();
			} else if (activeTacticalTemplate != null && inProgressDrawCoords.size() >= 2) {
				// Tactical shapes complete with 2 or more vertices, whatever their geometry type.
				WMSGeometryQuery q = activeTacticalTemplate.createGeometryQuery(null, null);
				q.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				q.setLayerName(getPrimaryLayerName());
				q.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
				String wmsUrl = currentWmsUrl != null && !currentWmsUrl.isBlank() 
					? currentWmsUrl 
					: (imageVisualizationConfig != null ? findWmsUrl(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType()) : "");
				q.setServerUrl(wmsUrl);
				
				addGeometryQuery(q);
				
				// Reset drawing state
				activeDrawType = null;
				activeTacticalTemplate = null;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;

				updateStatusBar(String.format(java.util.Locale.US, "Created [%s] %s (%s) with %d points",
					q.getStandard(), q.getName(), q.getSidc(), q.getCoordinates().size()));
				imgLabel.redraw();
			} else if (activeDrawType == WMSGeometryQuery.GeometryType.LINESTRING && inProgressDrawCoords.size() >= 2) {
				WMSGeometryQuery transectQuery = new WMSGeometryQuery(
					"Transect_" + (System.currentTimeMillis() % 10000), 
					WMSGeometryQuery.GeometryType.LINESTRING, 
					WMSGeometryQuery.WMSQueryType.GET_TRANSECT);
				// Transects become GetTransect queries and keep the drawing's Bézier flag.
				transectQuery.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				transectQuery.setBezierCurveMode(isBezierDrawMode);
				transectQuery.setLayerName(getPrimaryLayerName());
				transectQuery.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
				
				addGeometryQuery(transectQuery);
				
				// Reset drawing state
				activeDrawType = null;
				isBezierDrawMode = false;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;

				updateStatusBar(String.format(java.util.Locale.US, "Created Transect%s with %d points (Length: %s)",
					transectQuery.isBezierCurveMode() ? " (Bézier)" : "", transectQuery.getCoordinates().size(), 
					org.lanvivio.capella.datascience.services.wms.geometry.WMSCoordinateTransform.formatDistance(transectQuery.calculateLengthKm())));
				imgLabel.redraw();
			} else if (activeDrawType == WMSGeometryQuery.GeometryType.POLYGON && inProgressDrawCoords.size() >= 3) {
				WMSGeometryQuery polyQuery = new WMSGeometryQuery(
					"ROI_" + (System.currentTimeMillis() % 10000), 
					WMSGeometryQuery.GeometryType.POLYGON, 
					WMSGeometryQuery.WMSQueryType.OVERPASS_ROI);
				// Polygons need at least 3 vertices and become ROI queries with the drawing's
				// Bézier flag.
				polyQuery.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				polyQuery.setBezierCurveMode(isBezierDrawMode);
				polyQuery.setLayerName(getPrimaryLayerName());
				polyQuery.setCrs(imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326");
				
				addGeometryQuery(polyQuery);
				
				// Reset drawing state
				activeDrawType = null;
				isBezierDrawMode = false;
				inProgressDrawCoords.clear();
				currentMouseCursorPt = null;

				updateStatusBar(String.format(java.util.Locale.US, "Created Polygon ROI%s with %d points",
					polyQuery.isBezierCurveMode() ? " (Bézier)" : "", polyQuery.getCoordinates().size()));
				imgLabel.redraw();
			} else if (activeDrawType == null) {
				// Normal double click in selection mode: if they double-click on an existing geometry, run query
				int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
				int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);
				// Outside drawing mode, double-clicking a geometry selects it and runs its query
				// right away.
				double[] bbox = computeCurrentBBOX();

				org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest.HitResult hit = 
					org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest.findHit(geometryQueries, e.x, e.y, bbox, viewW, viewH);

				if (hit != null) {
					selectedGeometryQuery = hit.getQuery();
					executeGeometryQuery(selectedGeometryQuery);
				}
			}
		}
	}

	/**
	 * Changes the data in place. At 25 % transparency the factor is 0.75: an alpha of 200 becomes
	 * 150, and data without alpha gets a uniform alpha of 191. Zero or negative values leave the
	 * data unchanged.
	 */
	private ImageData applyTransparency(ImageData data, int transparencyPercent) {
		if (data == null || transparencyPercent <= 0) {
			return data;
		}
		// Values above 100 are clamped, so they yield fully transparent pixels.
		int opaquePercent = 100 - Math.min(100, Math.max(0, transparencyPercent));
		float factor = opaquePercent / 100f;

		int width = data.width;
		int height = data.height;

		if (data.alphaData != null) {
			for (int i = 0; i < data.alphaData.length; i++) {
				int oldAlpha = data.alphaData[i] & 0xFF;
				int newAlpha = Math.round(oldAlpha * factor);
				data.alphaData[i] = (byte) newAlpha;
			}
		} else {
			// Data without an alpha channel gets one byte per pixel, all set to the same scaled
			// value.
			data.alphaData = new byte[width * height];
			byte alphaByte = (byte) Math.round(255 * factor);
			java.util.Arrays.fill(data.alphaData, alphaByte);
		}
		return data;
	}

}
