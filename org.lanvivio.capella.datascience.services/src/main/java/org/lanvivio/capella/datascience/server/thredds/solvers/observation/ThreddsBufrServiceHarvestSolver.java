/*
 * Binds the shared observation harvesting flow to ObservationType.BUFR, so resolution kind,
 * filtering, classification and built capabilities all target BUFR.
 */
package org.lanvivio.capella.datascience.server.thredds.solvers.observation;

import org.eclipse.polarsys.capella.datascience.thredds.services.ObservationType;

/**
 * BUFR observation harvesting solver.
 */
public class ThreddsBufrServiceHarvestSolver extends AbstractThreddsObservationHarvestSolver {

    @Override
    public ObservationType getObservationType() {
        return ObservationType.BUFR;
    }
}
