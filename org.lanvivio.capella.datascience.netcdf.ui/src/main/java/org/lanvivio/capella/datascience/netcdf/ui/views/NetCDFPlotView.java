/*
 * Shows one NetCDF variable as a two-dimensional map on a canvas inside an Eclipse view, and lets
 * the user pan that map by dragging it. A configuration drives the view, either set through
 * setVisualizationConfiguration or rebuilt in init from saved memento keys. It supplies the
 * variable, the two axes, the palette and the map offsets, and each selection change on it
 * recomputes the image on the UI thread before a repaint. A background job fills the
 * configuration's axis ranges by reading each axis variable, then triggers a redraw. Saved state
 * records the data's origin, which resolveVariable reopens from a local file, an http source or a
 * cdms3 location.
 */
package org.lanvivio.capella.datascience.netcdf.ui.views;

import com.google.common.collect.Lists;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.util.NetCDFResourceFactoryImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.ecoretools.tabbedproperties.AbstractTabbedPropertySheetPage;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.jdom2.Element;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.DataAdapter;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.ExtraDimensionInfo;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.ExtraDimensionStateManager;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.Activator;
import org.lanvivio.capella.datascience.netcdf.ui.editors.AxisVarRange;
import org.lanvivio.capella.datascience.netcdf.ui.image.DataVisualizationInfo;
import org.lanvivio.capella.datascience.netcdf.ui.image.ImageUtils;
import org.lanvivio.capella.datascience.netcdf.ui.image.MapVizualizationEngine;
import org.lanvivio.capella.datascience.netcdf.ui.utils.INetCDFViewDisposeListener;
import org.lanvivio.capella.datascience.netcdf.ui.utils.PartContributionHelper;
import org.lanvivio.capella.datascience.netcdf.ui.utils.ThreddsUIUtils;
import org.lanvivio.capella.datascience.services.wms.Odap2NcmlRequestHandler;

import ucar.ma2.Array;
import ucar.ma2.IndexIterator;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.write.NcmlWriter;

/**
 * View part that is also its own selection provider, so the tabbed Properties page contributed
 * through getAdapter can show the plotted variable.
 */
public class NetCDFPlotView extends ViewPart implements INetCDFPlotPart, ITabbedPropertySheetPageContributor, ISelectionProvider {


	static Logger logger = Logger.getLogger(NetCDFPlotView.class);
	

	public final static String ID = "org.lanvivio.capella.datascience.netcdf.ui.views.NetCDFPlotView";
	
	/**
	 * Current configuration. It is null until one is set, and the paint, mouse, save and dispose
	 * paths all check it before use.
	 */
	private VariableVisualizationConfiguration config;

	private Canvas plotCanvas;
	
	/**
	 * Last image computed from the configuration. It is replaced on every configuration selection
	 * change, and a null value makes the paint listener draw nothing.
	 */
	private DataVisualizationInfo<?> visualizationInfo;
	
	/**
	 * Rebuilt for each new configuration in updateVisualizationConfiguration, so it always draws
	 * with the configuration it was created for.
	 */
	private MapVizualizationEngine mapVizualizationEngine;
	
	/**
	 * Parts told about disposal, each at most once, because addDisposeListener skips duplicates.
	 */
	private List<INetCDFViewDisposeListener> disposeListeners;
	
	/** Drag state for map panning */
	private Point dragStartPoint = null;
	/**
	 * Map offset captured at mouseDown. Every move adds the pointer delta to these values rather
	 * than to the live offset, so the deltas never accumulate.
	 */
	private int initialMapX = 0;
	private int initialMapY = 0;
	private boolean isDragging = false;
	


	
	public String getViewId() {
		return ID;
	}

	/**
	 * Listener registered on the current configuration. It is kept so it can be removed from that
	 * configuration when another one is set or when the view is disposed.
	 */
	private ISelectionChangedListener configSelectionListener;

	/**
	 * Listeners for this view's own selection, which is the plotted variable. They are notified
	 * when a new configuration is set.
	 */
	private final List<ISelectionChangedListener> selectionListeners = Lists.newArrayList();

