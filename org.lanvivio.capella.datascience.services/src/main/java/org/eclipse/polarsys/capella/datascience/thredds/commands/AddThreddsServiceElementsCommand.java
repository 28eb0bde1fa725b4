/*
 * Refreshes a service's children. The service's catalog is read again and the service is found in
 * it by name. The children of a TDSService built from that match become the new content.
 */
package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSService;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.Service;

/** Reads a service again from its catalog: its nested services become its children. */
public class AddThreddsServiceElementsCommand extends AbstractThreddsElementsCommand {

	public AddThreddsServiceElementsCommand(EditingDomain domain, Object owner, EStructuralFeature feature, Collection<?> values) {
		super("Refresh service", domain, owner, feature, values);
	}

	@Override
	protected boolean prepare() {
		return owner instanceof TDSService && super.prepare();
	}

	@Override
	protected List<? extends EObject> newContent(List<Object> current) {
		TDSService service = (TDSService) owner;
		Catalog catalog = ThreddsUtils.readCatalog(ThreddsUtils.getCatalogUrl(service));
		// The search also goes through nested services, so a service inside a compound service is
		// found.
		Service read = find(catalog.getServices(), service.getName());
		if (read == null) {
			throw new IllegalStateException("service " + service.getName() + " is no longer in its catalog");
		}
		return ThreddsUtils.createTDSService(read, catalog).getChildren();
	}

	private static Service find(List<Service> services, String name) {
		for (Service s : services) {
			// The search is depth-first, checking a parent before its nested services. With
			// services [A{B}, C] and name B, A does not match, its nested list yields B, and C is
			// never checked. If names repeat, the first match wins.
			Service found = s.getName().equals(name) ? s : find(s.getNestedServices(), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
