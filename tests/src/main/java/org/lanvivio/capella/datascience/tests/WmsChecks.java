/*
 * Drives the WMS map features through the running workbench as a user would, and records each
 * outcome with UiChecks.check. run creates and opens a project, then calls the steps in a fixed
 * order because later steps use what earlier ones leave behind: serversView sets the servers and
 * map fields, files() writes the "created" file that editor() opens, and legend() uses the
 * "thredds-check" project's servers.thredds file. Helpers reach private widgets by reflection,
 * send synthetic SWT events, and answer dialogs through a display filter on SWT.Show that is
 * active only while a step runs. Waiting runs the event loop through UiChecks.waitMillis, so
 * rendering and asynchronous work go on meanwhile.
 */
package org.lanvivio.capella.datascience.tests;

import static org.lanvivio.capella.datascience.tests.UiChecks.waitMillis;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.presentation.threddsEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.views.properties.PropertySheet;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.DatascienceActivityManager;
import org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServerPreferences;
import org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSLegendView;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSCoordinateTransform;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.wms.editor.WMSEditor;
import org.lanvivio.capella.datascience.wms.editor.outline.WMSEditorContentOutlinePage;
import org.lanvivio.capella.datascience.wms.gov.tactical.AAP6SymbolCatalog;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.perspective.WMSTacticalPerspective;

import net.opengis.wms.LayerType;
import net.opengis.wms.OnlineResourceType;
import net.opengis.wms.WMSCapabilitiesType;

/**
 * The WMS map jobs, as a user runs them against the stand-ins that check.sh starts (the WMS of
 * -Dwms.server.url in place of the public servers; the THREDDS servers that ServerChecks started): the
 * server list and its test, the servers view, the map view and its tools, .wmsconfig files and their
 * editor, deployment to THREDDS and restoration. Dialogs are answered as they open.
 */
class WmsChecks {
	/**
	 * Prefix of the map's command ids; each call appends a suffix such as "ZoomIn" and runs the
	 * result through the handler service.
	 */
	private static final String COMMANDS = "org.lanvivio.capella.datascience.netcdf.ui.wms.commands.";
	/**
	 * Name of the project that run creates; runNamed and importFile also type it into dialogs as
	 * the target folder or project.
	 */
	private static final String PROJECT = "wms-check";

	private final UiChecks checks;
	private final IWorkbenchPage page;
	private final String wms = System.getProperty("wms.server.url", "http://127.0.0.1:8080/wms");
	/**
	 * Read when the instance is built, so a WmsChecks can only be made while the workbench is
	 * running.
	 */
	private final IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
	/**
	 * Set by run. The steps export, import and create .wmsconfig files in this project, and find
	 * looks for them there.
	 */
	private IProject project;
	/**
	 * Set by serversView. mapView, files and savedConfigurations read it, so serversView must run
	 * before them.
	 */
	private WMSServersView servers;
	/**
	 * Set by serversView. symbols assigns it again after each perspective switch, so later steps
	 * use the view instance that showView returns in the current perspective.
	 */
	private WMSView map;

	WmsChecks(UiChecks checks, IWorkbenchPage page) {
		this.checks = checks;
		this.page = page;
	}

