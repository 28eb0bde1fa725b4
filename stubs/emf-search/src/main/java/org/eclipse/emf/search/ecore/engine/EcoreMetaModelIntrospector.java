/* Stand-in for org.eclipse.emf.search.ecore.engine.EcoreMetaModelIntrospector: picks the elements of a model to search. */
package org.eclipse.emf.search.ecore.engine;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public final class EcoreMetaModelIntrospector {

	private EcoreMetaModelIntrospector() {
	}

	/** The root and the elements it contains whose metaclass is one of the given ones, in tree order. */
	public static List<EObject> discriminateValidMetaElements(EObject root, List<? extends EClassifier> metaElements) {
		List<EObject> valid = new ArrayList<>();
		if (root != null) {
			for (TreeIterator<EObject> it = EcoreUtil.getAllContents(List.of(root)); it.hasNext();) {
				EObject element = it.next();
				if (metaElements.contains(element.eClass())) {
					valid.add(element);
				}
			}
		}
		return valid;
	}
}
