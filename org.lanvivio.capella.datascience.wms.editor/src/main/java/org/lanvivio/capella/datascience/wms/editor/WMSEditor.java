/*
 * Provides an Eclipse editor for a WMS map visualization configuration, an EMF model that init
 * loads from the input file or creates empty. createPartControl builds a toolbar above a scrolled
 * label and then calls buildImage, which fetches every visible layer in parallel on a six-thread
 * pool, merges the results and shows them on the label. Users can pan, zoom and box-zoom the map,
 * and can draw, move, resize and restyle geometry queries that are painted over the image. Each
 * geometry lives twice, as a WMSGeometryQuery in geometryQueries and as a GeometryQueryItem in the
 * model, matched by id; syncGeometryQueryItem and syncFromGeometryQueryItem copy changes each way,
 * and a shared flag stops the two from triggering each other. zoomLevel and the pan offsets feed
 * computeCurrentBBOX, and rendering, painting, hit-testing and pixel-to-map conversion all use
 * that same box. Each render takes a sequence number, so a result that arrives after a newer
 * render has started is dropped.
 */
package org.lanvivio.capella.datascience.wms.editor;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecoretools.tabbedproperties.AbstractTabbedPropertySheetPage;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.BBox;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.provider.WmsconfigItemProviderAdapterFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.ColorPaletteSelectionDialog;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.logging.ConsoleLogAppender;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.DatascienceActivityManager;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.MeteorologyMenuBuilder;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSImageMerger;
import org.lanvivio.capella.datascience.netcdf.ui.wms.geometry.AddGeometryQueryDialog;
import org.lanvivio.capella.datascience.netcdf.ui.wms.geometry.WMSGeometryOverlayPainter;
import org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployToThreddsAction;
import org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler;
import org.lanvivio.capella.datascience.services.wms.WMSRequestHandler;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSCoordinateTransform;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryRequestHandler;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService;
import org.lanvivio.capella.datascience.wms.editor.handlers.EditorCRSComboContribution;
import org.lanvivio.capella.datascience.wms.editor.outline.WMSEditorContentOutlinePage;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalSymbolDialog;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalSymbolMenuBuilder;

/**
 * WMS editor with geometry drawing modes (transects, point probes, polygons,
 * tactical symbols, meteorology features), geometry queries against the WMS
 * server and THREDDS deployment.
 */
@SuppressWarnings("restriction")
public class WMSEditor extends EditorPart implements ILayerTypeProvider, ISelectionProvider, ITabbedPropertySheetPageContributor {


	/**
	 * Editor id; getContributorId returns the same literal, so tabbed property contributions
	 * registered under this id apply to the editor.
	 */
	public final static String ID = "org.lanvivio.capella.datascience.wms.editor.WMSEditor";

	/**
	 * Listeners registered through ISelectionProvider; setSelection notifies each of them
	 * synchronously with the new selection.
	 */
	private final ListenerList<ISelectionChangedListener> selectionChangedListeners = new ListenerList<ISelectionChangedListener>();

	/**
	 * Last selection passed to setSelection; getSelection replaces a null or empty value with the
	 * configuration root, so listeners never receive an empty selection while a config exists.
	 */
	private ISelection currentSelection = StructuredSelection.EMPTY;

	private ILogger logger = Logger.getLogger(WMSEditor.class);
	/**
	 * Root of the EMF model being edited. init either loads it from the file or creates an empty
	 * one, and every render, bbox computation and geometry sync reads it, so it is non-null once
	 * init has returned normally.
	 */
	private ImageVisualizationConfig imageVisualizationConfig;
	/**
	 * Local file behind the editor input, taken from the workspace file's location or from a path
	 * input; doSave writes here and geometry restoring reads the deployed dataset relative to it.
	 */
	private File editorFile;

	/**
	 * Set only when the input is a workspace file; doSave refreshes it after writing so the
	 * workspace notices the new content.
	 */
	private IFile workspaceFile;
	/**
	 * Changed only through markDirty, which fires PROP_DIRTY on each transition so the workbench
	 * shows the save marker.
	 */
	private boolean isDirty = false;

	// Drawing components
	private org.eclipse.swt.custom.ScrolledComposite sc;
	/**
	 * Label showing the merged map image; it also takes the mouse, key, menu and paint listeners,
	 * so most methods check that it is still undisposed before touching it.
	 */
	private Label imgLabel;

	// Pan-Zoom state
	private double zoomLevel = 1.0;
	/**
	 * Pan offsets in map units, added to the centre of the base extent by computeCurrentBBOX; that
	 * method may rewrite them while clamping latitude or wrapping longitude, and they are copied
	 * into the model so reopening restores the view.
	 */
	private double panOffsetX = 0.0;
	private double panOffsetY = 0.0;
	/**
	 * Cached base extent; getBaseBBOX returns these four values instead of searching the model
	 * when all are non-null, and resetZoomAndPan sets them back to null so the extent is derived
	 * from the layers again.
	 */
	private Double baseMinX = null;
	private Double baseMinY = null;
	private Double baseMaxX = null;
	private Double baseMaxY = null;
	private Point lastDragPoint = null;
	/**
	 * Pixel position of the press that began a map pan or a box selection; mouseMove and mouseUp
	 * treat a non-null value as a drag in progress.
	 */
	private Point dragStartPoint = null;
	/**
	 * True between a left press on empty map and its release; it tells mouseUp to finish a pan
	 * rather than a box zoom, and lets the paint listener shift the image by the live drag offset.
	 */
	private boolean isTranslatingMap = false;

	// Live drag translation state & render sequencing
	private int totalDx = 0;
	/**
	 * totalDx and totalDy hold the pixel distance of the current pan drag from its start; the
	 * paint listener draws the existing image moved by this amount, so dragging needs no server
	 * request.
	 */
	private int totalDy = 0;
	/**
	 * Pixel shift left over after a pan has been released and kept until the replacement image
	 * arrives; buildImage zeroes it when it sets the new image, so the old picture stays moved in
	 * the meantime instead of jumping back.
	 */
	private int pendingTranslateDx = 0;
	private int pendingTranslateDy = 0;
	/**
	 * Incremented by each buildImage call; the callbacks compare their own id with the current
	 * value and discard results of renders that a later call has overtaken.
	 */
	private final java.util.concurrent.atomic.AtomicLong renderSequence = new java.util.concurrent.atomic.AtomicLong(0);

	// Geometry Queries and drawing tools state
	private java.util.List<WMSGeometryQuery> geometryQueries = new java.util.concurrent.CopyOnWriteArrayList<>();
	/**
	 * Kind of shape being drawn; while non-null, left presses add vertices and mouseUp is ignored.
	 * Escape, a right press or completing the shape sets it back to null.
	 */
	private WMSGeometryQuery.GeometryType activeDrawType = null; // null if not drawing
	/**
	 * Template for the tactical symbol being placed; the start methods clear it when another
	 * drawing mode begins, so mouseDown and mouseDoubleClick see at most this or the meteorology
	 * template.
	 */
	private TacticalSymbolTemplate activeTacticalTemplate = null;
	/**
	 * Template for the meteorology feature being placed; mouseDown and mouseDoubleClick check it
	 * before the tactical template.
	 */
	private MeteorologyFeatureTemplate activeMeteoTemplate = null;
	/**
	 * Map coordinates of the vertices placed so far; the double-click handler copies them into a
	 * new query and then clears the list.
	 */
	private java.util.List<WMSGeometryQuery.GeoCoordinate> inProgressDrawCoords = new java.util.ArrayList<>();
	/**
	 * Last pixel position of the cursor while drawing, passed to the overlay painter for the live
	 * segment; null hides that segment.
	 */
	private org.eclipse.swt.graphics.Point currentMouseCursorPt = null; // track mouse for live rubber-band
	/**
	 * Whether the shape being drawn uses Bézier smoothing; it is copied into the finished transect
	 * or polygon and then reset to false.
	 */
	private boolean isBezierDrawMode = false;

	// Selection & transformation state
	private WMSGeometryQuery selectedGeometryQuery = null;
	/**
	 * Geometry under the cursor, refreshed by mouseMove and cleared on exit, so the painter can
	 * highlight it.
	 */
	private WMSGeometryQuery hoveredGeometryQuery = null;
	/**
	 * Vertex handle under the cursor, with -1 for none; during a resize it also holds the index of
	 * the vertex being dragged.
	 */
	private int hoveredHandleIndex = -1;
	/**
	 * Moving the whole shape and moving one vertex are exclusive; mouseDown sets exactly one of
	 * the two flags on a left press on a geometry, and mouseUp clears both.
	 */
	private boolean isDraggingGeometry = false;
	private boolean isResizingGeometry = false;
	/**
	 * Map position of the press that began a move; mouseMove measures its offset from here rather
	 * than from the previous event.
	 */
	private WMSGeometryQuery.GeoCoordinate dragStartGeo = null;
	/**
	 * Copy of the geometry's coordinates taken at the press; each mouseMove rebuilds the shape
	 * from this copy, so small errors do not pile up over many move events.
	 */
	private java.util.List<WMSGeometryQuery.GeoCoordinate> dragInitialCoords = null;
	/**
	 * Re-entry guard: writing a query into its model item fires EMF notifications that reach
	 * modelNotificationListener, which would copy the item back; while this flag is set both sync
	 * methods return at once.
	 */
	private boolean isSyncingGeometry = false;

