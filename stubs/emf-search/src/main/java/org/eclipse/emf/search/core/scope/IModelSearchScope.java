/*
 * Stand-in for org.eclipse.emf.search.core.scope.IModelSearchScope: the model resources (P) that a search
 * visits, gathered from the places (O: folders, workspace resources) the scope was made of.
 */
package org.eclipse.emf.search.core.scope;

import java.util.List;

public interface IModelSearchScope<O, P> {

	void addParticipant(P participant);

	List<P> getParticipants();
}
