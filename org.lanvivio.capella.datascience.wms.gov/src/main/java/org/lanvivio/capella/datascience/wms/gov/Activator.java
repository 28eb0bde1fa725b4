/*
 * Ties the plug-in's life cycle to static state: start stores the bundle context and the running
 * instance in static fields, and stop clears both, so getContext and getDefault return null before
 * start and after stop.
 */
package org.lanvivio.capella.datascience.wms.gov;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin implements BundleActivator {
  // The plug-in ID
  public static final String PLUGIN_ID = "org.lanvivio.capella.datascience.wms.gov"; //$NON-NLS-1$

  private static BundleContext context;

  // The shared instance
  private static Activator plugin = null;

  public static BundleContext getContext() {
    return context;
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception {
    super.start(bundleContext);
    Activator.context = bundleContext;
    plugin = this;
  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    super.stop(bundleContext);
    // Both fields are cleared only after super.stop returns, so static callers see null rather
    // than a stopped bundle's context.
    context = null;
    plugin = null;
  }

  public static Activator getDefault() {
    return plugin;
  }
}
