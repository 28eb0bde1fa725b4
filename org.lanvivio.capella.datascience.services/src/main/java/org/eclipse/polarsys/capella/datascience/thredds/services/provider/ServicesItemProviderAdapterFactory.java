/*
 * Reuses the thredds item provider, with its commands and labels, but among EPackages claims only
 * ServicesPackage's instance; types that are not packages are checked as in the parent.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services.provider;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.polarsys.capella.datascience.thredds.provider.threddsItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage;

/** Labels, children and properties of the capabilities elements. */
public class ServicesItemProviderAdapterFactory extends threddsItemProviderAdapterFactory {

	@Override
	public boolean isFactoryForType(Object type) {
		// So threddsPackage itself is not claimed by this factory.
		return type instanceof EPackage ? type == ServicesPackage.eINSTANCE : super.isFactoryForType(type);
	}
}
