/* Stand-in for org.eclipse.emf.search.ecore.scope.file.EcoreModelSearchScopeFileSystemVisitor: walks folders for an engine's model files. */
package org.eclipse.emf.search.ecore.scope.file;

import java.io.File;
import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.search.core.scope.IModelSearchScope;

public abstract class EcoreModelSearchScopeFileSystemVisitor {

	private final IModelSearchScope<Object, Resource> scope;
	private final ResourceSet resourceSet = new ResourceSetImpl();
	protected final String engineID;

	protected EcoreModelSearchScopeFileSystemVisitor(IModelSearchScope<Object, Resource> scope, String engineID) {
		this.scope = scope;
		this.engineID = engineID;
	}

	/**
	 * Adds the file, or the files in and below the folder (hidden ones, such as the workspace's
	 * .metadata, left out), that the engine searches; each is read when it is searched.
	 */
	public void visit(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles(child -> !child.getName().startsWith(".")); //$NON-NLS-1$
			Arrays.sort(children);
			for (File child : children) {
				visit(child);
			}
		} else if (isParticipantCurrentSearchEngineValid(file)) {
			scope.addParticipant(resourceSet.createResource(URI.createFileURI(file.getAbsolutePath())));
		}
	}

	/** Whether the file is one of the engine's models. */
	protected abstract boolean isParticipantCurrentSearchEngineValid(File file);
}
