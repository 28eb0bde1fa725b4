/*
 * Builds a fixed, in-memory catalog of twenty-five MIL-STD-2525 symbol templates, each pairing a
 * symbol code, label and colour with a geometry type and the WMS query kind to run for it. A
 * static initializer creates every template once and adds each to one of five category lists. It
 * then copies all five, in a fixed order, into one combined list. Callers read the catalog through
 * getters that return read-only views of these shared static lists, or look a single template up
 * by id with a case-insensitive linear scan. No shown code changes any list after the initializer
 * finishes.
 */
package org.lanvivio.capella.datascience.wms.gov.tactical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;

/**
 * Holds only static state and static methods; the JVM runs the static block once, when the class
 * is first initialized, so every getter and findById sees the fully built catalog.
 */
public class MILSTD2525SymbolCatalog {

    /**
     * Concatenation of the five category lists in the order warfighting, maritime, aviation,
     * control measures, joint areas; 6 + 5 + 4 + 5 + 5 gives 25 entries, and both getAllTemplates
     * and findById read it in that order.
     */
    private static final List<TacticalSymbolTemplate> ALL_TEMPLATES = new ArrayList<>();
    /**
     * Six POINT templates; each pairs with GET_TIMESERIES except the SAM site, which uses
     * GET_VERTICAL_PROFILE.
     */
    private static final List<TacticalSymbolTemplate> WARFIGHTING_UNITS = new ArrayList<>();
    /**
     * Five POINT templates; the two surface entries use GET_TIMESERIES, while the two subsurface
     * entries and the buoy use GET_VERTICAL_PROFILE.
     */
    private static final List<TacticalSymbolTemplate> MARITIME_OPERATIONS = new ArrayList<>();
    /**
     * Four POINT templates, each one queried with GET_VERTICAL_PROFILE.
     */
    private static final List<TacticalSymbolTemplate> AVIATION_SPACE = new ArrayList<>();
    /**
     * Five LINESTRING templates, each paired with GET_TRANSECT and passing 0 in the slot where the
     * point templates pass 64.
     */
    private static final List<TacticalSymbolTemplate> CONTROL_MEASURES = new ArrayList<>();
    /**
     * Five POLYGON templates, each paired with OVERPASS_ROI and passing 45 or 50 in that same
     * slot.
     */
    private static final List<TacticalSymbolTemplate> JOINT_AREAS = new ArrayList<>();

