/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): copies the
 * selected objects to the editing domain's clipboard (CopyToClipboardCommand).
 */
package org.eclipse.emf.edit.ui.action;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CopyToClipboardCommand;
import org.eclipse.emf.edit.domain.EditingDomain;

public class CopyAction extends CommandActionHandler {

	public CopyAction(EditingDomain domain) {
		super(domain, "&Copy");
	}

	@Override
	protected Command createCommand(Collection<?> selection) {
		return CopyToClipboardCommand.create(domain, selection);
	}
}
