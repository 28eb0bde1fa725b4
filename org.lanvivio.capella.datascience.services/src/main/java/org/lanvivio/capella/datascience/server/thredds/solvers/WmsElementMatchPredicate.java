package org.lanvivio.capella.datascience.server.thredds.solvers;

import java.util.function.Predicate;

import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;

/**
 * Symbolic name: org.lanvivio.capella.datascience.server.thredds
 *
 *
 * Predicate that allows matching {@link TDSDataset}s that have WMS service
 * definition.
 *
 *
 */
public class WmsElementMatchPredicate implements Predicate<TDSDataset> {

	/**
	 * (non-Javadoc)
	 *
	 * @see java.util.function.Predicate#test(java.lang.Object)
	 **/
	@Override
	public boolean test(TDSDataset t) {
		// Keys are lower-cased and matched by substring, so "WMS", "wms" and "OGC-WMS" all match.
		// A null dataset or service map gives false.
		if (t != null && t.getServiceUrls() != null) {
			return t.getServiceUrls().keySet().stream().map(k -> k.toLowerCase()).anyMatch(e -> e.contains("wms"));
		}
		return false;
	}
}
