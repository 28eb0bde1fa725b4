/* Part of the model search stand-in: one match, the element of the resource whose feature holds the value. */
package org.eclipse.emf.search.core.results;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;

public record ModelSearchResultOccurence(Resource resource, EObject element, ETypedElement feature, String value) {
}
