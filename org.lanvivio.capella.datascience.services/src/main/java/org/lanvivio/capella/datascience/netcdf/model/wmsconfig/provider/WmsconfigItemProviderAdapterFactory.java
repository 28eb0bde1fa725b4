package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.provider;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigPackage;

/** Labels, children and properties of WMS map configurations for trees and property sheets. */
public class WmsconfigItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		return type instanceof EPackage ? type == WmsconfigPackage.eINSTANCE : super.isFactoryForType(type);
	}
}
