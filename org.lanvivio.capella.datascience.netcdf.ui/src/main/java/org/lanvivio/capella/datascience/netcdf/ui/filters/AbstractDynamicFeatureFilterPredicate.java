/*
 * Base for the tree's switchable filters. Each predicate has an id and an activated flag that
 * starts true. Toggling by id flips the flag only when the id matches, so one command id can be
 * sent to many predicates at once.
 */
package org.lanvivio.capella.datascience.netcdf.ui.filters;

import java.util.function.Predicate;

import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;

public abstract class AbstractDynamicFeatureFilterPredicate implements Predicate<Object> {

	private String predicateId;
	
	public AbstractDynamicFeatureFilterPredicate(String predicateId) {
		this.predicateId = predicateId;
	}
	
	public String getPredicateId() {
		return predicateId;
	}
	
	private boolean activated = true;

	public void activate() {
		activated = true;
	}

	public void deactivate() {
		activated = false;
	}

	public void toggle() {
		activated = !activated;
	}
	
	public void toggle(String predicateId) {
		// A null id throws here, since equals is called on the argument.
		if(predicateId.equals(getPredicateId())) {
			toggle();
		}
	}

	public boolean isActivated() {
		return activated;
	}

	/** Returns the value wrapped by a feature map entry item provider, or the object itself. */
	public Object unwrap(Object object, Class<?> clazz) {
		return AdapterFactoryEditingDomain.unwrap(object);
	}
	
	public Class<?> getFilterCandidate() {
		return null;
	}



}
