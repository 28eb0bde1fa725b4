/*
 * init returns a WmsPackage already registered under eNS_URI. Otherwise it passes a new
 * WmsPackageImpl, the loaded WMS package and a WmsFactoryImpl to SchemaModel.adopt. It then binds
 * NameType to the Java enum and registers the model file's packages where none is registered yet.
 */
package net.opengis.wms.impl;

import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import net.opengis.wms.NameType;
import net.opengis.wms.WmsPackage;

/** The model of capabilities_1_3_0.xsd with its XLink attributes (model/WMS.ecore). */
public class WmsPackageImpl extends EPackageImpl implements WmsPackage {

	public static WmsPackage init() {
		if (EPackage.Registry.INSTANCE.get(eNS_URI) instanceof WmsPackage) {
			return (WmsPackage) EPackage.Registry.INSTANCE.get(eNS_URI);
		}
		WmsPackageImpl wms = SchemaModel.adopt(new WmsPackageImpl(), SchemaModel.load("/model/WMS.ecore").get(eNS_URI),
				new WmsFactoryImpl());
		EEnum name = (EEnum) wms.getEClassifier("NameType");
		name.setInstanceClass(NameType.class); // the service's name is set as this enum
		for (EEnumLiteral literal : name.getELiterals()) {
			// valueOf throws IllegalArgumentException unless each literal string equals a NameType
			// constant name, so every literal here must read WMS.
			literal.setInstance(NameType.valueOf(literal.getLiteral()));
		}
		SchemaModel.load("/model/WMS.ecore").values().forEach(p -> EPackage.Registry.INSTANCE.putIfAbsent(p.getNsURI(), p));
		return wms;
	}
}
