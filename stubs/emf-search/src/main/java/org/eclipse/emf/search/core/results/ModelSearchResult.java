/* Part of the model search stand-in: the result of a query, telling its listeners (the Search view) of each match. */
package org.eclipse.emf.search.core.results;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.search.core.engine.AbstractModelSearchQuery;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.SearchResultEvent;

public class ModelSearchResult implements IModelSearchResult {

	private final AbstractModelSearchQuery query;
	private final List<ModelSearchResultOccurence> occurences = new CopyOnWriteArrayList<>();
	private final ListenerList<ISearchResultListener> listeners = new ListenerList<>();

	public ModelSearchResult(AbstractModelSearchQuery query) {
		this.query = query;
	}

	public ModelSearchResultOccurence add(ModelSearchResultOccurence occurence, boolean notify) {
		occurences.add(occurence);
		if (notify) {
			changed();
		}
		return occurence;
	}

	public void clear() {
		occurences.clear();
		changed();
	}

	private void changed() {
		SearchResultEvent event = new SearchResultEvent(this) {
			private static final long serialVersionUID = 1L;
		};
		for (ISearchResultListener listener : listeners) {
			listener.searchResultChanged(event);
		}
	}

	@Override
	public List<ModelSearchResultOccurence> getOccurences() {
		return occurences;
	}

	@Override
	public void addListener(ISearchResultListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ISearchResultListener listener) {
		listeners.remove(listener);
	}

	@Override
	public String getLabel() {
		return query.getLabel() + " - " + occurences.size() + (occurences.size() == 1 ? " match" : " matches"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getTooltip() {
		return getLabel();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		URL url = FileLocator.find(Platform.getBundle(query.getBundleSymbolicName()), new Path(query.getResultImagePath()));
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	@Override
	public ISearchQuery getQuery() {
		return query;
	}
}
