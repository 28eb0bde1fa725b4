/*
 * Stand-in for org.eclipse.emf.search.core.engine.AbstractModelSearchQuery: runs search(resource, ...)
 * on every resource of the parameters' scope and collects the matches in one result.
 */
package org.eclipse.emf.search.core.engine;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.eval.IModelSearchQueryEvaluator;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;
import org.eclipse.emf.search.core.results.IModelSearchResult;
import org.eclipse.emf.search.core.results.ModelSearchResult;
import org.eclipse.emf.search.core.results.ModelSearchResultOccurence;
import org.eclipse.search.ui.ISearchResult;

public abstract class AbstractModelSearchQuery implements IModelSearchQuery {

	private final String queryExpression;
	private final IModelSearchQueryParameters parameters;
	private final ModelSearchResult result = new ModelSearchResult(this);

	/** The participants of the parameters: metaclasses, or features of them. */
	protected List<?> participantElements;

	/** Set by search(...) before the evaluator runs: the elements of the current model to evaluate. */
	protected List<EObject> validParticipantMetaElements = List.of();

	protected IModelSearchQueryEvaluator<IModelSearchQuery, ?> evaluator;

	protected AbstractModelSearchQuery(String queryExpression, IModelSearchQueryParameters parameters) {
		this.queryExpression = queryExpression;
		this.parameters = parameters;
		this.participantElements = parameters.getParticipantElements();
	}

	/** Searches one model resource of the scope; notify passes each match on to the result's listeners. */
	public abstract IStatus search(Object modelResource, boolean notify);

	public abstract IStatus search(Object modelResource, boolean notify, IProgressMonitor monitor);

	public abstract IModelSearchQueryEvaluator<IModelSearchQuery, ?> getEvaluator();

	/** The name of the kind of search, at the head of the label. */
	public abstract String getName();

	public abstract String getQueryImagePath();

	/** The result's icon, a path in the bundle of {@link #getBundleSymbolicName()}. */
	public abstract String getResultImagePath();

	public abstract String getBundleSymbolicName();

	/** Searches each resource of the scope in turn, into an emptied result. */
	@Override
	public IStatus run(IProgressMonitor monitor) {
		result.clear();
		List<Resource> resources = parameters.getScope().getParticipants();
		monitor.beginTask(getLabel(), resources.size());
		for (Resource resource : resources) {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			search(resource, true, monitor);
			monitor.worked(1);
		}
		monitor.done();
		return Status.OK_STATUS;
	}

	@Override
	public Object processSearchResultOccurence(Object target, EObject element, ETypedElement feature, String value, boolean notify) {
		return result.add(new ModelSearchResultOccurence((Resource) target, element, feature, value), notify);
	}

	@Override
	public String getQueryExpression() {
		return queryExpression;
	}

	@Override
	public IModelSearchQueryParameters getModelSearchParameters() {
		return parameters;
	}

	@Override
	public List<?> getValidParticipantMetaElements() {
		return validParticipantMetaElements;
	}

	@Override
	public String getLabel() {
		return getName() + " '" + queryExpression + "'"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The resources are read once: a search again is a new query. */
	@Override
	public boolean canRerun() {
		return false;
	}

	@Override
	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public ISearchResult getSearchResult() {
		return result;
	}

	@Override
	public IModelSearchResult getModelSearchResult() {
		return result;
	}
}
