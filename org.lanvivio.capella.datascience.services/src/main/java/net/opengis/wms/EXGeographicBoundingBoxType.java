/*
 * Typed accessors for a layer's longitude and latitude bounds, each reading or writing a named
 * feature through SchemaModel.
 */
package net.opengis.wms;

import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/**
 * The bounds of a layer in longitude and latitude.
 */
public interface EXGeographicBoundingBoxType extends EObject {
	default double getWestBoundLongitude() {
		// A null stored value reads as 0, so an empty box reports west, east, south and north all
		// as 0. A stored value of any Number type is converted with doubleValue.
		Object value = SchemaModel.get(this, "westBoundLongitude");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	/**
	 * The double reaches SchemaModel.set boxed as a Double.
	 */
	default void setWestBoundLongitude(double value) {
		SchemaModel.set(this, "westBoundLongitude", value);
	}

	default double getEastBoundLongitude() {
		Object value = SchemaModel.get(this, "eastBoundLongitude");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setEastBoundLongitude(double value) {
		SchemaModel.set(this, "eastBoundLongitude", value);
	}

	default double getSouthBoundLatitude() {
		Object value = SchemaModel.get(this, "southBoundLatitude");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setSouthBoundLatitude(double value) {
		SchemaModel.set(this, "southBoundLatitude", value);
	}

	default double getNorthBoundLatitude() {
		Object value = SchemaModel.get(this, "northBoundLatitude");
		return value == null ? 0 : ((Number) value).doubleValue();
	}

	default void setNorthBoundLatitude(double value) {
		SchemaModel.set(this, "northBoundLatitude", value);
	}
}
