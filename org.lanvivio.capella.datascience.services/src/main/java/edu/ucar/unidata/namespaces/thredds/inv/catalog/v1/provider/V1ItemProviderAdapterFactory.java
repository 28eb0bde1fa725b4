package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.provider;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Package;

/**
 * Labels, icons, children, properties and new-child descriptors of the model's objects, for trees
 * and property sheets; reflective, over the features the schema gives.
 */
public class V1ItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		return type instanceof EPackage ? type == V1Package.eINSTANCE : super.isFactoryForType(type);
	}
}
