/*
 * Gives the services package's namespace URI, its singleton built by ServicesPackageImpl.init, and
 * lookups of the three capabilities EClasses.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.polarsys.capella.datascience.thredds.services.impl.ServicesPackageImpl;

/** The capabilities that services gave for datasets (model/thredds.ecore). */
public interface ServicesPackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org.lanvivio/capella/datascience/thredds/0.1/services";

	/**
	 * Reading eINSTANCE initialises the package, which is why ThreddsPersistenceUtils touches it
	 * before registering file factories.
	 */
	ServicesPackage eINSTANCE = ServicesPackageImpl.init();

	EClass getTDSNcmlCapabilities();

	EClass getTDSWMSCapabilities1_3_0();

	EClass getTDSOpenDAPCapabilities();
}
