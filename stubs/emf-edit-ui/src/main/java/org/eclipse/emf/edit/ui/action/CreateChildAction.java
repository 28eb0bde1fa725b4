/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): adds a new child,
 * described by one of the editing domain's new child descriptors, to the one selected object
 * (CreateChildCommand). The action's text, tool tip and image are the command's.
 */
package org.eclipse.emf.edit.ui.action;

import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.command.CommandActionDelegate;
import org.eclipse.emf.edit.command.CreateChildCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.ui.provider.ItemImages;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;

public class CreateChildAction extends Action {

	protected final EditingDomain editingDomain;

	protected final Command command;

	public CreateChildAction(EditingDomain editingDomain, ISelection selection, Object descriptor) {
		this.editingDomain = editingDomain;
		List<?> selected = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toList()
				: Collections.emptyList();
		Object owner = selected.size() == 1 ? owner(selected.get(0)) : null;
		command = owner == null ? UnexecutableCommand.INSTANCE : CreateChildCommand.create(editingDomain, owner, descriptor, selected);
		if (command instanceof CommandActionDelegate) {
			CommandActionDelegate delegate = (CommandActionDelegate) command;
			setText(delegate.getText());
			setToolTipText(delegate.getToolTipText());
			Image image = ItemImages.toImage(delegate.getImage());
			if (image != null) {
				setImageDescriptor(ImageDescriptor.createFromImage(image));
			}
		}
		setEnabled(command.canExecute());
	}

	/** The object that gets the new child: the selected object itself. */
	Object owner(Object selected) {
		return selected;
	}

	@Override
	public void run() {
		editingDomain.getCommandStack().execute(command);
	}
}
