/*
 * Rebuilds a TDSCatalog's content from the catalog read at its catalog.xml URL when the command
 * executes. The base class keeps the old and new lists, so undo and redo swap them.
 */
package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;

import thredds.client.catalog.Catalog;

/** Reads a catalog again from its catalog.xml URL: its services and datasets become its elements. */
public class AddThreddsCatalogElementsCommand extends AbstractThreddsElementsCommand {

	public AddThreddsCatalogElementsCommand(EditingDomain domain, Object owner, EStructuralFeature feature, Collection<?> values) {
		super("Refresh catalog", domain, owner, feature, values);
	}

	@Override
	protected boolean prepare() {
		// Only a TDSCatalog owner qualifies, on top of the base checks on the feature.
		return owner instanceof TDSCatalog && super.prepare();
	}

	@Override
	protected List<? extends EObject> newContent(List<Object> current) {
		TDSCatalog catalog = (TDSCatalog) owner;
		Catalog read = ThreddsUtils.readCatalog(catalog.getCatlogXmlUrl());
		// The read Catalog is stored on the catalog before its elements are made; undo restores
		// only the feature's list, not this stored Catalog.
		catalog.setCatalog(read);
		List<TDSElement> elements = ThreddsUtils.createElements(read);
		return elements;
	}
}
