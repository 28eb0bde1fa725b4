package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The root of a .thredds file: the THREDDS servers.
 */
public interface TDSServersRegistry extends EObject {
	default EList<TDSServer> getServers() {
		return SchemaModel.list(this, "servers");
	}
}
