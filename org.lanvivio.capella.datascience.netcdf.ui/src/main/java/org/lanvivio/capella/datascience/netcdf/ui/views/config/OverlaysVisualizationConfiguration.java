/*
 * Holds the drawing settings for shape overlays: a shape map, line color, weight, style and
 * visibility flag. The constructor calls initFromPreferences, which overwrites the field defaults
 * from the scoped preference store and falls back to them for absent or non-positive values. The
 * shapes map is never loaded here and stays null until setShapesMap.
 */
package org.lanvivio.capella.datascience.netcdf.ui.views.config;

import java.util.Map;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.sis.utils.ShpUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class OverlaysVisualizationConfiguration extends AbstractVarVisualizationConfiguration {


  private Map<String,ShpUtils.ShapeInfo> shapesMap;
  /**
   * The default is a shared system color, or null when no default display exists.
   */
  private Color      color = (Display.getDefault()!= null)?Display.getDefault().getSystemColor(SWT.COLOR_BLACK):null;
  private float      weight = 1;
  private int        style = 1;
  private boolean    isVisible = false;
  
  
  public OverlaysVisualizationConfiguration(){
    initFromPreferences();
  } 
  
  /* (non-Javadoc)
   * @see org.lanvivio.capella.datascience.netcdf.ui.views.config.AbstractVarVisualizationConfiguration#initFromPreferences()
   */
  @Override
  public void initFromPreferences() {
    ScopedPreferenceStore ppref = getScopedPreferenceStore();
    // Without a store, the field initializers remain as the configuration.
    if(ppref == null)
      return;
    
    // Get the color from preferences
    if (Display.getDefault() != null) {
      RGB overlayRGB = PreferenceConverter.getColor(ppref, "overlayColor");
      // An absent or unparsable key reads as black, so black is only used when the key is actually
      // stored; a color built here is a new SWT resource, unlike the shared system colors below.
      if(overlayRGB != null && (overlayRGB.red != 0 || overlayRGB.green != 0 || overlayRGB.blue != 0 || ppref.contains("overlayColor")))
          this.setColor(new Color(Display.getDefault(), overlayRGB));
      else {
        // The same key read as an int is taken as a system color constant; zero or less selects
        // black.
        int overlayColor = ppref.getInt("overlayColor");
        if (overlayColor > 0)
          setColor(Display.getDefault().getSystemColor(overlayColor));
        else
          setColor(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
      }
    }
    // Non-positive values fall back to 1, e.g. a stored 0 or an absent key gives style 1 while 3
    // stays 3.
    int st = ppref.getInt("overlayStyle");
    this.setStyle(st > 0?st:1);
    float w = ppref.getFloat("overlayWeight");
    this.setWeight(w > 0?w:1);
    // An absent key reads as false, so overlays start hidden.
    boolean b = ppref.getBoolean("overlayVisible");
    this.setVisible(b);
  }

  /**
   * @return the shapesMap
   */
  public Map<String,ShpUtils.ShapeInfo> getShapesMap() {
    return shapesMap;
  }

  /**
   * @param shapesMap the shapesMap to set
   */
  public void setShapesMap(Map<String,ShpUtils.ShapeInfo> shapesMap) {
    this.shapesMap = shapesMap;
  }

  /**
   * @return the color
   */
  public Color getColor() {
    return color;
  }

  /**
   * @param color the color to set
   */
  public void setColor(Color color) {
    this.color = color;
  }

  /**
   * @return the weight
   */
  public float getWeight() {
    return weight;
  }

  /**
   * @param weight the weight to set
   */
  public void setWeight(float weight) {
    this.weight = weight;
  }

  /**
   * @return the style
   */
  public int getStyle() {
    return style;
  }

  /**
   * @param style the style to set
   */
  public void setStyle(int style) {
    this.style = style;
  }

  /**
   * @return the isVisible
   */
  public boolean isVisible() {
    return isVisible;
  }

  /**
   * @param isVisible the isVisible to set
   */
  public void setVisible(boolean isVisible) {
    this.isVisible = isVisible;
  }
  
  
}
