package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;

/**
 * Adds to a dataset the capabilities a service gave for it, wrapped in the capabilities elements of
 * the .thredds model; capabilities already there (same kind, same name) are replaced.
 */
public abstract class AbstractAddCapabilitiesCommand extends AbstractThreddsElementsCommand {

	protected AbstractAddCapabilitiesCommand(String label, EditingDomain domain, Object owner, EStructuralFeature feature,
			Collection<?> values) {
		super(label, domain, owner, feature, values);
	}

	@Override
	protected boolean prepare() {
		return owner instanceof TDSElement && values != null && !values.isEmpty() && values.stream().allMatch(v -> v != null)
				&& super.prepare();
	}

	/** The capabilities elements made from the values. */
	protected abstract List<TDSElement> wrap();

	@Override
	protected List<? extends EObject> newContent(List<Object> current) {
		List<TDSElement> added = wrap();
		List<EObject> content = new ArrayList<>();
		for (Object o : current) {
			if (added.stream().noneMatch(a -> a.eClass() == ((EObject) o).eClass()
					&& String.valueOf(a.getName()).equals(String.valueOf(((TDSElement) o).getName())))) {
				content.add((EObject) o);
			}
		}
		content.addAll(added);
		return content;
	}
}
