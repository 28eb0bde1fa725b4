/*
 * Plug-in activator for the services bundle. On start it keeps the bundle context in a static
 * field, sets up Log4j from the bundle's resources/log4j.properties with the log file
 * services.log, and registers nine harvest solvers as OSGi services under the
 * ThreddsServiceHarvestingSolver interface. The constructor publishes the instance through
 * getDefault, and stop clears it again.
 */
package org.lanvivio.capella.datascience.services;

import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsNcmlServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsOdap2NcmlServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsServiceHarvestingSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsWmsFeatureInfoServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsWmsServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsBufrServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsBuoyServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsMetarServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsSynopticServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsUpperAirServiceHarvestSolver;

public class Activator extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "org.lanvivio.capella.datascience.services";

    // The shared instance
    private static Activator plugin;

    /**
     * The constructor
     */
    public Activator() {
	plugin = this;
    }

    private static BundleContext context;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
	// super.start runs first so AbstractUIPlugin finishes its own setup before logging is
	// configured and services are registered.
	super.start(bundleContext);

	Activator.context = bundleContext;

	// getEntry resolves a path inside this bundle; LoggerUtil turns it into a file URL, loads it,
	// and points the file appender at services.log under the workspace instance area. An
	// IOException there propagates out of start, so none of the solvers below are registered.
	final URL confURL = bundleContext.getBundle().getEntry("resources/log4j.properties");
	LoggerUtil.instance.initializeLog4j("log4j.netcdf.services.logging.file", "services.log", confURL);
	Logger.getLogger(this.getClass()).info("Netcdf Services logger is being initialized");

	// Every solver is registered under the same interface with null service properties, so a
	// registry lookup tells them apart only by their implementation classes.
	bundleContext.registerService(ThreddsServiceHarvestingSolver.class, new ThreddsMetarServiceHarvestSolver(),
		null);
	bundleContext.registerService(ThreddsServiceHarvestingSolver.class, new ThreddsBuoyServiceHarvestSolver(),
		null);
	bundleContext.registerService(ThreddsServiceHarvestingSolver.class, new ThreddsSynopticServiceHarvestSolver(),
		null);
	bundleContext.registerService(ThreddsServiceHarvestingSolver.class, new ThreddsUpperAirServiceHarvestSolver(),
		null);
	bundleContext.registerService(ThreddsServiceHarvestingSolver.class, new ThreddsBufrServiceHarvestSolver(),
		null);

	bundleContext.registerService(ThreddsServiceHarvestingSolver.class, new ThreddsNcmlServiceHarvestSolver(),
		null);

	bundleContext.registerService(ThreddsServiceHarvestingSolver.class, new ThreddsWmsServiceHarvestSolver(),
		null);
	bundleContext.registerService(ThreddsServiceHarvestingSolver.class,
		new ThreddsOdap2NcmlServiceHarvestSolver(), null);
	bundleContext.registerService(ThreddsServiceHarvestingSolver.class,
		new ThreddsWmsFeatureInfoServiceHarvestSolver(), null);

    }

    /**
     * Returns the context saved in start; it is null until start has run.
     */
    public static BundleContext getContext() {
	return context;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
	// Cleared before super.stop so getDefault returns null once the bundle is stopping.
	plugin = null;
	super.stop(bundleContext);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
	return plugin;
    }

}
