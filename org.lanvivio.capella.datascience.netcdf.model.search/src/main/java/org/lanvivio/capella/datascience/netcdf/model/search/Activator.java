package org.lanvivio.capella.datascience.netcdf.model.search;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The THREDDS model search plug-in.
 */
public class Activator extends Plugin {

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * The running plug-in, null outside the workbench.
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
