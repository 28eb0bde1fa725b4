package org.lanvivio.capella.datascience.netcdf.model.search.helper.builder;

import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;

/**
 * Builds textual model search queries: the parameters first, then the query of the pattern with them.
 */
public abstract class AbstractTextualModelSearchQueryBuilderHelper {

	public abstract IModelSearchQueryParameters createParameters(IModelSearchScope<Object, Resource> scope,
			List<? extends Object> participants, ModelSearchQueryTextualExpressionEnum textualExpression);

	public abstract IModelSearchQuery createQuery(String expression, IModelSearchQueryParameters parameters);

	/**
	 * A query of the pattern over every metaclass of the metamodel.
	 */
	public abstract IModelSearchQuery buildGlobalTextualModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope,
			String metamodelURI);

	public abstract IModelSearchQuery buildGlobalRegexModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope,
			String metamodelURI);

	public abstract IModelSearchQuery buildGlobalCaseSensitiveModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope,
			String metamodelURI);

	/**
	 * A query of the pattern, read as the kind says, in the elements of the participants (metaclasses of
	 * the metamodel nsURI) within the scope.
	 */
	public IModelSearchQuery buildTextualModelSearchQuery(String pattern, List<? extends Object> participants,
			ModelSearchQueryTextualExpressionEnum kind, IModelSearchScope<Object, Resource> scope, String nsURI) {
		return createQuery(pattern, createParameters(scope, participants, kind));
	}

	/**
	 * The parameters read the pattern as the kind says.
	 */
	public void initTextualQueryParametersFromPatternKind(IModelSearchQueryParameters parameters,
			ModelSearchQueryTextualExpressionEnum kind) {
		parameters.setKind(kind);
	}
}
