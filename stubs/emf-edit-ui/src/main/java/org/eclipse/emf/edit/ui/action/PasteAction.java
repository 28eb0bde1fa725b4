/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): pastes the
 * editing domain's clipboard into the one selected object (PasteFromClipboardCommand).
 */
package org.eclipse.emf.edit.ui.action;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.PasteFromClipboardCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class PasteAction extends CommandActionHandler {

	public PasteAction(EditingDomain domain) {
		super(domain, "&Paste");
	}

	@Override
	protected Command createCommand(Collection<?> selection) {
		return selection.size() == 1 ? PasteFromClipboardCommand.create(domain, selection.iterator().next(), null) : null;
	}
}
