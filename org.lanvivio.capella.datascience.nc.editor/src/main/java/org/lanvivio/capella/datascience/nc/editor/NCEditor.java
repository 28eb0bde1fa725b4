/*
 * Shows one NetCDF variable at a time as a pannable image inside an Eclipse editor, loaded either
 * from a saved .ncconfig configuration book or from a NetCDF or NCML file. init resolves the input
 * path, builds one VariableVisualizationConfiguration per displayable variable into
 * variableConfigsMap and picks a current one. createPartControl builds the canvas and then
 * reapplies that configuration. setVisualizationConfiguration attaches a change listener, computes
 * the image through computeImageFromConfig and fills the axis ranges in a background job, and
 * every repaint goes through the map engine. selectVariable switches the configuration, writes the
 * choice back to the loaded book and informs the outline, listeners and selection service, for
 * which the editor is its own provider.
 */
package org.lanvivio.capella.datascience.nc.editor;

import com.google.common.collect.Lists;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfigBook;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.util.NCConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.DataAdapter;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.ExtraDimensionInfo;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.ExtraDimensionStateManager;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NetcdfNativeRegistry;
import org.lanvivio.capella.datascience.netcdf.ui.editors.AxisVarRange;
import org.lanvivio.capella.datascience.netcdf.ui.image.DataVisualizationInfo;
import org.lanvivio.capella.datascience.netcdf.ui.image.ImageUtils;
import org.lanvivio.capella.datascience.netcdf.ui.image.MapVizualizationEngine;
import org.lanvivio.capella.datascience.netcdf.ui.utils.INetCDFViewDisposeListener;
import org.lanvivio.capella.datascience.netcdf.ui.utils.PartContributionHelper;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class NCEditor extends EditorPart implements INetCDFPlotPart, ISelectionProvider, ITabbedPropertySheetPageContributor {

    /**
     * Editor id, also returned by getContributorId as the contributor id for the tabbed property
     * sheet page.
     */
    public static final String ID = "org.lanvivio.capella.datascience.nc.editor.NCEditor";
    
    private static Logger logger = Logger.getLogger(NCEditor.class);
    
    /**
     * Listeners registered through the ISelectionProvider methods. ListenerList ignores a listener
     * that is already present, so adding one twice still notifies it once.
     */
    private final ListenerList<ISelectionChangedListener> selectionChangedListeners = new ListenerList<>();
    /**
     * Explicit selection last passed to setSelection. While it is empty, getSelection derives a
     * selection from the current config or the book instead.
     */
    private ISelection currentSelection = StructuredSelection.EMPTY;
    
    /**
     * Display configurations keyed by variable name, or by configuration name for .ncconfig
     * entries without one. The insertion order matches availableVariableNames, and the two
     * initialize methods clear and refill both together.
     */
    private Map<String, VariableVisualizationConfiguration> variableConfigsMap = new LinkedHashMap<>();
    private List<String> availableVariableNames = new ArrayList<>();
    /**
     * Key into variableConfigsMap for the variable on screen. It stays null until an initializer
     * or selectVariable sets it.
     */
    private String currentVariableName;
    
    /**
     * Configuration being drawn. The paint, mouse and job code all read and write its map offset,
     * extra-dimension selection and axis ranges.
     */
    private VariableVisualizationConfiguration  currentConfig;
    private Canvas    plotCanvas;
    
    /**
     * Image last computed from currentConfig. It is null when nothing is loaded or computation
     * failed, and the paint listener then draws nothing.
     */
    private DataVisualizationInfo<?>  visualizationInfo;
    /**
     * Rebuilt for each non-null config in updateVisualizationConfiguration. Passing null keeps the
     * previous engine.
     */
    private MapVizualizationEngine     mapVizualizationEngine;
    
    private List<INetCDFViewDisposeListener> disposeListeners = Lists.newArrayList();
    
    /**
     * Set by panning and by double-click, and cleared only by doSave.
     */
    private boolean     isDirty = false;
    
    /**
     * Drag state: the press point and the config's map offset at press time. Moves and the release
     * add the pointer delta to these saved offsets rather than to the live ones, so a drag never
     * adds its delta twice.
     */
    private org.eclipse.swt.graphics.Point dragStartPoint = null;
    private int initialMapX = 0;
    private int initialMapY = 0;
    private boolean isDragging = false;
    
    /**
     * Created lazily by getAdapter and kept for the editor's life. The initializers refresh it
     * only if it already exists.
     */
    private NCEditorOutlinePage outlinePage;
    
    /**
     * Both are set only when an .ncconfig book loads with at least one configuration.
     * selectVariable writes the active choice back only when both are present, so plain NetCDF
     * inputs never write a book.
     */
    private NCVisualizationConfigBook currentBook;
    private java.io.File          loadedConfigFile;
    /**
     * Notified by selectVariable, each call inside its own try, so one failing listener does not
     * stop the rest.
     */
    private List<INetCDFVariableChangeListener> variableChangeListeners = Lists.newArrayList();

    /**
     * Null listeners and listeners already registered are ignored.
     */
    public void addVariableChangeListener(INetCDFVariableChangeListener listener) {
        if (listener != null && !variableChangeListeners.contains(listener)) {
            variableChangeListeners.add(listener);
        }
    }

    public void removeVariableChangeListener(INetCDFVariableChangeListener listener) {
        variableChangeListeners.remove(listener);
    }

    /**
     * Returns the live list, not a copy. It reflects later reinitialization, and a caller that
     * changes it changes the editor's list.
     */
    public List<String> getAvailableVariableNames() {
        return availableVariableNames;
    }

    public String getCurrentVariableName() {
        return currentVariableName;
    }

    public VariableVisualizationConfiguration getVariableConfig(String varName) {
        return variableConfigsMap.get(varName);
    }

    /**
     * An unknown or null name returns at once and leaves all state as it was.
     */
    public void selectVariable(String varName) {
        if (varName == null || !variableConfigsMap.containsKey(varName)) {
            return;
        }

        // The name and config change before the redraw, the outline update and the notifications,
        // so all of them see the new variable.
        this.currentVariableName     = varName;
        VariableVisualizationConfiguration config = variableConfigsMap.get(varName);

        // Immediately sync NCEditor's cached config with the new selection
        setVisualizationConfiguration(config);

        if (plotCanvas != null && !plotCanvas.isDisposed()) {
            plotCanvas.redraw();
        }

        if (outlinePage != null) {
            outlinePage.updateSelection(varName);
        }

        // Persist active configuration in .ncconfig
        if (currentBook != null && loadedConfigFile != null) {
            // Only the first configuration in the book whose variable name matches becomes active
            // and is saved. A save failure is logged and the selection still goes on. When no
            // entry matches, nothing is written.
            for (NCVisualizationConfig c : currentBook.getConfigurations()) {
                if (c.getVariableVisualizationConfig() != null && 
                    varName.equals(c.getVariableVisualizationConfig().getVariableName())) {
                    currentBook.setActiveConfiguration(c);
                    try {
                        NCConfigResourceUtils.saveConfigBook(currentBook, loadedConfigFile);
                    } catch (Exception e) {
                        logger.error("Failed to persist active configuration in .ncconfig", e);
                    }
                    break;
                }
            }
        }

        // Notify external listeners
        for (INetCDFVariableChangeListener l : variableChangeListeners) {
            try {
                l.variableChanged(varName, config);
            } catch (Exception e) {
                logger.error("Error in variableChangeListener", e);
            }
        }

        // The published selection is the NCML variable when the config has one, otherwise the
        // config itself. Property views therefore show the variable's model object when they can.
        if (config != null && config.getVariable() != null) {
            setSelection(new StructuredSelection(config.getVariable()));
        } else if (config != null) {
            setSelection(new StructuredSelection(config));
        }
    }

    /*
     * INetCDFPlotPart
     */
    @Override
    public VariableVisualizationConfiguration getVisualizationConfig() {
        // Same as getLastVisualizationConfig: both report the configuration currently shown.
        return currentConfig;
    }
    
    @Override
    public VariableVisualizationConfiguration getLastVisualizationConfig() {
        return currentConfig;
    }
    
    @Override
    public void updateVisualizationConfiguration(VariableVisualizationConfiguration config) {
        // Stores the config and a fresh engine without attaching listeners or computing an image.
        // The initializers use this before the canvas exists, and setVisualizationConfiguration
        // builds on it.
        this.currentConfig = config;
        if (config != null) {
            this.mapVizualizationEngine = new MapVizualizationEngine(config);
        }
    }
    
    @Override
    public void setVisualizationConfiguration(VariableVisualizationConfiguration config) {
        // Detaches from the outgoing config first, so its later changes no longer trigger
        // recomputation and redraws here.
        if (currentConfig != null && configSelectionListener != null) {
            currentConfig.removeSelectionChangedListener(configSelectionListener);
        }
        
        updateVisualizationConfiguration(config);
        
        if (config != null) {
            // Any change the config reports recomputes the image and redraws. asyncExec moves that
            // work onto the UI thread whatever thread fired the event, and the work is skipped
            // once the canvas is gone.
            configSelectionListener = new ISelectionChangedListener() {
                @Override
                public void selectionChanged(SelectionChangedEvent event) {
                    org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getDefault();
                    if (display != null && !display.isDisposed()) {
                        display.asyncExec(new Runnable() {
                            public void run() {
                                if (plotCanvas != null && !plotCanvas.isDisposed()) {
                                    visualizationInfo = computeImageFromConfig();
                                    plotCanvas.redraw();
                                }
                            }
                        });
                    }
                }
            };
            config.addSelectionChangedListener(configSelectionListener);
            
            // The image is computed synchronously once here, so the redraw just below has
            // something to paint.
            visualizationInfo = this.computeImageFromConfig();
            config.notifyAllListeners();
            
            if (plotCanvas != null && !plotCanvas.isDisposed()) {
                plotCanvas.redraw();
            }
            // Toolbar items are rebound on every config change, null included, so their commands
            // target this editor.
            bindToolbarContributions();
            
            // --- Asynchronously extract the axis ranges ---
            Job job = new Job("Extract detail infos asynchronously for NCEditor") {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    // Ranges are rebuilt from scratch each time this config is applied, one for
                    // each axis whose coordinate variable can be read.
                    config.getRanges().clear();
                    for (DimensionType dim : config.getAxis()) {
                        // The native file comes from NcmlUtils for this dimension. An axis without
                        // a native file, or without a variable of the same name in it, gets no
                        // range.
                        ucar.nc2.NetcdfFile netcdfFile = NcmlUtils.instance.getNetcdfNative(dim);
                        if (netcdfFile != null) {
                            java.util.Optional<ucar.nc2.Variable> axisVar = netcdfFile.getVariables().stream()
                                    .filter(v -> v.getName().equals(dim.getName()))
                                    .findFirst();
                            if (axisVar.isPresent()) {
                                ucar.nc2.Variable var = axisVar.get();
                                try {
                                    ucar.ma2.Array dimArray = var.read();
                                    List<Float> r = Lists.newArrayList();
                                    ucar.ma2.IndexIterator iIt = dimArray.getIndexIterator();
                                    while (iIt.hasNext()) {
                                        // Each coordinate value is converted to a Float through
                                        // its string form, for example a double 12.5 becomes
                                        // 12.5f.
                                        r.add(Float.valueOf("" + String.valueOf(iIt.next())));
                                    }
                                    AxisVarRange range = new AxisVarRange(dim.getName(), r);
                                    // Axis index 1 is the Y axis, and its direction is negated.
                                    // With axes (lon, lat), the lat range runs opposite to the
                                    // direction AxisVarRange set.
                                    if (config.getAxis().indexOf(dim) == 1) {
                                        range.setDirection(range.getDirection() * -1);
                                    }
                                    config.getRanges().put(dim.getName(), range);
                                } catch (java.io.IOException | IllegalArgumentException | SecurityException e) {
                                    NCEditor.logger.error("Error reading dimension variable: " + dim.getName(), e);
                                }
                            }
                        }
                    }
                    return org.eclipse.core.runtime.Status.OK_STATUS;
                }
            };
            // Only done does work. Whether the job succeeded or not, the canvas is redrawn on the
            // UI thread so paints use the new ranges.
            job.addJobChangeListener(new org.eclipse.core.runtime.jobs.IJobChangeListener() {
                @Override
                public void sleeping(org.eclipse.core.runtime.jobs.IJobChangeEvent event) {}
                @Override
                public void scheduled(org.eclipse.core.runtime.jobs.IJobChangeEvent event) {}
                @Override
                public void running(org.eclipse.core.runtime.jobs.IJobChangeEvent event) {}
                @Override
                public void awake(org.eclipse.core.runtime.jobs.IJobChangeEvent event) {}
                @Override
                public void aboutToRun(org.eclipse.core.runtime.jobs.IJobChangeEvent event) {}
                @Override
                public void done(org.eclipse.core.runtime.jobs.IJobChangeEvent event) {
                    org.eclipse.swt.widgets.Display.getDefault().asyncExec(new Runnable() {
                        public void run() {
                            if (plotCanvas != null && !plotCanvas.isDisposed()) {
                                plotCanvas.redraw();
                            }
                        }
                    });
                }
            });
            // schedule returns at once. Until the job finishes, paints see whatever ranges the
            // config holds at that moment.
            job.schedule();
        } else {
            bindToolbarContributions();
        }
    }
    
    /**
     * Builds a data adapter over the current config's variable, axes and extra-dimension
     * selection, then asks ImageUtils for the image. It returns null when there is no config or
     * any step throws, and the paint listener treats null as nothing to draw.
     */
    private DataVisualizationInfo computeImageFromConfig() {
        if (currentConfig != null) {
            try {
                Pair<DimensionType, Integer> dim = currentConfig.getSelectedExtraDimInfo();
                // Makes one ExtraDimensionInfo per entry in the config's extra-dimension map,
                // carrying the dimension, its position in the variable's shape and the selected
                // index.
                List<ExtraDimensionInfo> dimInfos = currentConfig.getCurreExtraDimsMap().entrySet()
                        .stream()
                        .map(d -> new ExtraDimensionInfo(d.getKey(), currentConfig.getExtraDimPositionInShape(d.getKey()), d.getValue()))
                        .toList();

                ExtraDimensionStateManager extDimInfoStates = new ExtraDimensionStateManager(dimInfos, dim.getKey());
                DataAdapter dataAdapter = org.lanvivio.capella.datascience.netcdf.ncml.utils.DataAdapter.Factory.build(currentConfig.getVariable(), currentConfig.getAxis(), extDimInfoStates);
                
                // The extra-dimension index is set on the adapter only when the config has extra
                // dimensions. A variable with just the two plotted dimensions uses the adapter as
                // built.
                if (currentConfig.getCurreExtraDims() != null && !currentConfig.getCurreExtraDims().isEmpty()) {
                    dataAdapter.setExtraDim(currentConfig.getSelectedExtraDim());
                    org.apache.commons.lang3.tuple.Pair<DimensionType, Integer> info = currentConfig.getSelectedExtraDimInfo();
                    dataAdapter.setExtraDimIndexInfo(info.getLeft(), info.getRight());
                }
                
                return ImageUtils.instance.computeImageFromDimsAndPaletteIfAnyWithExtraInfo(dataAdapter, currentConfig);
            } catch (Exception e) {
                logger.error("Error computing image from config", e);
            }
        }
        return null;
    }
    
    @Override
    public org.eclipse.swt.widgets.Canvas getPlotCanvas() {
        return this.plotCanvas;
    }
    
    @Override
    public DataVisualizationInfo<?> getVisualizationInfo() {
        return this.visualizationInfo;
    }
    
    /*
     * init editor
     */

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        
        // Resolve the file path from the editor input using common Eclipse Adapters
        String filePath = extractFilePath(input);
        
        // Without a resolvable path, or when loading fails, the editor still opens, with no
        // variables and a selection that falls back to empty.
        if (filePath != null) {
            try {
                // If it's our ncconfig file, parse the configuration book directly
                if (filePath.endsWith(".ncconfig")) {
                    // .ncconfig inputs take the book path. Any other file goes through
                    // resolveNetcdfType, which returns null for a missing file.
                    initializeFromNCConfig(new java.io.File(filePath));
                } else {
                    NetcdfType netcdfType = resolveNetcdfType(filePath);
                    
                    if (netcdfType != null) {
                        initializeVariableConfigurations(netcdfType);
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to load NetCDF model for editor input: " + filePath, e);
            }
        }
        
        // Publish the selection provider so property sheets (Properties views, Outline) receive our selection
        site.setSelectionProvider(this);
        // currentSelection is still empty here. This call broadcasts the derived selection (the
        // current variable, else the book) and stores it as the explicit one.
        setSelection(this.getSelection());
    }
    
    /**
     * Helper method to extract the absolute file path from an IEditorInput.
     */
    private String extractFilePath(IEditorInput input) {
        // Workspace files are tried first through their filesystem location. An IFile with no
        // local location falls through to the IPathEditorInput case, and any other input gives
        // null.
        IFile file = input.getAdapter(IFile.class);
        if (file != null && file.getLocation() != null) {
            return file.getLocation().toOSString();
        }
        
        if (input instanceof IPathEditorInput) {
            IPath path = ((IPathEditorInput) input).getPath();
            if (path != null) {
                return path.toOSString();
            }
        }
        return null;
    }
    
    /**
     * Utility method to write NCML to the output stream.
     */
    private void writeNcml(ucar.nc2.NetcdfFile ncFile, java.io.OutputStream os, String uri, String suffix) {
        // The writer's predicate writes values only for metadata variables, so the NCML stays
        // small and points back at the binary file for data.
        ucar.nc2.write.NcmlWriter ncmlWriter = new ucar.nc2.write.NcmlWriter(null, null, ucar.nc2.write.NcmlWriter.writeMetadataVariablesPredicate);
        org.jdom2.Element netcdfElem = ncmlWriter.makeNetcdfElement(ncFile, uri);

        // The location attribute is rewritten to name the binary file: the first "file:" is
        // removed, then the last five characters are replaced by the suffix. For example,
        // "file:/data/sst.ncml" with ".nc" becomes "/data/sst.nc". This relies on the location
        // ending in .ncml.
        String location = netcdfElem.getAttribute("location").getValue();
        // remove invalid ncml prefix if exists
        netcdfElem.getAttribute("location").setValue(location.replaceFirst("file:", ""));

        // remove the .ncml string and add the suffix
        location = netcdfElem.getAttribute("location").getValue();        
        String toReplace = ".ncml";
        location = location.substring(0, location.length() - toReplace.length()) + suffix;
        
        netcdfElem.getAttribute("location").setValue(location);
        
        try {
            ncmlWriter.writeToStream(netcdfElem, os);
        } catch (Exception e) {
            logger.error("Exception writing Ncml", e);
            // The failure is rethrown so the caller in resolveNetcdfType logs it and deletes the
            // partly written NCML file.
            throw new RuntimeException("Exception writing Ncml", e);
        }
    }
    
    /**
     * Resolves the NetcdfType model representing the given file (creating the NCML on the fly if needed).
     */
    private NetcdfType resolveNetcdfType(String path) {
        // A missing file gives null. Errors while generating NCML are logged, and parsing then
        // goes on with the original path.
        java.io.File file = new java.io.File(path);
        if (!file.exists()) {
            return null;
        }
        
        // 1. If it's a binary NetCDF file (.nc, .nc3, .nc4), generate the NCML file on the fly if not already present
        java.util.List<String> netcdfSuffixes = java.util.List.of(".nc", ".nc3", ".nc4", ".hdf5", ".cdf", ".netcdf");
        // Only the first matching suffix is handled. No suffix in the list ends another, so their
        // order does not change which one matches.
        for (String suffix : netcdfSuffixes) {
            if (path.endsWith(suffix)) {
                // The NCML goes beside the binary file, for example /data/sst.nc4 gives
                // /data/sst.ncml. An existing NCML is reused as it is, never regenerated.
                String ncmlPath = path.substring(0, path.length() - suffix.length()) + ".ncml";
                java.io.File targetNcml = new java.io.File(ncmlPath);
                if (!targetNcml.exists()) {
                    try (ucar.nc2.NetcdfFile ncfile = ucar.nc2.NetcdfFiles.open(path);
                         java.io.FileOutputStream fos = new java.io.FileOutputStream(targetNcml)) {
                        writeNcml(ncfile, fos, targetNcml.getAbsolutePath(), suffix);
                    } catch (Exception e) {
                        logger.error("Failed to generate NCML for " + path, e);
                        // Removes any partial file so it is not taken as valid NCML on the next
                        // open.
                        targetNcml.delete();
                    }
                }
                if (targetNcml.exists()) {
                    // When generation failed, path still names the binary file, and the EMF load
                    // below is attempted on it directly.
                    path = targetNcml.getAbsolutePath(); // Redirect path to the generated .ncml
                }
                break; // Processed suffix
            }
        }
        
        // 2. Parse the NCML into the NetcdfType EMF model
        java.util.Map<String, Object> registryMap = org.eclipse.emf.ecore.resource.Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
        // putIfAbsent keeps any factory already in the global EMF registry and only adds missing
        // ones. The ncml factory is what lets the load below parse NCML.
        registryMap.putIfAbsent("ecore", new org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl());
        registryMap.putIfAbsent("xmi", new org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl());
        registryMap.putIfAbsent("ncml", new edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.util.NetCDFResourceFactoryImpl());
        
        org.eclipse.emf.ecore.resource.ResourceSet resourceSet = new org.eclipse.emf.ecore.resource.impl.ResourceSetImpl();
        // Uses a fresh ResourceSet per call, so each resolution loads its own copy of the model.
        // Loading on demand throws when parsing fails, and the callers catch and log that.
        org.eclipse.emf.ecore.resource.Resource resource = resourceSet.getResource(org.eclipse.emf.common.util.URI.createFileURI(new java.io.File(path).getAbsolutePath()), true);
        
        if (resource != null && !resource.getContents().isEmpty()) {
            org.eclipse.emf.ecore.EObject root = resource.getContents().get(0);
            // The first root object is handed to NcmlUtils to obtain the NetcdfType, and any
            // further roots are ignored.
            NetcdfType type = NcmlUtils.instance.getNetCDF(root);
            
            return type;
        }
        return null;
    }
    
    /**
     * Initializes configurations from an .ncconfig EMF Resource file.
     */
    private void initializeFromNCConfig(java.io.File configFile) {
        // Editor state is replaced only when the book loads with at least one configuration.
        // Otherwise the previous maps, book and file stay as they were.
        try {
            org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfigBook book = org.lanvivio.capella.datascience.netcdf.model.ncconfig.util.NCConfigResourceUtils.loadConfigBook(configFile);
            if (book != null && !book.getConfigurations().isEmpty()) {
                this.loadedConfigFile = configFile;
                this.currentBook      = book;
                this.variableConfigsMap.clear();
                this.availableVariableNames.clear();
                
                for (org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfig config : book.getConfigurations()) {
                    org.lanvivio.capella.datascience.netcdf.model.ncconfig.VariableVisualizationConfiguration emfVarVis = config.getVariableVisualizationConfig();
                    if (emfVarVis != null) {
                        // The model is reloaded from the recorded origin file when possible, and
                        // the NetcdfType stored in the book is used only when that gives nothing.
                        String originUrl = emfVarVis.getOriginUrl();
                        edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType netcdfType = null;
                        
                        if (originUrl != null && !originUrl.isEmpty()) {
                            netcdfType = resolveNetcdfType(originUrl);
                            // The return value is unused. As in initializeVariableConfigurations,
                            // the call registers the native file for this location.
                            NetcdfNativeRegistry.instance.get(originUrl);
                        }
                        
                        if (netcdfType == null) {
                            netcdfType = config.getNetcdfType();
                            if (netcdfType != null && netcdfType.getLocation() != null) {
                                NetcdfNativeRegistry.instance.get(netcdfType.getLocation());
                            }
                        }
                        
                        edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType var = null;
                        if (netcdfType != null && emfVarVis.getVariableName() != null) {
                            // The variable is looked up by name in the freshly resolved model. The
                            // reference stored in the book is used only when that lookup fails.
                            java.util.Optional<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType> varOpt = NcmlUtils.instance.getVariableExt(netcdfType, emfVarVis.getVariableName());
                            if (varOpt.isPresent()) {
                                var = varOpt.get();
                            }
                        }
                        
                        if (var == null) {
                            var = emfVarVis.getVariable();
                        }
                        
                        java.util.List<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType> resolvedAxes = new java.util.ArrayList<>();
                        // Unresolved proxies and unnamed dimensions are dropped, so a config whose
                        // axis references no longer resolve falls through to derivation below. The
                        // stored axes are taken by name from the variable's dimensions, so they
                        // belong to the variable's model.
                        if (emfVarVis.getAxis() != null && !emfVarVis.getAxis().isEmpty() && var != null) {
                            java.util.List<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType> varDims = NcmlUtils.instance.resolveDimensionsExt(var);
                            resolvedAxes = emfVarVis.getAxis().stream()
                                    .filter(java.util.Objects::nonNull)
                                    .filter(d -> !d.eIsProxy() && d.getName() != null)
                                    .flatMap(d -> varDims.stream().filter(v -> d.getName().equals(v.getName())).limit(1))
                                    .toList();
                        }
                        
                        // With fewer than two usable stored axes, axes are derived from the
                        // variable's dimensions. Take dims (time, depth, lat, lon) with extras
                        // time and depth: the result is (lon, lat). With extras time, depth and
                        // lat, only lon is left, so the last two of all dims are used: (lon, lat).
                        if (resolvedAxes.size() < 2 && var != null) {
                            java.util.List<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType> allDims = NcmlUtils.instance.resolveDimensionsExt(var);
                            java.util.List<String> extraDimNames = emfVarVis.getExtraDimensions().stream()
                                    .map(d -> d.getDimensionName())
                                    .filter(java.util.Objects::nonNull)
                                    .toList();
                            
                            java.util.List<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType> nonExtraDims = allDims.stream()
                                    .filter(d -> !extraDimNames.contains(d.getName()))
                                    .toList();
                            
                            if (nonExtraDims.size() >= 2) {
                                resolvedAxes = java.util.List.of(
                                        nonExtraDims.get(nonExtraDims.size() - 1),
                                        nonExtraDims.get(nonExtraDims.size() - 2)
                                );
                            } else if (allDims.size() >= 2) {
                                resolvedAxes = java.util.List.of(
                                        allDims.get(allDims.size() - 1),
                                        allDims.get(allDims.size() - 2)
                                );
                            } else {
                                // With fewer than two dimensions, resolvedAxes has under two
                                // entries and the config is skipped below.
                                resolvedAxes = allDims;
                            }
                        }
                        
                            // Entries without a variable or without two axes produce no config and
                            // no name in the list.
                            if (var != null && resolvedAxes.size() >= 2) {
                                String paletteId = emfVarVis.getPaletteId();
                                // If the palette is unset or "jet", prefer the color bar palette when one is set
                                if (paletteId == null || paletteId.isEmpty() || "jet".equals(paletteId)) {
                                    if (emfVarVis.getScaleVisualizationConfiSections() != null &&
                                        emfVarVis.getScaleVisualizationConfiSections().getColorBarPaletteId() != null &&
                                        !emfVarVis.getScaleVisualizationConfiSections().getColorBarPaletteId().isEmpty()) {
                                        // For example, stored "jet" with color bar palette P gives
                                        // P, and stored "jet" without one stays "jet". An unset
                                        // palette without a color bar palette becomes "Spectral".
                                        paletteId = emfVarVis.getScaleVisualizationConfiSections().getColorBarPaletteId();
                                    } else if (paletteId == null || paletteId.isEmpty()) {
                                        paletteId = "Spectral";
                                    }
                                }
                                
                                org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration uiConfig = 
                                    new org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration(var, resolvedAxes, paletteId);
                            
                            if (emfVarVis.getEpsgProjection() != null) {
                                uiConfig.setEpsgProjection(emfVarVis.getEpsgProjection());
                            }
                            
                            uiConfig.setZoomFactor(emfVarVis.getZoomFactor());
                            uiConfig.setRotationFactor(emfVarVis.getRotationFactor());
                            uiConfig.setxDirection(emfVarVis.getXDirection());
                            uiConfig.setyDirection(emfVarVis.getYDirection());
                            
                            // A stored depth of zero or less counts as unset and becomes 256. For
                            // example, 0 gives 256 and 64 stays 64.
                            int depth = emfVarVis.getDepth() > 0 ? emfVarVis.getDepth() : 256;
                                uiConfig.setDepth(depth);
                            
                            // Map dimensions are applied only when both are positive, placed at
                            // origin (0, 0).
                            if (emfVarVis.getMapWidth() > 0 && emfVarVis.getMapHeight() > 0) {
                                uiConfig.setMapDimensions(new org.eclipse.swt.graphics.Rectangle(0, 0, emfVarVis.getMapWidth(), emfVarVis.getMapHeight()));
                            }
                            
                            if (!emfVarVis.getExtraDimensions().isEmpty()) {
                                // Stored extra-dimension selections are matched by name to the
                                // config's complementary dimensions, and unmatched names are
                                // dropped. The map is set only if something matched, so otherwise
                                // the config keeps its own extra-dimension state.
                                java.util.List<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType> compDims = uiConfig.getComplementaryDims();
                                java.util.Map<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType, Integer> extraDimsMap = new java.util.HashMap<>();
                                for (org.lanvivio.capella.datascience.netcdf.model.ncconfig.DimensionSelectionItem extraDimItem : emfVarVis.getExtraDimensions()) {
                                    String dimName = extraDimItem.getDimensionName();
                                    java.util.Optional<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType> matched = compDims.stream()
                                            .filter(d -> d.getName().equals(dimName))
                                            .findFirst();
                                    if (matched.isPresent()) {
                                        extraDimsMap.put(matched.get(), extraDimItem.getSelectedIndex());
                                    }
                                }
                                if (!extraDimsMap.isEmpty()) {
                                    uiConfig.setCurreExtraDims(extraDimsMap);
                                }
                            }
                            
                            // The configuration name is the key when no variable name is stored.
                            // Two entries with the same key leave the later config in the map but
                            // the name twice in the list.
                            String keyName = emfVarVis.getVariableName() != null ? emfVarVis.getVariableName() : config.getName();
                            this.variableConfigsMap.put(keyName, uiConfig);
                            this.availableVariableNames.add(keyName);
                        }
                    }
                }
                
                if (!this.availableVariableNames.isEmpty()) {
                    org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfig activeConfig = book.getActiveConfiguration();
                    // The book's active configuration wins when its variable name has a config
                    // here. Otherwise the first listed name is shown.
                    String activeVarName = this.availableVariableNames.get(0);
                    if (activeConfig != null && activeConfig.getVariableVisualizationConfig() != null &&
                        activeConfig.getVariableVisualizationConfig().getVariableName() != null &&
                        this.variableConfigsMap.containsKey(activeConfig.getVariableVisualizationConfig().getVariableName())) {
                        activeVarName = activeConfig.getVariableVisualizationConfig().getVariableName();
                    }
                    
                    this.currentVariableName = activeVarName;
                    this.currentConfig = this.variableConfigsMap.get(this.currentVariableName);
                    // Only stores the config and engine. The listener, image and range job are set
                    // up later, when createPartControl calls setVisualizationConfiguration.
                    this.updateVisualizationConfiguration(this.currentConfig);
                }
                
                if (outlinePage != null) {
                    outlinePage.refresh();
                }
            }
        } catch (Exception e) {
            logger.error("Error initializing NCEditor from ncconfig: " + configFile, e);
        }
    }
    
    /**
     * Initializes the variable configurations map from the variables of the file having at least two dimensions.
     */
    private void initializeVariableConfigurations(NetcdfType netcdfType) {
        // Both collections are cleared so that reinitializing replaces the entries rather than
        // appending to them.
        variableConfigsMap.clear();
        availableVariableNames.clear();
        
        // Register the native file in the registry
        if (netcdfType != null && netcdfType.getLocation() != null) {
            NetcdfNativeRegistry.instance.get(netcdfType.getLocation());
        }
        
        for (edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType var : netcdfType.getVariable()) {
            List<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType> varDims = NcmlUtils.instance.resolveDimensionsExt(var);
            // Variables with fewer than two dimensions are not offered at all.
            if (varDims.size() >= 2) {
                // Pick the last two dimensions as default visualization axes: the last one (lon
                // in (..., lat, lon)) along X, the one before along Y
                edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType dimX = varDims.get(varDims.size() - 1);
                edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType dimY = varDims.get(varDims.size() - 2);
                
                org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration config = 
                    new org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration(var, java.util.List.of(dimX, dimY), "jet");
                
                String varName = var.getName();
                variableConfigsMap.put(varName, config);
                availableVariableNames.add(varName);
            }
        }
        
        if (!availableVariableNames.isEmpty()) {
            // The first displayable variable in file order becomes current. With none,
            // currentVariableName and currentConfig keep their earlier values.
            currentVariableName = availableVariableNames.get(0);
            currentConfig = variableConfigsMap.get(currentVariableName);
            updateVisualizationConfiguration(currentConfig);
        }
        
        if (outlinePage != null) {
            outlinePage.refresh();
        }
    }

    @Override
    public void createPartControl(Composite parent) {
        // Set part metadata so other parts can find this editor from its controls
        parent.setData("org.eclipse.ui.IWorkbenchPart", this);
        parent.setData(INetCDFPlotPart.class.getName(), this);
        parent.setData(NCEditor.class.getName(), this);
        
        plotCanvas = new org.eclipse.swt.widgets.Canvas(parent, org.eclipse.swt.SWT.NONE);
        
        // Set part metadata on canvas too
        plotCanvas.setData("org.eclipse.ui.IWorkbenchPart", this);
        plotCanvas.setData(INetCDFPlotPart.class.getName(), this);
        plotCanvas.setData(NCEditor.class.getName(), this);
        
        plotCanvas.setLayout(GridLayoutFactory.fillDefaults().create());
        plotCanvas.setLayoutData(GridDataFactory.fillDefaults().create());
        
        // Paint listener to render the image
        plotCanvas.addPaintListener(new org.eclipse.swt.events.PaintListener() {
            @Override
            public void paintControl(org.eclipse.swt.events.PaintEvent e) {
                // All three are needed: the engine draws the cached image using the config's
                // settings.
                if (currentConfig != null && visualizationInfo != null && mapVizualizationEngine != null) {
                    mapVizualizationEngine.drawGC(e, visualizationInfo);
                }
            }
        });
        
        // Redraw on resize or move
        plotCanvas.addControlListener(new org.eclipse.swt.events.ControlAdapter() {
            @Override
            public void controlResized(org.eclipse.swt.events.ControlEvent e) {
                // Resizes and moves only repaint; the image is not recomputed.
                if (plotCanvas != null && !plotCanvas.isDisposed()) {
                    plotCanvas.redraw();
                }
            }

            @Override
            public void controlMoved(org.eclipse.swt.events.ControlEvent e) {
                if (plotCanvas != null && !plotCanvas.isDisposed()) {
                    plotCanvas.redraw();
                }
            }
        });
        
        // Drag-panning listeners for interactive map positioning
        plotCanvas.addMouseListener(new org.eclipse.swt.events.MouseAdapter() {
            @Override
            public void mouseDown(org.eclipse.swt.events.MouseEvent e) {
                // Only the left button starts a pan, and only while a config is shown.
                if (e.button == 1 && currentConfig != null) {
                    isDragging = true;
                    dragStartPoint = new org.eclipse.swt.graphics.Point(e.x, e.y);
                    initialMapX = currentConfig.getMapX();
                    initialMapY = currentConfig.getMapY();
                    plotCanvas.setCursor(plotCanvas.getDisplay().getSystemCursor(org.eclipse.swt.SWT.CURSOR_SIZEALL));
                }
            }

            @Override
            public void mouseUp(org.eclipse.swt.events.MouseEvent e) {
                if (isDragging && dragStartPoint != null) {
                    // Example: a press at (100, 50) with offset (10, 20) and a release at (130,
                    // 40) give dx = 30 and dy = -10, so the offset becomes (40, 10).
                    int dx = e.x - dragStartPoint.x;
                    int dy = e.y - dragStartPoint.y;
                    
                    isDragging = false;
                    dragStartPoint = null;
                    if (plotCanvas != null && !plotCanvas.isDisposed()) {
                        plotCanvas.setCursor(null);
                    }
                    
                    if (currentConfig != null) {
                        // Commit pan translation offset and notify listeners
                        currentConfig.setMapX(initialMapX + dx);
                        currentConfig.setMapY(initialMapY + dy);
                        // Config listeners are notified only on release. Moves during the drag
                        // update the offset without notifying them.
                        currentConfig.notifyAllListeners();
                        
                        // A click without movement writes the same offset back and does not mark
                        // the editor dirty.
                        if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
                            isDirty = true;
                            firePropertyChange(org.eclipse.ui.IEditorPart.PROP_DIRTY);
                        }
                    }
                    
                    if (plotCanvas != null && !plotCanvas.isDisposed()) {
                        plotCanvas.redraw();
                    }
                }
            }
            
            @Override
            public void mouseDoubleClick(org.eclipse.swt.events.MouseEvent e) {
                // Double click resets image position to top-left origin (0, 0)
                if (currentConfig != null) {
                    currentConfig.setMapX(0);
                    currentConfig.setMapY(0);
                    // the mouseUp that follows puts back the offset saved at its mouseDown: the origin now
                    initialMapX = initialMapY = 0;
                    currentConfig.notifyAllListeners();
                    // Marks the editor dirty even when the image was already at the origin.
                    isDirty = true;
                    firePropertyChange(org.eclipse.ui.IEditorPart.PROP_DIRTY);
                    if (plotCanvas != null && !plotCanvas.isDisposed()) {
                        plotCanvas.redraw();
                    }
                }
            }
        });
        
        plotCanvas.addMouseMoveListener(new org.eclipse.swt.events.MouseMoveListener() {
            @Override
            public void mouseMove(org.eclipse.swt.events.MouseEvent e) {
                // Offsets are computed from the press-time values, so each move replaces the
                // offset rather than adding to it.
                if (isDragging && dragStartPoint != null && currentConfig != null) {
                    int dx = e.x - dragStartPoint.x;
                    int dy = e.y - dragStartPoint.y;
                    
                    // Live real-time update of translation for the current config
                    currentConfig.setMapX(initialMapX + dx);
                    currentConfig.setMapY(initialMapY + dy);
                    
                    if (plotCanvas != null && !plotCanvas.isDisposed()) {
                        plotCanvas.redraw();
                    }
                }
            }
        });
        
        // Update visualization info if config exists
        if (currentConfig != null) {
            // init only stored the config because the canvas did not exist yet. Applying it now
            // attaches the listener, computes the image and schedules the range job.
            setVisualizationConfiguration(currentConfig);
        }
        
        // Register contribution items to this editor's part so commands resolve to this NCEditor view
        bindToolbarContributions();
    }
    
    public void bindToolbarContributions() {
        // Bind the toolbar contribution items to this editor
        final Runnable r = () -> {
            try {
                org.eclipse.ui.IEditorSite site = getEditorSite();
                if (site != null && site.getActionBars() != null) {
                    org.eclipse.jface.action.IToolBarManager tbm = site.getActionBars().getToolBarManager();
                    if (tbm != null) {
                        PartContributionHelper.bindContributionItems(tbm.getItems(), this);
                        tbm.update(true);
                    }
                }
                // Also bind the shared ActionBarContributor's action bars 
                if (getEditorSite() != null && getEditorSite().getActionBarContributor() instanceof NCEditorActionBarContributor) {
                    NCEditorActionBarContributor contrib = (NCEditorActionBarContributor) getEditorSite().getActionBarContributor();
                    if (contrib.getActionBars() != null && contrib.getActionBars().getToolBarManager() != null) {
                        PartContributionHelper.bindContributionItems(contrib.getActionBars().getToolBarManager().getItems(), this);
                        contrib.getActionBars().getToolBarManager().update(true);
                    }
                }
            } catch (Exception e) {
                // Ignored
            }
        };
        // Runs at once when called on a UI thread, otherwise it is queued to the default display,
        // because SWT widgets may only be touched from their display thread.
        if (org.eclipse.swt.widgets.Display.getCurrent() != null) {
            r.run();
        } else {
            org.eclipse.swt.widgets.Display.getDefault().asyncExec(r);
        }
    }
    
    
    @Override
    public void setFocus() {
        if (plotCanvas != null && !plotCanvas.isDisposed()) {
            plotCanvas.setFocus();
        }
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        // Clear dirty flag and fire update
        this.isDirty = false;
        firePropertyChange(PROP_DIRTY);
    }

    @Override
    public void doSaveAs() {
        // Not supported
    }

    @Override
    public boolean isDirty() {
        return isDirty;
    }

    @Override
    public boolean isSaveAsAllowed() {
        // Save As is disabled, matching the empty doSaveAs.
        return false;
    }

    @Override
    public String getContributorId() {
        return ID;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // One outline page per editor, created on the first request and reused, so selectVariable
        // and the initializers update the page the workbench shows.
        if (IContentOutlinePage.class.equals(adapter)) {
            if (outlinePage == null) {
                outlinePage = new NCEditorOutlinePage(this);
            }
            return adapter.cast(outlinePage);
        }
        if (org.eclipse.ui.views.properties.IPropertySheetPage.class.equals(adapter)) {
            // A new property sheet page is made for each request, contributed under
            // getContributorId.
            return adapter.cast(new org.eclipse.emf.ecoretools.tabbedproperties.AbstractTabbedPropertySheetPage(this));
        }
        return super.getAdapter(adapter);
    }

    // --- ISelectionProvider implementation ---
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
        // The fallback order is the explicit selection, then the current variable, then the book,
        // then empty.
        if (currentSelection != null && !currentSelection.isEmpty()) {
            return currentSelection;
        }
        if (currentConfig != null && currentConfig.getVariable() != null) {
            return new StructuredSelection(currentConfig.getVariable());
        }
        if (currentBook != null) {
            return new StructuredSelection(currentBook);
        }
        return StructuredSelection.EMPTY;
    }

    @Override
    public void setSelection(ISelection selection) {
        this.currentSelection = selection;
        // Listeners receive getSelection(), not the argument, so setting an empty selection
        // broadcasts the fallback instead.
        SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
        for (ISelectionChangedListener l : selectionChangedListeners) {
            l.selectionChanged(event);
        }
    }

    /**
     * The listener that setVisualizationConfiguration attaches to currentConfig. At most one
     * config holds it at a time, because the old one is detached first.
     */
    private ISelectionChangedListener configSelectionListener;

    @Override
    public void dispose() {
        // Detaches from the config so its later notifications do not reach a disposed editor.
        if (currentConfig != null && configSelectionListener != null) {
            currentConfig.removeSelectionChangedListener(configSelectionListener);
        }
        // Each dispose listener receives the config last shown.
        for (INetCDFViewDisposeListener l : disposeListeners) {
            l.disposeView(currentConfig, null);
        }
        super.dispose();
    }
    
}
