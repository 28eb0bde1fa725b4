/*
 * Supplies the search framework with query objects: a lazily created shared factory turns an
 * expression and its parameters into a ModelSearchQuery, and the builder helper in this document
 * fetches it through getInstance.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.factories;

import org.eclipse.emf.search.core.engine.AbstractModelSearchQuery;
import org.eclipse.emf.search.core.factories.IModelSearchQueryFactory;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;
import org.lanvivio.capella.datascience.netcdf.model.search.engine.ModelSearchQuery;

/** 
* A factory of ModelSearchQuery <br>
*/
public class ModelSearchQueryFactory implements IModelSearchQueryFactory {

	/**
	 * Created on the first getInstance call and reused for every later call.
	 */
	private static ModelSearchQueryFactory instance;

	public static ModelSearchQueryFactory getInstance() {
		return (instance == null) ? (instance = new ModelSearchQueryFactory()) : instance;
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.emf.search.core.factories.IModelSearchQueryFactory#createModelSearchQuery(java.lang.String, org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters)
	 */
	@Override
	public AbstractModelSearchQuery createModelSearchQuery(String expression,
			IModelSearchQueryParameters parameters) {
		// Each call yields a fresh query bound to the given expression and parameters; nothing is
		// cached between calls.
		return new ModelSearchQuery(expression,parameters);
	}

}
