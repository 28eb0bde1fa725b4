/*
 * Exposes the .thredds model: its namespace URI, the singleton built by threddsPackageImpl.init,
 * getters for some EClasses and features, and Literals holding the same kinds of objects as
 * constants looked up by name.
 */
package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.polarsys.capella.datascience.thredds.impl.threddsPackageImpl;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/** The model of .thredds files (model/thredds.ecore). */
public interface threddsPackage extends EPackage {
	String eNS_URI = "http://www.eclipse.org.lanvivio/capella/datascience/thredds/0.1";

	/**
	 * Every constant in Literals reads eINSTANCE, so the package is initialised before any literal
	 * is used.
	 */
	threddsPackage eINSTANCE = threddsPackageImpl.init();

	EClass getTDSCatalog();

	EClass getTDSCatalogRef();

	EClass getTDSDataset();

	EAttribute getTDSElement_Name();

	EReference getTDSElement_Children();

	EAttribute getTDSCatalog_CatlogXmlUrl();

	EReference getTDSCatalog_Elements();

	EReference getTDSServer_Catalogs();

	EReference getTDSServer_TDSServerBookmarks();

	EReference getTDSBookmarks_Bookmarks();

	/**
	 * Classes are looked up with getEClassifier and features with SchemaModel.feature, by class
	 * and feature name, so each string must match model/thredds.ecore; getEClassifier gives null
	 * for an unknown class name.
	 */
	interface Literals {
		EClass TDS_CATALOG = (EClass) eINSTANCE.getEClassifier("TDSCatalog");
		EClass TDS_CATALOG_REF = (EClass) eINSTANCE.getEClassifier("TDSCatalogRef");
		EClass TDS_DATASET = (EClass) eINSTANCE.getEClassifier("TDSDataset");
		/**
		 * The name, url and children features are looked up on TDSElement, so every element kind
		 * shares them.
		 */
		EAttribute TDS_ELEMENT__NAME = (EAttribute) SchemaModel.feature(eINSTANCE, "TDSElement", "name");
		EAttribute TDS_ELEMENT__URL = (EAttribute) SchemaModel.feature(eINSTANCE, "TDSElement", "url");
		EReference TDS_ELEMENT__CHILDREN = (EReference) SchemaModel.feature(eINSTANCE, "TDSElement", "children");
		/**
		 * createTDSCatalog in ThreddsUtils sets this from the catalog XML address and copies the
		 * same address into url.
		 */
		EAttribute TDS_CATALOG__CATLOG_XML_URL = (EAttribute) SchemaModel.feature(eINSTANCE, "TDSCatalog", "catlogXmlUrl");
		EReference TDS_CATALOG__ELEMENTS = (EReference) SchemaModel.feature(eINSTANCE, "TDSCatalog", "elements");
	}
}
