/*
 * Stores a WMS layer alongside its capability, a chosen style and a legend URL, and derives the
 * layer's style list and a style-to-legend-URLs map from the stored layer. The derived getters
 * read the layer on every call, so a layer must be set first, through refresh or setLayerType.
 * refresh replaces only the layer and capability and leaves the style and legend URL unchanged.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.LayerType;
import net.opengis.wms.LegendURLType;
import net.opengis.wms.StyleType;

public class CrossLayerInfo {

	private LayerType layerType;
	private CapabilityType capabilityType;
	private StyleType styleType;
	private LegendURLType legendUrlType;

	public LayerType getLayerType() {
		return layerType;
	}

	public void setLayerType(LayerType layerType) {
		this.layerType = layerType;
	}

	public CapabilityType getCapabilityType() {
		return capabilityType;
	}

	public void setCapabilityType(CapabilityType capabilityType) {
		this.capabilityType = capabilityType;
	}

	public StyleType getStyleType() {
		return styleType;
	}

	public void setStyleType(StyleType styleType) {
		this.styleType = styleType;
	}

	public LegendURLType getLegendUrlType() {
		return legendUrlType;
	}

	public void setLegendUrlType(LegendURLType legendUrlType) {
		this.legendUrlType = legendUrlType;
	}

	public List<StyleType> getStyles() {
		return getLayerType().getStyle();
	}

	/**
	 * Each style is a key and maps to its own legend URL list. Collectors.toMap throws
	 * IllegalStateException if two styles are equal keys, and throws NullPointerException if any
	 * style returns a null list.
	 */
	public Map<StyleType, List<LegendURLType>> getLegengUrlsMap() {
		return (Map) getLayerType().getStyle().stream().collect(Collectors.toMap(s -> s, s -> s.getLegendURL()));
	}

	public void refresh(CapabilityType capability, LayerType layer) {
		setLayerType(layer);
		setCapabilityType(capability);
	}
}