	public NetCDFPlotView() {
		super();
		disposeListeners = Lists.newArrayList();
	}
	
	

	
	public void addDisposeListener(INetCDFViewDisposeListener listener) {
		if (!disposeListeners.contains(listener))
			this.disposeListeners.add(listener);
	}

	
	public DataVisualizationInfo<?> getVisualizationInfo() {
		return visualizationInfo;
	}

	@Override
	public Canvas getPlotCanvas() {
		return plotCanvas;
	}
	
	@Override
	public void updateVisualizationConfiguration(VariableVisualizationConfiguration config) {
		this.config = config;
		mapVizualizationEngine = new MapVizualizationEngine(config);		
	}

	@Override
	public void setVisualizationConfiguration(VariableVisualizationConfiguration config) {
		// Detach from the previous configuration first, otherwise its selection changes would keep
		// recomputing this view's image.
		if (this.config != null && configSelectionListener != null)
			this.config.removeSelectionChangedListener(configSelectionListener);
		
		updateVisualizationConfiguration(config);
		
		if (config != null) {
			// Configuration changes can come from any thread, so the recompute and redraw are
			// posted to the UI thread, and skipped if the canvas is gone by the time they run.
			configSelectionListener = new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					Display display = Display.getDefault();
					if (display != null && !display.isDisposed())
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								if (plotCanvas != null && !plotCanvas.isDisposed()) {
									visualizationInfo = computeImageFromConfig();
									plotCanvas.redraw();
								}
							}
						});
				}
			};
				
			config.addSelectionChangedListener(configSelectionListener);
			setPartName(config.getPartId());
			// the Properties view shows the plotted variable
			selectionListeners.forEach(l -> l.selectionChanged(new SelectionChangedEvent(this, getSelection())));
			
			// Computed here as well, because notifyAllListeners below only schedules an
			// asynchronous recompute. When init calls this method the canvas does not exist yet,
			// so only the computed image is kept for the first paint.
			visualizationInfo = computeImageFromConfig();

			config.notifyAllListeners();
			if (plotCanvas != null && !plotCanvas.isDisposed())
				plotCanvas.redraw();
			
		}
		// May run before the view site has a toolbar. bindToolbarContributions swallows that case.
		bindToolbarContributions();
		
		// Pre-compute the ranges of the axis variables async as it might take time to read fully the data	
		Job job = new Job("Extract detail infos asynchronously") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Ranges are rebuilt from scratch for the axes of this configuration, so entries
				// left by a previous configuration disappear.
				config.getRanges().clear();
				for (DimensionType dim : config.getAxis()) {
					if (dim == null)
						continue;
					// A dimension named "homogeneous" has no axis variable to read, so it gets no
					// range.
					if ("homogeneous".equals(dim.getName()))
						continue;
					// The file is looked up from the dimension first, then from the plotted
					// variable when the dimension alone yields none.
					NetcdfFile netcdfFile = NcmlUtils.instance.getNetcdfNative(dim);
					if (netcdfFile == null && config.getVariable() != null)
						netcdfFile = NcmlUtils.instance.getNetcdfNative(config.getVariable());
					if (netcdfFile != null) {
						// The axis variable is the one whose name equals the dimension name. If
						// there is none, the dimension simply gets no range.
						Optional<Variable> axisVar = netcdfFile.getVariables().stream().filter(v -> v.getName().equals(dim.getName())).findFirst();
						if (axisVar.isPresent()) {
							Variable var = axisVar.get();
							try {
								Array dimArray = var.read();
								List<Float> r = Lists.newArrayList();
								IndexIterator iIt = dimArray.getIndexIterator();
								while (iIt.hasNext())
									r.add(Float.valueOf("" + iIt.next()));
								AxisVarRange range = new AxisVarRange(dim.getName(), r);
								// Only the second axis in the list has its range direction
								// negated. The first axis keeps the direction AxisVarRange gives
								// it.
								if (config.getAxis().indexOf(dim) == 1)
									range.setDirection(range.getDirection() * -1);
								config.getRanges().put(dim.getName(), range );
							} 
							catch (IOException | IllegalArgumentException | SecurityException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.addJobChangeListener(new IJobChangeListener() {
			
			@Override
			public void sleeping(IJobChangeEvent event) {}
			
			@Override
			public void scheduled(IJobChangeEvent event) {}
			
			@Override
			public void running(IJobChangeEvent event) {}
			
			@Override
			public void done(IJobChangeEvent event) {
				// Redraws once ranges exist, on the UI thread because job listeners run on a
				// worker thread. This happens whether the job succeeded or not.
				Display.getDefault().asyncExec(new Runnable() {
					
					@Override
					public void run() {
						if (plotCanvas != null && !plotCanvas.isDisposed())
							plotCanvas.redraw();
					}
				});
			}
			
			@Override
			public void awake(IJobChangeEvent event) {}
			
			@Override
			public void aboutToRun(IJobChangeEvent event) {}
		});
		job.schedule();
	}

	
	public VariableVisualizationConfiguration getVisualizationConfig() {
		return this.config;
	}
	
	

	public void restoreView() {
		
	}

	@Override
	public void dispose() {
		if (config != null && configSelectionListener != null)
			config.removeSelectionChangedListener(configSelectionListener);
		// Listeners receive the configuration and this view before the part is torn down, so they
		// can still read both.
		for (INetCDFViewDisposeListener l : disposeListeners)
			l.disposeView(config, this);
		super.dispose();
	}
	
	@Override
	public void createPartControl(Composite parent) {
		// Storing this part under the interface names lets code that only holds the composite or
		// the canvas find the owning view.
		parent.setData(IWorkbenchPart.class.getName(), this);
		parent.setData(INetCDFPlotPart.class.getName(), this);

		plotCanvas = new Canvas(parent, SWT.NONE);
		plotCanvas.setData(IWorkbenchPart.class.getName(), this);
		plotCanvas.setData(INetCDFPlotPart.class.getName(), this);
		plotCanvas.setLayout(GridLayoutFactory.fillDefaults().create());
		plotCanvas.setLayoutData(GridDataFactory.fillDefaults().create());
		plotCanvas.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {
				if (config != null && visualizationInfo != null) {
					// Drawing is left to the engine built for the current configuration, using the
					// most recently computed image.
					mapVizualizationEngine.drawGC(e, visualizationInfo);
				}
			}
		});

		plotCanvas.addControlListener(new ControlListener() {
			
			@Override
			public void controlResized(ControlEvent e) {
				// The map is drawn relative to the canvas size, so any resize or move repaints it.
				plotCanvas.redraw();
			}
			
			@Override
			public void controlMoved(ControlEvent e) {
				plotCanvas.redraw();
			}
		});
		
		// Mouse listeners for map drag functionality
		plotCanvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Only the left button starts a drag, and only once a configuration exists whose
				// offset can be changed.
				if (e.button == 1 && config != null) { // Left mouse button
					isDragging = true;
					dragStartPoint = new Point(e.x, e.y);
					initialMapX = config.getMapX();
					initialMapY = config.getMapY();
					plotCanvas.setCursor(plotCanvas.getDisplay().getSystemCursor(SWT.CURSOR_SIZEALL));
				}
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				if (isDragging && dragStartPoint != null) {
					// The final offset is the start offset plus the total pointer travel. It is
					// written once more here and then broadcast to listeners, which mouseMove does
					// not do.
					int dx = e.x - dragStartPoint.x;
					int dy = e.y - dragStartPoint.y;
					isDragging = false;
					dragStartPoint = null;
					
					// Check if plotCanvas is still available
					if (plotCanvas != null && !plotCanvas.isDisposed()) {
						plotCanvas.setCursor(null);
					}
					
					// Update map position
					if (config != null) {
						config.setMapX(initialMapX + dx);
						config.setMapY(initialMapY + dy);
						config.notifyAllListeners();
					}
					
					if (plotCanvas != null && !plotCanvas.isDisposed()) {
						plotCanvas.redraw();
					}
				}
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Reset map position on double-click
				if (config != null) {
					config.setMapX(0);
					config.setMapY(0);
					// the mouseUp that follows puts back the offset saved at its mouseDown: the origin now
					initialMapX = initialMapY = 0;
					config.notifyAllListeners();
					if (plotCanvas != null && !plotCanvas.isDisposed()) {
						plotCanvas.redraw();
					}
				}
			}
		});
		
		plotCanvas.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				// For example, a start offset of (10,5) and a press at (100,100) followed by a
				// move to (130,90) give an offset of (40,-5). Only the canvas repaints while the
				// drag is in progress.
				if (isDragging && dragStartPoint != null && config != null) {
					int dx = e.x - dragStartPoint.x;
					int dy = e.y - dragStartPoint.y;
					
					// Update map position during drag
					config.setMapX(initialMapX + dx);
					config.setMapY(initialMapY + dy);
					
					if (plotCanvas != null && !plotCanvas.isDisposed()) {
						plotCanvas.redraw();
					}
				}
			}
		});

		bindToolbarContributions();
		// Registering as selection provider is what exposes getSelection to the workbench and the
		// Properties view.
		getSite().setSelectionProvider(this);
	}

	/**
	 * Gives the toolbar's contribution items a reference to this view and refreshes them, so their
	 * state follows the current part.
	 */
	public void bindToolbarContributions() {
		Runnable r = () -> {
			try {
				IViewSite site = getViewSite();
				if (site != null && site.getActionBars() != null) {
					IToolBarManager tbm = site.getActionBars().getToolBarManager();
					if (tbm != null) {
						PartContributionHelper.bindContributionItems(tbm.getItems(), NetCDFPlotView.this);
						tbm.update(true);
					}
				}
			} catch (Exception ex) {
				// Graceful degradation: toolbar context may not be available yet
			}
		};
		// Display.getCurrent is non-null only on the UI thread. Off that thread the binding is
		// posted there instead of touching widgets directly.
		if (Display.getCurrent() != null) {
			r.run();
		} else {
			Display.getDefault().asyncExec(r);
		}
	}

	
	@Override
	public void saveState(IMemento memento) {
		// Nothing is saved without a configuration, not even the superclass state, so init then
		// finds no keys and returns early.
		if (config != null) {
			memento.putString("ORIGIN_URL", config.getOriginUrl());
			// Assumes the configuration has a variable and at least two axes. These names are the
			// keys init needs to rebuild the view.
			memento.putString("VAR_NAME", config.getVariable().getName());
			memento.putString("X_AXIS", config.getAxis().get(0).getName());
			memento.putString("Y_AXIS", config.getAxis().get(1).getName());
			memento.putString("PALETTE_ID", config.getPaletteId());

			// Add informations about tweaking applied once the view is opened  

			memento.putString("PROJECTION", config.getEpsgProjection());
			memento.putInteger("MAP_WIDTH", config.getMapDimensions().width);
			// Stored under "MAP_HEIGTH". init reads "MAP_HEIGHT" first and falls back to this key.
			memento.putInteger("MAP_HEIGTH", config.getMapDimensions().height);

			// Offsets are taken from getMapDimensions, while init restores them through setMapX
			// and setMapY.
			memento.putInteger("MAP_X", config.getMapDimensions().x);
			memento.putInteger("MAP_Y", config.getMapDimensions().y);

			memento.putInteger("DIRECTION_X", config.getxDirection());
			memento.putInteger("DIRECTION_Y", config.getyDirection());

			memento.putFloat("MAP_ZOOM_FACTOR", config.getZoomFactor());



			super.saveState(memento);

		}
	}
		
	

	/**
	 * Writes the NcML description of an open file, rewriting its location so it points at the data
	 * file next to the NcML. For example, the uri "/d/x.ncml" with suffix ".nc" yields the
	 * location "/d/x.nc".
	 */
	private void writeNcml(NetcdfFile ncFile, OutputStream os, String uri, String suffix) {
		NcmlWriter ncmlWriter = new NcmlWriter(null, null, NcmlWriter.writeMetadataVariablesPredicate);
		Element netcdfElem = ncmlWriter.makeNetcdfElement(ncFile, uri);
		String location = netcdfElem.getAttribute("location").getValue();
		// capture broken URIs
		netcdfElem.getAttribute("location").setValue(location.replaceFirst("file:", ""));
		location = netcdfElem.getAttribute("location").getValue();
		String toReplace =  ".ncml";
		// The last five characters are cut, the length of ".ncml", on the assumption that the
		// location ends with that extension.
		location = location.substring(0, location.length() - toReplace.length()) + suffix;
		netcdfElem.getAttribute("location").setValue(location);
		try {
			ncmlWriter.writeToStream(netcdfElem, os);
		} catch (Exception e) {
			logger.error("Exception writing Ncml", e);
			// Rethrown so the caller's catch can delete the partly written NcML file.
			throw new IllegalStateException("Exception writing Ncml", e);
		}
	}
	
  
	/**
	 * Turns a local path into the root NetCDF model. A NetCDF-type file is first mapped to a
	 * sibling .ncml file, which is generated when it is missing. The method returns null when the
	 * path does not exist or the resource is empty.
	 */
	private NetcdfType resolveNetcdfType(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			// let's check first if the ncml file exists
			List<String> suffixes = List.of(".nc", ".nc3", ".nc4", ".hdf5", ".cdf", ".netcdf");
			for (String suffix : suffixes) {
				if (path.endsWith(suffix)) {
					// For example, "/d/x.nc4" maps to "/d/x.ncml". The loop stops at the first
					// matching suffix.
					String ncmlPath = path.substring(0, path.length() - suffix.length()) + ".ncml";
					File targetNcml = new File(ncmlPath);
					if (!targetNcml.exists()) {
						// no ncml file yet: generate it from the netcdf file
						try (NetcdfFile ncfile = NetcdfFiles.open(path);
								OutputStream os = new FileOutputStream(targetNcml)) {
							writeNcml(ncfile, os, targetNcml.getAbsolutePath(), suffix);
						}
						catch(Exception e) {
							logger.error("Failed to generate NCML for " + path, e);
							// A failed write would leave a partial file that would be loaded on
							// the next call, so it is removed.
							targetNcml.delete();
						}
					}
					// When generation failed, the original data path is loaded as is.
					if (targetNcml.exists())
						path = targetNcml.getAbsolutePath();

					break;
				}
			}
			
			// Lazy-register the resource factories needed to load the file
			Map<String, Object> registryMap = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
			// The registry is global, so putIfAbsent keeps any factory that is already registered
			// for these extensions.
			registryMap.putIfAbsent("ecore", new EcoreResourceFactoryImpl());
			registryMap.putIfAbsent("xmi", new XMIResourceFactoryImpl());
			registryMap.putIfAbsent("ncml", new NetCDFResourceFactoryImpl());

			ResourceSet resourceSet = new ResourceSetImpl();
			Resource resource = resourceSet.getResource(URI.createFileURI(new File(path).getAbsolutePath()), true);
			if (resource != null && !resource.getContents().isEmpty()) {
				EObject eRoot = resource.getContents().get(0);
				// The model root is taken from the first content object of the resource.
				return NcmlUtils.instance.getNetCDF(eRoot);
			}
			return null;
		} catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Called before createPartControl. It only rebuilds the configuration, and painting waits
		// for the canvas.
		super.init(site, memento);
		if (memento == null) {
			return;
		}

		String originUrl = memento.getString("ORIGIN_URL");
		String varName = memento.getString("VAR_NAME");
		String paletteId = memento.getString("PALETTE_ID");
		String xAxisName = memento.getString("X_AXIS");
		String yAxisName = memento.getString("Y_AXIS");
		
		// All five keys are needed to find the variable and its two axes. If any is missing, the
		// view opens empty.
		if (originUrl == null || varName == null || paletteId == null || xAxisName == null || yAxisName == null) {
			return;
		}
		
		Optional<VariableType> varOpt = resolveVariable(originUrl, varName);
    	if (!varOpt.isPresent()) {
    		return;
		}
    	VariableType var = varOpt.get();
    	List<String> dimNames = List.of(xAxisName, yAxisName);
		// The variable's container is tried first. The lookup through NcmlUtils covers variables
		// that are not directly contained in a NetCDF model.
		NetcdfType netcdf = (NetcdfType) var.eContainer();
		if (netcdf == null) {
			netcdf = NcmlUtils.instance.getNetCDF(var);
		}
		if (netcdf == null) {
			return;
		}
	
		// Only the saved x and y dimensions among the variable's resolved dimensions are kept.
		// Both must still exist, otherwise nothing is restored.
		List<DimensionType> dimAxis = netcdf.resolveDimensionsExt(var).stream().filter(c -> dimNames.contains(c.getName())).collect(Collectors.toList());
		Optional<DimensionType> xDimOpt = dimAxis.stream().filter(d -> d.getName().equals(xAxisName)).findFirst();
		Optional<DimensionType> yDimOpt = dimAxis.stream().filter(d -> d.getName().equals(yAxisName)).findFirst();
		if (!xDimOpt.isPresent() || !yDimOpt.isPresent()) {
			return;
		}
		DimensionType xDim = xDimOpt.get();
		DimensionType yDim = yDimOpt.get();
		// The axis order is x then y, matching the indexes saveState read them from.
		VariableVisualizationConfiguration config = new VariableVisualizationConfiguration(var, List.of(xDim,yDim), paletteId);

		// Reuses the view and secondary ids found for this variable and axis pair, so the restored
		// configuration names the same part.
		Triple<String, String, IViewPart> partRefs = ThreddsUIUtils.findParts(getViewId(),	var, List.of(xDim, yDim));
		config.setViewId(partRefs.getLeft());
		config.setSecondaryId(partRefs.getMiddle());

		
		// Add informations about tweaking applied once the view is opened 
		
		config.setEpsgProjection(memento.getString("PROJECTION"));
		
		Integer map_width =  memento.getInteger("MAP_WIDTH");
		Integer map_height =  memento.getInteger("MAP_HEIGHT");

		// Reads the key under which saveState actually writes the height.
		if (map_height==null)  map_height =  memento.getInteger("MAP_HEIGTH");

		Integer map_x =  memento.getInteger("MAP_X");
		Integer map_y =  memento.getInteger("MAP_Y");
								
		Integer x_axis =  memento.getInteger("DIRECTION_X");
		Integer y_axis =  memento.getInteger("DIRECTION_Y");
		
		Float zoom_factor = memento.getFloat("MAP_ZOOM_FACTOR");
		
		// Width and height are applied only as a pair, and likewise the two directions. A missing
		// key keeps the configuration's default.
		if (map_width != null && map_height != null) {			
			config.setMapWidth(map_width);
			config.setMapHeight(map_height);			
		}
		if (map_x != null) {			
			config.setMapX(map_x);			
		}
		if (map_y != null) {			
			config.setMapY(map_y);
		}
		if (x_axis != null && y_axis != null) {			
			config.setxDirection(x_axis);			
			config.setyDirection(y_axis);
	
		}
		
		if (zoom_factor !=null) {
			config.setZoomFactor(zoom_factor);
		}
			
		
		updateVisualizationConfiguration(config);
		// setVisualizationConfiguration performs the same update again, then wires the listener,
		// the selection, the toolbar and the range job.
		setVisualizationConfiguration(config);

	}


    /**
     * Chooses how to load the variable from the form of the saved origin. It returns empty for an
     * unknown prefix, a null argument or a failed lookup.
     */
    private Optional<VariableType> resolveVariable(String originUrl, String varName) {
		if (originUrl == null || varName == null) {
        	return Optional.empty();
        }
        if (originUrl.startsWith("/") || originUrl.startsWith("file:/")) {
        	String path = originUrl.replaceFirst("^file:/+", "/"); 
        	NetcdfType ncType = resolveNetcdfType(path);
        	if (ncType != null)
        		return ncType.getVariableExt(varName);
        } 
        else if (originUrl.startsWith("http")) {
        	// http sources are described by the capabilities of the request handler, not by
        	// opening the file directly.
        	Odap2NcmlRequestHandler requestHandler4Var = new Odap2NcmlRequestHandler(originUrl);
        	NetcdfType ncType = requestHandler4Var.getOdapCapabilitiesAsNetcdfType();
        	if (ncType != null) {
				return ncType.getVariableExt(varName);
			}
        }
        else if (originUrl.startsWith("cdms3")) {
        	String location = originUrl;
        	String user_home = System.getProperty("user.home");
        	String aws_shared_prefs_path = user_home + "/.aws/credentials";    	
        	// This property is set only while the remote file is opened, and the finally block
        	// clears it even on failure.
        	System.setProperty("aws.sharedCredentialsFile", aws_shared_prefs_path);
        	location = location.replace("cdms3://", "http://");
        	try (NetcdfFile remoteFile = NetcdfFiles.open(location)) {
				NetcdfType ncType = (new Odap2NcmlRequestHandler(originUrl)).getOdapCapabilitiesAsNetcdfTypeFromNcml(remoteFile.toNcml(null));
				if (ncType != null) {
					return ncType.getVariableExt(varName);
				}
			} catch (Exception e) {
				logger.error("Failed resolving cdms3 variable: " + varName, e);
			}
			finally {
				System.clearProperty("aws.sharedCredentialsFile");
			}
        } 
        return Optional.empty();
    }
		
	/*
	 * Compute 2 dimension array from n dims attached input variable along with its
	 * color palette        
	 */
	@SuppressWarnings("rawtypes")
	private DataVisualizationInfo computeImageFromConfig() {
		try { 
			Pair<DimensionType, Integer> dim = config.getSelectedExtraDimInfo();
			// One ExtraDimensionInfo is built for each entry in the current extra-dimension map,
			// holding the dimension, its position in the variable's shape and the map value. The
			// state manager marks the selected dimension.
			List<ExtraDimensionInfo> dimInfos = config.getCurreExtraDimsMap().entrySet().stream().map(d -> new ExtraDimensionInfo(d.getKey(), config.getExtraDimPositionInShape(d.getKey()), d.getValue())).toList();
			ExtraDimensionStateManager extDimInfoStates = new ExtraDimensionStateManager(dimInfos, dim.getKey());
			
			@SuppressWarnings({ "unchecked" })
			DataAdapter dataAdapter = DataAdapter.Factory.build(config.getVariable(), config.getAxis(), extDimInfoStates);
			// The adapter is told the selected extra dimension and its index only when extra
			// dimensions exist. Otherwise it reads the variable over the two axes alone.
			if (config.getCurreExtraDims() != null && !config.getCurreExtraDims().isEmpty()){
				
				dataAdapter.setExtraDim(config.getSelectedExtraDim());
				
				Pair<DimensionType, Integer> info = config.getSelectedExtraDimInfo();
				
				dataAdapter.setExtraDimIndexInfo(info.getLeft(), info.getRight());
				
			} 
			Activator.getDefault().getLog().info("Compute image with config : " + config.toString());
			return ImageUtils.instance.computeImageFromDimsAndPaletteIfAnyWithExtraInfo(dataAdapter, config);
		} catch(InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
			// Returning null leaves the canvas blank, because the paint listener skips a null
			// image.
			return null;
		}
	}

	@Override
	public void setFocus() {
		// Assumes createPartControl has already created the canvas.
		plotCanvas.setFocus();
	}

	

	@Override
	public VariableVisualizationConfiguration getLastVisualizationConfig() {
		return config;
	}
	
	@Override
	public String getContributorId() {
		// Uses the same string as ID, which ties the tabbed property contributions to this view.
		return "org.lanvivio.capella.datascience.netcdf.ui.views.NetCDFPlotView";
	}


	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (IPropertySheetPage.class.equals(adapter)) {
			// A new tabbed page is created for each request, with this view as its contributor.
			return adapter.cast(new AbstractTabbedPropertySheetPage(this));
		}
		return super.getAdapter(adapter);
	}

	/** The plotted variable, which the Properties view shows. */
	@Override
	public ISelection getSelection() {
		// Empty until a configuration is set, then the plotted variable alone.
		return config == null ? StructuredSelection.EMPTY : new StructuredSelection(config.getVariable());
	}

	@Override
	public void setSelection(ISelection selection) {
		// the plotted variable is set with the configuration
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// Notified from setVisualizationConfiguration each time a configuration is set.
		selectionListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}
}
