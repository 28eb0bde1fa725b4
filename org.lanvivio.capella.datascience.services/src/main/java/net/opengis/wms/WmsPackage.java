package net.opengis.wms;

import org.eclipse.emf.ecore.EPackage;

import net.opengis.wms.impl.WmsPackageImpl;

/** The WMS 1.3.0 capabilities model, built from its schema. */
public interface WmsPackage extends EPackage {
	String eNS_URI = "http://www.opengis.net/wms";

	WmsPackage eINSTANCE = WmsPackageImpl.init();
}
