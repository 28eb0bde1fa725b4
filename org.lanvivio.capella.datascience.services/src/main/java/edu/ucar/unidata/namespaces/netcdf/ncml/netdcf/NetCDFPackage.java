/*
 * Exposes the NcML model package as one shared instance, with its classes looked up by name and
 * four of their name attributes held as constants.
 */
package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.impl.NetCDFPackageImpl;

/** The NcML 2.2 model, built from its schema. */
public interface NetCDFPackage extends EPackage {
	/**
	 * Key under which init looks the package up in the global EMF registry.
	 */
	String eNS_URI = "http://www.unidata.ucar.edu/namespaces/netcdf/ncml-2.2";

	NetCDFPackage eINSTANCE = NetCDFPackageImpl.init();

	/**
	 * Looks the class up by name on every call; getEClassifier gives null for an unknown name, and
	 * the cast passes that null through.
	 */
	default EClass getAttributeType() {
		return (EClass) getEClassifier("AttributeType");
	}

	default EClass getVariableType() {
		return (EClass) getEClassifier("VariableType");
	}

	default EClass getGroupType() {
		return (EClass) getEClassifier("GroupType");
	}

	default EClass getDimensionType() {
		return (EClass) getEClassifier("DimensionType");
	}

	default EAttribute getAttributeType_Name() {
		return Literals.ATTRIBUTE_TYPE__NAME;
	}

	default EAttribute getVariableType_Name() {
		return Literals.VARIABLE_TYPE__NAME;
	}

	default EAttribute getGroupType_Name() {
		return Literals.GROUP_TYPE__NAME;
	}

	default EAttribute getDimensionType_Name() {
		return Literals.DIMENSION_TYPE__NAME;
	}

	/**
	 * These constants are filled when Literals is first used, and reading one forces eINSTANCE to
	 * be built first, since each is looked up by class and feature name on that package.
	 */
	interface Literals {
		EAttribute ATTRIBUTE_TYPE__NAME = (EAttribute) SchemaModel.feature(eINSTANCE, "AttributeType", "name");
		EAttribute VARIABLE_TYPE__NAME = (EAttribute) SchemaModel.feature(eINSTANCE, "VariableType", "name");
		EAttribute GROUP_TYPE__NAME = (EAttribute) SchemaModel.feature(eINSTANCE, "GroupType", "name");
		EAttribute DIMENSION_TYPE__NAME = (EAttribute) SchemaModel.feature(eINSTANCE, "DimensionType", "name");
	}
}
