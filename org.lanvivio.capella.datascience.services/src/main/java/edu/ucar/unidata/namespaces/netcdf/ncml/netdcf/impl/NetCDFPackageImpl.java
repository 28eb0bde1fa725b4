/*
 * Builds the NcML package once from the bundled catalog model, or reuses one already registered.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;

/** The NcML model of ncml-2.2.xsd, built with the catalog model (model/InvCatalog.ecore). */
public class NetCDFPackageImpl extends EPackageImpl implements NetCDFPackage {

	public static NetCDFPackage init() {
		// Whatever NetCDFPackage is registered under the namespace URI is returned, so later calls
		// don't build a second one.
		if (EPackage.Registry.INSTANCE.get(eNS_URI) instanceof NetCDFPackage) {
			return (NetCDFPackage) EPackage.Registry.INSTANCE.get(eNS_URI);
		}
		// The NcML package is taken from the catalog model by its namespace URI and given this
		// factory.
		NetCDFPackageImpl netcdf = SchemaModel.adopt(new NetCDFPackageImpl(),
				SchemaModel.load("/model/InvCatalog.ecore").get(eNS_URI), new NetCDFFactoryImpl());
		netcdf.setName("netdcf");
		return netcdf;
	}
}
