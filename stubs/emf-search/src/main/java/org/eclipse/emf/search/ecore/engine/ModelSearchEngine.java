/*
 * Part of the model search stand-in: a search engine that a bundle registers (extension point
 * org.lanvivio.stubs.emf.search.modelSearchEngine, element engine: id, nsURI of its metamodel, and the
 * classes queryFactory, parametersFactory, scopeFactory, replaceTransformation) and the queries,
 * scopes and replacements made with it.
 */
package org.eclipse.emf.search.ecore.engine;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.factories.IModelSearchQueryFactory;
import org.eclipse.emf.search.core.factories.IModelSearchQueryParametersFactory;
import org.eclipse.emf.search.core.internal.replace.provisional.AbstractModelSearchTransformation;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;
import org.eclipse.emf.search.ecore.scope.file.EcoreModelSearchDirectoryScopeFactory;

public final class ModelSearchEngine {

	private final IConfigurationElement element;

	private ModelSearchEngine(IConfigurationElement element) {
		this.element = element;
	}

	/** The engine registered with that id (or, with attribute nsURI, for that metamodel), or null. */
	public static ModelSearchEngine getEngine(String attribute, String value) {
		return Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.lanvivio.stubs.emf.search.modelSearchEngine")) //$NON-NLS-1$
				.filter(e -> value != null && value.equals(e.getAttribute(attribute))).findFirst().map(ModelSearchEngine::new).orElse(null);
	}

	public String getId() {
		return element.getAttribute("id"); //$NON-NLS-1$
	}

	/** A query of the pattern, read as kind says, in the participants' elements of the scope's resources. */
	public IModelSearchQuery createQuery(String pattern, List<? extends Object> participants, ModelSearchQueryTextualExpressionEnum kind,
			IModelSearchScope<Object, Resource> scope) {
		IModelSearchQueryParameters parameters = ((IModelSearchQueryParametersFactory) create("parametersFactory")).createSearchQueryParameters(); //$NON-NLS-1$
		parameters.setParticipantElements(participants);
		parameters.setScope(scope);
		parameters.setKind(kind);
		return ((IModelSearchQueryFactory) create("queryFactory")).createModelSearchQuery(pattern, parameters); //$NON-NLS-1$
	}

	/** The scope of this engine's model files in or below the given files and folders. */
	public IModelSearchScope<Object, Resource> createScope(Collection<File> roots) {
		return ((EcoreModelSearchDirectoryScopeFactory) create("scopeFactory")).createModelSearchScope(roots, getId()); //$NON-NLS-1$
	}

	/** The engine's replacement of the matched text of the element by the valuation. */
	@SuppressWarnings("unchecked")
	public AbstractModelSearchTransformation<EObject, IModelSearchQuery, String, String> createTransformation(EObject element,
			IModelSearchQuery query, String valuation) {
		try {
			Class<?> type = Platform.getBundle(this.element.getContributor().getName()).loadClass(this.element.getAttribute("replaceTransformation")); //$NON-NLS-1$
			return (AbstractModelSearchTransformation<EObject, IModelSearchQuery, String, String>) type
					.getConstructor(EObject.class, IModelSearchQuery.class, String.class).newInstance(element, query, valuation);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private Object create(String attribute) {
		try {
			return element.createExecutableExtension(attribute);
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
