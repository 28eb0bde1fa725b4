/*
 * Supplies a shared Ecore directory search scope factory whose only change is the file system
 * visitor used to walk directories. It hands out a ModelSearchScopeFileSystemVisitor in place of
 * the inherited one.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.util;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.scope.file.EcoreModelSearchDirectoryScopeFactory;
import org.eclipse.emf.search.ecore.scope.file.EcoreModelSearchScopeFileSystemVisitor;

public class ModelSearchDirectoryScopeFactory extends EcoreModelSearchDirectoryScopeFactory {

	private static ModelSearchDirectoryScopeFactory instance ;

	public static ModelSearchDirectoryScopeFactory getInstance() {
		// The instance is created on the first call and reused afterwards.
		return  instance==null ? instance = new ModelSearchDirectoryScopeFactory() : instance ;
	}

	@Override
	protected EcoreModelSearchScopeFileSystemVisitor getModelSearchFileSystemVisitor(
			IModelSearchScope<Object, Resource> scope, String engineID) {
		// A new visitor is built for each request and bound to the given scope and engine ID.
		return new ModelSearchScopeFileSystemVisitor(scope, engineID);
	}
}
