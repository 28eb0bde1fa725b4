/* Stand-in for org.eclipse.emf.search.ui.areas.IModelSearchArea: a part of the model search page. */
package org.eclipse.emf.search.ui.areas;

import java.util.List;

import org.eclipse.emf.ecore.EClassifier;

public interface IModelSearchArea {

	/** The metaclasses whose elements are searched. */
	List<EClassifier> getSelectedParticipants();
}
