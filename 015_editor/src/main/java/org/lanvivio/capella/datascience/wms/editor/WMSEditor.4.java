package org.lanvivio.capella.datascience.wms.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.DatascienceActivityManager;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.netcdf.ui.wms.geometry.WMSGeometryOverlayPainter;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryHitTest;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;

/**
 * Editor that shows a WMS map image in a scrolled label and lets the user pan, draw, select and
 * edit geometry queries as overlays on top of it. It also serves as the selection provider and
 * tabbed-property contributor for the part.
 */
public class WMSEditor extends EditorPart implements ILayerTypeProvider, ISelectionProvider, ITabbedPropertySheetPageContributor {

	private ImageVisualizationConfig imageVisualizationConfig;
	private ScrolledComposite sc;
	private Label imgLabel;

	/**
	 * Pan state: totalDx/totalDy count only while isTranslatingMap is true, and the pending
	 * offsets are added on top of them; the paint listener shifts the cached image by their sum.
	 */
	private boolean isTranslatingMap = false;
 private int totalDx = 0;
 private int totalDy = 0;
	private int pendingTranslateDx = 0;
	private int pendingTranslateDy = 0;

	/**
	 * Copy-on-write so the painter and hit test can iterate while menu and key handlers add or
	 * remove queries; each iterator sees a snapshot and never throws
	 * ConcurrentModificationException.
	 */
	private List<WMSGeometryQuery> geometryQueries = new CopyOnWriteArrayList<>();
 private WMSGeometryQuery.GeometryType activeDrawType = null;
 private TacticalSymbolTemplate activeTacticalTemplate = null;
 private MeteorologyFeatureTemplate activeMeteoTemplate = null;
 private List<WMSGeometryQuery.GeoCoordinate> inProgressDrawCoords = new ArrayList<>();
 private Point currentMouseCursorPt = null;
 private boolean isBezierDrawMode = false;
 private WMSGeometryQuery selectedGeometryQuery = null;

 private WMSGeometryQuery hoveredGeometryQuery = null;
	/**
	 * -1 means no handle of the hovered geometry is under the cursor.
	 */
	private int hoveredHandleIndex = -1;
	private boolean isDraggingGeometry = false;
	private boolean isResizingGeometry = false;

	private Color fgColor;
	private Color bgColor;

	private ToolBarManager toolbarManager;
	private TacticalActivityManager.ITacticalActivityListener tacticalActivityListener;
	private DatascienceActivityManager.IDatascienceActivityListener datascienceActivityListener;

	/**
	 * Set while this editor lays itself out, so resize events it causes do not schedule a rebuild.
	 */
	private boolean isUpdatingLayout = false;

