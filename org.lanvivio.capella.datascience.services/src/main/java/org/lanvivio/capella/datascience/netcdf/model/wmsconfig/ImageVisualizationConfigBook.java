/*
 * A named set of WMS map configurations with a reference to the active one, read and written
 * through SchemaModel by feature name.
 */
package org.lanvivio.capella.datascience.netcdf.model.wmsconfig;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A book of WMS maps, one of them active.
 */
public interface ImageVisualizationConfigBook extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default void setName(String value) {
		SchemaModel.set(this, "name", value);
	}

	default EList<ImageVisualizationConfig> getConfigurations() {
		return SchemaModel.list(this, "configurations");
	}

	/**
	 * null when unset; WMSConfigResourceUtils.loadConfigFromFile then falls back to the first
	 * configuration, or to null for an empty book.
	 */
	default ImageVisualizationConfig getActiveConfiguration() {
		return (ImageVisualizationConfig) SchemaModel.get(this, "activeConfiguration");
	}

	default void setActiveConfiguration(ImageVisualizationConfig value) {
		SchemaModel.set(this, "activeConfiguration", value);
	}
}
