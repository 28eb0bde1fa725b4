/*
 * Declares typed creators for six catalog classes, backed by the factory of the shared V1Package
 * instance.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.ecore.EFactory;

/** Creates the objects of the THREDDS catalog model. */
public interface V1Factory extends EFactory {
	/**
	 * Reading this builds the package first, if it isn't built yet.
	 */
	V1Factory eINSTANCE = (V1Factory) V1Package.eINSTANCE.getEFactoryInstance();

	ServiceType createServiceType();

	DatasetType createDatasetType();

	DatasetScanType createDatasetScanType();

	FilterType1 createFilterType1();

	FilterSelectorType createFilterSelectorType();

	MetadataType createMetadataType();
}
