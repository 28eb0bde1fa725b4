/*
 * Typed accessors for a style through SchemaModel. Name and title can be read and written, and
 * abstract can only be written. The legends are reached through the list that getLegendURL
 * returns.
 */
package net.opengis.wms;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A style of a layer, with its legends.
 */
public interface StyleType extends EObject {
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

	default void setAbstract(String value) {
		SchemaModel.set(this, "abstract", value);
	}

	default EList<LegendURLType> getLegendURL() {
		return SchemaModel.list(this, "legendURL");
	}
}
