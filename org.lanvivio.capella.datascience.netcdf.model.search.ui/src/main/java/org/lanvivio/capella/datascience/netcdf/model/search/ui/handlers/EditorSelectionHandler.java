/*
 * Lets the model search reveal a found element in the THREDDS tree editor. Only editors of that
 * type are accepted, and the hit is handed to the editor as a one-element selection.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.ui.handlers;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.search.ui.handlers.AbstractModelElementEditorSelectionHandler;
import org.eclipse.polarsys.capella.datascience.thredds.presentation.threddsEditor;
import org.eclipse.ui.IEditorPart;

public class EditorSelectionHandler extends AbstractModelElementEditorSelectionHandler {

	protected String getNsURI() {
		return "";
	}
	
	public boolean isCompatibleModelElementEditorSelectionHandler(IEditorPart editor) {
		return editor instanceof threddsEditor;
	}

	public IStatus handleOpenTreeEditorWithSelection(IEditorPart editor, Object objectToReveal) {
		if (editor instanceof threddsEditor) {
			((threddsEditor)editor).setSelectionToViewer(Arrays.asList(objectToReveal));
			return Status.OK_STATUS;
		}
		// Any other editor gets CANCEL_STATUS and its selection is left untouched.
		return Status.CANCEL_STATUS;
	}
}