	/**
	 * Adapter attached to each GeometryQueryItem in the model, so edits made elsewhere, such as in
	 * the property sheet, are copied into the matching in-memory query and repainted.
	 */
	private final org.eclipse.emf.common.notify.Adapter modelNotificationListener = new org.eclipse.emf.common.notify.impl.AdapterImpl() {
		@Override
		public void notifyChanged(org.eclipse.emf.common.notify.Notification msg) {
			// Touch notifications report a set that did not change the value; returning here keeps
			// them from marking the editor dirty.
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
	/**
	 * Colours for the dashed zoom selection box; both come from getSystemColor, so the editor does
	 * not dispose them.
	 */
	private org.eclipse.swt.graphics.Color bgColor;

	/**
	 * Kept so the activity listeners can refresh the toolbar when tactical or datascience features
	 * are switched on or off.
	 */
	private org.eclipse.jface.action.ToolBarManager toolbarManager;

	// Activity listeners
	private TacticalActivityManager.ITacticalActivityListener tacticalActivityListener;
	/**
	 * Listener references are kept so dispose can unregister them from the static activity
	 * managers.
	 */
	private DatascienceActivityManager.IDatascienceActivityListener datascienceActivityListener;

	/**
	 * Runs layer fetches for buildImage, so at most six layer requests run at the same time;
	 * dispose shuts it down.
	 */
	private ExecutorService httpExecutor = Executors.newFixedThreadPool(6);
	/**
	 * True while buildImage resizes the label and lays out the scrolled composite; the resize
	 * listener ignores events raised then, so showing an image does not schedule another render.
	 */
	private boolean isUpdatingLayout = false;
	/**
	 * Created on demand by getAdapter and disposed with the editor; many methods refresh it when
	 * it exists.
	 */
	private WMSEditorContentOutlinePage outlinePage;

	// Rebuilds the map image only while the drawing widgets are still alive
	private Runnable debouncedBuildImageRunnable = new Runnable() {
		// One shared instance, so scheduleDebouncedBuildImage can cancel a pending run with
		// timerExec(-1, ...) and re-arm it; the timer may still fire after the editor closed,
		// hence the disposal check.
		@Override
		public void run() {
			if (sc != null && !sc.isDisposed() && imgLabel != null && !imgLabel.isDisposed()) {
				buildImage();
			}
		}
	};

	/**
	 * Built on first use by getAdapterFactory for the property sheet and released in dispose.
	 */
	private ComposedAdapterFactory adapterFactory;

	/**
	 * Opens the WMS Servers view.
	 */
	public void openServersView() {
		try {
			// A missing view id or a page error is only logged, so this toolbar action never
			// throws into the workbench.
			getSite().getPage().showView("org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView");
		} catch (Exception e) {
			logger.error("Could not open WMS Servers view: " + e.getMessage());
		}
	}


	// ── GEOMETRY QUERY MANAGEMENT & SELECTION SYNC ──────────────────────────────

	public org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem getGeometryQueryItem(WMSGeometryQuery q) {
		// Linear search of the model's items by id; returns null when q is null, no config exists
		// or no item has the same id, and a query with a null id never matches.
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
		// Reverse lookup from a model item to the in-memory query with the same id; returns null
		// for a null item, a null item id or no match.
		if (item != null && geometryQueries != null) {
			for (WMSGeometryQuery q : geometryQueries) {
				if (item.getId() != null && item.getId().equals(q.getId())) {
					return q;
				}
			}
		}
		return null;
	}

	public void setSelectedGeometry(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item, boolean updateSelection) {
		// The in-memory query is found by id, so a model item without a matching query leaves
		// nothing selected on the canvas.
		this.selectedGeometryQuery = getWMSGeometryQuery(item);
		if (updateSelection) {
			// With updateSelection, a null item selects the configuration root so the property
			// sheet shows the whole configuration instead of an empty page.
			if (item != null) {
				setSelection(new org.eclipse.jface.viewers.StructuredSelection(item));
			} else if (imageVisualizationConfig != null) {
				setSelection(new org.eclipse.jface.viewers.StructuredSelection(imageVisualizationConfig));
			}
		}
		
		if (outlinePage != null && outlinePage.getControl() != null && !outlinePage.getControl().isDisposed()) {
			// The outline receives the model item when there is one and otherwise the in-memory
			// query, which is null here when the item had no match.
			outlinePage.selectGeometry(item != null ? item : selectedGeometryQuery);
		}
		
		// Only repaints the overlays on the current image; no map request is sent.
		redrawCanvas();
	}

	public void setSelectedGeometry(WMSGeometryQuery q, boolean updateSelection) {
		// Same steps as the model-item variant, but starting from the in-memory query and looking
		// up its model item by id.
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
		// Triggers the paint listener, which draws selection, hover and geometry overlays on the
		// existing image without refetching any layer.
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	public void syncFromGeometryQueryItem(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item) {
		// Returns at once while a sync is running, which breaks the loop syncGeometryQueryItem
		// would otherwise start through the EMF adapter.
		if (item == null || isSyncingGeometry) return;
		isSyncingGeometry = true;
		try {
			WMSGeometryQuery q = getWMSGeometryQuery(item);
			if (q != null) {
				// String fields are copied only when set in the model, so clearing one in the
				// model leaves the old value on the query; numeric and boolean fields are always
				// copied.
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

				// Shape and styling details are parsed from the item again rather than read field
				// by field, since they are derived from its stored coordinate and parameter text.
				WMSGeometryQuery parsed = WMSGeometryQuery.fromGeometryQueryItem(item);
				if (parsed != null) {
					// An item whose coordinates parse to an empty list keeps the query's existing
					// shape instead of erasing it.
					if (parsed.getCoordinates() != null && !parsed.getCoordinates().isEmpty()) {
						q.setCoordinates(parsed.getCoordinates());
					}
					if (parsed.getGeometryType() != null) {
						q.setGeometryType(parsed.getGeometryType());
					}
					if (parsed.getQueryType() != null) {
						q.setQueryType(parsed.getQueryType());
					}
					q.setLabel(parsed.getLabel());
					q.setShowLabel(parsed.isShowLabel());
					q.setBackgroundColor(parsed.getBgRed(), parsed.getBgGreen(), parsed.getBgBlue());
					q.setBezierCurveMode(parsed.isBezierCurveMode());
					q.setBezierTension(parsed.getBezierTension());

					q.setCustomParameters(parsed.getCustomParameters());
				}
			} else {
				// With no query for this id yet, a new one is built from the item and appended;
				// contains uses the query's equals, so an equal query is not added twice.
				q = WMSGeometryQuery.fromGeometryQueryItem(item);
				if (q != null && !geometryQueries.contains(q)) {
					geometryQueries.add(q);
				}
			}
			// Any model edit that reached here marks the editor dirty and refreshes both canvas
			// and outline.
			markDirty(true);
			redrawCanvas();
			if (outlinePage != null) {
				outlinePage.refreshGeometries();
			}
		} finally {
			// Reset in finally so a failure while copying does not leave later syncs permanently
			// blocked.
			isSyncingGeometry = false;
		}
	}

	private void syncGeometryQueryItem(WMSGeometryQuery q) {
		// Writes the in-memory query into the first model item with the same id; each setter fires
		// a notification on the adapter, which the guard flag swallows.
		if (q == null || isSyncingGeometry) return;
		isSyncingGeometry = true;
		try {
		if (this.imageVisualizationConfig != null && this.imageVisualizationConfig.getGeometryQueries() != null) {
			for (org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem item : this.imageVisualizationConfig.getGeometryQueries()) {
				// q must have a non-null id here because equals is called on it.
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
			// Dirty is set whenever the model list exists, even if no item matched the id.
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
		// The action falls back to the first geometry in the list when none is selected, and
		// reports in the status bar when there are none at all.
		WMSGeometryQuery q = (selectedGeometryQuery != null) ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to set foreground color.");
			return;
		}
		Shell s = getSite().getShell();
		org.eclipse.swt.widgets.ColorDialog cd = new org.eclipse.swt.widgets.ColorDialog(s);
		// Seeds the picker with the current stroke colour; open returns null on cancel, which
		// leaves the geometry unchanged.
		cd.setRGB(new org.eclipse.swt.graphics.RGB(q.getRed(), q.getGreen(), q.getBlue()));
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
		// Same fallback as the foreground dialog: the selected geometry, else the first one, else
		// a status message and nothing more.
		WMSGeometryQuery q = (selectedGeometryQuery != null) ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to set background color.");
			return;
		}
		Shell s = getSite().getShell();
		org.eclipse.swt.widgets.ColorDialog cd = new org.eclipse.swt.widgets.ColorDialog(s);
		// Seeds the dialog with the current fill colour; only a confirmed choice is written to the
		// query and then to its model item.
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
		// Same choice of target as the colour dialogs; the flag is inverted, written to the model
		// and the overlay repainted.
		WMSGeometryQuery q = (selectedGeometryQuery != null) ? selectedGeometryQuery : (!geometryQueries.isEmpty() ? geometryQueries.get(0) : null);
		if (q == null) {
			updateStatusBar("No geometry selected to toggle label.");
			return;
		}
		q.setShowLabel(!q.isShowLabel());
		syncGeometryQueryItem(q);
		// getEffectiveLabel is reported rather than getLabel, so the message shows the text
		// actually drawn even when no custom label is set.
		updateStatusBar(java.lang.String.format(java.util.Locale.US, "Label %s for [%s]", q.isShowLabel() ? "ENABLED" : "DISABLED", q.getEffectiveLabel()));
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Open a prompt to edit the label text of the selected geometry.
	 */
	public void openEditLabelDialog() {
		// Same choice of target as the other style actions; the dialog offers the current label,
		// or the name when there is no label.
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
			// Setting a label also switches its display on, so the new text is visible at once.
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
		// The returned list is the live CopyOnWriteArrayList, so pool threads can iterate it while
		// the UI thread edits it; changes made through it bypass the model sync.
		return geometryQueries;
	}

	/**
	 * Adds a new geometry query to the map.
	 */
	public void addGeometryQuery(WMSGeometryQuery query) {
		// A query that equals one already present is ignored entirely: no model item is created,
		// nothing is selected and nothing is marked dirty.
		if (query != null && !geometryQueries.contains(query)) {
			geometryQueries.add(query);
			org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem modelItem = null;
			if (this.imageVisualizationConfig != null) {
				// The model item is built from the query and gets the adapter before it joins the
				// model, so later property edits flow back to the query.
				modelItem = query.toGeometryQueryItem(org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory.eINSTANCE);
				if (!modelItem.eAdapters().contains(modelNotificationListener)) {
					modelItem.eAdapters().add(modelNotificationListener);
				}
				this.imageVisualizationConfig.getGeometryQueries().add(modelItem);
			}
			// A newly added geometry becomes the selected one; the workbench selection changes
			// only when a model item was created.
			this.selectedGeometryQuery = query;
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
		// The in-memory query goes by equals, while the model loses every item with the same id;
		// the id must be non-null.
		geometryQueries.remove(query);
		if (this.imageVisualizationConfig != null && this.imageVisualizationConfig.getGeometryQueries() != null) {
			this.imageVisualizationConfig.getGeometryQueries().removeIf(it -> query.getId().equals(it.getId()));
		}
		// Identity test: only when the selected query is this exact object does the selection move
		// to the configuration root.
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
		// The outline's tree and its geometry list are both refreshed because the item left the
		// model.
		if (this.outlinePage != null && this.outlinePage.getControl() != null && !this.outlinePage.getControl().isDisposed()) {
			this.outlinePage.refresh();
			this.outlinePage.refreshGeometries();
		}
		updateStatusBar("Removed geometry: " + query.getName());
	}
}


	public void deleteSelectedGeometry() {
		// Deletes the selected geometry, or else the most recently added one at the end of the
		// list; with no geometries nothing happens. The Delete key follows the same rule.
		if (selectedGeometryQuery != null) {
			removeGeometryQuery(selectedGeometryQuery);
		} else if (!geometryQueries.isEmpty()) {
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
		// A query with no layer or server gets the primary ones, so geometries drawn before any
		// layer was added still produce a request.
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
		// getQueryType must be non-null here, since its request name goes into the status text.
		updateStatusBar(String.format("Executed query [%s] (%s)", query.getName(), query.getQueryType().getRequestName()));
	}

	/**
	 * Removes all geometry queries from the map and saved document.
	 */
	public void clearGeometryQueries() {
		// Also leaves any drawing mode and ends hover, drag and resize, so nothing refers to a
		// geometry that no longer exists.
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
		// The configuration root becomes the selection, since no geometry item is left to show.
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
		// Order: the configured layer type's name, then the first visible item with a non-blank
		// name, then the first item's name even if hidden or null. Example: items [hidden "a",
		// visible "b"] give "b"; [hidden "a", hidden ""] give "a".
		if (imageVisualizationConfig != null) {
			// Prefer the configured layer type
			if (imageVisualizationConfig.getLayerType() != null
					&& !imageVisualizationConfig.getLayerType().eIsProxy()
					&& imageVisualizationConfig.getLayerType().getName() != null) {
				// An unresolved proxy layer type is skipped, so its missing name does not block
				// the fallbacks.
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
		// An empty string, not null, when there is no config or no layer item.
		return "";
	}

	/**
	 * Returns the configured WMS URL, else the first layer item's URL, else an empty string.
	 */
	public String getPrimaryWmsUrl() {
		if (imageVisualizationConfig != null) {
			// The configuration URL wins, then the first layer item with a non-blank URL, else an
			// empty string; unlike findWmsUrl, capabilities are never consulted here.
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
		// Posts the update with asyncExec so callers on any thread can use it; the message appears
		// after the current event finishes. Nothing is shown before the label exists or after it
		// is disposed, and any failure reaching the status line is ignored.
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

	/*
	 * ============================================================================
	 * GEOMETRY QUERIES & DEPLOYMENT
	 * ============================================================================
	 */

	/** Opens the Add Geometry Query dialog. */
	public void openAddGeometryQueryDialog() {
		String wmsUrl = getPrimaryWmsUrl();
		// When neither the config nor a layer item has a URL, one is resolved from the
		// configuration's capability and layer type.
		if (wmsUrl == null || wmsUrl.isBlank()) {
			wmsUrl = findWmsUrl(
					imageVisualizationConfig != null ? imageVisualizationConfig.getCapabilityType() : null,
					imageVisualizationConfig != null ? imageVisualizationConfig.getLayerType() : null);
		}

		// The dialog receives the primary layer, the config CRS or EPSG:4326 by default, and the
		// bbox currently visible, so it can prefill a geometry that fits the view.
		AddGeometryQueryDialog dialog = new AddGeometryQueryDialog(getSite().getShell(), null, // null to create a new query
				wmsUrl,
				getPrimaryLayerName(),
				imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326",
				computeCurrentBBOX());

		if (dialog.open() == Window.OK) { // User clicked OK
			WMSGeometryQuery addedQuery = dialog.getQuery();
			if (addedQuery != null) {
				// addGeometryQuery creates the model item, selects the new geometry and marks the
				// editor dirty.
				addGeometryQuery(addedQuery);
				updateStatusBar("Added geometry query '" + addedQuery.getName() + "' to map.");
			}
		}
	}

	/** Invokes the transect geometry draw mode on the physical canvas. */
	public void startDrawTransect() {
		// Each start method resets vertices, cursor and templates; the Bézier flag is left as it
		// is, which lets menu items set it before calling.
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

	/** Invokes the drop probe mode on canvas click. */
	public void startDropProbe() {
		// In this mode the next left press creates a GET_TIMESERIES probe at once, with no
		// double-click needed.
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

	/** Invokes polygon drawing mode on canvas click. */
	public void startDrawPolygon() {
		// A polygon needs at least three vertices before a double-click completes it.
		activeDrawType = WMSGeometryQuery.GeometryType.POLYGON;
		activeTacticalTemplate = null; // a plain drawing: no symbol template left from an unfinished placement
		activeMeteoTemplate = null;
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		updateStatusBar("Polygon ROI Mode: Click on map to place vertices. Double-click to complete.");
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Invokes tactical symbol draw mode. Stores the picked template in
	 * {@link #activeTacticalTemplate} and sets {@link #activeDrawType}
	 * to the template's geometry kind.
	 *
	 * <p>No-op when {@link TacticalActivityManager#isTacticalActivityEnabled()}
	 * is false.</p>
	 *
	 * @param template the template the user picked
	 */
	public void startDrawTacticalSymbol(TacticalSymbolTemplate template) {
		if (template == null || !TacticalActivityManager.isTacticalActivityEnabled()) {
			return;
		}
		activeMeteoTemplate = null; // mouseDown checks it before the tactical template
		activeTacticalTemplate = template;
		// The template decides the geometry kind, so mouseDown places a point template on one
		// click and collects vertices for line and polygon templates.
		activeDrawType = template.getGeometryType();
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;

		String msg;
		// The status text names the template's standard code, name and default query; point
		// templates also show their SIDC.
		if (template.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
			msg = String.format("[%s] %s (%s): Click on map to place symbol & link ncWMS %s.",
					template.getStandard().getCode(),
					template.getName(),
					template.getSidc(),
					template.getDefaultQueryType().getRequestName());
		} else if (template.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING) {
			msg = String.format("[%s] %s: Click to place route vertices. Double-click to complete ncWMS %s.",
					template.getStandard().getCode(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		} else { // POLYGON
			msg = String.format(
					"[%s] %s: Click to place polygon vertices. Double-click to complete ncWMS %s.",
					template.getStandard().getCode(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		}
		updateStatusBar(msg);
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Invokes a meteorology-feature draw mode. Stores the picked template
	 * in {@link #activeMeteoTemplate} and sets {@link #activeDrawType} to
	 * the template's geometry kind.
	 *
	 * <p>No-op when the Datascience activity flag is OFF.</p>
	 *
	 * @param template the template the user picked
	 */
	public void startDrawMeteorologyFeature(MeteorologyFeatureTemplate template) {
		// Refuses to start when the datascience activity is off or no template was given, leaving
		// the current mode as it was.
		if (template == null || !DatascienceActivityManager.isDatascienceActivityEnabled()) {
			return;
		}
		// The template is stored before the geometry type is taken from it, so mouseDown finds the
		// template as soon as drawing starts.
		activeMeteoTemplate = template;
		// Clear any tactical template left from a previous draw mode.
		activeTacticalTemplate = null;
		activeDrawType = template.getGeometryType();
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;

		String msg;
		if (template.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
			msg = String.format(
					"[%s] %s: Click on map to place meteorological feature & link ncWMS %s.",
					template.getStandard(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		} else if (template.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING) {
			msg = String.format(
					"[%s] %s: Click to place frontal vertices. Double-click to complete ncWMS %s.",
					template.getStandard(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		} else { // POLYGON
			msg = String.format(
					"[%s] %s: Click to place warning ROI vertices. Double-click to complete ncWMS %s.",
					template.getStandard(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		}
		updateStatusBar(msg);
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Opens a tactical-symbol wizard dialog seeded with the given standard.
	 * On OK, the resulting query is added to the scene.
	 *
	 * <p>No-op when the Tactical activity flag is OFF.</p>
	 *
	 * @param standard the symbology standard to pre-select in the dialog combo
	 */
	public void openTacticalSymbolDialog(TacticalSymbolTemplate.Standard standard) {
		// Does nothing when the tactical activity is switched off, so the dialog cannot be reached
		// through a stale menu entry.
		if (!TacticalActivityManager.isTacticalActivityEnabled()) {
			return;
		}
		String wmsUrl = getPrimaryWmsUrl();
		if (wmsUrl == null || wmsUrl.isBlank()) {
			wmsUrl = findWmsUrl(
					imageVisualizationConfig != null ? imageVisualizationConfig.getCapabilityType() : null,
					imageVisualizationConfig != null ? imageVisualizationConfig.getLayerType() : null);
		}

		// The dialog receives the same URL, layer, CRS and visible bbox defaults as the Add
		// Geometry Query dialog.
		TacticalSymbolDialog dialog = new TacticalSymbolDialog(
				getSite().getShell(), standard, wmsUrl, getPrimaryLayerName(),
				imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326",
				computeCurrentBBOX());

		if (dialog.open() == Window.OK) {
			WMSGeometryQuery q = dialog.getQuery();
			if (q != null) {
				// The query built by the dialog is added like any other, so it gets a model item
				// and becomes selected.
				addGeometryQuery(q);
				updateStatusBar(String.format("Added tactical symbol '%s' (%s) to map.", q.getName(),
						q.getSidc() != null ? q.getSidc() : ""));
			}
		}
	}

	/**
	 * Executes all defined geometry queries against the WMS server and copies
	 * the results into the matching configuration items.
	 */
	public void executeGeometryQueries() {
		// With no geometries the user is pointed to the draw and add actions and no request is
		// made.
		if (geometryQueries.isEmpty()) {
			updateStatusBar("No geometry queries defined. Use 'Add Geometry Query' or 'Draw Transect' first.");
			return;
		}

		String wmsUrl = getPrimaryWmsUrl();
		if (wmsUrl == null || wmsUrl.isBlank()) {
			wmsUrl = findWmsUrl(
					imageVisualizationConfig != null ? imageVisualizationConfig.getCapabilityType() : null,
					imageVisualizationConfig != null ? imageVisualizationConfig.getLayerType() : null);
		}

		// 1. Instantiate Geometry Request Handler
		WMSGeometryRequestHandler handler = new WMSGeometryRequestHandler(wmsUrl);

		// 2. Perform queries on all defined geometries
		for (WMSGeometryQuery q : geometryQueries) {
			// Missing layer and server fields are filled per query before it runs, so each stored
			// query also keeps the values used.
			if (q.getLayerName() == null || q.getLayerName().isBlank()) {
				q.setLayerName(getPrimaryLayerName());
			}
			if (q.getServerUrl() == null || q.getServerUrl().isBlank()) {
				q.setServerUrl(wmsUrl);
			}
			handler.executeQuery(q);

			// Update models so execution states persist
			if (imageVisualizationConfig != null && imageVisualizationConfig.getGeometryQueries() != null) {
				// Response details are copied into the model item with the same id, so results of
				// the run are saved with the document.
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

		markDirty(true);
		// The count is the size of the whole list, since every geometry was sent.
		updateStatusBar(String.format("Executed %d geometry queries against %s",
				geometryQueries.size(), wmsUrl != null ? wmsUrl : "server"));
	}

	/** Opens the global WMS Servers preferences page. */
	public void openServersPreferences() {
		// The page id is passed both as the page to select and as the only page shown, so the
		// dialog opens on the servers page alone; a null dialog means the page could not be
		// created.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				getSite().getShell(),
				"org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage", new String[] {
						"org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage" },
				null);
		if (dialog != null) {
			dialog.open();
		}
	}

	/** Runs the deploy-to-THREDDS action for this editor's configuration. */
	public void deployToThredds() {
		// The suppliers read the file and configuration when the action runs, so it always sees
		// the editor's current state.
		DeployToThreddsAction action = new DeployToThreddsAction(
				getSite().getShell(), () -> workspaceFile, () -> editorFile,
				() -> imageVisualizationConfig);
		action.run();
	}

	/**
	 * Restores geometries from the deployed WKT-WMS / NetCDF manifest and updates the GUI.
	 */
	public void restoreGeometries() {
		// Without a configuration there is nothing to restore into, so the method returns before
		// contacting the deployment service.
		if (imageVisualizationConfig == null) {
			return;
		}
		try {
			int parsedCount = org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService
					.getInstance().restoreGeometries(imageVisualizationConfig, editorFile);
			// A positive count means the service added items to the model; the in-memory list is
			// then rebuilt from every model item, not only the restored ones.
			if (parsedCount > 0) {
				// Synchronize active in-memory lists with loaded models
				geometryQueries.clear();
				for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
					if (!item.eAdapters().contains(modelNotificationListener)) {
						// The adapter is added only if absent, so items kept from before do not
						// get a second listener.
						item.eAdapters().add(modelNotificationListener);
					}
					WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
					if (q != null) {
						geometryQueries.add(q);
					}
				}
				// A full render rather than a repaint, because layers of the wkt_wms kind are
				// rasterized from these geometries.
				buildImage();
				updateStatusBar(String.format("Restored %d geometries from WKT-WMS / NetCDF manifest", parsedCount));
				MessageDialog.openInformation(getSite().getShell(), "Geometries Restored",
						String.format("Successfully restored %d vector geometries and weather layers from the deployed NetCDF manifest.", parsedCount));
			} else {
				MessageDialog.openInformation(getSite().getShell(), "Restore Geometries", "No new geometries to restore, or all geometries already present.");
			}
		} catch (Exception e) {
			// Failures are logged and also shown to the user with the exception message.
			logger.error("Failed to restore geometries: " + e.getMessage());
			MessageDialog.openError(getSite().getShell(), "Restore Geometries Error", "Failed to restore geometries from NetCDF dataset:\n" + e.getMessage());
		}
	}

	public void createToolbarActions(IToolBarManager mgr) {
		// Adds the editor actions to any toolbar manager given; a null manager is ignored.
		if (mgr == null)
			return;

		// Add "Open WMS Servers View"
		Action openServersAction = new Action("WMS Servers View", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.wms.editor", "icons/wms_servers.png")) {
			@Override
			public void run() {
				openServersView();
			}
		};
		openServersAction.setToolTipText("Open WMS Servers View to discover and add layers");
		mgr.add(openServersAction);

		// Add "Refresh Map"
		Action refreshAction = new Action("Refresh Map", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/reload.png")) {
			@Override
			public void run() {
				// Refresh starts a full render with the current zoom and pan; nothing is reset.
				buildImage();
			}
		};
		refreshAction.setToolTipText("Refresh map layers from WMS servers");
		mgr.add(refreshAction);

		mgr.add(new Separator());

		// CRS
		mgr.add(new EditorCRSComboContribution());

		// Zoom In
		Action zoomInAction = new Action("Zoom In", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/zoom-in.png")) {
			@Override
			public void run() {
				zoomIn();
			}
		};
		zoomInAction.setToolTipText("Zoom In");
		mgr.add(zoomInAction);

		// Zoom Out
		Action zoomOutAction = new Action("Zoom Out", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/zoom-out.png")) {
			@Override
			public void run() {
				zoomOut();
			}
		};
		zoomOutAction.setToolTipText("Zoom Out");
		mgr.add(zoomOutAction);

		// Reset Plot
		Action resetPlotAction = new Action("Reset Plot Settings", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/reset-plot.png")) {
			@Override
			public void run() {
				// Reset only clears zoom and pan state, so the explicit buildImage is what shows
				// the full extent.
				resetZoomAndPan();
				buildImage();
			}
		};
		resetPlotAction.setToolTipText("Reset Zoom and Pan to Full Extent");
		mgr.add(resetPlotAction);

		// Select Color Palette
		Action selectPaletteAction = new Action("Select Color Palette", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/color-circle.png")) {
			@Override
			public void run() {
				// The dialog opens on the configured palette, or on "Spectral" when none is set.
				String initialPalette = (imageVisualizationConfig != null && imageVisualizationConfig.getPaletteId() != null) ? imageVisualizationConfig.getPaletteId() : "Spectral";
				ColorPaletteSelectionDialog dlg = new ColorPaletteSelectionDialog(Display.getDefault().getActiveShell(), 0, initialPalette);
				if (dlg.open() == org.eclipse.jface.window.Window.OK) {
					Object[] res = dlg.getResult();
					// Only a single String result is taken as a palette id; any other result
					// leaves the configuration unchanged.
					if (res != null && res.length == 1 && res[0] instanceof String) {
						String palette = (String) res[0];
						// Without a configuration the chosen palette is dropped, since there is
						// nowhere to store it.
						if (imageVisualizationConfig != null) {
							imageVisualizationConfig.setPaletteId(palette);
							markDirty(true);
							buildImage();
						}
					}
				}
			}
		};
		selectPaletteAction.setToolTipText("Select Color Palette");
		mgr.add(selectPaletteAction);

		mgr.add(new Separator());

		// Add Geometry Query
		Action addGeometryAction = new Action("Add Geometry Query...", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/add_geometry.png")) {
			@Override
			public void run() {
				openAddGeometryQueryDialog();
			}
		};
		addGeometryAction.setToolTipText("Add a spatial geometry query (Point, Linestring Transect, Polygon ROI) via WKT or dialog");
		mgr.add(addGeometryAction);

		// Draw Transect
		Action drawTransectAction = new Action("Draw Transect", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/draw_transect.png")) {
			@Override
			public void run() {
				startDrawTransect();
			}
		};
		drawTransectAction.setToolTipText("Interactively draw a transect linestring on the map");
		mgr.add(drawTransectAction);

		// Drop Point Probe
		Action dropProbeAction = new Action("Drop Point Probe", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/point_probe.png")) {
			@Override
			public void run() {
				startDropProbe();
			}
		};
		dropProbeAction.setToolTipText("Drop a point probe on the map for timeseries or vertical profile queries");
		mgr.add(dropProbeAction);

		// Execute Geometry Queries
		Action executeQueriesAction = new Action("Execute Geometry Queries", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/execute_queries.png")) {
			@Override
			public void run() {
				executeGeometryQueries();
			}
		};
		executeQueriesAction.setToolTipText("Execute all defined geometry queries against active WMS server");
		mgr.add(executeQueriesAction);

		// Clear Geometries
		Action clearGeometriesAction = new Action("Clear Geometries", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/clear_geometries.png")) {
			@Override
			public void run() {
				clearGeometryQueries();
			}
		};
		clearGeometriesAction.setToolTipText("Clear all geometry overlays from the map");
		mgr.add(clearGeometriesAction);

		// Delete Selected Geometry
		Action deleteGeometryAction = new Action("Delete Selected Geometry", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_TOOL_DELETE")) {
			@Override
			public void run() {
				deleteSelectedGeometry();
			}
		};
		deleteGeometryAction.setToolTipText("Delete the selected geometry from the map (or press Delete/Backspace)");
		mgr.add(deleteGeometryAction);

		// Foreground Color (stroke)
		Action fgColorAction = new Action("Set Foreground Color...", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/color-circle.png")) {
			@Override
			public void run() {
				openForegroundColorDialog();
			}
		};
		fgColorAction.setToolTipText("Set foreground/stroke color of selected geometry");
		mgr.add(fgColorAction);

		// Background Color (fill)
		Action bgColorAction = new Action("Set Background Color...", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/color-circle.png")) {
			@Override
			public void run() {
				openBackgroundColorDialog();
			}
		};
		bgColorAction.setToolTipText("Set background/fill color of selected geometry");
		mgr.add(bgColorAction);

		// Toggle Label Visibility
		Action toggleLabelAction = new Action("Toggle Label Visibility", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_DEF_VIEW")) {
			@Override
			public void run() {
				toggleSelectedGeometryLabel();
			}
		};
		toggleLabelAction.setToolTipText("Toggle visibility of geometry label on map overlay (default hidden)");
		mgr.add(toggleLabelAction);

		// Edit Geometry Label
		Action editLabelAction = new Action("Set Geometry Label...", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_TOOL_PASTE")) {
			@Override
			public void run() {
				openEditLabelDialog();
			}
		};
		editLabelAction.setToolTipText("Set custom label for selected geometry");
		mgr.add(editLabelAction);

		// Tactical Symbols Menu (with AAP6 and MILSTD2525 submenus)
		mgr.add(TacticalSymbolMenuBuilder.createTacticalSeparator());
		
		// AAP6 submenu contribution
		TacticalSymbolMenuBuilder.ITacticalSymbolSelectionListener tacticalListener = 
			new TacticalSymbolMenuBuilder.ITacticalSymbolSelectionListener() {
				@Override
				public void onSelectTemplate(TacticalSymbolTemplate template) {
					startDrawTacticalSymbol(template);
				}
				@Override
				public void onOpenSymbolDialog(TacticalSymbolTemplate.Standard standard) {
					openTacticalSymbolDialog(standard);
				}
			};
		// The same listener serves both symbol submenus; the standard travels with the template or
		// with the dialog request.
		mgr.add(TacticalSymbolMenuBuilder.createAAP6ContributionItem(tacticalListener));
		
		// MILSTD2525 submenu contribution
		mgr.add(TacticalSymbolMenuBuilder.createMILSTD2525ContributionItem(tacticalListener));
		
		// Meteorology Features Menu
		mgr.add(MeteorologyMenuBuilder.createMeteorologySeparator());
		// Picking a meteorology template starts its drawing mode through
		// startDrawMeteorologyFeature.
		MeteorologyMenuBuilder.IMeteorologySelectionListener meteoListener = 
			new MeteorologyMenuBuilder.IMeteorologySelectionListener() {
				@Override
				public void onSelectTemplate(MeteorologyFeatureTemplate template) {
					startDrawMeteorologyFeature(template);
				}
			};
		mgr.add(MeteorologyMenuBuilder.createMeteorologyContributionItem(meteoListener));
		mgr.add(new Separator());

		// Configure Servers
		Action configureServersAction = new Action("Configure WMS Servers...", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/preferences.png")) {
			@Override
			public void run() {
				openServersPreferences();
			}
		};
		configureServersAction.setToolTipText("Open WMS Servers preferences to manage server URLs and details");
		mgr.add(configureServersAction);

		// Deploy to Thredds
		DeployToThreddsAction deployToThreddsAction = 
			new DeployToThreddsAction(
				getSite().getShell(),
				() -> workspaceFile,
				() -> editorFile,
				() -> imageVisualizationConfig);
		// The toolbar holds the deploy action itself, built with the same deferred suppliers as
		// deployToThredds.
		mgr.add(deployToThreddsAction);

		// Restore Drawn Geometries from deployed NetCDF
		Action restoreGeometriesAction = new Action("Restore Drawn Geometries (WKT-WMS)", AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/reload.png")) {
			@Override
			public void run() {
				restoreGeometries();
			}
		};
		restoreGeometriesAction.setToolTipText("Reconstruct original vector geometries and drawing layers from deployed NetCDF WKT-WMS dataset");
		mgr.add(restoreGeometriesAction);
	}

	public int getLayerTransparency(LayerSelectionItem item) {
		// A null item counts as fully opaque.
		if (item == null)
			return 0;
		return item.getTransparency();
	}

	public void setLayerTransparency(LayerSelectionItem item, int transparency) {
		if (item != null) {
			// Clamped to 0..100: 150 is stored as 100 and -5 as 0.
			item.setTransparency(Math.max(0, Math.min(100, transparency)));
		}
	}

	public WMSEditor() {
		// Each editor instance attaches the shared console appender to its logger.
		logger.addLogAppender(ConsoleLogAppender.instance);
	}

	/**
	 * Schedule a rebuild of the map image after the given delay, cancelling any
	 * rebuild that is still pending.
	 */
	public void scheduleDebouncedBuildImage(int delayMs) {
		// Debounce: any pending render is cancelled and a new one armed, so a burst of calls
		// produces one render delayMs after the last call. Example: three zoomIn clicks 100 ms
		// apart give one buildImage 200 ms after the third.
		if (imgLabel == null || imgLabel.isDisposed()) {
			return;
		}
		Display disp = imgLabel.getDisplay();
		if (disp == null || disp.isDisposed())
			return;

		// A negative time cancels the pending execution of this same runnable; this works only
		// because the field always holds one instance.
		disp.timerExec(-1, debouncedBuildImageRunnable);

		// Schedule new build after a short delay
		int delay = delayMs;
		
		// A floor of 10 ms applies, so zero or negative delays still go through the timer.
		disp.timerExec(Math.max(10, delay), debouncedBuildImageRunnable);
	}

	public void resetZoomAndPan() {
		// Resets zoom, pan and any leftover image shift and forgets the cached base extent; it
		// does not render, so callers follow it with buildImage.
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

	public void zoomIn() {
		// Each step multiplies the zoom by 1.25 and so divides the visible span by it: 1.0, 1.25,
		// 1.5625. No upper limit applies here; only applyBBoxZoom caps at 50000.
		zoomLevel *= 1.25;
		scheduleDebouncedBuildImage(200);
	}

	public void zoomOut() {
		// Division by 1.25 with a floor of 0.05, where the visible span is 20 times the base
		// extent.
		zoomLevel = Math.max(0.05, zoomLevel / 1.25);
		scheduleDebouncedBuildImage(200);
	}

	/**
	 * Get the current zoom level
	 */
	public double getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Set the current zoom level
	 */
	public void setZoomLevel(double zoomLevel) {
		// No render and no check happen; callers must pass a positive value because
		// computeCurrentBBOX divides both spans by it.
		this.zoomLevel = zoomLevel;
	}

	/**
	 * Get pan offset X
	 */
	public double getPanOffsetX() {
		return panOffsetX;
	}

	/**
	 * Set pan offset X
	 */
	public void setPanOffsetX(double panOffsetX) {
		// Stores the offset only; computeCurrentBBOX may later wrap or clamp it and copy the
		// result into the model.
		this.panOffsetX = panOffsetX;
	}

	/**
	 * Get pan offset Y
	 */
	public double getPanOffsetY() {
		return panOffsetY;
	}

	/**
	 * Set pan offset Y
	 */
	public void setPanOffsetY(double panOffsetY) {
		this.panOffsetY = panOffsetY;
	}

	/**
	 * Set the ImageVisualizationConfig for this editor
	 */
	public void setImageVisualizationConfig(ImageVisualizationConfig imageVisualizationConfig) {
		// Only replaces the reference: the geometry list and adapters set up in init stay as they
		// are, and nothing is rendered again.
		this.imageVisualizationConfig = imageVisualizationConfig;
	}

	/**
	 * Get the ImageVisualizationConfig for this editor
	 */
	public ImageVisualizationConfig getImageVisualizationConfig() {
		return imageVisualizationConfig;
	}

	/**
	 * Get the layer type for this editor
	 */
	public LayerType getLayer() {
		if (imageVisualizationConfig != null) {
			return imageVisualizationConfig.getLayerType();
		}
		return null;
	}

	/**
	 * Mark the editor as dirty and notify Eclipse
	 */
	public void markDirty(boolean dirty) {
		// Fires only on a real change, so the many callers marking dirty repeatedly do not flood
		// the workbench with events.
		if (isDirty != dirty) {
			isDirty = dirty;
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	/**
	 * Check if the editor is dirty
	 * 
	 * @return true if the editor has unsaved changes
	 */
	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * Save As is always allowed
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Initialize the editor with the given input
	 * 
	 * @param site  the editor site
	 * @param input the editor input
	 * @throws PartInitException if initialization fails
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Site and input are set first, as EditorPart requires before the part is used.
		setSite(site);
		setInput(input);

		// Resolve the backing file from the input
		if (input instanceof IFileEditorInput fileInput) {
			workspaceFile = fileInput.getFile();
			editorFile = workspaceFile.getLocation().toFile();
			setPartName(workspaceFile.getName());
		} else if (input instanceof IPathEditorInput) {
			IPath path = ((IPathEditorInput) input).getPath();
			editorFile = path.toFile();
			setPartName(editorFile.getName());
		}

		// Load configuration from file if it exists
		if (editorFile != null && editorFile.exists()) {
			try {
				imageVisualizationConfig = WMSConfigResourceUtils.loadConfigFromFile(editorFile);
			} catch (Exception e) {
				logger.error("Failed to load WMS configuration from file: " + editorFile.getName() + " - " + e.getMessage());
				// A file that exists but fails to load stops the editor from opening instead of
				// showing an empty configuration.
				throw new PartInitException("Failed to load WMS configuration from file: " + editorFile.getName(), e);
			}
		}

		// If configuration could not be loaded, create a default one
		if (imageVisualizationConfig != null) {
			// Initialize pan from configuration
			this.panOffsetX = imageVisualizationConfig.getPanOffsetX();
			// Pan offsets come from the saved configuration; the zoom level is not read from it,
			// so the editor opens at zoom 1.
			this.panOffsetY = imageVisualizationConfig.getPanOffsetY();

			// Synchronize geometry query cache from configuration model
			geometryQueries.clear();
			// Every model item gets the adapter and an in-memory query; items that fail to parse
			// stay in the model with no query.
			if (imageVisualizationConfig.getGeometryQueries() != null) {
				for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
					if (!item.eAdapters().contains(modelNotificationListener)) {
						item.eAdapters().add(modelNotificationListener);
					}
					WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
					if (q != null) {
						geometryQueries.add(q);
					}
				}
			}

			// Auto-restore geometries from deployed NetCDF dataset if drawing list is empty
			if (geometryQueries.isEmpty()) {
				// Geometries are restored from a deployed dataset only when the model had none,
				// and any failure is ignored so the editor still opens.
				try {
					int restored = WMSConfigDeploymentService.getInstance().restoreGeometries(imageVisualizationConfig, editorFile);
					if (restored > 0) {
						for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
							if (!item.eAdapters().contains(modelNotificationListener)) {
								item.eAdapters().add(modelNotificationListener);
							}
							WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
							// contains uses the query's equals, so a restored item equal to one
							// already listed is skipped.
							if (q != null && !geometryQueries.contains(q)) {
								geometryQueries.add(q);
							}
						}
					}
				} catch (Throwable t) {
					// Restore failures are ignored during editor initialisation
				}
			}
		} else {
			// Create a default configuration
			imageVisualizationConfig = WmsconfigFactory.eINSTANCE.createImageVisualizationConfig();
			// A new configuration is named after the editor input.
			imageVisualizationConfig.setName(input.getName());
		}

		// Reset the bbox selection and register this editor as selection provider
		// to support context menus
		WMSConfigHelper.setSwtBboxSelection(imageVisualizationConfig, new Rectangle(0, 0, 0, 0));
		// Registering as the site's selection provider lets the property sheet, outline and
		// context menus follow setSelection.
		site.setSelectionProvider(this);
		// The initial selection is the configuration root, so the property sheet shows it as soon
		// as the editor opens.
		setSelection(new StructuredSelection(this.imageVisualizationConfig));
	}

 /**
  * Must run after init, since the mouse handler captures the configuration reference present now.
  * Widgets are built top to bottom, listeners are attached, and the first render starts at the
  * end.
  */
 @Override
 public void createPartControl (final Composite parent) {
	Display display = parent.getDisplay ();
	this.fgColor = display.getSystemColor (SWT.COLOR_WHITE);
	this.bgColor = display.getSystemColor (37);

	// Create main wrapper
	Composite container = new Composite (parent, SWT.NONE);
	// No margins or spacing, so the map fills the editor beside the toolbar.
	container.setLayout (GridLayoutFactory.fillDefaults ().spacing (0, 0).margins (0, 0).create ());
	container.setLayoutData (GridDataFactory.fillDefaults ().grab (true, true).create ());

	// Add ToolBar at the top
	toolbarManager = new ToolBarManager (SWT.FLAT | SWT.WRAP | SWT.RIGHT);
	ToolBar toolBar = toolbarManager.createControl (container);
	toolBar.setLayoutData (GridDataFactory.fillDefaults ().grab (true, false).create ());
	
	// Populate ToolBar
	createToolbarActions (toolbarManager);
	// update(true) forces the contribution items to create their toolbar widgets.
	toolbarManager.update (true);

	// Listen to Tactical Activity changes to refresh the toolbar
	tacticalActivityListener = enabled -> {
		// The refresh is deferred with asyncExec to the UI thread and disposal is checked again
		// inside, because the editor may close before the runnable runs.
		if (container != null && !container.isDisposed ()) {
		 container.getDisplay ().asyncExec ( () -> {
			if (!container.isDisposed ()) {
			 if (toolbarManager != null) {
				toolbarManager.update (true);
			 }
			 // A full layout follows the toolbar update because wrapped tool items can change the
			 // toolbar's height.
			 container.layout (true, true);
			}
		 });
		}
	};
	// Registered on a static manager, so dispose must remove it to release this editor.
	TacticalActivityManager.addTacticalActivityListener (tacticalActivityListener);

	// Listen to Datascience Activity changes to refresh the toolbar
	datascienceActivityListener = enabled -> {
		if (container != null && !container.isDisposed ()) {
		 container.getDisplay ().asyncExec ( () -> {
			if (!container.isDisposed ()) {
			 if (toolbarManager != null) {
				toolbarManager.update (true);
			 }
			 container.layout (true, true);
			}
		 });
		}
	};
	DatascienceActivityManager.addDatascienceActivityListener (datascienceActivityListener);

	// The scrolled composite provides scroll bars when the rendered image, scaled by the
	// configured scale, is larger than the view.
	sc = new ScrolledComposite (container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
	sc.setExpandHorizontal (true);
	sc.setExpandVertical (true);
	GridDataFactory.fillDefaults ().grab (true, true).applyTo (sc);
	GridLayoutFactory.fillDefaults ().applyTo (sc);

	// The label shows the image; as paint, mouse and key target it also needs to take focus for
	// keyboard shortcuts.
	imgLabel = new Label (sc, SWT.DOUBLE_BUFFERED);
	// The label does not own its image, so the last rendered image is released with it.
	imgLabel.addDisposeListener (ev -> {
		// buildImage disposes each image it replaces, so only the one still shown is left for this
		// listener to release.
		Image shownImg = imgLabel.getImage ();
		if (shownImg != null && !shownImg.isDisposed ()) {
		 shownImg.dispose ();
		}
	});
	GridDataFactory.fillDefaults ().grab (true, true).applyTo (imgLabel);
	sc.setContent (imgLabel);

	// Drop targets for locally dragged selections
	int dndOps = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
	// Only LocalSelectionTransfer is accepted, so drops work for selections dragged inside the
	// same workbench.
	Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer () };

	// Both the scrolled composite and the label are drop targets, since the label may not cover
	// the whole visible area.
	DropTarget dropTargetSc = new DropTarget (sc, dndOps);
	dropTargetSc.setTransfer (transfers);
	dropTargetSc.addDropListener (new DropTargetAdapter () {
	 @Override
	 public void dragEnter (DropTargetEvent event) {
		// The operation is forced to copy so a source view never removes its items as it would
		// after a move.
		event.detail = DND.DROP_COPY;
	 }

	 @Override
	 public void dragOver (DropTargetEvent event) {
		event.detail = DND.DROP_COPY;
	 }

	 @Override
	 public void drop (DropTargetEvent event) {
		// The dropped objects come from the transfer's shared selection, not from the event data.
		ISelection selection = LocalSelectionTransfer.getTransfer ().getSelection ();
		if (selection instanceof IStructuredSelection) {
		 handleDropSelection ( (IStructuredSelection) selection);
		}
	 }
	});

	// Same handling as the scrolled composite's drop target, so drops land on either control.
	DropTarget dropTargetLabel = new DropTarget (imgLabel, dndOps);
	dropTargetLabel.setTransfer (transfers);
	dropTargetLabel.addDropListener (new DropTargetAdapter () {
	 @Override
	 public void dragEnter (DropTargetEvent event) {
		event.detail = DND.DROP_COPY;
	 }

	 @Override
	 public void dragOver (DropTargetEvent event) {
		event.detail = DND.DROP_COPY;
	 }

	 @Override
	 public void drop (DropTargetEvent event) {
		ISelection selection = LocalSelectionTransfer.getTransfer ().getSelection ();
		if (selection instanceof IStructuredSelection) {
		 handleDropSelection ( (IStructuredSelection) selection);
		}
	 }
	});

	// Mouse listeners for map interaction
	MouseManager mouseManager = new MouseManager (imageVisualizationConfig);
	// One MouseManager handles press, release, move, hover and wheel events, so all interaction
	// state changes in one place.
	imgLabel.addMouseListener (mouseManager);
	imgLabel.addMouseMoveListener (mouseManager);
	imgLabel.addMouseTrackListener (mouseManager);
	imgLabel.addMouseWheelListener (mouseManager);

	// Keyboard listener
	KeyAdapter keyAdapter = new KeyAdapter () {
	 @Override
	 public void keyPressed (KeyEvent e) {
		// Delete and Backspace remove the selected geometry, or else the last one added; doit is
		// set false only when something was removed.
		if (e.keyCode == SWT.DEL || e.keyCode == SWT.BS) {
		 if (selectedGeometryQuery != null) {
			removeGeometryQuery (selectedGeometryQuery);
			e.doit = false;
		 } else if (!geometryQueries.isEmpty ()) {
			removeGeometryQuery (geometryQueries.get (geometryQueries.size () - 1));
			e.doit = false;
		 }
		} else if (e.keyCode == SWT.ESC) {
		 // Escape cancels an active drawing first; only when not drawing does it clear the
		 // geometry selection.
		 if (activeDrawType != null) {
			activeDrawType = null;
			activeTacticalTemplate = null;
			activeMeteoTemplate = null;
			inProgressDrawCoords.clear ();
			currentMouseCursorPt = null;
			updateStatusBar ("Drawing canceled.");
			if (imgLabel != null && !imgLabel.isDisposed ()) {
			 imgLabel.redraw ();
			}
			e.doit = false;
		 } else if (selectedGeometryQuery != null) {
			// The cast picks the model-item overload for null, which selects the configuration
			// root.
			setSelectedGeometry ((GeometryQueryItem) null, true);
			updateStatusBar ("Geometry deselected.");
			e.doit = false;
		 }
		} else if (e.character == 'b' || e.character == 'B') {
		 // While drawing, B switches the smoothing of the shape being drawn; otherwise it toggles
		 // smoothing on a selected line or polygon and saves that to the model.
		 if (activeDrawType != null) { // Active drawing polyline or sketch
			isBezierDrawMode = !isBezierDrawMode;
			updateStatusBar (isBezierDrawMode ? "B\u00e9zier relative curvature smoothing ENABLED for active drawing." : "Straight segment mode ENABLED for active drawing.");
			if (imgLabel != null && !imgLabel.isDisposed ()) {
			 imgLabel.redraw ();
			}
			e.doit = false;
		 } else if (selectedGeometryQuery != null && (selectedGeometryQuery.getGeometryType () == WMSGeometryQuery.GeometryType.LINESTRING || selectedGeometryQuery.getGeometryType () == WMSGeometryQuery.GeometryType.POLYGON)) { // Toggle Bézier on selected
			selectedGeometryQuery.setBezierCurveMode (!selectedGeometryQuery.isBezierCurveMode ());
			syncGeometryQueryItem (selectedGeometryQuery);
			updateStatusBar (String.format (Locale.US, "Toggled B\u00e9zier relative curvature mode (%s) for [%s]", selectedGeometryQuery.isBezierCurveMode () ? "ON" : "OFF", selectedGeometryQuery.getName ()));
			if (imgLabel != null && !imgLabel.isDisposed ()) {
			 imgLabel.redraw ();
			}
			e.doit = false;
		 }
		}
	 }
	};
	// The key listener goes on both controls because focus may rest on either after mouse
	// interaction.
	imgLabel.addKeyListener (keyAdapter);
	sc.addKeyListener (keyAdapter);

	// Right Click context menu
	imgLabel.addMenuDetectListener (new MenuDetectListener () {
	 @Override
	 public void menuDetected (MenuDetectEvent e) {
		// The event gives display coordinates; hit-testing needs label-relative pixels.
		Point pt = imgLabel.toControl (e.x, e.y);
		// Fallback view sizes keep the pixel-to-map conversion defined before the label has been
		// laid out: label size, else scrolled composite size, else 600 by 400.
		int viewW = imgLabel.getBounds ().width > 0 ? imgLabel.getBounds ().width : (sc.getBounds ().width > 0 ? sc.getBounds ().width : 600);
		int viewH = imgLabel.getBounds ().height > 0 ? imgLabel.getBounds ().height : (sc.getBounds ().height > 0 ? sc.getBounds ().height : 400);
		double[] bbox = computeCurrentBBOX ();

		WMSGeometryHitTest.HitResult hit = WMSGeometryHitTest.findHit (geometryQueries, pt.x, pt.y, bbox, viewW, viewH);

		// The previous popup is disposed first so that each right-click does not leave another
		// menu behind.
		Menu oldMenu = imgLabel.getMenu ();
		if (oldMenu != null && !oldMenu.isDisposed ()) {
		 oldMenu.dispose ();
		}

		Menu popup = new Menu (imgLabel);

		// On a geometry the menu offers styling, deletion and query execution for it; on empty map
		// it offers the drawing tools.
		if (hit != null) {
		 // Clicked on a geometry!
		 WMSGeometryQuery q = hit.getQuery ();
		 // A right-click selects the geometry it hits, so the menu actions and the Delete key
		 // apply to it.
		 setSelectedGeometry (q, true);
		 // Focus the map so keyboard shortcuts reach it
		 sc.setFocus ();
		 imgLabel.setFocus ();

		 // Smoothing entries appear for lines, polygons and boxes, while the B key handles only
		 // lines and polygons.
		 if (q.getGeometryType () == WMSGeometryQuery.GeometryType.LINESTRING || q.getGeometryType () == WMSGeometryQuery.GeometryType.POLYGON || q.getGeometryType () == WMSGeometryQuery.GeometryType.BBOX) {
			MenuItem bezierItem = new MenuItem (popup, SWT.CHECK);
			bezierItem.setText ("B\u00e9zier Relative Smoothing\tB");
			bezierItem.setSelection (q.isBezierCurveMode ());
			bezierItem.addSelectionListener (new SelectionAdapter () {
			 @Override
			 public void widgetSelected (SelectionEvent ev) {
				// The check item's new state is written to the query, then to its model item, then
				// repainted.
				q.setBezierCurveMode (bezierItem.getSelection ());
				syncGeometryQueryItem (q);
				updateStatusBar (String.format (Locale.US, "B\u00e9zier relative smoothing %s for [%s]", q.isBezierCurveMode () ? "ENABLED" : "DISABLED", q.getName ()));
				if (imgLabel != null && !imgLabel.isDisposed ()) {
				 imgLabel.redraw ();
				}
			 }
			});

			MenuItem tensionItem = new MenuItem (popup, SWT.PUSH);
			tensionItem.setText ("Set B\u00e9zier Curvature Tension...");
			tensionItem.addSelectionListener (new SelectionAdapter () {
			 @Override
			 public void widgetSelected (SelectionEvent ev) {
				// The validator rejects anything that is not an integer from 0 to 100, so the
				// parse after OK cannot fail. The field starts from the stored fraction times 100,
				// rounded: 0.35 shows as 35.
				InputDialog dlg = new InputDialog (getSite ().getShell (), "B\u00e9zier Curvature Tension", "Enter relative curvature tension percentage (0 - 100):\n(0 = straight segments, 50 = standard natural spline, 100 = high curvature)", String.valueOf ( (int) Math.round (q.getBezierTension () * 100.0)), newText -> {
				 try {
					int val1 = Integer.parseInt (newText.trim ());
					if (val1 < 0 || val1 > 100) {
					 return "Tension must be between 0 and 100";
					}
					return null;
				 } catch (NumberFormatException e1) {
					return "Please enter an integer between 0 and 100";
				 }
				});
				if (dlg.open () == InputDialog.OK) {
				 int val = Integer.parseInt (dlg.getValue ().trim ());
				 // Stored as a fraction: 35 becomes 0.35.
				 q.setBezierTension (val / 100.0);
				 q.setBezierCurveMode (true); // auto-enable on tension change
				 syncGeometryQueryItem (q);
				 updateStatusBar (String.format (Locale.US, "Set B\u00e9zier curvature tension to %d%% for [%s]", val, q.getName ()));
				 if (imgLabel != null && !imgLabel.isDisposed ()) {
					imgLabel.redraw ();
				 }
				}
			 }
			});
			new MenuItem (popup, SWT.SEPARATOR);
		 }

		 // The check mark reflects the current label flag when the menu opens.
		 MenuItem showLabelItem = new MenuItem (popup, SWT.CHECK);
		 showLabelItem.setText ("Show Label");
		 showLabelItem.setSelection (q.isShowLabel ());
		 showLabelItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 q.setShowLabel (showLabelItem.getSelection ());
			 syncGeometryQueryItem (q);
			 updateStatusBar (String.format (Locale.US, "Label %s for [%s]", q.isShowLabel () ? "ENABLED" : "DISABLED", q.getEffectiveLabel ()));
			 if (imgLabel != null && !imgLabel.isDisposed ()) {
				imgLabel.redraw ();
			 }
			}
		 });

		 MenuItem setLabelItem = new MenuItem (popup, SWT.PUSH);
		 setLabelItem.setText ("Set Label Text...");
		 setLabelItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 // The dialog offers the current label, or the name when there is none, and enabling
			 // display follows a confirmed edit.
			 InputDialog dlg = new InputDialog (getSite ().getShell (), "Set Geometry Label", "Enter label text for geometry:", q.getLabel () != null ? q.getLabel () : q.getName (), null);
			 if (dlg.open () == InputDialog.OK) {
				q.setLabel (dlg.getValue ());
				q.setShowLabel (true);
				syncGeometryQueryItem (q);
				updateStatusBar (String.format (Locale.US, "Set label to '%s' for [%s]", q.getEffectiveLabel (), q.getName ()));
				if (imgLabel != null && !imgLabel.isDisposed ()) {
				 imgLabel.redraw ();
				}
			 }
			}
		 });

		 new MenuItem (popup, SWT.SEPARATOR);

		 MenuItem fgColorItem = new MenuItem (popup, SWT.PUSH);
		 fgColorItem.setText ("Set Foreground Color...");
		 fgColorItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 ColorDialog cd = new ColorDialog (getSite ().getShell ());
			 cd.setRGB (new RGB (q.getRed (), q.getGreen (), q.getBlue ()));
			 RGB newRgb = cd.open ();
			 if (newRgb != null) {
				q.setRgb (newRgb.red, newRgb.green, newRgb.blue);
				syncGeometryQueryItem (q);
				updateStatusBar (String.format (Locale.US, "Set foreground color to %s for [%s]", q.getColorHex (), q.getName ()));
				if (imgLabel != null && !imgLabel.isDisposed ()) {
				 imgLabel.redraw ();
				}
			 }
			}
		 });

		 MenuItem bgColorItem = new MenuItem (popup, SWT.PUSH);
		 bgColorItem.setText ("Set Background Color...");
		 bgColorItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 ColorDialog cd = new ColorDialog (getSite ().getShell ());
			 cd.setRGB (new RGB (q.getBgRed (), q.getBgGreen (), q.getBgBlue ()));
			 RGB newRgb = cd.open ();
			 if (newRgb != null) {
				q.setBgRgb (newRgb.red, newRgb.green, newRgb.blue);
				syncGeometryQueryItem (q);
				updateStatusBar (String.format (Locale.US, "Set background color to %s for [%s]", q.getBgColorHex (), q.getName ()));
				if (imgLabel != null && !imgLabel.isDisposed ()) {
				 imgLabel.redraw ();
				}
			 }
			}
		 });

		 new MenuItem (popup, SWT.SEPARATOR);

		 MenuItem delItem = new MenuItem (popup, SWT.PUSH);
		 // The geometry's name appears in the entry, and the tab separates the Del shortcut hint.
		 delItem.setText ("Delete Geometry '" + q.getName () + "'\tDel");
		 delItem.setImage (PlatformUI.getWorkbench ().getSharedImages ().getImage (ISharedImages.IMG_TOOL_DELETE));
		 delItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 removeGeometryQuery (q);
			}
		 });

		 MenuItem execItem = new MenuItem (popup, SWT.PUSH);
		 execItem.setText ("Execute ncWMS Query");
		 execItem.setImage (PlatformUI.getWorkbench ().getSharedImages ().getImage (ISharedImages.IMG_TOOL_FORWARD));
		 execItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 // Runs the request for this one geometry, the same as double-clicking it.
			 executeGeometryQuery (q);
			}
		 });

		 new MenuItem (popup, SWT.SEPARATOR);

		 MenuItem clearItem = new MenuItem (popup, SWT.PUSH);
		 clearItem.setText ("Clear All Geometries");
		 clearItem.setImage (PlatformUI.getWorkbench ().getSharedImages ().getImage (ISharedImages.IMG_TOOL_DELETE));
		 clearItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 // Clears every geometry, not only the one clicked.
			 clearGeometryQueries ();
			}
		 });

		} else {
		 // No geometry hit. Right-click on empty map means add Geometry options!
		 MenuItem pointItem = new MenuItem (popup, SWT.PUSH);
		 // On empty map the menu offers the drawing tools, the add dialog, clearing and a view
		 // reset.
		 pointItem.setText ("Drop Point Probe");
		 pointItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 startDropProbe ();
			}
		 });

		 MenuItem lineItem = new MenuItem (popup, SWT.PUSH);
		 lineItem.setText ("Draw Transect (Straight)");
		 lineItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 // The straight variants clear the Bézier flag first, because the start methods leave
			 // it unchanged.
			 isBezierDrawMode = false;
			 startDrawTransect ();
			}
		 });

		 MenuItem bezierLineItem = new MenuItem (popup, SWT.PUSH);
		 bezierLineItem.setText ("Draw Transect (B\u00e9zier Curve)");
		 bezierLineItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 // Same setup as startDrawTransect, but the Bézier flag is set instead of cleared.
			 activeDrawType = WMSGeometryQuery.GeometryType.LINESTRING;
			 activeTacticalTemplate = null; // a plain drawing: no symbol template left from an unfinished placement
			 activeMeteoTemplate = null;
			 isBezierDrawMode = true;
			 inProgressDrawCoords.clear ();
			 currentMouseCursorPt = null;
			 updateStatusBar ("B\u00e9zier Transect Drawing: Click on map to place control vertices (press 'B' to toggle). Double-click to complete.");
			 if (imgLabel != null && !imgLabel.isDisposed ()) {
				imgLabel.redraw ();
			 }
			}
		 });

		 MenuItem polyItem = new MenuItem (popup, SWT.PUSH);
		 polyItem.setText ("Draw Polygon ROI (Straight)");
		 polyItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 isBezierDrawMode = false;
			 startDrawPolygon ();
			}
		 });

