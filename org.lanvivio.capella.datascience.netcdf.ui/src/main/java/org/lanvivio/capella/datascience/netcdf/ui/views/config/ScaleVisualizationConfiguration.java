package org.lanvivio.capella.datascience.netcdf.ui.views.config;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Color-bar scale settings: range, units, palette, ticks and caption. Fields have package access,
 * so classes in this package can read or write them without the setters. rangeMin and rangeMax are
 * never loaded from preferences and start at 0.
 */
public class ScaleVisualizationConfiguration extends AbstractVarVisualizationConfiguration {

  // Range Group
  float rangeMin, rangeMax;
  boolean fitToData;
  boolean alwaysFit;
  
  // Units Group
  int unitStyle = 0; 
  /**
   * initFromPreferences maps a stored 0 to 1 for unitOf and unitMult, but keeps negative values.
   */
  int unitOf= 1;
  int unitMult = 1; 
  /**
   * This default holds only without a store. initFromPreferences copies unitExponent as read, so a
   * missing key gives 0.
   */
  int unitExponent = 1; 
  
  // ColorBar Group
  String colorBarPaletteId;
  boolean reverseColorBar;
  /**
   * Null when no default display exists.
   */
  Color fillColor =   (Display.getDefault()!=null)?Display.getDefault().getSystemColor(SWT.COLOR_GRAY):null; 
  int location;
  float length = 60;
  int outliersOn = 0; 
  int shape = 0;  
  int gap=0; 
  int borderweight = 100; 
  
  // Ticks Group
  int majorDivisions =5; 
  int minorDivisions=2; 
  /**
   * A printf-style pattern; for example, 3.14159 formats as "3.1".
   */
  String labelFormat = "%.1f"; //$NON-NLS-1$
  float tickFontSize= 11;
  int majorTickLength = 0;
  
  // Custom Scale Group
  int captionMode =0;
  String customCaption = "Scale Caption"; //$NON-NLS-1$
  /**
   * Not read from preferences; only the setter changes it.
   */
  float captionFontSize =11;
  int captionLocation=0;
  
  /**
   * Both visibility flags default to true and stay true when their keys are absent.
   */
  boolean axisBarsVisible = true;
  boolean rangeBarVisible = true;
  
  
  /**
   * Create the default configuration and load preferences
   */
  public ScaleVisualizationConfiguration(){
    initFromPreferences();    
  }
  
