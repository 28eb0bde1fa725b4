/*
 * Passes on the TDSNcmlCapabilities found among the values, and fills a missing NcML document with
 * a copy of the first NetcdfType value. Values of other types are left out of the result.
 */
package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

/**
 * Adds the capabilities of an observation dataset (values: the specialised capabilities element,
 * then the NcML it was recognised from); a capabilities element without NcML gets that one.
 */
public class AddThreddsObservationGetCapabilitiesElementsCommand extends AbstractAddCapabilitiesCommand {

	public AddThreddsObservationGetCapabilitiesElementsCommand(EditingDomain domain, Object owner, EStructuralFeature feature,
			Collection<?> values) {
		super("Add observation capabilities", domain, owner, feature, values);
	}

	@Override
	protected boolean prepare() {
		// At least one value must be a TDSNcmlCapabilities; unlike the NcML and WMS commands,
		// values of other types are allowed.
		return super.prepare() && values.stream().anyMatch(v -> v instanceof TDSNcmlCapabilities);
	}

	@Override
	protected List<TDSElement> wrap() {
		NetcdfType ncml = (NetcdfType) values.stream().filter(v -> v instanceof NetcdfType).findFirst().orElse(null);
		List<TDSElement> wrapped = new ArrayList<>();
		for (Object value : values) {
			if (value instanceof TDSNcmlCapabilities) {
				TDSNcmlCapabilities capabilities = (TDSNcmlCapabilities) value;
				// An NcML document already set on the element is kept.
				if (capabilities.getNcmlCapabilities() == null && ncml != null) {
					// A copy is set so that each capabilities element gets its own NetcdfType
					// object, even when several of them take the one ncml value.
					capabilities.setNcmlCapabilities(EcoreUtil.copy(ncml));
				}
				wrapped.add(capabilities);
			}
		}
		return wrapped;
	}
}
