/*
 * Builds a fixed, ordered set of meteorological feature templates once, in a static initializer,
 * and files each one into a per-category list and into a combined list. Each public getter first
 * asks the MeteorologySymbolRegistry singleton for its symbol definitions. If it gets any, it
 * converts them with toTemplate and returns those instead of the built-ins. Only a null or empty
 * registry answer falls back to the static lists, so the swap is all-or-nothing and is decided
 * again on every call. Returned lists are unmodifiable views, so callers cannot alter the shared
 * static state.
 */
package org.lanvivio.capella.datascience.services.wms.geometry.meteorology;

import java.util.ArrayList;
import java.util.List;

import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;

/**
 * Built-in catalog of meteorological feature templates (WMO 485 fronts and pressure centers, ICAO hazard zones),
 * grouped by category. Symbols from the {@link MeteorologySymbolRegistry} take precedence over the built-in set.
 */
public final class MeteorologyFeatureCatalog {

    /**
     * Per-category built-in lists, filled only by addTemplate during class initialization; the
     * order of addTemplate calls in the static block is the order callers receive.
     */
    private static final List<MeteorologyFeatureTemplate> FRONTS_AND_BOUNDARIES = new ArrayList<>();
    private static final List<MeteorologyFeatureTemplate> PRESSURE_AND_SOUNDINGS = new ArrayList<>();
    private static final List<MeteorologyFeatureTemplate> HAZARDS_AND_ROIS       = new ArrayList<>();
    /**
     * Union of the three category lists in registration order; getAllTemplates falls back to it
     * and findByFeatureType scans it, so if a feature key were registered twice only the earlier
     * entry could ever be found.
     */
    private static final List<MeteorologyFeatureTemplate> ALL_TEMPLATES          = new ArrayList<>();