  /* (non-Javadoc)
   * @see org.lanvivio.capella.datascience.netcdf.ui.views.config.AbstractVarVisualizationConfiguration#initFromPreferences()
   */
  @Override
  public void initFromPreferences() {
    ScopedPreferenceStore ppref = getScopedPreferenceStore();
    // Without a store every field keeps its initializer default.
    if(ppref == null)
      return;
    
    if (Display.getDefault() != null) {
      RGB fillRGB = PreferenceConverter.getColor(ppref, "colorbarFillColor");
      // Black from PreferenceConverter also stands for an absent or unparsable color, so it is
      // accepted only when the key is stored. A color built here is a new resource, unlike the
      // shared system colors.
      if(fillRGB != null && (fillRGB.red != 0 || fillRGB.green != 0 || fillRGB.blue != 0 || ppref.contains("colorbarFillColor")))
          this.setFillColor(new Color(Display.getDefault(), fillRGB));
      else {
        // Otherwise a positive value selects an SWT system color; else gray.
        int fillCol = ppref.getInt("colorbarFillColor");
        if (fillCol > 0)
          setFillColor(Display.getDefault().getSystemColor(fillCol));
        else
          setFillColor(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
      }
    }
    
    int bw = ppref.getInt("colorbarBorderweight");
    // Missing int and float keys read as 0. A zero or negative border weight, length or tick font
    // size falls back to the field defaults 100, 60 and 11.
    setBorderweight(bw>0 ? bw : 100);
    // Gap, location, outliers status, shape, caption settings and major tick length are taken as
    // read, so a missing key gives 0.
    setGap(ppref.getInt("colorbarGap"));
    float len = ppref.getFloat("colorBarLength");
    setLength(len>0 ? len : 60);
    setLocation(ppref.getInt("colorbarLocation"));
    setOutliersOn(ppref.getInt("colorbarOutliersStatus"));
    String paletteId = ppref.getString("colorBarPaletteId");
    // A null or empty palette id falls back to "Spectral".
    setColorBarPaletteId(paletteId != null && !paletteId.isEmpty() ? paletteId : "Spectral");  //$NON-NLS-1$
    setReverseColorBar(ppref.getBoolean("reverseColorBar"));
    setShape(ppref.getInt("shapeKind"));
    
    float tickFs = ppref.getFloat("tickFontSize");
    setTickFontSize(tickFs>0 ? tickFs : 11 );
    setCaptionLocation(ppref.getInt("ticksCaptionLocation"));
    setCaptionMode(ppref.getInt("ticksCaptionMode"));
    
    
    String caption = ppref.getString("customScaleCaption");
    setCustomCaption(caption != null && !caption.isEmpty() ? caption : "Scale Caption");  //$NON-NLS-1$
    String labelFmt = ppref.getString("ticksLabelFormat");
    // A null or empty format falls back to the same "%.1f" as the field default.
    setLabelFormat(labelFmt != null && !labelFmt.isEmpty() ? labelFmt : "%.1f");  //$NON-NLS-1$
    int majDiv = ppref.getInt("ticksMajorDivisions");
    // Zero or negative division counts fall back to 5 major and 2 minor.
    setMajorDivisions(majDiv > 0 ? majDiv : 5);
    setMajorTickLength(ppref.getInt("majorTickLength"));
    int minDiv  = ppref.getInt("ticksMinorDivisions");
    setMinorDivisions(minDiv > 0 ? minDiv : 2);
    setUnitStyle(ppref.getInt("unitMode"));
    setUnitExponent(ppref.getInt("unitExponent"));
    int uMult = ppref.getInt("unitMult");
    // Only zero is replaced; a negative multiplier is kept.
    setUnitMult(  uMult != 0 ? uMult : 1);
    int uOf =  ppref.getInt("unitOfScale");
    setUnitOf( uOf != 0 ? uOf : 1);
    // Range flags default to false, the getBoolean result for a missing key.
    setFitToData(ppref.getBoolean("rangeFitToData"));
    setAlwaysFit(ppref.getBoolean("rangeAlwaysFit"));
    // getBoolean gives false for a missing key, so contains is checked first to keep the default
    // true.
    setAxisBarsVisible(ppref.contains("axisBarsVisible") ? ppref.getBoolean("axisBarsVisible"):true);
    setRangeBarVisible(ppref.contains("rangeBarVisible") ? ppref.getBoolean("rangeBarVisible"):true);
  }

  /**
   * @return the rangeMin
   */
  public float getRangeMin() {
    return rangeMin;
  }

  /**
   * @param rangeMin the rangeMin to set
   */
  public void setRangeMin(float rangeMin) {
    this.rangeMin = rangeMin;
  }

  /**
   * @return the rangeMax
   */
  public float getRangeMax() {
    return rangeMax;
  }

  /**
   * @param rangeMax the rangeMax to set
   */
  public void setRangeMax(float rangeMax) {
    this.rangeMax = rangeMax;
  }

  /**
   * @return the fitToData
   */
  public boolean isFitToData() {
    return fitToData;
  }

  /**
   * @param fitToData the fitToData to set
   */
  public void setFitToData(boolean fitToData) {
    this.fitToData = fitToData;
  }

  /**
   * @return the alwaysFit
   */
  public boolean isAlwaysFit() {
    return alwaysFit;
  }

  /**
   * @param alwaysFit the alwaysFit to set
   */
  public void setAlwaysFit(boolean alwaysFit) {
    this.alwaysFit = alwaysFit;
  }

  /**
   * @return the unitStyle
   */
  public int getUnitStyle() {
    return unitStyle;
  }

  /**
   * @param unitStyle the unitStyle to set
   */
  public void setUnitStyle(int unitStyle) {
    this.unitStyle = unitStyle;
  }

  /**
   * @return the unitOf
   */
  public int getUnitOf() {
    return unitOf;
  }

  /**
   * @param unitOf the unitOf to set
   */
  public void setUnitOf(int unitOf) {
    this.unitOf = unitOf;
  }

  /**
   * @return the unitMult
   */
  public int getUnitMult() {
    return unitMult;
  }

  /**
   * @param unitMult the unitMult to set
   */
  public void setUnitMult(int unitMult) {
    this.unitMult = unitMult;
  }

  /**
   * @return the unitExponent
   */
  public int getUnitExponent() {
    return unitExponent;
  }

  /**
   * @param unitExponent the unitExponent to set
   */
  public void setUnitExponent(int unitExponent) {
    this.unitExponent = unitExponent;
  }

  /**
   * @return the colorBarPaletteId
   */
  public String getColorBarPaletteId() {
    return colorBarPaletteId;
  }

  /**
   * @param colorBarPaletteId the colorBarPaletteId to set
   */
  public void setColorBarPaletteId(String colorBarPaletteId) {
    this.colorBarPaletteId = colorBarPaletteId;
  }

  /**
   * @return the reverseColorBar
   */
  public boolean isReverseColorBar() {
    return reverseColorBar;
  }

  /**
   * @param reverseColorBar the reverseColorBar to set
   */
  public void setReverseColorBar(boolean reverseColorBar) {
    this.reverseColorBar = reverseColorBar;
  }

  /**
   * @return the fillColor
   */
  public Color getFillColor() {
    return fillColor;
  }

  /**
   * @param fillColor the fillColor to set
   */
  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }

