package org.lanvivio.capella.datascience.netcdf.ui.views.config;

import java.util.Map;

import org.apache.sis.referencing.CRS;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Projection settings, filled from the preference store when constructed.
 */
public class MapProjectionVisualizationConfiguration extends AbstractVarVisualizationConfiguration {

  /**
   * Not read from preferences; null until setProjectionsMap is called.
   */
  private Map<String,CRS> projectionsMap;
  /**
   * Replaced by whatever the store returns for "projectionCrs" once initFromPreferences runs.
   */
  private String projectionCrs = "EPSG:4326"; //$NON-NLS-1$
  private float centerLonEast =0;
  private float centrerLatNorth =0;
  private float stdParallelNorth =0;
  
  
  public MapProjectionVisualizationConfiguration(){
    initFromPreferences();
  } 
  
  @Override
  public void initFromPreferences() {
    ScopedPreferenceStore ppref = getScopedPreferenceStore();
    // Values are stored exactly as read, with no fallback. A missing float key gives 0, the same
    // as the field defaults.
    setCentrerLatNorth(ppref.getFloat("projectionCentrerLatNorth"));
    setCenterLonEast(ppref.getFloat("projectionCenterLonEast"));
    setProjectionCrs(ppref.getString("projectionCrs"));
    setStdParallelNorth(ppref.getFloat("projectionStdParallelNorth"));
    
  }


  /**
   * @return the projectionsMap
   */
  public Map<String,CRS> getProjectionsMap() {
    return projectionsMap;
  }


  /**
   * @param projectionsMap the projectionsMap to set
   */
  public void setProjectionsMap(Map<String,CRS> projectionsMap) {
    this.projectionsMap = projectionsMap;
  }


  /**
   * @return the projectionCrs
   */
  public String getProjectionCrs() {
    return projectionCrs;
  }


  /**
   * @param projectionCrs the projectionCrs to set
   */
  public void setProjectionCrs(String projectionCrs) {
    this.projectionCrs = projectionCrs;
  }


  /**
   * @return the centerLonEast
   */
  public float getCenterLonEast() {
    return centerLonEast;
  }


  /**
   * @param centerLonEast the centerLonEast to set
   */
  public void setCenterLonEast(float centerLonEast) {
    this.centerLonEast = centerLonEast;
  }


  /**
   * @return the centrerLatNorth
   */
  public float getCentrerLatNorth() {
    return centrerLatNorth;
  }


  /**
   * @param centrerLatNorth the centrerLatNorth to set
   */
  public void setCentrerLatNorth(float centrerLatNorth) {
    this.centrerLatNorth = centrerLatNorth;
  }


  /**
   * @return the stdParallelNorth
   */
  public float getStdParallelNorth() {
    return stdParallelNorth;
  }


  /**
   * @param stdParallelNorth the stdParallelNorth to set
   */
  public void setStdParallelNorth(float stdParallelNorth) {
    this.stdParallelNorth = stdParallelNorth;
  }
  
}
