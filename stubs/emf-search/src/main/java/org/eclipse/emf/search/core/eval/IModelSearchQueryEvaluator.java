/*
 * Stand-in for org.eclipse.emf.search.core.eval.IModelSearchQueryEvaluator: evaluates a query on one
 * target (a model resource), handing each match to the query.
 */
package org.eclipse.emf.search.core.eval;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;

public interface IModelSearchQueryEvaluator<Q extends IModelSearchQuery, T> {

	/** The matches found in the target; notify is passed on to the query with each match. */
	List<?> eval(Q query, T target, boolean notify, IProgressMonitor monitor);
}