	void run() throws Exception {
		// Recorded so that the page returns to this perspective once every step has run.
		String before = page.getPerspective().getId();
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		// IProject.create fails when the workspace already holds a project of this name, so run
		// expects a workspace without it.
		project.create(null);
		project.open(null);
		perspectives();
		preferences();
		serversView();
		mapView();
		geometries();
		queryFormat();
		symbols();
		files();
		savedConfigurations();
		editor();
		legend(); // last: a layer selected in the navigator is drawn alone on the map
		// Editors are closed before the perspective switch, without saving.
		page.closeAllEditors(false);
		// back to the perspective of before, the two others closed (Window > Close Perspective), so that
		// their views are disposed when hidden there
		perspective(before);
		// Each perspective is closed with saveParts and closePage both false, so the page itself
		// stays open.
		for (String id : new String[] { "org.lanvivio.capella.datascience.netcdf.ui.perspectives.DatascienceMainPerspective", WMSTacticalPerspective.ID }) {
			page.closePerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id), false, false);
		}
	}

	/** The Datascience and tactical activities follow their perspectives. */
	private void perspectives() {
		// The activity state is sampled inside each perspective. Afterwards the check also
		// requires both activities to be off once the starting perspective is back.
		String before = page.getPerspective().getId();
		perspective("org.lanvivio.capella.datascience.netcdf.ui.perspectives.DatascienceMainPerspective");
		boolean datascience = DatascienceActivityManager.isDatascienceActivityEnabled() && !TacticalActivityManager.isTacticalActivityEnabled();
		perspective(WMSTacticalPerspective.ID);
		// In the tactical perspective, the manager's flag must agree with the workbench's own set
		// of enabled activity ids.
		boolean tactical = TacticalActivityManager.isTacticalActivityEnabled() && !DatascienceActivityManager.isDatascienceActivityEnabled()
				&& PlatformUI.getWorkbench().getActivitySupport().getActivityManager().getEnabledActivityIds().contains(TacticalActivityManager.TACTICAL_ACTIVITY_ID);
		perspective(before);
		checks.check("Activities: Datascience and tactical follow their perspectives", datascience && tactical
				&& !TacticalActivityManager.isTacticalActivityEnabled() && !DatascienceActivityManager.isDatascienceActivityEnabled());
	}

	private void perspective(String id) {
		// The 200 ms pause lets perspective-change listeners run before the caller reads any
		// state.
		page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id));
		pause(200);
	}

	/**
	 * Preferences > WMS Servers (the page in a shell of its own: ThreddsChecks closes the dialogs it
	 * sees): add a server, test it and one that is down, keep it.
	 */
	private void preferences() {
		// The page is hosted in a plain child shell of the workbench window instead of the
		// Preferences dialog, so its buttons can be reached directly.
		Shell shell = new Shell(page.getWorkbenchWindow().getShell());
		shell.setLayout(new FillLayout());
		WMSServersPreferencePage preferences = new WMSServersPreferencePage();
		preferences.init(PlatformUI.getWorkbench());
		preferences.createControl(shell);
		shell.open();
		// The Add dialog takes the name in its first Text and the URL in its second. Port 1 on
		// localhost is expected to refuse, which gives a server that is down.
		List<String> said = answer(() -> push(shell, "Add..."), d -> {
			List<Text> texts = UiChecks.find(d, Text.class);
			texts.get(0).setText("Down server");
			texts.get(1).setText("http://127.0.0.1:1/wms");
			ok(d);
		});
		Table table = UiChecks.find(shell, Table.class).get(0);
		// The server just added is taken to be the table's last row.
		int down = table.getItemCount() - 1;
		said.addAll(test(shell, table, down));
		said.addAll(test(shell, table, 0));
		// Read before performOk, while the table still shows the unsaved list.
		boolean added = table.getItem(down).getText(0).equals("Down server");
		// performOk stores the list, and the check then reads it back through
		// WMSServerPreferences.INSTANCE.
		preferences.performOk();
		shell.dispose();
		// Either of two error texts is accepted for the down server, whichever the page shows.
		checks.check("Preferences: add a WMS server, test the connection (a server that is down, the stand-in)", added
				&& said.stream().anyMatch(s -> s.contains("Error testing connection to http://127.0.0.1:1/wms") || s.contains("Unable to retrieve"))
				&& said.stream().anyMatch(s -> s.contains("Service Title: THREDDS stand-in WMS"))
				&& WMSServerPreferences.INSTANCE.getServers().stream().anyMatch(s -> s.getName().equals("Down server")));
	}

	private List<String> test(Shell shell, Table table, int row) {
		// Table.setSelection sends no Selection event, so the event is sent by hand for the page
		// to see the chosen row.
		table.setSelection(row);
		table.notifyListeners(SWT.Selection, new Event());
		return answer(() -> {
			push(shell, "Test Connection...");
			// The 3 s pause stays inside the step, so the dialog filter is still installed when
			// the result dialog of the connection test opens.
			pause(3000);
		}, this::ok);
	}

	/** The servers view: the stand-in's layers, their details; add one to the map, one as background. */
	private void serversView() throws Exception {
		servers = (WMSServersView) page.showView(WMSServersView.ID);
		// The tree is a private field of the view, read by reflection. A renamed field makes
		// field() throw.
		TreeViewer tree = (TreeViewer) field(servers, "layerTreeViewer");
		boolean loaded = waitFor(() -> layer(tree, "sst.nc/sst") != null, 20);
		pause(2000); // the list of servers read again once the view is up
		checks.check("Servers view: the layers of the stand-in WMS", loaded && layer(tree, "basemap") != null);
		map = (WMSView) page.showView(WMSView.ID);
		// The servers view is activated again so that the tree selection below goes through it
		// with the map view already open. The check then expects that one selection alone shows
		// the layer on the map.
		page.activate(servers);
		select(tree, "ocean/temperature.nc/temp");
		checks.check("Servers view: a selected layer's details, the layer shown on the map", "ocean/temperature.nc/temp".equals(((Label) field(servers, "layerNameLabel")).getText())
				&& map.getImageVisualizationConfig().getLayerSelectionItems().size() == 1);
		IContributionManager toolbar = servers.getViewSite().getActionBars().getToolBarManager();
		run(toolbar, "Add to WMS Map Viewer");
		List<LayerSelectionItem> items = map.getImageVisualizationConfig().getLayerSelectionItems();
		// The second action's result is checked through this same items reference, without calling
		// the getter again.
		boolean added = items.size() == 2 && !items.get(1).isBackground();
		run(toolbar, "Add as Background Layer");
		checks.check("Servers view: add the layer to the map, and as background", added && items.size() == 3 && items.get(2).isBackground()
				&& "ocean/temperature.nc/temp".equals(items.get(2).getLayerName()));
	}

	/** The map: a layer dragged onto it, the render, navigation, CRS, style, palette, outline, legend. */
	private void mapView() throws Exception {
		page.activate(map);
		TreeViewer tree = (TreeViewer) field(servers, "layerTreeViewer");
		int before = map.getImageVisualizationConfig().getLayerSelectionItems().size();
		// The drag source is bypassed: the layer is put straight into LocalSelectionTransfer.
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(layer(tree, "basemap")));
		Label label = (Label) field(map, "imgLabel");
		DropTarget target = (DropTarget) label.getData(DND.DROP_TARGET_KEY);
		for (DropTargetListener listener : target.getDropListeners()) {
			// Each drop listener is called with a null event, so the only thing a listener can use
			// is what it reads from LocalSelectionTransfer.
			listener.drop(null);
		}
		checks.check("Map: drop a layer from the servers view onto the map", map.getImageVisualizationConfig().getLayerSelectionItems().size() == before + 1);
		// CRS:84 gives a longitude/latitude box for the bbox comparisons and pixel() conversions
		// that follow.
		map.getImageVisualizationConfig().setCrs("CRS:84");
		map.buildImage();
		// Passes once more than half of the sampled pixels are painted, as measured by coloured(),
		// within 20 s.
		checks.check("Map: render its layers, the background under them", waitFor(() -> coloured(label) > 0.5, 20));

		// Bboxes are compared by width (index 2 minus index 0). Dragging 100 px to the right must
		// lower the west edge, a SHIFT drag zooms to a box, and reset must restore the starting
		// width within 1e-6.
		double[] start = map.computeCurrentBBOX();
		handlers.executeCommand(COMMANDS + "ZoomIn", null);
		double[] zoomed = map.computeCurrentBBOX();
		// MouseDown, MouseMove and MouseUp form one drag; mouse() marks the move and the release
		// as made with button 1 held.
		mouse(label, SWT.MouseDown, 100, 100, 0);
		mouse(label, SWT.MouseMove, 200, 150, 0);
		mouse(label, SWT.MouseUp, 200, 150, 0);
		double[] panned = map.computeCurrentBBOX();
		mouse(label, SWT.MouseDown, 50, 50, SWT.SHIFT);
		mouse(label, SWT.MouseMove, 150, 120, SWT.SHIFT);
		mouse(label, SWT.MouseUp, 150, 120, SWT.SHIFT);
		double[] boxed = map.computeCurrentBBOX();
		handlers.executeCommand(COMMANDS + "ResetPlotSettings", null);
		double[] reset = map.computeCurrentBBOX();
		checks.check("Map: zoom in, pan, box zoom, reset", width(zoomed) < width(start) && panned[0] < zoomed[0]
				&& width(boxed) < width(panned) && Math.abs(width(reset) - width(start)) < 1e-6);

		page.activate(page.showView("org.eclipse.ui.views.ContentOutline"));
		page.activate(map);
		// The CRS and style combos sit on the workbench tool bar and are found by an item they
		// offer, not by position.
		select(toolbarCombo("EPSG:4326"), "EPSG:4326");
		Combo style = toolbarCombo("boxfill/greyscale");
		select(style, "boxfill/greyscale");
		// The palette dialog's second row (index 1) is chosen, so that the palette no longer
		// matches the "Spectral" that the check excludes.
		List<String> palettes = answer(() -> handlers.executeCommand(COMMANDS + "SelectColorPalette", null), d -> {
			Table table = UiChecks.find(d, Table.class).get(0);
			table.setSelection(1);
			table.notifyListeners(SWT.Selection, new Event());
			ok(d);
		});
		// The config is read again on each poll because the map is redrawn asynchronously after
		// these changes.
		checks.check("Map: change the CRS, the style and the palette", !palettes.isEmpty() && waitFor(() -> {
			ImageVisualizationConfig config = map.getImageVisualizationConfig(); // read once the map is drawn again
			return "EPSG:4326".equals(config.getCrs()) && config.getLayerSelectionItems().stream().anyMatch(i -> "boxfill/greyscale".equals(i.getStyleName()))
					&& config.getPaletteId() != null && !"Spectral".equals(config.getPaletteId()) && coloured(label) > 0.5;
		}, 20));
	}

	/**
	 * The legend of a layer of a THREDDS dataset's WMS: WMS GetCapabilities on two datasets of ThreddsChecks'
	 * file in the THREDDS editor, saved; their layers selected in the Datascience Navigator in turn.
	 */
	private void legend() throws Exception {
		// Relies on the thredds-check project and its servers.thredds file already being in the
		// workspace when this step runs.
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("thredds-check").getFile("servers.thredds");
		threddsEditor editor = (threddsEditor) IDE.openEditor(page, file);
		// The registry is taken as the first root object of the editor's first resource.
		EObject registry = editor.getEditingDomain().getResourceSet().getResources().get(0).getContents().get(0);
		// Refreshing the "ocean" catalog reference loads its datasets. Each dataset is awaited
		// before its capabilities are requested, and "temp" marks the second request's layers as
		// arrived.
		run(editor, element(registry, "ocean"), "Refresh Catalog Reference");
		for (String dataset : List.of("sst.nc", "temperature.nc")) {
			waitFor(() -> element(registry, dataset) != null, 20);
			run(editor, element(registry, dataset), "WMS GetCapabilities");
		}
		waitFor(() -> element(registry, "temp") != null, 20);
		// Saved so that the Datascience Navigator, expanded below, shows the layers just fetched.
		editor.doSave(null);
		WMSLegendView legend = (WMSLegendView) page.showView(WMSLegendView.ID);
		Label label = (Label) field(legend, "imgLabel");
		CommonViewer navigator = ((CommonNavigator) page.showView("org.lanvivio.capella.datascience.common.navigator")).getCommonViewer();
		navigator.expandToLevel(file, AbstractTreeViewer.ALL_LEVELS);
		// click() only finds tree items that already exist, hence the full expansion first. The
		// legend image must appear within 10 s.
		boolean shown = click(navigator.getTree(), "sst") && waitFor(() -> label.getImage() != null, 10);
		// The first image is kept so the check can require a different Image object after the
		// second layer is clicked.
		Image first = label.getImage();
		checks.check("Legend: the legend of a THREDDS dataset's WMS layer selected in the Datascience Navigator, replaced by a second one's", shown
				&& click(navigator.getTree(), "temp") && waitFor(() -> label.getImage() != first, 10)
				&& "temp".equals(((ImageVisualizationConfig) ((StructuredSelection) legend.getSelection()).getFirstElement()).getLayerType().getName()));

		// the two layers made a .wmsconfig in the THREDDS editor, which opens it in the WMS editor; saved from there, closed, reopened
		page.activate(editor);
		// Both WMS layers are selected together, so the new .wmsconfig holds two layers.
		editor.setSelectionToViewer(List.of(element(registry, "sst"), element(registry, "temp")));
		IFile coastmap = createFromSelection("coastmap");
		// Saving and closing only happens when the new file opened in a WMS editor. The reopened
		// editor must then hold a GetLegendGraphic link for sst.
		if (page.getActiveEditor() instanceof WMSEditor opened) {
			opened.doSave(null);
			page.closeEditor(opened, false);
		}
		checks.check("Files: a .wmsconfig of a THREDDS dataset's layers, read from its file and saved again, opens with its legend links",
				coastmap != null && IDE.openEditor(page, coastmap) instanceof WMSEditor reopened && hasLink(reopened, "REQUEST=GetLegendGraphic&LAYER=sst&"));
	}

	/** Whether a WMS link of the editor's configuration, with its capabilities, holds that text. */
	private static boolean hasLink(WMSEditor editor, String text) {
		// Walks every object of the configuration's resource, not only the configuration. A null
		// href becomes the text "null" and does not match.
		for (var it = editor.getImageVisualizationConfig().eResource().getAllContents(); it.hasNext();) {
			if (it.next() instanceof OnlineResourceType link && String.valueOf(link.getHref()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Transects, probes and regions drawn and edited with the mouse; a query defined in its dialog; the queries run. */
	private void geometries() throws Exception {
		page.activate(map);
		// Known CRS and extent, so that pixel() places the clicks at the intended longitude and
		// latitude.
		map.getImageVisualizationConfig().setCrs("CRS:84");
		handlers.executeCommand(COMMANDS + "ResetPlotSettings", null);
		Label label = (Label) field(map, "imgLabel");
		IContributionManager toolbar = map.getViewSite().getActionBars().getToolBarManager();
		// Queries already present are counted, and the new ones are looked up from this index on.
		int drawn = map.getGeometryQueries().size();
		// A transect takes single clicks for its vertices and a double click on the last one to
		// finish. The polygon below is drawn the same way.
		run(toolbar, "Draw Transect");
		click(label, 2, 45);
		click(label, 20, 52);
		mouse(label, SWT.MouseDoubleClick, pixel(label, 20, 52)[0], pixel(label, 20, 52)[1], 0);
		run(toolbar, "Drop Point Probe");
		click(label, 5, 45);
		map.startDrawPolygon();
		click(label, 0, 40);
		click(label, 10, 40);
		click(label, 10, 50);
		mouse(label, SWT.MouseDoubleClick, pixel(label, 10, 50)[0], pixel(label, 10, 50)[1], 0);
		List<WMSGeometryQuery> queries = map.getGeometryQueries();
		// Expects exactly three new queries, in the order drawn: line, point, polygon.
		boolean types = queries.size() == drawn + 3 && queries.get(drawn).getGeometryType() == GeometryType.LINESTRING
				&& queries.get(drawn + 1).getGeometryType() == GeometryType.POINT && queries.get(drawn + 2).getGeometryType() == GeometryType.POLYGON;
		checks.check("Geometries: draw a transect, drop a point probe, draw a region", types
				&& map.getImageVisualizationConfig().getGeometryQueries().size() == queries.size());

		WMSGeometryQuery probe = queries.get(drawn + 1);
		// Drags the probe 40 px east from its drop point at longitude 5. The check only asks for a
		// longitude above 5.5, on both the live query and the stored item.
		int[] at = pixel(label, 5, 45);
		mouse(label, SWT.MouseDown, at[0], at[1], 0);
		mouse(label, SWT.MouseMove, at[0] + 40, at[1], 0);
		mouse(label, SWT.MouseUp, at[0] + 40, at[1], 0);
		// The stored item is matched by id. get() throws if the map's configuration lacks it.
		GeometryQueryItem item = map.getImageVisualizationConfig().getGeometryQueries().stream().filter(i -> i.getId().equals(probe.getId())).findFirst().get();
		checks.check("Geometries: move a drawn probe with the mouse, saved to the map", probe.getCoordinates().get(0).getLon() > 5.5
				&& WMSGeometryQuery.fromGeometryQueryItem(item).getCoordinates().get(0).getLon() > 5.5);

		// In the dialog, the second Combo (index 1) is the query type, and the Text already
		// holding a "/" is taken as the layer-name field.
		List<String> dialog = answer(() -> run(toolbar, "Add Geometry Query..."), d -> {
			push(d, "Center Point Probe");
			Combo type = UiChecks.find(d, Combo.class).get(1);
			select(type, List.of(type.getItems()).stream().filter(t -> t.startsWith("GetVerticalProfile")).findFirst().get());
			UiChecks.find(d, Text.class).stream().filter(t -> t.getText().contains("/")).findFirst().ifPresent(t -> t.setText("ocean/temperature.nc/temp"));
			ok(d);
		});
		// The query defined in the dialog is taken as the last one in the list.
		WMSGeometryQuery defined = queries.get(queries.size() - 1);
		checks.check("Geometries: define a query in its dialog", !dialog.isEmpty() && defined.getQueryType() == WMSQueryType.GET_VERTICAL_PROFILE
				&& defined.getGeometryType() == GeometryType.POINT);

		// Two queries built in code. One is a feature-info point at (5, 45) in XML. The other is a
		// region spanning longitude -10 to 30 and latitude 35 to 60.
		WMSGeometryQuery info = new WMSGeometryQuery("info", GeometryType.POINT, WMSQueryType.GET_FEATURE_INFO);
		info.addCoordinate(5, 45);
		info.setFormat("text/xml");
		map.addGeometryQuery(info);
		WMSGeometryQuery roi = new WMSGeometryQuery("roi", GeometryType.POLYGON, WMSQueryType.OVERPASS_ROI);
		for (double[] c : new double[][] { { -10, 35 }, { 30, 35 }, { 30, 60 }, { -10, 60 } }) {
			roi.addCoordinate(c[0], c[1]);
		}
		map.addGeometryQuery(roi);
		for (WMSGeometryQuery q : queries) {
			// Transects query the sst.nc layer and all other queries the temperature layer.
			q.setLayerName(q.getGeometryType() == GeometryType.LINESTRING ? "sst.nc/sst" : "ocean/temperature.nc/temp");
		}
		run(toolbar, "Execute Geometry Queries");
		List<String> answered = new ArrayList<>();
		for (WMSGeometryQuery q : queries) {
			// A query counts as answered when its last status starts with "200". Its request name
			// then joins the list that must cover all five query kinds.
			if (q.getLastResponseStatus() != null && q.getLastResponseStatus().startsWith("200")) {
				answered.add(q.getQueryType().getRequestName());
			}
		}
		checks.check("Geometries: the ncWMS queries (transect, time series, vertical profile, feature info) and the Overpass region query",
				answered.containsAll(List.of("GetTransect", "GetTimeseries", "GetVerticalProfile", "GetFeatureInfo", "OverpassROI"))
						&& roi.getLastResponseData().contains("elements") && item.getLastResponseStatus() != null);
	}

	/** Add Geometry Query... with the text/csv format, the map reset, Execute Geometry Queries: that format is requested, its reply kept as text. */
	private void queryFormat() throws Exception {
		page.activate(map);
		IContributionManager toolbar = map.getViewSite().getActionBars().getToolBarManager();
		// The format Combo is found as the one offering "text/csv". get() throws when no Combo
		// offers it.
		answer(() -> run(toolbar, "Add Geometry Query..."), d -> {
			push(d, "Center Point Probe");
			select(UiChecks.find(d, Combo.class).stream().filter(c -> List.of(c.getItems()).contains("text/csv")).findFirst().get(), "text/csv");
			UiChecks.find(d, Text.class).stream().filter(t -> t.getText().contains("/")).findFirst().ifPresent(t -> t.setText("ocean/temperature.nc/temp"));
			ok(d);
		});
		// The map is reset before execution, so the query runs against the default view.
		handlers.executeCommand(COMMANDS + "ResetPlotSettings", null);
		run(toolbar, "Execute Geometry Queries");
		WMSGeometryQuery query = map.getGeometryQueries().get(map.getGeometryQueries().size() - 1);
		// The URL holds "text%2Fcsv" because the slash is percent-encoded. A comma in the reply
		// stands for CSV text.
		checks.check("Geometries: a query's format chosen in its dialog is requested, its reply kept as text", "text/csv".equals(query.getFormat())
				&& String.valueOf(query.getLastQueryUrl()).contains("text%2Fcsv") && String.valueOf(query.getLastResponseData()).contains(","));
	}

	/** Meteorology features in the Datascience perspective, tactical symbols in the tactical one, from the map's drop-down menus. */
	private void symbols() throws Exception {
		// Taken from the map view in use before the switch. The check only needs it to be
		// non-null.
		Label label = (Label) field(map, "imgLabel");
		perspective("org.lanvivio.capella.datascience.netcdf.ui.perspectives.DatascienceMainPerspective");
		map = (WMSView) page.showView(WMSView.ID);
		int before = map.getGeometryQueries().size();
		// The meteorology drop-down is reached by its action id and its "High" item. The next
		// click on the map places the feature.
		pick(map.getViewSite().getActionBars().getToolBarManager(), "org.lanvivio.capella.datascience.netcdf.ui.meteorology.action", "High");
		click((Label) field(map, "imgLabel"), 8, 48);
		boolean meteo = map.getGeometryQueries().size() == before + 1 && map.getGeometryQueries().get(before).isMeteorologyFeature();
		// A feature is chosen again, then the probe tool overrides it. The next click must add a
		// plain probe, not a meteorology feature.
		pick(map.getViewSite().getActionBars().getToolBarManager(), "org.lanvivio.capella.datascience.netcdf.ui.meteorology.action", "High");
		run(map.getViewSite().getActionBars().getToolBarManager(), "Drop Point Probe"); // the user changed their mind
		click((Label) field(map, "imgLabel"), 9, 49);
		boolean probe = map.getGeometryQueries().size() == before + 2 && !map.getGeometryQueries().get(before + 1).isMeteorologyFeature();
		perspective(WMSTacticalPerspective.ID);
		map = (WMSView) page.showView(WMSView.ID);
		// AAP-6 and MIL-STD-2525 symbols come from two drop-downs that only the tactical
		// perspective's map shows.
		pick(map.getViewSite().getActionBars().getToolBarManager(), "org.lanvivio.capella.datascience.wms.gov.tactical.aap6", "Infantry");
		click((Label) field(map, "imgLabel"), 12, 50);
		WMSGeometryQuery symbol = map.getGeometryQueries().get(map.getGeometryQueries().size() - 1);
		pick(map.getViewSite().getActionBars().getToolBarManager(), "org.lanvivio.capella.datascience.wms.gov.tactical.milstd2525", "Friendly Combat Unit");
		click((Label) field(map, "imgLabel"), 14, 46);
		WMSGeometryQuery unit = map.getGeometryQueries().get(map.getGeometryQueries().size() - 1);
		checks.check("Symbols: place a meteorology feature (another given up for a probe), an AAP-6 and a MIL-STD-2525 tactical symbol", meteo && probe
				&& symbol.isTacticalSymbol()
				&& "AAP-6".equals(symbol.getStandard()) && unit.isTacticalSymbol() && "MIL-STD-2525".equals(unit.getStandard()) && label != null
				// each AAP-6 symbol is drawn and found by a code of its own
				&& AAP6SymbolCatalog.getAllTemplates().stream().map(TacticalSymbolTemplate::getSidc).distinct().count() == AAP6SymbolCatalog.getAllTemplates().size());
		// Back in the Datascience perspective, the later steps use the map view shown there.
		perspective("org.lanvivio.capella.datascience.netcdf.ui.perspectives.DatascienceMainPerspective");
		map = (WMSView) page.showView(WMSView.ID);
	}

	/** .wmsconfig files: save the map as a user configuration, export it, create one from layers, add a layer to it from the servers view. */
	private void files() throws Exception {
		page.activate(map);
		// The name is typed only when the dialog has a Text. Either way it is confirmed with its
		// default button.
		answer(() -> handlers.executeCommand(COMMANDS + "SaveWMSConfig", null), d -> {
			if (!UiChecks.find(d, Text.class).isEmpty()) {
				UiChecks.find(d, Text.class).get(0).setText("checked");
			}
			ok(d);
		});
		boolean saved = WMSConfigResourceUtils.loadAllUserConfigs().getConfigurations().stream().anyMatch(c -> "checked".equals(c.getName()));
		export("exported");
		IFile exported = find(project, "exported");
		// The exported file is read from disk, then its geometry and layer counts are compared
		// with the live map.
		ImageVisualizationConfig read = exported == null ? null : WMSConfigResourceUtils.loadConfigFromFile(exported.getLocation().toFile());
		checks.check("Files: save the map as a user configuration, export it as a .wmsconfig", saved && read != null
				&& read.getGeometryQueries().size() == map.getImageVisualizationConfig().getGeometryQueries().size()
				&& read.getLayerSelectionItems().size() == map.getImageVisualizationConfig().getLayerSelectionItems().size());

		// Import needs the exported file, and exportLoaded needs the map that the import loaded,
		// hence this order.
		importFile(exported);
		exportLoaded();

		TreeViewer tree = (TreeViewer) field(servers, "layerTreeViewer");
		page.activate(servers);
		select(tree, "sst.nc/sst");
		// Made from the single selected sst.nc layer. editor() later opens this "created" file.
		IFile created = createFromSelection("created");
		checks.check("Files: create a .wmsconfig from a selected layer, it opens in the WMS editor", created != null
				&& page.getActiveEditor() instanceof WMSEditor);
		page.closeAllEditors(false);

		page.activate(servers);
		select(tree, "ocean/temperature.nc/temp");
		Tree control = (Tree) tree.getControl();
		// A default-selection (double-click) event on the tree opens a dialog listing .wmsconfig
		// files. Every row starting with "created" is selected in turn, so the last such row is
		// the one left selected.
		answer(() -> control.notifyListeners(SWT.DefaultSelection, new Event()), d -> {
			List<Table> tables = UiChecks.find(d, Table.class);
			if (!tables.isEmpty()) {
				for (int i = 0; i < tables.get(0).getItemCount(); i++) {
					if (tables.get(0).getItem(i).getText().startsWith("created")) {
						tables.get(0).setSelection(i);
						tables.get(0).notifyListeners(SWT.Selection, new Event());
					}
				}
			}
			ok(d);
		});
		// The file is read again from disk to see the added layer.
		ImageVisualizationConfig grown = created == null ? null : WMSConfigResourceUtils.loadConfigFromFile(created.getLocation().toFile());
		checks.check("Files: add a layer to a .wmsconfig from the servers view", grown != null
				&& grown.getLayerSelectionItems().stream().anyMatch(i -> "ocean/temperature.nc/temp".equals(i.getLayerName())));
	}

	/** Create .wmsconfig from Layers... on the selected layers, into the project under that name; the new file. */
	private IFile createFromSelection(String name) throws Exception {
		runNamed("CreateWMSConfigFromSelection", name);
		// Pauses, then refreshes the project so that a file written straight to disk becomes
		// visible to find().
		pause(500);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return find(project, name);
	}

	/** Two configurations saved from the map's menu, picked in turn in the tool bar combo: each is drawn once and stays, with its style. */
	private void savedConfigurations() throws Exception {
		page.activate(map);
		// The check at the end expects every layer of the reloaded configuration to keep this
		// style.
		select(toolbarCombo("boxfill/greyscale"), "boxfill/greyscale"); // a style other than the first
		for (String name : new String[] { "mapA", "mapB" }) {
			page.activate(map);
			answer(() -> handlers.executeCommand(COMMANDS + "SaveWMSConfig", null), d -> {
				if (!UiChecks.find(d, Text.class).isEmpty()) {
					UiChecks.find(d, Text.class).get(0).setText(name);
				}
				ok(d);
			});
		}
		page.activate(servers);
		page.activate(map); // the combo lists the configurations saved since
		// A private render counter of the view, read through reflection.
		AtomicLong renders = (AtomicLong) field(map, "renderSequence");
		select(toolbarCombo("mapA"), "mapA");
		pause(1000);
		select(toolbarCombo("mapB"), "mapB");
		pause(1000);
		// The count taken one second after mapB, then compared one second later. Equal counts mean
		// mapB caused no further redraw.
		long drawn = renders.get();
		pause(1000);
		checks.check("Map: two saved configurations picked in turn in the tool bar combo, the second drawn once and kept with its style",
				"mapB".equals(map.getImageVisualizationConfig().getName()) && renders.get() == drawn
						&& map.getImageVisualizationConfig().getLayerSelectionItems().stream().allMatch(i -> "boxfill/greyscale".equals(i.getStyleName())));
	}

	/**
	 * Import .wmsconfig... of the map's menu: the file picked in the platform's file dialog (which no
	 * SWT event reaches: its location typed as a user does, from the clipboard), the project chosen.
	 */
	private void importFile(IFile exported) throws Exception {
		// The copy lies outside the workspace, as a user's file would.
		File outside = new File(Files.createTempDirectory("import").toFile(), "imported.wmsconfig");
		Files.copy(exported.getLocation().toFile().toPath(), outside.toPath());
		// The path is put on the clipboard for the typist thread to paste into the native file
		// dialog.
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		clipboard.setContents(new Object[] { outside.getAbsolutePath() }, new Transfer[] { TextTransfer.getInstance() });
		page.activate(map);
		// A one-element array, so that both the typist thread and the step can read and set the
		// flag.
		boolean[] done = { false };
		// Waits 2 s for the dialog, then types Ctrl+L, Ctrl+V and Enter. It then waits up to 20 ×
		// 500 ms = 10 s for done, and otherwise presses Escape.
		Thread typist = new Thread(() -> {
			try {
				Robot robot = new Robot();
				robot.delay(2000);
				keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_L);
				robot.delay(500);
				keys(robot, KeyEvent.VK_CONTROL, KeyEvent.VK_V);
				robot.delay(500);
				keys(robot, KeyEvent.VK_ENTER);
				for (int i = 0; i < 20 && !done[0]; i++) {
					robot.delay(500);
				}
				if (!done[0]) {
					keys(robot, KeyEvent.VK_ESCAPE); // the dialog did not take the file: it is closed
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		typist.start();
		List<String> said = answer(() -> {
			handlers.executeCommand(COMMANDS + "ImportWMSConfig", null);
			// executeCommand returns only once the native dialog is gone. The one-second wait then
			// keeps the filter active for the project dialog that follows.
			done[0] = true;
			waitFor(() -> false, 1);
		}, d -> {
			List<Text> texts = UiChecks.find(d, Text.class);
			if (!texts.isEmpty()) {
				texts.get(0).setText(PROJECT);
			}
			ok(d);
		});
		// Set again here because answer swallows exceptions from the step, which would skip the
		// assignment inside it. The join then cannot wait beyond the typist's own loop.
		done[0] = true;
		typist.join();
		clipboard.dispose();
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IFile imported = find(project, "imported");
		// The map must show as many layers as the imported file holds.
		checks.check("Files: import a .wmsconfig into a project, shown on the map", imported != null
				&& said.stream().anyMatch(s -> s.contains("Successfully imported 1"))
				&& map.getImageVisualizationConfig().getLayerSelectionItems().size() == WMSConfigResourceUtils.loadConfigFromFile(outside).getLayerSelectionItems().size());
	}

	/** Export .wmsconfig... of the map's menu, into the project under that name. */
	private void export(String name) throws Exception {
		runNamed("ExportWMSConfig", name);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	/** Runs the .wmsconfig command, its dialogs answered: the project as the folder, the name as the file's. */
	private void runNamed(String command, String name) {
		answer(() -> handlers.executeCommand(COMMANDS + command, null), d -> {
			List<Text> texts = UiChecks.find(d, Text.class);
			if (!texts.isEmpty()) {
				// A dialog with more than one Text, or a title containing "Name", gets the file
				// name; any other gets the project as folder. For example, a one-field dialog
				// without "Name" in its title receives "wms-check".
				texts.get(0).setText(texts.size() > 1 || d.getText().contains("Name") ? name : PROJECT);
			}
			ok(d);
		});
	}

	/** Export .wmsconfig... of the map that Import .wmsconfig... loaded from a file: moved elsewhere, the file keeps its layers. */
	private void exportLoaded() throws Exception {
		export("reexported");
		IFile exported = find(project, "reexported");
		File moved = new File(Files.createTempDirectory("moved").toFile(), "moved.wmsconfig");
		// The copy goes to another directory. Every layer must still resolve to a non-proxy with a
		// name when loaded from there.
		Files.copy(exported.getLocation().toFile().toPath(), moved.toPath());
		List<LayerSelectionItem> items = WMSConfigResourceUtils.loadConfigFromFile(moved).getLayerSelectionItems();
		checks.check("Files: export a map loaded from a .wmsconfig, the file moved elsewhere keeps its layers' capabilities",
				items.size() == map.getImageVisualizationConfig().getLayerSelectionItems().size()
						&& items.stream().allMatch(i -> i.getLayer() != null && !i.getLayer().eIsProxy() && i.getLayer().getName() != null));
	}

	/**
	 * Keys are pressed in order and released in reverse. For VK_CONTROL, VK_L that gives Ctrl
	 * down, L down, L up, Ctrl up.
	 */
	private static void keys(Robot robot, int... codes) {
		for (int code : codes) {
			robot.keyPress(code);
		}
		for (int i = codes.length - 1; i >= 0; i--) {
			robot.keyRelease(codes[i]);
		}
	}

	/** The WMS editor: a .wmsconfig opened, drawn on, its layer made transparent, saved; deployed to both THREDDS servers and restored. */
	private void editor() throws Exception {
		// The file that files() made from a selected layer. find returns the last match with that
		// prefix.
		IFile file = find(project, "created");
		WMSEditor editor = (WMSEditor) IDE.openEditor(page, file);
		Label label = (Label) field(editor, "imgLabel");
		// A lower paint threshold than the map view's 0.5, for the editor's one-layer map.
		checks.check("Editor: a .wmsconfig opens in the WMS editor, unchanged, and renders", waitFor(() -> coloured(label) > 0.01, 20) && !editor.isDirty());
		editor.startDrawTransect();
		click(label, 0, 40);
		click(label, 20, 55);
		mouse(label, SWT.MouseDoubleClick, pixel(label, 20, 55)[0], pixel(label, 20, 55)[1], 0);
		// The first geometry of the file, which had none before; the save check below expects
		// exactly one.
		GeometryQueryItem drawn = editor.getImageVisualizationConfig().getGeometryQueries().get(0);
		PropertySheet properties = (PropertySheet) page.showView(IPageLayout.ID_PROP_SHEET);
		page.activate(editor);
		// Selecting the geometry makes the Properties view show it. Its name field is then found
		// as the Text holding the current name.
		editor.setSelectedGeometry(drawn, true);
		pause(500);
		Text name = UiChecks.find((Composite) properties.getCurrentPage().getControl(), Text.class).stream().filter(t -> t.getText().equals(drawn.getName()))
				.findFirst().orElse(null);
		if (name != null) {
			// setText raises Modify, and the check expects the new name in both the model item and
			// the editor's query.
			name.setText("section");
		}
		checks.check("Properties: the name of a drawn geometry edited in the Properties view, on the map", name != null
				&& "section".equals(drawn.getName()) && "section".equals(editor.getWMSGeometryQuery(drawn).getName()));
		page.showView("org.eclipse.ui.views.ContentOutline");
		page.activate(editor);
		pause(300);
		WMSEditorContentOutlinePage outline = editor.getOutlinePage();
		LayerSelectionItem layer = editor.getImageVisualizationConfig().getLayerSelectionItems().get(0);
		((TableViewer) field(outline, "layerViewer")).setSelection(new StructuredSelection(layer), true);
		Scale transparency = (Scale) field(outline, "transparencyScale");
		transparency.setSelection(40);
		transparency.notifyListeners(SWT.Selection, new Event());
		// setChecked sends no event, so a Selection event with detail CHECK and the item is sent,
		// as SWT does for a user's click. The same event object is sent again for the re-check.
		Table layers = ((TableViewer) field(outline, "layerViewer")).getTable();
		layers.getItem(0).setChecked(false);
		Event check = new Event();
		check.item = layers.getItem(0);
		check.detail = SWT.CHECK;
		layers.notifyListeners(SWT.Selection, check);
		boolean hidden = !layer.isVisible();
		layers.getItem(0).setChecked(true);
		layers.notifyListeners(SWT.Selection, check);
		checks.check("Outline: a layer of the map hidden and shown again by its check box", hidden && layer.isVisible());
		editor.doSave(null);
		ImageVisualizationConfig saved = WMSConfigResourceUtils.loadConfigFromFile(file.getLocation().toFile());
		// Transparency 40 is expected back from the file that was saved.
		checks.check("Editor: draw a transect, change a layer's transparency, save", !editor.isDirty() && saved.getGeometryQueries().size() == 1
				&& saved.getLayerSelectionItems().get(0).getTransparency() == 40 && outline != null);

		ThreddsServerRegistry registry = ThreddsServerRegistry.getInstance();
		// Deploys to the first registered server of each type; get() throws when a type is
		// missing.
		for (ServerType type : new ServerType[] { ServerType.DOCKER, ServerType.REMOTE_SFTP }) {
			ThreddsServer server = registry.getServers().stream().filter(s -> s.getServerType() == type).findFirst().get();
			deploy(editor, file, server);
		}

		page.activate(editor);
		pause(500);
		// Climbs from the map label to the first ancestor holding a ToolBar, which gives the
		// editor's own tool bar and not the workbench's.
		Composite part = label.getParent();
		while (UiChecks.find(part, ToolBar.class).isEmpty()) {
			part = part.getParent();
		}
		Combo crs = UiChecks.find(part, Combo.class).stream().filter(c -> List.of(c.getItems()).contains("EPSG:4326")).findFirst().get();
		select(crs, "EPSG:4326");
		checks.check("Editor: change the map's CRS from the editor's tool bar", "EPSG:4326".equals(editor.getImageVisualizationConfig().getCrs())
				&& editor.isDirty() && waitFor(() -> coloured(label) > 0.01, 20));
	}

	/** Deploy to THREDDS from the editor (the wizard answered), then the deployed file opened: its geometries come back from the server. */
	private void deploy(WMSEditor editor, IFile file, ThreddsServer server) throws Exception {
		page.activate(editor);
		// The subspace name expected on each server type.
		String subspace = server.getServerType() == ServerType.DOCKER ? "Testdata" : "Data"; // the remote server keeps its content elsewhere
		// Gives "deployed_docker.wmsconfig" for DOCKER and "deployed_remote_sftp.wmsconfig" for
		// REMOTE_SFTP, placed beside the source file.
		String name = "deployed_" + server.getServerType().name().toLowerCase() + ".wmsconfig";
		File dest = file.getParent().getLocation().append(name).toFile();
		answer(() -> {
			editor.deployToThredds();
			// Up to 60 s for the deployed file to appear and another editor to take focus.
			waitFor(() -> dest.exists() && page.getActiveEditor() != editor, 60);
		}, d -> {
			List<Combo> combos = UiChecks.find(d, Combo.class);
			// Any dialog with fewer than two combos is confirmed with its default button; only the
			// wizard page gets filled in.
			if (combos.size() < 2) {
				ok(d);
				return;
			}
			// Picks the server whose entry starts with its name, then a subspace entry starting
			// with the name plus a space. The subspace combo is notified with Modify, not
			// Selection.
			Combo servers = combos.get(0);
			for (int i = 0; i < servers.getItemCount(); i++) {
				if (servers.getItem(i).startsWith(server.getName())) {
					servers.select(i);
					servers.notifyListeners(SWT.Selection, new Event());
				}
			}
			Combo subspaces = combos.get(1);
			for (int i = 0; i < subspaces.getItemCount(); i++) {
				if (subspaces.getItem(i).startsWith(subspace + " ")) {
					subspaces.select(i);
					subspaces.notifyListeners(SWT.Modify, new Event());
				}
			}
			UiChecks.find(d, Text.class).get(0).setText(dest.getAbsolutePath());
			push(d, "Finish");
		});
		IWorkbenchPart opened = page.getActiveEditor();
		ImageVisualizationConfig deployed = dest.exists() ? WMSConfigResourceUtils.loadConfigFromFile(dest) : null;
		// The deployed file carries no geometries of its own. The server's capabilities, fetched
		// from the last layer's WMS URL, must list geometry_mask, and the reopened editor must
		// hold the one drawn geometry.
		checks.check("Deploy: a .wmsconfig with its drawn geometries to the " + server.getServerType() + " server, reopened with them restored",
				deployed != null && deployed.getGeometryQueries().isEmpty()
						&& get(deployed.getLayerSelectionItems().get(deployed.getLayerSelectionItems().size() - 1).getWmsUrl()
								+ "?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetCapabilities").contains("geometry_mask")
						&& opened instanceof WMSEditor deployedEditor && deployedEditor.getImageVisualizationConfig().getGeometryQueries().size() == 1);
		// Closes the reopened editor without saving, but never the source editor.
		if (opened instanceof WMSEditor && opened != editor) {
			page.closeEditor((WMSEditor) opened, false);
		}
	}

	// --- how a user reaches things ---

	private static void run(IContributionManager manager, String text) {
		// Runs the first action whose text matches exactly. When none matches it throws, which
		// ends the calling step.
		for (IContributionItem item : manager.getItems()) {
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText())) {
				a.getAction().run();
				return;
			}
		}
		throw new IllegalStateException("no action " + text);
	}

	/** Opens the drop-down menu of an action and picks the first item whose text holds the text. */
	private static void pick(IContributionManager manager, String id, String text) {
		for (IContributionItem item : manager.getItems()) {
			// Only a visible item with that id counts. Its menu is built by the action's menu
			// creator under the active shell, and nothing happens when no item holds the text.
			if (item instanceof ActionContributionItem a && id.equals(a.getAction().getId()) && item.isVisible()) {
				IAction action = a.getAction();
				Menu menu = action.getMenuCreator().getMenu(Display.getCurrent().getActiveShell());
				MenuItem found = find(menu, text);
				if (found != null) {
					found.notifyListeners(SWT.Selection, new Event());
				}
				return;
			}
		}
	}

	private static MenuItem find(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			// Depth-first search: an item with a submenu is searched into but never matched on its
			// own text.
			if (item.getMenu() != null) {
				MenuItem found = find(item.getMenu(), text);
				if (found != null) {
					return found;
				}
			} else if (item.getText().contains(text)) {
				return item;
			}
		}
		return null;
	}

	/** Runs the action of the THREDDS editor's context menu with that text on the element. */
	private static void run(threddsEditor editor, EObject element, String text) {
		// Selects the element, fills a fresh MenuManager through the editor's own menuAboutToShow,
		// then runs the item by text as a context menu would.
		editor.setSelectionToViewer(List.of(element));
		MenuManager menu = new MenuManager();
		editor.menuAboutToShow(menu);
		run(menu, text);
	}

	/** The THREDDS element or WMS layer of that name below the root. */
	private static EObject element(EObject root, String name) {
		// Returns the first match in eAllContents order. && binds tighter than ||, so each type is
		// tested with its own name.
		for (var it = root.eAllContents(); it.hasNext();) {
			EObject next = it.next();
			if (next instanceof TDSElement e && name.equals(e.getName()) || next instanceof LayerType l && name.equals(l.getName())) {
				return next;
			}
		}
		return null;
	}

	/** A click on the (shown) item of the WMS layer of that name in the tree; false when there is none. */
	private static boolean click(Tree tree, String name) {
		// Breadth-first over the TreeItems that exist; each item's children are appended as the
		// list is walked.
		List<TreeItem> items = new ArrayList<>(List.of(tree.getItems()));
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getData() instanceof LayerType l && name.equals(l.getName())) {
				tree.setSelection(items.get(i));
				Event event = new Event();
				event.item = items.get(i);
				// Tree.setSelection sends no event, so a Selection event carrying the item is sent
				// for listeners to act on.
				tree.notifyListeners(SWT.Selection, event);
				pause(500);
				return true;
			}
			items.addAll(List.of(items.get(i).getItems()));
		}
		return false;
	}

	/**
	 * Searches the capabilities that the viewer shows. Returns null when the input is not
	 * capabilities or no layer has the name.
	 */
	private static LayerType layer(TreeViewer tree, String name) {
		Object input = tree.getInput();
		if (input instanceof WMSCapabilitiesType capabilities) {
			for (var it = capabilities.eAllContents(); it.hasNext();) {
				if (it.next() instanceof LayerType l && name.equals(l.getName())) {
					return l;
				}
			}
		}
		return null;
	}

	private static void select(TreeViewer tree, String name) {
		tree.setSelection(new StructuredSelection(layer(tree, name)), true);
		pause(500);
	}

	private static void select(Combo combo, String text) {
		// Setting the index sends no event, so Selection is sent by hand, followed by a short
		// pause for the view to react.
		combo.select(List.of(combo.getItems()).indexOf(text));
		combo.notifyListeners(SWT.Selection, new Event());
		pause(200);
	}

	/** The combo of the workbench tool bar that offers this text. */
	private Combo toolbarCombo(String text) {
		// Waits for tool bar updates, then takes the first Combo in the window that offers the
		// text and sits inside a ToolBar. Throws otherwise.
		pause(500);
		return UiChecks.find(page.getWorkbenchWindow().getShell(), Combo.class).stream().filter(c -> List.of(c.getItems()).contains(text) && onToolBar(c)).findFirst()
				.orElseThrow(() -> new IllegalStateException("no tool bar combo with " + text));
	}

	private static boolean onToolBar(Control control) {
		// Walks up the parents until a ToolBar is found or the top shell's null parent ends the
		// search.
		return control != null && (control instanceof ToolBar || onToolBar(control.getParent()));
	}

	/** A click on the map at a geographic position. */
	private void click(Label label, double lon, double lat) {
		// A press and release at the same pixel, which draw tools take as one click.
		int[] p = pixel(label, lon, lat);
		mouse(label, SWT.MouseDown, p[0], p[1], 0);
		mouse(label, SWT.MouseUp, p[0], p[1], 0);
	}

	private int[] pixel(Label label, double lon, double lat) {
		IWorkbenchPart part = page.getActivePart();
		// Uses the active WMS editor's extent when one is active, else the map view's. A stale
		// extent would put clicks in the wrong place.
		double[] bbox = part instanceof WMSEditor e ? e.computeCurrentBBOX() : map.computeCurrentBBOX();
		var p = WMSCoordinateTransform.geoToPixel(lon, lat, bbox, label.getBounds().width, label.getBounds().height);
		return new int[] { p.x, p.y };
	}

	private static void mouse(Control control, int type, int x, int y, int stateMask) {
		Event event = new Event();
		event.x = x;
		event.y = y;
		// Every event but a move uses button 1. Moves and releases carry BUTTON1 in stateMask as
		// if the button were held, and SHIFT passed in marks a box zoom.
		event.button = type == SWT.MouseMove ? 0 : 1;
		event.stateMask = stateMask | (type == SWT.MouseMove || type == SWT.MouseUp ? SWT.BUTTON1 : 0);
		// count 2 is what draw tools take as the finishing double click.
		event.count = type == SWT.MouseDoubleClick ? 2 : 1;
		control.notifyListeners(type, event);
	}

	/** The share of the map's pixels that are painted (not transparent, not the empty background). */
	private static double coloured(Label label) {
		Image image = label.getImage();
		if (image == null || image.isDisposed()) {
			return 0;
		}
		ImageData data = image.getImageData();
		int painted = 0;
		// Samples every fourth pixel in each direction. A pixel counts as painted when its alpha
		// is above 0 (or there is no alpha) and its value is not 0.
		for (int y = 0; y < data.height; y += 4) {
			for (int x = 0; x < data.width; x += 4) {
				int alpha = data.alphaData != null ? data.getAlpha(x, y) : 255;
				if (alpha > 0 && data.getPixel(x, y) != 0) {
					painted++;
				}
			}
		}
		// For a 401 × 301 image the loops visit x = 0..400 and y = 0..300, which is 101 × 76 =
		// 7676 samples, matching this divisor.
		return painted / (double) ((data.height / 4 + 1) * (data.width / 4 + 1));
	}

	private static double width(double[] bbox) {
		// Width of a bbox read as [minX, minY, maxX, maxY].
		return bbox[2] - bbox[0];
	}

	private static IFile find(IProject project, String prefix) throws Exception {
		IFile[] found = new IFile[1];
		// Visits every resource, descending because it returns true. The last .wmsconfig whose
		// name starts with the prefix wins, and the result is null when there is none.
		project.accept(r -> {
			if (r instanceof IFile f && f.getName().startsWith(prefix) && f.getName().endsWith(".wmsconfig")) {
				found[0] = f;
			}
			return true;
		});
		return found[0];
	}

	// --- dialogs ---

	private interface Step {
		/**
		 * Like Runnable, but may throw checked exceptions, which answer records as text.
		 */
		void run() throws Exception;
	}

	/**
	 * Runs the step, handing each dialog that opens meanwhile to the answer, as a user would fill
	 * and close it; returns the texts the dialogs showed (titles and messages).
	 */
	private static List<String> answer(Step step, Consumer<Shell> answer) {
		List<String> texts = new ArrayList<>();
		Display display = Display.getCurrent();
		// Reacts only to shells whose data is a JFace Window, that is dialogs. Marking the shell
		// with WmsChecks.class keeps it from being handled twice if shown again.
		org.eclipse.swt.widgets.Listener shown = e -> {
			if (e.widget instanceof Shell shell && shell.getData() instanceof Window) {
				shell.setData(WmsChecks.class); // a dialog ThreddsChecks' answers leave alone
				// Runs after the dialog has opened and entered its own event loop. Its title and
				// label texts are recorded before the answer runs.
				display.asyncExec(() -> {
					if (!shell.isDisposed()) {
						texts.add(shell.getText());
						UiChecks.find(shell, Label.class).forEach(l -> texts.add(l.getText()));
						answer.accept(shell);
					}
				});
			}
		};
		display.addFilter(SWT.Show, shown);
		try {
			step.run();
			// The pause lets answers still queued through asyncExec run before the filter is
			// removed.
			pause(300);
		} catch (Exception e) {
			// A failing step is not rethrown; its text joins the result, so a caller's check sees
			// it as dialog text.
			texts.add(e.toString());
		} finally {
			display.removeFilter(SWT.Show, shown);
		}
		return texts;
	}

	private void ok(Shell shell) {
		// Uses the default button only when it is enabled; otherwise the dialog is left open.
		Button ok = shell.getDefaultButton();
		if (ok != null && ok.isEnabled()) {
			ok.notifyListeners(SWT.Selection, new Event());
		}
	}

	private static void push(Shell shell, String text) {
		// Mnemonic ampersands are stripped, so "&Finish" matches "Finish". Nothing happens when no
		// button matches.
		UiChecks.find(shell, Button.class).stream().filter(b -> text.equals(b.getText().replace("&", ""))).findFirst()
				.ifPresent(b -> b.notifyListeners(SWT.Selection, new Event()));
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, not its superclasses. A missing
		// name throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The body of a GET, "" when it fails. */
	static String get(String url) {
		try {
			// Waits 2 s to connect and 10 s to read. Any status other than 200, or any exception,
			// gives "".
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(10000);
			return connection.getResponseCode() == 200 ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** Runs the event loop for some milliseconds. */
	private static void pause(int millis) {
		// Runs the event loop with a condition that never holds, so it lasts the full time.
		waitMillis(() -> false, millis);
	}

	/** Runs the event loop until the condition holds, some seconds at most. */
	private static boolean waitFor(BooleanSupplier condition, int seconds) {
		// Widens to long before multiplying, so the milliseconds cannot overflow int.
		return waitMillis(condition, seconds * 1000L);
	}
}
