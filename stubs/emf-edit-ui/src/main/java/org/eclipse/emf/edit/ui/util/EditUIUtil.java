/*
 * Stand-in for org.eclipse.emf.edit.ui.util.EditUIUtil (that bundle is not on Maven Central): only
 * getDefaultEditor, which the folders call to find the editor that opens a file.
 */
package org.eclipse.emf.edit.ui.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.PlatformUI;

public final class EditUIUtil {

	private EditUIUtil() {
	}

	/**
	 * The workbench's default editor for a file name (a path is cut to its last segment), chosen by
	 * the file's content type and name; null when no editor is associated or no workbench runs.
	 */
	public static IEditorDescriptor getDefaultEditor(String fileName) {
		if (fileName == null || !PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		IContentType contentType = Platform.getContentTypeManager().findContentTypeFor(name);
		return PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(name, contentType);
	}
}
