package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import org.eclipse.emf.ecore.EFactory;

/** Creates the objects of the NcML model. */
public interface NetCDFFactory extends EFactory {
	NetCDFFactory eINSTANCE = (NetCDFFactory) NetCDFPackage.eINSTANCE.getEFactoryInstance();

	NetcdfType createNetcdfType();
}
