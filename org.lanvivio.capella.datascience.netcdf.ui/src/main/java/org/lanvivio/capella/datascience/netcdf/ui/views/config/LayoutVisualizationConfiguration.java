package org.lanvivio.capella.datascience.netcdf.ui.views.config;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Display settings for the layout around a plotted variable. The constructor fills every field
 * from the preference store. When no store is available, the field initializers below are the
 * values that remain.
 */
public class LayoutVisualizationConfiguration extends AbstractVarVisualizationConfiguration {

  private boolean includeTitle = true;
  private boolean includeAxesInfo = true;
  private boolean includeScaleColorBar = true;
  private boolean includeStrokeInfo = true;
  private boolean includeFootnotes = true;
  private boolean includeStandardMargin = true;
  private boolean include = true;
  private float   borderWeight = 150;

  /**
   * Left null when no default display exists, so callers must handle a null background.
   */
  private Color background = (Display.getDefault() != null)?Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND):null;

  public LayoutVisualizationConfiguration() {
    // Field initializers run before this call, so stored preferences override them.
    initFromPreferences();
  }

  @Override
  public void initFromPreferences() {
    ScopedPreferenceStore eps = getScopedPreferenceStore();
    // Without a store every field keeps its initializer default.
    if (eps == null)
      return;

    // Background Color
    if (Display.getDefault() != null) {
      RGB backgroundRGB = StringConverter.asRGB(eps.getString("layoutBackgroundColor"), null);
      // An absent or unparsable color yields null here, and black is only
      // trusted when the key is actually stored. A color built here is a new SWT resource; the
      // system colors used below are shared and must not be disposed.
      if (backgroundRGB != null && (backgroundRGB.red != 0 || backgroundRGB.green != 0 || backgroundRGB.blue != 0 || eps.contains("layoutBackgroundColor")))
        setBackground(new Color(Display.getDefault(), backgroundRGB));
      else {
        // The same key is then read as an SWT system color constant; zero or negative selects the
        // widget background.
        int bgColor = eps.getInt("layoutBackgroundColor");
        if (bgColor > 0)
          setBackground(Display.getDefault().getSystemColor(bgColor));
        else
          setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

      }
    }

    // Border Weight
    float bw = eps.getFloat("layoutBorderWeight");
    // A missing key reads as 0, so a zero or negative weight falls back to 150. The boolean flags
    // below check contains first because getBoolean returns false for a missing key; an absent
    // flag therefore stays true.
    setBorderWeight(bw > 0?bw: 150);

    // Axes Information
    setIncludeAxesInfo(eps.contains("layoutIncludeAxesInfo") ? eps.getBoolean("layoutIncludeAxesInfo") : true);

    // Footnotes
    setIncludeFootnotes(eps.contains("layoutIncludeFootnotes") ? eps.getBoolean("layoutIncludeFootnotes") : true);

    // Layout include flag
    setInclude(eps.contains("layoutInclude") ? eps.getBoolean("layoutInclude") : true);

    // Scale Color bar
    setIncludeScaleColorBar(eps.contains("layoutIncludeScaleColorBar") ? eps.getBoolean("layoutIncludeScaleColorBar") : true);

    // Standard Margin
    setIncludeStandardMargin(eps.contains("layoutIncludeStandardMargin") ? eps.getBoolean("layoutIncludeStandardMargin") : true);

    // Stroke Information
    setIncludeStrokeInfo(eps.contains("layoutIncludeStrokeInfo") ? eps.getBoolean("layoutIncludeStrokeInfo") : true);

    // Title
    setIncludeTitle(eps.contains("layoutIncludeTitle") ? eps.getBoolean("layoutIncludeTitle") : true);

  }

  /**
   * @return the includeTitle
   */
  public boolean isIncludeTitle() {
    return includeTitle;
  }

  /**
   * @param includeTitle the includeTitle to set
   */
  public void setIncludeTitle(boolean includeTitle) {
    this.includeTitle = includeTitle;
  }

  /**
   * @return the includeAxesInfo
   */
  public boolean isIncludeAxesInfo() {
    return includeAxesInfo;
  }

  /**
   * @param includeAxesInfo the includeAxesInfo to set
   */
  public void setIncludeAxesInfo(boolean includeAxesInfo) {
    this.includeAxesInfo = includeAxesInfo;
  }

  /**
   * @return the includeScaleColorBar
   */
  public boolean isIncludeScaleColorBar() {
    return includeScaleColorBar;
  }

  /**
   * @param includeScaleColorBar the includeScaleColorBar to set
   */
  public void setIncludeScaleColorBar(boolean includeScaleColorBar) {
    this.includeScaleColorBar = includeScaleColorBar;
  }

  /**
   * @return the includeStrokeInfo
   */
  public boolean isIncludeStrokeInfo() {
    return includeStrokeInfo;
  }

  /**
   * @param includeStrokeInfo the includeStrokeInfo to set
   */
  public void setIncludeStrokeInfo(boolean includeStrokeInfo) {
    this.includeStrokeInfo = includeStrokeInfo;
  }

  /**
   * @return the includeFootnotes
   */
  public boolean isIncludeFootnotes() {
    return includeFootnotes;
  }

  /**
   * @param includeFootnotes the includeFootnotes to set
   */
  public void setIncludeFootnotes(boolean includeFootnotes) {
    this.includeFootnotes = includeFootnotes;
  }

  /**
   * @return the includeStandardMargin
   */
  public boolean isIncludeStandardMargin() {
    return includeStandardMargin;
  }

  /**
   * @param includeStandardMargin the includeStandardMargin to set
   */
  public void setIncludeStandardMargin(boolean includeStandardMargin) {
    this.includeStandardMargin = includeStandardMargin;
  }

  /**
   * @return the include
   */
  public boolean isInclude() {
    return include;
  }

  /**
   * @param include the include to set
   */
  public void setInclude(boolean include) {
    this.include = include;
  }

  /**
   * @return the borderWeight
   */
  public float getBorderWeight() {
    return borderWeight;
  }

  /**
   * @param borderWeight the borderWeight to set
   */
  public void setBorderWeight(float borderWeight) {
    this.borderWeight = borderWeight;
  }

  /**
   * @return the background
   */
  public Color getBackground() {
    return background;
  }

  /**
   * @param background the background to set
   */
  public void setBackground(Color background) {
    this.background = background;
  }
}
