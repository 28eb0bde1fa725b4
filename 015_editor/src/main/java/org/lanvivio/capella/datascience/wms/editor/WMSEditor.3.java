package org.lanvivio.capella.datascience.wms.editor;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.opengis.wms.LayerType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.ColorPaletteSelectionDialog;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.logging.ConsoleLogAppender;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.MeteorologyMenuBuilder;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployToThreddsAction;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService;
import org.lanvivio.capella.datascience.wms.editor.handlers.EditorCRSComboContribution;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalSymbolMenuBuilder;

public class WMSEditor extends EditorPart implements ILayerTypeProvider, ISelectionProvider, ITabbedPropertySheetPageContributor {

	private ILogger logger = Logger.getLogger(WMSEditor.class);

	private ImageVisualizationConfig imageVisualizationConfig;
	private File editorFile;
	private IFile workspaceFile;
	private boolean isDirty = false;
	private Label imgLabel;
	private double zoomLevel = 1.0;
	private double panOffsetX = 0.0;
	private double panOffsetY = 0.0;
	// Base geographic extent
	private Double baseMinX = null;
	private Double baseMinY = null;
	private Double baseMaxX = null;
	private Double baseMaxY = null;
	// Pending translation
	private int pendingTranslateDx = 0; // pixels accumulated in current base image
	private int pendingTranslateDy = 0; // pixels accumulated in current base image
	/**
	 * Iterators work on a snapshot, so the list can be changed while someone is iterating over it.
	 */
	private List<WMSGeometryQuery> geometryQueries = new CopyOnWriteArrayList<>();

	// Debounced rebuild of the map image
	private Runnable debouncedBuildImageRunnable = new Runnable() {
		@Override
		public void run() {
			// The timer fires later on the UI thread, and by then the editor may have been closed.
			// The check skips the rebuild once either widget is disposed.
			if (sc != null && !sc.isDisposed() && imgLabel != null && !imgLabel.isDisposed()) {
				buildImage();
			}
		}
	};

	private final Adapter modelNotificationListener = new AdapterImpl() {
		@Override
		public void notifyChanged(Notification msg) {
			// Touch notifications report a set that did not change a value, so no resync is
			// needed.
			if (msg.isTouch())
				return;

			// Only geometry query items are synced. Notifications from any other notifier are
			// dropped.
			if (msg.getNotifier() instanceof GeometryQueryItem) {
				syncFromGeometryQueryItem((GeometryQueryItem) msg.getNotifier());
			}
		}
	};

