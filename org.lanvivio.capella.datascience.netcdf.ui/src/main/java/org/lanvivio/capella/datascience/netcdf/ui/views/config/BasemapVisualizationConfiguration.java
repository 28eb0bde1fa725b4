/*
 * Holds the basemap display settings. The field initializers are the defaults, and the constructor
 * then overwrites them through initFromPreferences from the plug-in's instance-scope preferences;
 * when no store is available the defaults stay.
 */
package org.lanvivio.capella.datascience.netcdf.ui.views.config;

import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Basemap settings: visibility, opacity (0..100) and type (RASTER_SHADED_RELIEF, VECTOR_COASTLINES,
 * VECTOR_LAND_OCEAN or NONE), filled from the preference store on construction.
 */
public class BasemapVisualizationConfiguration extends AbstractVarVisualizationConfiguration {

  private boolean visible = true;
  private int opacity = 85;
  private String basemapType = "RASTER_SHADED_RELIEF"; //$NON-NLS-1$

  public BasemapVisualizationConfiguration() {
    initFromPreferences();
  }

  @Override
  public void initFromPreferences() {
    ScopedPreferenceStore ppref = getScopedPreferenceStore();
    if (ppref == null)
      return;
    // Visibility and opacity check contains first, because a missing key would read as false or 0.
    // An absent key keeps true and 85, and a stored opacity is passed on as it is.
    setVisible(ppref.contains("basemapVisible") ? ppref.getBoolean("basemapVisible") : true);
    setOpacity(ppref.contains("basemapOpacity") ? ppref.getInt("basemapOpacity") : 85);
    String type = ppref.getString("basemapType");
    setBasemapType(type != null && !type.isEmpty() ? type : "RASTER_SHADED_RELIEF"); //$NON-NLS-1$
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setOpacity(int opacity) {
    this.opacity = opacity;
  }

  public void setBasemapType(String basemapType) {
    this.basemapType = basemapType;
  }
}