 @Override
 public void createPartControl (final Composite parent) {
	Display display = parent.getDisplay ();
	this.fgColor = display.getSystemColor (SWT.COLOR_WHITE);
	this.bgColor = display.getSystemColor (37);

	// Create main wrapper
	Composite container = new Composite (parent, SWT.NONE);
	container.setLayout (GridLayoutFactory.fillDefaults ().spacing (0, 0).margins (0, 0).create ());
	container.setLayoutData (GridDataFactory.fillDefaults ().grab (true, true).create ());

	// Add ToolBar at the top
	toolbarManager = new ToolBarManager (SWT.FLAT | SWT.WRAP | SWT.RIGHT);
	ToolBar toolBar = toolbarManager.createControl (container);
	toolBar.setLayoutData (GridDataFactory.fillDefaults ().grab (true, false).create ());
	
	// Populate ToolBar
	createToolbarActions (toolbarManager);
	// Forced update so items contributed in createToolbarActions become real ToolBar items before
	// the first layout.
	toolbarManager.update (true);

	// Listen to Tactical Activity changes to refresh the toolbar
	tacticalActivityListener = enabled -> {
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

	// Double buffering avoids flicker while the image is repainted on every mouse move during pan
	// and draw.
	sc = new ScrolledComposite (container, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED);
	// Expanding makes the label fill the viewport, so overlays and hit tests use the visible area
	// as their pixel space.
	sc.setExpandHorizontal (true);
	sc.setExpandVertical (true);
	GridDataFactory.fillDefaults ().grab (true, true).applyTo (sc);
	GridLayoutFactory.fillDefaults ().applyTo (sc);

	imgLabel = new Label (sc, SWT.DOUBLE_BUFFERED);
	GridDataFactory.fillDefaults ().grab (true, true).applyTo (imgLabel);
	sc.setContent (imgLabel);

	// Drop targets for locally dragged selections
	int dndOps = DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY;
	Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer () };

	DropTarget dropTargetSc = new DropTarget (sc, dndOps);
	dropTargetSc.setTransfer (transfers);
	dropTargetSc.addDropListener (new DropTargetAdapter () {
	 @Override
	 public void dragEnter (DropTargetEvent event) {
		// Always report copy so the source never removes its elements, whatever modifier keys are
		// held.
		event.detail = DND.DROP_COPY;
	 }

	 @Override
	 public void dragOver (DropTargetEvent event) {
		event.detail = DND.DROP_COPY;
	 }

	 @Override
	 public void drop (DropTargetEvent event) {
		// LocalSelectionTransfer carries the selection in the transfer itself, not in event.data,
		// so it is read from there.
		ISelection selection = LocalSelectionTransfer.getTransfer ().getSelection ();
		if (selection instanceof IStructuredSelection) {
		 handleDropSelection ( (IStructuredSelection) selection);
		}
	 }
	});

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
	imgLabel.addMouseListener (mouseManager);
	imgLabel.addMouseMoveListener (mouseManager);
	imgLabel.addMouseTrackListener (mouseManager);
	imgLabel.addMouseWheelListener (mouseManager);

	// Keyboard listener
	KeyAdapter keyAdapter = new KeyAdapter () {
	 @Override
	 public void keyPressed (KeyEvent e) {
		// Delete and Backspace remove the selected geometry, or the one added last when nothing is
		// selected. With no geometries the key passes through. doit = false stops the key from
		// going further.
		if (e.keyCode == SWT.DEL || e.keyCode == SWT.BS) {
		 if (selectedGeometryQuery != null) {
			removeGeometryQuery (selectedGeometryQuery);
			e.doit = false;
		 } else if (!geometryQueries.isEmpty ()) {
			removeGeometryQuery (geometryQueries.get (geometryQueries.size () - 1));
			e.doit = false;
		 }
		} else if (e.keyCode == SWT.ESC) {
		 // Escape cancels in this order: first an active drawing (with its template and partial
		 // points), then the selection.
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
			setSelectedGeometry ((GeometryQueryItem) null, true);
			updateStatusBar ("Geometry deselected.");
			e.doit = false;
		 }
		} else if (e.character == 'b' || e.character == 'B') {
		 // B toggles smoothing for the drawing in progress, otherwise for a selected line or
		 // polygon only.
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
	// Registered on both controls because keyboard focus can be on either of them.
	imgLabel.addKeyListener (keyAdapter);
	sc.addKeyListener (keyAdapter);

	// Right Click context menu
	imgLabel.addMenuDetectListener (new MenuDetectListener () {
	 @Override
	 public void menuDetected (MenuDetectEvent e) {
		// MenuDetectEvent gives display coordinates; hit testing needs coordinates relative to the
		// label.
		Point pt = imgLabel.toControl (e.x, e.y);
		// Falls back to the scrolled composite size, then to a fixed size, when the label has not
		// been laid out yet.
		int viewW = imgLabel.getBounds ().width > 0 ? imgLabel.getBounds ().width : (sc.getBounds ().width > 0 ? sc.getBounds ().width : 600);
		int viewH = imgLabel.getBounds ().height > 0 ? imgLabel.getBounds ().height : (sc.getBounds ().height > 0 ? sc.getBounds ().height : 400);
		double[] bbox = computeCurrentBBOX ();

		WMSGeometryHitTest.HitResult hit = WMSGeometryHitTest.findHit (geometryQueries, pt.x, pt.y, bbox, viewW, viewH);

		// A new popup is built on every right-click, so the previous one is disposed to keep menus
		// from piling up.
		Menu oldMenu = imgLabel.getMenu ();
		if (oldMenu != null && !oldMenu.isDisposed ()) {
		 oldMenu.dispose ();
		}

		Menu popup = new Menu (imgLabel);

		if (hit != null) {
		 // Clicked on a geometry!
		 WMSGeometryQuery q = hit.getQuery ();
		 // Right-clicking a geometry also selects it, so Delete and B apply to it afterwards.
		 setSelectedGeometry (q, true);
		 // Focus the map so keyboard shortcuts reach it
		 sc.setFocus ();
		 imgLabel.setFocus ();

		 // Smoothing items are offered only for line, polygon and bbox geometries.
		 if (q.getGeometryType () == WMSGeometryQuery.GeometryType.LINESTRING || q.getGeometryType () == WMSGeometryQuery.GeometryType.POLYGON || q.getGeometryType () == WMSGeometryQuery.GeometryType.BBOX) {
			MenuItem bezierItem = new MenuItem (popup, SWT.CHECK);
			bezierItem.setText ("B\u00e9zier Relative Smoothing\tB");
			bezierItem.setSelection (q.isBezierCurveMode ());
			bezierItem.addSelectionListener (new SelectionAdapter () {
			 @Override
			 public void widgetSelected (SelectionEvent ev) {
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
				// Tension is stored as a fraction and edited as a percentage: 0.35 is shown as 35,
				// and 35 is stored back as 0.35. The validator returns null to accept and a
				// message to reject.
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
				 // The validator only enables OK for an integer between 0 and 100, so parsing the
				 // trimmed value here matches what it accepted.
				 int val = Integer.parseInt (dlg.getValue ().trim ());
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
			 // Starts from the current label, or the name when no label is set. Setting a label
			 // also turns it on.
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
			 // The dialog opens on the current colour; open() returns null on cancel and the
			 // geometry is left unchanged.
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
			 clearGeometryQueries ();
			}
		 });

		} else {
		 // No geometry hit. Right-click on empty map means add Geometry options!
		 MenuItem pointItem = new MenuItem (popup, SWT.PUSH);
		 // Empty-map menu: offers the ways to create a geometry, plus clearing all geometries and
		 // resetting the view.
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
			 isBezierDrawMode = false;
			 startDrawTransect ();
			}
		 });

		 MenuItem bezierLineItem = new MenuItem (popup, SWT.PUSH);
		 bezierLineItem.setText ("Draw Transect (B\u00e9zier Curve)");
		 bezierLineItem.addSelectionListener (new SelectionAdapter () {
			@Override
			public void widgetSelected (SelectionEvent ev) {
			 // Starts a Bézier transect directly, clearing any partial points and the cursor
			 // preview from an earlier drawing.
			 activeDrawType = WMSGeometryQuery.GeometryType.LINESTRING;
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
			 // The reset only changes view state; buildImage is needed to fetch and show the image
			 // for it.
			 resetZoomAndPan ();
			 buildImage ();
			}
		 });
		}

		// Attach the menu before showing it, so the next right-click finds it through getMenu and
		// disposes it. Location is in display coordinates.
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
	// Routes the workbench Delete command to geometry deletion while this editor is active.
	getEditorSite ().getActionBars ().setGlobalActionHandler (ActionFactory.DELETE.getId (), globalDeleteAction);
	getEditorSite ().getActionBars ().updateActionBars ();

	// Custom overlay and live panning viewport paint listener
	imgLabel.addPaintListener (new PaintListener () {
	 @Override
	 public void paintControl (PaintEvent e) {
		GC gc = e.gc;

		// Offset example: totalDx = 40 while panning and pendingTranslateDx = 10 draws the image
		// 50 px to the right. When panning stops, totalDx is ignored and only the pending offset
		// applies.
		int drawDx = (isTranslatingMap ? totalDx : 0) + pendingTranslateDx;
		int drawDy = (isTranslatingMap ? totalDy : 0) + pendingTranslateDy;

		// While shifted, only the cached image is drawn, with the exposed strip filled with the
		// widget background. Overlays are skipped because their positions follow the unshifted
		// bbox and would sit out of line with the image.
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
		// A zero-size selection is skipped, so a click without a drag draws no rectangle.
		if (sel != null && sel.width > 0 && sel.height > 0) {
		 gc.setForeground (fgColor);
		 gc.setBackground (bgColor);
		 gc.setLineStyle (SWT.LINE_DASH);
		 gc.drawRectangle (sel);
		}

		// 2. Paint geometry overlays via shared painter
		Rectangle bounds = imgLabel.getBounds ();
		// Same size fallback as hit testing, so painted overlays and hits use one pixel space when
		// bounds are known.
		int viewW = bounds.width > 0 ? bounds.width : (sc.getBounds ().width > 0 ? sc.getBounds ().width : 800);
		int viewH = bounds.height > 0 ? bounds.height : (sc.getBounds ().height > 0 ? sc.getBounds ().height : 600);

		WMSGeometryOverlayPainter.paintOverlays (gc, Display.getDefault (), geometryQueries, computeCurrentBBOX (), viewW, viewH, activeDrawType, isBezierDrawMode, inProgressDrawCoords, currentMouseCursorPt, selectedGeometryQuery, hoveredGeometryQuery, hoveredHandleIndex, isDraggingGeometry || isResizingGeometry);
	 }
	});

	sc.addControlListener (new ControlListener () {
	 @Override
	 public void controlResized (ControlEvent e) {
		// Debounced so a stream of resize events during a drag triggers one image rebuild 250 ms
		// after the last one.
		if (!isUpdatingLayout && imgLabel != null && !imgLabel.isDisposed ()) {
		 scheduleDebouncedBuildImage (250);
		}
	 }

	 @Override
	 public void controlMoved (ControlEvent e) {}
	});

	// Initial render, run after all listeners are attached.
	buildImage ();
 }

}