		 MenuItem bezierPolyItem = new MenuItem (popup, SWT.PUSH);
		 bezierPolyItem.setText ("Draw Polygon ROI (B\u00e9zier Curve)");
		 bezierPolyItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 // Bézier polygon: the flag is set before startDrawPolygon, which keeps it.
			 isBezierDrawMode = true;
			 startDrawPolygon ();
			}
		 });

		 new MenuItem (popup, SWT.SEPARATOR);

		 MenuItem addQueryItem = new MenuItem (popup, SWT.PUSH);
		 addQueryItem.setText ("Add Geometry Query...");
		 addQueryItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 openAddGeometryQueryDialog ();
			}
		 });

		 new MenuItem (popup, SWT.SEPARATOR);

		 MenuItem clearItem = new MenuItem (popup, SWT.PUSH);
		 clearItem.setText ("Clear All Geometries");
		 clearItem.setImage (PlatformUI.getWorkbench ().getSharedImages ().getImage (ISharedImages.IMG_TOOL_DELETE));
		 // Disabled when there is nothing to clear.
		 clearItem.setEnabled (!geometryQueries.isEmpty ());
		 clearItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 clearGeometryQueries ();
			}
		 });

		 new MenuItem (popup, SWT.SEPARATOR);

		 MenuItem resetItem = new MenuItem (popup, SWT.PUSH);
		 resetItem.setText ("Reset Zoom & Pan");
		 resetItem.setImage (PlatformUI.getWorkbench ().getSharedImages ().getImage (ISharedImages.IMG_TOOL_UNDO));
		 resetItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 // Reset and rebuild together, as in the toolbar action.
			 resetZoomAndPan ();
			 buildImage ();
			}
		 });
		}

		// The popup is attached, moved to the click position and shown at once, since it was built
		// during menu detection.
		imgLabel.setMenu (popup);
		popup.setLocation (e.x, e.y);
		popup.setVisible (true);
	 }
	});

	// Hook global Delete action for editor
	Action globalDeleteAction = new Action ("Delete") {
	 @Override
	 public void run () {
		deleteSelectedGeometry ();
	 }
	};
	// The workbench Delete command calls deleteSelectedGeometry while this editor is active.
	getEditorSite ().getActionBars ().setGlobalActionHandler (ActionFactory.DELETE.getId (), globalDeleteAction);
	getEditorSite ().getActionBars ().updateActionBars ();

	// Custom overlay and live panning viewport paint listener
	imgLabel.addPaintListener (new PaintListener () {
	 @Override
	 public void paintControl (PaintEvent e) {
		GC gc = e.gc;

		// Live drag offset while panning, plus any shift kept after release until the new image
		// arrives. Example: drag 40 px right and release; totalDx is cleared and pending becomes
		// 40, so the old image stays shifted by 40 until buildImage resets it.
		int drawDx = (isTranslatingMap ? totalDx : 0) + pendingTranslateDx;
		int drawDy = (isTranslatingMap ? totalDy : 0) + pendingTranslateDy;

		// While shifted, the area is filled with the widget background, which hides whatever was
		// painted unshifted, and the image is drawn at the offset.
		if (drawDx != 0 || drawDy != 0) {
		 Image currentImg = imgLabel.getImage ();
		 if (currentImg != null && !currentImg.isDisposed ()) {
			gc.setClipping (0, 0, imgLabel.getBounds ().width, imgLabel.getBounds ().height);
			gc.setBackground (display.getSystemColor (SWT.COLOR_WIDGET_BACKGROUND));
			gc.fillRectangle (0, 0, imgLabel.getBounds ().width, imgLabel.getBounds ().height);
			gc.drawImage (currentImg, drawDx, drawDy);
			return; // wait until panning resets to draw overlays
		 }
		}

		// 1. Draw selection bounding box
		Rectangle sel = WMSConfigHelper.getSwtBboxSelection (imageVisualizationConfig);
		// A zero-sized rectangle means no box selection; init and mouseUp store 0,0,0,0 to clear
		// it.
		if (sel != null && sel.width > 0 && sel.height > 0) {
		 gc.setForeground (fgColor);
		 gc.setBackground (bgColor);
		 gc.setLineStyle (SWT.LINE_DASH);
		 gc.drawRectangle (sel);
		}

		// 2. Paint geometry overlays via shared painter
		Rectangle bounds = imgLabel.getBounds ();
		// View size falls back to the scrolled composite and then to 800 by 600 before layout.
		int viewW = bounds.width > 0 ? bounds.width : (sc.getBounds ().width > 0 ? sc.getBounds ().width : 800);
		int viewH = bounds.height > 0 ? bounds.height : (sc.getBounds ().height > 0 ? sc.getBounds ().height : 600);

		// The painter gets all geometry, drawing and hover state plus the same bbox used for
		// hit-testing, so the shapes line up with where clicks land; the last argument tells it a
		// move or resize is under way.
		WMSGeometryOverlayPainter.paintOverlays (gc, Display.getDefault (), geometryQueries, computeCurrentBBOX (), viewW, viewH, activeDrawType, isBezierDrawMode, inProgressDrawCoords, currentMouseCursorPt, selectedGeometryQuery, hoveredGeometryQuery, hoveredHandleIndex, isDraggingGeometry || isResizingGeometry);
	 }
	});

	sc.addControlListener (new ControlListener () {
	 @Override
	 public void controlResized (ControlEvent e) {
		// A resize schedules a render after 250 ms, unless it was raised by buildImage itself
		// while laying out a new image.
		if (!isUpdatingLayout && imgLabel != null && !imgLabel.isDisposed ()) {
		 scheduleDebouncedBuildImage (250);
		}
	 }

	 @Override
	 public void controlMoved (ControlEvent e) {}
	});

	// First render once all widgets and listeners exist.
	buildImage ();
 }

	public WMSEditorContentOutlinePage getOutlinePage() {
		return outlinePage;
	}

	@SuppressWarnings("unchecked")
	public void handleDropSelection(IStructuredSelection selection) {
		// Needs a non-empty selection and a configuration.
		if (selection == null || selection.isEmpty() || imageVisualizationConfig == null) {
			return;
		}

		boolean addedAny = false;
		Iterator<Object> iterator = selection.toList().iterator();
		while (iterator.hasNext()) {
			Object elem = iterator.next();
			// Capability layers become new items through addLayer with version 1.3.0; other
			// element kinds are ignored.
			if (elem instanceof LayerType) {
				LayerType layer = (LayerType) elem;
				addLayer(layer, null, "1.3.0");
				addedAny = true;
			} else if (elem instanceof LayerSelectionItem) {
				LayerSelectionItem item = (LayerSelectionItem) elem;
				// Dropped items are deep-copied, since an EObject can belong to only one container
				// and adding the original would take it out of its source.
				LayerSelectionItem copy = EcoreUtil.copy(item);
				imageVisualizationConfig.getLayerSelectionItems().add(copy);
				addedAny = true;
			}
		}

		// addLayer already marks dirty and schedules a render; the repeated request here is merged
		// by the debounce.
		if (addedAny) {
			markDirty(true);
			if (outlinePage != null) {
				outlinePage.refreshInput();
			}
			scheduleDebouncedBuildImage(50);
		}
	}

	public void addLayer(LayerType layer, String wmsUrl, String version) {
		if (layer == null || imageVisualizationConfig == null) {
			return;
		}
		
		// Find the parent capability of the layer
		CapabilityType capability = null;
		// Walks up the containment chain until it reaches a CapabilityType, or a
		// WMSCapabilitiesType that has a capability; with neither, capability stays null.
		for (EObject p = layer.eContainer(); p != null; p = p.eContainer()) {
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
		}

		// URL precedence: the argument, then the capability or layer, then the configuration URL.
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
		// The title falls back to the layer name when the capability gives none.
		item.setLayerTitle(layer.getTitle() != null ? layer.getTitle() : layer.getName());
		item.setWmsUrl(wmsUrl);
		item.setNature("ogc_wms");
		item.setIsBackground(false);
		item.setVersion(version != null && !version.isBlank() ? version : "1.3.0");
		item.setFormat("image/png");
		item.setVisible(true);
		item.setTransparency(0);

		if (layer.getCRS() != null && !layer.getCRS().isEmpty()) {
			// Every CRS the layer declares is offered, and the first one is selected; layers with
			// none get EPSG:4326.
			item.getAvailableCrs().addAll(layer.getCRS());
			item.setCrs(layer.getCRS().get(0));
		} else {
			item.setCrs("EPSG:4326");
		}

		if (layer.getStyle() != null && !layer.getStyle().isEmpty()) {
			for (StyleType st : layer.getStyle()) {
				if (st.getName() != null) {
					// Only named styles are listed, while the first style's name is still taken as
					// the selection.
					item.getAvailableStyles().add(st.getName());
				}
			}
			item.setStyleName(layer.getStyle().get(0).getName());
		} else {
			item.setStyleName("");
		}

		imageVisualizationConfig.getLayerSelectionItems().add(item);

		// Set the main WMS URL if not already set
		if ((imageVisualizationConfig.getWmsUrl() == null || imageVisualizationConfig.getWmsUrl().isBlank()) && wmsUrl != null && !wmsUrl.isBlank()) {
			// The first layer that brings a URL sets the configuration URL if none is set yet.
			imageVisualizationConfig.setWmsUrl(wmsUrl);
		}

		markDirty(true);
		if (outlinePage != null) {
			outlinePage.refreshInput();
		}
		scheduleDebouncedBuildImage(50);
	}

	@Override
	public void setFocus() {
		// Focus goes to the scrolled composite, which has the same key listener as the label.
		if (sc != null && !sc.isDisposed())
			sc.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// Without a configuration or a local file there is nothing to write, so the call returns
		// at once.
		if(imageVisualizationConfig==null || editorFile==null )return;
		try {
			WMSConfigResourceUtils.saveConfigToFile(imageVisualizationConfig, editorFile);
			
			// Depth 0 refreshes only this file, so the workspace sees the new content without
			// scanning further.
			if(workspaceFile!=null )workspaceFile.refreshLocal(0, monitor);
			
			// Dirty is cleared only after a successful write; on failure it stays set and the
			// error is shown.
			markDirty(false);
		} catch (Exception e) {
			logger.error("Failed to save WMS configuration: " + e.getMessage());
			MessageDialog.openError(getSite().getShell(), "Save Error",
					"Failed to save WMS configuration: " + e.getMessage());
		}

	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public String getContributorId() {
		// Must equal ID so property sheet tabs contributed for this editor are found.
		return "org.lanvivio.capella.datascience.wms.editor.WMSEditor";
	}

	public ComposedAdapterFactory getAdapterFactory() {
		// Built on first use: registered factories, the configuration model's item providers,
		// resource providers, and a reflective provider that can describe any EObject.
		if (adapterFactory == null) {
			adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
			adapterFactory.addAdapterFactory(new WmsconfigItemProviderAdapterFactory());
			adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
			adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
			
		}
		return adapterFactory;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The outline page is reused while its control exists; once its control is disposed a new
		// page is created.
		if (IContentOutlinePage.class.equals(adapter)) {
			if (outlinePage == null || outlinePage.getControl() == null || outlinePage.getControl().isDisposed()) {
				outlinePage = new WMSEditorContentOutlinePage(this);
			}
			return adapter.cast(outlinePage);
		}
		if (IPropertySheetPage.class.equals(adapter)) {
			// A new tabbed property page is returned on each request, using this editor as
			// contributor and its adapter factory for labels.
			return adapter.cast(new AbstractTabbedPropertySheetPage(this, getAdapterFactory()));
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}

	@Override
	public ISelection getSelection() {
		// An empty or null selection is reported as the configuration root, so the property sheet
		// always has something to show.
		if (currentSelection == null || currentSelection.isEmpty()) {
			return (imageVisualizationConfig != null) ? new StructuredSelection(imageVisualizationConfig) : StructuredSelection.EMPTY;
		}
		return currentSelection;
	}

	@Override
	public void setSelection(ISelection selection) {
		// Stores the selection and calls each listener synchronously; the event goes through
		// getSelection, so an empty selection reaches listeners as the configuration root.
		currentSelection = selection;
		SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
		for (ISelectionChangedListener listener : selectionChangedListeners) {
			listener.selectionChanged(event);
		}
	}

	/**
	 * Resolve a proxy EObject by loading its resource and returning the resolved
	 * object. Returns the same object if not a proxy or if resolution fails.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends EObject> T resolveProxy(T eObj) {
		// A null object gives null and a non-proxy is returned unchanged.
		if (eObj == null) {
			return null;
		}
		if (!eObj.eIsProxy()) {
			return eObj;
		}

		// Work on InternalEObject to extract the proxy URI
		InternalEObject internal = (InternalEObject) eObj;
		// Without a proxy URI there is nothing to load, so the proxy itself is returned.
		URI proxyURI = internal.eProxyURI();
		if (proxyURI == null) {
			return eObj;
		}

		// Create a small ResourceSet and ensure a factory is available for wildcard
		// extensions
		ResourceSet rs = new ResourceSetImpl();
		// The "*" key maps every file extension to the XMI factory, so the referenced resource
		// loads whatever its extension is.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*",
				new XMIResourceFactoryImpl());

		// If running in an Eclipse/OSGi environment, try to resolve platform resource
		// URIs to workspace files
		if (Platform.isRunning() && proxyURI.isPlatformResource()) {
			// Inside a running platform, a platform resource URI whose file exists in the
			// workspace is redirected to that file's local path; any error here is ignored and the
			// plain URI is tried.
			try {
				String path = proxyURI.toPlatformString(true);
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IFile file = root.getFile(new Path(path));
				if (file != null && file.exists()) {
					// Map the platform resource URI to a local file URI so EMF can load it
					URI fileUri = URI.createFileURI(file.getLocation().toOSString());
					rs.getURIConverter().getURIMap().put(proxyURI.trimFragment(), fileUri);
				}
			} catch (Throwable ignore) {
				// Ignore any errors - we'll try to load with the plain proxy URI below
			}
		}

		// Try to load the resource and get the contained object. getEObject will load
		// the resource on demand.
		try {
			// getEObject loads the resource on demand and resolves the fragment; the result
			// belongs to this new resource set, and the proxy passed in stays unresolved.
			EObject resolved = rs.getEObject(proxyURI, true);
			// A null or still-proxy result, like any exception below, returns the original object
			// instead.
			if (resolved == null || resolved.eIsProxy()) {
				// Could not resolve - fallback to original object
				return eObj;
			}
			return (T) resolved;
		} catch (Throwable t) {
			// Any exception while resolving - fallback to original object
			return eObj;
		}
	}

	/**
	 * Extract [minx, miny, maxx, maxy] using the correct lat/lon order based on the
	 * bounding box CRS
	 */
	public static double[] extractBboxFromBoundingBoxType(BoundingBoxType b) {
		// Returns [minX, minY, maxX, maxY] with X as longitude or easting; min and max are taken
		// on each axis, so reversed corners come out in order.
		if (b == null)
			return null;
		double x1 = b.getMinx();
		double y1 = b.getMiny();
		double x2 = b.getMaxx();
		double y2 = b.getMaxy();
		// For a CRS that isLatLonAxisOrder marks as latitude-first, the stored minx/maxx are
		// latitudes and are swapped into Y, unless the X values fall outside the latitude range.
		if (b.getCRS() != null && OGCWMSRequestHandler.isLatLonAxisOrder(b.getCRS())) {
			// Some WMS servers declare a lat/lon CRS but deliver lon/lat values.
            // If x1 or x2 is outside [-90, 90], the values are taken as X=Lon.
            if (x1 < -90 || x2 > 90) {
                // Values are already Lon, Lat: return as is.
			    return new double[] { Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2) };
            }
            // Example with a latitude-first CRS: minx=-10, miny=30, maxx=50, maxy=60 stays in
            // range and returns [30, -10, 60, 50]; with maxx=120 the range check treats X as
            // longitude and returns [-10, 30, 120, 60].
            return new double[] { Math.min(y1, y2), Math.min(x1, x2), Math.max(y1, y2), Math.max(x1, x2) };
		}
		return new double[] { Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2) };
	}

	/**
	 * Returns the unzoomed extent the view is built from; the first source found wins and none of
	 * the search results is cached here.
	 */
	public double[] getBaseBBOX() {
		// Bounding boxes are matched against the configuration CRS, or EPSG:4326 when none is set.
		String requestedCRS = "EPSG:4326";
		if(imageVisualizationConfig != null) {
		    String c = imageVisualizationConfig.getCrs();
		    if(c != null && !c.isEmpty()) requestedCRS = c;
		}
		
		// Whole-world degrees, returned when no source below gives an extent.
		double minX = -180, minY = -90, maxX = 180, maxY = 90;
		boolean bboxFound = false;

		// The cached base extent takes priority over every other source.
		if (baseMinX != null && baseMaxX != null && baseMinY != null && baseMaxY != null) {
			return new double[] { baseMinX, baseMinY, baseMaxX, baseMaxY };
		}

		// 1. Source Layer Priority (Parsed from GetCapabilities)
		if (imageVisualizationConfig != null) {
		    // Try Main Layer
		    LayerType layer = imageVisualizationConfig.getLayerType();
		    // A proxy layer is resolved first; if it stays a proxy its extent is skipped.
		    if (layer != null && layer.eIsProxy())
		        layer = resolveProxy(layer);
		    if (layer != null && !layer.eIsProxy()) {
		        try {
					// The geographic bounding box is taken as-is, west/east as X and south/north
					// as Y, whatever CRS is requested.
					EXGeographicBoundingBoxType geoBbox = layer.getEXGeographicBoundingBox();
					if (geoBbox != null) {
						minX = geoBbox.getWestBoundLongitude();
						maxX = geoBbox.getEastBoundLongitude();
						minY = geoBbox.getSouthBoundLatitude();
						maxY = geoBbox.getNorthBoundLatitude();
						bboxFound = true;
					}
					if (!bboxFound && layer.getBoundingBox() != null && !layer.getBoundingBox().isEmpty()) {
						for (BoundingBoxType b : layer.getBoundingBox()) {
							// Boxes with no CRS or another CRS are skipped; the comparison ignores
							// case.
							if (b == null || b.getCRS() == null || !b.getCRS().equalsIgnoreCase(requestedCRS))
								continue;
							double[] ext = extractBboxFromBoundingBoxType(b);
							if (ext == null)
								continue;
							minX = ext[0];
							minY = ext[1];
							maxX = ext[2];
							maxY = ext[3];
							bboxFound = true;
							break;
						}
						// No box in the requested CRS: the first box is used anyway, whatever its
						// CRS.
						if (!bboxFound && !layer.getBoundingBox().isEmpty() && layer.getBoundingBox().get(0) != null) {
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
				} catch (Exception e) {}
			}

			// Stack Priority (Check all layers)
			if (!bboxFound && imageVisualizationConfig.getLayerSelectionItems() != null) {
				// Layer items are tried in list order when the main layer gave no extent.
				for (LayerSelectionItem item : imageVisualizationConfig.getLayerSelectionItems()) {
					if (item.getLayer() != null) {
						LayerType l = item.getLayer();
						if (l.eIsProxy())
							l = resolveProxy(l);
						if (l != null && !l.eIsProxy()) {
							try {
								EXGeographicBoundingBoxType geoBbox = l.getEXGeographicBoundingBox();
								if (geoBbox != null) {
									minX = geoBbox.getWestBoundLongitude();
									maxX = geoBbox.getEastBoundLongitude();
									minY = geoBbox.getSouthBoundLatitude();
									maxY = geoBbox.getNorthBoundLatitude();
									bboxFound = true;
									// The first layer item with a geographic box ends the search.
									break; // Use the first found geographic bbox
								}
								if (l.getBoundingBox() != null && !l.getBoundingBox().isEmpty()) {
									for (BoundingBoxType b : l.getBoundingBox()) {
										if (b == null || b.getCRS() == null || !b.getCRS().equalsIgnoreCase(requestedCRS)) continue;
										double[] ext = extractBboxFromBoundingBoxType(b);
										if (ext == null) continue;
										minX = ext[0]; minY = ext[1]; maxX = ext[2]; maxY = ext[3];
										bboxFound = true;
						                break;
									}
									if (!bboxFound && !l.getBoundingBox().isEmpty() && l.getBoundingBox().get(0) != null) {
										double[] ext = extractBboxFromBoundingBoxType(l.getBoundingBox().get(0));
										if (ext != null) {
											minX = ext[0]; minY = ext[1]; maxX = ext[2]; maxY = ext[3];
											bboxFound = true;
						                    // The first-box fallback of a layer item also ends the
						                    // search over items.
						                    break;
										}
									}
								}
							} catch (Exception e) {}
						}
					}
				}
			}

			// Last Resort: Fallback to legacy "X, Y, Width, Height" fields ONLY if no CRS bbox found
			if (!bboxFound && imageVisualizationConfig.getBbox() != null) {
				// The legacy box is used only when no layer supplied an extent.
				BBox b = imageVisualizationConfig.getBbox();
				// Use Width/Height as absolute size in degrees relative to (X,Y)
				if (b.getWidth() > 0 && b.getHeight() > 0) {
					// Width and height are taken as sizes in map units from the X,Y corner: X=-10,
					// Y=40, W=20, H=10 gives [-10, 40, 10, 50].
					minX = b.getX();
					minY = b.getY();
					maxX = minX + b.getWidth();
					maxY = minY + b.getHeight();
					// Replace the degenerate extent [-180, -90, 0, 0] with the full world
					if ((minX == -180.0 && minY == -90.0 && maxX == 0.0 && maxY == 0.0)) {
						// Example: X=-180, Y=-90, W=180, H=90 yields max 0,0; this is widened to
						// the whole world and the model box is rewritten to 360 by 180.
						maxX = 180.0;
						maxY = 90.0;
						b.setWidth(360);
						b.setHeight(180);
					}
					bboxFound = true;
				}
				// Fallback if only MinX/MaxX are set (legacy)
				else if (b.getMaxX() > b.getMinX() && b.getMaxY() > b.getMinY()) {
					// Older boxes with only min/max corners are accepted when both spans are
					// positive.
					minX = b.getMinX();
					minY = b.getMinY();
					maxX = b.getMaxX();
					maxY = b.getMaxY();
					bboxFound = true;
				}
			}
		}

		return new double[] { minX, minY, maxX, maxY };
	}

	public double[] computeCurrentBBOX() {
		if(imageVisualizationConfig != null) {
		  String requestedCRS = imageVisualizationConfig.getCrs();
		  if(requestedCRS == null || requestedCRS.isEmpty()) requestedCRS = "EPSG:4326";
		  
		  // Zoom divides the base spans while the pan moves the centre. Example: base
		  // [-180,-90,180,90], zoom 2, pan (100, 0) gives spans 180 by 90, centre (100, 0) and box
		  // [10, -45, 190, 45].
		  double[] base = getBaseBBOX();
		  double origMinX = base[0];
		  double origMinY = base[1];
		  double origMaxX = base[2];
		  double origMaxY = base[3];
		  
		  // Zoom applies to the span
		  double spanX = (origMaxX - origMinX) / zoomLevel;
		  double spanY = (origMaxY - origMinY) / zoomLevel;
		  
		  // Calculate limits based on CRS
		  boolean isGeographic = "EPSG:4326".equalsIgnoreCase(requestedCRS) || "CRS:84".equalsIgnoreCase(requestedCRS) || "CRS84".equalsIgnoreCase(requestedCRS);
		  double limitMinY = isGeographic ? -90.0 : Double.NEGATIVE_INFINITY;
		  double limitMaxY = isGeographic ? 90.0 : Double.POSITIVE_INFINITY;
		  double limitMinX = isGeographic ? -180.0 : Double.NEGATIVE_INFINITY; 
		  double limitMaxX = isGeographic ? 180.0 : Double.POSITIVE_INFINITY; 
		  
		  // Center Y cannot exceed limits!
		  // Relative Pan applies to the center position
		  double halfH = spanY / 2.0;
		  double baseCenterY = (origMinY + origMaxY) / 2.0;
		  double calcCenterY = baseCenterY + panOffsetY;
		  
		  if (isGeographic) {
			if (calcCenterY < limitMinY) {
				calcCenterY = limitMinY;
				// Only the centre is clamped, so edges can still pass ±90. Example: base centre 0
				// and pan 120 clamps the centre to 90 and rewrites panOffsetY to 90, so further
				// drags north do nothing.
				panOffsetY = calcCenterY - baseCenterY; // Revert the offset to prevent invisible panning beyond poles
			} else if (calcCenterY > limitMaxY) {
				calcCenterY = limitMaxY;
				panOffsetY = calcCenterY - baseCenterY; // Revert the offset
			}
		  }
		  
		  double calcMinY = calcCenterY - halfH;
		  double calcMaxY = calcCenterY + halfH;
		  
		  double halfW = spanX / 2.0;
		  double baseCenterX = (origMinX + origMaxX) / 2.0;
		  double calcCenterX = baseCenterX + panOffsetX;
		  
		  if (isGeographic) {
			  // Example: base centre 0 and pan 250 wrap the centre to -110, and panOffsetX becomes
			  // -110 so the next drag starts from the wrapped value. Edges may still pass ±180.
			  double worldSpanX = limitMaxX - limitMinX;
			  // Wrap center into the primary window
			  while(calcCenterX > limitMaxX) calcCenterX -= worldSpanX;
			  while(calcCenterX < limitMinX) calcCenterX += worldSpanX;
			  
			  // Sync back to keep the offset consistent with the new center and avoid future jumps of 360 deg
			  panOffsetX = calcCenterX - baseCenterX;
		  }
		  
		  double calcMinX = calcCenterX - halfW;
		  double calcMaxX = calcCenterX + halfW;
		  
		  // Sync the offsets back into the config
		  if(imageVisualizationConfig != null) {
			  // Runs on every call, including from the paint listener, so the model always holds
			  // the clamped and wrapped offsets.
			  imageVisualizationConfig.setPanOffsetX(panOffsetX);
			  imageVisualizationConfig.setPanOffsetY(panOffsetY);
		  }

		  return new double[] { calcMinX, calcMinY, calcMaxX, calcMaxY };
		}
		// Without a configuration the whole world in degrees is returned.
		return new double[] { -180.0, -90.0, 180.0, 90.0 };
	}

	
	/**
	 * Selections of 5 pixels or less on either side, or an unknown view size, are ignored.
	 */
	public void applyBBoxZoom(Rectangle selRect, int viewW, int viewH) {
		// Validate selection
		if (selRect == null || selRect.width <= 5 || selRect.height <= 5 || viewW <= 0 || viewH <= 0) {
			return;
		}

		// Step 1: Get current visible BBOX (what the user sees now)
		double[] currentBbox = computeCurrentBBOX();
		// The zoom works from the box currently visible, after any clamping or wrapping.
		double currentMinX = currentBbox[0];
		double currentMinY = currentBbox[1];
		double currentMaxX = currentBbox[2];
		double currentMaxY = currentBbox[3];
		double currentSpanX = currentMaxX - currentMinX;
		double currentSpanY = currentMaxY - currentMinY;

		// Step 2: Convert selection pixel center to geographic coordinates
		// Image rendering: image top (screen Y=0) = currentMaxY (up), image bottom = currentMinY (down)
		double selPixelCenterX = selRect.x + selRect.width / 2.0;
		// Pixel to map: X grows left to right from currentMinX, while screen Y 0 is the top edge,
		// at currentMaxY.
		double selPixelCenterY = selRect.y + selRect.height / 2.0;
		
		// Example: view 800 by 600 over [-180,-90,180,90] with selection x=200, y=150, 400 by 300
		// has its centre at pixel (400, 300), which maps to (0, 0).
		double selCenterX = currentMinX + (selPixelCenterX / viewW) * currentSpanX;
		// Inverted Y: pixel Y 0 = currentMaxY, pixel Y viewH = currentMinY
		double selCenterY = currentMaxY - (selPixelCenterY / viewH) * currentSpanY;

		// Step 3: Calculate zoom factor to fit selection into viewport
		double scaleFactorX = (double) viewW / selRect.width;
		// The smaller ratio makes the whole selection fit: view 800 by 600 and selection 400 by
		// 100 give min(2, 6) = 2.
		double scaleFactorY = (double) viewH / selRect.height;
		
		// Use minimum to ensure entire selection is visible (preserve aspect ratio)
		double scaleFactor = Math.min(scaleFactorX, scaleFactorY);
		
		// Safety: don't zoom in-place
		if (scaleFactor < 1.01) {
			// At least 1.01, so each box zoom zooms in at least a little.
			scaleFactor = 1.01;
		}
		
		// The pan is absolute, measured from the base centre, so the chosen centre becomes the new
		// view centre.
		double[] baseBbox = getBaseBBOX();
		double baseCenterX = (baseBbox[0] + baseBbox[2]) / 2.0;
		double baseCenterY = (baseBbox[1] + baseBbox[3]) / 2.0;

		// Step 4: Apply new zoom and pan
		// Calculate new zoom level (capped at 50000x)
		zoomLevel = Math.min(50000.0, zoomLevel * scaleFactor);

		// Absolute offset such that baseCenter + offset = selCenter
		panOffsetX = selCenterX - baseCenterX;
		// The offsets are set directly, replacing the old pan.
		panOffsetY = selCenterY - baseCenterY;
		
		if(imageVisualizationConfig != null) {
			imageVisualizationConfig.setPanOffsetX(panOffsetX);
			imageVisualizationConfig.setPanOffsetY(panOffsetY);
			
			// Store the selection center in the config
			imageVisualizationConfig.setSelectionCenterX((float)selCenterX);
			// The selection centre is stored in the model as floats, so it keeps only float
			// precision.
			imageVisualizationConfig.setSelectionCenterY((float)selCenterY);
		}
		
		// Recomputed so the status line reports the box after clamping and wrapping.
		double[] newBbox = computeCurrentBBOX();
		updateStatusBar(String.format(Locale.US, "Zoomed to BBOX: [%.4f, %.4f, %.4f, %.4f] (Zoom: %.2fx)", 
			newBbox[0], newBbox[1], newBbox[2], newBbox[3], zoomLevel));
		
	}

	// ------------------------------------------------------------------------
	// Utility methods
	// ------------------------------------------------------------------------

	public String findWmsUrl(CapabilityType capability, LayerType layer) {
		// Resolves from the capability or layer first, then the configuration URL, else returns an
		// empty string.
		String url = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(capability, layer);
		if (url != null && !url.isBlank()) {
			return url;
		}
		// Fallback to config wmsUrl
		if (imageVisualizationConfig != null && imageVisualizationConfig.getWmsUrl() != null && !imageVisualizationConfig.getWmsUrl().isBlank()) {
			return imageVisualizationConfig.getWmsUrl();
		}
		return "";
	}

	public String findWmsUrl(LayerSelectionItem item) {
		// 1. Item level property
		if (item != null && item.getWmsUrl() != null && !item.getWmsUrl().isBlank()) {
			return item.getWmsUrl();
		}
		// 2. Config-level custom URL
		if (imageVisualizationConfig != null && imageVisualizationConfig.getWmsUrl() != null && !imageVisualizationConfig.getWmsUrl().isBlank()) {
			return imageVisualizationConfig.getWmsUrl();
		}
		// 3. Try resolving from item.getCapability() and item.getLayer()
		if (item != null) {
			String url = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(item.getCapability(), item.getLayer());
			if (url != null && !url.isBlank()) {
				// A URL resolved from capabilities is written into the item, and into the
				// configuration when it has none, so later calls return at the first steps.
				item.setWmsUrl(url);
				if (imageVisualizationConfig != null && (imageVisualizationConfig.getWmsUrl() == null || imageVisualizationConfig.getWmsUrl().isBlank())) {
					imageVisualizationConfig.setWmsUrl(url);
				}
				return url;
			}
		}
		// 4. Fallback to config level
		if (imageVisualizationConfig != null) {
			String url = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType());
			if (url != null && !url.isBlank()) {
				imageVisualizationConfig.setWmsUrl(url);
				return url;
			}
		}
		// Returns null, unlike the other findWmsUrl which returns an empty string; buildImage
		// treats both as no URL.
		return null;
	}

	// ------------------------------------------------------------------------
	// Core Rendering Logic (Parallel Fetching)
	// ------------------------------------------------------------------------

	public void buildImage() {
		// Render pipeline: the model is read on the UI thread, each visible layer is fetched on
		// the pool, results are joined, and the image is merged and set on the UI thread again.
		// Only the newest render is shown.
		if (imgLabel == null || imgLabel.isDisposed()) return;
		Display display = imgLabel.getDisplay();
		if (display == null || display.isDisposed()) return;

		// Taken before anything is queued, so a call made later always has a larger id.
		final long renderId = renderSequence.incrementAndGet();

		// The work starts after the current event with asyncExec, and all model reads happen on
		// the UI thread.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if ((imgLabel == null) || imgLabel.isDisposed()) return; // the editor was closed since
				if (imageVisualizationConfig == null) {
					logger.warn("buildImage: imageVisualizationConfig is null");
					return;
				}

				List<LayerSelectionItem> items = imageVisualizationConfig.getLayerSelectionItems();
				logger.info("buildImage: starting render for config '" + imageVisualizationConfig.getName() + "' with " + (items != null ? items.size() : 0) + " total layer items");
				
				// Auto-migrate/fallback if needed
				if (items == null || items.isEmpty()) {
					// A configuration with no layer items but a capability and layer type gets a
					// matching item in the model, so older single-layer configurations still
					// render.
					if (imageVisualizationConfig.getCapabilityType() == null || imageVisualizationConfig.getLayerType() == null) {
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

				// Hidden layers are neither fetched nor merged.
				List<LayerSelectionItem> visibleItems = items.stream()
						.filter(LayerSelectionItem::isVisible)
						.collect(Collectors.toList());

				logger.info("buildImage: " + visibleItems.size() + " visible layer items out of " + items.size());

				// With every layer hidden, the label is cleared, its old image disposed, and no request is sent.
				if (visibleItems.isEmpty()) {
					// With every layer hidden the label is cleared, its old image disposed, and no
					// request is sent.
					Image hiddenImg = imgLabel.getImage();
					imgLabel.setImage(null);
					if (hiddenImg != null && !hiddenImg.isDisposed()) {
						hiddenImg.dispose();
					}
					return;
				}

				double minx, miny, maxx, maxy;
				String crs;

				float scale = imageVisualizationConfig.getScale();
				// A missing CRS is taken from the first visible layer's first CRS, or EPSG:4326,
				// and written back into the model.
				crs = imageVisualizationConfig.getCrs();
				if (crs == null || crs.isEmpty()) {
					LayerType lt = visibleItems.get(0).getLayer();
					if (lt != null && lt.getCRS() != null && !lt.getCRS().isEmpty()) {
						crs = lt.getCRS().get(0);
					} else {
						crs = "EPSG:4326";
					}
					imageVisualizationConfig.setCrs(crs);
				}

				// Compute BBOX
				double[] bbox = computeCurrentBBOX();
				minx = bbox[0];
				miny = bbox[1];
				maxx = bbox[2];
				maxy = bbox[3];

				String bboxStr;
				// The BBOX text follows the CRS axis order. Example: map box [10, 40, 20, 50] in a
				// latitude-first CRS becomes "40.000000,10.000000,50.000000,20.000000"; otherwise
				// "10.000000,40.000000,20.000000,50.000000".
				if (OGCWMSRequestHandler.isLatLonAxisOrder(crs)) {
					bboxStr = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", miny, minx, maxy, maxx);
				} else {
					bboxStr = String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", minx, miny, maxx, maxy);
				}

				// Requested pixel size is the viewport size times the configured scale, at least
				// 100: a 700-pixel-wide view at scale 1.5 requests 1050.
				int width = Math.max(100, (int) (sc.getBounds().width * scale));
				int height = Math.max(100, (int) (sc.getBounds().height * scale));

				logger.info("buildImage: rendering BBOX=" + bboxStr + ", CRS=" + crs + ", Size=" + width + "x" + height + ", Scale=" + scale);
				logger.info(WMSConfigHelper.getInfos(imageVisualizationConfig));

				// Final copies for the lambdas that run on pool threads.
				String finalCrs = crs;
				int finalWidth = width;
				int finalHeight = height;
				double[] finalBbox = bbox;

				// Sort layers by drawing order: background layers first, then others (reversed)
				List<LayerSelectionItem> sortedItems = new ArrayList<>(visibleItems);
				// Reversed, then stable-sorted with background layers first; others keep the
				// reversed order. Example: visible [A, B(bg), C] becomes [C, B, A] and then [B, C,
				// A], which is also the order of the futures.
				java.util.Collections.reverse(sortedItems);
				sortedItems.sort((a, b) -> Boolean.compare(b.isBackground(), a.isBackground()));

				// Model state is read here on the UI thread; the pool threads only use these copies.
				final List<GeometryQueryItem> configGeometryQueries = imageVisualizationConfig.getGeometryQueries() != null ? new ArrayList<>(imageVisualizationConfig.getGeometryQueries()) : new ArrayList<>();

				// Fetch parallel asynchronous tasks
				List<CompletableFuture<ImageData>> futures = sortedItems.stream()
						.map(item -> {
							// The URL is resolved here on the UI thread, since findWmsUrl may
							// write to the model; only the result is passed to the pool.
							final String resolvedUrl = findWmsUrl(item);
							// Runs on a pool thread; any exception gives null, so that layer is
							// simply left out of the merge.
							java.util.function.Supplier<ImageData> supplier = () -> {
								try {
									String url = resolvedUrl;
									logger.info("buildImage: layer item '" + item.getLayerName() + "' resolved WMS URL: " + url);
									if (url == null || url.isBlank()) {
										logger.error("No WMS service URL available for layer " + item.getLayerName());
										return null;
									}

									// Items with no nature are treated as standard WMS.
									String nature = item.getNature() != null ? item.getNature() : "ogc_wms";
									String styleName = "";
									// Style choice: the item's style unless blank, "null" or
									// "default"; else the configuration's style, only for items
									// that are neither standard WMS nor background; else an empty
									// string, meaning the server's default.
									if (item.getStyleName() != null && !item.getStyleName().isBlank() && !item.getStyleName().equalsIgnoreCase("null") && !item.getStyleName().equalsIgnoreCase("default")) {
										styleName = item.getStyleName();
									} else if (imageVisualizationConfig.getStyleType() != null && !imageVisualizationConfig.getStyleType().eIsProxy() && imageVisualizationConfig.getStyleType().getName() != null && !imageVisualizationConfig.getStyleType().getName().equalsIgnoreCase("null") && !imageVisualizationConfig.getStyleType().getName().equalsIgnoreCase("default") && !"ogc_wms".equalsIgnoreCase(nature) && !item.isBackground()) {
										styleName = imageVisualizationConfig.getStyleType().getName();
									}

									ImageData data = null;

									// 1. If WKT/Netcdf Rasterizing is requested
									if ("wkt_wms".equalsIgnoreCase(nature)) {
										// Items of the wkt_wms kind are rasterized locally from
										// geometries: the model snapshot first, else the in-memory
										// queries, else geometries extracted from the deployed
										// dataset next to the editor file.
										List<GeometryQueryItem> queriesToRender = new ArrayList<>();
										if (!configGeometryQueries.isEmpty()) {
											queriesToRender.addAll(configGeometryQueries);
										} else if (geometryQueries != null && !geometryQueries.isEmpty()) {
											// geometryQueries is read from a pool thread here;
											// being a copy-on-write list, iterating it while the
											// UI changes it does not throw.
											for (WMSGeometryQuery q : geometryQueries) {
												queriesToRender.add(q.toGeometryQueryItem(WmsconfigFactory.eINSTANCE));
											}
										} else {
											try {
												java.util.List<GeometryQueryItem> extracted = org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService.getInstance().extractGeometries(item, editorFile);
												if (extracted != null && !extracted.isEmpty()) {
													queriesToRender.addAll(extracted);
												}
											} catch (Throwable e) {}
										}
										if (!queriesToRender.isEmpty()) {
											// Geometries are drawn for the same box and pixel size
											// as every other layer, so the merged images line up.
											java.awt.image.BufferedImage bImg = org.lanvivio.capella.datascience.thredds.server.deploy.wms.NetcdfGeometryRasterizer.renderGeometriesToImage(queriesToRender, finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3], finalWidth, finalHeight);
											data = WMSImageMerger.convertToSWTImageData(bImg);
										}
										// fallback to OGC WMS if no geometry or rasterizing failed/returned empty
										if (data == null) {
											// No geometry or an empty raster falls back to a
											// normal GetMap on the item's server with its version
											// and format.
											String ver = item.getVersion() != null ? item.getVersion() : "1.3.0";
											String fmt = item.getFormat() != null ? item.getFormat() : "image/png";
											org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler ogcHandler = new org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler(url, ver);
											data = ogcHandler.fetchBackgroundLayer(
													item.getLayerName() != null ? item.getLayerName() : "",
													styleName, finalCrs, finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3], finalWidth, finalHeight, fmt, true, null);
										}
									}
									else if (!"ogc_wms".equalsIgnoreCase(nature) && !item.isBackground()) {
										// Other non-standard layers that are not background go
										// through the capability-based handler, with per-request
										// values supplied as overrides.
										CapabilityType capability = item.getCapability();
										LayerType layerType = item.getLayer();
										WMSRequestHandler wmsRequestHandler = new WMSRequestHandler(url);

										java.util.Map<String, String> overrides = new java.util.HashMap<>();
										// BBOX uses the axis-ordered string, while TRANSPARENT and
										// FORMAT ask for a PNG with transparency so layers can be
										// stacked.
										overrides.put("BBOX", bboxStr);
										overrides.put("WIDTH", "" + finalWidth);
										overrides.put("HEIGHT", "" + finalHeight);
										overrides.put("STYLES", styleName);
										overrides.put("CRS", finalCrs);
										overrides.put("TRANSPARENT", "TRUE");
										overrides.put("FORMAT", "image/png");
										// LAYERS is overridden only when the item has a name;
										// otherwise the handler's own value stands.
										if (item.getLayerName() != null && !item.getLayerName().isBlank()) {
											overrides.put("LAYERS", item.getLayerName());
										}
										try {
											// Any failure, errors included, falls back to a direct
											// WMS 1.3.0 request with the same box and size.
											data = wmsRequestHandler.getMapData(capability, layerType, overrides);
										} catch (Throwable err) {
											logger.warn("getMapData call failed (" + err.getMessage() + "), using direct HTTP fallback for layer '" + item.getLayerName() + "'");
											org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler ogcFallback = new org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler(url, "1.3.0");
											data = ogcFallback.fetchBackgroundLayer(
													item.getLayerName() != null ? item.getLayerName() : "",
													styleName, finalCrs, finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3], finalWidth, finalHeight, "image/png", true, null);
										}
									} else {
										// Direct HTTP + Standard WMS
										String ver = item.getVersion() != null ? item.getVersion() : "1.3.0";
										// Standard WMS and background items are fetched directly
										// with the item's version and format, defaulting to 1.3.0
										// and PNG.
										String fmt = item.getFormat() != null ? item.getFormat() : "image/png";
										org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler ogcHandler = new org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler(url, ver);

										// Parameter Dimensions TIME and ELEVATION
										java.util.Map<String, String> extraParams = new java.util.HashMap<>();
										// TIME and ELEVATION are sent only when non-blank.
										if (item.getTime() != null && !item.getTime().isBlank()) {
											extraParams.put("TIME", item.getTime());
										}
										if (item.getElevation() != null && !item.getElevation().isBlank()) {
											extraParams.put("ELEVATION", item.getElevation());
										}
										// Parse Custom Params
										if (item.getCustomParams() != null && !item.getCustomParams().isBlank()) {
											// Custom parameters are split on "&" and then on the
											// first "=": "STYLE=x&EXPR=a=b" gives STYLE=x and
											// EXPR=a=b. Pairs without "=" are dropped, and since
											// they are added last they can replace TIME or
											// ELEVATION.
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
												finalCrs, finalBbox[0], finalBbox[1], finalBbox[2], finalBbox[3],
												finalWidth, finalHeight, fmt, true, extraParams);
									}
									// Transparency is applied to the ImageData on the pool thread
									// before any SWT image exists.
									return applyTransparency(data, getLayerTransparency(item));
								} catch (Exception ex) {
									logger.error("Failed to fetch WMS map data for layer '" + item.getLayerName() + "': " + ex.getMessage());
									return null;
								}
							};
							// orTimeout completes the future exceptionally after 10 seconds
							// without stopping the fetch itself; exceptionally turns this and any
							// other failure into null, so one slow layer cannot block the others.
							return CompletableFuture.supplyAsync(supplier, httpExecutor)
									.orTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
									.exceptionally(ex -> {
										logger.error("Timeout/exception for layer '" + item.getLayerName() + "': " + ex.getMessage());
										return null;
									});
						})
						.collect(Collectors.toList());

				// Combine all futures
				CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
						.thenAccept(v -> {
							// Every future already maps failures to null, so join cannot throw
							// here; results with no pixels are dropped. This runs on whichever
							// thread completed last, so UI work is posted to the display.
							List<ImageData> fetchedData = futures.stream()
									.map(CompletableFuture::join)
									.filter(data -> data != null && data.width > 0 && data.height > 0)
									.collect(Collectors.toList());

							logger.info("buildImage: all layer futures finished. Fetched " + fetchedData.size() + " valid ImageData object(s) out of " + visibleItems.size() + " requested layer(s).");

							// Nothing usable arrived: the old image is kept, and only its leftover
							// shift is cleared.
							if (fetchedData.isEmpty()) {
								logger.warn("buildImage: fetchedData is empty! No images to display.");
								display.asyncExec(() -> {
									if (imgLabel != null && !imgLabel.isDisposed()) {
										// A newer render is already under way, so its result will
										// deal with the shift.
										if (renderId != renderSequence.get()) return;
										pendingTranslateDx = 0;
										pendingTranslateDy = 0;
										imgLabel.redraw();
									}
								});
								return;
							}

							// Compose images
							display.asyncExec(() -> {
								if (imgLabel == null || imgLabel.isDisposed()) return;
									// Results of an overtaken render are discarded without
									// creating any images.
									if (renderId != renderSequence.get()) {
										logger.info("buildImage: discarding outdated render #" + renderId + " (current is #" + renderSequence.get() + ")");
										return;
									}
								try {
									List<Image> fetchedImages = fetchedData.stream()
											.map(data -> new Image(display, data))
											.collect(Collectors.toList());
									
									Image finalMergedImage;
									// A single layer is shown as it is; several layers are merged
									// into a new image and the originals disposed.
									if (fetchedImages.size() == 1) {
										finalMergedImage = fetchedImages.get(0);
									} else {
										finalMergedImage = WMSImageMerger.mergeImages(display, fetchedImages, true);
										// Dispose individual layers since we have a merged image now
										for (Image img : fetchedImages) {
											if (img != null && !img.isDisposed()) {
												img.dispose();
											}
										}
									}
									
									if (finalMergedImage != null) {
										// Set while the label is resized so the resize listener
										// does not start another render.
										isUpdatingLayout = true;
										try {
											// Set final composed image on the UI Label
											pendingTranslateDx = 0;
											// The shift is cleared in the same step as the image
											// swap, so the new image is never painted shifted.
											pendingTranslateDy = 0;
											Image oldImg = imgLabel.getImage();
											imgLabel.setImage(finalMergedImage);
											// The old image is released only after the label holds
											// the new one.
											if (oldImg != null && !oldImg.isDisposed()) {
												oldImg.dispose();
											}
											// Force parent layouts to measure new bounds
											org.eclipse.swt.graphics.Rectangle imgBounds = finalMergedImage.getBounds();
											// The label takes the image's size and the scrolled
											// composite's minimum size follows, so scroll bars
											// appear when the scaled image is larger than the
											// view.
											imgLabel.setSize(imgBounds.width, imgBounds.height);
											sc.setMinSize(imgBounds.width, imgBounds.height);
											imgLabel.getParent().layout(true, true);
											sc.layout(true, true);
											imgLabel.redraw();
											imgLabel.update();
											if (outlinePage != null && outlinePage.getControl() != null && !outlinePage.getControl().isDisposed()) {
												// The outline is refreshed because rendering may
												// have changed the model, such as the CRS or a
												// migrated layer item.
												outlinePage.refresh();
											}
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

	// ------------------------------------------------------------------------
	// Transparency utility
	// ------------------------------------------------------------------------

	private ImageData applyTransparency(ImageData data, int transparencyPercent) {
		// The factor is the remaining opacity: 25 percent transparency gives 0.75. Percentages of
		// 0 or less return the data unchanged, and values above 100 are treated as 100.
		if (data == null || transparencyPercent <= 0) {
			return data;
		}
		float factor = (100 - Math.min(100, Math.max(0, transparencyPercent))) / 100.0f;
		int width = data.width;
		int height = data.height;

		// Existing alpha is scaled per pixel in place: 200 at factor 0.75 becomes 150.
		if (data.alphaData != null) {
			for (int i = 0; i < data.alphaData.length; i++) {
				int oldAlpha = data.alphaData[i] & 0xFF;
				data.alphaData[i] = (byte) Math.round(oldAlpha * factor);
			}
		} else {
			// Without alpha data a uniform alpha is created: 255 × 0.75 = 191.25 rounds to 191.
			data.alphaData = new byte[width * height];
			byte aByte = (byte) Math.round(255 * factor);
			java.util.Arrays.fill(data.alphaData, aByte);
		}
		return data;
	}

	@Override
	public void dispose() {
		// Static listeners are removed first so activity changes no longer reach this editor.
		if (tacticalActivityListener != null) {
			TacticalActivityManager.removeTacticalActivityListener(tacticalActivityListener);
			tacticalActivityListener = null;
		}
		if (datascienceActivityListener != null) {
			DatascienceActivityManager.removeDatascienceActivityListener(datascienceActivityListener);
			datascienceActivityListener = null;
		}
		if (httpExecutor != null && !httpExecutor.isShutdown()) {
			// shutdownNow stops queued fetches and interrupts running ones; callbacks that still
			// arrive find the label disposed and return.
			httpExecutor.shutdownNow();
		}
		if (outlinePage != null) {
			outlinePage.dispose();
			outlinePage = null;
		}
		// The adapter factory is disposed here; the last image is released by the label's dispose
		// listener.
		if (adapterFactory != null) {
			adapterFactory.dispose();
			adapterFactory = null;
		}
		super.dispose();
	}

	/**
	 * Priority on press: an active drawing mode, then a geometry under the cursor, then Shift or
	 * Alt for box zoom, then a left-press pan. Release and move follow the state that press set.
	 */
	protected class MouseManager implements MouseMoveListener, MouseListener, MouseTrackListener, MouseWheelListener {

        /**
         * Captured when createPartControl runs; used for the box-selection rectangle and the mouse
         * state.
         */
        private ImageVisualizationConfig visualizationConfig;

        public MouseManager(final ImageVisualizationConfig visualizationConfig) {
            this.visualizationConfig = visualizationConfig;
        }

        @Override
        public void mouseScrolled(MouseEvent e) {
            // Only Ctrl or the platform modifier with the wheel zooms; without them the event is
            // left to the scrolled composite.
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
            if (activeDrawType != null) {
                int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
                        : (sc.getBounds().width > 0 ? sc.getBounds().width : 600);
                int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
                        : (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
                double[] bbox = computeCurrentBBOX();
                // Converted with the same bbox and view size the painter and hit-test use.
                WMSGeometryQuery.GeoCoordinate geo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW, viewH);

                if (e.button == 1) { // Left click
                    // The second press of a double-click adds no vertex; the double-click
                    // completes the drawing.
                    if (e.count > 1) {
                        // The second press of a double-click is skipped, so clicking A, B and
                        // double-clicking at C gives exactly three vertices.
                        return;
                    }
                    // Added before the template checks; a point template then clears the list
                    // right after creating its query.
                    inProgressDrawCoords.add(geo);

                    if (activeMeteoTemplate != null) {
                        if (activeMeteoTemplate.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
                            // A point template completes on this single press and leaves drawing
                            // mode; line and polygon templates wait for the double-click.
                            WMSGeometryQuery q = activeMeteoTemplate.createGeometryQuery(null, null);
                            q.addCoordinate(geo.getLon(), geo.getLat());
                            q.setLayerName(getPrimaryLayerName());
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
                            // Same single-click completion as the meteorology case, but for a
                            // tactical point symbol.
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
                        // The name uses the clock in milliseconds modulo 10000, so 1234567 gives
                        // "ProbePoint_4567"; names can repeat after 10 seconds.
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
                        // Plain transects and polygons only collect vertices here.
                        updateStatusBar(String.format(java.util.Locale.US,
                                "Added vertex #%d at (%.4f, %.4f) - Double-click to complete transect",
                                inProgressDrawCoords.size(), geo.getLon(), geo.getLat()));
                    }
                    imgLabel.redraw();
                    return;
                } else if (e.button == 3) { // Right click - cancel drawing
                    // A right press while drawing discards the vertices and leaves drawing mode.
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
            // Fallback sizes of 600 by 400 match the drawing branch, so clicks map to the same
            // coordinates.
            int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
                    : (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
            double[] bbox = computeCurrentBBOX();

            // Geometries take priority over panning: a press on one starts selection, move or
            // resize.
            WMSGeometryHitTest.HitResult hit = WMSGeometryHitTest.findHit(geometryQueries, e.x, e.y, bbox, viewW, viewH);
            if (hit != null) {
                selectedGeometryQuery = hit.getQuery();
                setSelectedGeometry(selectedGeometryQuery, true);
                sc.setFocus();
                imgLabel.setFocus();

                if (e.button == 1) { // Left click
                    // The press position and a copy of the coordinates are kept so mouseMove can
                    // rebuild the shape from them.
                    dragStartGeo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW, viewH);
                    dragInitialCoords = new ArrayList<>(selectedGeometryQuery.getCoordinates());

                    // A handle press resizes that vertex; a press on the body moves the whole
                    // shape.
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

            // Shift or Alt starts a box selection with any button; mouse state 3 tells mouseMove
            // to grow the rectangle.
            if ((e.stateMask & (SWT.SHIFT | SWT.ALT)) != 0) {
                isTranslatingMap = false;
                dragStartPoint = new Point(e.x, e.y);
                visualizationConfig.setMouseState(3);
                WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(e.x, e.y, 0, 0));
                imgLabel.redraw();
            } else if (e.button == 1) {
                // Clear active selection on empty map click
                if (selectedGeometryQuery != null) {
                    // A left press on empty map clears any selection and then starts a pan.
                    setSelectedGeometry((GeometryQueryItem) null, true);
                }
                isTranslatingMap = true;
                dragStartPoint = new Point(e.x, e.y);
                totalDx = 0;
                totalDy = 0;
                sc.setFocus();
            }
        }

        @Override
        public void mouseUp(MouseEvent e) {
            // While drawing, presses and double-clicks do all the work, so releases are ignored.
            if (activeDrawType != null) {
                // Mouse up is ignored while drawing
                return;
            }

            // The end of a move or resize writes the shape to the model once, not on each move
            // event.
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

            // Pan end: pixel distance becomes map units. Example: a view 800 wide showing a span
            // of 360, dragged 200 px right, gives shiftX = -90 so the content follows the cursor;
            // a drag of 100 px down over 600 px and span 180 gives shiftY = +30, because screen Y
            // grows downward.
            if (isTranslatingMap && dragStartPoint != null) {
                int totalDxPx = e.x - dragStartPoint.x;
                int totalDyPx = e.y - dragStartPoint.y;
                isTranslatingMap = false;
                dragStartPoint = null;
                lastDragPoint = null;
                totalDx = 0;
                totalDy = 0;

                // A movement of one pixel or less counts as a click and sends no request.
                if (Math.abs(totalDxPx) <= 1 && Math.abs(totalDyPx) <= 1) {
                    imgLabel.redraw();
                    return;
                }

                // The shift is kept so the old image stays moved until the new render replaces it.
                pendingTranslateDx += totalDxPx;
                pendingTranslateDy += totalDyPx;

                int widgetW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
                        : (sc.getBounds().width > 0 ? sc.getBounds().width : 600);
                int widgetH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
                        : (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
                double[] bbox = computeCurrentBBOX();
                double spanX = bbox[2] - bbox[0];
                double spanY = bbox[3] - bbox[1];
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
                // A short 50 ms debounce merges quick successive pans into one render.
                scheduleDebouncedBuildImage(50);
            } else if (dragStartPoint != null) {
                // State 4 ends the box selection, so mouseMove no longer updates the rectangle.
                visualizationConfig.setMouseState(4);
                Rectangle sel = WMSConfigHelper.getSwtBboxSelection(visualizationConfig);

                // If no rectangle was stored during moves, it is rebuilt from the press and
                // release points.
                if (sel == null || sel.width <= 0 || sel.height <= 0) {
                    int x = Math.min(dragStartPoint.x, e.x);
                    int y = Math.min(dragStartPoint.y, e.y);
                    int w = Math.abs(e.x - dragStartPoint.x);
                    int h = Math.abs(e.y - dragStartPoint.y);
                    sel = new Rectangle(x, y, w, h);
                }
                dragStartPoint = null;

                // The same 5-pixel minimum as applyBBoxZoom; smaller boxes just clear the
                // rectangle.
                if (sel != null && sel.width > 5 && sel.height > 5) {
                    int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
                            : (sc.getBounds().width > 0 ? sc.getBounds().width : 800);
                    int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
                            : (sc.getBounds().height > 0 ? sc.getBounds().height : 600);
                    applyBBoxZoom(sel, viewW, viewH);

                    // Clear selection box
                    WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(0, 0, 0, 0));

                    // A box zoom changes the saved pan, so the editor is marked dirty and a render
                    // follows.
                    markDirty(true);
                    scheduleDebouncedBuildImage(50);
                } else {
                    // Selection too small, just clear it
                    WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(0, 0, 0, 0));
                    imgLabel.redraw();
                }
            } else {
                // A release with no drag state still resets the mouse state and clears any
                // rectangle.
                visualizationConfig.setMouseState(4);
                WMSConfigHelper.setSwtBboxSelection(visualizationConfig, new Rectangle(0, 0, 0, 0));
                imgLabel.redraw();
            }
        }


		@Override
		public void mouseMove(MouseEvent e) {
			// View size and bbox are computed once per event and shared by every branch below.
			int viewW = imgLabel.getBounds().width > 0 ? imgLabel.getBounds().width
					: (sc.getBounds().width > 0 ? sc.getBounds().width : 600);
			int viewH = imgLabel.getBounds().height > 0 ? imgLabel.getBounds().height
					: (sc.getBounds().height > 0 ? sc.getBounds().height : 400);
			double[] bbox = WMSEditor.this.computeCurrentBBOX();

			// While drawing, only the cursor is tracked for the live segment; hover and dragging
			// are off.
			if (activeDrawType != null) {
				currentMouseCursorPt = new Point(e.x, e.y);
				imgLabel.redraw();
				return;
			}

			// 1. Drag Geometry Translation
			if (isDraggingGeometry && selectedGeometryQuery != null && dragStartGeo != null
					&& dragInitialCoords != null) {
				// The offset is measured from the press and applied to the original copy: start
				// (10, 20), cursor at (12, 19) gives (+2, -1), so vertex (5, 5) goes to (7, 4).
				WMSGeometryQuery.GeoCoordinate curGeo = WMSCoordinateTransform.pixelToGeo(e.x, e.y, bbox, viewW,
						viewH);
				double deltaLon = curGeo.getLon() - dragStartGeo.getLon();
				double deltaLat = curGeo.getLat() - dragStartGeo.getLat();

				java.util.List<WMSGeometryQuery.GeoCoordinate> updated = new ArrayList<>();
				for (WMSGeometryQuery.GeoCoordinate orig : dragInitialCoords) {
					updated.add(new WMSGeometryQuery.GeoCoordinate(orig.getLon() + deltaLon, orig.getLat() + deltaLat));
				}
				// Only the in-memory query changes while dragging; mouseUp writes it to the model.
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
				// The coordinate list held by the query is changed in place.
				java.util.List<WMSGeometryQuery.GeoCoordinate> coords = selectedGeometryQuery.getCoordinates();
				// An index past the end, for instance after the shape shrank, moves nothing.
				if (hoveredHandleIndex < coords.size()) {
					coords.set(hoveredHandleIndex, curGeo);
					// A closed polygon ring repeats its first vertex as its last. When handle 0
					// moves, the last vertex follows so the ring stays closed, but only if it
					// originally matched the original first vertex within 1e-6. A closed triangle already has
					// 4 coordinates, hence the size > 3 test.
					if (selectedGeometryQuery.getGeometryType() == WMSGeometryQuery.GeometryType.POLYGON
							&& hoveredHandleIndex == 0 && coords.size() > 3) {
						WMSGeometryQuery.GeoCoordinate last = dragInitialCoords.get(dragInitialCoords.size() - 1);
						WMSGeometryQuery.GeoCoordinate firstOrig = dragInitialCoords.get(0);
						if (Math.abs(last.getLon() - firstOrig.getLon()) < 0.000001
								&& Math.abs(last.getLat() - firstOrig.getLat()) < 0.000001) {
							coords.set(coords.size() - 1,
									new WMSGeometryQuery.GeoCoordinate(curGeo.getLon(), curGeo.getLat()));
						}
					}
				}
				updateStatusBar(String.format(Locale.US, "Resizing [%s] handle #%d -> (%.4f, %.4f)",
						selectedGeometryQuery.getName(), hoveredHandleIndex + 1, curGeo.getLon(), curGeo.getLat()));
				imgLabel.redraw();
				return;
			}

			// Live pan only records the offset and repaints; the paint listener shifts the
			// existing image.
			if (isTranslatingMap && dragStartPoint != null) {
				totalDx = e.x - dragStartPoint.x;
				totalDy = e.y - dragStartPoint.y;
				imgLabel.redraw();
				return;
			}

			// Mouse state 3 was set by a Shift or Alt press; the rectangle is normalized so
			// dragging up or left works.
			if (this.visualizationConfig.getMouseState() == 3 && dragStartPoint != null) {
				int x = Math.min(dragStartPoint.x, e.x);
				int y = Math.min(dragStartPoint.y, e.y);
				int w = Math.abs(e.x - dragStartPoint.x);
				int h = Math.abs(e.y - dragStartPoint.y);

				WMSConfigHelper.setSwtBboxSelection(this.visualizationConfig, new Rectangle(x, y, w, h));
				imgLabel.redraw();
				return;
			}

			// Hover: a crosshair over a vertex handle and a move cursor over a body.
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
				// A repaint happens only when the hover actually changes, so plain cursor motion
				// over empty map does not repaint.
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
			// Leaving the label hides the live segment and the hover highlight.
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
			// A meteorology polygon needs 3 vertices and a line needs 2. Example: two clicks then
			// a double-click give 3 vertices and complete either kind.
			if (activeMeteoTemplate != null
					&& inProgressDrawCoords.size() >= (activeMeteoTemplate
							.getGeometryType() == WMSGeometryQuery.GeometryType.POLYGON ? 3 : 2)) {
				WMSGeometryQuery q = activeMeteoTemplate.createGeometryQuery(null, null);
				q.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				q.setLayerName(WMSEditor.this.getPrimaryLayerName());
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

			// Tactical lines and polygons complete at 2 vertices each.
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

			// A transect needs at least two vertices; fewer keeps drawing mode active.
			if (activeDrawType == WMSGeometryQuery.GeometryType.LINESTRING && inProgressDrawCoords.size() >= 2) {
				WMSGeometryQuery transectQuery = new WMSGeometryQuery("Transect_" + (System.currentTimeMillis() % 10000),
						WMSGeometryQuery.GeometryType.LINESTRING, WMSGeometryQuery.WMSQueryType.GET_TRANSECT);
				transectQuery.setCoordinates(new ArrayList<>(inProgressDrawCoords));
				// The drawing's Bézier setting is copied into the new query and then reset for the
				// next drawing.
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
