/*
 * Produces query parameter objects whose only custom trait is the engine identifier they report;
 * the builder helper takes one from the shared instance and then fills in evaluator, participants
 * and scope itself.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.factories;

import org.eclipse.emf.search.core.factories.IModelSearchQueryParametersFactory;
import org.eclipse.emf.search.core.parameters.AbstractModelSearchQueryParameters;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;

/** 
* A factory of ModelSearchQueryParameters<br>
*/
public class ModelSearchQueryParametersFactory implements IModelSearchQueryParametersFactory {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ModelSearchQueryParametersFactory instance;
	
	public static ModelSearchQueryParametersFactory getInstance(){
		return (instance == null) ? (instance = new ModelSearchQueryParametersFactory()) : instance;
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.emf.search.core.factories.IModelSearchQueryParametersFactory#createSearchQueryParameters()
	 */
	public IModelSearchQueryParameters createSearchQueryParameters() {
		// Returns a new, unfilled parameter object on every call, so two queries never share one
		// set of settings.
		return new ModelSearchQueryParameters();
	}
	
	
	/**
	 * Only the engine identifier is customized here; all other parameter behaviour comes from the
	 * abstract base class.
	 */
	protected final class ModelSearchQueryParameters extends AbstractModelSearchQueryParameters {

		public String getModelSearchEngineID() {
			return "search.ThreddsSearchEngine";
		}

	}
	

}
