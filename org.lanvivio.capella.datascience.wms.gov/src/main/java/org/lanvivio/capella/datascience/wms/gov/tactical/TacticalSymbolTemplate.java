/*
 * Holds a reusable symbol template made of a symbology standard, an affiliation, a domain, a SIDC,
 * a glyph and styling values, plus the geometry and query types used when the symbol is placed on
 * a map. The constructor replaces each missing argument with a default, while the setters store
 * values exactly as given. createGeometryQuery stamps the template's current values onto a new
 * WMSGeometryQuery, applying optional name and designation overrides. Identity rests on the id
 * alone, so equality, hashing and clones all follow it.
 */
package org.lanvivio.capella.datascience.wms.gov.tactical;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;

/**
 * Represents a standardized tactical symbol template (NATO APP-6 or US MIL-STD-2525).
 * Encapsulates tracking categories, unit designations (SIDCs), standard affiliations,
 * symbol glyph configurations, and tracking capabilities within a WMS-compatible context.
 */
public class TacticalSymbolTemplate implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * createGeometryQuery passes on each constant's code rather than its enum name, so
     * MIL_STD_2525 becomes "MIL-STD-2525".
     */
    public enum Standard {
        AAP_6("AAP-6", "NATO Military Symbology (APP-6 / AAP-6)"),
        MIL_STD_2525("MIL-STD-2525", "US DoD Joint Military Symbology (2525B/C/D)");

        private final String code;
        private final String description;

        Standard(String code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum Domain {
        LAND_UNIT("Land Unit / Formation"),
        LAND_EQUIPMENT("Land Equipment / Weapon"),
        LAND_INSTALLATION("Land Installation / HQ"),
        AIR("Air Track / Aviation"),
        SEA_SURFACE("Sea Surface Combatant / Vessel"),
        SEA_SUBSURFACE("Subsurface Track / Submarine"),
        SENSOR("Environmental / Acoustic Sensor"),
        CONTROL_POINT("Tactical Control Point"),
        CONTROL_LINE("Tactical Control Line / Route"),
        CONTROL_AREA("Tactical Operational Area / ROI");

        private final String label;

        Domain(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Each affiliation carries the colour a template falls back to when it has none of its own;
     * every constant here has a default fill alpha of 64.
     */
    public enum Affiliation {
        FRIENDLY("Friendly", "F", "#0077CC", 64),
        HOSTILE("Hostile", "H", "#EE2222", 64),
        NEUTRAL("Neutral", "N", "#22AA22", 64),
        UNKNOWN("Unknown", "U", "#DDBB00", 64);

        private final String label;
        private final String sidcChar;
        private final String defaultColorHex;
        private final int defaultFillAlpha;

        Affiliation(String label, String sidcChar, String defaultColorHex, int defaultFillAlpha) {
            this.label = label;
            this.sidcChar = sidcChar;
            this.defaultColorHex = defaultColorHex;
            this.defaultFillAlpha = defaultFillAlpha;
        }

        public String getLabel() {
            return label;
        }

        public String getSidcChar() {
            return sidcChar;
        }

        public String getDefaultColorHex() {
            return defaultColorHex;
        }

        public int getDefaultFillAlpha() {
            return defaultFillAlpha;
        }
    }

    private String id;
    private String name;
    private Standard standard;
    private Affiliation affiliation;
    private Domain domain;
    private String sidc;
    /**
     * The constructor does not set this, so it stays null until setDesignation is called;
     * createGeometryQuery falls back to it when no designation override is given.
     */
    private String designation;
    private String iconGlyph;
    private WMSGeometryQuery.GeometryType geometryType;
    private WMSGeometryQuery.WMSQueryType defaultQueryType;
    private String defaultColorHex;
    private int strokeWidth;
    private int fillAlpha;
    private String description;

    public TacticalSymbolTemplate(String id, String name, Standard standard,
            Affiliation affiliation, Domain domain, String sidc, String iconGlyph,
            WMSGeometryQuery.GeometryType geometryType, WMSGeometryQuery.WMSQueryType defaultQueryType,
            String defaultColorHex, int strokeWidth, int fillAlpha, String description) {

        // A missing id gets a random UUID, so two templates built with null ids are not equal to
        // each other.
        this.id = id != null ? id : UUID.randomUUID().toString();
        // The name gets no default and may stay null.
        this.name = name;
        this.standard = standard != null ? standard : Standard.AAP_6;
        this.affiliation = affiliation != null ? affiliation : Affiliation.FRIENDLY;
        this.domain = domain != null ? domain : Domain.LAND_UNIT;
        this.sidc = sidc != null ? sidc : "S*G*U------****";
        this.iconGlyph = iconGlyph != null ? iconGlyph : "";
        this.geometryType = geometryType != null ? geometryType : WMSGeometryQuery.GeometryType.POINT;
        this.defaultQueryType = defaultQueryType != null ? defaultQueryType : WMSGeometryQuery.WMSQueryType.GET_TIMESERIES;
        // This runs after the affiliation has been resolved, so the colour default comes from that
        // resolved value: with a null affiliation and a null colour, the colour becomes FRIENDLY's
        // default.
        this.defaultColorHex = defaultColorHex != null ? defaultColorHex : this.affiliation.getDefaultColorHex();
        // A zero or negative width becomes 2.
        this.strokeWidth = strokeWidth > 0 ? strokeWidth : 2;
        // Fill alpha falls back to 64 only when it is negative, so 0 is kept.
        this.fillAlpha = fillAlpha >= 0 ? fillAlpha : 64;
        this.description = description != null ? description : "";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Standard getStandard() {
        return standard;
    }

    /**
     * Unlike the constructor, this applies no default; createGeometryQuery and toString call
     * standard.getCode(), so the standard must be non-null by the time either runs.
     */
    public void setStandard(Standard standard) {
        this.standard = standard;
    }

    public Affiliation getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(Affiliation affiliation) {
        this.affiliation = affiliation;
        // The colour is filled in only when none is set, so an explicit colour survives a change
        // of affiliation. Passing null clears the affiliation without touching the colour, and
        // createGeometryQuery would then throw on affiliation.name().
        if (affiliation != null && (this.defaultColorHex == null || this.defaultColorHex.isBlank())) {
            this.defaultColorHex = affiliation.getDefaultColorHex();
        }
    }

    public Domain getDomain() {
        return domain;
    }

    /**
     * No default is applied here; createGeometryQuery calls domain.name(), so the domain must be
     * non-null before a query is created.
     */
    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public String getSidc() {
        return sidc;
    }

    public void setSidc(String sidc) {
        this.sidc = sidc;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public String getIconGlyph() {
        return iconGlyph;
    }

    public void setIconGlyph(String iconGlyph) {
        this.iconGlyph = iconGlyph;
    }

    public WMSGeometryQuery.GeometryType getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(WMSGeometryQuery.GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    public WMSGeometryQuery.WMSQueryType getDefaultQueryType() {
        return defaultQueryType;
    }

    public void setDefaultQueryType(WMSGeometryQuery.WMSQueryType defaultQueryType) {
        this.defaultQueryType = defaultQueryType;
    }

    public String getDefaultColorHex() {
        return defaultColorHex;
    }

    public void setDefaultColorHex(String defaultColorHex) {
        this.defaultColorHex = defaultColorHex;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Instantiates a concrete {@link WMSGeometryQuery} mapping the active attributes of this template.
     *
     * @param customName Name override (or null to use template default).
     * @param customDesignation Designation override (or null to use template designation).
     * @return A WMSGeometryQuery carrying this template's coloring, stroke and symbol parameters.
     */
    public WMSGeometryQuery createGeometryQuery(String customName, String customDesignation) {
        // A null or blank override yields the template name plus the current milliseconds modulo
        // 10000. For example, a clock reading ending in 98765 gives "Name_8765". The suffix
        // therefore only ranges over 0–9999 and can repeat, and a null name produces "null_8765"
        // through string concatenation.
        String finalName = customName != null && !customName.isBlank()
                ? customName
                : this.name + "_" + (System.currentTimeMillis() % 10000);

        WMSGeometryQuery query = new WMSGeometryQuery(finalName, this.geometryType, this.defaultQueryType);
        query.setColorHex(this.defaultColorHex);
        query.setStrokeWidth(this.strokeWidth);
        query.setFillAlpha(this.fillAlpha);
        query.setSidc(this.sidc);
        // The standard travels as its code, while the affiliation and the domain travel as their
        // enum constant names, such as HOSTILE and SEA_SURFACE, not as their labels.
        query.setStandard(this.standard.getCode());
        query.setAffiliation(this.affiliation.name());
        query.setBattleDimension(this.domain.name());
        query.setIconGlyph(this.iconGlyph);
        // As with the name, a blank override counts as absent and falls back to the template's
        // designation, which may be null.
        query.setDesignation(customDesignation != null && !customDesignation.isBlank()
                ? customDesignation
                : this.designation);

        // ROI queries have no remote capability; all other query types do
        if (this.defaultQueryType == WMSGeometryQuery.WMSQueryType.OVERPASS_ROI) {
            query.setRemoteCapability(false);
        } else {
            query.setRemoteCapability(true);
        }

        return query;
    }

    @Override
    public String toString() {
        // For example, an AAP_6 template named Bridge prints as "[AAP-6] Bridge (" followed by its
        // SIDC and ")".
        return String.format("[%s] %s (%s)", standard.getCode(), name, sidc);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TacticalSymbolTemplate that = (TacticalSymbolTemplate) o;
        // Two templates are equal when their ids match.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, which matches equals; since id has no setter, editing other
        // fields never changes a template's hash.
        return Objects.hash(id);
    }

    @Override
    public TacticalSymbolTemplate clone() {
        try {
            // This is a field-by-field copy, so the clone keeps the same id and therefore equals
            // the original and hashes the same.
            return (TacticalSymbolTemplate) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot be reached while the class implements Cloneable, because Object.clone
            // throws CloneNotSupportedException only for classes that do not implement it.
            throw new AssertionError();
        }
    }
}
