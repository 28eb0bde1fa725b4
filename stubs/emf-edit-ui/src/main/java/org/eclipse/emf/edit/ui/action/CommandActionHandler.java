/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): an action that
 * follows a viewer's selection, makes the editing domain's command for the selected objects and is
 * enabled while that command can run; running it puts the command on the domain's command stack.
 * The base of the cut, copy and paste actions.
 */
package org.eclipse.emf.edit.ui.action;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public abstract class CommandActionHandler extends BaseSelectionListenerAction {

	protected final EditingDomain domain;

	protected Command command;

	protected CommandActionHandler(EditingDomain domain, String label) {
		super(label);
		this.domain = domain;
	}

	/** The command for the selected objects. */
	protected abstract Command createCommand(Collection<?> selection);

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		command = domain == null ? null : createCommand(selection.toList());
		return command != null && command.canExecute();
	}

	@Override
	public void run() {
		if (command != null && command.canExecute()) {
			domain.getCommandStack().execute(command);
			command = null;
		}
	}
}