    static {
        // ── 1. WMO 485 Fronts & Dynamic Boundaries (LINESTRING -> GetTransect) ──

        addTemplate(new MeteorologyFeatureTemplate(
                "Cold Front (Surface Inversion)",
                "WMO-485",
                "COLD_FRONT",
                MeteorologyFeatureTemplate.Category.FRONTS_AND_BOUNDARIES,
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "\u25B2", // Blue triangle glyph pointing in the direction of motion
                "#0055D4", // WMO Blue
                3, 0,
                "Cold front boundary with blue frontal triangles. Cross-sectional GetTransect across temperature gradient & vertical shear."
        ));

        // The two ints are stroke width and fill alpha; line and point templates pass alpha 0,
        // which the template constructor keeps because it replaces only negative alpha (with 64).
        addTemplate(new MeteorologyFeatureTemplate(
                "Warm Front (Upglide Slope)",
                "WMO-485",
                "WARM_FRONT",
                MeteorologyFeatureTemplate.Category.FRONTS_AND_BOUNDARIES,
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "\u25CF", // Red semicircle glyph pointing in direction of motion
                "#D40022", // WMO Red
                3, 0,
                "Warm front boundary with red frontal semicircles. Cross-sectional GetTransect across frontal inversion."
        ));

        // The third argument is the featureType key that findByFeatureType matches; template
        // equality compares this key together with the standard string, not the generated id.
        addTemplate(new MeteorologyFeatureTemplate(
                "Occluded Front (Triple Point)",
                "WMO-485",
                "OCCLUDED_FRONT",
                MeteorologyFeatureTemplate.Category.FRONTS_AND_BOUNDARIES,
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "\u25B2\u25CF", // Alternating triangles and semicircles on the same side
                "#8800CC", // WMO Magenta / Purple
                3, 0,
                "Occluded front with alternating purple triangles and semicircles on the same side."
        ));

        // A template holds one colorHex, so the two-colour look described here lives only in the
        // text and glyph; the map color is the same blue as the cold front.
        addTemplate(new MeteorologyFeatureTemplate(
                "Stationary Front (Shear Line)",
                "WMO-485",
                "STATIONARY_FRONT",
                MeteorologyFeatureTemplate.Category.FRONTS_AND_BOUNDARIES,
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "\u25B2/\u25CF", // Alternating triangles and semicircles pointing outwards on opposite sides
                "#0055D4",
                3, 0,
                "Stationary front with alternating blue triangles and red semicircles on opposite sides."
        ));

        // Width 2 instead of the fronts' 3; the constructor would raise any width of 0 or below to
        // 2.
        addTemplate(new MeteorologyFeatureTemplate(
                "Trough / Instability Line",
                "WMO-485",
                "TROUGH_LINE",
                MeteorologyFeatureTemplate.Category.FRONTS_AND_BOUNDARIES,
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "---", // Dashed orange line
                "#FF6600",
                2, 0,
                "Trough axis or squall line trigger. Cross-sectional GetTransect for convective instability."
        ));

        addTemplate(new MeteorologyFeatureTemplate(
                "Jet Stream Isotach Core (250 hPa)",
                "WMO-485",
                "JET_STREAM",
                MeteorologyFeatureTemplate.Category.FRONTS_AND_BOUNDARIES,
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "\u2794", // Arrow indicating direction
                "#00BBDD", // Cyan/Light blue for wind velocity
                3, 0,
                "Upper-tropospheric jet stream core (> 60 kt). GetVerticalSection across tropopause fold."
        ));

        // This entry's standard is "ncWMS" rather than a WMO code, so it would not be equal to a
        // WMO template even if the feature keys matched.
        addTemplate(new MeteorologyFeatureTemplate(
                "Atmospheric Sounding Cross-Section",
                "ncWMS",
                "SOUNDING_TRANSECT",
                MeteorologyFeatureTemplate.Category.FRONTS_AND_BOUNDARIES,
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "\u2501", // Long solid line
                "#FF4400",
                2, 0,
                "Custom meteorological cross-section along flight path or storm track for ncWMS GetVerticalSection."
        ));

        // ── 2. Synoptic Centers & Atmospheric Soundings (POINT -> GetTimeseries / Vertical Profile) ──

        addTemplate(new MeteorologyFeatureTemplate(
                "High Pressure Center ('H')",
                "WMO-485",
                "HIGH_PRESSURE",
                MeteorologyFeatureTemplate.Category.PRESSURE_AND_SOUNDINGS,
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "H", // Bold blue H
                "#0066EE",
                2, 0,
                "Synoptic anticyclone center. GetTimeseries of central pressure, geopotential height, and surface wind."
        ));

        // Point templates default to GET_TIMESERIES, except the cyclone eye and the radiosonde,
        // which use GET_VERTICAL_PROFILE; createGeometryQuery passes this default into the query
        // it builds.
        addTemplate(new MeteorologyFeatureTemplate(
                "Low Pressure Center ('L')",
                "WMO-485",
                "LOW_PRESSURE",
                MeteorologyFeatureTemplate.Category.PRESSURE_AND_SOUNDINGS,
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "L", // Bold red L
                "#EE2200",
                2, 0,
                "Synoptic cyclone/depression center. GetTimeseries tracking pressure minimum and deepening rates."
        ));

        // The glyph is written as a surrogate pair, so the Java string holds two char units for
        // one displayed symbol; code that measures or slices glyphs by length must allow for that.
        addTemplate(new MeteorologyFeatureTemplate(
                "Tropical Cyclone / Hurricane Eye",
                "WMO-485",
                "CYCLONE_EYE",
                MeteorologyFeatureTemplate.Category.PRESSURE_AND_SOUNDINGS,
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "\uD83C\uDF00", // Cyclone vortex glyph
                "#CC0044", // Deep hurricane red
                2, 0,
                "Tropical cyclone / hurricane eye center. GetVerticalProfile across eyewall vertical velocity and core warmth."
        ));

        addTemplate(new MeteorologyFeatureTemplate(
                "Radiosonde Skew-T Sounding Station",
                "WMO-485",
                "RADIOSONDE_PROFILE",
                MeteorologyFeatureTemplate.Category.PRESSURE_AND_SOUNDINGS,
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "\uD83C\uDF88", // Balloon glyph
                "#0088AA",
                2, 0,
                "Upper-air vertical sounding profile (Skew-T equivalent: T, Td, Height, Wind vs pressure levels)."
        ));

        addTemplate(new MeteorologyFeatureTemplate(
                "Surface Weather Station (METAR/SYNOP)",
                "WMO-485",
                "SURFACE_STATION",
                MeteorologyFeatureTemplate.Category.PRESSURE_AND_SOUNDINGS,
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "\u23F1", // Stopwatch icon
                "#CC8800",
                2, 0,
                "Surface observation point. GetTimeseries of temperature, humidity, wind, and precipitation."
        ));

        // ── 3. Hazard Areas & Warning Regions of Interest (POLYGON -> Overpass ROI / Area Profiles) ──

        addTemplate(new MeteorologyFeatureTemplate(
                "Convective Storm Cell / Mesocyclone ROI",
                "WMO-485",
                "STORM_CELL",
                MeteorologyFeatureTemplate.Category.HAZARDS_AND_ROIS,
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "\u26A1", // Lightning bolt glyph
                "#DD2200", // Convection red/orange
                2, 70, // High-visibility alpha
                "Severe convective storm cell. OverpassROI / area statistics (reflectivity, CAPE, precipitable water)."
        ));

        // Hazard polygons use alpha 60, below the storm cell's 70; createGeometryQuery hands the
        // value unchanged to setFillAlpha.
        addTemplate(new MeteorologyFeatureTemplate(
                "Severe Turbulence Hazard (SIGMET)",
                "ICAO-SIGMET",
                "TURBULENCE_ZONE",
                MeteorologyFeatureTemplate.Category.HAZARDS_AND_ROIS,
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "\u26A0\uFE0F", // Warning triangle glyph
                "#FF9900",
                2, 60,
                "Aviation clear-air turbulence or mountain wave zone. OverpassROI across flight levels."
        ));

        addTemplate(new MeteorologyFeatureTemplate(
                "Severe Aircraft Icing Zone (AIRMET)",
                "ICAO-SIGMET",
                "ICING_ZONE",
                MeteorologyFeatureTemplate.Category.HAZARDS_AND_ROIS,
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "\u2744\uFE0F", // Snowflake glyph
                "#0099FF",
                2, 60,
                "Aviation airframe icing area with supercooled water droplets. OverpassROI across freezing levels."
        ));

        addTemplate(new MeteorologyFeatureTemplate(
                "Precipitation / Rain Shield Area",
                "WMO-485",
                "PRECIP_SHIELD",
                MeteorologyFeatureTemplate.Category.HAZARDS_AND_ROIS,
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "\uD83C\uDF27", // Cloud with rain glyph
                "#009944",
                2, 60,
                "Synoptic rain or snow shield. OverpassROI for total precipitation accumulation."
        ));

        // Last registration: after it, ALL_TEMPLATES holds 17 entries, made up of 7 fronts, 5
        // point features and 5 polygons.
        addTemplate(new MeteorologyFeatureTemplate(
                "Marine Gale / Storm Warning Area",
                "WMO-485",
                "GALE_WARNING",
                MeteorologyFeatureTemplate.Category.HAZARDS_AND_ROIS,
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "\uD83C\uDF0A", // Ocean wave glyph
                "#9922AA",
                2, 60,
                "Marine storm warning area. OverpassROI for significant wave height and 10m surface winds."
        ));
    }