	public void createToolbarActions(IToolBarManager mgr) {
		// A null manager gets no actions at all.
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
				// This calls buildImage directly, bypassing the debounce and any rebuild still
				// pending.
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
				// The reset rebuilds at once instead of through the debounce.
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
				// The dialog starts on "Spectral" when there is no configuration or no palette
				// set.
				String initialPalette = (imageVisualizationConfig != null && imageVisualizationConfig.getPaletteId() != null) ? imageVisualizationConfig.getPaletteId() : "Spectral";
				ColorPaletteSelectionDialog dlg = new ColorPaletteSelectionDialog(Display.getDefault().getActiveShell(), 0, initialPalette);
				if (dlg.open() == org.eclipse.jface.window.Window.OK) {
					Object[] res = dlg.getResult();
					// Only a single String result is used. Anything else leaves the palette
					// unchanged.
					if (res != null && res.length == 1 && res[0] instanceof String) {
						String palette = (String) res[0];
						// Without a configuration the chosen palette is dropped, and the editor is
						// not marked dirty.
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
		mgr.add(TacticalSymbolMenuBuilder.createAAP6ContributionItem(tacticalListener));
		
		// MILSTD2525 submenu contribution
		mgr.add(TacticalSymbolMenuBuilder.createMILSTD2525ContributionItem(tacticalListener));
		
		// Meteorology Features Menu
		mgr.add(MeteorologyMenuBuilder.createMeteorologySeparator());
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
		// A null item reports full opacity (0), with no exception.
		if (item == null)
			return 0;
		return item.getTransparency();
	}

	public void setLayerTransparency(LayerSelectionItem item, int transparency) {
		if (item != null) {
			// The value is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
			item.setTransparency(Math.max(0, Math.min(100, transparency)));
		}
	}

	public WMSEditor() {
		logger.addLogAppender(ConsoleLogAppender.instance);
	}

	/**
	 * Schedule a rebuild of the map image after the given delay, cancelling any
	 * rebuild that is still pending.
	 */
	public void scheduleDebouncedBuildImage(int delayMs) {
		if (imgLabel == null || imgLabel.isDisposed()) {
			return;
		}
		Display disp = imgLabel.getDisplay();
		if (disp == null || disp.isDisposed())
			return;

		// Cancels any run of the same Runnable still waiting on the timer. The debounce works only
		// because every schedule reuses this one instance.
		disp.timerExec(-1, debouncedBuildImageRunnable);

		// Schedule new build after a short delay
		int delay = delayMs;
		
		// Delays under 10 ms are raised to 10, so a zero or negative delay still goes through the
		// timer and is never run at once.
		disp.timerExec(Math.max(10, delay), debouncedBuildImageRunnable);
	}

	public void resetZoomAndPan() {
		// The base extent is set back to null along with zoom and pan, so the next build works it
		// out afresh. Only the pan offsets are written back to the configuration, and the editor
		// is not marked dirty.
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
		zoomLevel *= 1.25;
		// With a 200 ms debounce, several quick clicks lead to only one rebuild at the final zoom.
		scheduleDebouncedBuildImage(200);
	}

	public void zoomOut() {
		// Zoom-out stops at 0.05, while zoom-in has no upper limit. Example: 1.0 becomes 0.8, then
		// 0.64. Zooming in from 1.0 gives 1.25, then 1.5625.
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
		// These setters store the value only. They neither clamp it nor schedule a rebuild.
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
		// Returns null when no configuration has been set.
		if (imageVisualizationConfig != null) {
			return imageVisualizationConfig.getLayerType();
		}
		return null;
	}

	/**
	 * Mark the editor as dirty and notify Eclipse
	 */
	public void markDirty(boolean dirty) {
		// The property change fires only when the flag actually flips, so repeated calls with the
		// same value send no events.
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
		// Site and input are set before anything else, since the rest of init and later getSite()
		// calls depend on them.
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
				// The error is logged and then rethrown, so the editor does not open on a
				// configuration it could not read.
				logger.error("Failed to load WMS configuration from file: " + editorFile.getName() + " - " + e.getMessage());
				throw new PartInitException("Failed to load WMS configuration from file: " + editorFile.getName(), e);
			}
		}

		// If configuration could not be loaded, create a default one
		if (imageVisualizationConfig != null) {
			// Initialize pan from configuration
			this.panOffsetX = imageVisualizationConfig.getPanOffsetX();
			this.panOffsetY = imageVisualizationConfig.getPanOffsetY();

			// Synchronize geometry query cache from configuration model
			geometryQueries.clear();
			if (imageVisualizationConfig.getGeometryQueries() != null) {
				for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
					// Checking first keeps the listener on each item only once. A second copy
					// would run the sync twice per change.
					if (!item.eAdapters().contains(modelNotificationListener)) {
						item.eAdapters().add(modelNotificationListener);
					}
					// Items that yield no query are left out of the cache but still keep the
					// listener.
					WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
					if (q != null) {
						geometryQueries.add(q);
					}
				}
			}

			// Auto-restore geometries from deployed NetCDF dataset if drawing list is empty
			if (geometryQueries.isEmpty()) {
				try {
					int restored = WMSConfigDeploymentService.getInstance().restoreGeometries(imageVisualizationConfig, editorFile);
					if (restored > 0) {
						// This walks every item in the configuration, both restored ones and any
						// that failed conversion above.
						for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
							if (!item.eAdapters().contains(modelNotificationListener)) {
								item.eAdapters().add(modelNotificationListener);
							}
							WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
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
			// Reached only when there is no backing file, the file does not exist, or the input is
			// neither a file nor a path input. A failed load throws above and never gets here.
			imageVisualizationConfig.setName(input.getName());
		}

		// Reset the bbox selection and register this editor as selection provider
		// to support context menus
		WMSConfigHelper.setSwtBboxSelection(imageVisualizationConfig, new Rectangle(0, 0, 0, 0));
		// The editor registers itself as the selection provider before publishing the
		// configuration as the first selection.
		site.setSelectionProvider(this);
		setSelection(new StructuredSelection(this.imageVisualizationConfig));
	}


}
