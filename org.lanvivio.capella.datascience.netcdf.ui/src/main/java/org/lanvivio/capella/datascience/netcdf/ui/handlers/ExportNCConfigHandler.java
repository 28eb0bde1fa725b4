/*
 * Takes the visualization settings of the active NetCDF plot view and saves them, together with a
 * copy of the NetCDF model that holds the plotted variable, as an .ncconfig file in a workspace
 * folder chosen by the user. The execute method asks for a folder and a file name, then builds an
 * EMF configuration model with one section per settings group. The plotted variable, axis
 * dimensions and extra-dimension selections are looked up by name in the single copied NetcdfType,
 * so all saved references point into one tree. Anything not found there is copied in and appended
 * at the top level. A section the view lacks is built from preferences, and null values get fixed
 * defaults. The two recursive helpers search nested groups for a variable or a dimension by name.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.GroupType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFFactory;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.DimensionSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NcconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.util.NCConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.image.ImageUtils;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.GridVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.LabelsVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.LayoutVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.MapProjectionVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.OverlaysVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.ScaleVisualizationConfiguration;

/**
 * Exports the visualization configuration of the active NetCDF plot view into a self-contained
 * .ncconfig file saved to a chosen workspace location.
 */
public class ExportNCConfigHandler extends AbstractHandler {

	/**
	 * Used only to log an exception raised while building or saving the configuration.
	 */
	private static final Logger logger = Logger.getLogger(ExportNCConfigHandler.class);

