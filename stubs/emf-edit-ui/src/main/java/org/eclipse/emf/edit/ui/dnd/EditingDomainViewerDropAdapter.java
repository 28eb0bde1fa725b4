/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): drops objects
 * dragged within this workbench onto a viewer's items through the editing domain's DragAndDropCommand,
 * so that a drop moves, copies or links as the item providers allow and can be undone. While dragging,
 * the command says whether and how a drop is possible at the pointer (before, on or after an item).
 */
package org.eclipse.emf.edit.ui.dnd;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.DragAndDropCommand;
import org.eclipse.emf.edit.command.DragAndDropFeedback;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class EditingDomainViewerDropAdapter extends DropTargetAdapter {

	protected final EditingDomain domain;

	protected final Viewer viewer;

	public EditingDomainViewerDropAdapter(EditingDomain domain, Viewer viewer) {
		this.domain = domain;
		this.viewer = viewer;
	}

	@Override
	public void dragEnter(DropTargetEvent event) {
		update(event);
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		update(event);
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		update(event);
	}

	@Override
	public void drop(DropTargetEvent event) {
		Command command = command(event, event.data);
		if (command != null && command.canExecute()) {
			domain.getCommandStack().execute(command);
		} else {
			event.detail = DND.DROP_NONE;
		}
	}

	/** The operation and feedback that a drop here would have, from the command's answer. */
	private void update(DropTargetEvent event) {
		Command command = command(event, null);
		if (command != null && command.canExecute()) {
			DragAndDropFeedback feedback = (DragAndDropFeedback) command;
			event.detail = feedback.getOperation();
			event.feedback = feedback.getFeedback() | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
		} else {
			event.detail = DND.DROP_NONE;
			event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
		}
		if (command != null) {
			command.dispose();
		}
	}

	/** The drag and drop command for the dragged objects over the event's item; null when nothing applies. */
	private Command command(DropTargetEvent event, Object data) {
		Collection<?> source = source(data != null ? data : LocalSelectionTransfer.getTransfer().getSelection());
		Widget item = event.item;
		if (source.isEmpty() || item == null || item.getData() == null) {
			return null;
		}
		float location = 0.5F;
		if (item instanceof TreeItem) {
			Rectangle bounds = ((TreeItem) item).getBounds();
			Point point = ((TreeItem) item).getParent().toControl(event.x, event.y);
			location = bounds.height > 0 ? (point.y - bounds.y) / (float) bounds.height : 0.5F;
		}
		int operation = event.detail != DND.DROP_DEFAULT ? event.detail
				: (event.operations & DND.DROP_MOVE) != 0 ? DND.DROP_MOVE : DND.DROP_COPY;
		return DragAndDropCommand.create(domain, item.getData(), location, event.operations, operation, source);
	}

	private static Collection<?> source(Object data) {
		if (data instanceof IStructuredSelection) {
			return ((IStructuredSelection) data).toList();
		}
		if (data instanceof Collection) {
			return (Collection<?>) data;
		}
		return data instanceof ISelection || data == null ? Collections.emptyList() : Collections.singletonList(data);
	}
}
