package org.lanvivio.capella.datascience.services.wms.geometry.meteorology;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeoCoordinate;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;

/**
 * This class defines a clean data model for a single schema element that can be dropped onto the Cesium map globe
 * (or integrated into Sirius TreeView palettes). It contains geometry parameters, meteorological symbolization
 * glyphs (WMO 485 frontal/pressure icons), and WMS query references.
 */
public class MeteorologyFeatureTemplate implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /* ── Categories of Atmospheric Layer Phenomena ── */
    public enum Category {
        /**
         * These constant names are used as plain strings elsewhere: the catalog queries the
         * registry by them, and createGeometryQuery writes category.name() into the query.
         * Renaming a constant breaks those lookups.
         */
        FRONTS_AND_BOUNDARIES("Weather Fronts & Dynamic Boundaries (LINESTRING / GetTransect)"),
        PRESSURE_AND_SOUNDINGS("Synoptic Centers & Atmospheric Soundings (POINT / Profile & Timeseries)"),
        HAZARDS_AND_ROIS("Hazard Areas & Warning ROIs (POLYGON / Overpass ROI)");

        private final String label;

        Category(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /** Randomly generated unique identifier for the template. */
    private final String id;

    /** Human-readable name, e.g., "Cold Front (Surface Inversion)". */
    private final String name;

    /** Meteorological or aviation standard reference, e.g., "WMO-485", "ICAO-SIGMET". */
    private final String standard;

    /** Feature type key, e.g., "COLD_FRONT". */
    private final String featureType;

    /** Category of meteorological layer corresponding to transect, profile, or ROI capabilities. */
    private final Category category;

    /** OGC geometry classification (POINT, LINESTRING, POLYGON). */
    private final GeometryType geometryType;

    /** Default query operation to issue (GetTransect, GetTimeseries, GetVerticalProfile, etc.). */
    private final WMSQueryType defaultQueryType;

    /** Meteorological symbol or staging character used for map legends. */
    private final String symbolGlyph;

    /** Display hex color string mapping to standard meteorological coloring (e.g., #0055D4 for Cold Front). */
    private final String colorHex;

    /** Map stroke thickness for LINESTRING or POLYGON boundaries (px). */
    private final int strokeWidth;

    /** Polygon fill opacity for visual hazard zones. */
    private final int fillAlpha;

    /** Concise descriptive text of the atmospheric/meteorological feature. */
    private final String description;

    /**
     * Only the display fields get defaults: a null glyph becomes "", a null colour becomes
     * "#0055D4", a stroke width of 0 or less becomes 2, and a negative alpha becomes 64. Name,
     * standard, featureType, category, geometryType and query type are stored unchecked.
     */
    public MeteorologyFeatureTemplate(
            String name,
            String standard,
            String featureType,
            Category category,
            GeometryType geometryType,
            WMSQueryType defaultQueryType,
            String symbolGlyph,
            String colorHex,
            int strokeWidth,
            int fillAlpha,
            String description) {
        // Each construction gets a fresh random id. The id takes no part in equals or hashCode.
        this.id               = UUID.randomUUID().toString();
        this.name             = name;
        this.standard         = standard;
        this.featureType      = featureType;
        this.category         = category;
        this.geometryType     = geometryType;
        this.defaultQueryType = defaultQueryType;
        this.symbolGlyph      = symbolGlyph != null ? symbolGlyph : "";
        this.colorHex         = colorHex != null ? colorHex : "#0055D4";
        this.strokeWidth      = strokeWidth > 0 ? strokeWidth : 2;
        this.fillAlpha        = fillAlpha >= 0 ? fillAlpha : 64; // Default faint transparency
        this.description      = description != null ? description : "";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStandard() {
        return standard;
    }

    public String getFeatureType() {
        return featureType;
    }

    public Category getCategory() {
        return category;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public WMSQueryType getDefaultQueryType() {
        return defaultQueryType;
    }

    public String getSymbolGlyph() {
        return symbolGlyph;
    }

    public String getColorHex() {
        return colorHex;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Helper to spawn a fully configured {@link WMSGeometryQuery} object representing this weather template.
     */
    public WMSGeometryQuery createGeometryQuery(Double lon, Double lat) {
        WMSGeometryQuery query = new WMSGeometryQuery(name, geometryType, defaultQueryType);
        query.setColorHex(colorHex);
        query.setStrokeWidth(strokeWidth);
        query.setFillAlpha(fillAlpha);
        query.setMeteoFeatureType(featureType);
        query.setMeteoSymbol(symbolGlyph);
        // A null category throws NullPointerException here.
        query.setMeteoCategory(category.name());
        query.setStandard(standard);

        // A coordinate is added only when both lon and lat are non-null. Otherwise the query
        // starts with no vertices.
        if (lon != null && lat != null) {
            query.addCoordinate(lon, lat);
        }
        return query;
    }

    /**
     * Helper to spawn a geometry query with pre-captured coordinate path or profile vertices.
     */
    public WMSGeometryQuery createGeometryQuery(List<GeoCoordinate> coordinates) {
        // Reuses the single-point overload with no coordinate, so a null list leaves the query
        // without vertices.
        WMSGeometryQuery query = createGeometryQuery(null, null);
        if (coordinates != null) {
            query.setCoordinates(coordinates);
        }
        return query;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeteorologyFeatureTemplate that = (MeteorologyFeatureTemplate) o;
        // Identity is featureType plus standard only. featureType is compared case-sensitively
        // here, while findByFeatureType matches it ignoring case.
        return Objects.equals(featureType, that.featureType) && Objects.equals(standard, that.standard);
    }

    @Override
    public int hashCode() {
        return Objects.hash(featureType, standard);
    }

    @Override
    public MeteorologyFeatureTemplate clone() {
        try {
            // This is a shallow copy. Every field is final and is a String, enum or int, so the
            // clone keeps the same id and equals the original.
            return (MeteorologyFeatureTemplate) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, because this class implements Cloneable.
            throw new AssertionError();
        }
    }
}
