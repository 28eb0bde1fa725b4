/* Stand-in for org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum: how a search expression is read. */
package org.eclipse.emf.search.ecore.regex;

public enum ModelSearchQueryTextualExpressionEnum {
	NORMAL_TEXT, CASE_SENSITIVE, REGULAR_EXPRESSION
}
