/*
 * Builds one composed adapter factory over the Ecore, THREDDS, services and NetCDF item provider
 * factories, followed by the generic reflective and resource factories. The composed factory
 * consults its delegates in array order, so the four metamodel factories come before the generic
 * ones.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.ui.providers;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider.NetCDFItemProviderAdapterFactory;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.provider.threddsItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.provider.ServicesItemProviderAdapterFactory;

/**
 * Composes the item provider adapter factories of all supported metamodels.
 *
 */
public class AllElementsItemProviderAdapterFactory extends ComposedAdapterFactory {

	public AllElementsItemProviderAdapterFactory() {
		// Keep this order when adding a metamodel factory: insert it before the reflective and
		// resource entries.
		super(new AdapterFactory[] { new EcoreItemProviderAdapterFactory(), new threddsItemProviderAdapterFactory(),
				new ServicesItemProviderAdapterFactory(),
				new NetCDFItemProviderAdapterFactory(), new ReflectiveItemProviderAdapterFactory(),
				new ResourceItemProviderAdapterFactory() });
	}

}
