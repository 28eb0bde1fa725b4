/*
 * Builds the THREDDS catalog package from the Ecore model file at run time, then edits it in
 * place. init returns a V1Package already in the global registry. Otherwise it forces the NcML
 * package to initialize and hands a new V1PackageImpl, the loaded package for eNS_URI and a
 * V1FactoryImpl to SchemaModel.adopt. It then renames FilterType, binds the DataTypesMember1
 * literals to Java enum constants, adds the catalogScan type and registers the model file's
 * packages. addCatalogScan looks up CatalogType among this package's classifiers, so it is called
 * after adopt, on the adopted package.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.impl;

import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DataTypesMember1;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Package;

/**
 * The catalog model of InvCatalog.1.0.5.xsd (model/InvCatalog.ecore), with what the newer catalog
 * revision adds and the code uses: catalogScan elements, and the filter type under its newer name.
 */
public class V1PackageImpl extends EPackageImpl implements V1Package {

	public static V1Package init() {
		// A package registered under the namespace URI that is not a V1Package does not count, and
		// the build below runs anyway.
		if (EPackage.Registry.INSTANCE.get(eNS_URI) instanceof V1Package) {
			return (V1Package) EPackage.Registry.INSTANCE.get(eNS_URI);
		}
		// Reading eINSTANCE runs the NcML package's own initialization before this model is
		// loaded; the returned URI is discarded.
		NetCDFPackage.eINSTANCE.getNsURI(); // the catalog embeds NcML
		V1PackageImpl v1 = SchemaModel.adopt(new V1PackageImpl(),
				SchemaModel.load("/model/InvCatalog.ecore").get(eNS_URI), new V1FactoryImpl());
		// getEClassifier returns null for an unknown name, so the model must hold a classifier
		// named FilterType.
		v1.getEClassifier("FilterType").setName("FilterType1");
		EEnum dataTypes = (EEnum) v1.getEClassifier("DataTypesMember1");
		for (EEnumLiteral literal : dataTypes.getELiterals()) {
			literal.setInstance(DataTypesMember1.getByName(literal.getLiteral()));
		}
		dataTypes.setInstanceClass(DataTypesMember1.class); // its values are written as their literals
		v1.addCatalogScan();
		// putIfAbsent keeps whatever is already registered under each namespace URI.
		SchemaModel.load("/model/InvCatalog.ecore").values().forEach(p -> EPackage.Registry.INSTANCE.putIfAbsent(p.getNsURI(), p));
		return v1;
	}

	/** catalogScan: a folder of the server scanned for catalogs, listed after the dataset roots. */
	private void addCatalogScan() {
		ExtendedMetaData metaData = ExtendedMetaData.INSTANCE;
		EClass scan = EcoreFactory.eINSTANCE.createEClass();
		scan.setName("CatalogScanType");
		metaData.setName(scan, "catalogScanType");
		metaData.setContentKind(scan, ExtendedMetaData.EMPTY_CONTENT);
		// Each of the four attributes is a string written as an XML attribute of the same name.
		for (String name : List.of("name", "path", "location", "watch")) {
			EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
			attribute.setName(name);
			attribute.setEType(XMLTypePackage.Literals.STRING);
			metaData.setFeatureKind(attribute, ExtendedMetaData.ATTRIBUTE_FEATURE);
			metaData.setName(attribute, name);
			scan.getEStructuralFeatures().add(attribute);
		}
		getEClassifiers().add(scan);
		EReference catalogScan = EcoreFactory.eINSTANCE.createEReference();
		catalogScan.setName("catalogScan");
		catalogScan.setEType(scan);
		catalogScan.setContainment(true);
		// An upper bound of -1 means unbounded, so a catalog may hold any number of catalogScan
		// elements.
		catalogScan.setUpperBound(-1);
		metaData.setFeatureKind(catalogScan, ExtendedMetaData.ELEMENT_FEATURE);
		metaData.setName(catalogScan, "catalogScan");
		metaData.setNamespace(catalogScan, eNS_URI);
		EClass catalog = (EClass) getEClassifier("CatalogType");
		// catalogScan is inserted just after datasetRoot: if datasetRoot sits at index 3,
		// catalogScan goes to index 4. If CatalogType has no datasetRoot, indexOf(null) gives -1
		// and catalogScan goes first, at index 0.
		catalog.getEStructuralFeatures().add(catalog.getEStructuralFeatures().indexOf(catalog.getEStructuralFeature("datasetRoot")) + 1, catalogScan);
	}
}
