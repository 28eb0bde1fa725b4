/*
 * Maps each NcML class name to the constructor of its concrete class, and creates a netcdf object
 * by that name.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl;

import java.util.Map;

import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFFactory;

/** Creates the objects of the model; the classes without a typed interface stay dynamic. */
public class NetCDFFactoryImpl extends SchemaModel.Factory implements NetCDFFactory {

	public NetCDFFactoryImpl() {
		// Keys must match the schema's class names exactly, and Map.ofEntries throws at
		// construction on a duplicate key.
		super(Map.ofEntries(
				Map.entry("DocumentRoot", DocumentRootImpl::new),
				Map.entry("NetcdfType", NetcdfTypeImpl::new),
				Map.entry("VariableType", VariableTypeImpl::new),
				Map.entry("DimensionType", DimensionTypeImpl::new),
				Map.entry("AttributeType", AttributeTypeImpl::new),
				Map.entry("GroupType", GroupTypeImpl::new),
				Map.entry("ValuesType", ValuesTypeImpl::new)));
	}

	@Override
	public NetcdfType createNetcdfType() {
		// Creation goes through SchemaModel by class name; the cast holds because NetcdfType maps
		// to NetcdfTypeImpl above.
		return (NetcdfType) SchemaModel.create(this, "NetcdfType");
	}
}
