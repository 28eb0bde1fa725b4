/* Stand-in for org.eclipse.emf.search.ecore.helper.launcher.EcoreModelSearchQueryLauncherHelper: builds queries for programs that search. */
package org.eclipse.emf.search.ecore.helper.launcher;

import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.engine.ModelSearchEngine;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;

public class EcoreModelSearchQueryLauncherHelper {

	/** A query of the engine registered for the metamodel nsURI; see {@link ModelSearchEngine#createQuery}. */
	public IModelSearchQuery buildTextualModelSearchQuery(String pattern, List<? extends Object> participants,
			ModelSearchQueryTextualExpressionEnum kind, IModelSearchScope<Object, Resource> scope, String nsURI) {
		ModelSearchEngine engine = ModelSearchEngine.getEngine("nsURI", nsURI); //$NON-NLS-1$
		if (engine == null) {
			throw new IllegalArgumentException("no model search engine is registered for " + nsURI); //$NON-NLS-1$
		}
		return engine.createQuery(pattern, participants, kind, scope);
	}
}
