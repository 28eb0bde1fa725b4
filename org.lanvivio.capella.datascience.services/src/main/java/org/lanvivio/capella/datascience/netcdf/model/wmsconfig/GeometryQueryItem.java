/*
 * A geometry query drawn on a WMS map, stored through SchemaModel: each default getter and setter
 * passes the name of one feature as a string, so the implementing class keeps no fields. The
 * getter and setter of a property share that string, so changing one alone splits them apart, and
 * the compiler does not catch a misspelt name. Besides the drawing (WKT, coordinates, color,
 * stroke, fill, visibility), the query keeps the server, layer and request parameters, and the
 * URL, status and data of its last request.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A geometry query drawn on a WMS map, as a configuration saves it.
 */
public interface GeometryQueryItem extends EObject {
	/**
	 * The strings come from SchemaModel.string, so what an unset value reads as is decided there
	 * and not in this interface.
	 */
	default String getId() {
		return SchemaModel.string(this, "id");
	}

	default void setId(String value) {
		SchemaModel.set(this, "id", value);
	}

	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default String getQueryType() {
		return SchemaModel.string(this, "queryType");
	}

	default void setQueryType(String value) {
		SchemaModel.set(this, "queryType", value);
	}

	default String getGeometryType() {
		return SchemaModel.string(this, "geometryType");
	}

	default void setGeometryType(String value) {
		SchemaModel.set(this, "geometryType", value);
	}

	/**
	 * wkt and coordinates are two separate string features, and neither setter updates the other.
	 */
	default String getWkt() {
		return SchemaModel.string(this, "wkt");
	}

	default void setWkt(String value) {
		SchemaModel.set(this, "wkt", value);
	}

	default String getCoordinates() {
		return SchemaModel.string(this, "coordinates");
	}

	default void setCoordinates(String value) {
		SchemaModel.set(this, "coordinates", value);
	}

	default String getLayerName() {
		return SchemaModel.string(this, "layerName");
	}

	default void setLayerName(String value) {
		SchemaModel.set(this, "layerName", value);
	}

	/**
	 * These are held on the query itself, apart from any LayerSelectionItem with the same
	 * layerName, and nothing here keeps the two in step.
	 */
	default String getCrs() {
		return SchemaModel.string(this, "crs");
	}

	default void setCrs(String value) {
		SchemaModel.set(this, "crs", value);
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

	default String getFormat() {
		return SchemaModel.string(this, "format");
	}

	default void setFormat(String value) {
		SchemaModel.set(this, "format", value);
	}

	default String getServerUrl() {
		return SchemaModel.string(this, "serverUrl");
	}

	default void setServerUrl(String value) {
		SchemaModel.set(this, "serverUrl", value);
	}

	default String getColor() {
		return SchemaModel.string(this, "color");
	}

	default void setColor(String value) {
		SchemaModel.set(this, "color", value);
	}

	default String getCustomParams() {
		return SchemaModel.string(this, "customParams");
	}

	default void setCustomParams(String value) {
		SchemaModel.set(this, "customParams", value);
	}

	default String getOverpassQuery() {
		return SchemaModel.string(this, "overpassQuery");
	}

	default void setOverpassQuery(String value) {
		SchemaModel.set(this, "overpassQuery", value);
	}

	/**
	 * The last request's URL, status and response body are kept as plain strings on the query.
	 */
	default String getLastQueryUrl() {
		return SchemaModel.string(this, "lastQueryUrl");
	}

	default void setLastQueryUrl(String value) {
		SchemaModel.set(this, "lastQueryUrl", value);
	}

	default String getLastResponseStatus() {
		return SchemaModel.string(this, "lastResponseStatus");
	}

	default void setLastResponseStatus(String value) {
		SchemaModel.set(this, "lastResponseStatus", value);
	}

	default String getLastResponseData() {
		return SchemaModel.string(this, "lastResponseData");
	}

	default void setLastResponseData(String value) {
		SchemaModel.set(this, "lastResponseData", value);
	}

	/**
	 * strokeWidth and fillAlpha read as 0 when SchemaModel.get gives null, and their setters
	 * accept any int with no range check.
	 */
	default int getStrokeWidth() {
		Object value = SchemaModel.get(this, "strokeWidth");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setStrokeWidth(int value) {
		SchemaModel.set(this, "strokeWidth", value);
	}

	default int getFillAlpha() {
		Object value = SchemaModel.get(this, "fillAlpha");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setFillAlpha(int value) {
		SchemaModel.set(this, "fillAlpha", value);
	}

	/**
	 * Boolean.TRUE.equals makes a null or non-Boolean value read as false instead of throwing.
	 */
	default boolean isVisible() {
		Object value = SchemaModel.get(this, "visible");
		return Boolean.TRUE.equals(value);
	}

	default void setVisible(boolean value) {
		SchemaModel.set(this, "visible", value);
	}

	default boolean isHighlighted() {
		Object value = SchemaModel.get(this, "highlighted");
		return Boolean.TRUE.equals(value);
	}

	default void setHighlighted(boolean value) {
		SchemaModel.set(this, "highlighted", value);
	}

	/**
	 * remoteCapability is a flag like visible and highlighted, and it is also false when unset.
	 */
	default boolean isRemoteCapability() {
		Object value = SchemaModel.get(this, "remoteCapability");
		return Boolean.TRUE.equals(value);
	}

	default void setRemoteCapability(boolean value) {
		SchemaModel.set(this, "remoteCapability", value);
	}
}
