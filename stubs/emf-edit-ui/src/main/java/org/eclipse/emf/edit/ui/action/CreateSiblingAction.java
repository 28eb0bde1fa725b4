/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): adds a new
 * sibling of the one selected object, described by one of the editing domain's new child descriptors
 * for that sibling, to the selected object's parent (CreateChildCommand).
 */
package org.eclipse.emf.edit.ui.action;

import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.viewers.ISelection;

public class CreateSiblingAction extends CreateChildAction {

	public CreateSiblingAction(EditingDomain editingDomain, ISelection selection, Object descriptor) {
		super(editingDomain, selection, descriptor);
	}

	/** The selected object's parent. */
	@Override
	Object owner(Object selected) {
		return editingDomain.getParent(selected);
	}
}
