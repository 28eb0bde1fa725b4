/*
 * Wraps each NetcdfType value in a new TDSNcmlCapabilities named NcML, whose URL is the document's
 * location. The base class then replaces existing capabilities of the same class and name.
 */
package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

/** Adds the NcML a service gave for a dataset (values: NetcdfType) under a capabilities element "NcML". */
public class AddThreddsNcmlGetCapabilitiesElementsCommand extends AbstractAddCapabilitiesCommand {

	public AddThreddsNcmlGetCapabilitiesElementsCommand(EditingDomain domain, Object owner, EStructuralFeature feature,
			Collection<?> values) {
		super("Add NcML capabilities", domain, owner, feature, values);
	}

	@Override
	protected boolean prepare() {
		// Every value must be a NetcdfType; this is checked after the base checks, so values is
		// already known to be non-null and non-empty.
		return super.prepare() && values.stream().allMatch(v -> v instanceof NetcdfType);
	}

	@Override
	protected List<TDSElement> wrap() {
		List<TDSElement> wrapped = new ArrayList<>();
		for (Object value : values) {
			TDSNcmlCapabilities capabilities = ServicesFactory.eINSTANCE.createTDSNcmlCapabilities();
			// Every wrapper gets the name NcML, so a later run replaces the earlier NcML element
			// instead of adding one beside it.
			capabilities.setName("NcML");
			capabilities.setUrl(((NetcdfType) value).getLocation());
			capabilities.setNcmlCapabilities((NetcdfType) value);
			wrapped.add(capabilities);
		}
		return wrapped;
	}
}
