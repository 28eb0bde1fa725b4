/*
 * Stand-in for org.eclipse.emf.search.ui.handlers.AbstractModelElementEditorSelectionHandler: shows a
 * matched element in the editor of its file.
 */
package org.eclipse.emf.search.ui.handlers;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

public abstract class AbstractModelElementEditorSelectionHandler {

	public abstract boolean isCompatibleModelElementEditorSelectionHandler(IEditorPart editor);

	/** Selects the object, an element of the editor's own model, in the editor. */
	public abstract IStatus handleOpenTreeEditorWithSelection(IEditorPart editor, Object objectToReveal);

	/**
	 * Opens the element's workspace file in its editor; when this handler knows that editor, selects
	 * there the element at the same place of the editor's own model.
	 */
	public IStatus openEditorWithSelection(IWorkbenchPage page, EObject element) throws PartInitException {
		IFile file = toWorkspaceFile(element.eResource().getURI());
		IEditorPart editor = file == null ? null : IDE.openEditor(page, file);
		if (editor == null || !isCompatibleModelElementEditorSelectionHandler(editor)) {
			return Status.CANCEL_STATUS;
		}
		Object reveal = element;
		if (editor instanceof IEditingDomainProvider provider) {
			EditingDomain domain = provider.getEditingDomain();
			for (Resource resource : domain.getResourceSet().getResources()) {
				if (file.equals(toWorkspaceFile(resource.getURI()))) {
					reveal = resource.getEObject(element.eResource().getURIFragment(element));
				}
			}
			// where the editor's tree shows the element wrapped (an entry of a feature map), the wrapper
			if (reveal instanceof EObject target && target.eContainer() != null) {
				reveal = domain.getChildren(target.eContainer()).stream().<Object>map(child -> child)
						.filter(child -> AdapterFactoryEditingDomain.unwrap(child) == target).findFirst().orElse(target);
			}
		}
		return handleOpenTreeEditorWithSelection(editor, reveal);
	}

	/** The workspace file of a platform resource or file URI, or null. */
	public static IFile toWorkspaceFile(URI uri) {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (uri.isPlatformResource()) {
			return root.getFile(new Path(uri.toPlatformString(true)));
		}
		return uri.isFile() ? root.getFileForLocation(new Path(uri.toFileString())) : null;
	}
}
