/*
 * Drives the NetCDF tooling of the workbench as a user would, and records each outcome through
 * UiChecks.check. run creates and opens one project, downloads temperature.nc from the THREDDS
 * file server and writes multi.nc, then works through the NC editor, the NcML tree editor and the
 * plot view in the Datascience perspective, then the THREDDS editor and a merge. Later phases rely
 * on the files and the project state that earlier ones leave behind. Commands go through the
 * workbench handler service on the UI thread. Any dialog they open is answered by answer, which
 * polls the open shells on a display timer while the command runs. Whether a plot was drawn is
 * judged from pixels copied back from the screen.
 */
package org.lanvivio.capella.datascience.tests;

import static org.lanvivio.capella.datascience.tests.UiChecks.waitMillis;
import static org.lanvivio.capella.datascience.tests.UiChecks.find;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.eclipse.polarsys.capella.datascience.thredds.presentation.threddsEditor;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.ui.part.PageBookView;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.jcodec.api.awt.AWTFrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.lanvivio.capella.datascience.nc.editor.NCEditor;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.NetcdfVariableVizualisationConfigurationDialog;
import org.lanvivio.capella.datascience.netcdf.ui.dnd.NetcdfVariablesCommonDropAdapterAssistant;
import org.lanvivio.capella.datascience.netcdf.ui.editors.NetCDFMultiPageEditor;
import org.lanvivio.capella.datascience.netcdf.ui.views.NetCDFPlotView;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

/**
 * The NetCDF plot jobs, as a user runs them: a file of the stand-in server
 * (ocean/temperature.nc, time/depth/lat/lon), two written here (multi.nc: u(time, lat, lon), v(lat,
 * lon), a series level(time); deep.nc: chl(time, depth, lat, lon)) in a project, opened in the NC
 * editor and the NcML tree editor, plotted
 * (in the Datascience perspective), changed and exported through the commands, whose dialogs are
 * answered; two more of the stand-in (wind.nc, sst.nc) merged.
 */
class NetcdfChecks {
	/**
	 * Prefix of the command ids; execute appends short names such as ZoomIn to it.
	 */
	private static final String COMMANDS = "org.lanvivio.capella.datascience.netcdf.ui.commands.";
	/**
	 * Also typed as the answer into dialogs that ask for a target project, through answer(...,
	 * PROJECT).
	 */
	private static final String PROJECT = "netcdf-check";
	private static final String DATASCIENCE = "org.lanvivio.capella.datascience.netcdf.ui.perspectives.DatascienceMainPerspective";

	private final UiChecks checks;
	private final IWorkbenchPage page;
	/**
	 * Ends in /thredds/, so download appends fileServer/ and a path, and remote appends
	 * catalog.xml; without the system property it points at local port 8080.
	 */
	private final String thredds = System.getProperty("standin.url", "http://127.0.0.1:8080") + "/thredds/";
	private final IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
	/**
	 * Set by run; every helper that resolves a file name relies on run having set it first.
	 */
	private IProject project;

	NetcdfChecks(UiChecks checks, IWorkbenchPage page) {
		this.checks = checks;
		this.page = page;
	}

	void run() throws Exception {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		// Created only when missing, so a second run reuses the project and its files; it is
		// opened either way because an existing project may be closed.
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile ocean = download("ocean/temperature.nc", "temperature.nc");
		IFile multi = writeMulti();
		ncEditor(ocean, multi);
		// Closing the NC editors leaves the tree-editor phase to open its own editors on the same
		// files.
		page.closeAllEditors(false);
		// Remembered so the perspective can be restored after the plot checks.
		IPerspectiveDescriptor before = page.getPerspective();
		IPerspectiveDescriptor datascience = PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(DATASCIENCE);
		page.setPerspective(datascience); // where the plot views open beside the Properties view
		NetCDFPlotView view = treeEditor(ocean, multi);
		// treeEditor returns null when the drop opened no plot view; the plot view checks are then
		// skipped and not recorded.
		if (view != null) {
			plotView(view);
		}
		page.setPerspective(before);
		page.closePerspective(datascience, false, false);
		remote();
		merge();
		page.closeAllEditors(false);
	}