	/**
	 * Runs the whole export. Cancelling either dialog, or a selection that does not resolve to a
	 * workspace container, ends without any message. Every path, including errors, returns null.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		if (window == null) {
			return null;
		}

		IWorkbenchPage page = window.getActivePage();
		INetCDFPlotPart plotPart = null;

		// The focused part is preferred. Otherwise the open plot view is found by its id, so the
		// export still works when another part, such as an editor, has focus.
		if (page != null && page.getActivePart() instanceof INetCDFPlotPart) {
			plotPart = (INetCDFPlotPart) page.getActivePart();
		} else if (page != null) {
			plotPart = (INetCDFPlotPart) page.findView("org.lanvivio.capella.datascience.netcdf.ui.views.NetCDFPlotView");
		}

		// Stops with a warning when neither lookup gives a plot part or the part has nothing to
		// export.
		if (plotPart == null || plotPart.getVisualizationConfig() == null) {
			MessageDialog.openWarning(window.getShell(), "Export NetCDF Configuration",
					"No active NetCDF visualization configuration found to export.");
			return null;
		}

		VariableVisualizationConfiguration config = plotPart.getVisualizationConfig();
		Shell shell = window.getShell();

		// 1. Select target container/folder in workspace
		ContainerSelectionDialog containerDlg = new ContainerSelectionDialog(shell,
				ResourcesPlugin.getWorkspace().getRoot(), true,
				"Select destination project or directory in workspace:");
		// Closing or cancelling the folder dialog aborts silently.
		if (containerDlg.open() != org.eclipse.jface.window.Window.OK) {
			return null;
		}

		Object[] res = containerDlg.getResult();
		// The container dialog reports its choice as workspace paths, and only a single path is
		// accepted.
		if (res == null || res.length != 1 || !(res[0] instanceof IPath)) {
			return null;
		}
		IPath containerPath = (IPath) res[0];
		// findMember gives null when the chosen path no longer exists in the workspace, and the
		// export then stops.
		IContainer targetContainer = (IContainer) ResourcesPlugin.getWorkspace().getRoot().findMember(containerPath);
		if (targetContainer == null) {
			return null;
		}

		// 2. Input destination config file name
		String defaultName = (config.getVariable() != null) ? config.getVariable().getName() : "NC_Config";
		// The suffix is added only when it is missing. A variable named "temp" proposes
		// "temp.ncconfig", and "temp.ncconfig" is left unchanged.
		if (!defaultName.endsWith(".ncconfig")) {
			defaultName += ".ncconfig";
		}

		InputDialog dlg = new InputDialog(shell, "Export NetCDF Configuration",
				"Enter configuration file name:", defaultName, null);
		if (dlg.open() != org.eclipse.jface.window.Window.OK) {
			return null;
		}
		// The typed name gets the same suffix rule, so an empty entry becomes ".ncconfig".
		String fileName = dlg.getValue();
		if (!fileName.endsWith(".ncconfig")) {
			fileName += ".ncconfig";
		}

		// Everything from building the model to saving and refreshing is inside this try. Any
		// exception is logged and shown in an error dialog instead of reaching the command
		// framework.
		try {
			// 3. Build and populate EMF VariableVisualizationConfiguration object
			NcconfigFactory factory = NcconfigFactory.eINSTANCE;
			// The model type is written with its full name because the UI class of the same simple
			// name is imported and holds the source values.
			org.lanvivio.capella.datascience.netcdf.model.ncconfig.VariableVisualizationConfiguration emfVarVis =
					factory.createVariableVisualizationConfiguration();

			// — Variable source / general parameters —
			String varName = (config.getVariable() != null) ? config.getVariable().getName() : "Variable";
			// Without a variable the name falls back to "Variable", which differs from the
			// "NC_Config" file-name default. This name also appears in the root name, the
			// description and the default title.
			emfVarVis.setName(varName + " Config");
			emfVarVis.setVariableName(varName);
			emfVarVis.setPaletteId(config.getPaletteId() != null ? config.getPaletteId() : "Spectral");
			emfVarVis.setEpsgProjection(config.getEpsgProjection() != null ? config.getEpsgProjection() : "epsg::4326");
			emfVarVis.setZoomFactor(config.getZoomFactor());
			emfVarVis.setRotationFactor(config.getRotationFactor());
			emfVarVis.setXDirection(config.getxDirection());
			emfVarVis.setYDirection(config.getyDirection());
			// A depth of zero or less is replaced, so 0 or -5 is saved as 256.
			emfVarVis.setDepth(config.getDepth() > 0 ? config.getDepth() : 256);
			// Without map dimensions a 400 by 300 map size is written.
			if (config.getMapDimensions() != null) {
				emfVarVis.setMapWidth(config.getMapDimensions().width);
				emfVarVis.setMapHeight(config.getMapDimensions().height);
			} else {
				emfVarVis.setMapWidth(400);
				emfVarVis.setMapHeight(300);
			}
			emfVarVis.setOriginUrl(config.getOriginUrl() != null ? config.getOriginUrl() : "");

			// — Extract and copy NetcdfType here so copied variable and dimension references match exactly —
			NetcdfType origNetcdfType = (config.getVariable() != null) ? NcmlUtils.instance.getNetCDF(config.getVariable()) : null;
			// When NcmlUtils yields no NetcdfType, the variable's root container is used if it is
			// one. Otherwise its direct container is used if that is one.
			if (origNetcdfType == null && config.getVariable() != null) {
				EObject root = EcoreUtil.getRootContainer(config.getVariable());
				if (root instanceof NetcdfType) {
					origNetcdfType = (NetcdfType) root;
				} else if (config.getVariable().eContainer() instanceof NetcdfType) {
					origNetcdfType = (NetcdfType) config.getVariable().eContainer();
				}
			}
			// The whole source tree is copied in one EcoreUtil.copy call, so references between
			// the copied variables and dimensions stay inside the copy. Without a source tree an
			// empty NetcdfType is created.
			NetcdfType netcdfTypeCopy = origNetcdfType != null ? EcoreUtil.copy(origNetcdfType) : NetCDFFactory.eINSTANCE.createNetcdfType();

			// Sourced data & axis reference copying into the netcdfTypeCopy structure
			VariableType varCopy = null;
			// The variable is matched by name among the copy's top-level variables first, then
			// depth-first through nested groups. A variable with no name, or no match, is copied
			// on its own and appended to the top-level variables.
			if (config.getVariable() != null) {
				String varNameTarget = config.getVariable().getName();
				if (varNameTarget != null) {
					varCopy = netcdfTypeCopy.getVariable().stream()
							.filter(v -> varNameTarget.equals(v.getName()))
							.findFirst()
							.orElse(null);
					if (varCopy == null && !netcdfTypeCopy.getGroup1().isEmpty()) {
						varCopy = findVariableInGroups(netcdfTypeCopy.getGroup1(), varNameTarget);
					}
				}
				if (varCopy == null) {
					varCopy = EcoreUtil.copy(config.getVariable());
					netcdfTypeCopy.getVariable().add(varCopy);
				}
			}
			// Stays null when the view has no variable, and the model then has no variable
			// reference.
			emfVarVis.setVariable(varCopy);

			// Each axis dimension is resolved in the copy by name, top level first and then
			// groups, keeping the view's axis order. Null entries are skipped. Unnamed or
			// unmatched dimensions are copied and appended to the copy's top-level dimensions.
			if (config.getAxis() != null) {
				for (DimensionType axisDim : config.getAxis()) {
					if (axisDim != null) {
						String dimName = axisDim.getName();
						DimensionType matchedDim = null;
						if (dimName != null && !dimName.isEmpty()) {
							matchedDim = netcdfTypeCopy.getDimension().stream()
									.filter(d -> dimName.equals(d.getName()))
									.findFirst()
									.orElse(null);
							if (matchedDim == null && !netcdfTypeCopy.getGroup1().isEmpty()) {
								matchedDim = findDimensionInGroups(netcdfTypeCopy.getGroup1(), dimName);
							}
						}
						if (matchedDim == null) {
							matchedDim = EcoreUtil.copy(axisDim);
							netcdfTypeCopy.getDimension().add(matchedDim);
						}
						emfVarVis.getAxis().add(matchedDim);
					}
				}
			}
			// Each extra-dimension entry becomes a selection item, in the map's iteration order. A
			// null name is stored as "" and a null index as 0, so an entry with key "time" and
			// value null saves index 0.
			if (config.getCurreExtraDimsMap() != null) {
				for (Map.Entry<DimensionType, Integer> entry : config.getCurreExtraDimsMap().entrySet()) {
					if (entry.getKey() != null) {
						String dimName = entry.getKey().getName();
						DimensionSelectionItem item = factory.createDimensionSelectionItem();
						item.setDimensionName(dimName != null ? dimName : "");
						item.setSelectedIndex(entry.getValue() != null ? entry.getValue().intValue() : 0);
						
						// A dimension appended during the axis step is now found by name. For
						// example, an unmatched axis "time" copied in above is reused here as the
						// same object instead of being copied again.
						DimensionType matchedDim = null;
						if (dimName != null && !dimName.isEmpty()) {
							matchedDim = netcdfTypeCopy.getDimension().stream()
									.filter(d -> dimName.equals(d.getName()))
									.findFirst()
									.orElse(null);
							if (matchedDim == null && !netcdfTypeCopy.getGroup1().isEmpty()) {
								matchedDim = findDimensionInGroups(netcdfTypeCopy.getGroup1(), dimName);
							}
						}
						if (matchedDim == null) {
							matchedDim = EcoreUtil.copy(entry.getKey());
							netcdfTypeCopy.getDimension().add(matchedDim);
						}
						item.setDimension(matchedDim);
						emfVarVis.getExtraDimensions().add(item);
					}
				}
			}

			// — Grid Visualization —
			GridVisualizationConfiguration uiGrid = config.getGridVisualizationConfiSections();
			// A missing section is replaced by a fresh one filled from preferences. The same
			// applies to every section below, so the saved file always contains all six sections.
			if (uiGrid == null) {
				uiGrid = new GridVisualizationConfiguration();
				uiGrid.initFromPreferences();
			}
			org.lanvivio.capella.datascience.netcdf.model.ncconfig.GridVisualizationConfiguration emfGrid =
					factory.createGridVisualizationConfiguration();
			emfGrid.setSpacingEW(uiGrid.getSpacingEW());
			emfGrid.setSpacingNS(uiGrid.getSpacingNS());
			emfGrid.setOffsetParrallelToEquator(uiGrid.isOffsetParrallelToEquator());
			emfGrid.setStrokeStyle(uiGrid.getStrokeStyle());
			// When the color converts to null, black "0,0,0" is written.
			emfGrid.setColor(ImageUtils.instance.toRGBString(uiGrid.getColor()) != null ? ImageUtils.instance.toRGBString(uiGrid.getColor()) : "0,0,0");
			emfGrid.setWeight(uiGrid.getWeight());
			emfGrid.setLabelFont(uiGrid.getLabelFont() != null ? uiGrid.getLabelFont() : "SansSerif");
			emfGrid.setSizeFont(uiGrid.getSizeFont());
			emfGrid.setVisible(uiGrid.isVisible());
			emfVarVis.setGridVisualizationConfiSections(emfGrid);

			// — Layout Visualization —
			LayoutVisualizationConfiguration uiLayout = config.getLayoutVisualizationConfiSections();
			if (uiLayout == null) {
				uiLayout = new LayoutVisualizationConfiguration();
				uiLayout.initFromPreferences();
			}
			org.lanvivio.capella.datascience.netcdf.model.ncconfig.LayoutVisualizationConfiguration emfLayout =
					factory.createLayoutVisualizationConfiguration();
			emfLayout.setIncludeTitle(uiLayout.isIncludeTitle());
			emfLayout.setIncludeAxesInfo(uiLayout.isIncludeAxesInfo());
			emfLayout.setIncludeScaleColorBar(uiLayout.isIncludeScaleColorBar());
			emfLayout.setIncludeStrokeInfo(uiLayout.isIncludeStrokeInfo());
			emfLayout.setIncludeFootnotes(uiLayout.isIncludeFootnotes());
			emfLayout.setIncludeStandardMargin(uiLayout.isIncludeStandardMargin());
			emfLayout.setInclude(uiLayout.isInclude());
			// The fallback background comes from the system widget background color when a default
			// display is available, otherwise "240,240,240".
			String defaultExportBg = Display.getDefault() != null
					? ImageUtils.instance.toRGBString(Display.getDefault().getSystemColor(org.eclipse.swt.SWT.COLOR_WIDGET_BACKGROUND))
					: "240,240,240";
			// Fallback order: the section's own background, then the default computed above, then
			// the literal "240,240,240".
			emfLayout.setBackground(ImageUtils.instance.toRGBString(uiLayout.getBackground()) != null ? ImageUtils.instance.toRGBString(uiLayout.getBackground()) : (defaultExportBg != null ? defaultExportBg : "240,240,240"));
			emfVarVis.setLayoutVisualizationConfiSections(emfLayout);

			// — Labels Visualization —
			LabelsVisualizationConfiguration uiLabels = config.getLabelVisualizationConfiSections();
			if (uiLabels == null) {
				uiLabels = new LabelsVisualizationConfiguration();
				uiLabels.initFromPreferences();
			}
			org.lanvivio.capella.datascience.netcdf.model.ncconfig.LabelsVisualizationConfiguration emfLabels =
					factory.createLabelsVisualizationConfiguration();
			// A null title falls back to the variable name, so an untitled "sst" plot is titled
			// "sst".
			emfLabels.setTitle(uiLabels.getTitle() != null ? uiLabels.getTitle() : varName);
			emfLabels.setSubTitle(uiLabels.getSubTitle() != null ? uiLabels.getSubTitle() : "");
			emfLabels.setFootNote(uiLabels.getFootNote() != null ? uiLabels.getFootNote() : "");
			emfLabels.setShowMinMax(uiLabels.isShowMinMax());
			emfLabels.setShowDate(uiLabels.isShowDate());
			emfLabels.setFontName(uiLabels.getFontName() != null ? uiLabels.getFontName() : "SansSerif");
			emfLabels.setTextformat(uiLabels.getTextformat() != null ? uiLabels.getTextformat() : "%.1f");
			// Font sizes of zero or less fall back to 8, 6 and 5 for title, subtitle and footnote,
			// so a title size of 0 is saved as 8.
			emfLabels.setTitleFontSize(uiLabels.getTitleFontSize() > 0 ? uiLabels.getTitleFontSize() : 8);
			emfLabels.setSubTitleFontSize(uiLabels.getSubTitleFontSize() > 0 ? uiLabels.getSubTitleFontSize() : 6);
			emfLabels.setFootnoteFontSize(uiLabels.getFootnoteFontSize() > 0 ? uiLabels.getFootnoteFontSize() : 5);
			emfVarVis.setLabelVisualizationConfiSections(emfLabels);

			// — Projections Visualization —
			MapProjectionVisualizationConfiguration uiProj = config.getProjectionsVisualizationConfiSections();
			if (uiProj == null) {
				uiProj = new MapProjectionVisualizationConfiguration();
				uiProj.initFromPreferences();
			}
			org.lanvivio.capella.datascience.netcdf.model.ncconfig.MapProjectionVisualizationConfiguration emfProj =
					factory.createMapProjectionVisualizationConfiguration();
			// A null CRS falls back to "EPSG:4326". The center and parallel values are copied
			// without defaults.
			emfProj.setProjectionCrs(uiProj.getProjectionCrs() != null ? uiProj.getProjectionCrs() : "EPSG:4326");
			emfProj.setCenterLonEast(uiProj.getCenterLonEast());
			emfProj.setCentrerLatNorth(uiProj.getCentrerLatNorth());
			emfProj.setStdParallelNorth(uiProj.getStdParallelNorth());
			emfVarVis.setProjectionsVisualizationConfiSections(emfProj);

			// — Overlays Visualization —
			OverlaysVisualizationConfiguration uiOverlay = config.getOverlayVisualizationConfiSections();
			if (uiOverlay == null) {
				uiOverlay = new OverlaysVisualizationConfiguration();
				uiOverlay.initFromPreferences();
			}
			org.lanvivio.capella.datascience.netcdf.model.ncconfig.OverlaysVisualizationConfiguration emfOverlay =
					factory.createOverlaysVisualizationConfiguration();
			// An overlay color that converts to null is saved as black.
			emfOverlay.setColor(ImageUtils.instance.toRGBString(uiOverlay.getColor()) != null ? ImageUtils.instance.toRGBString(uiOverlay.getColor()) : "0,0,0");
			emfOverlay.setWeight(uiOverlay.getWeight());
			emfOverlay.setStyle(uiOverlay.getStyle());
			emfOverlay.setVisible(uiOverlay.isVisible());
			emfVarVis.setOverlayVisualizationConfiSections(emfOverlay);

			// — Scale Visualization —
			ScaleVisualizationConfiguration uiScale = config.getScaleVisualizationConfiSections();
			if (uiScale == null) {
				uiScale = new ScaleVisualizationConfiguration();
				uiScale.initFromPreferences();
			}
			org.lanvivio.capella.datascience.netcdf.model.ncconfig.ScaleVisualizationConfiguration emfScale =
					factory.createScaleVisualizationConfiguration();
			// Numeric and enumerated scale settings are copied unchanged. Only the string values
			// below get defaults, and a null fill color becomes "128,128,128".
			emfScale.setRangeMin(uiScale.getRangeMin());
			emfScale.setRangeMax(uiScale.getRangeMax());
			emfScale.setFitToData(uiScale.isFitToData());
			emfScale.setAlwaysFit(uiScale.isAlwaysFit());
			emfScale.setUnitStyle(uiScale.getUnitStyle());
			emfScale.setUnitOf(uiScale.getUnitOf());
			emfScale.setUnitMult(uiScale.getUnitMult());
			emfScale.setUnitExponent(uiScale.getUnitExponent());
			emfScale.setColorBarPaletteId(uiScale.getColorBarPaletteId() != null ? uiScale.getColorBarPaletteId() : "Spectral");
			emfScale.setReverseColorBar(uiScale.isReverseColorBar());
			emfScale.setFillColor(ImageUtils.instance.toRGBString(uiScale.getFillColor()) != null ? ImageUtils.instance.toRGBString(uiScale.getFillColor()) : "128,128,128");
			emfScale.setLocation(uiScale.getLocation());
			emfScale.setLength(uiScale.getLength());
			emfScale.setOutliersOn(uiScale.getOutliersOn());
			emfScale.setShape(uiScale.getShape());
			emfScale.setGap(uiScale.getGap());
			emfScale.setBorderweight(uiScale.getBorderweight());
			emfScale.setMajorDivisions(uiScale.getMajorDivisions());
			emfScale.setMinorDivisions(uiScale.getMinorDivisions());
			emfScale.setLabelFormat(uiScale.getLabelFormat() != null ? uiScale.getLabelFormat() : "%.1f");
			emfScale.setTickFontSize(uiScale.getTickFontSize());
			emfScale.setMajorTickLength(uiScale.getMajorTickLength());
			emfScale.setCaptionMode(uiScale.getCaptionMode());
			emfScale.setCustomCaption(uiScale.getCustomCaption() != null ? uiScale.getCustomCaption() : "Scale Caption");
			emfScale.setCaptionFontSize(uiScale.getCaptionFontSize());
			emfScale.setCaptionLocation(uiScale.getCaptionLocation());
			emfScale.setAxisBarsVisible(uiScale.areAxisBarsVisible());
			emfScale.setRangeBarVisible(uiScale.isRangeBarVisible());
			emfVarVis.setScaleVisualizationConfiSections(emfScale);

			// — Wrap in NCVisualizationConfig Root —
			NCVisualizationConfig ncConfig = factory.createNCVisualizationConfig();
			// The root carries the variable name in its name and description, for example "sst
			// Visualization Config".
			ncConfig.setName(varName + " Visualization Config");
			ncConfig.setDescription("Exported visualization configuration for variable " + varName);
			ncConfig.setVariableVisualizationConfig(emfVarVis);
			
			// Attaching the copied tree to the root makes the variable and dimensions referenced
			// by the configuration part of the saved model, including any copies appended above.
			ncConfig.setNetcdfType(netcdfTypeCopy);

			// 4. Save out to the workspace
			File targetFile = new File(targetContainer.getLocation().toFile(), fileName);
			// The file is written through the container's file-system location rather than the
			// workspace API. The refresh that follows is what makes the new file visible as a
			// workspace resource.
			NCConfigResourceUtils.saveConfigToFile(ncConfig, targetFile);

			// Refresh container so that the Project Explorer shows the new file
			targetContainer.refreshLocal(org.eclipse.core.resources.IResource.DEPTH_INFINITE, null);

			// 5. Display status (does NOT automatically open the editor)
			if (plotPart instanceof IViewPart viewPart) {
				// The status line is updated only when the plot part is a view with action bars
				// and a status line manager.
				IActionBars bars = viewPart.getViewSite().getActionBars();
				if (bars != null && bars.getStatusLineManager() != null) {
					bars.getStatusLineManager().setMessage("Exported configuration to " + targetFile.getName());
				}
			}

			// The message names the container's workspace path and the file, for example
			// "/proj/configs" and "sst.ncconfig".
			MessageDialog.openInformation(shell, "Export Successful",
					"Successfully exported NetCDF configuration to '" + 
					targetContainer.getFullPath().toString() + "':\n" + targetFile.getName());

		} catch (Exception e) {
			// An exception without a message shows the text "null" after the colon.
			logger.error("Failed to export .ncconfig file", e);
			MessageDialog.openError(shell, "Export Error", "Failed to export NetCDF configuration: " + e.getMessage());
		}

		// Reached after success and after a handled error alike.
		return null;
	}

	/**
	 * Searches depth-first. Each group checks its own variables before descending into its
	 * subgroups, then moves to the next sibling, and the first match wins. With groups A
	 * (containing subgroup B holding "t") and C (holding "t"), B's variable is returned. Variables
	 * without a name are skipped, and an empty list or no match gives null. Callers search the top
	 * level before calling this, so a top-level variable shadows grouped ones of the same name.
	 */
	private VariableType findVariableInGroups(List<GroupType> groups, String varName) {
		for (GroupType group : groups) {
			VariableType var = group.getVariable().stream()
					.filter(v -> v.getName() != null && v.getName().equals(varName))
					.findFirst()
					.orElse(null);
			if (var != null) {
				return var;
			}
			if (!group.getGroup1().isEmpty()) {
				var = findVariableInGroups(group.getGroup1(), varName);
				if (var != null) {
					return var;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same depth-first, first-match order as the variable search, but over group
	 * dimensions. It is called only after the top-level dimensions fail to match, and unnamed
	 * dimensions never match.
	 */
	private DimensionType findDimensionInGroups(List<GroupType> groups, String dimName) {
		for (GroupType group : groups) {
			DimensionType dim = group.getDimension().stream()
					.filter(d -> d.getName() != null && d.getName().equals(dimName))
					.findFirst()
					.orElse(null);
			if (dim != null) {
				return dim;
			}
			if (!group.getGroup1().isEmpty()) {
				dim = findDimensionInGroups(group.getGroup1(), dimName);
				if (dim != null) {
					return dim;
				}
			}
		}
		return null;
	}
}
