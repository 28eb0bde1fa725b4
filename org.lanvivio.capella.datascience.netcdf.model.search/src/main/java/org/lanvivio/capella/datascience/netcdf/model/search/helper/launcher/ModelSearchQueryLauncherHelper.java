package org.lanvivio.capella.datascience.netcdf.model.search.helper.launcher;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.results.IModelSearchResult;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.helper.launcher.EcoreModelSearchQueryLauncherHelper;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;

/**
* launcher for thredds model search queries <br>
*/
public class ModelSearchQueryLauncherHelper extends EcoreModelSearchQueryLauncherHelper {

	
	private static ModelSearchQueryLauncherHelper instance;
	
	/**
	 * Lazily creates the shared instance on the first call and reuses it afterwards.
	 */
	public static ModelSearchQueryLauncherHelper getInstance(){
		return (instance == null) ? (instance = new ModelSearchQueryLauncherHelper()) : instance;
	}
	

	/**
	 * Builds the query over every thredds classifier and runs it on the calling thread with a
	 * NullProgressMonitor. The call blocks until the search finishes and reports no progress.
	 */
	public IModelSearchResult launchGlobalTextualthreddsModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope){
		
		// Create an ecore model search query for the global threddsPackage.eINSTANCE.getEClassifiers().
		final IModelSearchQuery q = this.buildTextualModelSearchQuery(pattern, threddsPackage.eINSTANCE.getEClassifiers(), ModelSearchQueryTextualExpressionEnum.NORMAL_TEXT, scope,
				threddsPackage.eNS_URI);
		
		// run the query
		q.run(new NullProgressMonitor());	
		// return the model search result.
		return q.getModelSearchResult();
	}
	
	
	/**
	 * Same as the plain-text launcher, but the pattern is read as a regular expression.
	 */
	public IModelSearchResult launchGlobalRegexthreddsModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope){
		
		// Create an ecore model search query for the global threddsPackage.eINSTANCE.getEClassifiers().
		final IModelSearchQuery q = this.buildTextualModelSearchQuery(pattern, threddsPackage.eINSTANCE.getEClassifiers(), ModelSearchQueryTextualExpressionEnum.REGULAR_EXPRESSION, scope,
				threddsPackage.eNS_URI);
		// run the query
		q.run(new NullProgressMonitor());	
		// return the model search result.
		return q.getModelSearchResult();
	}
	
	/**
	 * Same as the plain-text launcher, but matching is case sensitive.
	 */
	public IModelSearchResult launchGlobalCaseSensitivethreddsModelSearchQuery(String pattern, IModelSearchScope<Object, Resource> scope){
		
		// Create an ecore model search query for the global threddsPackage.eINSTANCE.getEClassifiers().
		final IModelSearchQuery q = this.buildTextualModelSearchQuery(pattern, threddsPackage.eINSTANCE.getEClassifiers(), ModelSearchQueryTextualExpressionEnum.CASE_SENSITIVE, scope,
				threddsPackage.eNS_URI);
		// run the query
		q.run(new NullProgressMonitor());	
		// return the model search result.
		return q.getModelSearchResult();
	}
	
	
	
	
}
