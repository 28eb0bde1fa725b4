package net.opengis.wms;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * An operation: its formats and where it is served.
 */
public interface OperationType extends EObject {
	default EList<DCPTypeType> getDCPType() {
		return SchemaModel.list(this, "dCPType");
	}

	default EList<String> getFormat() {
		return SchemaModel.list(this, "format");
	}
}