    static {
        // --- 1. WARFIGHTING & OPERATIONAL ENTITIES (Point Domain) [MIL-STD-2525 Geometry: POINT] ---
        TacticalSymbolTemplate combatUnit = new TacticalSymbolTemplate(
                "2525-unit-friendly",
                "Friendly Combat Unit",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.LAND_UNIT,
                "SFGPU------****",
                "UNIT",
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "#0066CC",
                2,
                64,
                "MIL-STD-2525 Friendly Combat Maneuver Unit (Point Probe / GetTimeseries)"
        );

        // The first constructor argument is the id that findById matches; every id in the catalog
        // is distinct, so a lookup can hit at most one template.
        TacticalSymbolTemplate sofUnit = new TacticalSymbolTemplate(
                "2525-sof-friendly",
                "Special Operations Forces (SOF)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.LAND_UNIT,
                "SFGPUS-----****",
                "SOF",
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "#4A148C",
                2,
                64,
                "MIL-STD-2525 Friendly Special Operations Forces (SOF)"
        );

        // Only template in its section with domain LAND_INSTALLATION rather than LAND_UNIT or
        // LAND_EQUIPMENT, and the only point template passing 3 instead of 2 in the slot after the
        // colour.
        TacticalSymbolTemplate jtfHq = new TacticalSymbolTemplate(
                "2525-jtf-friendly",
                "Joint Task Force (JTF) HQ",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.LAND_INSTALLATION,
                "SFGPUCD----****",
                "JTF",
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "#0D47A1",
                3,
                64,
                "MIL-STD-2525 Joint Task Force Headquarters"
        );

        // Shares colour #D50000 with the hostile surface combatant, so colour alone does not
        // identify a template.
        TacticalSymbolTemplate hostileForce = new TacticalSymbolTemplate(
                "2525-force-hostile",
                "Hostile Force / Opposing Forces",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.HOSTILE,
                TacticalSymbolTemplate.Domain.LAND_UNIT,
                "SHGPU------****",
                "OPFOR",
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "#D50000",
                2,
                64,
                "MIL-STD-2525 Hostile Combat Entity / OPFOR"
        );

        // Although a land point, this template takes GET_VERTICAL_PROFILE rather than
        // GET_TIMESERIES, so the query type cannot be inferred from the domain alone.
        TacticalSymbolTemplate radarSam = new TacticalSymbolTemplate(
                "2525-sam-hostile",
                "Hostile Radar / Air Defense Site",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.HOSTILE,
                TacticalSymbolTemplate.Domain.LAND_EQUIPMENT,
                "SHAPW------****",
                "SAM",
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "#B71C1C",
                2,
                64,
                "MIL-STD-2525 Hostile Radar / SAM Site (Vertical Altitude Radar Dome)"
        );

        // Only template in the catalog with UNKNOWN affiliation; every other entry is FRIENDLY or
        // HOSTILE.
        TacticalSymbolTemplate unkContact = new TacticalSymbolTemplate(
                "2525-contact-unknown",
                "Unknown Contact / Track",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.UNKNOWN,
                TacticalSymbolTemplate.Domain.LAND_UNIT,
                "SUGPU------****",
                "UNK",
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "#FFB300",
                2,
                64,
                "MIL-STD-2525 Unknown Contact / Unresolved Track"
        );

        // The order of these adds fixes the order returned by getWarfightingUnits and of the first
        // six entries, zero-based positions 0 through 5, of the combined list.
        WARFIGHTING_UNITS.add(combatUnit);
        WARFIGHTING_UNITS.add(sofUnit);
        WARFIGHTING_UNITS.add(jtfHq);
        WARFIGHTING_UNITS.add(hostileForce);
        WARFIGHTING_UNITS.add(radarSam);
        WARFIGHTING_UNITS.add(unkContact);

        // --- 2. MARITIME OPERATIONS (Surface & Subsurface) [MIL-STD-2525 Geometry: POINT] ---
        TacticalSymbolTemplate navalGroup = new TacticalSymbolTemplate(
                "2525-naval-friendly",
                "Friendly Carrier / Strike Group",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.SEA_SURFACE,
                "SFSP-------****",
                "CSG",
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "#0277BD",
                2,
                64,
                "MIL-STD-2525 Friendly Carrier Strike Group / Surface Fleet"
        );

        // Subsurface templates take GET_VERTICAL_PROFILE, unlike the surface strike group above,
        // which takes GET_TIMESERIES.
        TacticalSymbolTemplate ssnFriendly = new TacticalSymbolTemplate(
                "2525-ssn-friendly",
                "Friendly Attack Submarine (SSN)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.SEA_SUBSURFACE,
                "SFUP-------****",
                "SSN",
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "#00838F",
                2,
                64,
                "MIL-STD-2525 Friendly Fast Attack Submarine (Vertical Profile / Bathymetry Probe)"
        );

        // Keeps the GET_TIMESERIES pairing of the friendly surface group; only affiliation, names,
        // code, abbreviation and colour differ.
        TacticalSymbolTemplate hostileSurface = new TacticalSymbolTemplate(
                "2525-surface-hostile",
                "Hostile Surface Combatant",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.HOSTILE,
                TacticalSymbolTemplate.Domain.SEA_SURFACE,
                "SHSP-------****",
                "SURF",
                GeometryType.POINT,
                WMSQueryType.GET_TIMESERIES,
                "#D50000",
                2,
                64,
                "MIL-STD-2525 Hostile Surface Combatant"
        );

        // Shares colour #B71C1C with the hostile SAM site.
        TacticalSymbolTemplate hostileSub = new TacticalSymbolTemplate(
                "2525-sub-hostile",
                "Hostile Submarine Contact",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.HOSTILE,
                TacticalSymbolTemplate.Domain.SEA_SUBSURFACE,
                "SHUP-------****",
                "SUB",
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "#B71C1C",
                2,
                64,
                "MIL-STD-2525 Hostile Submarine Contact (Vertical Sounding)"
        );

        // Uses the SENSOR domain while joining the maritime list, so category membership comes
        // from which list a template is added to, not from its domain field.
        TacticalSymbolTemplate oceanBuoy = new TacticalSymbolTemplate(
                "2525-ocean-buoy",
                "Moored / Drifting MetOcean Buoy",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.SENSOR,
                "SFSPNB-----****",
                "BUOY",
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "#F57C00",
                2,
                64,
                "MIL-STD-2525 Oceanographic / MetOcean Surface Moored Buoy"
        );

        // Maritime entries follow the warfighting entries in the combined list, at zero-based
        // positions 6 through 10.
        MARITIME_OPERATIONS.add(navalGroup);
        MARITIME_OPERATIONS.add(ssnFriendly);
        MARITIME_OPERATIONS.add(hostileSurface);
        MARITIME_OPERATIONS.add(hostileSub);
        MARITIME_OPERATIONS.add(oceanBuoy);

        // --- 3. AEROSPACE & SPACE TRACKS (Air / Atmospheric ncWMS Operations) [MIL-STD-2525 Geometry: POINT] ---
        TacticalSymbolTemplate strikeFighter = new TacticalSymbolTemplate(
                "2525-fighter-friendly",
                "Friendly Strike Fighter Track",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.AIR,
                "SFAPMF-----****",
                "FTR",
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "#0288D1",
                2,
                64,
                "MIL-STD-2525 Friendly Fighter / Attack Aircraft (Atmospheric Sounding)"
        );

        // Differs from the strike fighter only in names, code, abbreviation and colour; both take
        // GET_VERTICAL_PROFILE with POINT geometry.
        TacticalSymbolTemplate rotaryWing = new TacticalSymbolTemplate(
                "2525-heli-friendly",
                "Friendly Rotary Wing / Helicopter",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.AIR,
                "SFAPMH-----****",
                "HELI",
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "#0097A7",
                2,
                64,
                "MIL-STD-2525 Friendly Rotary Wing Aircraft"
        );

        // Hostile air keeps the vertical-profile pairing used by each aviation entry.
        TacticalSymbolTemplate hostileAir = new TacticalSymbolTemplate(
                "2525-air-hostile",
                "Hostile Air / UAS Threat",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.HOSTILE,
                TacticalSymbolTemplate.Domain.AIR,
                "SHAP-------****",
                "UAS",
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "#C62828",
                2,
                64,
                "MIL-STD-2525 Hostile Air / Unmanned Aerial System (Vertical Profile)"
        );

        // Second SENSOR-domain template; like the buoy, its category comes from the list it joins,
        // here aviation.
        TacticalSymbolTemplate dropsonde = new TacticalSymbolTemplate(
                "2525-dropsonde",
                "Meteorological Dropsonde",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.SENSOR,
                "SFAPWO-----****",
                "SONDE",
                GeometryType.POINT,
                WMSQueryType.GET_VERTICAL_PROFILE,
                "#303F9F",
                2,
                64,
                "MIL-STD-2525 Dropsonde Atmospheric Profile Point"
        );

        // Aviation entries land at zero-based positions 11 through 14 of the combined list.
        AVIATION_SPACE.add(strikeFighter);
        AVIATION_SPACE.add(rotaryWing);
        AVIATION_SPACE.add(hostileAir);
        AVIATION_SPACE.add(dropsonde);

        // --- 4. CONTROL MEASURES & TACTICAL LINES (Air/Ground/Sea) [MIL-STD-2525 Geometry: LINESTRING] ---
        TacticalSymbolTemplate axisAdvance = new TacticalSymbolTemplate(
                "2525-line-axis",
                "Axis of Advance (Ground/Air)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_LINE,
                "GFGPOLA----****",
                "AXIS",
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "#0066CC",
                3,
                0, // Linear feature
                "MIL-STD-2525 Axis of Advance (ncWMS GetTransect Profile)"
        );

        // Line templates pass 0 where point templates pass 64; the axis of advance and this line
        // pass 3 in the slot after the colour, the other three lines pass 2.
        TacticalSymbolTemplate fsclLine = new TacticalSymbolTemplate(
                "2525-line-fscl",
                "Fire Support Coordination Line (FSCL)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_LINE,
                "GFGPGLL----****",
                "FSCL",
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "#D32F2F",
                3,
                0,
                "MIL-STD-2525 Fire Support Coordination Line (FSCL)"
        );

        TacticalSymbolTemplate cflLine = new TacticalSymbolTemplate(
                "2525-line-cfl",
                "Coordinated Fire Line (CFL)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_LINE,
                "GFGPGPC----****",
                "CFL",
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "#FB8C00",
                2,
                0,
                "MIL-STD-2525 Coordinated Fire Line (CFL)"
        );

        // All five line templates are FRIENDLY with domain CONTROL_LINE, so apart from the numeric
        // slots only code, names, abbreviation and colour tell them apart.
        TacticalSymbolTemplate lltrRoute = new TacticalSymbolTemplate(
                "2525-line-lltr",
                "Low Level Transit Route (LLTR)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_LINE,
                "GFAPGLR----****",
                "LLTR",
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "#388E3C",
                2,
                0,
                "MIL-STD-2525 Low Level Transit Route (ncWMS GetTransect Flight Path)"
        );

        // Shares colour #0097A7 with the rotary wing template.
        TacticalSymbolTemplate bathyLine = new TacticalSymbolTemplate(
                "2525-line-bathy",
                "Acoustic / Bathymetry Survey Track",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_LINE,
                "GFMPGLA----****",
                "BATHY",
                GeometryType.LINESTRING,
                WMSQueryType.GET_TRANSECT,
                "#0097A7",
                2,
                0,
                "MIL-STD-2525 Hydrographic / Bathymetric Acoustic Survey Line"
        );

        // Control measures occupy zero-based positions 15 through 19 of the combined list.
        CONTROL_MEASURES.add(axisAdvance);
        CONTROL_MEASURES.add(fsclLine);
        CONTROL_MEASURES.add(cflLine);
        CONTROL_MEASURES.add(lltrRoute);
        CONTROL_MEASURES.add(bathyLine);

        // --- 5. JOINT OPERATIONS AREAS (Polygon / Box Domain) [MIL-STD-2525 Geometry: POLYGON] ---
        TacticalSymbolTemplate joaArea = new TacticalSymbolTemplate(
                "2525-area-joa",
                "Joint Area of Operations (JOA)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_AREA,
                "GFGPGAO----****",
                "JOA",
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "#1565C0",
                2,
                45,
                "MIL-STD-2525 Joint Area of Operations (Overpass ROI / ncWMS Bounding Polygon)"
        );

        // Area templates pass 45 or 50 in the slot that is 64 for points and 0 for lines; the two
        // 50 values are this area and the submarine patrol box.
        TacticalSymbolTemplate aoaArea = new TacticalSymbolTemplate(
                "2525-area-aoa",
                "Amphibious Objective Area (AOA)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_AREA,
                "GFMPGAA----****",
                "AOA",
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "#00695C",
                2,
                50,
                "MIL-STD-2525 Amphibious Objective Area"
        );

        // All five area templates are FRIENDLY with domain CONTROL_AREA and pass 2 in the slot
        // after the colour.
        TacticalSymbolTemplate adizArea = new TacticalSymbolTemplate(
                "2525-area-adiz",
                "Air Defense Identification Zone (ADIZ)",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_AREA,
                "GFAPGAA----****",
                "ADIZ",
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "#880E4F",
                2,
                45,
                "MIL-STD-2525 Air Defense Identification Zone"
        );

        TacticalSymbolTemplate subPatrol = new TacticalSymbolTemplate(
                "2525-area-subbox",
                "Submarine Operating Patrol Box",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_AREA,
                "GFUPGAO----****",
                "SUBBOX",
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "#006064",
                2,
                50,
                "MIL-STD-2525 Submarine Operating / Patrol Box"
        );

        TacticalSymbolTemplate sensorGrid = new TacticalSymbolTemplate(
                "2525-area-sensor",
                "Sensor Grid Coverage Area",
                TacticalSymbolTemplate.Standard.MIL_STD_2525,
                TacticalSymbolTemplate.Affiliation.FRIENDLY,
                TacticalSymbolTemplate.Domain.CONTROL_AREA,
                "GFEPGAO----****",
                "SENSOR_ROI",
                GeometryType.POLYGON,
                WMSQueryType.OVERPASS_ROI,
                "#2E7D32",
                2,
                45,
                "MIL-STD-2525 Environmental Sensor Grid Coverage ROI"
        );

        // Joint areas close the combined list at zero-based positions 20 through 24.
        JOINT_AREAS.add(joaArea);
        JOINT_AREAS.add(aoaArea);
        JOINT_AREAS.add(adizArea);
        JOINT_AREAS.add(subPatrol);
        JOINT_AREAS.add(sensorGrid);

        // Assemble the complete catalog list from all categories
        ALL_TEMPLATES.addAll(WARFIGHTING_UNITS);
        // addAll copies the element references present at this moment, so these calls must follow
        // every category add; a template added to a category list afterwards would not appear in
        // the combined list and could not be found by findById.
        ALL_TEMPLATES.addAll(MARITIME_OPERATIONS);
        ALL_TEMPLATES.addAll(AVIATION_SPACE);
        ALL_TEMPLATES.addAll(CONTROL_MEASURES);
        ALL_TEMPLATES.addAll(JOINT_AREAS);
    }

