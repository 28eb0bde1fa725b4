/*
 * Builds a fixed registry of tactical symbol templates once, in the static initializer that runs
 * when the class is loaded. Each template is created with its id, label, affiliation, domain,
 * symbol code, geometry type and WMS query type, and is then added to one of five category lists.
 * After all categories are filled, the initializer concatenates them into a combined list. The
 * getters hand out read-only views of these static lists, and findById scans the combined list by
 * id. No method in the class writes to any list after initialization.
 */
package org.lanvivio.capella.datascience.wms.gov.tactical;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;

/**
 * Registry of tactical symbol templates following NATO AAP-6.
 * 
 * <p>
 * This class ships pre-defined templates for the main NATO warfighting
 * domains:
 * <ul>
 * <li>Ground units (infantry, armor, headquarters, neutral entities)</li>
 * <li>Maritime units (surface combatants, submarines, sonobuoys)</li>
 * <li>Air tracks (military aircraft, reconnaissance orbit)</li>
 * <li>Control lines (axis of advance, phase lines, FLOT, boundaries, transit corridor)</li>
 * <li>Control areas (AO, assembly area, drop zone, SAR area, minefield)</li>
 * </ul>
 * </p>
 */
public class AAP6SymbolCatalog {

  /**
   * Holds every template in category order: land, maritime, air, control lines, control areas.
   * findById scans this list, so if two ids ever matched ignoring case, the one from the earlier
   * category would be returned.
   */
  private static final List<TacticalSymbolTemplate> ALL_TEMPLATES = new ArrayList<>();
  /**
   * Category membership comes only from the add calls in the static block, not from each
   * template's Domain value, so a list can hold templates of more than one domain.
   */
  private static final List<TacticalSymbolTemplate> LAND_UNITS = new ArrayList<>();
  private static final List<TacticalSymbolTemplate> MARITIME_SUBSURFACE = new ArrayList<>();
  private static final List<TacticalSymbolTemplate> AIR_TRACKS = new ArrayList<>();
  private static final List<TacticalSymbolTemplate> CONTROL_LINES = new ArrayList<>();
  private static final List<TacticalSymbolTemplate> CONTROL_AREAS = new ArrayList<>();

