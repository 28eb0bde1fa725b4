/*
 * Describes one meteorological symbol type: its identity, catalogue fields, geometry and query
 * defaults, and a MeteorologyStyle that it owns. It turns that data into other objects.
 * createGeometryQuery builds a WMSGeometryQuery that carries the style's stroke colour, width,
 * alpha and glyph. toTemplate and fromTemplate convert to and from MeteorologyFeatureTemplate, and
 * fromTemplate derives the id, pip style and a sample WKT along the way. clone copies the style,
 * so a copy can be restyled without touching the original. Equality depends on only three fields.
 */
package org.lanvivio.capella.datascience.services.wms.geometry.meteorology;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;

/**
 * Represents a parameterized meteorological symbol definition (e.g. a WMO-485 feature) with its geometry
 * defaults and style.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MeteorologySymbolDefinition implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("category")
	private String category;

	@JsonProperty("standard")
	private String standard;

	@JsonProperty("featureType")
	private String featureType;

	@JsonProperty("wmoCode")
	private String wmoCode;

	@JsonProperty("icaoCode")
	private String icaoCode;

	@JsonProperty("geometryType")
	private WMSGeometryQuery.GeometryType geometryType;

	@JsonProperty("defaultQueryType")
	private WMSGeometryQuery.WMSQueryType defaultQueryType;

	@JsonProperty("defaultWkt")
	private String defaultWkt;

	@JsonProperty("style")
	private MeteorologyStyle style;

	@JsonProperty("description")
	private String description;

	/**
	 * Default constructor.
	 */
	public MeteorologySymbolDefinition() {
		// name, category, standard, featureType and description stay null here. Their getters,
		// unlike those for geometry type, query type, WKT and description, return that null
		// unchanged.
		this.id = UUID.randomUUID().toString();
		this.geometryType = WMSGeometryQuery.GeometryType.LINESTRING;
		this.defaultQueryType = WMSGeometryQuery.WMSQueryType.GET_TRANSECT;
		this.style = new MeteorologyStyle();
	}

	/**
	 * Full parameterized constructor.
	 */
	public MeteorologySymbolDefinition(String id, String name, String category, String standard, String featureType,
			String wmoCode, String icaoCode, WMSGeometryQuery.GeometryType geometryType,
			WMSGeometryQuery.WMSQueryType defaultQueryType, String defaultWkt, MeteorologyStyle style,
			String description) {
		// A blank id such as "  " is treated like null and replaced with a random UUID.
		this.id = id != null && !id.isBlank() ? id : UUID.randomUUID().toString();
		this.name = name != null ? name : "";
		this.category = category != null ? category : "FRONTS_AND_BOUNDARIES";
		this.standard = standard != null ? standard : "WMO-485";
		this.featureType = featureType != null ? featureType : "";
		// Unlike the other strings, the two codes are kept null when not given.
		this.wmoCode = wmoCode;
		this.icaoCode = icaoCode;
		this.geometryType = geometryType != null ? geometryType : WMSGeometryQuery.GeometryType.LINESTRING;
		this.defaultQueryType = defaultQueryType != null ? defaultQueryType
				: WMSGeometryQuery.WMSQueryType.GET_TRANSECT;
		this.defaultWkt = defaultWkt != null ? defaultWkt : "";
		this.style = style != null ? style : new MeteorologyStyle();
		this.description = description != null ? description : "";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getStandard() {
		return standard;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getFeatureType() {
		return featureType;
	}

	public void setFeatureType(String featureType) {
		this.featureType = featureType;
	}

	public String getWmoCode() {
		return wmoCode;
	}

	public void setWmoCode(String wmoCode) {
		this.wmoCode = wmoCode;
	}

	public String getIcaoCode() {
		return icaoCode;
	}

	public void setIcaoCode(String icaoCode) {
		this.icaoCode = icaoCode;
	}

	public WMSGeometryQuery.GeometryType getGeometryType() {
		return geometryType != null ? geometryType : WMSGeometryQuery.GeometryType.LINESTRING;
	}

	public void setGeometryType(WMSGeometryQuery.GeometryType geometryType) {
		this.geometryType = geometryType;
	}

	public WMSGeometryQuery.WMSQueryType getDefaultQueryType() {
		return defaultQueryType != null ? defaultQueryType : WMSGeometryQuery.WMSQueryType.GET_TRANSECT;
	}

	public void setDefaultQueryType(WMSGeometryQuery.WMSQueryType defaultQueryType) {
		this.defaultQueryType = defaultQueryType;
	}

	public String getDefaultWkt() {
		return defaultWkt != null ? defaultWkt : "";
	}

	public void setDefaultWkt(String defaultWkt) {
		this.defaultWkt = defaultWkt;
	}

	public MeteorologyStyle getStyle() {
		// The created style is stored, not just returned. getStyle therefore never returns null,
		// and edits made through the returned object persist in this definition.
		if (this.style == null) {
			this.style = new MeteorologyStyle();
		}
		return style;
	}

	public void setStyle(MeteorologyStyle style) {
		this.style = style;
	}

	public String getDescription() {
		return description != null ? description : "";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Instantiates a query structure with fully applied style attributes and optional point coordinate.
	 *
	 * @param lon Optional decimal longitude
	 * @param lat Optional decimal latitude
	 * @return Generated query model
	 */
	public WMSGeometryQuery createGeometryQuery(Double lon, Double lat) {
		// The raw name field is passed, so it may be null, while geometry and query type come
		// through the defaulting getters.
		WMSGeometryQuery query = new WMSGeometryQuery(name, getGeometryType(), getDefaultQueryType());
		MeteorologyStyle s = getStyle();
		// Only the stroke colour reaches the query. Fill colour, stroke pattern, pip settings and
		// label format are not carried over.
		query.setColorHex(s.getStrokeColor());
		query.setStrokeWidth(s.getStrokeWidth());
		query.setFillAlpha(s.getFillAlpha());
		query.setMeteoFeatureType(featureType);
		query.setMeteoSymbol(s.getSymbolGlyph());
		query.setMeteoCategory(category);
		query.setStandard(standard);

		// Both values must be non-null. A lone longitude or latitude adds no coordinate.
		if (lon != null && lat != null) {
			query.addCoordinate(lon, lat);
		}
		return query;
	}

	/**
	 * Instantiates a query structure with fully applied style attributes and coordinates.
	 *
	 * @param coordinates List of geometric coordinates
	 * @return Generated query model
	 */
	public WMSGeometryQuery createGeometryQuery(List<WMSGeometryQuery.GeoCoordinate> coordinates) {
		// Building through the point overload with nulls adds no coordinate. A non-null list then
		// replaces the coordinates wholesale, and a null list leaves those the new query started
		// with.
		WMSGeometryQuery query = createGeometryQuery(null, null);
		if (coordinates != null) {
			query.setCoordinates(coordinates);
		}
		return query;
	}

	/**
	 * Converts the parameterized symbol definition into a template representation.
	 *
	 * @return Meteorology Feature Template instance
	 */
	public MeteorologyFeatureTemplate toTemplate() {
		MeteorologyFeatureTemplate.Category cat;
		try {
			// valueOf throws NullPointerException for a null category and IllegalArgumentException
			// for an unknown name, and both are caught. The substring checks run in order, so
			// "SURFACE_PRESSURE" maps to PRESSURE_AND_SOUNDINGS and "hazard zone" maps to
			// HAZARDS_AND_ROIS. A name containing both words takes the pressure branch.
			cat = MeteorologyFeatureTemplate.Category.valueOf(category);
		} catch (Exception e) {
			if (category != null && category.toUpperCase().contains("PRESSURE")) {
				cat = MeteorologyFeatureTemplate.Category.PRESSURE_AND_SOUNDINGS;
			} else if (category != null && category.toUpperCase().contains("HAZARD")) {
				cat = MeteorologyFeatureTemplate.Category.HAZARDS_AND_ROIS;
			} else {
				cat = MeteorologyFeatureTemplate.Category.FRONTS_AND_BOUNDARIES;
			}
		}

		MeteorologyStyle s = getStyle();
		// Only the glyph, stroke colour, width and alpha travel to the template. When fromTemplate
		// reads the template back, it uses that one colour for both stroke and fill.
		return new MeteorologyFeatureTemplate(name, standard, featureType, cat, getGeometryType(),
				getDefaultQueryType(), s.getSymbolGlyph(), s.getStrokeColor(), s.getStrokeWidth(), s.getFillAlpha(),
				description);
	}

	/**
	 * Constructs a parameterized symbol definition representation from a template.
	 *
	 * @param t The source Meteorology Feature Template
	 * @return Meteorology Symbol Definition instance
	 */
	public static MeteorologySymbolDefinition fromTemplate(MeteorologyFeatureTemplate t) {
		if (t == null) {
			return null;
		}

		// The template's single colour becomes both stroke and fill. Pip spacing and size are
		// fixed at 32 and 8, and a non-positive width or an alpha outside 0 to 255 is replaced by
		// the constructor's defaults.
		MeteorologyStyle s = new MeteorologyStyle(t.getColorHex(), t.getColorHex(), t.getStrokeWidth(),
				MeteorologyStyle.StrokePattern.SOLID, t.getFillAlpha(), t.getSymbolGlyph(),
				inferPipStyle(t.getFeatureType()), 32, 8);

		String catName = t.getCategory() != null ? t.getCategory().name() : "FRONTS_AND_BOUNDARIES";
		String defaultWkt = inferDefaultWkt(t.getGeometryType());
		// The id is derived from the feature type. For example, "COLD_FRONT" gives
		// "wmo.cold_front", so templates with the same feature type produce equal ids. The WMO and
		// ICAO codes are left null.
		return new MeteorologySymbolDefinition("wmo." + t.getFeatureType().toLowerCase(), t.getName(), catName,
				t.getStandard(), t.getFeatureType(), null, null, t.getGeometryType(), t.getDefaultQueryType(),
				defaultWkt, s, t.getDescription());
	}

	/**
	 * Infers standard pip line decoration style from the feature type.
	 *
	 * @param featureType Symbol feature type identifier
	 * @return Inferred pip style
	 */
	private static MeteorologyStyle.PipStyle inferPipStyle(String featureType) {
		if (featureType == null) {
			return MeteorologyStyle.PipStyle.NONE;
		}
		// Matching ignores case, so "cold_front" also yields TRIANGLE, and any unlisted name
		// yields NONE.
		switch (featureType.toUpperCase()) {
		case "COLD_FRONT":
			return MeteorologyStyle.PipStyle.TRIANGLE;
		case "WARM_FRONT":
			return MeteorologyStyle.PipStyle.SEMICIRCLE;
		case "OCCLUDED_FRONT":
			return MeteorologyStyle.PipStyle.ALTERNATING_SAME_SIDE;
		case "STATIONARY_FRONT":
			return MeteorologyStyle.PipStyle.ALTERNATING_OPPOSITE_SIDES;
		case "TROUGH_LINE":
			return MeteorologyStyle.PipStyle.CROSS_TICKS;
		case "JET_STREAM":
			return MeteorologyStyle.PipStyle.ARROW;
		case "DRY_LINE":
			return MeteorologyStyle.PipStyle.SCALLOP;
		case "RIDGE_LINE":
			return MeteorologyStyle.PipStyle.SAWTOOTH_RIDGE;
		default:
			return MeteorologyStyle.PipStyle.NONE;
		}
	}

	/**
	 * Infers standard default WKT geometry for a geometry type.
	 *
	 * @param type Geometry target type
	 * @return Standard default WKT geometry string
	 */
	private static String inferDefaultWkt(WMSGeometryQuery.GeometryType type) {
		if (type == null) {
			// A null type gives a two-point line, which differs from the three-point line returned
			// for LINESTRING.
			return "LINESTRING(0 0, 10 10)";
		}
		switch (type) {
		case POINT:
			return "POINT(0 0)";
		case LINESTRING:
			return "LINESTRING(-10 40, 0 45, 10 50)";
		case POLYGON:
		// BBOX shares the polygon ring, which is closed by repeating its first point. Types not
		// listed get "".
		case BBOX:
			return "POLYGON((-5 45, 5 45, 5 55, -5 55, -5 45))";
		default:
			return "";
		}
	}

	@Override
	public MeteorologySymbolDefinition clone() {
		try {
			MeteorologySymbolDefinition clone = (MeteorologySymbolDefinition) super.clone();
			// The style is the only mutable field, so it alone is copied. The other fields are
			// Strings and enums and are shared with the original.
			if (this.style != null) {
				clone.style = this.style.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MeteorologySymbolDefinition that = (MeteorologySymbolDefinition) o;
		// Two definitions count as equal if they share an id, feature type and standard.
		return Objects.equals(id, that.id)
				&& Objects.equals(featureType, that.featureType) && Objects.equals(standard, that.standard);
	}

	@Override
	public int hashCode() {
		// The hash is built from the same three fields equals uses, which keeps the two
		// consistent. Changing id, featureType or standard while the object is a key in a hashed
		// collection changes its hash.
		return Objects.hash(id, featureType, standard);
	}
}