    public static List<TacticalSymbolTemplate> getAllTemplates() {
        // Returns a read-only view, not a copy: add, remove or set on it throw
        // UnsupportedOperationException, and reads go straight to the shared backing list.
        return Collections.unmodifiableList(ALL_TEMPLATES);
    }

    public static List<TacticalSymbolTemplate> getWarfightingUnits() {
        // Same read-only view pattern, over the six warfighting entries in insertion order.
        return Collections.unmodifiableList(WARFIGHTING_UNITS);
    }

    public static List<TacticalSymbolTemplate> getMaritimeOperations() {
        // Read-only view of the five maritime entries in insertion order.
        return Collections.unmodifiableList(MARITIME_OPERATIONS);
    }

    public static List<TacticalSymbolTemplate> getAviationSpace() {
        // Read-only view of the four aviation entries in insertion order.
        return Collections.unmodifiableList(AVIATION_SPACE);
    }

    public static List<TacticalSymbolTemplate> getControlMeasures() {
        // Read-only view of the five line templates in insertion order.
        return Collections.unmodifiableList(CONTROL_MEASURES);
    }

    public static List<TacticalSymbolTemplate> getJointAreas() {
        // Read-only view of the five area templates in insertion order.
        return Collections.unmodifiableList(JOINT_AREAS);
    }

    /**
     * Looks a template up by id, ignoring case, by scanning the combined list in order; it returns
     * null both for a null id and when nothing matches, so callers must check the result. Example:
     * "2525-SAM-HOSTILE" matches the SAM site's id "2525-sam-hostile" and returns that template.
     */
    public static TacticalSymbolTemplate findById(String id) {
        // Guard needed because the comparison below calls equalsIgnoreCase on the argument, which
        // would throw NullPointerException for a null id.
        if (id == null) {
            return null;
        }
        // Linear scan over 25 entries; since the ids are distinct, the first match is the only
        // one, so returning early loses nothing.
        for (TacticalSymbolTemplate t : ALL_TEMPLATES) {
            // Calling equalsIgnoreCase on the argument means a template whose getId returned null
            // would simply not match rather than throw.
            if (id.equalsIgnoreCase(t.getId())) {
                return t;
            }
        }
        // Reached for an empty string or any id not in the catalog.
        return null;
    }
}