  static {
    // ====================================================================
    // LAND UNITS (SFG* / SHG* / SNG* = Friendly / Hostile / Neutral Ground)
    // ====================================================================
    TacticalSymbolTemplate infFriendly = new TacticalSymbolTemplate(
        "aap6-inf-friendly",
        "Friendly Infantry Unit",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.LAND_UNIT,
        "SFGPUCI----****",
        "INF",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_TIMESERIES,
        "#0077CC",
        2, 64,
        "NATO AAP-6 Friendly Infantry Unit (Point Probe / GetTimeseries)");

    // Ground and surface point templates pair POINT geometry with GET_TIMESERIES. Subsurface,
    // sonobuoy and air point templates use GET_VERTICAL_PROFILE instead. A new template should
    // follow the pairing of its category.
    TacticalSymbolTemplate armFriendly = new TacticalSymbolTemplate(
        "aap6-arm-friendly",
        "Friendly Armored / Mechanized Unit",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.LAND_UNIT,
        "SFGPUCA----****",
        "ARM",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_TIMESERIES,
        "#0077CC",
        2, 64,
        "NATO AAP-6 Friendly Armored Unit (Point Probe / GetTimeseries)");

    // This template's domain is LAND_INSTALLATION rather than LAND_UNIT, yet it is still added to
    // LAND_UNITS below, because list placement is set by hand.
    TacticalSymbolTemplate hqFriendly = new TacticalSymbolTemplate(
        "aap6-hq-friendly",
        "Friendly Command Post / HQ",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.LAND_INSTALLATION,
        "SFGPUCD----****",
        "HQ",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_TIMESERIES,
        "#0055AA",
        3, 64,
        "NATO AAP-6 Friendly Headquarters / Command Post");

    TacticalSymbolTemplate infHostile = new TacticalSymbolTemplate(
        "aap6-inf-hostile",
        "Hostile Ground Unit",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.HOSTILE,
        TacticalSymbolTemplate.Domain.LAND_UNIT,
        "SHGPUCI----****",
        "INF",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_TIMESERIES,
        "#EE2222",
        2, 64,
        "NATO AAP-6 Hostile Infantry Unit (Point Probe / GetTimeseries)");

    TacticalSymbolTemplate armHostile = new TacticalSymbolTemplate(
        "aap6-arm-hostile",
        "Hostile Armored Force",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.HOSTILE,
        TacticalSymbolTemplate.Domain.LAND_UNIT,
        "SHGPUCA----****",
        "ARM",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_TIMESERIES,
        "#EE2222",
        2, 64,
        "NATO AAP-6 Hostile Armored Force");

    // The only NEUTRAL template in the catalog. Its symbol code has fewer filled characters than
    // the others but keeps the same total length.
    TacticalSymbolTemplate neuUnit = new TacticalSymbolTemplate(
        "aap6-unit-neutral",
        "Neutral Ground Entity",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.NEUTRAL,
        TacticalSymbolTemplate.Domain.LAND_UNIT,
        "SNGPU------****",
        "NEU",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_TIMESERIES,
        "#22AA22",
        2, 64,
        "NATO AAP-6 Neutral Ground Unit / Civilian Entity");

    // The order of these add calls sets the order returned by getLandUnits and the first six
    // positions of ALL_TEMPLATES. A template that is constructed but never added cannot be reached
    // through any getter or through findById.
    LAND_UNITS.add(infFriendly);
    LAND_UNITS.add(armFriendly);
    LAND_UNITS.add(hqFriendly);
    LAND_UNITS.add(infHostile);
    LAND_UNITS.add(armHostile);
    LAND_UNITS.add(neuUnit);

    // ====================================================================
    // MARITIME / SUBSURFACE UNITS (S*S / S*U = Surface / Sub-surface)
    // ====================================================================
    TacticalSymbolTemplate surfFriendly = new TacticalSymbolTemplate(
        "aap6-surf-friendly",
        "Friendly Surface Combatant",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.SEA_SURFACE,
        "SFSPCL-----****",
        "SURF",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_TIMESERIES,
        "#0088DD",
        2, 64,
        "NATO AAP-6 Friendly Naval Surface Combatant");

    // Geometry stays POINT, but the query type switches to GET_VERTICAL_PROFILE, unlike the
    // surface templates in this group.
    TacticalSymbolTemplate subFriendly = new TacticalSymbolTemplate(
        "aap6-sub-friendly",
        "Friendly Submarine Track",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.SEA_SUBSURFACE,
        "SFUPMP-----****",
        "SUB",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_VERTICAL_PROFILE,
        "#00AABB",
        2, 64,
        "NATO AAP-6 Friendly Subsurface Unit (ncWMS Depth/Vertical Sounding)");

    TacticalSymbolTemplate surfHostile = new TacticalSymbolTemplate(
        "aap6-surf-hostile",
        "Hostile Surface Vessel",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.HOSTILE,
        TacticalSymbolTemplate.Domain.SEA_SURFACE,
        "SHSPCL-----****",
        "SURF",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_TIMESERIES,
        "#EE2222",
        2, 64,
        "NATO AAP-6 Hostile Surface Vessel");

    TacticalSymbolTemplate subHostile = new TacticalSymbolTemplate(
        "aap6-sub-hostile",
        "Hostile Subsurface Contact",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.HOSTILE,
        TacticalSymbolTemplate.Domain.SEA_SUBSURFACE,
        "SHUPMP-----****",
        "SUB",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_VERTICAL_PROFILE,
        "#EE2222",
        2, 64,
        "NATO AAP-6 Hostile Subsurface Contact (Vertical Profile)");

    // The domain is SENSOR, not a sea domain, yet the template goes into MARITIME_SUBSURFACE by
    // the explicit add below.
    TacticalSymbolTemplate sonobuoy = new TacticalSymbolTemplate(
        "aap6-sonobuoy",
        "Acoustic Sensor / Sonobuoy",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.SENSOR,
        "SFUPSB-----****",
        "SONO",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_VERTICAL_PROFILE,
        "#FF9800",
        2, 64,
        "NATO AAP-6 Oceanographic Acoustic Sensor / Sonobuoy Pattern");

    // These five entries fill positions 7 to 11 of ALL_TEMPLATES, after the six land templates.
    MARITIME_SUBSURFACE.add(surfFriendly);
    MARITIME_SUBSURFACE.add(subFriendly);
    MARITIME_SUBSURFACE.add(surfHostile);
    MARITIME_SUBSURFACE.add(subHostile);
    MARITIME_SUBSURFACE.add(sonobuoy);

    // ====================================================================
    // AIR TRACKS (S*AP* = Air)
    // ====================================================================
    TacticalSymbolTemplate airFriendly = new TacticalSymbolTemplate(
        "aap6-air-friendly",
        "Friendly Military Aircraft",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.AIR,
        "SFAPMF-----****",
        "AIR",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_VERTICAL_PROFILE,
        "#0288D1",
        2, 64,
        "NATO AAP-6 Friendly Aircraft Track (Atmospheric Altitude Profile)");

    TacticalSymbolTemplate airHostile = new TacticalSymbolTemplate(
        "aap6-air-hostile",
        "Hostile Air Track",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.HOSTILE,
        TacticalSymbolTemplate.Domain.AIR,
        "SHAPMF-----****",
        "AIR",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_VERTICAL_PROFILE,
        "#EE2222",
        2, 64,
        "NATO AAP-6 Hostile Air Track");

    // A second FRIENDLY AIR template next to airFriendly. It differs in id, symbol code, label
    // text and colour, and shares the same geometry and query type.
    TacticalSymbolTemplate airRecon = new TacticalSymbolTemplate(
        "aap6-air-recon",
        "Air Reconnaissance / Patrol Orbit",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.AIR,
        "SFAPMR-----****",
        "ISR",
        WMSGeometryQuery.GeometryType.POINT,
        WMSGeometryQuery.WMSQueryType.GET_VERTICAL_PROFILE,
        "#7B1FA2",
        2, 64,
        "NATO AAP-6 Air Reconnaissance Orbit");

    // Three air templates, placed at positions 12 to 14 of ALL_TEMPLATES.
    AIR_TRACKS.add(airFriendly);
    AIR_TRACKS.add(airHostile);
    AIR_TRACKS.add(airRecon);

    // ====================================================================
    // CONTROL LINES
    // ====================================================================
    TacticalSymbolTemplate axisAdvance = new TacticalSymbolTemplate(
        "aap6-line-axis",
        "Main Axis of Advance",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_LINE,
        "GFGPOLAGM--****",
        "AXIS",
        WMSGeometryQuery.GeometryType.LINESTRING,
        WMSGeometryQuery.WMSQueryType.GET_TRANSECT,
        "#0077CC",
        3, 0,
        "NATO AAP-6 Main Axis of Advance (ncWMS GetTransect Route)");

    // Every control-line template uses LINESTRING geometry with GET_TRANSECT. Each also passes 0
    // as its second integer argument, where every point template above passes 64.
    TacticalSymbolTemplate phaseLine = new TacticalSymbolTemplate(
        "aap6-line-pl",
        "Phase Line (PL)",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_LINE,
        "GFGPGLP----****",
        "PL",
        WMSGeometryQuery.GeometryType.LINESTRING,
        WMSGeometryQuery.WMSQueryType.GET_TRANSECT,
        "#FF9800",
        2, 0,
        "NATO AAP-6 Phase Line Control Measure (ncWMS GetTransect)");

    TacticalSymbolTemplate flotLine = new TacticalSymbolTemplate(
        "aap6-line-flot",
        "Forward Line of Own Troops (FLOT)",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_LINE,
        "GFGPGLF----****",
        "FLOT",
        WMSGeometryQuery.GeometryType.LINESTRING,
        WMSGeometryQuery.WMSQueryType.GET_TRANSECT,
        "#0055AA",
        3, 0,
        "NATO AAP-6 Forward Line of Own Troops (FLOT)");

    TacticalSymbolTemplate boundaryLine = new TacticalSymbolTemplate(
        "aap6-line-boundary",
        "Sector Boundary Line",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_LINE,
        "GFGPGLB----****",
        "BND",
        WMSGeometryQuery.GeometryType.LINESTRING,
        WMSGeometryQuery.WMSQueryType.GET_TRANSECT,
        "#37474F",
        2, 0,
        "NATO AAP-6 Sector Boundary Control Line");

    // Although the label describes a maritime route, the domain is CONTROL_LINE and the template
    // is listed with the other lines, not in MARITIME_SUBSURFACE.
    TacticalSymbolTemplate transitCorridor = new TacticalSymbolTemplate(
        "aap6-line-corridor",
        "Maritime Transit Corridor",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_LINE,
        "GFMPGLT----****",
        "TRNST",
        WMSGeometryQuery.GeometryType.LINESTRING,
        WMSGeometryQuery.WMSQueryType.GET_TRANSECT,
        "#00838F",
        2, 0,
        "NATO AAP-6 Maritime Transit Corridor (Transect)");

    // Control lines occupy positions 15 to 19 of ALL_TEMPLATES.
    CONTROL_LINES.add(axisAdvance);
    CONTROL_LINES.add(phaseLine);
    CONTROL_LINES.add(flotLine);
    CONTROL_LINES.add(boundaryLine);
    CONTROL_LINES.add(transitCorridor);

    // ====================================================================
    // CONTROL AREAS
    // ====================================================================
    TacticalSymbolTemplate areaOps = new TacticalSymbolTemplate(
        "aap6-area-ao",
        "Area of Operations (AO)",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_AREA,
        "GFGPGAO----****",
        "AO",
        WMSGeometryQuery.GeometryType.POLYGON,
        WMSGeometryQuery.WMSQueryType.OVERPASS_ROI,
        "#6A1B9A",
        2, 45,
        "NATO AAP-6 Area of Operations (Overpass ROI / ncWMS Bounding Polygon)");

    // Control areas use POLYGON geometry with OVERPASS_ROI. Their second integer argument varies
    // per template (45, 50 or 60) instead of being one shared value.
    TacticalSymbolTemplate assemblyArea = new TacticalSymbolTemplate(
        "aap6-area-aa",
        "Assembly Area (AA)",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_AREA,
        "GFGPGAA----****",
        "AA",
        WMSGeometryQuery.GeometryType.POLYGON,
        WMSGeometryQuery.WMSQueryType.OVERPASS_ROI,
        "#2E7D32",
        2, 50,
        "NATO AAP-6 Assembly Area (Staging / Marshalling Area)");

    TacticalSymbolTemplate dropZone = new TacticalSymbolTemplate(
        "aap6-area-dz",
        "Drop Zone / Landing Zone (DZ/LZ)",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_AREA,
        "GFAPGAR----****",
        "DZ",
        WMSGeometryQuery.GeometryType.POLYGON,
        WMSGeometryQuery.WMSQueryType.OVERPASS_ROI,
        "#C2185B",
        2, 50,
        "NATO AAP-6 Airborne Drop Zone / Air Assault LZ");

    TacticalSymbolTemplate sarArea = new TacticalSymbolTemplate(
        "aap6-area-sar",
        "Maritime Security / SAR Area",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.FRIENDLY,
        TacticalSymbolTemplate.Domain.CONTROL_AREA,
        "GFMPGAS----****",
        "SAR",
        WMSGeometryQuery.GeometryType.POLYGON,
        WMSGeometryQuery.WMSQueryType.OVERPASS_ROI,
        "#E65100",
        2, 45,
        "NATO AAP-6 Maritime Security & Search and Rescue Area");

    // The only HOSTILE template among the control areas. Its id says "danger" and does not contain
    // the word minefield, so lookups must use "aap6-area-danger".
    TacticalSymbolTemplate minefield = new TacticalSymbolTemplate(
        "aap6-area-danger",
        "Minefield / Danger Area",
        TacticalSymbolTemplate.Standard.AAP_6,
        TacticalSymbolTemplate.Affiliation.HOSTILE,
        TacticalSymbolTemplate.Domain.CONTROL_AREA,
        "GHGPGAM----****",
        "DANGER",
        WMSGeometryQuery.GeometryType.POLYGON,
        WMSGeometryQuery.WMSQueryType.OVERPASS_ROI,
        "#D32F2F",
        2, 60,
        "NATO AAP-6 Minefield / Danger Area");

    // Control areas fill the last five positions of ALL_TEMPLATES, positions 20 to 24.
    CONTROL_AREAS.add(areaOps);
    CONTROL_AREAS.add(assemblyArea);
    CONTROL_AREAS.add(dropZone);
    CONTROL_AREAS.add(sarArea);
    CONTROL_AREAS.add(minefield);

    // ====================================================================
    // Aggregate all templates
    // ====================================================================
    ALL_TEMPLATES.addAll(LAND_UNITS);
    // Each addAll copies the category's elements as they stand at that moment, so these calls must
    // stay after every add above. Anything added to a category later would be missing from
    // ALL_TEMPLATES and from findById. The total comes to 6 + 5 + 3 + 5 + 5 = 24 templates.
    ALL_TEMPLATES.addAll(MARITIME_SUBSURFACE);
    ALL_TEMPLATES.addAll(AIR_TRACKS);
    ALL_TEMPLATES.addAll(CONTROL_LINES);
    ALL_TEMPLATES.addAll(CONTROL_AREAS);
  }

