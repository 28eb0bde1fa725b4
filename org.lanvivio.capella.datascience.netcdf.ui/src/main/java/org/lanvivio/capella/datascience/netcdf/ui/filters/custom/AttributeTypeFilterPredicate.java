/*
 * Hides NcML attributes in the tree. Its test rejects attribute elements and lets every other
 * object through. It starts deactivated, against the base default of true, so attributes stay
 * visible until it is toggled or activated.
 */
package org.lanvivio.capella.datascience.netcdf.ui.filters.custom;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import org.lanvivio.capella.datascience.netcdf.ui.filters.AbstractDynamicFeatureFilterPredicate;

public class AttributeTypeFilterPredicate extends AbstractDynamicFeatureFilterPredicate {

	public AttributeTypeFilterPredicate() {
		super("org.lanvivio.capella.datascience.services.commands.netcdf.filter.HideAttributes");
		deactivate();
	}

	@Override
	public Class<?> getFilterCandidate() {
		return VariableType.class;
	}

	@Override
	public boolean test(Object t) {
		// Attributes are rejected, wrapped or not (a variable's attributes are not wrapped).
		Object object = this.unwrap(t, getFilterCandidate());
		return !(object instanceof AttributeType);
	}

}
