/* Stand-in for org.eclipse.emf.search.core.factories.IModelSearchQueryFactory: an engine's queries. */
package org.eclipse.emf.search.core.factories;

import org.eclipse.emf.search.core.engine.AbstractModelSearchQuery;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;

public interface IModelSearchQueryFactory {

	AbstractModelSearchQuery createModelSearchQuery(String expression, IModelSearchQueryParameters parameters);
}
