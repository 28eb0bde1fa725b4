/* Stand-in for org.eclipse.emf.search.ecore.scope.file.EcoreModelSearchDirectoryScopeFactory: scopes of the model files in folders. */
package org.eclipse.emf.search.ecore.scope.file;

import java.io.File;
import java.util.Collection;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.core.scope.ModelSearchScope;

public abstract class EcoreModelSearchDirectoryScopeFactory {

	/** The scope of the engine's model files among the given files and below the given folders. */
	public IModelSearchScope<Object, Resource> createModelSearchScope(Collection<File> roots, String engineID) {
		IModelSearchScope<Object, Resource> scope = new ModelSearchScope<>();
		EcoreModelSearchScopeFileSystemVisitor visitor = getModelSearchFileSystemVisitor(scope, engineID);
		for (File root : roots) {
			visitor.visit(root);
		}
		return scope;
	}

	/** The visitor that adds the engine's model files to the scope. */
	protected abstract EcoreModelSearchScopeFileSystemVisitor getModelSearchFileSystemVisitor(IModelSearchScope<Object, Resource> scope,
			String engineID);
}
