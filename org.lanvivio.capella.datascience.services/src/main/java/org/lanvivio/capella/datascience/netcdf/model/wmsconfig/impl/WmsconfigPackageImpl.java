/*
 * Builds the WMS configuration package once: init returns the registered instance if there is one.
 * Otherwise it adopts the package loaded from /model/wmsconfig.ecore, together with a new
 * WmsconfigFactoryImpl.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.impl;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigPackage;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import net.opengis.wms.WmsPackage;

public class WmsconfigPackageImpl extends EPackageImpl implements WmsconfigPackage {

	public static WmsconfigPackage init() {
		if (EPackage.Registry.INSTANCE.get(eNS_URI) instanceof WmsconfigPackage) {
			return (WmsconfigPackage) EPackage.Registry.INSTANCE.get(eNS_URI);
		}
		WmsPackage.eINSTANCE.getNsURI(); // the capabilities classes its layers refer to
		return SchemaModel.adopt(new WmsconfigPackageImpl(), SchemaModel.load("/model/wmsconfig.ecore").get(eNS_URI),
				new WmsconfigFactoryImpl());
	}
}
