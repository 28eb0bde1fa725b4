package org.lanvivio.capella.datascience.netcdf.ui.filters;

import java.util.function.Predicate;

import org.eclipse.emf.ecore.impl.EStructuralFeatureImpl;
import org.eclipse.emf.edit.provider.FeatureMapEntryWrapperItemProvider;

/**
 * Carries an on/off flag next to test; the test methods shown never read that flag.
 */
public abstract class AbstractDynamicFeatureFilterPredicate implements Predicate<Object> {

	private String predicateId;
	
	public AbstractDynamicFeatureFilterPredicate(String predicateId) {
		this.predicateId = predicateId;
	}
	
	public String getPredicateId() {
		return predicateId;
	}
	
	/**
	 * Every predicate starts activated unless its constructor switches it off.
	 */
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
	
	/**
	 * Flips only on an exact id match; a null argument throws.
	 */
	public void toggle(String predicateId) {
		if(predicateId.equals(getPredicateId())) {
			toggle();
		}
	}

	public boolean isActivated() {
		return activated;
	}

	/** Returns the value wrapped by a feature map entry item provider, or null for any other object. */
	public Object unwrap(Object object, Class<?> clazz) {
		// The wrapped value must be a ContainmentUpdatingFeatureMapEntry, otherwise the cast
		// throws.
		if (object instanceof FeatureMapEntryWrapperItemProvider) {
			EStructuralFeatureImpl.ContainmentUpdatingFeatureMapEntry element = (EStructuralFeatureImpl.ContainmentUpdatingFeatureMapEntry) ((FeatureMapEntryWrapperItemProvider) object).getValue() ;
			return  element.getValue();
		}
		return null;
	}
	
	/**
	 * The base names no type; subclasses override this.
	 */
	public Class<?> getFilterCandidate() {
		return null;
	}



}