  /**
   * @return unmodifiable list of all available tactical symbol templates
   */
  public static List<TacticalSymbolTemplate> getAllTemplates() {
    // Collections.unmodifiableList returns a read-only view backed by the static list, not a copy.
    // Calls such as add or remove on it throw UnsupportedOperationException, and each call creates
    // a new, lightweight wrapper.
    return Collections.unmodifiableList(ALL_TEMPLATES);
  }

  /**
   * @return unmodifiable list of land unit templates
   */
  public static List<TacticalSymbolTemplate> getLandUnits() {
    // Like the other category getters, this returns a view in insertion order, so callers can rely
    // on a stable ordering across calls.
    return Collections.unmodifiableList(LAND_UNITS);
  }

  /**
   * @return unmodifiable list of maritime/subsurface templates
   */
  public static List<TacticalSymbolTemplate> getMaritimeSubsurface() {
    return Collections.unmodifiableList(MARITIME_SUBSURFACE);
  }

  /**
   * @return unmodifiable list of air track templates
   */
  public static List<TacticalSymbolTemplate> getAirTracks() {
    return Collections.unmodifiableList(AIR_TRACKS);
  }

  /**
   * @return unmodifiable list of control line templates
   */
  public static List<TacticalSymbolTemplate> getControlLines() {
    return Collections.unmodifiableList(CONTROL_LINES);
  }

  /**
   * @return unmodifiable list of control area templates
   */
  public static List<TacticalSymbolTemplate> getControlAreas() {
    // The control-area view is the last category and matches the tail of getAllTemplates in the
    // same order.
    return Collections.unmodifiableList(CONTROL_AREAS);
  }

  /**
   * Looks up a template by its ID, ignoring case.
   * 
   * @param id the template identifier
   * @return matching template, or null if not found
   */
  public static TacticalSymbolTemplate findById(String id) {
    // Checked first because the comparison below is called on id itself, which would throw
    // NullPointerException for a null argument.
    if (id == null) {
      return null;
    }
    // A linear scan over all 24 templates, returning the first match. For example,
    // "AAP6-SUB-HOSTILE" passes six land entries and then surfFriendly, subFriendly and
    // surfHostile, and matches subHostile at position 10.
    for (TacticalSymbolTemplate t : ALL_TEMPLATES) {
      // equalsIgnoreCase returns false for a null argument, so a template with a null id is
      // skipped rather than causing an error.
      if (id.equalsIgnoreCase(t.getId())) {
        return t;
      }
    }
    // Reached for any id with no match, including the empty string, so callers must handle a null
    // result.
    return null;
  }
}
