package org.lanvivio.capella.datascience.wms.editor;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import net.opengis.wms.BoundingBoxType;
import net.opengis.wms.CapabilityType;
import net.opengis.wms.EXGeographicBoundingBoxType;
import net.opengis.wms.LayerType;
import net.opengis.wms.StyleType;
import net.opengis.wms.WMSCapabilitiesType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.BBox;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.provider.WmsconfigItemProviderAdapterFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.services.wms.OGCWMSRequestHandler;
import org.lanvivio.capella.datascience.wms.editor.outline.WMSEditorContentOutlinePage;

public class WMSEditor extends EditorPart implements ILayerTypeProvider,ISelectionProvider,
		ITabbedPropertySheetPageContributor {

	private final ListenerList<ISelectionChangedListener> selectionChangedListeners = new ListenerList<>();
	private ISelection currentSelection = StructuredSelection.EMPTY;
	private ILogger logger = Logger.getLogger(WMSEditor.class);
	
	/** The EObject being edited */
	private ImageVisualizationConfig imageVisualizationConfig;

	/** Source editable file (config file in workspace) */
	private File editorFile;
	/** Source file (config file in workspace) */
	private IFile workspaceFile;
	private ScrolledComposite sc;

	private double zoomLevel = 1.0;
	private double panOffsetX = 0.0, panOffsetY = 0.0; // Relative offset in degrees
	/**
	 * Cached base extent in map units. Null means it must be derived from the layers.
	 */
	private Double baseMinX = null, baseMinY = null, baseMaxX = null, baseMaxY = null;

	/** Outline page for model explorer */
	private WMSEditorContentOutlinePage outlinePage;
	
	private ComposedAdapterFactory adapterFactory;

	public WMSEditorContentOutlinePage getOutlinePage() {
		return outlinePage;
	}

	@SuppressWarnings("unchecked")
	public void handleDropSelection(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty() || imageVisualizationConfig == null) {
			return;
		}

		boolean addedAny = false;
		Iterator<Object> iterator = selection.toList().iterator();
		while (iterator.hasNext()) {
			Object elem = iterator.next();
			if (elem instanceof LayerType) {
				LayerType layer = (LayerType) elem;
				addLayer(layer, null, "1.3.0");
				addedAny = true;
			} else if (elem instanceof LayerSelectionItem) {
				LayerSelectionItem item = (LayerSelectionItem) elem;
				// Copied because adding a contained EObject to another containment list would
				// remove it from its original container.
				LayerSelectionItem copy = (LayerSelectionItem) EcoreUtil.copy(item);
				imageVisualizationConfig.getLayerSelectionItems().add(copy);
				addedAny = true;
			}
		}

		// The outline refresh and image rebuild run once per drop, not once per element. Elements
		// of other types are skipped.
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
		// Walks up the containment chain. A WMSCapabilitiesType without a Capability does not stop
		// the walk, and a layer with no such ancestor leaves capability null.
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

		// URL priority: the argument, then the URL resolved from the layer or capability, then the
		// config's main URL. All three may be blank.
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
		item.setLayerTitle(layer.getTitle() != null ? layer.getTitle() : layer.getName());
		item.setWmsUrl(wmsUrl);
		item.setNature("ogc_wms");
		item.setIsBackground(false);
		item.setVersion(version != null && !version.isBlank() ? version : "1.3.0");
		item.setFormat("image/png");
		item.setVisible(true);
		item.setTransparency(0);

		if (layer.getCRS() != null && !layer.getCRS().isEmpty()) {
			item.getAvailableCrs().addAll(layer.getCRS());
			// The first advertised CRS becomes the default, and EPSG:4326 is used when the layer
			// lists none.
			item.setCrs((String) layer.getCRS().get(0));
		} else {
			item.setCrs("EPSG:4326");
		}

		if (layer.getStyle() != null && !layer.getStyle().isEmpty()) {
			for (StyleType st : layer.getStyle()) {
				if (st.getName() != null) {
					item.getAvailableStyles().add(st.getName());
				}
			}
			// Takes the first style's name even when it is null, although null names are left out
			// of availableStyles.
			item.setStyleName(((StyleType) layer.getStyle().get(0)).getName());
		} else {
			item.setStyleName("");
		}

		imageVisualizationConfig.getLayerSelectionItems().add(item);

		// Set the main WMS URL if not already set
		if ((imageVisualizationConfig.getWmsUrl() == null || imageVisualizationConfig.getWmsUrl().isBlank()) && wmsUrl != null && !wmsUrl.isBlank()) {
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
		if (sc != null && !sc.isDisposed())
			sc.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		if(imageVisualizationConfig==null || editorFile==null )return;
		try {
			WMSConfigResourceUtils.saveConfigToFile(imageVisualizationConfig, editorFile);
			
			// Depth 0 refreshes only this file, so the workspace notices the write made through
			// java.io.
			if(workspaceFile!=null )workspaceFile.refreshLocal(0, monitor);
			
			// The dirty flag is cleared only after a successful save. On failure the editor stays
			// dirty.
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
		// Tabbed property contributions are looked up by this ID, so changing it detaches the
		// property tabs.
		return "org.lanvivio.capella.datascience.wms.editor.WMSEditor";
	}

	public ComposedAdapterFactory getAdapterFactory() {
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
		if (IContentOutlinePage.class.equals(adapter)) {
			// The outline page is reused until its control is disposed, then replaced.
			if (outlinePage == null || outlinePage.getControl() == null || outlinePage.getControl().isDisposed()) {
				outlinePage = new WMSEditorContentOutlinePage(this);
			}
			return adapter.cast(outlinePage);
		}
		if (IPropertySheetPage.class.equals(adapter)) {
			// A new property sheet page is returned on each request.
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
		// An empty or null selection is reported as the edited config, so listeners always get an
		// object while a config is loaded.
		if (currentSelection == null || currentSelection.isEmpty()) {
			return (imageVisualizationConfig != null) ? new StructuredSelection(imageVisualizationConfig) : StructuredSelection.EMPTY;
		}
		return currentSelection;
	}

	@Override
	public void setSelection(ISelection selection) {
		currentSelection = selection;
		// The event carries getSelection(), not the raw argument, so the same fallback applies.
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
		if (eObj == null) {
			return null;
		}
		if (!eObj.eIsProxy()) {
			return eObj;
		}

		// Work on InternalEObject to extract the proxy URI
		InternalEObject internal = (InternalEObject) eObj;
		URI proxyURI = internal.eProxyURI();
		if (proxyURI == null) {
			return eObj;
		}

		// Create a small ResourceSet and ensure a factory is available for wildcard
		// extensions
		ResourceSet rs = new ResourceSetImpl();
		// The "*" entry lets the resource load whatever its file extension.
		rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*",
				new XMIResourceFactoryImpl());

		// If running in an Eclipse/OSGi environment, try to resolve platform resource
		// URIs to workspace files
		if (Platform.isRunning() && proxyURI.isPlatformResource()) {
			try {
				String path = proxyURI.toPlatformString(true);
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IFile file = root.getFile(new Path(path));
				if (file != null && file.exists()) {
					// Map the platform resource URI to a local file URI so EMF can load it
					URI fileUri = URI.createFileURI(file.getLocation().toOSString());
					// The fragment is trimmed because URI map entries match whole resources.
					// getEObject then applies the fragment inside the mapped file.
					rs.getURIConverter().getURIMap().put(proxyURI.trimFragment(), fileUri);
				}
			} catch (Throwable ignore) {
				// Ignore any errors - we'll try to load with the plain proxy URI below
			}
		}

		// Try to load the resource and get the contained object. getEObject will load
		// the resource on demand.
		try {
			EObject resolved = rs.getEObject(proxyURI, true);
			// Callers get the original proxy back on any failure and must check eIsProxy
			// themselves.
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
		if (b == null)
			return null;
		double x1 = b.getMinx();
		double y1 = b.getMiny();
		double x2 = b.getMaxx();
		double y2 = b.getMaxy();
		// Axis-order heuristic: if the CRS is declared lat/lon but minx is below -90 or maxx is
		// above 90, the values cannot be latitudes and are kept as lon/lat. Otherwise x and y are
		// swapped. Example: minx 35, miny -10, maxx 60, maxy 30 returns [-10, 35, 30, 60].
		if (b.getCRS() != null && OGCWMSRequestHandler.isLatLonAxisOrder(b.getCRS())) {
			// Some WMS servers declare a lat/lon CRS but deliver lon/lat values.
            // If x1 or x2 is outside [-90, 90], the values are taken as X=Lon.
            if (x1 < -90 || x2 > 90) {
                // Values are already Lon, Lat: return as is.
			    return new double[] { Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2) };
            }
            return new double[] { Math.min(y1, y2), Math.min(x1, x2), Math.max(y1, y2), Math.max(x1, x2) };
		}
		// Every branch orders by min/max, so boxes with swapped corners still give min <= max.
		return new double[] { Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2) };
	}

	public double[] getBaseBBOX() {
		String requestedCRS = "EPSG:4326";
		if(imageVisualizationConfig != null) {
		    String c = imageVisualizationConfig.getCrs();
		    if(c != null && !c.isEmpty()) requestedCRS = c;
		}
		
		double minX = -180, minY = -90, maxX = 180, maxY = 90;
		boolean bboxFound = false;

		// The cached base extent is used only when all four fields are set. Otherwise the lookup
		// below runs on every call.
		if (baseMinX != null && baseMaxX != null && baseMinY != null && baseMaxY != null) {
			return new double[] { baseMinX, baseMinY, baseMaxX, baseMaxY };
		}

		// 1. Source Layer Priority (Parsed from GetCapabilities)
		if (imageVisualizationConfig != null) {
		    // Try Main Layer
		    LayerType layer = imageVisualizationConfig.getLayerType();
		    // Resolution can fail and return the proxy, so the check below tests eIsProxy again
		    // rather than relying on this call.
		    if (layer != null && layer.eIsProxy())
		        layer = resolveProxy(layer);
		    if (layer != null && !layer.eIsProxy()) {
		        try {
					EXGeographicBoundingBoxType geoBbox = layer.getEXGeographicBoundingBox();
					if (geoBbox != null) {
						minX = geoBbox.getWestBoundLongitude();
						maxX = geoBbox.getEastBoundLongitude();
						minY = geoBbox.getSouthBoundLatitude();
						maxY = geoBbox.getNorthBoundLatitude();
						bboxFound = true;
					}
					// Priority for one layer: the EX_GeographicBoundingBox, then the first
					// BoundingBox whose CRS matches the requested one ignoring case, then the
					// first BoundingBox whatever its CRS.
					if (!bboxFound && layer.getBoundingBox() != null && !layer.getBoundingBox().isEmpty()) {
						for (BoundingBoxType b : layer.getBoundingBox()) {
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
						if (!bboxFound && !layer.getBoundingBox().isEmpty() && layer.getBoundingBox().get(0) != null) {
							double[] ext = extractBboxFromBoundingBoxType((BoundingBoxType) layer.getBoundingBox().get(0));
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
										double[] ext = extractBboxFromBoundingBoxType((BoundingBoxType) l.getBoundingBox().get(0));
										if (ext != null) {
											minX = ext[0]; minY = ext[1]; maxX = ext[2]; maxY = ext[3];
											bboxFound = true;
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
				BBox b = imageVisualizationConfig.getBbox();
				// Use Width/Height as absolute size in degrees relative to (X,Y)
				if (b.getWidth() > 0 && b.getHeight() > 0) {
					minX = b.getX();
					minY = b.getY();
					maxX = minX + b.getWidth();
					maxY = minY + b.getHeight();
					// Replace the degenerate extent [-180, -90, 0, 0] with the full world
					if ((minX == -180.0 && minY == -90.0 && maxX == 0.0 && maxY == 0.0)) {
						maxX = 180.0;
						maxY = 90.0;
						b.setWidth(360);
						b.setHeight(180);
					}
					bboxFound = true;
				}
				// Fallback if only MinX/MaxX are set (legacy)
				else if (b.getMaxX() > b.getMinX() && b.getMaxY() > b.getMinY()) {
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
		  
		  // The centre is clamped to [-90, 90] and panOffsetY is rewritten to match, so this
		  // method changes editor state as well as returning a box. Only the centre is clamped, so
		  // the returned edges can still pass a pole by half the span.
		  if (isGeographic) {
			if (calcCenterY < limitMinY) {
				calcCenterY = limitMinY;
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
			  // Wraps the centre into [-180, 180] and writes the wrapped value back into
			  // panOffsetX. Example: base centre 0 and offset 200 give centre -160 and offset
			  // -160, so later pans never build up extra 360-degree turns.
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
			  imageVisualizationConfig.setPanOffsetX(panOffsetX);
			  imageVisualizationConfig.setPanOffsetY(panOffsetY);
		  }

		  return new double[] { calcMinX, calcMinY, calcMaxX, calcMaxY };
		}
		return new double[] { -180.0, -90.0, 180.0, 90.0 };
	}
	
	public void applyBBoxZoom(Rectangle selRect, int viewW, int viewH) {
		// Validate selection
		if (selRect == null || selRect.width <= 5 || selRect.height <= 5 || viewW <= 0 || viewH <= 0) {
			return;
		}

		// Step 1: Get current visible BBOX (what the user sees now)
		double[] currentBbox = computeCurrentBBOX();
		double currentMinX = currentBbox[0];
		double currentMinY = currentBbox[1];
		double currentMaxX = currentBbox[2];
		double currentMaxY = currentBbox[3];
		double currentSpanX = currentMaxX - currentMinX;
		double currentSpanY = currentMaxY - currentMinY;

		// Step 2: Convert selection pixel center to geographic coordinates
		// Image rendering: image top (screen Y=0) = currentMaxY (up), image bottom = currentMinY (down)
		double selPixelCenterX = selRect.x + selRect.width / 2.0;
		double selPixelCenterY = selRect.y + selRect.height / 2.0;
		
		// Linear pixel-to-map mapping. Example: an 800x400 view over -180..180 / -90..90 with a
		// selection at x=200, y=100, 400x200 gives pixel centre (400, 200), map centre (0, 0) and
		// scale factor 2.
		double selCenterX = currentMinX + (selPixelCenterX / viewW) * currentSpanX;
		// Inverted Y: pixel Y 0 = currentMaxY, pixel Y viewH = currentMinY
		double selCenterY = currentMaxY - (selPixelCenterY / viewH) * currentSpanY;

		// Step 3: Calculate zoom factor to fit selection into viewport
		double scaleFactorX = (double) viewW / selRect.width;
		double scaleFactorY = (double) viewH / selRect.height;
		
		// Use minimum to ensure entire selection is visible (preserve aspect ratio)
		double scaleFactor = Math.min(scaleFactorX, scaleFactorY);
		
		// Safety: don't zoom in-place
		if (scaleFactor < 1.01) {
			scaleFactor = 1.01;
		}
		
		double[] baseBbox = getBaseBBOX();
		double baseCenterX = (baseBbox[0] + baseBbox[2]) / 2.0;
		double baseCenterY = (baseBbox[1] + baseBbox[3]) / 2.0;

		// Step 4: Apply new zoom and pan
		// Calculate new zoom level (capped at 50000x)
		zoomLevel = Math.min(50000.0, zoomLevel * scaleFactor);

		// Absolute offset such that baseCenter + offset = selCenter
		panOffsetX = selCenterX - baseCenterX;
		panOffsetY = selCenterY - baseCenterY;
		
		if(imageVisualizationConfig != null) {
			imageVisualizationConfig.setPanOffsetX(panOffsetX);
			imageVisualizationConfig.setPanOffsetY(panOffsetY);
			
			// Store the selection center in the config
			imageVisualizationConfig.setSelectionCenterX((float)selCenterX);
			imageVisualizationConfig.setSelectionCenterY((float)selCenterY);
		}
		
		double[] newBbox = computeCurrentBBOX();
		updateStatusBar(String.format(Locale.US, "Zoomed to BBOX: [%.4f, %.4f, %.4f, %.4f] (Zoom: %.2fx)", 
			newBbox[0], newBbox[1], newBbox[2], newBbox[3], zoomLevel));
		
	}
}
