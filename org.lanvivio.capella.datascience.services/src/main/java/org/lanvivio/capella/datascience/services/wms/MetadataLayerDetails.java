/*
 * Plain mutable holder for one layer's metadata, filled by Jackson from the JSON body of a
 * GetMetadata response in WMSMetadataRequestHandler. Jackson matches each JSON key to the getter
 * and setter of the same name, so a key such as "numColorBands" or "supportsTimeseries" lands in
 * that field. Keys absent from the JSON leave the booleans false, numColorBands 0 and every
 * reference field null, so callers must tell a missing value from a real false or zero themselves.
 */
package org.lanvivio.capella.datascience.services.wms;

import java.util.List;
import java.util.Map;

public class MetadataLayerDetails {
    /**
     * Collection fields hold whatever list or map instance their setter receives; no copy is made,
     * so later changes to that instance show through here.
     */
    List<Integer> scaleRange;
    boolean categorical;
    String belowMinColor;
    String noDataColor;
    boolean downloadable;
    /**
     * Two-level map keyed by strings whose leaves are integer lists: JSON {"a": {"b": [1, 2]}}
     * deserializes into exactly that nesting, while a value of another shape, such as a plain
     * string, makes Jackson fail the whole read.
     */
    Map<String, Map<String, List<Integer>>> datesWithData;
    boolean continuousT;
    /**
     * Floats keep coordinates read from JSON to single precision, so a value like 12.3456789 comes
     * back as roughly 12.345679.
     */
    List<Float> bbox;
    boolean supportsProfiles;
    List<String>  palettes;
    String units;
    /**
     * A primitive int, so an absent key reads as 0 and cannot be told apart from a real count of
     * zero.
     */
    int numColorBands;
    List<String>  supportedStyles;
    String timeAxisUnits;
    String defaultPalette;
    boolean queryable;
    boolean supportsTimeseries;
    String nearestTimeIso;
    String aboveMaxColor;
    List<String>  noPaletteStyles;
    boolean supportsTransects;
    boolean logScaling;
    boolean continuousZ;
    /**
     * Untyped map: nested JSON objects arrive as maps, arrays as lists and numbers as Integer,
     * Long, Double or similar, so callers must cast each entry by its actual runtime type.
     */
    Map<String, Object> zaxis;

    /**
     * Jackson needs this no-argument constructor to create the instance before it calls the
     * setters.
     */
    public MetadataLayerDetails() {
        super();
    }

    /**
     * Jackson derives the property name "zaxis", all in lower case, from this getter and its
     * setter, so a JSON key "zAxis" would count as an unknown key.
     */
    public Map<String, Object> getZaxis() {
        return zaxis;
    }

    public void setZaxis(Map<String, Object> zaxis) {
        this.zaxis = zaxis;
    }

    /**
     * Boolean properties use the is-prefix; Jackson strips it, so this pair maps to the JSON key
     * "continuousZ".
     */
    public boolean isContinuousZ() {
        return continuousZ;
    }

    public void setContinuousZ(boolean continuousZ) {
        this.continuousZ = continuousZ;
    }

    public List<Integer> getScaleRange() {
        return scaleRange;
    }

    public void setScaleRange(List<Integer> scaleRange) {
        this.scaleRange = scaleRange;
    }

    public boolean isCategorical() {
        return categorical;
    }

    public void setCategorical(boolean categorical) {
        this.categorical = categorical;
    }

    public String getBelowMinColor() {
        return belowMinColor;
    }

    public void setBelowMinColor(String belowMinColor) {
        this.belowMinColor = belowMinColor;
    }

    public String getNoDataColor() {
        return noDataColor;
    }

    public void setNoDataColor(String noDataColor) {
        this.noDataColor = noDataColor;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public Map<String, Map<String, List<Integer>>> getDatesWithData() {
        return datesWithData;
    }

    public void setDatesWithData(Map<String, Map<String, List<Integer>>> datesWithData) {
        this.datesWithData = datesWithData;
    }

    public boolean isContinuousT() {
        return continuousT;
    }

    public void setContinuousT(boolean continuousT) {
        this.continuousT = continuousT;
    }

    public List<Float> getBbox() {
        return bbox;
    }

    public void setBbox(List<Float> bbox) {
        this.bbox = bbox;
    }

    public boolean isSupportsProfiles() {
        return supportsProfiles;
    }

    public void setSupportsProfiles(boolean supportsProfiles) {
        this.supportsProfiles = supportsProfiles;
    }

    public List<String> getPalettes() {
        return palettes;
    }

    public void setPalettes(List<String> palettes) {
        this.palettes = palettes;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public int getNumColorBands() {
        return numColorBands;
    }

    public void setNumColorBands(int numColorBands) {
        this.numColorBands = numColorBands;
    }

    public List<String> getSupportedStyles() {
        return supportedStyles;
    }

    public void setSupportedStyles(List<String> supportedStyles) {
        this.supportedStyles = supportedStyles;
    }

    public String getTimeAxisUnits() {
        return timeAxisUnits;
    }

    public void setTimeAxisUnits(String timeAxisUnits) {
        this.timeAxisUnits = timeAxisUnits;
    }

    public String getDefaultPalette() {
        return defaultPalette;
    }

    public void setDefaultPalette(String defaultPalette) {
        this.defaultPalette = defaultPalette;
    }

    public boolean isQueryable() {
        return queryable;
    }

    public void setQueryable(boolean queryable) {
        this.queryable = queryable;
    }

    public boolean isSupportsTimeseries() {
        return supportsTimeseries;
    }

    public void setSupportsTimeseries(boolean supportsTimeseries) {
        this.supportsTimeseries = supportsTimeseries;
    }

    public String getNearestTimeIso() {
        return nearestTimeIso;
    }

    public void setNearestTimeIso(String nearestTimeIso) {
        this.nearestTimeIso = nearestTimeIso;
    }

    public String getAboveMaxColor() {
        return aboveMaxColor;
    }

    public void setAboveMaxColor(String aboveMaxColor) {
        this.aboveMaxColor = aboveMaxColor;
    }

    public List<String> getNoPaletteStyles() {
        return noPaletteStyles;
    }

    public void setNoPaletteStyles(List<String> noPaletteStyles) {
        this.noPaletteStyles = noPaletteStyles;
    }

    public boolean isSupportsTransects() {
        return supportsTransects;
    }

    public void setSupportsTransects(boolean supportsTransects) {
        this.supportsTransects = supportsTransects;
    }

    public boolean isLogScaling() {
        return logScaling;
    }

    public void setLogScaling(boolean logScaling) {
        this.logScaling = logScaling;
    }
}
