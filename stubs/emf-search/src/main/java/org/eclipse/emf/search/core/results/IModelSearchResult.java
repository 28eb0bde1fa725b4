/* Stand-in for org.eclipse.emf.search.core.results.IModelSearchResult: the matches of a model search, shown in the Search view. */
package org.eclipse.emf.search.core.results;

import java.util.List;

import org.eclipse.search.ui.ISearchResult;

public interface IModelSearchResult extends ISearchResult {

	/** The matches, in the order they were found. */
	List<ModelSearchResultOccurence> getOccurences();
}
