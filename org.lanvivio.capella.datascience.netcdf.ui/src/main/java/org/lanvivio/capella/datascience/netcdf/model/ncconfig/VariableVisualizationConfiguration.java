/*
 * Typed access to one variable's plot settings, where each default method hands a feature name to
 * SchemaModel, which holds the values. Numeric getters turn an unset feature into 0. String and
 * object getters return whatever SchemaModel gives, and the axis and extra-dimension lists come
 * from SchemaModel.list. The plot sections (grid, layout, labels, projection, overlays, scale) are
 * set as child configuration objects, and of these only the scale section has a getter here.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * What a plot shows of a variable and how: axes, indexes of the other dimensions, palette, projection, zoom, rotation, directions, size and the plot sections.
 */
public interface VariableVisualizationConfiguration extends EObject {
	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default String getVariableName() {
		return SchemaModel.string(this, "variableName");
	}

	default void setVariableName(String value) {
		SchemaModel.set(this, "variableName", value);
	}

	default String getPaletteId() {
		return SchemaModel.string(this, "paletteId");
	}

	default void setPaletteId(String value) {
		SchemaModel.set(this, "paletteId", value);
	}

	default String getEpsgProjection() {
		return SchemaModel.string(this, "epsgProjection");
	}

	default void setEpsgProjection(String value) {
		SchemaModel.set(this, "epsgProjection", value);
	}

	/**
	 * A null value means the feature was never set and gives 0. Any stored Number is accepted,
	 * e.g. an Integer 3 comes back as 3.0f, while a non-numeric value throws ClassCastException.
	 */
	default float getZoomFactor() {
		Object value = SchemaModel.get(this, "zoomFactor");
		return value == null ? 0 : ((Number) value).floatValue();
	}

	default void setZoomFactor(float value) {
		SchemaModel.set(this, "zoomFactor", value);
	}

	default float getRotationFactor() {
		Object value = SchemaModel.get(this, "rotationFactor");
		return value == null ? 0 : ((Number) value).floatValue();
	}

	default void setRotationFactor(float value) {
		SchemaModel.set(this, "rotationFactor", value);
	}

	/**
	 * Same null-to-0 rule with intValue, which truncates: a stored 2.9f reads as 2.
	 */
	default int getXDirection() {
		Object value = SchemaModel.get(this, "xDirection");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setXDirection(int value) {
		SchemaModel.set(this, "xDirection", value);
	}

	default int getYDirection() {
		Object value = SchemaModel.get(this, "yDirection");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setYDirection(int value) {
		SchemaModel.set(this, "yDirection", value);
	}

	default int getDepth() {
		Object value = SchemaModel.get(this, "depth");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setDepth(int value) {
		SchemaModel.set(this, "depth", value);
	}

	/**
	 * Map width and height, like depth, read as 0 until set, so callers cannot tell an explicit 0
	 * from an unset value.
	 */
	default int getMapWidth() {
		Object value = SchemaModel.get(this, "mapWidth");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setMapWidth(int value) {
		SchemaModel.set(this, "mapWidth", value);
	}

	default int getMapHeight() {
		Object value = SchemaModel.get(this, "mapHeight");
		return value == null ? 0 : ((Number) value).intValue();
	}

	default void setMapHeight(int value) {
		SchemaModel.set(this, "mapHeight", value);
	}

	default String getOriginUrl() {
		return SchemaModel.string(this, "originUrl");
	}

	default void setOriginUrl(String value) {
		SchemaModel.set(this, "originUrl", value);
	}

	/**
	 * A plain cast, so null passes through when no variable is set, and a value of another type
	 * throws ClassCastException.
	 */
	default VariableType getVariable() {
		return (VariableType) SchemaModel.get(this, "variable");
	}

	default void setVariable(VariableType value) {
		SchemaModel.set(this, "variable", value);
	}

	/**
	 * The element type comes only from the generic return type; SchemaModel.list supplies the
	 * content, and the elements are not checked at this point.
	 */
	default EList<DimensionType> getAxis() {
		return SchemaModel.list(this, "axis");
	}

	default EList<DimensionSelectionItem> getExtraDimensions() {
		return SchemaModel.list(this, "extraDimensions");
	}

	/**
	 * Five of the six section setters have no matching getter here; those sections are read back
	 * only through SchemaModel.get with the same feature name, as
	 * getScaleVisualizationConfiSections does.
	 */
	default void setGridVisualizationConfiSections(GridVisualizationConfiguration value) {
		SchemaModel.set(this, "gridVisualizationConfiSections", value);
	}

	default void setLayoutVisualizationConfiSections(LayoutVisualizationConfiguration value) {
		SchemaModel.set(this, "layoutVisualizationConfiSections", value);
	}

	default void setLabelVisualizationConfiSections(LabelsVisualizationConfiguration value) {
		SchemaModel.set(this, "labelVisualizationConfiSections", value);
	}

	default void setProjectionsVisualizationConfiSections(MapProjectionVisualizationConfiguration value) {
		SchemaModel.set(this, "projectionsVisualizationConfiSections", value);
	}

	default void setOverlayVisualizationConfiSections(OverlaysVisualizationConfiguration value) {
		SchemaModel.set(this, "overlayVisualizationConfiSections", value);
	}

	default ScaleVisualizationConfiguration getScaleVisualizationConfiSections() {
		return (ScaleVisualizationConfiguration) SchemaModel.get(this, "scaleVisualizationConfiSections");
	}

	default void setScaleVisualizationConfiSections(ScaleVisualizationConfiguration value) {
		SchemaModel.set(this, "scaleVisualizationConfiSections", value);
	}
}
