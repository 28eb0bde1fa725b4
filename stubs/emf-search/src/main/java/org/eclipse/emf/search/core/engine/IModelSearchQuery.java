/*
 * Stand-in for org.eclipse.emf.search.core.engine.IModelSearchQuery (the model search framework is not
 * served by any registry): a search of a text expression in the model resources of a scope, run by the
 * Search view or directly with run(IProgressMonitor); its matches are in getModelSearchResult().
 */
package org.eclipse.emf.search.core.engine;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;
import org.eclipse.emf.search.core.results.IModelSearchResult;
import org.eclipse.search.ui.ISearchQuery;

public interface IModelSearchQuery extends ISearchQuery {

	String getQueryExpression();

	IModelSearchQueryParameters getModelSearchParameters();

	/** The elements of the model being searched that the evaluator visits. */
	List<?> getValidParticipantMetaElements();

	/**
	 * Adds a match (the element's feature holds the value) in the target resource to the result and
	 * returns it; with notify the result's listeners (the Search view) hear of it at once.
	 */
	Object processSearchResultOccurence(Object target, EObject element, ETypedElement feature, String value, boolean notify);

	IModelSearchResult getModelSearchResult();
}
