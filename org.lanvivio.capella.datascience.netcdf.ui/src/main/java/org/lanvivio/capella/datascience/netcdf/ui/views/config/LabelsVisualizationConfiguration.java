/*
 * Gathers the texts of a plot and their styling, starting from the field initializer defaults. The
 * constructor replaces those defaults through initFromPreferences from the plug-in's
 * instance-scope preferences. Strings fall back to a default when stored empty, sizes fall back
 * when stored zero or negative, and the two display flags stay on unless a stored value turns them
 * off. The remaining members are getter and setter pairs.
 */
package org.lanvivio.capella.datascience.netcdf.ui.views.config;

import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The texts of a plot: title, subtitle, footnote, their font and sizes, the number format and
 * whether the min/max and the date are shown, filled from the preference store on construction.
 */
public class LabelsVisualizationConfiguration extends AbstractVarVisualizationConfiguration {

  private String title = ""; //$NON-NLS-1$
  private String subTitle = ""; //$NON-NLS-1$
  private String footNote = ""; //$NON-NLS-1$
  private String fontName = "SansSerif"; //$NON-NLS-1$
  private String textformat = "%.1f"; //$NON-NLS-1$
  private int titleFontSize = 8;
  private int subTitleFontSize = 6;
  private int footnoteFontSize = 5;
  private boolean showMinMax = true;
  private boolean showDate = true;

  public LabelsVisualizationConfiguration() {
    initFromPreferences();
  }

  @Override
  public void initFromPreferences() {
    ScopedPreferenceStore ppref = getScopedPreferenceStore();
    if (ppref == null)
      return;
    // The three texts are copied as stored, with no fallback, so a missing key gives an empty
    // string, the same as the field default.
    setTitle(ppref.getString("labelsTitle"));
    setSubTitle(ppref.getString("labelsSubTile"));
    setFootNote(ppref.getString("labelsFootnote"));
    String font = ppref.getString("labelsFontName");
    setFontName(font != null && !font.isEmpty() ? font : "SansSerif"); //$NON-NLS-1$
    // An empty stored format falls back to "%.1f"; a non-empty one is kept exactly as stored.
    String format = ppref.getString("labelsTextFormat");
    setTextformat(format != null && !format.isEmpty() ? format : "%.1f"); //$NON-NLS-1$
    // One int variable is reused for all three sizes, and each missing or non-positive value takes
    // its own default. For example, a stored title size of 0 gives 8, while 12 stays 12.
    int size = ppref.getInt("labelsTitleFontSize");
    setTitleFontSize(size > 0 ? size : 8);
    size = ppref.getInt("labelsSubTitleFontSize");
    setSubTitleFontSize(size > 0 ? size : 6);
    size = ppref.getInt("labelsFootNoteFontSize");
    setFootnoteFontSize(size > 0 ? size : 5);
    // The contains check comes first because getBoolean answers false for a missing key, which
    // would switch off the min/max and the date, both shown by default.
    setShowMinMax(ppref.contains("labelsShowMinMax") ? ppref.getBoolean("labelsShowMinMax") : true);
    setShowDate(ppref.contains("labelsShowDate") ? ppref.getBoolean("labelsShowDate") : true);
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSubTitle() {
    return subTitle;
  }

  public void setSubTitle(String subTitle) {
    this.subTitle = subTitle;
  }

  public String getFootNote() {
    return footNote;
  }

  public void setFootNote(String footNote) {
    this.footNote = footNote;
  }

  public String getFontName() {
    return fontName;
  }

  public void setFontName(String fontName) {
    this.fontName = fontName;
  }

  public String getTextformat() {
    return textformat;
  }

  public void setTextformat(String textformat) {
    this.textformat = textformat;
  }

  public int getTitleFontSize() {
    return titleFontSize;
  }

  public void setTitleFontSize(int titleFontSize) {
    this.titleFontSize = titleFontSize;
  }

  public int getSubTitleFontSize() {
    return subTitleFontSize;
  }

  public void setSubTitleFontSize(int subTitleFontSize) {
    this.subTitleFontSize = subTitleFontSize;
  }

  public int getFootnoteFontSize() {
    return footnoteFontSize;
  }

  public void setFootnoteFontSize(int footnoteFontSize) {
    this.footnoteFontSize = footnoteFontSize;
  }

  public boolean isShowMinMax() {
    return showMinMax;
  }

  public void setShowMinMax(boolean showMinMax) {
    this.showMinMax = showMinMax;
  }

  public boolean isShowDate() {
    return showDate;
  }

  public void setShowDate(boolean showDate) {
    this.showDate = showDate;
  }
}
