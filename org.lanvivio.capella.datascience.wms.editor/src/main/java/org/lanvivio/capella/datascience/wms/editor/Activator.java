/*
 * Keeps this bundle's context and activator instance in static fields from start to stop, so other
 * code can reach them through getContext and getDefault.
 */
package org.lanvivio.capella.datascience.wms.editor;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin implements BundleActivator {

	public final static String PLUGIN_ID = "org.lanvivio.capella.datascience.wms.editor" ; //$NON-NLS-1$

	/**
	 * Null before start and after stop, so callers of getContext must expect null outside that
	 * window.
	 */
	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	private static Activator plugin = null;
	
	/*
	 * (non-Javadoc)
	 *
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		// Set only after super.start returns, so the static accessors never expose a bundle whose
		// start failed.
		Activator.context = bundleContext;
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		super.stop(bundleContext);
		Activator.context = null;
		plugin = null;
	}

	/**
	 * Returns the shared plug-in instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
