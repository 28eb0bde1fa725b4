/*
 * Builds a .ncconfig visualization configuration book from NetCDF (NcML) variables and saves it
 * into a workspace folder. The variables come from the current selection, each unwrapped by
 * extractVariableType, or else from every top-level variable of the model open in the active
 * NetCDF editor. After the user picks a container and a file name, the source netcdf model is
 * found and deep-copied once per variable. The variable and its dimensions are then located in
 * that copy, searching nested groups through findVariableInGroups and findDimensionInGroups, or
 * added to it as copies. Each variable gets one configuration with default sub-settings, and the
 * book is saved, the workspace refreshed and the file opened.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.GroupType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFFactory;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.FeatureMapEntryWrapperItemProvider;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.DimensionSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.GridVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.LabelsVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.LayoutVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.MapProjectionVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfigBook;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NcconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.OverlaysVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.ScaleVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.VariableVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.util.NCConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.editors.NetCDFMultiPageEditor;

@SuppressWarnings("all")
public class CreateNCConfigFromVariablesHandler extends AbstractHandler {
  /**
   * Used only to log exceptions thrown while the book is built, saved or opened.
   */
  private static final Logger logger = Logger.getLogger(CreateNCConfigFromVariablesHandler.class);

  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    // Without an active window there is no shell for dialogs, so the command does nothing.
    final IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
    if (window == null)
      return null;
    final ISelection selection = HandlerUtil.getCurrentSelection(event);
    // Keeps selection order; the contains check drops a variable that appears more than once in
    // the selection.
    final List<VariableType> selectedVariables = new ArrayList<VariableType>();
    if (selection instanceof IStructuredSelection) {
      final IStructuredSelection structured = (IStructuredSelection) selection;
      Iterator<?> it = structured.iterator();
      while (it.hasNext()) {
        {
          final Object obj = it.next();
          // Selection elements may be tree wrappers rather than variables; anything that does not
          // resolve to a VariableType is skipped.
          final VariableType variable = this.extractVariableType(obj);
          if (variable != null && !selectedVariables.contains(variable)) {
            selectedVariables.add(variable);
          }
        }
      }
    }
    // Fallback when nothing usable is selected: take the top-level variables of the active NetCDF
    // editor's model. Variables nested in groups are not included here.
    if (selectedVariables.isEmpty()) {
      final IWorkbenchPage page = window.getActivePage();
      if (page != null && page.getActiveEditor() instanceof NetCDFMultiPageEditor) {
        final NetCDFMultiPageEditor editor = (NetCDFMultiPageEditor) page.getActiveEditor();
        final NetcdfType netcdfType = editor.getNetCDFType();
        if (netcdfType != null) {
          selectedVariables.addAll(netcdfType.getVariable());
        }
      }
    }
    if (selectedVariables.isEmpty()) {
      MessageDialog.openWarning(window.getShell(), "Create .ncconfig", 
        "Please select at least one VariableType to create a .ncconfig configuration.");
      return null;
    }
    final Shell shell = window.getShell();
    // The true argument lets the user type a new container name. The later findMember call returns
    // null for a path that does not exist, and then nothing is created.
    final ContainerSelectionDialog containerDlg = new ContainerSelectionDialog(shell, 
      ResourcesPlugin.getWorkspace().getRoot(), true, "Select destination project or directory in workspace:");
    if (containerDlg.open() == Window.OK) {
      Object[] res = containerDlg.getResult();
      // Anything other than exactly one IPath result ends the command silently.
      if (res != null && res.length == 1 && res[0] instanceof IPath) {
        final IPath containerPath = (IPath) res[0];
        final IContainer targetContainer = (IContainer) ResourcesPlugin.getWorkspace().getRoot().findMember(containerPath);
        if (targetContainer != null) {
          // With a single variable named temp the proposed name is temp.ncconfig; with several
          // variables it is Dataset_Config.ncconfig.
          String defaultName = "Dataset_Config";
          if (selectedVariables.size() == 1) {
            final String variableName = selectedVariables.get(0).getName();
            defaultName = variableName != null ? variableName : defaultName;
          }
          if (!defaultName.endsWith(".ncconfig")) {
            defaultName = defaultName + ".ncconfig";
          }
          final InputDialog dlg = new InputDialog(shell, "Create .ncconfig Configuration", 
            "Enter configuration file name:", defaultName, null);
          if (dlg.open() == Window.OK) {
            String fileName = dlg.getValue();
            // The typed name is normalized again, so entering my_config produces
            // my_config.ncconfig.
            if (!fileName.endsWith(".ncconfig")) {
              fileName = fileName + ".ncconfig";
            }
            try {
              final NcconfigFactory factory = NcconfigFactory.eINSTANCE;
              final NCVisualizationConfigBook book = factory.createNCVisualizationConfigBook();
              book.setName("User NetCDF Configurations");
              final VariableType firstVar = selectedVariables.get(0);
              // Lookup order for the source model: NcmlUtils, then the variable's root container
              // if it is a NetcdfType, then the netcdf element of a DocumentRoot, then the
              // variable's direct container. The active editor's model is the last resort below.
              NetcdfType origNetcdfType = NcmlUtils.instance.getNetCDF(firstVar);
              if (origNetcdfType == null) {
                final EObject root = EcoreUtil.getRootContainer(firstVar);
                if (root instanceof NetcdfType) {
                  origNetcdfType = (NetcdfType) root;
                } else {
                  if (root instanceof DocumentRoot) {
                    origNetcdfType = ((DocumentRoot) root).getNetcdf();
                  } else {
                    if (firstVar.eContainer() instanceof NetcdfType) {
                      origNetcdfType = (NetcdfType) firstVar.eContainer();
                    }
                  }
                }
              }
              if (origNetcdfType == null && window.getActivePage() != null) {
                IEditorPart activeEditor = window.getActivePage().getActiveEditor();
                if (activeEditor instanceof NetCDFMultiPageEditor) {
                  final NetCDFMultiPageEditor editor = (NetCDFMultiPageEditor) activeEditor;
                  origNetcdfType = editor.getNetCDFType();
                }
              }
              for (final VariableType targetVar : selectedVariables) {
                {
                  // Each configuration gets its own deep copy, so no model object is shared
                  // between configurations. If no source model is found, an empty NetcdfType is
                  // used and filled below.
                  final NetcdfType netcdfTypeCopy = origNetcdfType != null ? 
                    EcoreUtil.copy(origNetcdfType) : NetCDFFactory.eINSTANCE.createNetcdfType();
                  final VariableVisualizationConfiguration emfVarVis = factory.createVariableVisualizationConfiguration();
                  // The name is used both for the labels and for the name-based lookups in the
                  // copy, so an unnamed variable is searched for as Variable.
                  final String varName = targetVar.getName() != null ? targetVar.getName() : "Variable";
                  emfVarVis.setName(varName + " Config");
                  emfVarVis.setVariableName(varName);
                  // Fixed defaults: Spectral palette, EPSG 4326, no zoom or rotation, a 400 by 300
                  // map, Y direction -1 and depth 0.
                  emfVarVis.setPaletteId("Spectral");
                  emfVarVis.setEpsgProjection("epsg::4326");
                  emfVarVis.setZoomFactor(1.0f);
                  emfVarVis.setRotationFactor(0.0f);
                  emfVarVis.setXDirection(1);
                  emfVarVis.setYDirection(-1);
                  emfVarVis.setDepth(0);
                  emfVarVis.setMapWidth(400);
                  emfVarVis.setMapHeight(300);
                  // The origin URL is set only when the source model has a location.
                  if (origNetcdfType != null && origNetcdfType.getLocation() != null) {
                    emfVarVis.setOriginUrl(origNetcdfType.getLocation());
                  }
                  // The configuration must point into netcdfTypeCopy and not into the source
                  // model. The variable is looked up by name among the top-level variables, then
                  // depth-first in nested groups. If neither finds it, a copy of the selected
                  // variable is appended to the top-level variables.
                  VariableType varCopy = netcdfTypeCopy.getVariable().stream().filter(v -> {
                    if (v.getName() != null) {
                      return v.getName().equals(varName);
                    }
                    return false;
                  }).findFirst().orElse(null);
                  if (varCopy == null && !netcdfTypeCopy.getGroup1().isEmpty()) {
                    varCopy = this.findVariableInGroups(netcdfTypeCopy.getGroup1(), varName);
                  }
                  if (varCopy == null) {
                    varCopy = EcoreUtil.copy(targetVar);
                    netcdfTypeCopy.getVariable().add(varCopy);
                  }
                  emfVarVis.setVariable(varCopy);
                  // Dimensions are resolved from the original variable and then matched by name
                  // inside the copy, in the same order as the variable lookup.
                  final List<DimensionType> resolvedVarDims = NcmlUtils.instance.resolveDimensionsExt(targetVar);
                  final List<DimensionType> axisDims = new ArrayList<DimensionType>();
                  int totalDims = resolvedVarDims.size();
                  for (int i = 0; i < totalDims; i++) {
                    {
                      final DimensionType axisDim = resolvedVarDims.get(i);
                      if (axisDim != null) {
                        String dimName = axisDim.getName();
                        DimensionType matchedDim = null;
                        if (dimName != null && !dimName.isEmpty()) {
                          matchedDim = netcdfTypeCopy.getDimension().stream().filter(d -> dimName.equals(d.getName())).findFirst().orElse(null);
                          if (matchedDim == null && !netcdfTypeCopy.getGroup1().isEmpty()) {
                            matchedDim = this.findDimensionInGroups(netcdfTypeCopy.getGroup1(), dimName);
                          }
                        }
                        // A dimension with a null or empty name is never searched for, so it is
                        // always copied and appended.
                        if (matchedDim == null) {
                          matchedDim = EcoreUtil.copy(axisDim);
                          netcdfTypeCopy.getDimension().add(matchedDim);
                        }
                        // The last two dimensions become the plot axes and all earlier ones become
                        // extra-dimension selectors starting at index 0. For (time, level, lat,
                        // lon), totalDims is 4, so lon (X) and lat (Y) are axes and time and level
                        // are selectors. Null entries are skipped but still count for the index.
                        if (i >= totalDims - 2) {
                          axisDims.add(matchedDim);
                          // Inserting at index 0 reverses the order. For (time, level, lat, lon),
                          // lat is inserted first and lon is then placed before it, giving axes
                          // [lon, lat], so axis 0 is the last dimension.
                          emfVarVis.getAxis().add(0, matchedDim);
                        } else {
                          DimensionSelectionItem item = factory.createDimensionSelectionItem();
                          // A null name is stored as an empty string. Index 0 starts every
                          // selector at its first slice.
                          item.setDimensionName(dimName != null ? dimName : "");
                          item.setSelectedIndex(0);
                          item.setDimension(matchedDim);
                          emfVarVis.getExtraDimensions().add(item);
                        }
                      }
                    }
                  }
                  // The sub-configurations are filled with neutral values: zero sizes and
                  // spacings, empty text, black colours and every layout element turned off.
                  GridVisualizationConfiguration emfGrid = factory.createGridVisualizationConfiguration();
                  emfGrid.setSpacingEW(0.0f);
                  emfGrid.setSpacingNS(0.0f);
                  emfGrid.setColor("0,0,0");
                  emfGrid.setWeight(0.0f);
                  emfGrid.setLabelFont("");
                  emfGrid.setSizeFont(0.0f);
                  emfVarVis.setGridVisualizationConfiSections(emfGrid);
                  LayoutVisualizationConfiguration emfLayout = factory.createLayoutVisualizationConfiguration();
                  emfLayout.setIncludeTitle(false);
                  emfLayout.setIncludeAxesInfo(false);
                  emfLayout.setIncludeScaleColorBar(false);
                  emfLayout.setIncludeStrokeInfo(false);
                  emfLayout.setIncludeFootnotes(false);
                  emfLayout.setIncludeStandardMargin(false);
                  emfLayout.setInclude(false);
                  emfLayout.setBorderWeight(0.0f);
                  emfLayout.setBackground("0,0,0");
                  emfVarVis.setLayoutVisualizationConfiSections(emfLayout);
                  LabelsVisualizationConfiguration emfLabels = factory.createLabelsVisualizationConfiguration();
                  emfLabels.setTitle("");
                  emfLabels.setSubTitle("");
                  emfLabels.setFootNote("");
                  emfLabels.setFontName("");
                  emfLabels.setTextformat("");
                  emfLabels.setTitleFontSize(8);
                  emfLabels.setSubTitleFontSize(6);
                  emfLabels.setFootnoteFontSize(5);
                  emfVarVis.setLabelVisualizationConfiSections(emfLabels);
                  MapProjectionVisualizationConfiguration emfProj = factory.createMapProjectionVisualizationConfiguration();
                  emfProj.setProjectionCrs("epsg::4326");
                  emfVarVis.setProjectionsVisualizationConfiSections(emfProj);
                  OverlaysVisualizationConfiguration emfOverlay = factory.createOverlaysVisualizationConfiguration();
                  emfOverlay.setColor("0,0,0");
                  emfVarVis.setOverlayVisualizationConfiSections(emfOverlay);
                  ScaleVisualizationConfiguration emfScale = factory.createScaleVisualizationConfiguration();
                  emfScale.setUnitExponent(0);
                  emfScale.setColorBarPaletteId("Spectral");
                  emfScale.setFillColor("192,192,192");
                  emfVarVis.setScaleVisualizationConfiSections(emfScale);
                  // The configuration carries its own model copy together with the variable
                  // settings and is added to the book in selection order.
                  final NCVisualizationConfig config = factory.createNCVisualizationConfig();
                  config.setName(varName + " Visualization Config");
                  config.setDescription("Exported visualization configuration for variable " + varName);
                  config.setVariableVisualizationConfig(emfVarVis);
                  config.setNetcdfType(netcdfTypeCopy);
                  book.getConfigurations().add(config);
                }
              }
              if (!book.getConfigurations().isEmpty()) {
                // The first configuration becomes the active one.
                book.setActiveConfiguration(book.getConfigurations().get(0));
              }
              final IFile targetIFile = targetContainer.getFile(new Path(fileName));
              // The book is written through the file system path and not through the workspace
              // API. The refresh below is therefore what makes the workspace see the file, and the
              // editor is opened only if the file exists after that refresh.
              final File targetFile = targetIFile.getLocation().toFile();
              NCConfigResourceUtils.saveConfigBook(book, targetFile);
              targetContainer.refreshLocal(IResource.DEPTH_INFINITE, null);
              if (targetIFile.exists()) {
                IDE.openEditor(window.getActivePage(), targetIFile);
              }
              MessageDialog.openInformation(shell, "Create .ncconfig", 
                "Successfully created and opened " + fileName + " with " + Integer.valueOf(selectedVariables.size()) + " variable configuration(s).");
              return null;
            } catch (final Exception e) {
              // Any exception while building, saving or opening is logged and shown in an error
              // dialog, and the command still returns null.
              CreateNCConfigFromVariablesHandler.logger.error("Failed to create .ncconfig file", e);
              MessageDialog.openError(shell, "Create .ncconfig", 
                "Failed to create .ncconfig file: " + e.getMessage());
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Depth-first search: each group's own variables are checked before its subgroups, and then the
   * next sibling group is tried. The first variable with an equal name wins, unnamed variables
   * never match, and null means no group holds it.
   */
  private VariableType findVariableInGroups(final List<GroupType> groups, final String varName) {
    for (final GroupType group : groups) {
      {
        VariableType variable = group.getVariable().stream().filter(v -> {
          if (v.getName() != null) {
            return v.getName().equals(varName);
          }
          return false;
        }).findFirst().orElse(null);
        if (variable != null) {
          return variable;
        }
        if (!group.getGroup1().isEmpty()) {
          variable = this.findVariableInGroups(group.getGroup1(), varName);
          if (variable != null) {
            return variable;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Same depth-first search as findVariableInGroups, applied to dimensions: own dimensions first,
   * then subgroups, and the first name match wins.
   */
  private DimensionType findDimensionInGroups(final List<GroupType> groups, final String dimName) {
    for (final GroupType group : groups) {
      {
        DimensionType dim = group.getDimension().stream().filter(d -> {
          if (d.getName() != null) {
            return d.getName().equals(dimName);
          }
          return false;
        }).findFirst().orElse(null);
        if (dim != null) {
          return dim;
        }
        if (!group.getGroup1().isEmpty()) {
          dim = this.findDimensionInGroups(group.getGroup1(), dimName);
          if (dim != null) {
            return dim;
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Unwrapping attempts in order: the object itself, the editing domain's unwrap, a feature-map
   * wrapper's value (direct or inside a FeatureMap.Entry), a bare FeatureMap.Entry, and finally an
   * IAdaptable adapter. Null means none of them produced a VariableType.
   */
  private VariableType extractVariableType(final Object obj) {
    if (obj instanceof VariableType) {
      return (VariableType) obj;
    }
    final Object unwrapped = AdapterFactoryEditingDomain.unwrap(obj);
    if (unwrapped instanceof VariableType) {
      return (VariableType) unwrapped;
    }
    if (obj instanceof FeatureMapEntryWrapperItemProvider) {
      final Object val = ((FeatureMapEntryWrapperItemProvider) obj).getValue();
      if (val instanceof VariableType) {
        return (VariableType) val;
      }
      if (val instanceof FeatureMap.Entry) {
        final Object value = ((FeatureMap.Entry) val).getValue();
        if (value instanceof VariableType) {
          return (VariableType) value;
        }
      }
    }
    if (obj instanceof FeatureMap.Entry) {
      final Object entryValue = ((FeatureMap.Entry) obj).getValue();
      if (entryValue instanceof VariableType) {
        return (VariableType) entryValue;
      }
    }
    if (obj instanceof IAdaptable) {
      final VariableType adaptedVariable = ((IAdaptable) obj).getAdapter(VariableType.class);
      if (adaptedVariable != null) {
        return adaptedVariable;
      }
    }
    return null;
  }
}
