/*
 * One layer of a WMS map, as typed accessors over SchemaModel: each default method reads or writes
 * the feature its string names, and the class keeps no fields of its own. The capability and layer
 * references are cast from SchemaModel.get and may be null. The other values are strings, an int
 * transparency, two booleans and two string lists. ImageVisualizationConfig holds these items in
 * its layerSelectionItems list.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.LayerType;

/**
 * A layer of a WMS map: the server and layer it shows, how (nature ogc_wms, wkt_wms, ncwms or basemap,
 * style, time, elevation, transparency in percent) and whether it is visible or a background.
 */
public interface LayerSelectionItem extends EObject {
	/**
	 * A null or a CapabilityType passes the cast; any other object held under this name throws
	 * ClassCastException.
	 */
	default CapabilityType getCapability() {
		return (CapabilityType) SchemaModel.get(this, "capability");
	}

	default void setCapability(CapabilityType value) {
		SchemaModel.set(this, "capability", value);
	}

	default LayerType getLayer() {
		return (LayerType) SchemaModel.get(this, "layer");
	}

	default void setLayer(LayerType value) {
		SchemaModel.set(this, "layer", value);
	}

	default String getLayerName() {
		return SchemaModel.string(this, "layerName");
	}

	default void setLayerName(String value) {
		SchemaModel.set(this, "layerName", value);
	}

	default String getLayerTitle() {
		return SchemaModel.string(this, "layerTitle");
	}

	default void setLayerTitle(String value) {
		SchemaModel.set(this, "layerTitle", value);
	}

	default String getWmsUrl() {
		return SchemaModel.string(this, "wmsUrl");
	}

	default void setWmsUrl(String value) {
		SchemaModel.set(this, "wmsUrl", value);
	}

	/**
	 * Boolean.TRUE.equals makes an unset or non-Boolean value read as false, never throwing.
	 */
	default boolean isVisible() {
		return Boolean.TRUE.equals(SchemaModel.get(this, "visible"));
	}

	default void setVisible(boolean value) {
		SchemaModel.set(this, "visible", value);
	}

	default EList<String> getAvailableCrs() {
		return SchemaModel.list(this, "availableCrs");
	}

	default EList<String> getAvailableStyles() {
		return SchemaModel.list(this, "availableStyles");
	}

	/**
	 * nature is free text here, and this setter does not check the values listed in the class
	 * comment.
	 */
	default String getNature() {
		return SchemaModel.string(this, "nature");
	}

	default void setNature(String value) {
		SchemaModel.set(this, "nature", value);
	}

	/**
	 * The getter isBackground and the setter setIsBackground both use the feature name background;
	 * renaming either string alone would separate them.
	 */
	default boolean isBackground() {
		return Boolean.TRUE.equals(SchemaModel.get(this, "background"));
	}

	default void setIsBackground(boolean value) {
		SchemaModel.set(this, "background", value);
	}

	default String getVersion() {
		return SchemaModel.string(this, "version");
	}

	default void setVersion(String value) {
		SchemaModel.set(this, "version", value);
	}

	default String getFormat() {
		return SchemaModel.string(this, "format");
	}

	default void setFormat(String value) {
		SchemaModel.set(this, "format", value);
	}

	/**
	 * A null transparency reads as 0, and the setter writes any int with no clamp to a percent
	 * range.
	 */
	default int getTransparency() {
		Object value = SchemaModel.get(this, "transparency");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setTransparency(int value) {
		SchemaModel.set(this, "transparency", value);
	}

	default String getCrs() {
		return SchemaModel.string(this, "crs");
	}

	default void setCrs(String value) {
		SchemaModel.set(this, "crs", value);
	}

	default String getStyleName() {
		return SchemaModel.string(this, "styleName");
	}

	default void setStyleName(String value) {
		SchemaModel.set(this, "styleName", value);
	}

	default String getTime() {
		return SchemaModel.string(this, "time");
	}

	default void setTime(String value) {
		SchemaModel.set(this, "time", value);
	}

	default String getElevation() {
		return SchemaModel.string(this, "elevation");
	}

	default void setElevation(String value) {
		SchemaModel.set(this, "elevation", value);
	}

	/**
	 * customParams is stored as one opaque string.
	 */
	default String getCustomParams() {
		return SchemaModel.string(this, "customParams");
	}

	default void setCustomParams(String value) {
		SchemaModel.set(this, "customParams", value);
	}
}
