/*
 * Accepts an object when any child accepts it, and counts as active when any child is active. With
 * no children it rejects everything and is inactive.
 */
package org.lanvivio.capella.datascience.netcdf.ui.filters;

import java.util.List;

public class ComposedDynamicFeatureAnyFilterPredicate extends AbstractComposedDynamicFeatureFilterPredicate {

	public ComposedDynamicFeatureAnyFilterPredicate(List<AbstractDynamicFeatureFilterPredicate> predicates) {
		super(predicates);
	}

	@Override
	public boolean test(Object t) {
		return getPredicates().stream().anyMatch(p -> p.test(t));
	}

	@Override
	public boolean isActivated() {
		return getPredicates().stream().anyMatch(p -> p.isActivated());
	}

}
