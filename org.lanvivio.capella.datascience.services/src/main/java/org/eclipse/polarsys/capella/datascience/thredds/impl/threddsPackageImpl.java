/*
 * Builds the thredds and services packages once, from the shared model/thredds.ecore file, and
 * hands out the two singletons. Both init methods run the same synchronized adopt, so whichever is
 * called first creates both packages; later calls return the stored ones. Feature getters either
 * return Literals constants or look the feature up by class name and feature name through
 * SchemaModel.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataLineage;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage;
import org.eclipse.polarsys.capella.datascience.thredds.services.impl.ServicesFactoryImpl;
import org.eclipse.polarsys.capella.datascience.thredds.services.impl.ServicesPackageImpl;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;
import net.opengis.wms.WmsPackage;

/** The .thredds model of model/thredds.ecore, with its services package. */
public class threddsPackageImpl extends EPackageImpl implements threddsPackage {
	/**
	 * Both fields are set only inside adopt; a null thredds means nothing has been built yet.
	 */
	private static threddsPackageImpl thredds;
	private static ServicesPackageImpl services;

	public static threddsPackage init() {
		adopt();
		return thredds;
	}

	/** The services package, made together with this one. */
	public static ServicesPackage initServices() {
		adopt();
		return services;
	}

	/**
	 * The whole method is synchronized, with the null check inside, so concurrent first calls
	 * build both packages only once.
	 */
	private static synchronized void adopt() {
		if (thredds != null) {
			return;
		}
		NetCDFPackage.eINSTANCE.getNsURI(); // capabilities hold NcML and WMS documents
		WmsPackage.eINSTANCE.getNsURI();
		Map<String, EPackage> loaded = SchemaModel.load("/model/thredds.ecore");
		thredds = SchemaModel.adopt(new threddsPackageImpl(), loaded.get(eNS_URI), new threddsFactoryImpl());
		// The enum is bound to the Java TDSDataLineage, and each literal takes the constant of the
		// same name. valueOf throws if the ecore file holds a literal that the Java enum lacks.
		EEnum lineage = (EEnum) thredds.getEClassifier("TDSDataLineage");
		lineage.setInstanceClass(TDSDataLineage.class); // the catalogs' lineage is set as this enum
		for (EEnumLiteral literal : lineage.getELiterals()) {
			literal.setInstance(TDSDataLineage.valueOf(literal.getName()));
		}
		// The services package comes from the same loaded map, keyed by its namespace URI.
		services = SchemaModel.adopt(new ServicesPackageImpl(), loaded.get(ServicesPackage.eNS_URI),
				new ServicesFactoryImpl());
	}

	@Override
	public EClass getTDSCatalog() {
		return Literals.TDS_CATALOG;
	}

	@Override
	public EClass getTDSCatalogRef() {
		return Literals.TDS_CATALOG_REF;
	}

	@Override
	public EClass getTDSDataset() {
		return Literals.TDS_DATASET;
	}

	@Override
	public EAttribute getTDSElement_Name() {
		return Literals.TDS_ELEMENT__NAME;
	}

	@Override
	public EReference getTDSElement_Children() {
		return Literals.TDS_ELEMENT__CHILDREN;
	}

	@Override
	public EAttribute getTDSCatalog_CatlogXmlUrl() {
		return Literals.TDS_CATALOG__CATLOG_XML_URL;
	}

	@Override
	public EReference getTDSCatalog_Elements() {
		return Literals.TDS_CATALOG__ELEMENTS;
	}

	@Override
	public EReference getTDSServer_Catalogs() {
		// These features are looked up by class name and feature name on each call, instead of
		// being read from Literals.
		return (EReference) SchemaModel.feature(this, "TDSServer", "catalogs");
	}

	@Override
	public EReference getTDSServer_TDSServerBookmarks() {
		return (EReference) SchemaModel.feature(this, "TDSServer", "tDSServerBookmarks");
	}

	@Override
	public EReference getTDSBookmarks_Bookmarks() {
		return (EReference) SchemaModel.feature(this, "TDSBookmarks", "bookmarks");
	}
}
