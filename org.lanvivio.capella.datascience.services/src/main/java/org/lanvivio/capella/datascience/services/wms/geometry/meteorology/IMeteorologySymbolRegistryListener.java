package org.lanvivio.capella.datascience.services.wms.geometry.meteorology;

/**
 * Observer that is notified whenever the meteorological symbol library changes.
 *
 * Implementations should update their view (e.g. Cesium map layers, Sirius palette
 * items) in response to {@link #symbolsChanged(MeteorologySymbolRegistry)}.
 */
public interface IMeteorologySymbolRegistryListener {

	/**
	 * Called after the registry has been mutated.
	 *
	 * @param registry the registry that changed.
	 */
	void symbolsChanged(MeteorologySymbolRegistry registry);
}
