/*
 * Accepts an object only when every child accepts it, and counts as active when any child is
 * active. With no children it accepts everything yet is inactive.
 */
package org.lanvivio.capella.datascience.netcdf.ui.filters;

import java.util.List;

public class ComposedDynamicFeatureAllFilterPredicate extends AbstractComposedDynamicFeatureFilterPredicate {

	public ComposedDynamicFeatureAllFilterPredicate(List<AbstractDynamicFeatureFilterPredicate> predicates) {
		super(predicates);
	}

	@Override
	public boolean test(Object t) {
		return getPredicates().stream().allMatch(p -> p.test(t));
	}

	@Override
	public boolean isActivated() {
		return getPredicates().stream().anyMatch(p -> p.isActivated());
	}

}
