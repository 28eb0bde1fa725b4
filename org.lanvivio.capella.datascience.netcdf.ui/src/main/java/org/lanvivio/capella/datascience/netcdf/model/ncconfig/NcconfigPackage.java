/*
 * Identifies the plot configuration model by its namespace URI and exposes its package instance.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.ecore.EPackage;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl.NcconfigPackageImpl;

/** The model of plot configurations (model/ncconfig.ecore). */
public interface NcconfigPackage extends EPackage {
	String eNS_URI = "http://www.lanvivio.org/capella/datascience/netcdf/model/ncconfig/1.0";

	/**
	 * Built by NcconfigPackageImpl.init() when this interface is first initialized.
	 */
	NcconfigPackage eINSTANCE = NcconfigPackageImpl.init();
}
