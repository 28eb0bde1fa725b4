/* Stand-in for org.eclipse.emf.search.ecore.evaluators.EcoreTextualModelSearchQueryEvaluator: the base of textual evaluators of Ecore models. */
package org.eclipse.emf.search.ecore.evaluators;

import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.eval.IModelSearchQueryEvaluator;

public abstract class EcoreTextualModelSearchQueryEvaluator<Q extends IModelSearchQuery, T> implements IModelSearchQueryEvaluator<Q, T> {
}
