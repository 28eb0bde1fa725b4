/* Stand-in for org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionMatchingHelper: matches text against a search expression. */
package org.eclipse.emf.search.ecore.regex;

import java.util.regex.Pattern;

public final class ModelSearchQueryTextualExpressionMatchingHelper {

	private static final ModelSearchQueryTextualExpressionMatchingHelper INSTANCE = new ModelSearchQueryTextualExpressionMatchingHelper();

	public static ModelSearchQueryTextualExpressionMatchingHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the text holds what the expression asks for somewhere: a regular expression (an invalid one
	 * throws PatternSyntaxException), or for normal and case-sensitive text a pattern in which '*' stands
	 * for any characters and '?' for one; normal text ignores case.
	 */
	public boolean lookAt(String text, String expression, ModelSearchQueryTextualExpressionEnum kind) {
		if (kind == ModelSearchQueryTextualExpressionEnum.REGULAR_EXPRESSION) {
			return Pattern.compile(expression).matcher(text).find();
		}
		StringBuilder regex = new StringBuilder();
		for (String part : expression.split("(?=[*?])|(?<=[*?])")) { //$NON-NLS-1$
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		int flags = kind == ModelSearchQueryTextualExpressionEnum.CASE_SENSITIVE ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		return Pattern.compile(regex.toString(), flags).matcher(text).find();
	}
}
