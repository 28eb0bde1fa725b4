/*
 * Typed creation of WMS capabilities objects, one method per class.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EFactory;

/** Creates the objects of the WMS 1.3.0 capabilities model. */
public interface WmsFactory extends EFactory {
	/**
	 * Reading this field reads WmsPackage.eINSTANCE and so runs WmsPackageImpl.init; the cast
	 * requires the package's factory to implement WmsFactory.
	 */
	WmsFactory eINSTANCE = (WmsFactory) WmsPackage.eINSTANCE.getEFactoryInstance();

	/**
	 * No create method is declared for DocumentRoot, LegendURLType or StyleURLType.
	 */
	WMSCapabilitiesType createWMSCapabilitiesType();

	ServiceType createServiceType();

	CapabilityType createCapabilityType();

	RequestType createRequestType();

	OperationType createOperationType();

	DCPTypeType createDCPTypeType();

	HTTPType createHTTPType();

	GetType createGetType();

	OnlineResourceType createOnlineResourceType();

	LayerType createLayerType();

	EXGeographicBoundingBoxType createEXGeographicBoundingBoxType();

	BoundingBoxType createBoundingBoxType();

	StyleType createStyleType();
}