    /**
     * Adds the template to ALL_TEMPLATES first and then to its category list, so each built-in
     * ends up in exactly two lists; it is called only from the static block.
     */
    private static void addTemplate(MeteorologyFeatureTemplate template) {
        ALL_TEMPLATES.add(template);
        // A switch on a null category throws NullPointerException after the template is already in
        // ALL_TEMPLATES; raised during static initialization, this makes class loading fail.
        switch (template.getCategory()) {
        case FRONTS_AND_BOUNDARIES:
            FRONTS_AND_BOUNDARIES.add(template);
            break;
        case PRESSURE_AND_SOUNDINGS:
            PRESSURE_AND_SOUNDINGS.add(template);
            break;
        case HAZARDS_AND_ROIS:
            HAZARDS_AND_ROIS.add(template);
            break;
        // No current Category constant reaches this branch; a template with a newly added constant
        // would appear only in ALL_TEMPLATES.
        default:
            break;
        }
    }

    /* ── Getters ── */

    public static List<MeteorologyFeatureTemplate> getFrontsAndBoundaries() {
        // The category is passed as the enum constant's name string, and the lookup runs on every
        // call, so registry changes show up without reloading this class.
        List<MeteorologySymbolDefinition> defs = MeteorologySymbolRegistry.getInstance()
                .getSymbolsByCategory("FRONTS_AND_BOUNDARIES");
        // Null and empty are treated alike: either one means the registry has nothing for this
        // category, and the built-in list is used.
        if (defs == null || defs.isEmpty()) {
            // An unmodifiable view over the static list, not a copy.
            return java.util.Collections.unmodifiableList(FRONTS_AND_BOUNDARIES);
        }
        // Registry definitions replace the built-ins rather than merging with them: with one
        // registered front symbol, the caller gets a one-element list and none of the seven
        // built-in fronts.
        List<MeteorologyFeatureTemplate> list = new ArrayList<>();
        for (MeteorologySymbolDefinition d : defs) list.add(d.toTemplate());
        return java.util.Collections.unmodifiableList(list);
    }

