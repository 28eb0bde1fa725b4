package org.w3._1999.xlink.provider;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

/**
 * Labels, icons, children, properties and new-child descriptors of the model's objects, for trees
 * and property sheets; reflective, over the features the schema gives.
 */
public class XlinkItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		return type instanceof EPackage ? type == EPackage.Registry.INSTANCE.getEPackage("http://www.w3.org/1999/xlink") : super.isFactoryForType(type);
	}
}
