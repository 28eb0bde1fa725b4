package org.lanvivio.kitalpha.product;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Sets no default preference values, because initializeDefaultPreferences leaves the preference
 * store unchanged.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {
	public PreferenceInitializer() {
		// Nothing to do in constructor
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
	}
}
