/*
 * Builds nothing itself: init hands the package's setup to threddsPackageImpl.initServices, and
 * each getter looks up its EClass by name among the package's classifiers.
 */
package org.eclipse.polarsys.capella.datascience.thredds.services.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.polarsys.capella.datascience.thredds.impl.threddsPackageImpl;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage;

public class ServicesPackageImpl extends EPackageImpl implements ServicesPackage {

	public static ServicesPackage init() {
		return threddsPackageImpl.initServices();
	}

	@Override
	public EClass getTDSNcmlCapabilities() {
		// getEClassifier returns null for an unknown name, so a renamed classifier shows up as a
		// null EClass, not an error.
		return (EClass) getEClassifier("TDSNcmlCapabilities");
	}

	@Override
	public EClass getTDSWMSCapabilities1_3_0() {
		return (EClass) getEClassifier("TDSWMSCapabilities1_3_0");
	}

	@Override
	public EClass getTDSOpenDAPCapabilities() {
		return (EClass) getEClassifier("TDSOpenDAPCapabilities");
	}
}
