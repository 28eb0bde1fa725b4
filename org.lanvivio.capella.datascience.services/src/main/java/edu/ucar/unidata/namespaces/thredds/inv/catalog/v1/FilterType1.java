/*
 * Holds a dataset scan's filter as two lists of selectors, one to include and one to exclude, read
 * by feature name.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * The filter of a dataset scan.
 */
public interface FilterType1 extends EObject {
	default EList<FilterSelectorType> getInclude() {
		return SchemaModel.list(this, "include");
	}

	default EList<FilterSelectorType> getExclude() {
		return SchemaModel.list(this, "exclude");
	}
}
