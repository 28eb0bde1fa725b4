package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * A command that sets the content of a many-valued feature of a .thredds element (its children,
 * or a catalog's elements) to what {@link #newContent} computes when it runs: elements read again
 * from the server, or the current ones with capabilities added. Undo puts the old content back.
 */
public abstract class AbstractThreddsElementsCommand extends AbstractCommand {
	protected final EditingDomain domain;
	protected final Object owner;
	protected final EStructuralFeature feature;
	protected final Collection<?> values;
	private List<Object> before;
	private List<Object> after;

	protected AbstractThreddsElementsCommand(String label, EditingDomain domain, Object owner, EStructuralFeature feature,
			Collection<?> values) {
		super(label);
		this.domain = domain;
		this.owner = owner;
		this.feature = feature;
		this.values = values;
	}

	@Override
	protected boolean prepare() {
		return owner instanceof EObject && feature != null && feature.isMany()
				&& ((EObject) owner).eClass().getEAllStructuralFeatures().contains(feature);
	}

	/** The new content of the feature, given the current one. */
	protected abstract List<? extends EObject> newContent(List<Object> current);

	@SuppressWarnings("unchecked")
	private EList<Object> list() {
		return (EList<Object>) ((EObject) owner).eGet(feature);
	}

	@Override
	public void execute() {
		before = new ArrayList<>(list());
		after = new ArrayList<>(newContent(new ArrayList<>(before)));
		redo();
	}

	@Override
	public void redo() {
		list().clear();
		list().addAll(after);
	}

	@Override
	public void undo() {
		list().clear();
		list().addAll(before);
	}

	/** The elements the command brought in. */
	@Override
	public Collection<?> getAffectedObjects() {
		List<Object> added = new ArrayList<>(after == null ? List.of() : after);
		if (before != null) {
			added.removeAll(before);
		}
		return added;
	}

	@Override
	public Collection<?> getResult() {
		return getAffectedObjects();
	}
}
