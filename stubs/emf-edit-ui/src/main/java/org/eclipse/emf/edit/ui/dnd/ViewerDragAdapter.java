/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): drags a viewer's
 * selection, as the data of LocalTransfer and LocalSelectionTransfer (both within this workbench).
 */
package org.eclipse.emf.edit.ui.dnd;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

public class ViewerDragAdapter implements DragSourceListener {

	protected final Viewer viewer;

	protected ISelection selection;

	public ViewerDragAdapter(Viewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		selection = viewer.getSelection();
		event.doit = selection != null && !selection.isEmpty();
		LocalSelectionTransfer.getTransfer().setSelection(event.doit ? selection : null);
	}

	/** The selection for the two local transfers; no data for the others. */
	@Override
	public void dragSetData(DragSourceEvent event) {
		if (LocalTransfer.getInstance().isSupportedType(event.dataType)
				|| LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
			event.data = selection;
		} else {
			event.doit = false;
		}
	}

	@Override
	public void dragFinished(DragSourceEvent event) {
		selection = null;
		LocalTransfer.getInstance().javaToNative(null, null);
		LocalSelectionTransfer.getTransfer().setSelection(null);
	}
}