	/** The NC editor: map, variable switch, pan, zoom, flip, rotate, steps, palette, projection, settings, properties. */
	private void ncEditor(IFile ocean, IFile multi) throws Exception {
		// The editor id is given explicitly; without it the default editor for .nc opens, which
		// treeEditor casts to the NcML tree editor.
		NCEditor editor = (NCEditor) IDE.openEditor(page, ocean, NCEditor.ID);
		VariableVisualizationConfiguration config = editor.getVisualizationConfig();
		// A condition that never turns true makes the wait a plain pause of the full time, here to
		// let the map be drawn.
		waitMillis(() -> false, 500);
		checks.check("the NC editor draws the coloured map of a 4-D variable with its axes",
				editor.getVisualizationInfo() != null && "lon".equals(config.getXAxis().getName())
						&& colours(editor.getPlotCanvas()) > 20);

		Canvas canvas = editor.getPlotCanvas();
		// Read before the drag so the pan can be measured against it.
		int x = config.getMapX();
		// The drag runs from (200,150) to (230,170), 30 pixels to the right, so mapX must grow by
		// exactly 30; the pan also marks the editor dirty.
		mouse(canvas, SWT.MouseDown, 200, 150);
		mouse(canvas, SWT.MouseMove, 230, 170);
		mouse(canvas, SWT.MouseUp, 230, 170);
		checks.check("a drag pans the map", config.getMapX() == x + 30 && editor.isDirty());
		// SWT reports a double-click as down, up, down, double-click, up, so the listeners see the
		// same order they would from a real mouse.
		for (int type : new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseDown, SWT.MouseDoubleClick, SWT.MouseUp }) {
			mouse(canvas, type, 100, 100); // a double-click, as SWT reports it
		}
		checks.check("a double-click recentres the map", config.getMapX() == 0 && config.getMapY() == 0);

		// Zoom in must lift the factor above 1.1 and zoom out bring it back under it. Flip sets
		// xDirection to -1 and rotate sets 90 degrees; all of this is read before the reset that
		// should undo it.
		execute("ZoomIn");
		float zoomed = config.getZoomFactor();
		execute("ZoomOut");
		execute("FlipPlotHorizontal");
		execute("RotatePlotToRight");
		boolean changed = zoomed > 1.1f && config.getZoomFactor() < 1.1f && config.getxDirection() == -1
				&& config.getRotationFactor() == 90;
		execute("ResetPlotSettings");
		checks.check("zoom in and out, flip, rotate and reset change the plot", changed && config.getxDirection() == 1
				&& config.getRotationFactor() == 0 && config.getZoomFactor() == 1);

		// From index 0, next, next and previous leave index 1; getRight of the selected extra
		// dimension holds that index.
		execute("NextDimIndex");
		execute("NextDimIndex");
		execute("PreviousDimIndex");
		boolean stepped = config.getSelectedExtraDimInfo().getRight() == 1;
		// The first enabled Scale in the window is taken as the time slider. A maximum of 2 means
		// three time steps, and selecting 2 must move the plot to the last one.
		Scale slider = find(page.getWorkbenchWindow().getShell(), Scale.class).stream().filter(Scale::isEnabled)
				.findFirst().orElse(null);
		if (slider != null) {
			slider.setSelection(2);
			// Setting the selection in code fires no event, so Selection is sent by hand for the
			// slider's listeners to react.
			slider.notifyListeners(SWT.Selection, new Event());
		}
		checks.check("next, previous and the slider step through time", stepped && slider != null
				&& config.getSelectedExtraDimInfo().getRight() == 2 && slider.getMaximum() == 2);

		// The palette dialog gets "Blues" typed into its fields and the table row starting with
		// "Blues" picked.
		List<String> dialogs = answer(() -> execute("SelectColorPalette"), "Blues");
		checks.check("Color Palette picks the palette of the plot", "Blues".equals(config.getPaletteId()) && !dialogs.isEmpty());
		answer(() -> execute("GridProjectionSelection"), "EPSG:32633");
		checks.check("Projection picks the projection of the plot", "EPSG:32633".equals(config.getEpsgProjection()));

		// The plugin's instance preferences; the plot is redrawn after the change, and the
		// configuration sections must show the new grid, overlay, label and scale values.
		ScopedPreferenceStore preferences = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.lanvivio.capella.datascience.netcdf.ui");
		preferences.setValue("gridSizeVisible", true);
		preferences.setValue("overlayVisible", true);
		preferences.setValue("labelsShowDate", false);
		preferences.setValue("colorBarLength", 80);
		canvas.redraw();
		canvas.update();
		checks.check("the scale, grid, labels and overlay settings reach the plot", config.getGridVisualizationConfiSections().isVisible()
				&& config.getOverlayVisualizationConfiSections().isVisible() && !config.getLabelVisualizationConfiSections().isShowDate()
				&& config.getScaleVisualizationConfiSections().getLength() == 80);
		// Reset to defaults so the later plots are drawn with the default settings.
		Arrays.asList("gridSizeVisible", "overlayVisible", "labelsShowDate", "colorBarLength").forEach(preferences::setToDefault);
		// The cast passes an array holding one null instead of a null array. texts.length then
		// stays valid, nothing is typed, and pick falls back to the first row.
		dialogs = answer(() -> execute("OpenPreferencesDialog"), (String) null);
		checks.check("Plot Preferences opens the NetCDF plot preference page", dialogs.contains("Preferences"));

		checks.check("the Properties view shows the plotted variable", properties(editor, "temp"));

