/*
 * Builds textual search queries over the thredds metamodel. Each thredds build method passes every
 * classifier of threddsPackage as participants, a matching mode (plain text, regular expression or
 * case-sensitive), the scope and the thredds namespace URI to the inherited
 * buildTextualModelSearchQuery. The overridden createParameters and createQuery supply the pieces:
 * parameters come from ModelSearchQueryParametersFactory with a textual evaluator, participants
 * and scope attached, and queries come from ModelSearchQueryFactory. The three overridden global
 * methods redirect to the thredds builders, so callers of the generic interface get thredds
 * queries.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.helper.builder;

import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.lanvivio.capella.datascience.netcdf.model.search.evaluators.ModelTextualModelSearchQueryEvaluator;
import org.lanvivio.capella.datascience.netcdf.model.search.factories.ModelSearchQueryFactory;
import org.lanvivio.capella.datascience.netcdf.model.search.factories.ModelSearchQueryParametersFactory;

/**
* builder for thredds model search queries <br>
*/
public class ModelSearchQueryBuilderHelper extends AbstractTextualModelSearchQueryBuilderHelper {

	/**
	 * Created on the first getInstance call and then shared by all callers.
	 */
	private static ModelSearchQueryBuilderHelper instance;
	
	public static ModelSearchQueryBuilderHelper getInstance(){
		return (instance == null) ? (instance = new ModelSearchQueryBuilderHelper()) : instance;
	}
	
	
	/**
	 * Fills one new parameter object step by step; initTextualQueryParametersFromPatternKind runs
	 * last and configures that same object for the requested textual mode.
	 */
	@Override
	public IModelSearchQueryParameters createParameters(
			IModelSearchScope<Object, Resource> scope,
			List<? extends Object> participants,
			ModelSearchQueryTextualExpressionEnum textualExpression) {
		
		// Create the parameters.
		final IModelSearchQueryParameters parameters = ModelSearchQueryParametersFactory.getInstance().createSearchQueryParameters();
		// Set the evaluator.                                                                                                             		
		parameters.setEvaluator(new ModelTextualModelSearchQueryEvaluator<>()); 	
		// Set the participant elements.
		parameters.setParticipantElements(participants);
		// Set the scope.
		parameters.setScope(scope);
		// Initialize the query parameters.
		initTextualQueryParametersFromPatternKind(parameters, textualExpression);		
		return parameters; 
	}

	/**
	 * Queries made here are ModelSearchQuery instances, which is the type
	 * TextualReplaceTransformation checks for before it replaces anything.
	 */
	@Override
	public IModelSearchQuery createQuery(String expression,
			IModelSearchQueryParameters parameters) {
		
	return ModelSearchQueryFactory.getInstance().createModelSearchQuery(expression, parameters);
	
	}

	
	
/**
 * Plain-text search over all thredds classifiers; the two builders below differ only in the
 * expression kind they pass.
 */
public IModelSearchQuery buildGlobalTextualthreddsModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope){
	final IModelSearchQuery query = this.buildTextualModelSearchQuery(pattern, threddsPackage.eINSTANCE.getEClassifiers(), ModelSearchQueryTextualExpressionEnum.NORMAL_TEXT, scope, threddsPackage.eNS_URI);
	return query;
}

public IModelSearchQuery buildGlobalRegexthreddsModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope){
	final IModelSearchQuery query = this.buildTextualModelSearchQuery(pattern, threddsPackage.eINSTANCE.getEClassifiers(), ModelSearchQueryTextualExpressionEnum.REGULAR_EXPRESSION, scope, threddsPackage.eNS_URI);
	return query;
}

public IModelSearchQuery buildGlobalCaseSensitivethreddsModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope){
	final IModelSearchQuery query = this.buildTextualModelSearchQuery(pattern, threddsPackage.eINSTANCE.getEClassifiers(), ModelSearchQueryTextualExpressionEnum.CASE_SENSITIVE, scope, threddsPackage.eNS_URI);
	return query;
}



/**
 * The metamodelURI argument is not consulted; the query always targets the thredds package.
 */
@Override
public IModelSearchQuery buildGlobalTextualModelSearchQuery(
		String pattern, IModelSearchScope<Object, Resource> scope,
		String metamodelURI) {
return this.buildGlobalTextualthreddsModelSearchQuery(pattern, scope);
}

/**
 * As with the plain-text variant, metamodelURI is ignored and a thredds regular-expression query
 * is built.
 */
@Override
public IModelSearchQuery buildGlobalRegexModelSearchQuery(String pattern,
		IModelSearchScope<Object, Resource> scope, String metamodelURI) {
return this.buildGlobalRegexthreddsModelSearchQuery(pattern, scope);
}

@Override
public IModelSearchQuery buildGlobalCaseSensitiveModelSearchQuery(
		String pattern, IModelSearchScope<Object, Resource> scope,
		String metamodelURI) {
	
	// Only the thredds namespace URI yields a query; any other URI returns null, so callers need
	// to handle a null result.
	if (metamodelURI.equals(threddsPackage.eNS_URI))
		return this.buildGlobalCaseSensitivethreddsModelSearchQuery(pattern, scope);
	return null;
}

}
