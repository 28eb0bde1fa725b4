package org.lanvivio.capella.datascience.netcdf.model.search.l10n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the THREDDS model search (messages.properties beside this class).
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("org.lanvivio.capella.datascience.netcdf.model.search.l10n.messages"); //$NON-NLS-1$

	private Messages() {
	}

	/**
	 * The text of the key, or the key between '!' when there is none.
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
