package org.w3.xml._1998.namespace.provider;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;

/**
 * Labels, icons, children, properties and new-child descriptors of the model's objects, for trees
 * and property sheets; reflective, over the features the schema gives.
 */
public class NamespaceItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		return type instanceof EPackage ? type == EPackage.Registry.INSTANCE.getEPackage("http://www.w3.org/XML/1998/namespace") : super.isFactoryForType(type);
	}
}
