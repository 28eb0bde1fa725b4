/*
 * Stand-in for org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters: what a query
 * searches (participants, scope, kind of text expression), with which evaluator, for which engine.
 */
package org.eclipse.emf.search.core.parameters;

import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.eval.IModelSearchQueryEvaluator;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;

public interface IModelSearchQueryParameters {

	String getModelSearchEngineID();

	/** The evaluator set, or null: the query then uses its own. */
	IModelSearchQueryEvaluator<IModelSearchQuery, ?> getEvaluator();

	void setEvaluator(IModelSearchQueryEvaluator<IModelSearchQuery, ?> evaluator);

	/** The metaclasses (and features of them) whose instances are searched. */
	List<?> getParticipantElements();

	void setParticipantElements(List<? extends Object> participants);

	/** The features searched: those of the participant metaclasses and the participant features. */
	List<EStructuralFeature> getEStructuralFeatures();

	IModelSearchScope<Object, Resource> getScope();

	void setScope(IModelSearchScope<Object, Resource> scope);

	ModelSearchQueryTextualExpressionEnum getKind();

	void setKind(ModelSearchQueryTextualExpressionEnum kind);
}
