/* Part of the model search stand-in: a scope holding its resources in a list. */
package org.eclipse.emf.search.core.scope;

import java.util.ArrayList;
import java.util.List;

public class ModelSearchScope<O, P> implements IModelSearchScope<O, P> {

	private final List<P> participants = new ArrayList<>();

	@Override
	public void addParticipant(P participant) {
		participants.add(participant);
	}

	@Override
	public List<P> getParticipants() {
		return participants;
	}
}
