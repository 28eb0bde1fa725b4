/*
 * Stand-in for org.eclipse.emf.edit.ui.provider.UnwrappingSelectionProvider (that bundle is not on
 * Maven Central): hands on the selection of another provider (a viewer) with the wrappers of its items
 * (feature map entries, delegating wrappers) taken off, so that its listeners see the model objects.
 */
package org.eclipse.emf.edit.ui.provider;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class UnwrappingSelectionProvider implements ISelectionProvider {

	protected ISelection selection;

	protected final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();

	public UnwrappingSelectionProvider(ISelectionProvider selectionProvider) {
		selectionProvider.addSelectionChangedListener(event -> setSelection(event.getSelection()));
		setSelection(selectionProvider.getSelection());
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public ISelection getSelection() {
		return selection;
	}

	/** Keeps the selection, unwrapped, and tells the listeners. */
	@Override
	public void setSelection(ISelection selection) {
		this.selection = selection instanceof IStructuredSelection structured
				? new StructuredSelection(structured.toList().stream().map(AdapterFactoryEditingDomain::unwrap).toArray())
				: selection;
		SelectionChangedEvent event = new SelectionChangedEvent(this, this.selection);
		listeners.forEach(listener -> listener.selectionChanged(event));
	}
}
