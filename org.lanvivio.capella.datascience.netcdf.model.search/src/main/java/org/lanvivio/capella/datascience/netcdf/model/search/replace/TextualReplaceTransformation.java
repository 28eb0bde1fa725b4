/*
 * Rewrites the text of an EObject's textual features where they match a search query. perform asks
 * TextualFeaturesUtils for the features relevant to the element and query, keeps those listed as
 * participant textual features, tests each current value against the query expression and writes
 * the valuation back. Plain and case-sensitive modes replace the whole value, while
 * regular-expression mode substitutes the first match. getResult reads the element's text back
 * afterwards, and any failure during perform comes back as an error status rather than an
 * exception.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.replace;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.internal.replace.provisional.AbstractModelSearchTransformation;
import org.eclipse.emf.search.ecore.engine.EcoreModelSearchQuery;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionMatchingHelper;
import org.lanvivio.capella.datascience.netcdf.model.search.engine.ModelSearchQuery;
import org.lanvivio.capella.datascience.netcdf.model.search.util.TextualFeaturesUtils;

/**
* <p>
* This helper class is in charge of replacing a text expression by another
* text expression on the textual features of a model element.
* </p>
*/
public class TextualReplaceTransformation extends AbstractModelSearchTransformation<EObject, IModelSearchQuery, String, String>{

	
	public TextualReplaceTransformation(EObject element,
			IModelSearchQuery query, String valuation) {
		super(element, query, valuation);
	}

	public boolean isValid() {
		// True for any non-null EObject; a null modified element fails the instanceof test and
		// counts as invalid.
		return (this.getModifiedElement() instanceof EObject);
	}

	private String resolveText(EObject eObj, ETypedElement eTypedElem) {
		return TextualFeaturesUtils.instance().getTextFromETypedElement(eObj, eTypedElem);
	}
	
	/**
	 * A null text never matches; otherwise lookAt decides according to the given kind.
	 */
	private boolean matchExpression(String valuation, String expression, ModelSearchQueryTextualExpressionEnum kind) {
		if ((valuation == null) || (!ModelSearchQueryTextualExpressionMatchingHelper.getInstance().lookAt(valuation, expression, kind)) ) {
			return false;
		}
		return true;
	}
	
	/**
	 * Restricts replacement to the typed elements that TextualFeaturesUtils reports as textual
	 * participants.
	 */
	private boolean isAValidAttribute(ETypedElement eTypedElem) {
		return TextualFeaturesUtils.instance().getParticipantTextualTypedElement().contains(eTypedElem);
	}
	/**
	 * An empty plain-text expression is widened to "*": for example "" with NORMAL_TEXT becomes
	 * "*", while "" with REGULAR_EXPRESSION stays empty.
	 */
	private String computeExpression(ModelSearchQuery query, ModelSearchQueryTextualExpressionEnum kind) {
		String expression=query.getQueryExpression();
		if ("".equals(expression) && kind == ModelSearchQueryTextualExpressionEnum.NORMAL_TEXT)
			expression = "*";
		return expression;
	}

	
	public IStatus perform() {
		try {
			// Queries of any other type leave the element untouched and still end with an OK
			// status.
			if (this.getQuery() instanceof ModelSearchQuery) {

				final ModelSearchQuery query = (ModelSearchQuery) this.getQuery();
				// The raw expression, without the empty-to-"*" widening, is what the replacement
				// step matches against and compiles.
				String expr=query.getQueryExpression();

				List<EStructuralFeature> eligibleFeatures = TextualFeaturesUtils.instance().getEStructuralFeaturesFromQueryAndEObject((EObject) this.getModifiedElement(), query);

				// For each structural feature ...
				for (ETypedElement eTypedElem : eligibleFeatures) {

					if (isAValidAttribute(eTypedElem)) {
						// Look the participant name to see if we have match
						final ModelSearchQueryTextualExpressionEnum kind = ((EcoreModelSearchQuery) query).getKind();
						final String valuation = resolveText((EObject) this.getModifiedElement(), eTypedElem);
						String expression=computeExpression(query, kind);	

						// This first test uses the widened expression; the text is then read again
						// and re-tested with the raw expression and the query's own kind before
						// anything is written.
						if (matchExpression(valuation, expression, kind)) {																						
							String curValue = TextualFeaturesUtils.instance().getTextFromETypedElement((EObject) this.getModifiedElement(), eTypedElem);
							// we have a match lets replace it now
							if ((curValue!=null)&&ModelSearchQueryTextualExpressionMatchingHelper.getInstance().lookAt(curValue, expr, query.getKind())){
								switch (query.getKind()) {
								// In both these modes the entire feature text is overwritten with
								// the valuation, not only the part that matched.
								case CASE_SENSITIVE:
								case NORMAL_TEXT: {
									TextualFeaturesUtils.instance().setTextForETypedElement((EObject) this.getModifiedElement(), eTypedElem, (String) this.getValuation());
									break;
								}
								case REGULAR_EXPRESSION: {
									// Only the first match is substituted, and the valuation is a
									// Java replacement string, so $1 refers to a capture group;
									// for example pattern a(\d) on "a1a2" with valuation "b$1"
									// gives "b1a2".
									final Pattern pattern = Pattern.compile(expr);
									final String newValue = pattern.matcher(curValue).replaceFirst((String) this.getValuation());
									TextualFeaturesUtils.instance().setTextForETypedElement((EObject) this.getModifiedElement(), eTypedElem, newValue);
									break;
								}
								// Any other kind leaves the feature unchanged.
								default:
									break;
								}
							}
						}
					}
				}
			}	

		} catch (Throwable e) {
			// Any Throwable ends the transformation with an error status carrying the cause.
			// Features already written before the failure keep their new values.
			return new Status(IStatus.ERROR, TextualReplaceTransformation.class.getName(), String.valueOf(e), e);
		}
		// Also reached when no feature matched, so an OK status does not mean that anything
		// changed.
		return Status.OK_STATUS;
	}

	@Override
	public String getResult() {
		final Object o = this.getModifiedElement();

		// A typed element is read as a feature of its own container.
		if (o instanceof ETypedElement) {
			return TextualFeaturesUtils.instance().getTextFromETypedElement(((ETypedElement) o).eContainer(), (ETypedElement) o);
		}

		// Other EObjects return whatever text TextualFeaturesUtils finds on them, if any.
		if (o instanceof EObject) {
			return TextualFeaturesUtils.instance().getTextFromEStructuralFeatureIfAny((EObject) o);
		}

		// A null or non-EObject element has no result.
		return null;
	}
}
