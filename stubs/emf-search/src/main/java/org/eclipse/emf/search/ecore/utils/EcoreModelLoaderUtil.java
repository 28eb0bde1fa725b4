/* Stand-in for org.eclipse.emf.search.ecore.utils.EcoreModelLoaderUtil: reads a model resource of a scope. */
package org.eclipse.emf.search.ecore.utils;

import java.io.IOException;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public final class EcoreModelLoaderUtil {

	private EcoreModelLoaderUtil() {
	}

	/** The first root of the model resource (null when empty), read first unless it is, or again with reload. */
	public static EObject openFile(Object modelResource, boolean reload) throws IOException {
		Resource resource = (Resource) modelResource;
		if (reload) {
			resource.unload();
		}
		if (!resource.isLoaded()) {
			resource.load(Map.of());
		}
		return resource.getContents().isEmpty() ? null : resource.getContents().get(0);
	}
}
