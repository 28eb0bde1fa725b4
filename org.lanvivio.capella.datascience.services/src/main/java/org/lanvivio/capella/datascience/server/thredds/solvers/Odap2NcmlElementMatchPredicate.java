package org.lanvivio.capella.datascience.server.thredds.solvers;

import java.util.function.Predicate;

import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;

public class Odap2NcmlElementMatchPredicate implements Predicate<TDSDataset>{

	/**
	 * Evaluates this predicate on the given argument.
	 *
	 * @param t the input argument
	 * @return {@code true} if the input argument matches the predicate, otherwise
	 * {@code false}
	 */
	@Override
	public boolean test(TDSDataset t) {
		// Matches when any service key contains "opendap" or "odap" in any case, e.g. "OpenDAP"; a
		// null dataset or service map never matches.
		if (t != null && t.getServiceUrls() != null) {
			var match = t.getServiceUrls().keySet().stream()
					.map(k -> k.toLowerCase())
					.anyMatch(e -> e.contains("opendap") || e.contains("odap"));
			return match;
		}
		return false;
	}

}
