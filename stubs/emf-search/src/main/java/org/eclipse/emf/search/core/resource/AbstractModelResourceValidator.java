/* Stand-in for org.eclipse.emf.search.core.resource.AbstractModelResourceValidator: which files are an engine's models, by extension. */
package org.eclipse.emf.search.core.resource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractModelResourceValidator {

	private final Set<String> extensions = new HashSet<>();

	protected void addModelFileExtension(String extension) {
		extensions.add(extension);
	}

	/** Whether the file's extension is one of the models'. */
	public boolean isValidModelResource(File file) {
		String name = file.getName();
		return file.isFile() && extensions.contains(name.substring(name.lastIndexOf('.') + 1));
	}
}
