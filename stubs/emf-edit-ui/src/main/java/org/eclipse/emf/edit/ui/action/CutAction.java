/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): cuts the selected
 * objects to the editing domain's clipboard (CutToClipboardCommand).
 */
package org.eclipse.emf.edit.ui.action;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CutToClipboardCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class CutAction extends CommandActionHandler {

	public CutAction(EditingDomain domain) {
		super(domain, "Cu&t");
	}

	@Override
	protected Command createCommand(Collection<?> selection) {
		return CutToClipboardCommand.create(domain, selection);
	}
}
