/*
 * Wraps each WMSCapabilitiesType value in a new TDSWMSCapabilities1_3_0 named WMS GetCapabilities
 * 1.3.0. The base class adds them to the dataset, replacing earlier capabilities of the same class
 * and name.
 */
package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSWMSCapabilities1_3_0;

import net.opengis.wms.WMSCapabilitiesType;

/** Adds the WMS 1.3.0 capabilities of a dataset (values: WMSCapabilitiesType) under a capabilities element. */
public class AddThreddsWMSGetCapabilitiesElementsCommand extends AbstractAddCapabilitiesCommand {

	public AddThreddsWMSGetCapabilitiesElementsCommand(EditingDomain domain, Object owner, EStructuralFeature feature,
			Collection<?> values) {
		super("Add WMS capabilities", domain, owner, feature, values);
	}

	@Override
	protected boolean prepare() {
		// A value of any other type makes the command not executable.
		return super.prepare() && values.stream().allMatch(v -> v instanceof WMSCapabilitiesType);
	}

	@Override
	protected List<TDSElement> wrap() {
		List<TDSElement> wrapped = new ArrayList<>();
		for (Object value : values) {
			TDSWMSCapabilities1_3_0 capabilities = ServicesFactory.eINSTANCE.createTDSWMSCapabilities1_3_0();
			// Unlike the NcML wrapper, no URL is set here; the fixed name is what matches an
			// earlier WMS element for replacement.
			capabilities.setName("WMS GetCapabilities 1.3.0");
			capabilities.setWmsCapabilities((WMSCapabilitiesType) value);
			wrapped.add(capabilities);
		}
		return wrapped;
	}
}
