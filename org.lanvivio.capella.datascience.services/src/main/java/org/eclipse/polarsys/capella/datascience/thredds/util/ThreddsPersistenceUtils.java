package org.eclipse.polarsys.capella.datascience.thredds.util;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage;

/** What loading and saving .thredds files needs outside the workbench's registrations. */
public class ThreddsPersistenceUtils {

	private ThreddsPersistenceUtils() {
	}

	/** .thredds (and fragment) files are XMI with extended metadata; the model's packages are made known. */
	public static void registerPackagesAndFactories(Resource.Factory.Registry registry) {
		threddsPackage.eINSTANCE.getNsURI();
		ServicesPackage.eINSTANCE.getNsURI();
		threddsResourceFactoryImpl xmi = new threddsResourceFactoryImpl();
		for (String extension : new String[] { "thredds", "thredds_fragment", "fragment" }) {
			registry.getExtensionToFactoryMap().putIfAbsent(extension, xmi);
		}
	}

	/** Resolves every proxy below the element, loading the files they point to. */
	public static void resolveAllProxies(EObject root, ResourceSet resourceSet) {
		EcoreUtil.resolveAll(root);
		if (resourceSet != null) {
			EcoreUtil.resolveAll(resourceSet);
		}
	}
}
