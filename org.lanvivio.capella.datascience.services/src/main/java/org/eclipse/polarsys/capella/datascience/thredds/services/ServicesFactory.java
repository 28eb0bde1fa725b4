/*
 * Declares one creation method per capabilities class; eINSTANCE is the factory of
 * ServicesPackage's instance.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services;

import org.eclipse.emf.ecore.EFactory;

/** Creates the capabilities elements. */
public interface ServicesFactory extends EFactory {
	ServicesFactory eINSTANCE = (ServicesFactory) ServicesPackage.eINSTANCE.getEFactoryInstance();

	TDSNcmlCapabilities createTDSNcmlCapabilities();

	TDSOpenDAPCapabilities createTDSOpenDAPCapabilities();

	TDSWMSCapabilities1_3_0 createTDSWMSCapabilities1_3_0();
}
