/*
 * Builds and runs the toolbar for the WMS map editor. The constructor creates every action and
 * contribution item once. setActiveEditor records the current WMSEditor, and each action forwards
 * its click to that editor, doing nothing when no WMSEditor is active. The inherited init calls
 * contributeToToolBar to place the items, then registers two activity listeners. Each listener
 * posts a forced toolbar refresh to the UI thread when its activity state changes. dispose removes
 * both listeners, so init and dispose must be called in pairs.
 */
package org.lanvivio.capella.datascience.wms.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.ColorPaletteSelectionDialog;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.DatascienceActivityManager;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.MeteorologyMenuBuilder;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.wms.editor.handlers.EditorCRSComboContribution;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalSymbolMenuBuilder;

public class WMSEditorActionBarContributor extends EditorActionBarContributor {
	/**
	 * Bundle from which most toolbar icons are loaded; each relative icon path below is looked up
	 * inside this bundle.
	 */
	private static final String NETCDF_UI_PLUGIN = "org.lanvivio.capella.datascience.netcdf.ui"; //$NON-NLS-1$

	/**
	 * Target of every action, read at click time rather than captured at creation, so one set of
	 * actions serves whichever WMSEditor is active; null when the active editor is any other kind.
	 */
	private WMSEditor activeEditor;
	
	// Actions for the toolbar
	private Action openServersAction;
	private Action refreshAction;
	private Action zoomInAction;
	private Action zoomOutAction;
	private Action resetPlotAction;
	private Action selectPaletteAction;

	// Spatial query actions
	private Action addGeometryAction;
	private Action drawTransectAction;
	private Action dropProbeAction;
	private Action executeQueriesAction;
	private Action clearGeometriesAction;
	private Action deleteGeometryAction;
	private Action fgColorAction;
	private Action bgColorAction;
	private Action toggleLabelAction;
	private Action editLabelAction;

	// Tactical symbol and meteorology contributions
	private Separator tacticalSeparator;
	private IContributionItem aap6ContributionItem;
	private IContributionItem milStd2525ContributionItem;
	private Separator meteoSeparator;
	private IContributionItem meteoContributionItem;

	// Configure/setup actions
	private Action configureServersAction;
	private Action deployToThreddsAction;

	/**
	 * Created in init and removed in dispose; the null checks in init keep a repeated init from
	 * registering the same kind of listener twice.
	 */
	private TacticalActivityManager.ITacticalActivityListener tacticalActivityListener;
	private DatascienceActivityManager.IDatascienceActivityListener datascienceActivityListener;

	/**
	 * Actions must exist before init runs, because the inherited init calls contributeToToolBar,
	 * which adds these fields to the toolbar manager.
	 */
	public WMSEditorActionBarContributor() {
		createActions();
	}

