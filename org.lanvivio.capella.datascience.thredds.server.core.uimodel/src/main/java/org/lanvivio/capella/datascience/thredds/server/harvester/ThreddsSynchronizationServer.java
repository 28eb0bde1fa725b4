/*
 * Copies the container's environment into the harvester's system properties, builds one harvester,
 * and then blocks in the runner until harvesting ends. The harvester comes from a .thredds file
 * made from the target URL when one is given, else from its boolean constructor. Once the run
 * ends, the workspace is saved and the status becomes the exit code. stop() may be called from
 * another thread while start() is still blocked and reaches the harvester through a shared
 * volatile field.
 */
package org.lanvivio.capella.datascience.thredds.server.harvester;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;

/**
 * The headless harvester (application
 * org.lanvivio.capella.datascience.thredds.server.core.uimodel.threddsSynchronizationServer), as the
 * harvester container runs it. It harvests HARVEST_TARGET_URL (a catalog.xml URL), else the .thredds
 * file ORIGINAL_THREDDS_FILE, into the workspace's session project, once or, with
 * HARVEST_CONTINUOUS=true, every HARVEST_INTERVAL_SECONDS. The environment variables fill the
 * harvester's system properties that are not set: ORIGINAL_THREDDS_FILE (original.thredds.file),
 * HARVEST_DEST_FILE (harvester.thredds.file), HARVEST_RESOLUTIONS (harvester.thredds.resolutions),
 * HARVEST_NB_THREADS (harvester.threads).
 */
public class ThreddsSynchronizationServer implements IApplication {

	private static final String TAG = "ThreddsSynchronizationServer";

	/**
	 * Volatile so that stop(), called from another thread, sees the harvester that start()
	 * assigned.
	 */
	private volatile ThreddsHarvester harvester;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Map<String, String> env = System.getenv();
		String[][] properties = { { "ORIGINAL_THREDDS_FILE", "original.thredds.file" }, { "HARVEST_DEST_FILE", "harvester.thredds.file" },
				{ "HARVEST_RESOLUTIONS", "harvester.thredds.resolutions" }, { "HARVEST_NB_THREADS", "harvester.threads" } };
		for (String[] p : properties) {
			// A property already set, such as one given with -D, wins. Blank variables are skipped
			// and values are trimmed.
			if (System.getProperty(p[1]) == null && env.get(p[0]) != null && !env.get(p[0]).isBlank()) {
				System.setProperty(p[1], env.get(p[0]).trim());
			}
		}
		String url = env.getOrDefault("HARVEST_TARGET_URL", "").trim();
		// parseBoolean is true only for "true", in any case. An absent or other value means a
		// single run.
		boolean continuous = Boolean.parseBoolean(env.get("HARVEST_CONTINUOUS"));
		// A non-numeric value throws NumberFormatException before any harvest starts. The default
		// of 3600 is one hour.
		int interval = Integer.parseInt(env.getOrDefault("HARVEST_INTERVAL_SECONDS", "3600").trim());
		ThreddsLogUtil.info(TAG, "Harvesting " + (url.isEmpty() ? System.getProperty("original.thredds.file") : url)
				+ (continuous ? " every " + interval + " s" : " once") + " into " + ResourcesPlugin.getWorkspace().getRoot().getLocation());
		if (url.isEmpty()) {
			// With no URL, the log line above names original.thredds.file as the source.
			harvester = new ThreddsHarvester(true);
		} else {
			String modes = System.getProperty("harvester.thredds.resolutions", "");
			// "a,b" gives [a, b]. split does not trim, so "a, b" keeps " b" with its space.
			List<String> resolutions = modes.isEmpty() ? List.of() : Arrays.asList(modes.split(","));
			// For a URL ending in catalog.xml this writes catalog.thredds into this run's
			// harvest_<session id> project.
			harvester = new ThreddsHarvester(ThreddsHarvesterUtils.createNewThreddsResource(List.of(url)), resolutions);
		}
		context.applicationRunning();
		IStatus status = HarvestingRunnerService.getInstance().runHarvester(harvester, continuous, interval, new NullProgressMonitor());
		ThreddsLogUtil.info(TAG, "Harvesting ended: " + status.getMessage());
		// Saving the workspace records the session project in the workspace's saved state before
		// the application returns.
		ResourcesPlugin.getWorkspace().save(true, null);
		// IStatus.isOK is true only for OK severity, so a WARNING status also exits with 1.
		return status.isOK() ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
		ThreddsHarvester running = harvester;
		if (running != null) {
			// If stop() comes before start() has assigned the field, nothing is stopped.
			running.stop();
		}
	}
}
