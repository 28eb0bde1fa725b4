/*
 * Exposes the THREDDS catalog package as one shared instance, with four of its features as
 * constants.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl.V1PackageImpl;

/** The THREDDS catalog model (InvCatalog 1.0), built from its schema. */
public interface V1Package extends EPackage {
	String eNS_URI = "http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0";

	V1Package eINSTANCE = V1PackageImpl.init();

	/**
	 * Features are looked up by class and feature name once, when Literals is first read, and that
	 * read forces eINSTANCE to be built; the casts expect service, dataset and datasetScan to be
	 * references and datasetGroup an attribute.
	 */
	interface Literals {
		EReference CATALOG_TYPE__SERVICE = (EReference) SchemaModel.feature(eINSTANCE, "CatalogType", "service");
		EAttribute CATALOG_TYPE__DATASET_GROUP = (EAttribute) SchemaModel.feature(eINSTANCE, "CatalogType", "datasetGroup");
		EReference CATALOG_TYPE__DATASET = (EReference) SchemaModel.feature(eINSTANCE, "CatalogType", "dataset");
		EReference DOCUMENT_ROOT__DATASET_SCAN = (EReference) SchemaModel.feature(eINSTANCE, "DocumentRoot", "datasetScan");
	}
}
