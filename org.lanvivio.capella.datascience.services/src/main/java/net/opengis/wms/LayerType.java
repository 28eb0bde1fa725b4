/*
 * Typed accessors for a map layer, each reading, writing or listing a named feature through
 * SchemaModel. Layers nest through getLayer, so a capabilities tree can be walked recursively from
 * the root layer. Single-valued features have setters, while the list features have only getters
 * here.
 */
package net.opengis.wms;

import java.math.BigInteger;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A map layer, with its nested layers and styles.
 */
public interface LayerType extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default String getTitle() {
		return SchemaModel.string(this, "title");
	}

	default void setTitle(String value) {
		SchemaModel.set(this, "title", value);
	}

	default String getAbstract() {
		return SchemaModel.string(this, "abstract");
	}

	default void setAbstract(String value) {
		SchemaModel.set(this, "abstract", value);
	}

	/**
	 * Only a stored Boolean.TRUE reads as true; a null value or any other object reads as false.
	 */
	default boolean isQueryable() {
		Object value = SchemaModel.get(this, "queryable");
		return Boolean.TRUE.equals(value);
	}

	default void setQueryable(boolean value) {
		SchemaModel.set(this, "queryable", value);
	}

	/**
	 * opaque can be set but has no getter here.
	 */
	default void setOpaque(boolean value) {
		SchemaModel.set(this, "opaque", value);
	}

	default EList<String> getCRS() {
		return SchemaModel.list(this, "cRS");
	}

	default EXGeographicBoundingBoxType getEXGeographicBoundingBox() {
		return (EXGeographicBoundingBoxType) SchemaModel.get(this, "eXGeographicBoundingBox");
	}

	default void setEXGeographicBoundingBox(EXGeographicBoundingBoxType value) {
		SchemaModel.set(this, "eXGeographicBoundingBox", value);
	}

	default EList<BoundingBoxType> getBoundingBox() {
		return SchemaModel.list(this, "boundingBox");
	}

	default EList<StyleType> getStyle() {
		return SchemaModel.list(this, "style");
	}

	default EList<LayerType> getLayer() {
		return SchemaModel.list(this, "layer");
	}

	/**
	 * Unlike the double bounds elsewhere, these BigInteger sizes are not defaulted: the stored
	 * value is cast as is, so an unset size is not turned into 0.
	 */
	default BigInteger getFixedWidth() {
		return (BigInteger) SchemaModel.get(this, "fixedWidth");
	}

	default BigInteger getFixedHeight() {
		return (BigInteger) SchemaModel.get(this, "fixedHeight");
	}
}
