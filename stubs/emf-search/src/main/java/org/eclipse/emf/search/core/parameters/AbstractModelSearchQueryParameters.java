/* Stand-in for org.eclipse.emf.search.core.parameters.AbstractModelSearchQueryParameters: the parameters held as set. */
package org.eclipse.emf.search.core.parameters;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.eval.IModelSearchQueryEvaluator;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;

public abstract class AbstractModelSearchQueryParameters implements IModelSearchQueryParameters {

	private IModelSearchQueryEvaluator<IModelSearchQuery, ?> evaluator;
	private List<?> participants = List.of();
	private IModelSearchScope<Object, Resource> scope;
	private ModelSearchQueryTextualExpressionEnum kind;

	@Override
	public IModelSearchQueryEvaluator<IModelSearchQuery, ?> getEvaluator() {
		return evaluator;
	}

	@Override
	public void setEvaluator(IModelSearchQueryEvaluator<IModelSearchQuery, ?> evaluator) {
		this.evaluator = evaluator;
	}

	@Override
	public List<?> getParticipantElements() {
		return participants;
	}

	@Override
	public void setParticipantElements(List<? extends Object> participants) {
		this.participants = participants;
	}

	@Override
	public List<EStructuralFeature> getEStructuralFeatures() {
		List<EStructuralFeature> features = new ArrayList<>();
		for (Object participant : participants) {
			if (participant instanceof EClass eClass) {
				features.addAll(eClass.getEAllStructuralFeatures());
			} else if (participant instanceof EStructuralFeature feature) {
				features.add(feature);
			}
		}
		return features;
	}

	@Override
	public IModelSearchScope<Object, Resource> getScope() {
		return scope;
	}

	@Override
	public void setScope(IModelSearchScope<Object, Resource> scope) {
		this.scope = scope;
	}

	@Override
	public ModelSearchQueryTextualExpressionEnum getKind() {
		return kind;
	}

	@Override
	public void setKind(ModelSearchQueryTextualExpressionEnum kind) {
		this.kind = kind;
	}
}
