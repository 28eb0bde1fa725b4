/*
 * Gives a dataset's documentation as its mixed content: a FeatureMap of text and other content
 * entries, read from the model.
 */
package edu.ucar.unidata.namespaces.thredds.inv.catalog.v1;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;


/**
 * Documentation of a dataset: mixed text.
 */
public interface DocumentationType extends EObject {
	default FeatureMap getMixed() {
		return (FeatureMap) SchemaModel.get(this, "mixed");
	}
}
