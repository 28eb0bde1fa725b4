/*
 * Builds the ncconfig EPackage from the class path resource /model/ncconfig.ecore instead of from
 * generated code, and binds it to a new NcconfigFactoryImpl through SchemaModel.adopt.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.impl;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NcconfigPackage;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;

public class NcconfigPackageImpl extends EPackageImpl implements NcconfigPackage {

	public static NcconfigPackage init() {
		// A package already registered under eNS_URI is returned as it is, and its ecore is not
		// loaded again.
		if (EPackage.Registry.INSTANCE.get(eNS_URI) instanceof NcconfigPackage) {
			return (NcconfigPackage) EPackage.Registry.INSTANCE.get(eNS_URI);
		}
		NetCDFPackage.eINSTANCE.getNsURI(); // the NcML classes it refers to
		return SchemaModel.adopt(new NcconfigPackageImpl(),
				SchemaModel.load(NcconfigPackageImpl.class, "/model/ncconfig.ecore").get(eNS_URI), new NcconfigFactoryImpl());
	}
}
