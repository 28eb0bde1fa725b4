package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;

/**
 * Labels, icons, children, properties and new-child descriptors of the model's objects, for trees
 * and property sheets; reflective, over the features the schema gives.
 */
public class NetCDFItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		return type instanceof EPackage ? type == NetCDFPackage.eINSTANCE : super.isFactoryForType(type);
	}
}
