/* Stand-in for org.eclipse.emf.search.core.factories.IModelSearchQueryParametersFactory: an engine's query parameters. */
package org.eclipse.emf.search.core.factories;

import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;

public interface IModelSearchQueryParametersFactory {

	IModelSearchQueryParameters createSearchQueryParameters();
}
