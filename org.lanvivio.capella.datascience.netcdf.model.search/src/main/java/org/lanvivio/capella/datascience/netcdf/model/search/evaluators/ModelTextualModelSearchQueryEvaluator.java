package org.lanvivio.capella.datascience.netcdf.model.search.evaluators;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.ecore.engine.EcoreModelSearchQuery;
import org.eclipse.emf.search.ecore.evaluators.EcoreTextualModelSearchQueryEvaluator;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionMatchingHelper;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage;
import org.lanvivio.capella.datascience.netcdf.model.search.l10n.Messages;
import org.lanvivio.capella.datascience.netcdf.model.search.util.TextualFeaturesUtils;

/**
 * A simple textual evaluator for Thredds Models
 *
 * <pre>
 * EXPLICITELY here, Q is used as IModelSearchQuery to ensure continuity and consistency
 * * during the process of evaluation.
 * </pre>
 * 
 * @param <Q>
 *          {@link IModelSearchQuery} type
 * @param <T>
 *          parametrized type of element to be visited
 */
public final class ModelTextualModelSearchQueryEvaluator<Q extends IModelSearchQuery, T> extends EcoreTextualModelSearchQueryEvaluator<Q, T> {

	// utilitary for logging pupose
	static Logger logger = Logger.getLogger(ModelTextualModelSearchQueryEvaluator.class);

	/**
	 * list of valid EPackages, for getting concrete namespaces URIs as entry
	 * points for introspection
	 */
	private List<String> validNsURIs = List.of(
			threddsPackage.eNS_URI,
			ServicesPackage.eNS_URI,
			NetCDFPackage.eNS_URI);
	
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.emf.search.ecore.evaluators.EcoreTextualModelSearchQueryEvaluator
	 * #eval(IModelSearchQuery, Object, boolean, IProgressMonitor)
	 */
	@Override
	public List<?> eval(Q query, T target, boolean selectWizardPage, IProgressMonitor progressMonitor) {
		// result list holder
		List<Object> results = new ArrayList<>();
		// by level lookahead in model fragments
		if (target instanceof Resource) {
			//log
			logger.info("process " + ((Resource) target).getURI());
			// Ensure the query Class
			if (query instanceof EcoreModelSearchQuery) {
				// ROOT and beyond points are handled
				for (final Object genericElem : query.getValidParticipantMetaElements()) {
					// progress monitor : cancellation check point
					if (progressMonitor != null && progressMonitor.isCanceled()) {
						// On cancellation, the matches found so far are returned rather than
						// discarded.
						return results;
					} else {
						// All in one place : only EObject instances will be evaluated
						if (genericElem instanceof EObject) {
							EObject eObj = (EObject) genericElem;
							Resource r = eObj.eResource();
							// Elements with no resource fail the instanceof test. Only elements
							// from the resource under evaluation are processed, so participants
							// from other loaded resources are ignored.
							if (r instanceof Resource && r.equals(target)) {
								processVisitedElement(eObj, results, query, target, selectWizardPage);
							}
						}
					}
				}
			}
		}
		// An empty list is returned when the target is not a Resource or the query is not an
		// EcoreModelSearchQuery.
		return results;
	}

	/**
	 * Computes the expression to match from the query
	 *
	 * @param query
	 *          searched query
	 * @param kind
	 *          kind of query
	 * @return String result from query expression
	 */
	private String computeExpression(Q query, ModelSearchQueryTextualExpressionEnum kind) {
		// ... with order aliases
		String expression = query.getQueryExpression();
		// an empty normal text expression matches everything
		expression = "".equals(expression) && kind == ModelSearchQueryTextualExpressionEnum.NORMAL_TEXT ? "*" : expression;
		// Only normal text widens an empty expression to "*". An empty case-sensitive or regular
		// expression is passed on unchanged.
		return expression;
	}

	/**
	 * Resolves text from searched object
	 *
	 * @param eObj
	 *          container
	 * @param eTypedElem
	 *          feature of interest
	 * @return String result of textual context of EStructuralFeature
	 */
	private String resolveText(EObject eObj, ETypedElement eTypedElem) {
		return TextualFeaturesUtils.instance().getTextFromETypedElement(eObj, eTypedElem);
	}

	/**
	 * This method computes the matching results against the query expressions
	 *
	 * @param valuation
	 *          text to match, may be null
	 * @param expression
	 *          query expression
	 * @param kind
	 *          kind of query
	 * @return true if the valuation matches the expression
	 */
	private boolean matchExpression(String valuation, String expression, ModelSearchQueryTextualExpressionEnum kind) {
		// A null text never matches, so the matching helper is never called with a null valuation.
		if (valuation != null && ModelSearchQueryTextualExpressionMatchingHelper.getInstance().lookAt(valuation, expression, kind)) {
			// it's a match !!!!!
			return true;
		}
		return false;
	}

	/**
	 * All process stuff factorized into evaluator
	 *
	 * @param eObj
	 *          source element
	 * @param results
	 *          buffer of results
	 * @param query
	 *          search query
	 * @param target
	 *          search target resource
	 * @param selectWizardPage 
	 *          notification flag passed on to the query
	 */
	private void processVisitedElement(EObject eObj, List<Object> results, Q query, T target, boolean selectWizardPage) {
		// reflective processing
		if (TextualFeaturesUtils.instance().getTextFromEStructuralFeatureIfAny(eObj) != null) {
			// EBJECT TYPE TO SEARCHED FEATURE TYPE CONSISTENCE CHECKING
			// for each searched element
			List<EStructuralFeature> listOfSearchedTargetElements = TextualFeaturesUtils
					.instance().getEStructuralFeaturesFromQueryAndEObject(eObj, query);
			// Elements with no textual feature were already skipped above. Each feature is matched
			// on its own, so one element can yield one result per matching feature.
			for (ETypedElement usefulFeature : listOfSearchedTargetElements) {
				// EXPRESSION
				ModelSearchQueryTextualExpressionEnum kind = ((EcoreModelSearchQuery) query).getKind();
				// A failure on one feature is logged and skipped, and the remaining features are
				// still evaluated.
				try {
          String valuation =
              resolveText(eObj, usefulFeature); // actual model
                                                // search
          String expression = computeExpression(query, kind);
          // compute result and collect matching results
          if (matchExpression(valuation, expression, kind)) { 
            // The query builds the result occurrence; this evaluator only collects what it
            // returns.
            results.add(query
                .processSearchResultOccurence(target, eObj, usefulFeature,
                    valuation, selectWizardPage)); 
          }
        } catch (Exception e) {
          logger.error("evaluation failed for feature " + usefulFeature.getName(), e);
        }
			}
		}
	}

  /*
   * (non-Javadoc)
   * @see org.eclipse.emf.search.core.eval.IModelSearchQueryEvaluator#getLabel()
   */
  public String getLabel() {
    return Messages
        .getString(
            "ModelTextualModelSearchQueryEvaluator.Label");
  }
}
