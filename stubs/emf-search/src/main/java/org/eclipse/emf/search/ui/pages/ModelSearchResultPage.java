/*
 * Part of the model search stand-in: the Search view's page of a model search result, a tree of the
 * files and their matches (labelled by the engine's adapter factory); opening a match shows it in the
 * editor of its file through the engine's editor selection handler.
 */
package org.eclipse.emf.search.ui.pages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.results.IModelSearchResult;
import org.eclipse.emf.search.core.results.ModelSearchResultOccurence;
import org.eclipse.emf.search.ui.handlers.AbstractModelElementEditorSelectionHandler;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.part.Page;

public class ModelSearchResultPage extends Page implements ISearchResultPage, ISearchResultListener {

	private String id;
	private ISearchResultViewPart view;
	private TreeViewer viewer;
	private IModelSearchResult result;
	private IConfigurationElement tab;
	private AdapterFactoryLabelProvider labels = new AdapterFactoryLabelProvider(null);

	@Override
	public void createControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return result.getOccurences().stream().map(ModelSearchResultOccurence::resource).distinct().toArray();
			}

			@Override
			public Object[] getChildren(Object parent) {
				return result.getOccurences().stream().filter(o -> o.resource() == parent).toArray();
			}

			@Override
			public Object getParent(Object element) {
				return element instanceof ModelSearchResultOccurence occurence ? occurence.resource() : null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return element instanceof Resource;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof ModelSearchResultOccurence o) {
					String feature = o.feature() == null ? "" : o.feature().getName(); //$NON-NLS-1$
					return labels.getText(o.element()) + " - " + feature + ": " + o.value(); //$NON-NLS-1$ //$NON-NLS-2$
				}
				Resource resource = (Resource) element;
				return resource.getURI().lastSegment() + " - " + resource.getURI().trimSegments(1).toFileString(); //$NON-NLS-1$
			}

			@Override
			public Image getImage(Object element) {
				return element instanceof ModelSearchResultOccurence o ? labels.getImage(o.element()) : null;
			}
		});
		viewer.addOpenListener(event -> {
			for (Object selected : ((IStructuredSelection) event.getSelection()).toList()) {
				if (selected instanceof ModelSearchResultOccurence o && tab != null) {
					reveal(o);
				}
			}
		});
	}

	private void reveal(ModelSearchResultOccurence occurence) {
		try {
			((AbstractModelElementEditorSelectionHandler) tab.createExecutableExtension("editorSelectionHandler")) //$NON-NLS-1$
					.openEditorWithSelection(getSite().getPage(), occurence.element());
		} catch (CoreException e) {
			view.getViewSite().getActionBars().getStatusLineManager().setErrorMessage(e.getMessage());
		}
	}

	@Override
	public void setInput(ISearchResult search, Object uiState) {
		if (result != null) {
			result.removeListener(this);
		}
		result = (IModelSearchResult) search;
		tab = null;
		if (result != null) {
			result.addListener(this);
			tab = AbstractModelSearchPage.getParticipantTab(((IModelSearchQuery) result.getQuery()).getModelSearchParameters().getModelSearchEngineID());
			try {
				labels = new AdapterFactoryLabelProvider(tab == null ? null : (AdapterFactory) tab.createExecutableExtension("adapterFactory")); //$NON-NLS-1$
			} catch (CoreException e) {
				labels = new AdapterFactoryLabelProvider(null);
			}
		}
		viewer.setInput(result);
		viewer.expandAll();
	}

	@Override
	public void searchResultChanged(SearchResultEvent event) {
		viewer.getControl().getDisplay().asyncExec(() -> {
			if (!viewer.getControl().isDisposed()) {
				viewer.refresh();
				viewer.expandAll();
				view.updateLabel();
			}
		});
	}

	@Override
	public Control getControl() {
		return viewer.getControl();
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public Object getUIState() {
		return null;
	}

	@Override
	public void setViewPart(ISearchResultViewPart part) {
		view = part;
	}

	@Override
	public void restoreState(IMemento memento) {
		// nothing kept between sessions
	}

	@Override
	public void saveState(IMemento memento) {
		// nothing kept between sessions
	}

	@Override
	public void setID(String id) {
		this.id = id;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getLabel() {
		return result == null ? "" : result.getLabel(); //$NON-NLS-1$
	}
}
