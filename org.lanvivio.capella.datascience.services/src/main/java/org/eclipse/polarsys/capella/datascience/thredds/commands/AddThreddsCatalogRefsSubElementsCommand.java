/*
 * Replaces a catalog reference's content with elements built from the catalog at the reference's
 * URL, read when the command executes. The current content is ignored, and undo restores it.
 */
package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;

/** Reads the catalog a reference points to: its services and datasets become the reference's children. */
public class AddThreddsCatalogRefsSubElementsCommand extends AbstractThreddsElementsCommand {

	public AddThreddsCatalogRefsSubElementsCommand(EditingDomain domain, Object owner, EStructuralFeature feature, Collection<?> values) {
		super("Refresh catalog reference", domain, owner, feature, values);
	}

	@Override
	protected boolean prepare() {
		return owner instanceof TDSCatalogRef && super.prepare();
	}

	@Override
	protected List<? extends EObject> newContent(List<Object> current) {
		// A failed read surfaces from execute before the list is touched, because the base class
		// computes the new content before redo clears the list.
		return ThreddsUtils.createElements(ThreddsUtils.readCatalog(((TDSCatalogRef) owner).getUrl()));
	}
}
