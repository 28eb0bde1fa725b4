/*
 * Keeps the bounding boxes, layer metadata and WMS endpoint of an ImageVisualizationConfig in step
 * with a parsed WMS capabilities tree. Missing or null boxes read back as the whole-world
 * rectangle (-180, -90, 360, 180). refresh binds a capability and layer to the config, resolves a
 * URL, seeds one layer selection item and fills the CRS and style lists by walking up the EMF
 * containment chain. The resolved-list methods merge item values, config values and hierarchy
 * values, and fall back to fixed defaults. The remaining methods map the selection box onto widget
 * bounds and format a one-line summary of the config.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.DCPTypeType;
import net.opengis.wms.LayerType;
import net.opengis.wms.LegendURLType;
import net.opengis.wms.OperationType;
import net.opengis.wms.StyleType;
import net.opengis.wms.WMSCapabilitiesType;

import org.apache.sis.referencing.CRS;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.swt.graphics.Rectangle;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.BBox;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServerEntry;
import org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServerPreferences;

/**
 * Helper class providing utility methods for WMS configuration entities.
 */
public class WMSConfigHelper {

	/**
	 * Copies the stored BBox into a new Rectangle, so editing the result does not change the
	 * model; a null config or null bbox yields the whole-world default.
	 */
	public static Rectangle getSwtBbox(ImageVisualizationConfig config) {
		if (config == null || config.getBbox() == null) {
			return new Rectangle(-180, -90, 360, 180);
		}
		BBox b = config.getBbox();
		return new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	}

	/**
	 * Each call builds a fresh BBox from the factory and replaces the old one instead of changing
	 * it in place; a null config or null rectangle leaves the config untouched.
	 */
	public static void setSwtBbox(ImageVisualizationConfig config, Rectangle rect) {
		if (config == null || rect == null) {
			return;
		}
		BBox b = WmsconfigFactory.eINSTANCE.createBBox();
		b.setX(rect.x);
		b.setY(rect.y);
		b.setWidth(rect.width);
		b.setHeight(rect.height);
		config.setBbox(b);
	}

	/**
	 * Same as getSwtBbox but for the selection box, with the same whole-world default when no
	 * selection is stored.
	 */
	public static Rectangle getSwtBboxSelection(ImageVisualizationConfig config) {
		if (config == null || config.getBboxSelection() == null) {
			return new Rectangle(-180, -90, 360, 180);
		}
		BBox b = config.getBboxSelection();
		return new Rectangle(b.getX(), b.getY(), b.getWidth(), b.getHeight());
	}

	public static void setSwtBboxSelection(ImageVisualizationConfig config, Rectangle rect) {
		if (config == null || rect == null) {
			return;
		}
		BBox b = WmsconfigFactory.eINSTANCE.createBBox();
		b.setX(rect.x);
		b.setY(rect.y);
		b.setWidth(rect.width);
		b.setHeight(rect.height);
		config.setBboxSelection(b);
	}

	/**
	 * Restores 600x400, the Spectral palette, bbox enabled, scale 1 and world-sized boxes; the
	 * layer, capability, CRS and selection items are left as they are.
	 */
	public static void resetConfig(ImageVisualizationConfig config) {
		if (config == null) {
			return;
		}
		config.setWidth(600);
		config.setHeight(400);
		config.setPaletteId("Spectral");
		config.setBboxEnabled(true);
		config.setScale(1.0f);
		setSwtBbox(config, new Rectangle(-180, -90, 360, 180));
		setSwtBboxSelection(config, new Rectangle(-180, -90, 360, 180));
	}

