package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.common.util.EList;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * A catalog of a server, its catalog.xml URL and its elements as last read.
 */
public interface TDSCatalog extends TDSElement {
	default String getCatlogXmlUrl() {
		return SchemaModel.string(this, "catlogXmlUrl");
	}

	default void setCatlogXmlUrl(String value) {
		SchemaModel.set(this, "catlogXmlUrl", value);
	}

	default EList<TDSElement> getElements() {
		return SchemaModel.list(this, "elements");
	}

	default TDSDataLineage getDataLineage() {
		return (TDSDataLineage) SchemaModel.get(this, "dataLineage");
	}

	default void setDataLineage(TDSDataLineage value) {
		SchemaModel.set(this, "dataLineage", value);
	}

	/** The catalog as read from the server; not saved, so read again from its URL in a reopened file. */
	default Object getCatalog() {
		if (SchemaModel.get(this, "catalog") == null && getCatlogXmlUrl() != null) {
			setCatalog(ThreddsUtils.readCatalog(getCatlogXmlUrl()));
		}
		return SchemaModel.get(this, "catalog");
	}

	default void setCatalog(Object value) {
		SchemaModel.set(this, "catalog", value);
	}

	default Object getTDSCatalog() {
		return SchemaModel.get(this, "catalog");
	}
}
