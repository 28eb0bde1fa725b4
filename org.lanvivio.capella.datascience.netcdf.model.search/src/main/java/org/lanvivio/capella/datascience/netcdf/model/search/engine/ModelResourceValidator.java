package org.lanvivio.capella.datascience.netcdf.model.search.engine;

import org.eclipse.emf.search.core.resource.AbstractModelResourceValidator;

/**
 * 
 * <pre>
 * ThREDDS model resource validator :
 *    - accepts resources with the "thredds" file extension
 * </pre>
 *
 */
public class ModelResourceValidator extends AbstractModelResourceValidator {

	/**
	 * Only files with the thredds extension are offered to this search engine.
	 */
	public ModelResourceValidator() {
		addModelFileExtension("thredds"); //$NON-NLS-1$
	}
}