  /**
   * @return the location
   */
  public int getLocation() {
    return location;
  }

  /**
   * @param location the location to set
   */
  public void setLocation(int location) {
    this.location = location;
  }

  /**
   * @return the length
   */
  public float getLength() {
    return length;
  }

  /**
   * @param length the length to set
   */
  public void setLength(float length) {
    this.length = length;
  }

  /**
   * @return the outliersOn
   */
  public int getOutliersOn() {
    return outliersOn;
  }

  /**
   * @param outliersOn the outliersOn to set
   */
  public void setOutliersOn(int outliersOn) {
    this.outliersOn = outliersOn;
  }

  /**
   * @return the shape
   */
  public int getShape() {
    return shape;
  }

  /**
   * @param shape the shape to set
   */
  public void setShape(int shape) {
    this.shape = shape;
  }

  /**
   * @return the gap
   */
  public int getGap() {
    return gap;
  }

  /**
   * @param gap the gap to set
   */
  public void setGap(int gap) {
    this.gap = gap;
  }

  /**
   * @return the borderweight
   */
  public int getBorderweight() {
    return borderweight;
  }

  /**
   * @param borderweight the borderweight to set
   */
  public void setBorderweight(int borderweight) {
    this.borderweight = borderweight;
  }

  /**
   * @return the majorDivisions
   */
  public int getMajorDivisions() {
    return majorDivisions;
  }

  /**
   * @param majorDivisions the majorDivisions to set
   */
  public void setMajorDivisions(int majorDivisions) {
    this.majorDivisions = majorDivisions;
  }

  /**
   * @return the minorDivisions
   */
  public int getMinorDivisions() {
    return minorDivisions;
  }

  /**
   * @param minorDivisions the minorDivisions to set
   */
  public void setMinorDivisions(int minorDivisions) {
    this.minorDivisions = minorDivisions;
  }

  /**
   * @return the labelFormat
   */
  public String getLabelFormat() {
    return labelFormat;
  }

  /**
   * @param labelFormat the labelFormat to set
   */
  public void setLabelFormat(String labelFormat) {
    this.labelFormat = labelFormat;
  }

  /**
   * @return the tickFontSize
   */
  public float getTickFontSize() {
    return tickFontSize;
  }

  /**
   * @param tickFontSize the tickFontSize to set
   */
  public void setTickFontSize(float tickFontSize) {
    this.tickFontSize = tickFontSize;
  }

  /**
   * @return the majorTickLength
   */
  public int getMajorTickLength() {
    return majorTickLength;
  }

  /**
   * @param majorTickLength the majorTickLength to set
   */
  public void setMajorTickLength(int majorTickLength) {
    this.majorTickLength = majorTickLength;
  }

  /**
   * @return the captionMode
   */
  public int getCaptionMode() {
    return captionMode;
  }

  /**
   * @param captionMode the captionMode to set
   */
  public void setCaptionMode(int captionMode) {
    this.captionMode = captionMode;
  }

  /**
   * @return the customCaption
   */
  public String getCustomCaption() {
    return customCaption;
  }

  /**
   * @param customCaption the customCaption to set
   */
  public void setCustomCaption(String customCaption) {
    this.customCaption = customCaption;
  }

  /**
   * @return the captionFontSize
   */
  public float getCaptionFontSize() {
    return captionFontSize;
  }

  /**
   * @param captionFontSize the captionFontSize to set
   */
  public void setCaptionFontSize(float captionFontSize) {
    this.captionFontSize = captionFontSize;
  }

  /**
   * @return the captionLocation
   */
  public int getCaptionLocation() {
    return captionLocation;
  }

  /**
   * @param captionLocation the captionLocation to set
   */
  public void setCaptionLocation(int captionLocation) {
    this.captionLocation = captionLocation;
  }

  /**
   * @return the axisBarsVisible
   */
  public boolean areAxisBarsVisible() {
    return axisBarsVisible;
  }

  /**
   * Set the axis Bars visibility
   * @param visible
   */
  public void setAxisBarsVisible(boolean visible) {
    this.axisBarsVisible = visible;
  }

  /**
   * @return the rangeBarVisible
   */
  public boolean isRangeBarVisible() {
    return rangeBarVisible;
  }

  /**
   * @param rangeBarVisible the rangeBarVisible to set
   */
  public void setRangeBarVisible(boolean rangeBarVisible) {
    this.rangeBarVisible = rangeBarVisible;
  }
  
  
}
