/*
 * Binds the shared observation harvesting flow to ObservationType.SYNOPTIC, so resolution kind,
 * filtering, classification and built capabilities all target SYNOPTIC.
 */
package org.lanvivio.capella.datascience.server.thredds.solvers.observation;

import org.eclipse.polarsys.capella.datascience.thredds.services.ObservationType;

/**
 * SYNOPTIC observation harvesting solver.
 */
public class ThreddsSynopticServiceHarvestSolver extends AbstractThreddsObservationHarvestSolver {

    @Override
    public ObservationType getObservationType() {
        return ObservationType.SYNOPTIC;
    }
}
