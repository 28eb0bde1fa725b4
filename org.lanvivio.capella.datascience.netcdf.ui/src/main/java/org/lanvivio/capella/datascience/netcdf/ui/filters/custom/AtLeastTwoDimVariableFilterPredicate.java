package org.lanvivio.capella.datascience.netcdf.ui.filters.custom;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.filters.AbstractDynamicFeatureFilterPredicate;

public class AtLeastTwoDimVariableFilterPredicate extends AbstractDynamicFeatureFilterPredicate {

	public AtLeastTwoDimVariableFilterPredicate() {
		super("org.lanvivio.capella.datascience.services.commands.netcdf.filter.FilterVariableByDimRank");
	}
	
	public Class<?> getFilterCandidate() {
		return VariableType.class;
	}

	@Override
	public boolean test(Object t) {
		// Feature map entry wrappers are taken off; what is not a variable reaches the bypass below.
		Object object = this.unwrap(t, getFilterCandidate());
		if (object instanceof VariableType) {
			VariableType var = (VariableType) object;
			
			// Two or more resolved dimensions pass; one-dimensional and scalar variables are
			// rejected.
			return NcmlUtils.instance.resolveDimensionsExt(var).size() >= 2;
		}
		
		// Any other object bypasses the filter
		return true;
	}

}