	/**
	 * Every run body checks activeEditor for null before forwarding, so a click while a different
	 * editor type is active has no effect.
	 */
	private void createActions() {

		// Open WMS Servers View Action
		ImageDescriptor openServersDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/wms_servers.png"); //$NON-NLS-1$
		openServersAction = new Action("WMS Servers View", openServersDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.openServersView();
				}
			}
		};
		openServersAction.setToolTipText("Open WMS Servers View to discover and add layers"); //$NON-NLS-1$

		// Refresh Map Action
		ImageDescriptor refreshDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/reload.png"); //$NON-NLS-1$
		refreshAction = new Action("Refresh Map", refreshDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.buildImage();
				}
			}
		};
		refreshAction.setToolTipText("Refresh map layers from WMS servers"); //$NON-NLS-1$

		// Zoom In Action
		ImageDescriptor zoomInDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/zoom-in.png"); //$NON-NLS-1$
		zoomInAction = new Action("Zoom In", zoomInDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.zoomIn();
				}
			}
		};
		zoomInAction.setToolTipText("Zoom In"); //$NON-NLS-1$

		// Zoom Out Action
		ImageDescriptor zoomOutDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/zoom-out.png"); //$NON-NLS-1$
		zoomOutAction = new Action("Zoom Out", zoomOutDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.zoomOut();
				}
			}
		};
		zoomOutAction.setToolTipText("Zoom Out"); //$NON-NLS-1$

		// Reset Plot Settings Action
		ImageDescriptor resetDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/reset-plot.png"); //$NON-NLS-1$
		resetPlotAction = new Action("Reset Plot Settings", resetDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				// The view is reset first and only then rebuilt, so the new image is drawn at full
				// extent rather than with the old zoom and pan.
				if (activeEditor != null) {
					activeEditor.resetZoomAndPan();
					activeEditor.buildImage();
				}
			}
		};
		resetPlotAction.setToolTipText("Reset Zoom and Pan to Full Extent"); //$NON-NLS-1$

		// Select Color Palette Action
		ImageDescriptor paletteDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/color-circle.png"); //$NON-NLS-1$
		selectPaletteAction = new Action("Select Color Palette", paletteDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					// Preselected palette when the editor has no visualization config or that
					// config has no palette id; otherwise the editor's current palette is
					// preselected.
					String initialPalette = "Spectral"; //$NON-NLS-1$
					if (activeEditor.getImageVisualizationConfig() != null &&
							activeEditor.getImageVisualizationConfig().getPaletteId() != null) {
						initialPalette = activeEditor.getImageVisualizationConfig().getPaletteId();
					}
					
					ColorPaletteSelectionDialog dlg = new ColorPaletteSelectionDialog(
							Display.getDefault().getActiveShell(), SWT.NONE, initialPalette);

					// Only an OK result holding exactly one String is applied; cancel, a null or
					// empty result, or more than one entry leaves the palette unchanged.
					if (dlg.open() == Dialog.OK) {
						Object[] res = dlg.getResult();
						if (res != null && res.length == 1 && res[0] instanceof String) {
							String palette = (String) res[0];
							// If the editor has no config, the choice is dropped; otherwise, for
							// example, picking a palette id other than "Spectral" stores that id,
							// marks the editor dirty and rebuilds the image with it.
							if (activeEditor.getImageVisualizationConfig() != null) {
								activeEditor.getImageVisualizationConfig().setPaletteId(palette);
								activeEditor.markDirty(true);
								activeEditor.buildImage();
							}
						}
					}
				}
			}
		};
		selectPaletteAction.setToolTipText("Select Color Palette"); //$NON-NLS-1$

		// Add Geometry Action
		ImageDescriptor addGeomDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/add_geometry.png"); //$NON-NLS-1$
		addGeometryAction = new Action("Add Geometry Query...", addGeomDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.openAddGeometryQueryDialog();
				}
			}
		};
		addGeometryAction.setToolTipText("Add a spatial geometry query (Point, Linestring Transect, Polygon ROI) via WKT or dialog"); //$NON-NLS-1$

		// Draw Transect Action
		ImageDescriptor transectDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/draw_transect.png"); //$NON-NLS-1$
		drawTransectAction = new Action("Draw Transect", transectDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.startDrawTransect();
				}
			}
		};
		drawTransectAction.setToolTipText("Interactively draw a transect linestring on the map"); //$NON-NLS-1$

		// Drop Point Probe Action
		ImageDescriptor probeDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/point_probe.png"); //$NON-NLS-1$
		dropProbeAction = new Action("Drop Point Probe", probeDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.startDropProbe();
				}
			}
		};
		dropProbeAction.setToolTipText("Drop a point probe on the map for timeseries or vertical profile queries"); //$NON-NLS-1$

		// Execute Geometry Queries Action
		ImageDescriptor executeDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/execute_queries.png"); //$NON-NLS-1$
		executeQueriesAction = new Action("Execute Geometry Queries", executeDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.executeGeometryQueries();
				}
			}
		};
		executeQueriesAction.setToolTipText("Execute all defined geometry queries against active WMS server"); //$NON-NLS-1$

		// Clear Geometries Action
		ImageDescriptor clearDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/clear_geometries.png"); //$NON-NLS-1$
		clearGeometriesAction = new Action("Clear Geometries", clearDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.clearGeometryQueries();
				}
			}
		};
		clearGeometriesAction.setToolTipText("Clear all geometry overlays from the map"); //$NON-NLS-1$

		// Delete Selected Geometry Action
		deleteGeometryAction = new Action("Delete Selected Geometry", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.deleteSelectedGeometry();
				}
			}
		};
		deleteGeometryAction.setToolTipText("Delete the selected geometry from the map (or press Delete/Backspace)"); //$NON-NLS-1$

		// Set Foreground Color Action
		fgColorAction = new Action("Set Foreground Color...", AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN, "icons/color-circle.png")) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.openForegroundColorDialog();
				}
			}
		};
		fgColorAction.setToolTipText("Set foreground/stroke color of selected geometry"); //$NON-NLS-1$

		// Set Background Color Action
		bgColorAction = new Action("Set Background Color...", AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN, "icons/color-circle.png")) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.openBackgroundColorDialog();
				}
			}
		};
		bgColorAction.setToolTipText("Set background/fill color of selected geometry"); //$NON-NLS-1$

		// Toggle Label Visibility Action
		toggleLabelAction = new Action("Toggle Label Visibility", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_DEF_VIEW)) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.toggleSelectedGeometryLabel();
				}
			}
		};
		toggleLabelAction.setToolTipText("Toggle visibility of geometry label on map overlay (default hidden)"); //$NON-NLS-1$

		// Edit Geometry Label Action
		editLabelAction = new Action("Set Geometry Label...", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_PASTE)) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.openEditLabelDialog();
				}
			}
		};
		editLabelAction.setToolTipText("Set custom label for selected geometry"); //$NON-NLS-1$

		// Listener forwarding tactical symbol selections to the active editor
		TacticalSymbolMenuBuilder.ITacticalSymbolSelectionListener tacticalListener = new TacticalSymbolMenuBuilder.ITacticalSymbolSelectionListener() {
			@Override
			public void onSelectTemplate(TacticalSymbolTemplate template) {
				if (activeEditor != null) {
					activeEditor.startDrawTacticalSymbol(template);
				}
			}
			@Override
			public void onOpenSymbolDialog(TacticalSymbolTemplate.Standard standard) {
				if (activeEditor != null) {
					activeEditor.openTacticalSymbolDialog(standard);
				}
			}
		};

		// Tactical operations drawing icons in the main editor toolbar
		tacticalSeparator = TacticalSymbolMenuBuilder.createTacticalSeparator();
		aap6ContributionItem = TacticalSymbolMenuBuilder.createAAP6ContributionItem(tacticalListener);
		milStd2525ContributionItem = TacticalSymbolMenuBuilder.createMILSTD2525ContributionItem(tacticalListener);

		// Meteorology operations drawing icons in the main editor toolbar
		MeteorologyMenuBuilder.IMeteorologySelectionListener meteoListener = new MeteorologyMenuBuilder.IMeteorologySelectionListener() {
			@Override
			public void onSelectTemplate(MeteorologyFeatureTemplate template) {
				if (activeEditor != null) {
					activeEditor.startDrawMeteorologyFeature(template);
				}
			}
		};
		meteoSeparator = MeteorologyMenuBuilder.createMeteorologySeparator();
		meteoContributionItem = MeteorologyMenuBuilder.createMeteorologyContributionItem(meteoListener);

		// Configure WMS Servers Action
		ImageDescriptor configServersDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/preferences.png"); //$NON-NLS-1$
		configureServersAction = new Action("Configure WMS Servers...", configServersDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.openServersPreferences();
				}
			}
		};
		configureServersAction.setToolTipText("Open WMS Servers preferences to manage server URLs and details"); //$NON-NLS-1$

		// Deploy to THREDDS Action
		ImageDescriptor deployDesc = AbstractUIPlugin.imageDescriptorFromPlugin(NETCDF_UI_PLUGIN,
				"icons/deploy_thredds.png"); //$NON-NLS-1$
		deployToThreddsAction = new Action("Deploy to THREDDS...", deployDesc) { //$NON-NLS-1$
			@Override
			public void run() {
				if (activeEditor != null) {
					activeEditor.deployToThredds();
				}
			}
		};
		deployToThreddsAction.setToolTipText("Deploy geometries and layers to THREDDS server as compliant WMS resources"); //$NON-NLS-1$
	}

	@Override
	public void init(IActionBars bars) {
		// super.init fills the toolbar through contributeToToolBar before either listener is
		// registered.
		super.init(bars);
		if (tacticalActivityListener == null) {
			// The enabled flag is ignored, and any change triggers a full refresh. asyncExec runs
			// the refresh on the UI thread whatever thread notifies the listener. The display
			// comes from the active editor's shell, or from the default display when no WMSEditor
			// is active.
			tacticalActivityListener = enabled -> {
				IWorkbenchPartSite site = activeEditor != null ? activeEditor.getSite() : null;
				Display display = (site != null) 
						? site.getShell().getDisplay() 
						: Display.getDefault();
				// No refresh is posted once the display is disposed, since asyncExec cannot run on
				// a disposed display.
				if (display != null && !display.isDisposed()) {
					display.asyncExec(() -> {
						// Action bars and the toolbar manager are re-read and null-checked when
						// the runnable runs, because it executes later and the contributor may
						// have changed state by then; update(true) forces every item to refresh.
						IActionBars actionBars = getActionBars();
						if (actionBars != null && actionBars.getToolBarManager() != null) {
							actionBars.getToolBarManager().update(true);
						}
					});
				}
			};
			TacticalActivityManager.addTacticalActivityListener(tacticalActivityListener);
		}
		if (datascienceActivityListener == null) {
			// Same toolbar refresh as the tactical listener, triggered by changes in the data
			// science activity instead.
			datascienceActivityListener = enabled -> {
				IWorkbenchPartSite site = activeEditor != null ? activeEditor.getSite() : null;
				Display display = (site != null) 
						? site.getShell().getDisplay() 
						: Display.getDefault();
				if (display != null && !display.isDisposed()) {
					display.asyncExec(() -> {
						IActionBars actionBars = getActionBars();
						if (actionBars != null && actionBars.getToolBarManager() != null) {
							actionBars.getToolBarManager().update(true);
						}
					});
				}
			};
			DatascienceActivityManager.addDatascienceActivityListener(datascienceActivityListener);
		}
	}

	@Override
	public void dispose() {
		// Each listener is removed and nulled before super.dispose, so a later init on this
		// instance would register fresh listeners rather than skip them.
		if (tacticalActivityListener != null) {
			TacticalActivityManager.removeTacticalActivityListener(tacticalActivityListener);
			tacticalActivityListener = null;
		}
		if (datascienceActivityListener != null) {
			DatascienceActivityManager.removeDatascienceActivityListener(datascienceActivityListener);
			datascienceActivityListener = null;
		}
		super.dispose();
	}

	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		// Any target that is not a WMSEditor, including null, clears activeEditor, so the actions
		// cannot reach an editor that is no longer active.
		super.setActiveEditor(targetEditor);
		if (targetEditor instanceof WMSEditor) {
			activeEditor = (WMSEditor) targetEditor;
		} else {
			activeEditor = null;
		}
	}

	@Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		// Items appear in insertion order. First come server access and refresh, then the CRS
		// combo and view controls, then geometry query and styling actions. The tactical group,
		// the meteorology group and the setup actions follow, with a separator before each group.
		super.contributeToToolBar(toolBarManager);
		
		toolBarManager.add(openServersAction);
		toolBarManager.add(refreshAction);
		toolBarManager.add(new Separator());
		// A new CRS combo is created on each call, unlike the actions, which are the single
		// instances built in the constructor.
		toolBarManager.add(new EditorCRSComboContribution());
		toolBarManager.add(zoomInAction);
		toolBarManager.add(zoomOutAction);
		toolBarManager.add(resetPlotAction);
		toolBarManager.add(selectPaletteAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(addGeometryAction);
		toolBarManager.add(drawTransectAction);
		toolBarManager.add(dropProbeAction);
		toolBarManager.add(executeQueriesAction);
		toolBarManager.add(clearGeometriesAction);
		toolBarManager.add(deleteGeometryAction);
		toolBarManager.add(fgColorAction);
		toolBarManager.add(bgColorAction);
		toolBarManager.add(toggleLabelAction);
		toolBarManager.add(editLabelAction);
		// These separators come from the builders rather than being created inline like the
		// others.
		toolBarManager.add(tacticalSeparator);
		toolBarManager.add(aap6ContributionItem);
		toolBarManager.add(milStd2525ContributionItem);
		
		toolBarManager.add(meteoSeparator);
		toolBarManager.add(meteoContributionItem);
		
		toolBarManager.add(new Separator());
		// Setup actions go last, after a separator; like every other action, they do nothing
		// unless a WMSEditor is active.
		toolBarManager.add(configureServersAction);
		toolBarManager.add(deployToThreddsAction);
	}
}
