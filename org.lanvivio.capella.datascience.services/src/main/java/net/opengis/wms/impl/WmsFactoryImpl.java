/*
 * Creates WMS model objects by classifier name. The constructor hands SchemaModel.Factory a map
 * from each classifier name to the constructor of its Impl class. Each typed create method passes
 * one of those names, with this factory, to SchemaModel.create and casts the result to its
 * interface. createFromString sends every enum value read from text to createEnumInstance and all
 * other data types to the superclass.
 */
package net.opengis.wms.impl;

import java.util.Map;

import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import net.opengis.wms.BoundingBoxType;
import net.opengis.wms.CapabilityType;
import net.opengis.wms.DCPTypeType;
import net.opengis.wms.EXGeographicBoundingBoxType;
import net.opengis.wms.GetType;
import net.opengis.wms.HTTPType;
import net.opengis.wms.LayerType;
import net.opengis.wms.OnlineResourceType;
import net.opengis.wms.OperationType;
import net.opengis.wms.RequestType;
import net.opengis.wms.ServiceType;
import net.opengis.wms.StyleType;
import net.opengis.wms.WMSCapabilitiesType;
import net.opengis.wms.WmsFactory;

/** Creates the objects of the model; the classes without a typed interface stay dynamic. */
public class WmsFactoryImpl extends SchemaModel.Factory implements WmsFactory {

	public WmsFactoryImpl() {
		// There are sixteen entries, three more than WmsFactory has create methods: DocumentRoot,
		// LegendURLType and StyleURLType get their Impl classes here but no typed create method.
		// Map.ofEntries throws IllegalArgumentException on a duplicate key, so each name is listed
		// once.
		super(Map.ofEntries(
				Map.entry("DocumentRoot", DocumentRootImpl::new),
				Map.entry("WMSCapabilitiesType", WMSCapabilitiesTypeImpl::new),
				Map.entry("ServiceType", ServiceTypeImpl::new),
				Map.entry("CapabilityType", CapabilityTypeImpl::new),
				Map.entry("RequestType", RequestTypeImpl::new),
				Map.entry("OperationType", OperationTypeImpl::new),
				Map.entry("DCPTypeType", DCPTypeTypeImpl::new),
				Map.entry("HTTPType", HTTPTypeImpl::new),
				Map.entry("GetType", GetTypeImpl::new),
				Map.entry("OnlineResourceType", OnlineResourceTypeImpl::new),
				Map.entry("LayerType", LayerTypeImpl::new),
				Map.entry("EXGeographicBoundingBoxType", EXGeographicBoundingBoxTypeImpl::new),
				Map.entry("BoundingBoxType", BoundingBoxTypeImpl::new),
				Map.entry("StyleType", StyleTypeImpl::new),
				Map.entry("LegendURLType", LegendURLTypeImpl::new),
				Map.entry("StyleURLType", StyleURLTypeImpl::new)));
	}

	/**
	 * The cast holds when SchemaModel.create yields an object implementing the interface, as
	 * WMSCapabilitiesTypeImpl, registered under the same name in the constructor, does.
	 */
	@Override
	public WMSCapabilitiesType createWMSCapabilitiesType() {
		return (WMSCapabilitiesType) SchemaModel.create(this, "WMSCapabilitiesType");
	}

	@Override
	public ServiceType createServiceType() {
		return (ServiceType) SchemaModel.create(this, "ServiceType");
	}

	@Override
	public CapabilityType createCapabilityType() {
		return (CapabilityType) SchemaModel.create(this, "CapabilityType");
	}

	@Override
	public RequestType createRequestType() {
		return (RequestType) SchemaModel.create(this, "RequestType");
	}

	@Override
	public OperationType createOperationType() {
		return (OperationType) SchemaModel.create(this, "OperationType");
	}

	@Override
	public DCPTypeType createDCPTypeType() {
		return (DCPTypeType) SchemaModel.create(this, "DCPTypeType");
	}

	@Override
	public HTTPType createHTTPType() {
		return (HTTPType) SchemaModel.create(this, "HTTPType");
	}

	@Override
	public GetType createGetType() {
		return (GetType) SchemaModel.create(this, "GetType");
	}

	@Override
	public OnlineResourceType createOnlineResourceType() {
		return (OnlineResourceType) SchemaModel.create(this, "OnlineResourceType");
	}

	/**
	 * For example, "LayerType" is the key the constructor maps to LayerTypeImpl::new, and
	 * LayerTypeImpl implements LayerType.
	 */
	@Override
	public LayerType createLayerType() {
		return (LayerType) SchemaModel.create(this, "LayerType");
	}

	@Override
	public EXGeographicBoundingBoxType createEXGeographicBoundingBoxType() {
		return (EXGeographicBoundingBoxType) SchemaModel.create(this, "EXGeographicBoundingBoxType");
	}

	@Override
	public BoundingBoxType createBoundingBoxType() {
		return (BoundingBoxType) SchemaModel.create(this, "BoundingBoxType");
	}

	@Override
	public StyleType createStyleType() {
		return (StyleType) SchemaModel.create(this, "StyleType");
	}

	@Override
	public Object createFromString(EDataType eDataType, String value) {
		if (eDataType instanceof EEnum) { // the service's name is read as the NameType it is set as
			// Any EEnum takes this path, not only NameType. WmsPackageImpl binds each NameType
			// literal to the constant of the same name, so the text WMS corresponds to
			// NameType.WMS.
			return createEnumInstance((EEnum) eDataType, value);
		}
		// Data types that are not enums keep the superclass conversion.
		return super.createFromString(eDataType, value);
	}
}
