/*
 * A named book of plot configurations that keeps a list of them and a reference to the active one,
 * both read and written through SchemaModel under string keys.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A book of plot configurations, one of them active.
 */
public interface NCVisualizationConfigBook extends EObject {
	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default EList<NCVisualizationConfig> getConfigurations() {
		// The list returned is the one stored under configurations, and the active configuration
		// is held under its own key beside it.
		return SchemaModel.list(this, "configurations");
	}

	default NCVisualizationConfig getActiveConfiguration() {
		return (NCVisualizationConfig) SchemaModel.get(this, "activeConfiguration");
	}

	default void setActiveConfiguration(NCVisualizationConfig value) {
		SchemaModel.set(this, "activeConfiguration", value);
	}
}