	/**
	 * The order matters: the layer and capability are stored first, then the URL is resolved, and
	 * only then is the default item created, so that the item copies the resolved URL. Size,
	 * palette and bbox are overwritten on every call.
	 */
	public static void refresh(ImageVisualizationConfig config, CapabilityType capability, LayerType layer) {
		if (config == null) {
			return;
		}
		config.setLayerType(layer);
		config.setCapabilityType(capability);

		// Resolve WMS URL from Layer / Capability hierarchy if not already defined
		if (config.getWmsUrl() == null || config.getWmsUrl().isBlank()) {
			// The capability may be null here; the resolver then searches the layer's containers
			// for one.
			String url = resolveWmsUrlFromLayerOrCapability(capability, layer);
			if (url != null && !url.isBlank()) {
				config.setWmsUrl(url);
			}
		}

		// Insert a default LayerSelectionItem if none exists yet
		if (config.getLayerSelectionItems().isEmpty() && capability != null && layer != null) {
			// An item is only added while the list is empty, so repeated refreshes add no
			// duplicates, and a later refresh with another layer keeps the first item.
			LayerSelectionItem item = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
			item.setCapability(capability);
			item.setLayer(layer);
			item.setLayerName(layer.getName());
			item.setLayerTitle(layer.getTitle());
			item.setWmsUrl(config.getWmsUrl());
			item.setVisible(true);
			config.getLayerSelectionItems().add(item);
		}

		// Use the layer's fixed size if declared
		config.setWidth(layer != null && layer.getFixedWidth() != null ? layer.getFixedWidth().intValue() : 600);
		config.setHeight(layer != null && layer.getFixedHeight() != null ? layer.getFixedHeight().intValue() : 400);
		config.setPaletteId("Spectral");

		// Default global bbox
		setSwtBbox(config, new Rectangle(-180, -90, 360, 180));

		// Any exception in this block is swallowed, which can leave the CRS and style lists only
		// partly updated and the CRS unchanged.
		try {
			if (layer != null && !layer.eIsProxy()) {
				// Populate available CRS and Styles on global config
				List<String> allCrs = collectAllCrsFromLayerHierarchy(layer);
				// Clearing and refilling keeps the same list object held by the model instead of
				// replacing it.
				config.getAvailableCrs().clear();
				config.getAvailableCrs().addAll(allCrs);

				List<String> allStyles = collectAllStylesFromLayerHierarchy(layer);
				config.getAvailableStyles().clear();
				config.getAvailableStyles().addAll(allStyles);
			}

			// Also update individual selected layer items
			for (LayerSelectionItem item : config.getLayerSelectionItems()) {
				// Each item gets lists from its own layer; items with a null or proxy layer keep
				// their previous lists.
				if (item != null && item.getLayer() != null && !item.getLayer().eIsProxy()) {
					List<String> itemCrs = collectAllCrsFromLayerHierarchy(item.getLayer());
					item.getAvailableCrs().clear();
					item.getAvailableCrs().addAll(itemCrs);

					List<String> itemStyles = collectAllStylesFromLayerHierarchy(item.getLayer());
					item.getAvailableStyles().clear();
					item.getAvailableStyles().addAll(itemStyles);
				}
			}

			// Default CRS taken from the parent layer
			if (layer != null && layer.eContainer() != null && layer.eContainer().eContainer() instanceof LayerType) {
				// The parent layer is looked up two containment levels above the layer, not one.
				LayerType parentLayer = (LayerType) layer.eContainer().eContainer();
				if (parentLayer.getCRS() != null && !parentLayer.getCRS().isEmpty()) {
					// With more than one parent CRS the second is chosen: [CRS:84, EPSG:4326]
					// gives EPSG:4326, while [EPSG:3857] alone gives EPSG:3857.
					config.setCrs(
							parentLayer.getCRS().size() > 1 ? parentLayer.getCRS().get(1) : parentLayer.getCRS().get(0));
				}
			}
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Walks up eContainer while the object is a LayerType and stops at the first container that is
	 * not, so a null layer gives an empty list. Child entries come before ancestor entries, and
	 * blanks and repeats are dropped: child [EPSG:4326] under parent [CRS:84, EPSG:4326] gives
	 * [EPSG:4326, CRS:84].
	 */
	public static List<String> collectAllCrsFromLayerHierarchy(LayerType layer) {
		List<String> list = new ArrayList<>();
		EObject curr = layer;
		while (curr instanceof LayerType) {
			LayerType lt = (LayerType) curr;
			if (!lt.eIsProxy() && lt.getCRS() != null) {
				for (String c : lt.getCRS()) {
					if (c != null && !c.isBlank() && !list.contains(c)) {
						list.add(c);
					}
				}
			}
			curr = curr.eContainer();
		}
		return list;
	}

	/**
	 * Same upward walk as the CRS collector but gathers style names, and the result is never empty
	 * because it falls back to "default".
	 */
	public static List<String> collectAllStylesFromLayerHierarchy(LayerType layer) {
		List<String> list = new ArrayList<>();
		EObject curr = layer;
		while (curr instanceof LayerType) {
			LayerType lt = (LayerType) curr;
			if (!lt.eIsProxy() && lt.getStyle() != null) {
				for (StyleType st : lt.getStyle()) {
					if (st != null && !st.eIsProxy() && st.getName() != null && !st.getName().isBlank()) {
						if (!list.contains(st.getName())) {
							list.add(st.getName());
						}
					}
				}
			}
			curr = curr.eContainer();
		}
		if (list.isEmpty()) {
			list.add("default");
		}
		return list;
	}

	/**
	 * Merges four sources in priority order: the item list, the config list, the item layer's
	 * hierarchy and the config layer's hierarchy. The first occurrence keeps its position, and
	 * null arguments just skip their sources.
	 */
	public static List<String> getResolvedAvailableCrs(ImageVisualizationConfig config, LayerSelectionItem item) {
		List<String> result = new ArrayList<>();
		if (item != null && item.getAvailableCrs() != null) {
			for (String s : item.getAvailableCrs()) {
				if (s != null && !s.isBlank() && !result.contains(s)) {
					result.add(s);
				}
			}
		}
		if (config != null && config.getAvailableCrs() != null) {
			for (String s : config.getAvailableCrs()) {
				if (s != null && !s.isBlank() && !result.contains(s)) {
					result.add(s);
				}
			}
		}
		if (item != null && item.getLayer() != null && !item.getLayer().eIsProxy()) {
			for (String s : collectAllCrsFromLayerHierarchy(item.getLayer())) {
				if (!result.contains(s)) {
					result.add(s);
				}
			}
		}
		if (config != null && config.getLayerType() != null && !config.getLayerType().eIsProxy()) {
			for (String s : collectAllCrsFromLayerHierarchy(config.getLayerType())) {
				if (!result.contains(s)) {
					result.add(s);
				}
			}
		}
		// The fixed list is used only when every source produced nothing.
		if (result.isEmpty()) {
			result.add("CRS:84");
			result.add("EPSG:4326");
			result.add("EPSG:3857");
			result.add("EPSG:32631");
			result.add("EPSG:32632");
			result.add("EPSG:32633");
		}
		return result;
	}

	/**
	 * Same merge order as for CRS. Because the hierarchy collector returns "default" for a layer
	 * without styles, "default" can be appended after real names: item list [boxfill] with a
	 * style-less item layer gives [boxfill, default].
	 */
	public static List<String> getResolvedAvailableStyles(ImageVisualizationConfig config, LayerSelectionItem item) {
		List<String> result = new ArrayList<>();
		if (item != null && item.getAvailableStyles() != null) {
			for (String s : item.getAvailableStyles()) {
				if (s != null && !s.isBlank() && !result.contains(s)) {
					result.add(s);
				}
			}
		}
		if (config != null && config.getAvailableStyles() != null) {
			for (String s : config.getAvailableStyles()) {
				if (s != null && !s.isBlank() && !result.contains(s)) {
					result.add(s);
				}
			}
		}
		if (item != null && item.getLayer() != null && !item.getLayer().eIsProxy()) {
			for (String s : collectAllStylesFromLayerHierarchy(item.getLayer())) {
				if (!result.contains(s)) {
					result.add(s);
				}
			}
		}
		if (config != null && config.getLayerType() != null && !config.getLayerType().eIsProxy()) {
			for (String s : collectAllStylesFromLayerHierarchy(config.getLayerType())) {
				if (!result.contains(s)) {
					result.add(s);
				}
			}
		}
		// Reached only when both lists are empty and neither the item nor the config has a usable
		// layer.
		if (result.isEmpty()) {
			result.add("default");
		}
		return result;
	}

	/**
	 * Tries three sources in order: a "WMS" entry in a TDSDataset enclosing the capability, then
	 * the first GetMap HTTP GET href, then the preference servers. It returns null when none gives
	 * a non-blank URL.
	 */
	public static String resolveWmsUrlFromLayerOrCapability(CapabilityType capability, LayerType layer) {
		// If capability is null, search up Layer parents
		if (layer != null && capability == null) {
			// A WMSCapabilitiesType whose capability is null does not end the search; the walk
			// moves on to its container.
			EObject parent = layer.eContainer();
			while (parent != null) {
				if (parent instanceof CapabilityType) {
					capability = (CapabilityType) parent;
					break;
				}
				if (parent instanceof WMSCapabilitiesType) {
					WMSCapabilitiesType caps = (WMSCapabilitiesType) parent;
					if (caps.getCapability() != null) {
						capability = caps.getCapability();
						break;
					}
				}
				parent = parent.eContainer();
			}
		}

		if (capability != null) {
			// 1. Check if capability is child of a TDSDataset with serviceUrls map
			EObject curr = capability;
			// The walk starts at the capability itself, and the nearest TDSDataset with a
			// non-blank WMS entry wins; a blank entry lets the walk continue outward.
			while (curr != null) {
				if (curr instanceof TDSDataset) {
					TDSDataset ds = (TDSDataset) curr;
					if (ds.getServiceUrls() != null && ds.getServiceUrls().containsKey("WMS")) {
						String url = ds.getServiceUrls().get("WMS");
						if (url != null && !url.isBlank()) {
							return url;
						}
					}
				}
				curr = curr.eContainer();
			}

			// 2. Check capability Request GetMap HTTP URL
			if (capability.getRequest() != null && capability.getRequest().getGetMap() != null) {
				OperationType getMap = capability.getRequest().getGetMap();
				if (getMap.getDCPType() != null) {
					// The first DCP entry with a non-blank GET href is returned, and later entries
					// are ignored.
					for (DCPTypeType dcp : getMap.getDCPType()) {
						if (dcp.getHTTP() != null && dcp.getHTTP().getGet() != null) {
							if (dcp.getHTTP().getGet().getOnlineResource() != null) {
								String href = dcp.getHTTP().getGet().getOnlineResource().getHref();
								if (href != null && !href.isBlank()) {
									// Strip trailing '?' or '&'
									if (href.endsWith("?") || href.endsWith("&")) {
										href = href.substring(0, href.length() - 1);
									}
									return href;
								}
							}
						}
					}
				}
			}
		}

		// 3. Fallback to default Preset WMS Server URL
		try {
			// Throwable is caught, so any failure while reading preferences ends in a null result
			// instead of an error.
			List<WMSServerEntry> servers = WMSServerPreferences.INSTANCE.getServers();
			if (servers != null && !servers.isEmpty()) {
				// The first enabled server in list order with a non-blank URL wins; failing that,
				// only the first entry is checked, even if it is disabled.
				for (WMSServerEntry s : servers) {
					if (s.isEnabled() && s.getUrl() != null && !s.getUrl().isBlank()) {
						return s.getUrl();
					}
				}
				// If no enabled servers, just return the first one
				if (servers.get(0).getUrl() != null && !servers.get(0).getUrl().isBlank()) {
					return servers.get(0).getUrl();
				}
			}
		} catch (Throwable t) {
			// Ignore
		}
		// When null is returned, refresh leaves the config's wmsUrl as it was.
		return null;
	}

	/**
	 * Without a config or layer a new empty list is returned.
	 */
	public static List<StyleType> getStyles(ImageVisualizationConfig config) {
		if (config != null && config.getLayerType() != null) {
			return config.getLayerType().getStyle();
		}
		return Lists.newArrayList();
	}

	/**
	 * Keys are StyleType objects. Collectors.toMap throws on a repeated key or a null legend list;
	 * without a layer an immutable empty map is returned.
	 */
	public static Map<StyleType, List<LegendURLType>> getLegendUrlsMap(ImageVisualizationConfig config) {
		if (config != null && config.getLayerType() != null) {
			return config.getLayerType().getStyle().stream()
					.collect(Collectors.toMap(s -> s, s -> s.getLegendURL()));
		}
		return Map.of();
	}

	/**
	 * The selection's width and height are used as far-edge coordinates, since x and y are
	 * subtracted from them. With bounds 600x400, selection (60,40,360,240) and bbox
	 * (-180,-90,360,180), the ratios are 0.1 and 0.5, giving (-18,-9,180,90). Mouse state 3 skips
	 * the mapping and returns the bbox.
	 */
	public static Rectangle getTransformedBboxToBounds(ImageVisualizationConfig config, Rectangle bounds) {
		Rectangle bboxSelection = getSwtBboxSelection(config);
		Rectangle bbox = getSwtBbox(config);

		if (config != null && config.getMouseState() == 3) {
			return bbox;
		}

		// Bounds with zero or negative size would divide by zero below, so the world box is
		// returned instead.
		if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
			return new Rectangle(-180, -90, 360, 180);
		}

		double rx = (double) bboxSelection.x / (double) bounds.width;
		double ry = (double) bboxSelection.y / (double) bounds.height;

		double newX = rx * (double) bbox.x;
		double newY = ry * (double) bbox.y;

		double rw = (double) (bboxSelection.width - bboxSelection.x) / (double) bounds.width;
		double rh = (double) (bboxSelection.height - bboxSelection.y) / (double) bounds.height;

		double newW = (double) (bbox.width) * rw;
		double newH = (double) (bbox.height) * rh;

		// intValue truncates toward zero, and abs keeps the size non-negative when a far edge lies
		// before its origin.
		return new Rectangle(Double.valueOf(newX).intValue(), Double.valueOf(newY).intValue(),
				Math.abs(Double.valueOf(newW).intValue()), Math.abs(Double.valueOf(newH).intValue()));
	}

	/**
	 * Uses the same ratios as getTransformedBboxToBounds: the example selection gives max(0.5,
	 * 0.5), so 0.5; a selection of (0,0,600,400) on 600x400 gives 0. It returns -1.0 for bounds
	 * with zero or negative size.
	 */
	public static double computeScaleFactorToBounds(ImageVisualizationConfig config, Rectangle bounds) {
		Rectangle bboxSelection = getSwtBboxSelection(config);
		if (bounds == null || bounds.width <= 0 || bounds.height <= 0) {
			return -1.0;
		}
		double rw = (double) (bboxSelection.width - bboxSelection.x) / (double) bounds.width;
		double rh = (double) (bboxSelection.height - bboxSelection.y) / (double) bounds.height;

		return 1.0 - Math.max(rw, rh);
	}

	/**
	 * The CRS code is looked up through Apache SIS and the result is discarded, and a
	 * FactoryException is ignored; each path that returns gives the whole-world rectangle.
	 */
	public static Rectangle getTransformedBboxSelection(ImageVisualizationConfig config) {
		if (config != null && config.getCrs() != null) {
			String crsId = config.getCrs();
			try {
				CoordinateReferenceSystem crs = CRS.forCode(crsId);
				crs.getCoordinateSystem();
			} catch (FactoryException ex) {
				// ignore
			}
		}
		return new Rectangle(-180, -90, 360, 180);
	}

	/**
	 * The layer name comes from the config layer (name, else title), then from the first selection
	 * item; the style comes from the config style, then from the first item's style name, else
	 * "default".
	 */
	public static String getInfos(ImageVisualizationConfig config) {
		if (config == null) {
			return "WMS Rendering Infos: [N/A]";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("WMS Rendering Infos: [");
		sb.append("Name=").append(config.getName() != null ? config.getName() : "Default");

		String layerName = "N/A";
		if (config.getLayerType() != null && !config.getLayerType().eIsProxy()) {
			layerName = config.getLayerType().getName() != null ? config.getLayerType().getName()
					: config.getLayerType().getTitle();
		} else if (config.getLayerSelectionItems() != null && !config.getLayerSelectionItems().isEmpty()) {
			LayerSelectionItem item = config.getLayerSelectionItems().get(0);
			layerName = item.getLayerName() != null ? item.getLayerName() : item.getLayerTitle();
		}
		sb.append(", Layer=").append(layerName);
		sb.append(", CRS=").append(config.getCrs() != null ? config.getCrs() : "N/A");

		String styleName = "default";
		if (config.getStyleType() != null && !config.getStyleType().eIsProxy()
				&& config.getStyleType().getName() != null) {
			styleName = config.getStyleType().getName();
		} else if (config.getLayerSelectionItems() != null && !config.getLayerSelectionItems().isEmpty()) {
			if (config.getLayerSelectionItems().get(0).getStyleName() != null) {
				styleName = config.getLayerSelectionItems().get(0).getStyleName();
			}
		}
		sb.append(", Style=").append(styleName);
		sb.append(", Size=").append(config.getWidth()).append("x").append(config.getHeight());
		sb.append(", Scale=").append(config.getScale());
		sb.append(", Palette=").append(config.getPaletteId() != null ? config.getPaletteId() : "N/A");

		// An unset bbox prints as the world default, so the text cannot tell it apart from an
		// explicit world box.
		Rectangle bbox = getSwtBbox(config);
		sb.append(", BBOX=").append(bbox.x).append(",").append(bbox.y).append(",").append(bbox.width).append(",")
				.append(bbox.height);

		Rectangle bboxSel = getSwtBboxSelection(config);
		sb.append(", BBOXSelection=").append(bboxSel.x).append(",").append(bboxSel.y).append(",").append(bboxSel.width)
				.append(",").append(bboxSel.height);
		sb.append("]");
		return sb.toString();
	}
}
