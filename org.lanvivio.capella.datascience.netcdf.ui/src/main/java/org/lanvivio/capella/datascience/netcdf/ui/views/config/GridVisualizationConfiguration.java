/*
 * Collects the settings of the grid drawn over a map plot. Field initializers give the defaults,
 * and the constructor then reloads them through initFromPreferences from the plug-in's
 * instance-scope preferences. Numeric keys fall back to their default when the stored value is
 * zero or negative. The stroke style is mapped from a stored name to an SWT line constant, and the
 * remaining members are plain getter and setter pairs.
 */
package org.lanvivio.capella.datascience.netcdf.ui.views.config;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Settings of the grid drawn over the map: spacing, stroke, colour, label font and visibility,
 * filled from the preference store on construction.
 */
public class GridVisualizationConfiguration extends AbstractVarVisualizationConfiguration {

  private float spacingEW = 15;
  private float spacingNS = 15;
  private boolean offsetParrallelToEquator = false;
  private int strokeStyle = SWT.LINE_SOLID;
  private RGB color = new RGB(0, 0, 0);
  private float weight = 50;
  private String labelFont = "SansSerif"; //$NON-NLS-1$
  private float sizeFont = 6.5f;
  private boolean visible = false;

  public GridVisualizationConfiguration() {
    initFromPreferences();
  }

  @Override
  public void initFromPreferences() {
    ScopedPreferenceStore ppref = getScopedPreferenceStore();
    if (ppref == null)
      return;
    // The colour is read only when its key exists, so without it the black initializer stays.
    if (ppref.contains("gridStrokeColor"))
      setColor(PreferenceConverter.getColor(ppref, "gridStrokeColor"));
    // A missing float key reads as 0, which the > 0 test turns into the default of 15. For
    // example, a stored 7.5 is kept, while 0 or -3 becomes 15.
    float ew = ppref.getFloat("gridSpacingEW");
    setSpacingEW(ew > 0 ? ew : 15);
    float ns = ppref.getFloat("gridSpacingNS");
    setSpacingNS(ns > 0 ? ns : 15);
    setOffsetParrallelToEquator(ppref.getBoolean("gridOffsetParrallelToEquator"));
    // The preference page stores the style by name (SOLID, DASH ...).
    switch (ppref.getString("gridStrokeStyle").trim().toUpperCase()) {
    case "DASH":
      setStrokeStyle(SWT.LINE_DASH);
      break;
    case "DOT":
      setStrokeStyle(SWT.LINE_DOT);
      break;
    case "DASHDOT":
      setStrokeStyle(SWT.LINE_DASHDOT);
      break;
    case "DASHDOTDOT":
      setStrokeStyle(SWT.LINE_DASHDOTDOT);
      break;
    default:
      setStrokeStyle(SWT.LINE_SOLID);
    }
    float w = ppref.getFloat("gridStrokeWeight");
    setWeight(w > 0 ? w : 50);
    String font = ppref.getString("gridLabelFont");
    setLabelFont(font != null && !font.isEmpty() ? font : "SansSerif"); //$NON-NLS-1$
    float size = ppref.getFloat("gridSizeFont");
    setSizeFont(size > 0 ? size : 6.5f);
    // This reads getBoolean without a contains check, unlike the basemap flags, so a missing key
    // leaves the grid hidden, which matches the false default.
    setVisible(ppref.getBoolean("gridSizeVisible"));
  }

  public float getSpacingEW() {
    return spacingEW;
  }

  public void setSpacingEW(float spacingEW) {
    this.spacingEW = spacingEW;
  }

  public float getSpacingNS() {
    return spacingNS;
  }

  public void setSpacingNS(float spacingNS) {
    this.spacingNS = spacingNS;
  }

  public boolean isOffsetParrallelToEquator() {
    return offsetParrallelToEquator;
  }

  public void setOffsetParrallelToEquator(boolean offsetParrallelToEquator) {
    this.offsetParrallelToEquator = offsetParrallelToEquator;
  }

  public int getStrokeStyle() {
    return strokeStyle;
  }

  public void setStrokeStyle(int strokeStyle) {
    this.strokeStyle = strokeStyle;
  }

  public RGB getColor() {
    return color;
  }

  public void setColor(RGB color) {
    this.color = color;
  }

  public float getWeight() {
    return weight;
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }

  public String getLabelFont() {
    return labelFont;
  }

  public void setLabelFont(String labelFont) {
    this.labelFont = labelFont;
  }

  public float getSizeFont() {
    return sizeFont;
  }

  public void setSizeFont(float sizeFont) {
    this.sizeFont = sizeFont;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}
