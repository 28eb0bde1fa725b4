/* Stand-in for org.eclipse.emf.search.ecore.engine.EcoreModelSearchQuery: a search of text in Ecore models. */
package org.eclipse.emf.search.ecore.engine;

import org.eclipse.emf.search.core.engine.AbstractModelSearchQuery;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;

public abstract class EcoreModelSearchQuery extends AbstractModelSearchQuery {

	protected EcoreModelSearchQuery(String queryExpression, IModelSearchQueryParameters parameters) {
		super(queryExpression, parameters);
	}

	/** How the expression is read: the parameters' kind, normal text when none is set. */
	public ModelSearchQueryTextualExpressionEnum getKind() {
		ModelSearchQueryTextualExpressionEnum kind = getModelSearchParameters().getKind();
		return kind == null ? ModelSearchQueryTextualExpressionEnum.NORMAL_TEXT : kind;
	}
}
