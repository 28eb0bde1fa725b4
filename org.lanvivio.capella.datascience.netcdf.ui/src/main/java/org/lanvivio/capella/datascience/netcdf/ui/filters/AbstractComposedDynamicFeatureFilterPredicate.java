/*
 * Groups child filter predicates under one predicate. activate, deactivate and both toggle forms
 * fan out to every child, while each subclass decides how the children's test results combine.
 */
package org.lanvivio.capella.datascience.netcdf.ui.filters;

import java.util.List;

public abstract class AbstractComposedDynamicFeatureFilterPredicate extends AbstractDynamicFeatureFilterPredicate {

	private List<AbstractDynamicFeatureFilterPredicate> predicates;

	public AbstractComposedDynamicFeatureFilterPredicate(List<AbstractDynamicFeatureFilterPredicate> predicates) {
		super("");
		
		// The list is held by reference, so later changes made through it alter which children are
		// consulted.
		this.predicates = predicates;
	}

	public List<AbstractDynamicFeatureFilterPredicate> getPredicates() {
		return predicates;
	}
	
	@Override
	public void deactivate() {
		getPredicates().forEach(p -> p.deactivate());
	}

	@Override
	public void activate() {
		getPredicates().forEach(p -> p.activate());
	}
	
	@Override
	public void toggle(String predicateId) {
		getPredicates().forEach(p -> p.toggle(predicateId));
	}

	@Override
	public void toggle() {
		getPredicates().forEach(p -> p.toggle());		
	}


}