		// The outline is shown before the second editor is activated, so its current page belongs
		// to multi.nc.
		NCEditor second = (NCEditor) IDE.openEditor(page, multi, NCEditor.ID);
		page.showView(IPageLayout.ID_OUTLINE);
		page.activate(second);
		waitMillis(() -> false, 300);
		PageBookView outline = (PageBookView) page.findView(IPageLayout.ID_OUTLINE);
		Tree tree = (Tree) outline.getCurrentPage().getControl();
		// Outline labels start with the variable name followed by a space, so "v " matches v
		// alone.
		TreeItem v = Arrays.stream(tree.getItems()).filter(i -> i.getText().startsWith("v ")).findFirst().orElse(null);
		if (v != null) {
			tree.setSelection(v);
			// Listeners read event.item, and setSelection alone sends no event.
			Event event = new Event();
			event.item = v;
			tree.notifyListeners(SWT.Selection, event);
		}
		boolean outlined = "v".equals(second.getCurrentVariableName());
		// The toolbar variable chooser is told apart as the combo listing both u and v.
		Combo combo = find(page.getWorkbenchWindow().getShell(), Combo.class).stream()
				.filter(c -> Arrays.asList(c.getItems()).containsAll(List.of("u", "v"))).findFirst().orElse(null);
		if (combo != null) {
			combo.select(combo.indexOf("u"));
			combo.notifyListeners(SWT.Selection, new Event());
		}
		// The switch to u is polled for up to 5 seconds, since the combo's change may be drawn
		// later.
		checks.check("the outline and the toolbar combo switch the plotted variable",
				outlined && combo != null && waitMillis(() -> "u".equals(second.getCurrentVariableName()), 5000));
	}

	/** The NcML tree editor: filters, plot by dropping a variable (a map and a series), .ncconfig from variables, extract. */
	private NetCDFPlotView treeEditor(IFile ocean, IFile multi) throws Exception {
		// Without an editor id the default editor for the file opens, the NcML tree editor.
		NetCDFMultiPageEditor tree = (NetCDFMultiPageEditor) IDE.openEditor(page, ocean);
		ITreeContentProvider content = (ITreeContentProvider) tree.getViewer().getContentProvider();
		// Null when the file has no temp; drop then returns null and the plot checks fail.
		VariableType temp = tree.getNetCDFType().getVariableExt("temp").orElse(null);
		// Children are read again after each filter command, because the filters change what the
		// content provider returns. The attributes of temp are read before any filter: 3 are
		// expected.
		List<Object> before = children(content, tree.getNetCDFType());
		List<Object> attributes = children(content, temp);
		handlers.executeCommand("org.lanvivio.capella.datascience.services.commands.netcdf.filter.FilterVariableByDimRank", null);
		List<Object> ranks = children(content, tree.getNetCDFType());
		handlers.executeCommand("org.lanvivio.capella.datascience.services.commands.netcdf.filter.HideAttributes", null);
		List<Object> after = children(content, tree.getNetCDFType());
		// Expected counts: 1 variable under the dataset before the rank filter, 5 after it with
		// attributes still listed, and after hiding attributes 5 variables and no attributes,
		// neither under the dataset nor under temp.
		checks.check("the tree filters hide the variables under two dimensions, then the attributes (of the dataset and its variables)",
				count(before, VariableType.class) == 1 && count(ranks, VariableType.class) == 5
						&& count(ranks, AttributeType.class) > 0 && count(after, AttributeType.class) == 0
						&& count(after, VariableType.class) == 5 && count(attributes, AttributeType.class) == 3
						&& count(children(content, temp), AttributeType.class) == 0);
		checks.check("Plot Variable's dialog draws its X and Y choosers", axisChooserDrawn(tree, temp));

		NetCDFPlotView view = drop(temp);
		checks.check("dropping a variable of the tree on the navigator opens its plot", view != null
				&& view.getVisualizationInfo() != null && view.getVisualizationConfig().getVariable() == temp);

		// The selection and the activation make the extract command act on temp in this editor.
		tree.setSelectionToViewer(List.of(temp));
		page.activate(tree);
		// The old output is removed first, so a file left by an earlier run cannot pass the check.
		deleted("temperature_extract.nc");
		answer(() -> execute("ExtractNetCDFSubset"), PROJECT);
		checks.check("Extract Variables Subset writes the chosen variable into temperature_extract.nc",
				variables("temperature_extract.nc").contains("temp"));

		page.activate(tree);
		// The first dialog gets the project name and every later one "created", the name of the
		// .ncconfig file.
		answer(() -> execute("CreateNCConfigFromVariables"), PROJECT, "created");
		checks.check("Create .ncconfig from Variables writes a book and opens it in the NC editor",
				page.getActiveEditor() instanceof NCEditor e && e.getAvailableVariableNames().contains("temp")
						&& project.getFile("created.ncconfig").exists());

		// multi.nc holds level(time), a one-dimensional variable, so its drop should give a series
		// whose X axis is named homogeneous. A series has fewer colours than a map, hence the
		// lower threshold of 5.
		NetCDFMultiPageEditor multiTree = (NetCDFMultiPageEditor) IDE.openEditor(page, multi);
		VariableType level = multiTree.getNetCDFType().getVariableExt("level").orElse(null);
		NetCDFPlotView series = drop(level);
		checks.check("a variable of one dimension plots as a series", series != null && series.getVisualizationInfo() != null
				&& "homogeneous".equals(series.getVisualizationConfig().getXAxis().getName()) && colours(series.getPlotCanvas()) > 5);
		// The temp plot is handed on to plotView.
		return view;
	}

	/** The plot view: animation, reveal in the editor, PNG, all frames, video, .ncconfig export and reopening. */
	private void plotView(NetCDFPlotView view) throws Exception {
		VariableVisualizationConfiguration config = view.getVisualizationConfig();
		checks.check("the Properties view shows the variable of the plot view", properties(view, "temp"));
		page.activate(view);
		// A step's key is the drawn minimum plus a hash of the image bytes; the first key seen for
		// a step is kept and every later sample must match it.
		Map<Integer, String> shown = new HashMap<>(); // each step's drawn range and image, the first one's before Animate
		List<Integer> steps = new ArrayList<>();
		// An array because the lambda may only capture effectively final locals.
		boolean[] matching = { true };
		BooleanSupplier sample = () -> {
			int step = config.getSelectedExtraDimInfo().getRight();
			String drawn = view.getVisualizationInfo().getMin() + " " + Arrays.hashCode(view.getVisualizationInfo().getImageData().data);
			// steps keeps only changes of step. The supplier turns true once the first step comes
			// round again: for 0,1,2,0, lastIndexOf(0) is 3.
			matching[0] &= drawn.equals(shown.computeIfAbsent(step, s -> drawn));
			if (steps.isEmpty() || steps.get(steps.size() - 1) != step)
				steps.add(step);
			return steps.lastIndexOf(steps.get(0)) > 0;
		};
		// Samples the step shown before Animate, so the step the animation must return to is
		// recorded first.
		sample.getAsBoolean();
		// The same command starts the animation and, run again, stops it.
		execute("ExportAnimatedPlotImage");
		boolean animated = waitMillis(sample, 10000);
		execute("ExportAnimatedPlotImage");
		checks.check("Animate steps the plot through every step and back to the first, each drawn with its own field, until stopped",
				animated && matching[0] && steps.size() > 2);

		// A magenta shell over the top-left 150 by 150 of the canvas, placed in display
		// coordinates by map, stays visible during the export. The PNG must not contain a single
		// magenta pixel.
		Shell menu = new Shell(view.getSite().getShell(), SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_FOCUS); // the menu just used, still drawn over the plot
		menu.setBackground(menu.getDisplay().getSystemColor(SWT.COLOR_MAGENTA));
		menu.setBounds(menu.getDisplay().map(view.getPlotCanvas(), null, new Rectangle(0, 0, 150, 150)));
		menu.setVisible(true);
		waitMillis(() -> false, 300);
		answer(() -> execute("ExportPlotImage"), PROJECT);
		menu.dispose();
		ImageData png = picture("temp_lon-lat.png");
		// palette.getRGB turns a pixel value into its colour for both direct and indexed images.
		checks.check("Export Image writes the plot alone as PNG", png != null && IntStream.range(0, png.width * png.height)
				.noneMatch(i -> png.palette.getRGB(png.getPixel(i % png.width, i / png.width)).equals(new RGB(255, 0, 255))));
		exports(deep());

		page.activate(view);
		// Kept to compare the data range with the editor that reopens the export; min and max may
		// differ by less than 0.01 in total.
		var range = view.getVisualizationInfo();
		answer(() -> execute("ExportNCConfig"), PROJECT, "exported");
		IFile exported = project.getFile("exported.ncconfig");
		checks.check("Export .ncconfig writes the plot configuration and the NC editor reopens it, drawing the file's data range", exported.exists()
				&& IDE.openEditor(page, exported) instanceof NCEditor e && "temp".equals(e.getCurrentVariableName())
				&& e.getVisualizationInfo() != null && Math.abs(range.getMin().doubleValue() - e.getVisualizationInfo().getMin().doubleValue())
						+ Math.abs(range.getMax().doubleValue() - e.getVisualizationInfo().getMax().doubleValue()) < 0.01);

		page.closeAllEditors(false); // the NcML tree editor too, which IDE.openEditor would return
		// Opening temperature.nc in the NC editor gives the link command an editor on the file to
		// start from; the command's return value is the variable it revealed.
		IDE.openEditor(page, project.getFile("temperature.nc"), NCEditor.ID);
		Object revealed = handlers.executeCommand(COMMANDS + "FromPlotViewToEditorLink", null);
		checks.check("Show Variable in Editor, from an NC editor on the file, selects the plotted variable in the NcML tree editor", revealed instanceof VariableType
				&& page.getActiveEditor() instanceof NetCDFMultiPageEditor tree
				&& ((IStructuredSelection) tree.getSelection()).getFirstElement() == revealed);
	}

	/** Export Video and Export All Frames on a plot of two extra dimensions whose map height is odd. */
	private void exports(NetCDFPlotView view) throws Exception {
		VariableVisualizationConfiguration config = view.getVisualizationConfig();
		page.activate(view);
		// The 15-second pause is part of the step because answer stops polling shells once the
		// step returns, and the video dialog must be answered while it is encoded.
		List<String> dialogs = answer(() -> {
			execute("ExportImagesAsVideo");
			waitMillis(() -> false, 15000);
		}, PROJECT);
		// The output name is built from the variable and its two axes.
		File video = project.getFile("chl_lon-lat.mp4").getLocation().toFile();
		int frames = 0;
		long coloured = 0; // of the 100 rows under the date, as drawn by the field's palette
		if (video.length() > 1000) { // a video of no frame (56 bytes) is not read
			try (FileChannelWrapper in = NIOUtils.readableChannel(video)) {
				frames = MP4Demuxer.createMP4Demuxer(in).getVideoTracks().get(0).getMeta().getTotalFrames();
			}
			// Frame 0 is sampled over 400 columns by 100 rows starting at y = 40. A pixel counts
			// when its brightest and dimmest channels differ by more than 40: 0x3050A0 gives 160 -
			// 48 = 112 and counts, while a grey does not.
			BufferedImage frame = AWTFrameGrab.getFrame(video, 0);
			coloured = IntStream.range(0, 40000).map(i -> frame.getRGB(i % 400, 40 + i / 400)).filter(c -> Math.max(c >> 16 & 255,
					Math.max(c >> 8 & 255, c & 255)) - Math.min(c >> 16 & 255, Math.min(c >> 8 & 255, c & 255)) > 40).count();
		}
		// time has 3 steps, so three frames; more than 20000 coloured pixels means over half of
		// the sampled area.
		checks.check("Export Video of a 400 x 333 map encodes one MP4 frame per time step, showing the field",
				config.getMapHeight() == 333 && dialogs.contains("Video Generation") && frames == 3 && coloured > 20000);
		page.activate(view);
		// String.valueOf also handles a null visualization info without throwing.
		String drawn = String.valueOf(view.getVisualizationInfo());
		execute("NextDimIndex");
		execute("PreviousDimIndex");
		checks.check("after Export Video the plot draws the step it shows (next then previous step draw it again)",
				drawn.equals(String.valueOf(view.getVisualizationInfo())));

		Map<DimensionType, Integer> steps = new LinkedHashMap<>(); // the stepped dimension last, as a HashMap may list it
		// Sorting by a boolean key puts false first, so the selected dimension comes last; each
		// dimension keeps its current index.
		config.getCurreExtraDims().stream().sorted(Comparator.comparing((DimensionType d) -> d == config.getSelectedExtraDim()))
				.forEach(d -> steps.put(d, config.getCurreExtraDimsMap().get(d)));
		config.setCurreExtraDims(steps);
		answer(() -> execute("ExportAllPlotImage"), PROJECT);
		// Indices 0 to 3 are read: the fourth GIF must be missing, and the three present ones must
		// differ from each other by their pixel bytes.
		List<ImageData> gifs = IntStream.range(0, 4).mapToObj(i -> picture("chl_lon-lat_" + i + ".gif")).toList();
		checks.check("Export All Frames writes one viewable GIF per time step, each of its own step", gifs.get(3) == null
				&& gifs.stream().limit(3).filter(Objects::nonNull).map(g -> Arrays.hashCode(g.data)).distinct().count() == 3);
	}

	/** The plot of chl in deep.nc: chl(time=3, depth=2, lat=10, lon=12), other values at every step. */
	private NetCDFPlotView deep() throws Exception {
		IFile file = project.getFile("deep.nc");
		Group.Builder root = new Group.Builder().addDimension(new Dimension("time", 3)).addDimension(new Dimension("depth", 2))
				.addDimension(new Dimension("lat", 10)).addDimension(new Dimension("lon", 12));
		root.addVariable(Variable.builder().setName("chl").setDataType(DataType.FLOAT).setDimensionsByName("time depth lat lon"));
		// 720 = 3 * 2 * 10 * 12, laid out with lon varying fastest; sin(i / 7.0) gives each time
		// and depth a different field.
		float[] chl = new float[720];
		for (int i = 0; i < chl.length; i++) {
			chl[i] = (float) Math.sin(i / 7.0);
		}
		// The array shape must match the declared dimensions, or the write fails.
		try (NetcdfFormatWriter writer = NetcdfFormatWriter.createNewNetcdf3(file.getLocation().toOSString()).setRootGroup(root).build()) {
			writer.write("chl", Array.factory(DataType.FLOAT, new int[] { 3, 2, 10, 12 }, chl));
		}
		// The workspace only sees a file written straight to disk after a refresh, and openEditor
		// needs it.
		project.refreshLocal(IResource.DEPTH_ONE, null);
		NetCDFMultiPageEditor tree = (NetCDFMultiPageEditor) IDE.openEditor(page, file);
		return drop(tree.getNetCDFType().getVariableExt("chl").orElse(null));
	}

	/** A THREDDS dataset of the stand-in: its variables sub-selected in the wizard and extracted over OPeNDAP. */
	private void remote() throws Exception {
		// A registry with one server and one catalog pointing at the THREDDS catalog is saved as
		// remote.thredds and then opened.
		TDSServersRegistry registry = threddsFactory.eINSTANCE.createTDSServersRegistry();
		TDSServer server = threddsFactory.eINSTANCE.createTDSServer();
		TDSCatalog catalog = threddsFactory.eINSTANCE.createTDSCatalog();
		catalog.setCatlogXmlUrl(thredds + "catalog.xml");
		server.getCatalogs().add(catalog);
		registry.getServers().add(server);
		IFile file = project.getFile("remote.thredds");
		ThreddsUtils.saveThredds(registry, file.getLocation().toFile());
		project.refreshLocal(IResource.DEPTH_ONE, null);
		threddsEditor editor = (threddsEditor) IDE.openEditor(page, file);
		// The catalog is read back from the editor's own resource, because actions run on the
		// editor's model objects, not on the ones built above.
		TDSCatalog opened = ((TDSServersRegistry) editor.getEditingDomain().getResourceSet().getResources().get(0)
				.getContents().get(0)).getServers().get(0).getCatalogs().get(0);
		action(editor, opened, "Refresh Catalog");
		// Refresh Catalog fills the tree over the network; sst.nc is waited for for up to 20
		// seconds.
		waitMillis(() -> element(opened, "sst.nc") != null, 20000);
		deleted("sst_extract.nc");
		List<String> dialogs = answer(() -> action(editor, element(opened, "sst.nc"), "Odap Extract Subset"), PROJECT);
		checks.check("Odap Extract Subset shows the remote dataset's variables in the sub-selection wizard",
				dialogs.contains("Extract Netcdf Variables To new Dataset"));
		checks.check("the chosen variables are extracted over OPeNDAP into sst_extract.nc",
				variables("sst_extract.nc").contains("sst"));
	}

	/** Merge Variables Subsets on two files selected in the Project Explorer, never opened before. */
	private void merge() throws Exception {
		// Both files are freshly downloaded, and their earlier extracts deleted, so only this
		// merge can produce the outputs.
		IFile wind = download("ocean/forecast/wind.nc", "wind.nc");
		IFile sst = download("sst.nc", "sst.nc");
		deleted("wind_extract.nc");
		deleted("sst_extract.nc");
		ISetSelectionTarget explorer = (ISetSelectionTarget) page.showView(IPageLayout.ID_PROJECT_EXPLORER); // its input given by SearchChecks
		// selectReveal is tried again on each poll, because the explorer may not list the new
		// files yet; the wait ends once the page selection holds both.
		waitMillis(() -> { // once the explorer shows the new files
			explorer.selectReveal(new StructuredSelection(List.of(wind, sst)));
			return ((IStructuredSelection) page.getSelection()).size() == 2;
		}, 5000);
		// With a null answer nothing is typed, the first rows are picked and every box of a check
		// tree is ticked, so every variable of both files is chosen.
		answer(() -> execute("MergeNetCDFSubset"), (String) null);
		checks.check("Merge Variables Subsets on two files writes the chosen variables of both beside each",
				variables("wind_extract.nc").containsAll(List.of("wind_speed", "sst"))
						&& variables("sst_extract.nc").containsAll(List.of("wind_speed", "sst")));
	}

	/** Plot Variable on the variable (a double-click in the tree): a dimension picked in the dialog's X chooser is drawn picked. */
	private boolean axisChooserDrawn(NetCDFMultiPageEditor tree, VariableType variable) {
		// The tree selection is the variable the double-click opens the dialog for.
		tree.setSelectionToViewer(List.of(variable));
		boolean[] drawn = { false };
		Display display = Display.getCurrent();
		// DefaultSelection opens the dialog. If it is modal, the notify call below runs its event
		// loop, so this timer fires inside it and closing the shell lets the call return.
		display.timerExec(1000, () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof NetcdfVariableVizualisationConfigurationDialog) {
					Tree x = find(shell, Tree.class).get(0);
					// The X chooser is captured before the selection and again 300 ms after, and
					// the two must differ in pixels.
					byte[] shown = shown(x).data;
					x.setSelection(x.getItem(x.getItemCount() - 1)); // the first is picked at first
					waitMillis(() -> false, 300);
					drawn[0] = !Arrays.equals(shown, shown(x).data);
					shell.close();
				}
			}
		});
		// With no dialog open, drawn stays false and the method returns false.
		tree.getViewer().getControl().notifyListeners(SWT.DefaultSelection, new Event());
		return drawn[0];
	}

	/** Whether the Properties view shows that value for the part, once the part is activated. */
	private boolean properties(IWorkbenchPart part, String value) throws Exception {
		page.showView(IPageLayout.ID_PROP_SHEET);
		page.activate(part);
		waitMillis(() -> false, 500);
		PageBookView properties = (PageBookView) page.findView(IPageLayout.ID_PROP_SHEET);
		// Column 1 of the property tree holds the values; any row showing the value is enough.
		return find((Composite) properties.getCurrentPage().getControl(), Tree.class).stream()
				.flatMap(t -> Arrays.stream(t.getItems())).anyMatch(i -> value.equals(i.getText(1)));
	}

	private NetCDFPlotView drop(VariableType variable) {
		if (variable == null) {
			return null;
		}
		// Sets the local selection transfer the way a drag from the tree would, then drops on the
		// project; the operation and the event are passed as null.
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(variable));
		new NetcdfVariablesCommonDropAdapterAssistant().handleDrop(null, null, project);
		waitMillis(() -> false, 500);
		// The plot opened by the drop becomes the active part; anything else gives null.
		return page.getActivePart() instanceof NetCDFPlotView view ? view : null;
	}

	private void execute(String command) throws Exception {
		handlers.executeCommand(COMMANDS + command, null);
		// A short pause to let the command's effects be drawn.
		waitMillis(() -> false, 200);
	}

	/**
	 * Like Runnable, but a step may throw checked exceptions.
	 */
	private interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs the step while answering the dialogs that open, as a user would: the i-th dialog gets the
	 * i-th text (the last one after) typed into its fields, the row of a table or tree starting with
	 * that text picked (else the first), check boxes of a tree checked, and its default button
	 * pressed. Returns the titles of the dialogs.
	 */
	private List<String> answer(Step step, String... texts) throws Exception {
		List<String> titles = new ArrayList<>();
		Map<Shell, Integer> seen = new HashMap<>();
		Map<Shell, Integer> ticks = new HashMap<>();
		boolean[] done = { false };
		Display display = Display.getCurrent();
		// The timer runs on the UI thread every 300 ms. It can fire while the step runs only
		// because a dialog or a wait inside the step keeps processing events.
		display.timerExec(300, new Runnable() {
			@Override
			public void run() {
				// Set in the finally below, even when the step throws, so the timer stops arming
				// itself again.
				if (done[0]) {
					return;
				}
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof Window && !shell.isDisposed()) {
						boolean first = !seen.containsKey(shell);
						// Shells are numbered in the order they first appear. For texts {PROJECT,
						// "created"}, the first dialog gets PROJECT and the second and any third
						// get "created", since min(2, 1) is 1.
						seen.putIfAbsent(shell, seen.size());
						String text = texts[Math.min(seen.get(shell), texts.length - 1)];
						if (first) {
							titles.add(shell.getText());
							find(shell, Text.class).stream().filter(t -> text != null && (t.getStyle() & SWT.READ_ONLY) == 0)
									.forEach(t -> t.setText(text));
							// Picking and pressing wait for the next tick, 300 ms later, so the
							// dialog can react to the typed text first.
							continue;
						}
						pick(shell, text);
						Button ok = shell.getDefaultButton();
						if (ok != null && ok.isEnabled()) {
							ok.notifyListeners(SWT.Selection, new Event());
						} else if (ticks.merge(shell, 1, Integer::sum) > 30) {
							shell.close(); // a dialog that cannot be answered fails its check
						}
					}
				}
				display.timerExec(300, this);
			}
		});
		try {
			step.run();
		} finally {
			done[0] = true;
		}
		return titles;
	}

	private static void pick(Shell shell, String text) {
		for (Table table : find(shell, Table.class)) {
			// Only tables that still have no selection are touched, so a row is picked once. The
			// last row with a cell starting with the text wins; otherwise row 0.
			if (table.getSelectionCount() == 0 && table.getItemCount() > 0) {
				int row = 0;
				for (int i = 0; i < table.getItemCount(); i++) {
					// A table with no columns still has its text at column 0, hence at least one
					// column is read.
					for (int c = 0; c < Math.max(1, table.getColumnCount()); c++) {
						if (text != null && table.getItem(i).getText(c).startsWith(text)) {
							row = i;
						}
					}
				}
				table.setSelection(row);
				table.notifyListeners(SWT.Selection, new Event());
			}
		}
		for (Tree tree : find(shell, Tree.class)) {
			// Only the top-level items of a check tree are ticked. The Selection event carries
			// detail CHECK, as SWT sends when a box is toggled.
			if ((tree.getStyle() & SWT.CHECK) != 0) {
				for (TreeItem item : tree.getItems()) {
					if (!item.getChecked()) {
						item.setChecked(true);
						Event event = new Event();
						event.item = item;
						event.detail = SWT.CHECK;
						tree.notifyListeners(SWT.Selection, event);
					}
				}
			}
		}
	}

	/** Runs the action of the THREDDS editor's context menu that has that text, on the element. */
	private static void action(threddsEditor editor, TDSElement element, String text) {
		editor.setSelectionToViewer(List.of(element));
		MenuManager menu = new MenuManager();
		// menuAboutToShow fills the menu from the current selection. Every enabled action with
		// that text is run, not only the first.
		editor.menuAboutToShow(menu);
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText()) && a.getAction().isEnabled()) {
				a.getAction().run();
			}
		}
	}

	private static TDSElement element(TDSElement below, String name) {
		// eAllContents walks all descendants depth first, and the first element with the name is
		// returned.
		for (TreeIterator<EObject> it = below.eAllContents(); it.hasNext();) {
			if (it.next() instanceof TDSElement e && name.equals(e.getName())) {
				return e;
			}
		}
		return null;
	}

	private static List<Object> children(ITreeContentProvider content, Object parent) {
		// unwrap removes the editing domain's wrappers, so count's instanceof checks see the model
		// objects themselves.
		return Arrays.stream(content.getChildren(parent)).map(AdapterFactoryEditingDomain::unwrap)
				.collect(Collectors.toList());
	}

	private static long count(List<Object> objects, Class<?> type) {
		return objects.stream().filter(type::isInstance).count();
	}

	/** The number of colours of the canvas as shown. */
	private static int colours(Canvas canvas) {
		canvas.redraw();
		ImageData data = shown(canvas);
		Set<Integer> pixels = new HashSet<>();
		// Every third pixel in each direction is sampled, so a 400 by 300 canvas gives 134 * 100
		// samples; distinct pixel values are counted.
		for (int x = 0; x < data.width; x += 3) {
			for (int y = 0; y < data.height; y += 3) {
				pixels.add(data.getPixel(x, y));
			}
		}
		return pixels.size();
	}

	/** The control as shown on the screen. */
	private static ImageData shown(Control control) {
		// update flushes pending paints so copyArea copies what is actually on the screen. The
		// image is disposed because ImageData is a device-independent copy.
		control.update();
		Image image = new Image(control.getDisplay(), control.getSize().x, control.getSize().y);
		GC gc = new GC(control);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		return data;
	}

	private static void mouse(Canvas canvas, int type, int x, int y) {
		Event event = new Event();
		// Button 1 is the left button the canvas's listeners react to.
		event.button = 1;
		event.x = x;
		event.y = y;
		canvas.notifyListeners(type, event);
	}

	/** The variables of a NetCDF file of the project; empty when it cannot be read. */
	private List<String> variables(String name) {
		try {
			// Refreshed first so an output written by a command resolves; any failure, including a
			// missing file, gives an empty list.
			project.refreshLocal(IResource.DEPTH_ONE, null);
			try (NetcdfFile file = NetcdfFiles.open(project.getFile(name).getLocation().toOSString())) {
				return file.getVariables().stream().map(Variable::getShortName).collect(Collectors.toList());
			}
		} catch (Exception e) {
			return List.of();
		}
	}

	/** The picture of an image file of the project; null when it cannot be read. */
	private ImageData picture(String name) {
		try {
			// ImageLoader.load throws an SWTException, which is a RuntimeException, for a missing
			// or unreadable file; only the first frame is kept.
			return new ImageLoader().load(project.getFile(name).getLocation().toOSString())[0];
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void deleted(String name) throws Exception {
		// Deleted on disk, then refreshed so the workspace forgets the file too.
		Files.deleteIfExists(project.getFile(name).getLocation().toFile().toPath());
		project.refreshLocal(IResource.DEPTH_ONE, null);
	}

	private IFile download(String path, String name) throws Exception {
		IFile file = project.getFile(name);
		try (InputStream in = new URL(thredds + "fileServer/" + path).openStream()) {
			// REPLACE_EXISTING lets a rerun overwrite the copy from an earlier run.
			Files.copy(in, file.getLocation().toFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		project.refreshLocal(IResource.DEPTH_ONE, null);
		return file;
	}

	/** multi.nc: u(time=4, lat=3, lon=5), v(lat, lon) and the series level(time). */
	private IFile writeMulti() throws Exception {
		IFile file = project.getFile("multi.nc");
		Group.Builder root = new Group.Builder().addDimension(new Dimension("time", 4)).addDimension(new Dimension("lat", 3))
				.addDimension(new Dimension("lon", 5));
		root.addVariable(Variable.builder().setName("u").setDataType(DataType.FLOAT).setDimensionsByName("time lat lon"));
		root.addVariable(Variable.builder().setName("v").setDataType(DataType.FLOAT).setDimensionsByName("lat lon"));
		root.addVariable(Variable.builder().setName("level").setDataType(DataType.FLOAT).setDimensionsByName("time"));
		// 60 = 4 * 3 * 5. v reuses the first 15 values, u's first time step, and level's 1, 3, 2,
		// 4 is not monotonic.
		float[] u = new float[60];
		for (int i = 0; i < u.length; i++) {
			u[i] = (float) Math.sin(i / 7.0);
		}
		try (NetcdfFormatWriter writer = NetcdfFormatWriter.createNewNetcdf3(file.getLocation().toOSString()).setRootGroup(root).build()) {
			writer.write("u", Array.factory(DataType.FLOAT, new int[] { 4, 3, 5 }, u));
			writer.write("v", Array.factory(DataType.FLOAT, new int[] { 3, 5 }, Arrays.copyOf(u, 15)));
			writer.write("level", Array.factory(DataType.FLOAT, new int[] { 4 }, new float[] { 1, 3, 2, 4 }));
		}
		project.refreshLocal(IResource.DEPTH_ONE, null);
		return file;
	}
}
