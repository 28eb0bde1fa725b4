/*
 * Reads and writes the wildcard pattern of one include or exclude entry of a filter, held as a
 * string feature.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * A wildcard or regular expression of a filter.
 */
public interface FilterSelectorType extends EObject {
	default String getWildcard() {
		return SchemaModel.string(this, "wildcard");
	}

	default void setWildcard(String value) {
		SchemaModel.set(this, "wildcard", value);
	}
}
