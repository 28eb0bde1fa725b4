/*
 * A WMS map configuration as typed accessors over SchemaModel: each default method names one
 * feature by string, so the class behind it stores nothing itself. Scalars (name, size, palette,
 * scale, CRS, mouse state, pan offsets) read back as 0 when null. References (bbox, bboxSelection,
 * the WMS layer, capability and style) are cast from SchemaModel.get, and the lists of layer
 * items, CRS codes, styles and geometry queries come from SchemaModel.list. WMSConfigResourceUtils
 * copies, saves and loads these objects.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.LayerType;
import net.opengis.wms.StyleType;

/**
 * A WMS map: its layers, extent, CRS and size, the drawn geometry queries, and how far it is panned.
 */
public interface ImageVisualizationConfig extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	/**
	 * Like every numeric getter here, a null from SchemaModel.get gives 0 rather than an
	 * exception.
	 */
	default int getWidth() {
		Object value = SchemaModel.get(this, "width");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setWidth(int value) {
		SchemaModel.set(this, "width", value);
	}

	default int getHeight() {
		Object value = SchemaModel.get(this, "height");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setHeight(int value) {
		SchemaModel.set(this, "height", value);
	}

	default String getPaletteId() {
		return SchemaModel.string(this, "paletteId");
	}

	default void setPaletteId(String value) {
		SchemaModel.set(this, "paletteId", value);
	}

	/**
	 * bboxEnabled has no typed getter here; SchemaModel.get with the same name reads it.
	 */
	default void setBboxEnabled(boolean value) {
		SchemaModel.set(this, "bboxEnabled", value);
	}

	default float getScale() {
		Object value = SchemaModel.get(this, "scale");
		return value == null ? 0 : ((Number) value).floatValue();
	}

	default void setScale(float value) {
		SchemaModel.set(this, "scale", value);
	}

	/**
	 * The cast lets null through, so an unset bbox gives null; an object of another type held
	 * under this name would throw ClassCastException.
	 */
	default BBox getBbox() {
		return (BBox) SchemaModel.get(this, "bbox");
	}

	default void setBbox(BBox value) {
		SchemaModel.set(this, "bbox", value);
	}

	default BBox getBboxSelection() {
		return (BBox) SchemaModel.get(this, "bboxSelection");
	}

	default void setBboxSelection(BBox value) {
		SchemaModel.set(this, "bboxSelection", value);
	}

	/**
	 * When these point outside the configuration's containment tree, WMSConfigResourceUtils.save
	 * writes copies of their root containers into the same file.
	 */
	default LayerType getLayerType() {
		return (LayerType) SchemaModel.get(this, "layerType");
	}

	default void setLayerType(LayerType value) {
		SchemaModel.set(this, "layerType", value);
	}

	default CapabilityType getCapabilityType() {
		return (CapabilityType) SchemaModel.get(this, "capabilityType");
	}

	default void setCapabilityType(CapabilityType value) {
		SchemaModel.set(this, "capabilityType", value);
	}

	default StyleType getStyleType() {
		return (StyleType) SchemaModel.get(this, "styleType");
	}

	default void setStyleType(StyleType value) {
		SchemaModel.set(this, "styleType", value);
	}

	default String getWmsUrl() {
		return SchemaModel.string(this, "wmsUrl");
	}

	default void setWmsUrl(String value) {
		SchemaModel.set(this, "wmsUrl", value);
	}

	default EList<LayerSelectionItem> getLayerSelectionItems() {
		return SchemaModel.list(this, "layerSelectionItems");
	}

	default EList<String> getAvailableCrs() {
		return SchemaModel.list(this, "availableCrs");
	}

	default EList<String> getAvailableStyles() {
		return SchemaModel.list(this, "availableStyles");
	}

	default String getCrs() {
		return SchemaModel.string(this, "crs");
	}

	default void setCrs(String value) {
		SchemaModel.set(this, "crs", value);
	}

	/**
	 * mouseState is a plain int code; this interface does not define its values.
	 */
	default int getMouseState() {
		Object value = SchemaModel.get(this, "mouseState");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setMouseState(int value) {
		SchemaModel.set(this, "mouseState", value);
	}

	default EList<GeometryQueryItem> getGeometryQueries() {
		return SchemaModel.list(this, "geometryQueries");
	}

	/**
	 * Pan offsets are doubles and read as 0 when null.
	 */
	default double getPanOffsetX() {
		Object value = SchemaModel.get(this, "panOffsetX");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setPanOffsetX(double value) {
		SchemaModel.set(this, "panOffsetX", value);
	}

	default double getPanOffsetY() {
		Object value = SchemaModel.get(this, "panOffsetY");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setPanOffsetY(double value) {
		SchemaModel.set(this, "panOffsetY", value);
	}

	/**
	 * The selection center is written as a float, and no typed getter reads it back.
	 */
	default void setSelectionCenterX(float value) {
		SchemaModel.set(this, "selectionCenterX", value);
	}

	default void setSelectionCenterY(float value) {
		SchemaModel.set(this, "selectionCenterY", value);
	}
}
