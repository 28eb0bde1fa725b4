/*
 * WmsconfigPackageImpl.init uses eNS_URI as its key in the EPackage registry and among the
 * packages loaded from the ecore file.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig;

import org.eclipse.emf.ecore.EPackage;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl.WmsconfigPackageImpl;

/** The model of WMS map configurations (model/wmsconfig.ecore). */
public interface WmsconfigPackage extends EPackage {
	String eNS_URI = "http://www.lanvivio.org/capella/datascience/netcdf/model/wmsconfig/1.0";

	WmsconfigPackage eINSTANCE = WmsconfigPackageImpl.init();
}