    /**
     * Same lookup-then-fallback flow as getFrontsAndBoundaries; the fallback here is the five
     * built-in point templates.
     */
    public static List<MeteorologyFeatureTemplate> getPressureAndSoundings() {
        List<MeteorologySymbolDefinition> defs = MeteorologySymbolRegistry.getInstance()
                .getSymbolsByCategory("PRESSURE_AND_SOUNDINGS");
        if (defs == null || defs.isEmpty()) {
            return java.util.Collections.unmodifiableList(PRESSURE_AND_SOUNDINGS);
        }
        List<MeteorologyFeatureTemplate> list = new ArrayList<>();
        for (MeteorologySymbolDefinition d : defs) list.add(d.toTemplate());
        return java.util.Collections.unmodifiableList(list);
    }

    /**
     * Same flow for polygon hazards; each registry hit builds a new list by converting every
     * definition with toTemplate.
     */
    public static List<MeteorologyFeatureTemplate> getHazardsAndROIs() {
        List<MeteorologySymbolDefinition> defs = MeteorologySymbolRegistry.getInstance()
                .getSymbolsByCategory("HAZARDS_AND_ROIS");
        if (defs == null || defs.isEmpty()) {
            return java.util.Collections.unmodifiableList(HAZARDS_AND_ROIS);
        }
        List<MeteorologyFeatureTemplate> list = new ArrayList<>();
        for (MeteorologySymbolDefinition d : defs) list.add(d.toTemplate());
        return java.util.Collections.unmodifiableList(list);
    }

    /**
     * Queries the registry's full symbol list rather than combining the three category queries;
     * the fallback holds all 17 built-ins in registration order.
     */
    public static List<MeteorologyFeatureTemplate> getAllTemplates() {
        List<MeteorologySymbolDefinition> defs = MeteorologySymbolRegistry.getInstance().getAllSymbols();
        if (defs == null || defs.isEmpty()) {
            return java.util.Collections.unmodifiableList(ALL_TEMPLATES);
        }
        List<MeteorologyFeatureTemplate> list = new ArrayList<>();
        for (MeteorologySymbolDefinition d : defs) list.add(d.toTemplate());
        return java.util.Collections.unmodifiableList(list);
    }

    /**
     * Null, empty and whitespace-only keys return null before the registry is consulted.
     */
    public static MeteorologyFeatureTemplate findByFeatureType(String featureType) {
        if (featureType == null || featureType.isBlank()) return null;
        // A registry hit takes priority even when a built-in has the same key, so a registered
        // "COLD_FRONT" hides the built-in one.
        MeteorologySymbolDefinition def = MeteorologySymbolRegistry.getInstance().findSymbol(featureType);
        if (def != null) return def.toTemplate();
        // Fall back to the built-in templates.
        for (MeteorologyFeatureTemplate t : ALL_TEMPLATES) {
            // Built-in matching ignores case, so "cold_front" finds the Cold Front template; the
            // first match in registration order is returned.
            if (featureType.equalsIgnoreCase(t.getFeatureType())) return t;
        }
        // Null means neither the registry nor the built-ins carry the key, and callers must check
        // for it.
        return null;
    }

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private MeteorologyFeatureCatalog() {
        // Prevent instantiation
    }
}
