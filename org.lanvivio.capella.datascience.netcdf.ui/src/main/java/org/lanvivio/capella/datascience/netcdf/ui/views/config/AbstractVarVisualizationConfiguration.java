package org.lanvivio.capella.datascience.netcdf.ui.views.config;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * A section of a plot's settings (grid, layout, labels ...), filled from the plot preferences of
 * the plug-in.
 */
public abstract class AbstractVarVisualizationConfiguration {

  public abstract void initFromPreferences();

  /**
   * The instance-scope preferences of the plug-in; null when the preference service is not
   * available.
   */
  protected ScopedPreferenceStore getScopedPreferenceStore() {
    try {
      return new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.lanvivio.capella.datascience.netcdf.ui");
    } catch (RuntimeException e) {
      return null;
    }
  }
}
