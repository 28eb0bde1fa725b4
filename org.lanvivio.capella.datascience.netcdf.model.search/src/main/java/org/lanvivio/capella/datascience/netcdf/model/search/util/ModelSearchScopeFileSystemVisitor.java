package org.lanvivio.capella.datascience.netcdf.model.search.util;

import java.io.File;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.scope.file.EcoreModelSearchScopeFileSystemVisitor;
import org.lanvivio.capella.datascience.netcdf.model.search.engine.ModelResourceValidator;

/**
 * Walks folders for the files of the THREDDS search engine.
 */
public class ModelSearchScopeFileSystemVisitor extends EcoreModelSearchScopeFileSystemVisitor {

	private final ModelResourceValidator validator = new ModelResourceValidator();

	public ModelSearchScopeFileSystemVisitor(IModelSearchScope<Object, Resource> scope, String engineID) {
		super(scope, engineID);
	}

	/**
	 * Only the files that the engine's resource validator accepts (.thredds) take part.
	 */
	@Override
	protected boolean isParticipantCurrentSearchEngineValid(File file) {
		return validator.isValidModelResource(file);
	}
}
