package org.lanvivio.capella.datascience.server.thredds.solvers.observation;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

import org.eclipse.polarsys.capella.datascience.thredds.services.ObservationType;

/**
 * Facade for observation type classification based on NcML heuristics.
 * Delegates all logic to the shared classifier in the thredds services package.
 */
public class ObservationNcmlClassifier {

    /**
     * Shares its name with the classifier it calls, so the call is fully qualified to avoid
     * resolving to this class.
     */
    public static ObservationType classify(NetcdfType ncml) {
        return org.eclipse.polarsys.capella.datascience.thredds.services.ObservationNcmlClassifier.classify(ncml);
    }

    /**
     * The match predicate calls this with a null NcML model for a name/URL-only pre-check.
     */
    public static ObservationType classify(NetcdfType ncml, String datasetName, String datasetUrl) {
        return org.eclipse.polarsys.capella.datascience.thredds.services.ObservationNcmlClassifier.classify(ncml, datasetName, datasetUrl);
    }
}
