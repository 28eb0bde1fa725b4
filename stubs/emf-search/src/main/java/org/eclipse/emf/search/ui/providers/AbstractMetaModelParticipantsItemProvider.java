/* Stand-in for org.eclipse.emf.search.ui.providers.AbstractMetaModelParticipantsItemProvider: the tree of participants a search page offers. */
package org.eclipse.emf.search.ui.providers;

import org.eclipse.jface.viewers.ITreeContentProvider;

public abstract class AbstractMetaModelParticipantsItemProvider implements ITreeContentProvider {

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}
}
