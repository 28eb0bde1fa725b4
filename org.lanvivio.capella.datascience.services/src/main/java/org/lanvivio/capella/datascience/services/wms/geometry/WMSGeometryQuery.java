/*
 * Holds one user-drawn geometry (point, line, polygon or box) with its request settings, styling,
 * symbology, meteorology, smoothing and last-response data. It converts that state to and from WKT
 * text, to query parameter strings, and to and from a persisted GeometryQueryItem. On save, fields
 * the item has no slot for are packed into its customParams as KEY=value pairs joined by '&'. On
 * load, those pairs are read back into fields and only the unrecognised ones stay in
 * customParameters. Bezier smoothing is applied on demand from the raw coordinate list and is
 * never stored in it.
 */
package org.lanvivio.capella.datascience.services.wms.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;

/**
 * WMSGeometryQuery represents a custom geometry transect, timeseries, profile
 * or ROI probe mapped onto remote geospatial capabilities such as
 * GetTransect, GetTimeseries or OGC WMS GetFeatureInfo requests.
 */
public class WMSGeometryQuery implements Serializable, Cloneable{

	private static final long serialVersionUID = 1L;

	/**
	 * Picks how the coordinate list is read: POINT uses only the first coordinate in toWkt and
	 * toPointParam, and BBOX is written by toWkt as its min/max extents rather than as the vertex
	 * list.
	 */
	public enum GeometryType {
		POINT, LINESTRING, POLYGON, BBOX
	}

	/**
	 * requestName is the text written to the stored item, and fromGeometryQueryItem matches either
	 * it or the constant name case-insensitively, so changing a requestName makes already stored
	 * items fall back to another type.
	 */
	public enum WMSQueryType {
		GET_TRANSECT("GetTransect", "Unidata Transect Profile along Linestring"),
		GET_TIMESERIES("GetTimeseries", "Unidata Point Temporal Timeseries"),
		GET_VERTICAL_PROFILE("GetVerticalProfile", "Unidata Point Depth/Elevation Profile"),
		GET_FEATURE_INFO("GetFeatureInfo", "OGC WMS GetFeatureInfo Probe"),
		OVERPASS_ROI("OverpassROI", "Region of Interest / Overpass Query"),
		CUSTOM("Custom", "Custom Geospatial Query");

		private final String requestName;
		private final String description;

		WMSQueryType(String requestName, String description) {
			this.requestName = requestName;
			this.description = description;
		}

		public String getRequestName() { return requestName; }
		public String getDescription() { return description; }
	}

	/**
	 * Stores longitude before latitude (x, y order), the same order WKT text and the parameter
	 * strings use; a null elevation marks a two-dimensional point.
	 */
	public static class GeoCoordinate implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		private double lon;
		private double lat;
		private Double elevation; // optional Z-axis / altitude

		public GeoCoordinate(double lon, double lat) {
			this(lon, lat, null);
		}

		public GeoCoordinate(double lon, double lat, Double elevation) {
			this.lon = lon;
			this.lat = lat;
			this.elevation = elevation;
		}

		public double getLon() {
			return lon;
		}

		public void setLon(double lon) {
			this.lon = lon;
		}

		public double getLat() {
			return lat;
		}

		public void setLat(double lat) {
			this.lat = lat;
		}

		public Double getElevation() {
			return elevation;
		}

		public void setElevation(Double elevation) {
			this.elevation = elevation;
		}

		@Override
		public String toString() {
			// Locale.US keeps '.' as the decimal mark so the text parses back. For example, lon
			// 12.5, lat -3.25, elevation 100 gives "12.500000 -3.250000 100.00"; without elevation
			// the third value is omitted.
			if (elevation != null) {
				return String.format(Locale.US, "%.6f %.6f %.2f", lon, lat, elevation);
			}
			return String.format(Locale.US, "%.6f %.6f", lon, lat);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			GeoCoordinate that = (GeoCoordinate) o;
			// Double.compare makes NaN equal to NaN and 0.0 differ from -0.0. Elevation takes part
			// too, so two points with the same lon/lat but different elevations are unequal, which
			// toWkt uses when deciding whether to close a polygon ring.
			return Double.compare(that.lon, lon) == 0 &&
					Double.compare(that.lat, lat) == 0 &&
					Objects.equals(elevation, that.elevation);
		}

		@Override
		public int hashCode() {
			return Objects.hash(lon, lat, elevation);
		}

		@Override
		public GeoCoordinate clone() {
			// Returns a new instance; the Double elevation is immutable, so sharing it between
			// copies is harmless.
			return new GeoCoordinate(lon, lat, elevation);
		}
	}

	private String id;
	private String name;
	private GeometryType geometryType;
	private WMSQueryType queryType;
	/**
	 * Ordered raw vertices as entered; never replaced by smoothed points, which are recomputed
	 * from this list each time.
	 */
	private List<GeoCoordinate> coordinates;

	// Foreground (outline) color styling attributes
	private int red;
	private int green;
	private int blue;

	// Background (fill) color styling attributes
	private int bgRed;
	private int bgGreen;
	private int bgBlue;
	/**
	 * Kept at 1 or more by its setter; outline and fill channels are kept within 0 to 255 by
	 * theirs.
	 */
	private int strokeWidth;
	private int fillAlpha; // 0 to 255
	private boolean visible;
	private boolean highlighted;
	
	private String label;
	private boolean showLabel = false;
	
	// Custom vector attributes
	private String layerName;
	private String crs;
	private String time;
	/**
	 * Request-level elevation text copied as-is to the stored item; separate from the per-vertex
	 * elevations in GeoCoordinate.
	 */
	private String elevation;
	private String format;
	/**
	 * After fromGeometryQueryItem this holds only the pairs no field recognised;
	 * toGeometryQueryItem merges the field values back in on top of it.
	 */
	private String customParameters;

	// Remote capability attributes
	private String serverUrl;
	private boolean remoteCapability;
	private String overpassQuery;
	
	// Military Map Symbology (MIL-STD-2525 / APP-6) attributes
	private String sidc;
	private String standard;
	private String affiliation;
	private String battleDimension;
	private String iconGlyph;
	private String designation;
	
	// Meteorology Feature attributes
	private String meteoFeatureType;
	private String meteoSymbol;
	private String meteoCategory;

	// Bezier curve mode and smoothing attributes
	private boolean bezierCurveMode;
	/**
	 * The setter clamps this to the MIN_TENSION..MAX_TENSION range of WMSBezierCurveUtil, but this
	 * initial value is assigned directly.
	 */
	private double bezierTension = WMSBezierCurveUtil.DEFAULT_TENSION;
	private int bezierSubdivisions = WMSBezierCurveUtil.DEFAULT_SUBDIVISIONS;

	// Last query and response attributes
	private String lastQueryUrl;
	/**
	 * Kept in memory and copied by clone; toGeometryQueryItem does not write it to the item.
	 */
	private long lastExecutedTime;
	private String lastResponseStatus;
	private String lastResponseData;

	public WMSGeometryQuery() {
		this.id = UUID.randomUUID().toString();
		// The suffix is the first eight characters of the random UUID, so each new query gets a
		// distinct default name.
		this.name = "GeometryQuery_" + id.substring(0, 8);
		this.geometryType = GeometryType.LINESTRING;
		this.queryType = WMSQueryType.GET_TRANSECT;
		this.coordinates = new ArrayList<>();

		// default orange-red
		this.red = 255;
		// 255, 87, 34 is #FF5722 in hex (0xFF, 0x57, 0x22).
		this.green = 87;
		this.blue = 34;

		// default background orange-red
		this.bgRed = 255;
		this.bgGreen = 87;
		this.bgBlue = 34;

		// Outline and fill start with the same color, so toGeometryQueryItem writes no BG_COLOR
		// pair until one of them is changed.
		this.strokeWidth = 2;
		this.fillAlpha = 64; // semi-transparent
		this.visible = true;
		this.highlighted = false;
		this.showLabel = false;
		// EPSG:4326 is the WGS84 longitude/latitude system, matching the degree values used by the
		// haversine length and the world extents in getBoundingBox.
		this.crs = "EPSG:4326";
		this.format = "image/png";
	}

	public WMSGeometryQuery(String name, GeometryType geometryType, WMSQueryType queryType) {
		// this() runs first so the id, default colors, empty coordinate list, CRS and format are
		// in place before the three arguments overwrite their fields.
		this();
		this.name = name;
		this.geometryType = geometryType;
		this.queryType = queryType;
	}

	// --- GETTERS AND SETTERS ---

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

	public GeometryType getGeometryType() {
		return geometryType;
	}

	public void setGeometryType(GeometryType geometryType) {
		this.geometryType = geometryType;
	}

	public WMSQueryType getQueryType() {
		return queryType;
	}

	public void setQueryType(WMSQueryType queryType) {
		this.queryType = queryType;
	}

	/**
	 * Returns the list this query holds, not a copy, so changes made by the caller change this
	 * query.
	 */
	public List<GeoCoordinate> getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(List<GeoCoordinate> coordinates) {
		// Copies the list but shares the GeoCoordinate objects. A null argument gives an empty
		// list, which keeps the coordinates field non-null for toWkt, getBoundingBox and the
		// parameter builders.
		this.coordinates = coordinates != null ? new ArrayList<>(coordinates) : new ArrayList<>();
	}

	public void addCoordinate(double lon, double lat) {
		coordinates.add(new GeoCoordinate(lon, lat));
	}

	public void addCoordinate(double lon, double lat, Double elevation) {
		coordinates.add(new GeoCoordinate(lon, lat, elevation));
	}

	public void clearCoordinates() {
		coordinates.clear();
	}

	public int getRed() {
		return red;
	}

	public void setRed(int red) {
		// Clamps to the 0..255 channel range, e.g. 300 becomes 255 and -5 becomes 0; green, blue
		// and the background channels follow the same rule.
		this.red = Math.max(0, Math.min(255, red));
	}

	public int getGreen() {
		return green;
	}

	public void setGreen(int green) {
		this.green = Math.max(0, Math.min(255, green));
	}

	public int getBlue() {
		return blue;
	}

	public void setBlue(int blue) {
		this.blue = Math.max(0, Math.min(255, blue));
	}

	/**
	 * Each channel is clamped on its own, so (300, 10, -1) stores 255, 10, 0.
	 */
	public void setRgb(int r, int g, int b) {
		setRed(r);
		setGreen(g);
		setBlue(b);
	}

	public String getColorHex() {
		// %02X writes each channel as two uppercase hex digits, e.g. 255, 87, 34 gives "#FF5722".
		return String.format("#%02X%02X%02X", red, green, blue);
	}

	public void setColorHex(String hex) {
		// Only the exact form "#RRGGBB" is accepted; other input is ignored. Every digit pair is
		// parsed before setRgb runs, so one bad pair such as "#GG0000" leaves all three channels
		// unchanged.
		if (hex != null && hex.startsWith("#") && hex.length() == 7) {
			try {
				int r = Integer.parseInt(hex.substring(1, 3), 16);
				int g = Integer.parseInt(hex.substring(3, 5), 16);
				int b = Integer.parseInt(hex.substring(5, 7), 16);
				setRgb(r, g, b);
			} catch (NumberFormatException ignored) {}
		}
	}

	// Aliases with outline and fill separation semantics

	public void setForegroundColor(int r, int g, int b) {
		setRgb(r, g, b);
	}

	public String getForegroundColorHex() {
		return getColorHex();
	}

	public void setForegroundColorHex(String hex) {
		setColorHex(hex);
	}

	public int getBgRed() {
		return bgRed;
	}

	public void setBgRed(int bgRed) {
		this.bgRed = Math.max(0, Math.min(255, bgRed));
	}

	public int getBgGreen() {
		return bgGreen;
	}

	public void setBgGreen(int bgGreen) {
		this.bgGreen = Math.max(0, Math.min(255, bgGreen));
	}

	public int getBgBlue() {
		return bgBlue;
	}

	public void setBgBlue(int bgBlue) {
		this.bgBlue = Math.max(0, Math.min(255, bgBlue));
	}

	/**
	 * Applies the same 0..255 clamping per channel as the outline color.
	 */
	public void setBackgroundColor(int r, int g, int b) {
		setBgRed(r);
		setBgGreen(g);
		setBgBlue(b);
	}

	public void setBgRgb(int r, int g, int b) {
		setBackgroundColor(r, g, b);
	}

	public String getBackgroundColorHex() {
		return String.format("#%02X%02X%02X", bgRed, bgGreen, bgBlue);
	}

	public String getBgColorHex() {
		return getBackgroundColorHex();
	}

	public void setBackgroundColorHex(String hex) {
		// Same "#RRGGBB" rule as setColorHex, but only the fill channels change.
		if (hex != null && hex.startsWith("#") && hex.length() == 7) {
			try {
				int r = Integer.parseInt(hex.substring(1, 3), 16);
				int g = Integer.parseInt(hex.substring(3, 5), 16);
				int b = Integer.parseInt(hex.substring(5, 7), 16);
				setBackgroundColor(r, g, b);
			} catch (NumberFormatException ignored) {}
		}
	}

	public void setBgColorHex(String hex) {
		setBackgroundColorHex(hex);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getEffectiveLabel() {
		// A blank label counts as unset: label "  " with name "Track A" returns "Track A", and
		// with both null the result is "".
		if (label != null && !label.isBlank()) {
			return label;
		}
		return name != null ? name : "";
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		// Enforces a minimum of 1 pixel; there is no upper bound.
		this.strokeWidth = Math.max(1, strokeWidth);
	}

	public int getFillAlpha() {
		return fillAlpha;
	}

	public void setFillAlpha(int fillAlpha) {
		// Clamps to 0..255, so 300 stores 255 and -1 stores 0.
		this.fillAlpha = Math.max(0, Math.min(255, fillAlpha));
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getCrs() {
		return crs;
	}

	public void setCrs(String crs) {
		this.crs = crs;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getElevation() {
		return elevation;
	}

	public void setElevation(String elevation) {
		this.elevation = elevation;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(String customParameters) {
		this.customParameters = customParameters;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public boolean isRemoteCapability() {
		return remoteCapability;
	}

	public void setRemoteCapability(boolean remoteCapability) {
		this.remoteCapability = remoteCapability;
	}

	public String getOverpassQuery() {
		return overpassQuery;
	}

	public void setOverpassQuery(String overpassQuery) {
		this.overpassQuery = overpassQuery;
	}

	public String getLastQueryUrl() {
		return lastQueryUrl;
	}

	public void setLastQueryUrl(String lastQueryUrl) {
		this.lastQueryUrl = lastQueryUrl;
	}

	public long getLastExecutedTime() {
		return lastExecutedTime;
	}

	public void setLastExecutedTime(long lastExecutedTime) {
		this.lastExecutedTime = lastExecutedTime;
	}

	public String getLastResponseStatus() {
		return lastResponseStatus;
	}

	public void setLastResponseStatus(String lastResponseStatus) {
		this.lastResponseStatus = lastResponseStatus;
	}

	public String getLastResponseData() {
		return lastResponseData;
	}

	public void setLastResponseData(String lastResponseData) {
		this.lastResponseData = lastResponseData;
	}

	// Military symbology getters/setters

	public String getSidc() {
		return sidc;
	}

	public void setSidc(String sidc) {
		this.sidc = sidc;
	}

	public String getStandard() {
		return standard;
	}

	public void setStandard(String standard) {
		this.standard = standard;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public String getBattleDimension() {
		return battleDimension;
	}

	public void setBattleDimension(String battleDimension) {
		this.battleDimension = battleDimension;
	}

	public String getIconGlyph() {
		return iconGlyph;
	}

	public void setIconGlyph(String iconGlyph) {
		this.iconGlyph = iconGlyph;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	// Meteorology getters/setters

	public String getMeteoFeatureType() {
		return meteoFeatureType;
	}

	public void setMeteoFeatureType(String meteoFeatureType) {
		this.meteoFeatureType = meteoFeatureType;
	}

	public String getMeteoSymbol() {
		return meteoSymbol;
	}

	public void setMeteoSymbol(String meteoSymbol) {
		this.meteoSymbol = meteoSymbol;
	}

	public String getMeteoCategory() {
		return meteoCategory;
	}

	public void setMeteoCategory(String meteoCategory) {
		this.meteoCategory = meteoCategory;
	}

	public boolean isMeteorologyFeature() {
		// Only meteoFeatureType decides this, so a symbol or category set without a feature type
		// is not written out by toGeometryQueryItem.
		return meteoFeatureType != null && !meteoFeatureType.isBlank();
	}

	/**
	 * Checks if this geometry has any associated tactical/military map symbology parameters.
	 * @return true if it is a domain tactical symbol
	 */
	public boolean isTacticalSymbol() {
		// Only sidc, standard and iconGlyph count here; affiliation, battleDimension or
		// designation set alone are not written out by toGeometryQueryItem.
		return (sidc != null && !sidc.isBlank()) || (standard != null && !standard.isBlank()) || (iconGlyph != null && !iconGlyph.isBlank());
	}

	public boolean isBezierCurveMode() {
		return bezierCurveMode;
	}

	public void setBezierCurveMode(boolean bezierCurveMode) {
		this.bezierCurveMode = bezierCurveMode;
	}

	public double getBezierTension() {
		return bezierTension;
	}

	public void setBezierTension(double bezierTension) {
		// Clamps into the utility's MIN_TENSION..MAX_TENSION range.
		this.bezierTension = Math.max(WMSBezierCurveUtil.MIN_TENSION, Math.min(WMSBezierCurveUtil.MAX_TENSION, bezierTension));
	}

	public int getBezierSubdivisions() {
		return bezierSubdivisions;
	}

	public void setBezierSubdivisions(int bezierSubdivisions) {
		// Clamps into the utility's MIN_SUBDIVISIONS..MAX_SUBDIVISIONS range.
		this.bezierSubdivisions = Math.max(WMSBezierCurveUtil.MIN_SUBDIVISIONS, Math.min(WMSBezierCurveUtil.MAX_SUBDIVISIONS, bezierSubdivisions));
	}

	/** Returns coordinates to use for rendering or querying (smoothed if bezier is on) */
	public List<GeoCoordinate> getEffectiveCoordinates() {
		// Do not apply Bezier smoothing to Point geometries
		if (bezierCurveMode && (geometryType == GeometryType.LINESTRING || geometryType == GeometryType.POLYGON || geometryType == GeometryType.BBOX)) {
			// Without smoothing the live coordinate list is returned, so callers that change it
			// change this query.
			return toBezierSmoothCoordinates();
		}
		return coordinates;
	}

	public List<GeoCoordinate> toBezierSmoothCoordinates() {
		// Close the curve for POLYGON and BBOX geometries
		boolean isClosed = (geometryType == GeometryType.POLYGON || geometryType == GeometryType.BBOX);
		// Always smooths, whether or not bezierCurveMode is set; POLYGON and BBOX pass isClosed
		// true so the curve runs back to the first vertex.
		return WMSBezierCurveUtil.computeBezierSpline(coordinates, isClosed, bezierTension, bezierSubdivisions);
	}

	/**
	 * Generates a WKT representation. For LINESTRING/POLYGON/BBOX geometries the vertices
	 * are converted into a dense smoothed LINESTRING/POLYGON WKT; otherwise falls back to toWkt().
	 */
	public String toSmoothWkt() {
		// Unlike getEffectiveCoordinates, this smooths line, polygon and box shapes even when
		// bezierCurveMode is off; an empty vertex list gives "".
		if (coordinates.isEmpty()) {
			return "";
		}
		if (geometryType == GeometryType.LINESTRING || geometryType == GeometryType.POLYGON || geometryType == GeometryType.BBOX) {
			List<GeoCoordinate> smoothed = toBezierSmoothCoordinates();
			if (!smoothed.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				boolean isClosed = (geometryType == GeometryType.POLYGON || geometryType == GeometryType.BBOX);
				if (isClosed) {
					sb.append("POLYGON((");
					for (int i = 0; i < smoothed.size(); i++) {
						if (i > 0) sb.append(", ");
						// Smoothed points are written as returned by the spline, with no extra
						// closing point appended.
						sb.append(smoothed.get(i).toString());
					}
					sb.append("))");
				} else {
					sb.append("LINESTRING(");
					for (int i = 0; i < smoothed.size(); i++) {
						if (i > 0) sb.append(", ");
						sb.append(smoothed.get(i).toString());
					}
					sb.append(")");
				}
				return sb.toString();
			}
		}
		// POINT geometries, and any case where smoothing yields no points, use the plain vertex
		// WKT.
		return toWkt();
	}

	// --- CONVERSIONS BETWEEN ECORE AND MODEL ---

	/**
	 * Transforms active WMSGeometryQuery into a persistence GeometryQueryItem Ecore EObject.
	 */
	public GeometryQueryItem toGeometryQueryItem(WmsconfigFactory factory) {
		// A null factory falls back to the EMF package singleton, so callers may pass null.
		if (factory == null) factory = WmsconfigFactory.eINSTANCE;
		GeometryQueryItem item = factory.createGeometryQueryItem();
		item.setId(this.id);
		item.setName(this.name);
		// Null query or geometry types are stored as the constructor defaults, so the item always
		// has both.
		item.setQueryType(queryType != null ? queryType.getRequestName() : "GetTransect");
		item.setGeometryType(geometryType != null ? geometryType.name() : "LINESTRING");
		// Both the WKT and the plain coordinate list are stored; fromGeometryQueryItem reads the
		// WKT first, and the plain list drops elevations.
		item.setWkt(toWkt());
		item.setCoordinates(toLinestringParam());
		item.setLayerName(layerName);
		item.setCrs(crs);
		item.setTime(time);
		item.setElevation(elevation);
		item.setFormat(format);
		item.setServerUrl(serverUrl);
		item.setColor(getColorHex());
		item.setStrokeWidth(strokeWidth);
		item.setFillAlpha(fillAlpha);
		item.setVisible(visible);
		item.setHighlighted(highlighted);
		
		// Each block below adds a key only when that key text is not already in the string, so
		// pairs already present in customParameters (those no field holds, as
		// fromGeometryQueryItem leaves them) take precedence over field values. Blocks join
		// with a single '&' and drop the trailing one. For example, customParameters "A=1" with
		// sidc "X" gives "A=1&SIDC=X".
		String effectiveCustomParams = customParameters;
		
		// Append Tactical Symbols to custom params
		if (isTacticalSymbol()) {
			StringBuilder sb = new StringBuilder(effectiveCustomParams != null ? effectiveCustomParams : "");
			// Adds a separator only when the string already has content not ending in '&', so an
			// empty start does not begin with '&'.
			if (sb.length() > 0 && !sb.toString().endsWith("&")) {
				sb.append("&");
			}
			if (sidc != null && !sidc.isBlank() && !sb.toString().contains("SIDC=")) {
				sb.append("SIDC=").append(sidc).append("&");
			}
			if (standard != null && !standard.isBlank() && !sb.toString().contains("STANDARD=")) {
				sb.append("STANDARD=").append(standard).append("&");
			}
			if (affiliation != null && !affiliation.isBlank() && !sb.toString().contains("AFFILIATION=")) {
				sb.append("AFFILIATION=").append(affiliation).append("&");
			}
			if (battleDimension != null && !battleDimension.isBlank() && !sb.toString().contains("DIMENSION=")) {
				sb.append("DIMENSION=").append(battleDimension).append("&");
			}
			if (iconGlyph != null && !iconGlyph.isBlank() && !sb.toString().contains("GLYPH=")) {
				sb.append("GLYPH=").append(iconGlyph).append("&");
			}
			if (designation != null && !designation.isBlank() && !sb.toString().contains("DESIGNATION=")) {
				sb.append("DESIGNATION=").append(designation).append("&");
			}
			
			// Drops the last '&'. If no pair was appended, this removes the separator added above,
			// so the string returns to its earlier text.
			if (sb.toString().endsWith("&")) {
				sb.setLength(sb.length() - 1);
			}
			effectiveCustomParams = sb.toString();
		}
		
		// Append Meteorology properties to custom params
		if (isMeteorologyFeature()) {
			StringBuilder sb = new StringBuilder(effectiveCustomParams != null ? effectiveCustomParams : "");
			if (sb.length() > 0 && !sb.toString().endsWith("&")) {
				sb.append("&");
			}
			if (meteoFeatureType != null && !meteoFeatureType.isBlank() && !sb.toString().contains("METEO_TYPE=")) {
				sb.append("METEO_TYPE=").append(meteoFeatureType).append("&");
			}
			if (meteoSymbol != null && !meteoSymbol.isBlank() && !sb.toString().contains("METEO_SYMBOL=")) {
				sb.append("METEO_SYMBOL=").append(meteoSymbol).append("&");
			}
			if (meteoCategory != null && !meteoCategory.isBlank() && !sb.toString().contains("METEO_CAT=")) {
				sb.append("METEO_CAT=").append(meteoCategory).append("&");
			}
			
			if (sb.toString().endsWith("&")) {
				sb.setLength(sb.length() - 1);
			}
			effectiveCustomParams = sb.toString();
		}
		
		// Append Bezier curve properties to custom params
		if (bezierCurveMode) {
			StringBuilder sb = new StringBuilder(effectiveCustomParams != null ? effectiveCustomParams : "");
			if (sb.length() > 0 && !sb.toString().endsWith("&")) {
				sb.append("&");
			}
			if (!sb.toString().contains("BEZIER_MODE=")) {
				sb.append("BEZIER_MODE=true&");
			}
			if (!sb.toString().contains("BEZIER_TENSION=")) {
				// Tension is written with two decimals, so 0.333 is stored as "0.33" and reads
				// back as 0.33.
				sb.append("BEZIER_TENSION=").append(String.format(java.util.Locale.US, "%.2f", bezierTension)).append("&");
			}
			if (!sb.toString().contains("BEZIER_SUBS=")) {
				sb.append("BEZIER_SUBS=").append(bezierSubdivisions).append("&");
			}
			if (sb.toString().endsWith("&")) {
				sb.setLength(sb.length() - 1);
			}
			effectiveCustomParams = sb.toString();
		}
		
		// Append Label properties to custom params
		if (label != null && !label.isBlank()) {
			StringBuilder sb = new StringBuilder(effectiveCustomParams != null ? effectiveCustomParams : "");
			if (sb.length() > 0 && !sb.toString().endsWith("&")) {
				sb.append("&");
			}
			if (!sb.toString().contains("LABEL=")) {
				sb.append("LABEL=").append(label).append("&");
			}
			if (sb.toString().endsWith("&")) {
				sb.setLength(sb.length() - 1);
			}
			effectiveCustomParams = sb.toString();
		}
		
		// SHOW_LABEL is written when showLabel is true or a label exists; with neither, nothing is
		// written and the flag reads back as its default false.
		if (showLabel || (label != null && !label.isBlank())) {
			StringBuilder sb = new StringBuilder(effectiveCustomParams != null ? effectiveCustomParams : "");
			if (sb.length() > 0 && !sb.toString().endsWith("&")) {
				sb.append("&");
			}
			if (!sb.toString().contains("SHOW_LABEL=")) {
				sb.append("SHOW_LABEL=").append(showLabel).append("&");
			}
			if (sb.toString().endsWith("&")) {
				sb.setLength(sb.length() - 1);
			}
			effectiveCustomParams = sb.toString();
		}
		
		// Append Background Color properties to custom params
		if (bgRed != red || bgGreen != green || bgBlue != blue) {
			StringBuilder sb = new StringBuilder(effectiveCustomParams != null ? effectiveCustomParams : "");
			if (sb.length() > 0 && !sb.toString().endsWith("&")) {
				sb.append("&");
			}
			if (!sb.toString().contains("BG_COLOR=")) {
				sb.append("BG_COLOR=").append(getBackgroundColorHex()).append("&");
			}
			if (sb.toString().endsWith("&")) {
				sb.setLength(sb.length() - 1);
			}
			effectiveCustomParams = sb.toString();
		}
		
		// Stays null when customParameters was null and no block above ran.
		item.setCustomParams(effectiveCustomParams);
		
		item.setRemoteCapability(remoteCapability);
		item.setOverpassQuery(overpassQuery);
		item.setLastQueryUrl(lastQueryUrl);
		item.setLastResponseStatus(lastResponseStatus);
		item.setLastResponseData(lastResponseData);

		return item;
	}

	/**
	 * Constructs a WMSGeometryQuery object from a serialized GeometryQueryItem Ecore EObject.
	 */
	public static WMSGeometryQuery fromGeometryQueryItem(GeometryQueryItem item) {
		// A null item gives null rather than an empty query.
		if (item == null) return null;
		
		WMSGeometryQuery query = null;
		// fromWkt returns a query for any non-blank text, so the fallback below runs only when the
		// stored WKT is null or blank.
		if (item.getWkt() != null && !item.getWkt().isBlank()) {
			query = fromWkt(item.getWkt());
		}
		
		if (query == null) {
			query = new WMSGeometryQuery();
			if (item.getGeometryType() != null) {
				try {
					// Unknown type names are ignored and the default LINESTRING stays.
					query.setGeometryType(GeometryType.valueOf(item.getGeometryType().toUpperCase(Locale.US)));
				} catch (Exception ignored) {}
			}
			if (item.getCoordinates() != null && !item.getCoordinates().isBlank()) {
				// The stored list is a bare "lon lat,lon lat" string without parentheses, which
				// parseCoordinateList reads as a whole.
				parseCoordinateList(item.getCoordinates(), query);
			}
		}
		
		if (item.getId() != null) {
			query.setId(item.getId());
		}
		if (item.getName() != null) {
			query.setName(item.getName());
		}
		if (item.getQueryType() != null) {
			// A stored name matching no constant keeps the type set by fromWkt, or GET_TRANSECT
			// when the fallback path built the query.
			for (WMSQueryType qt : WMSQueryType.values()) {
				if (qt.getRequestName().equalsIgnoreCase(item.getQueryType()) || qt.name().equalsIgnoreCase(item.getQueryType())) {
					query.setQueryType(qt);
					break;
				}
			}
		}
		if (item.getColor() != null) {
			query.setColorHex(item.getColor());
			// ensure background color defaults to foreground color if not separately saved
			query.setBackgroundColor(query.getRed(), query.getGreen(), query.getBlue());
		}
		// Goes through the clamping setters, so a stored width of 0 becomes 1 and an alpha above
		// 255 becomes 255.
		query.setStrokeWidth(item.getStrokeWidth());
		query.setFillAlpha(item.getFillAlpha());
		query.setVisible(item.isVisible());
		query.setHighlighted(item.isHighlighted());
		query.setLayerName(item.getLayerName());
		query.setCrs(item.getCrs());
		query.setTime(item.getTime());
		query.setElevation(item.getElevation());
		query.setFormat(item.getFormat());
		// Set to the raw string first; when it is non-blank it is replaced below by only the
		// unrecognised pairs.
		query.setCustomParameters(item.getCustomParams());
		
		// Parse custom parameters to restore symbology, meteorology, Bezier, label and color attributes
		if (item.getCustomParams() != null && !item.getCustomParams().isBlank()) {
			String[] pairs = item.getCustomParams().split("&");
			List<String> unknown = new ArrayList<>();
			for (String p : pairs) {
				// The limit of 2 keeps any later '=' inside the value, e.g. "A=b=c" gives key "A"
				// and value "b=c".
				String[] kv = p.split("=", 2);
				if (kv.length == 2) {
					// Keys are trimmed and upper-cased, so "sidc=X" and " SIDC =X" both set the
					// SIDC.
					String key = kv[0].trim().toUpperCase(Locale.US);
					String val = kv[1].trim();
					if ("SIDC".equals(key)) query.setSidc(val);
					else if ("STANDARD".equals(key)) query.setStandard(val);
					else if ("AFFILIATION".equals(key)) query.setAffiliation(val);
					else if ("DIMENSION".equals(key)) query.setBattleDimension(val);
					else if ("GLYPH".equals(key)) query.setIconGlyph(val);
					else if ("DESIGNATION".equals(key)) query.setDesignation(val);
					else if ("METEO_TYPE".equals(key)) query.setMeteoFeatureType(val);
					else if ("METEO_SYMBOL".equals(key)) query.setMeteoSymbol(val);
					else if ("METEO_CAT".equals(key)) query.setMeteoCategory(val);
					else if ("BEZIER_MODE".equals(key)) query.setBezierCurveMode(Boolean.parseBoolean(val));
					else if ("BEZIER_TENSION".equals(key)) {
						try {
							// A value that does not parse leaves the current tension; the same
							// holds for subdivisions below.
							query.setBezierTension(Double.parseDouble(val));
						} catch (Exception ignored) {}
					} else if ("BEZIER_SUBS".equals(key) || "BEZIER_SUBDIVISIONS".equals(key)) {
						try {
							query.setBezierSubdivisions(Integer.parseInt(val));
						} catch (Exception ignored) {}
					} else if ("LABEL".equals(key)) {
						query.setLabel(val);
					} else if ("SHOW_LABEL".equals(key)) {
						query.setShowLabel(Boolean.parseBoolean(val));
					} else if ("BG_COLOR".equals(key)) {
						query.setBackgroundColorHex(val);
					} else if ("FG_COLOR".equals(key)) {
						// FG_COLOR is accepted on read and sets only the outline, leaving the fill
						// as already set.
						query.setColorHex(val);
					} else {
						// Unrecognised pairs, and pieces with no '=', are kept verbatim in their
						// original order.
						unknown.add(p);
					}
				} else {
					unknown.add(p);
				}
			}
			// The pairs read into fields are written again from them, so that later edits win.
			query.setCustomParameters(unknown.isEmpty() ? null : String.join("&", unknown));
		}
		
		query.setServerUrl(item.getServerUrl());
		query.setRemoteCapability(item.isRemoteCapability());
		query.setOverpassQuery(item.getOverpassQuery());
		query.setLastQueryUrl(item.getLastQueryUrl());
		query.setLastResponseStatus(item.getLastResponseStatus());
		query.setLastResponseData(item.getLastResponseData());
		
		return query;
	}

	// --- WKT SERIALIZATION AND PARSING ---

	public String toWkt() {
		if (coordinates.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		switch (geometryType) {
			case POINT:
				GeoCoordinate pt = coordinates.get(0);
				sb.append("POINT(").append(pt.toString()).append(")");
				break;
			case LINESTRING:
				sb.append("LINESTRING(");
				for (int i = 0; i < coordinates.size(); i++) {
					if (i > 0) sb.append(", ");
					sb.append(coordinates.get(i).toString());
				}
				sb.append(")");
				break;
			case POLYGON:
				sb.append("POLYGON((");
				for (int i = 0; i < coordinates.size(); i++) {
					if (i > 0) sb.append(", ");
					sb.append(coordinates.get(i).toString());
				}
				// Closed polygons require identical start and end points
				if (!coordinates.isEmpty()) {
					GeoCoordinate first = coordinates.get(0);
					GeoCoordinate last = coordinates.get(coordinates.size() - 1);
					// A ring whose last vertex already equals the first is written as given;
					// otherwise the first vertex is appended so the WKT ring is closed.
					if (!first.equals(last)) {
						sb.append(", ").append(first.toString());
					}
				}
				sb.append("))");
				break;
			case BBOX:
				// Writes the extents, not the vertices: a ring (0 0, 2 0, 2 1, 0 1, 0 0) becomes
				// "BBOX(0.000000, 0.000000, 2.000000, 1.000000)", and fromWkt turns that back into
				// the same five-point ring.
				double[] bbox = getBoundingBox();
				sb.append(String.format(Locale.US, "BBOX(%.6f, %.6f, %.6f, %.6f)", bbox[0], bbox[1], bbox[2], bbox[3]));
				break;
		}
		return sb.toString();
	}

	public static WMSGeometryQuery fromWkt(String wkt) {
		// Null or blank text gives null, which fromGeometryQueryItem treats as "use the plain
		// coordinate list".
		if (wkt == null || wkt.trim().isEmpty()) {
			return null;
		}
		String clean = wkt.trim();
		String upper = clean.toUpperCase(Locale.US);
		WMSGeometryQuery query = new WMSGeometryQuery();

		if (upper.startsWith("POINT")) {
			query.setGeometryType(GeometryType.POINT);
			// Each shape prefix also sets a default query type (point to timeseries, line to
			// transect, polygon and box to ROI); fromGeometryQueryItem may replace it with the
			// stored type.
			query.setQueryType(WMSQueryType.GET_TIMESERIES);
			// Extract coordinates using regex
			Pattern p = Pattern.compile("[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?");
			Matcher m = p.matcher(clean);
			List<Double> vals = new ArrayList<>();
			while (m.find()) {
				vals.add(Double.parseDouble(m.group()));
			}
			if (vals.size() >= 2) {
				Double ele = vals.size() >= 3 ? vals.get(2) : null;
				query.addCoordinate(vals.get(0), vals.get(1), ele);
			}
		} else if (upper.startsWith("LINESTRING")) {
			query.setGeometryType(GeometryType.LINESTRING);
			query.setQueryType(WMSQueryType.GET_TRANSECT);
			parseCoordinateList(clean, query);
		} else if (upper.startsWith("POLYGON")) {
			query.setGeometryType(GeometryType.POLYGON);
			query.setQueryType(WMSQueryType.OVERPASS_ROI);
			parseCoordinateList(clean, query);
		} else if (upper.startsWith("BBOX")) {
			query.setGeometryType(GeometryType.BBOX);
			query.setQueryType(WMSQueryType.OVERPASS_ROI);
			// Extract numeric values inside bbox
			Pattern p = Pattern.compile("[-+]?\\d*\\.?\\d+(?:[eE][-+]?\\d+)?");
			Matcher m = p.matcher(clean);
			List<Double> vals = new ArrayList<>();
			while (m.find()) {
				vals.add(Double.parseDouble(m.group()));
			}
			// Fewer than four numbers leaves the coordinate list empty; a fifth or later number is
			// ignored.
			if (vals.size() >= 4) {
				double minX = vals.get(0);
				double minY = vals.get(1);
				double maxX = vals.get(2);
				double maxY = vals.get(3);
				// Build closed ring from BBOX coordinates
				query.addCoordinate(minX, minY);
				query.addCoordinate(maxX, minY);
				query.addCoordinate(maxX, maxY);
				query.addCoordinate(minX, maxY);
				query.addCoordinate(minX, minY);
			}
		} else {
			// Bare comma separated list or unknown wrap
			parseCoordinateList(clean, query);
			// One parsed pair becomes a POINT; zero pairs or more than one become a LINESTRING.
			if (query.getCoordinates().size() == 1) {
				query.setGeometryType(GeometryType.POINT);
				query.setQueryType(WMSQueryType.GET_TIMESERIES);
			} else {
				query.setGeometryType(GeometryType.LINESTRING);
				query.setQueryType(WMSQueryType.GET_TRANSECT);
			}
		}
		return query;
	}

	private static void parseCoordinateList(String text, WMSGeometryQuery query) {
		// Takes the text between the first '(' and the last ')', then strips any inner
		// parentheses, so "POLYGON((0 0, 1 0, 1 1, 0 0))" leaves "0 0, 1 0, 1 1, 0 0"; text with
		// no parentheses is used whole.
		int firstParen = text.indexOf('(');
		int lastParen = text.lastIndexOf(')');
		String coordSection = text;
		if (firstParen != -1 && lastParen != -1 && lastParen > firstParen) {
			coordSection = text.substring(firstParen + 1, lastParen);
			// handle double brackets like POLYGON((...))
			coordSection = coordSection.replace("(", "").replace(")", "");
		}

		String[] pairs = coordSection.split(",");
		for (String pair : pairs) {
			// Each comma-separated pair is split on whitespace; pairs with fewer than two tokens,
			// or whose numbers do not parse, are skipped while the rest are still added.
			String[] nums = pair.trim().split("\\s+");
			if (nums.length >= 2) {
				try {
					double lon = Double.parseDouble(nums[0]);
					double lat = Double.parseDouble(nums[1]);
					Double ele = nums.length >= 3 ? Double.parseDouble(nums[2]) : null;
					query.addCoordinate(lon, lat, ele);
				} catch (NumberFormatException ignored) {}
			}
		}
	}

	// --- OUTGOING GEOSPATIAL PARAMETER BUILDERS ---

	/** Returns coordinates formatted as "Longitude Latitude,Longitude Latitude" for LINESTRING parameters. */
	public String getCoordinatesAsString() {
		// Same output as toLinestringParam.
		return toLinestringParam();
	}

	/**
	 * Elevations are dropped and points are joined with "," and no space, e.g. (1, 2) and (3, 4)
	 * give "1.000000 2.000000,3.000000 4.000000".
	 */
	public String toLinestringParam() {
		if (coordinates.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < coordinates.size(); i++) {
			if (i > 0) sb.append(",");
			GeoCoordinate pt = coordinates.get(i);
			sb.append(String.format(Locale.US, "%.6f %.6f", pt.getLon(), pt.getLat()));
		}
		return sb.toString();
	}

	/**
	 * Uses only the first coordinate, whatever the geometry type.
	 */
	public String toPointParam() {
		if (coordinates.isEmpty()) {
			return "";
		}
		GeoCoordinate pt = coordinates.get(0);
		return String.format(Locale.US, "%.6f %.6f", pt.getLon(), pt.getLat());
	}

	/** Returns double array of [MinX (MinLon), MinY (MinLat), MaxX (MaxLon), MaxY (MaxLat)] */
	public double[] getBoundingBox() {
		if (coordinates.isEmpty()) {
			// With no coordinates the full world extents are returned instead of the infinities
			// used below.
			return new double[]{-180.0, -90.0, 180.0, 90.0};
		}
		double minLon = Double.POSITIVE_INFINITY;
		double minLat = Double.POSITIVE_INFINITY;
		double maxLon = Double.NEGATIVE_INFINITY;
		double maxLat = Double.NEGATIVE_INFINITY;

		// Takes the min and max per axis, e.g. (10, 5) and (12, 3) give [10, 3, 12, 5].
		for (GeoCoordinate pt : coordinates) {
			if (pt.getLon() < minLon) minLon = pt.getLon();
			if (pt.getLon() > maxLon) maxLon = pt.getLon();
			if (pt.getLat() < minLat) minLat = pt.getLat();
			if (pt.getLat() > maxLat) maxLat = pt.getLat();
		}
		return new double[]{minLon, minLat, maxLon, maxLat};
	}

	/**
	 * Calculates total length of the effective path in kilometers using haversine distances.
	 */
	public double calculateLengthKm() {
		// Uses smoothed points when bezier mode applies, so the same vertices can give a longer
		// length once smoothing is on.
		List<GeoCoordinate> pts = getEffectiveCoordinates();
		if (pts.size() < 2) return 0.0;
		double totalDistance = 0.0;
		// Sums consecutive segments only; a polygon's closing edge counts only when its last
		// vertex repeats the first, as in rings parsed from WKT.
		for (int i = 0; i < pts.size() - 1; i++) {
			GeoCoordinate p1 = pts.get(i);
			GeoCoordinate p2 = pts.get(i + 1);
			totalDistance += WMSCoordinateTransform.haversineDistanceKm(p1.getLat(), p1.getLon(), p2.getLat(), p2.getLon());
		}
		return totalDistance;
	}

	@Override
	public WMSGeometryQuery clone() {
		try {
			// super.clone copies every field, including the coordinates reference, so the two
			// lines after it replace the shared id and list.
			WMSGeometryQuery copy = (WMSGeometryQuery) super.clone();
			copy.id = UUID.randomUUID().toString(); // Clone is treated as a distinct object
			// Builds a new list of cloned points so that moving a vertex in the copy leaves the
			// original's vertices unchanged.
			copy.coordinates = new ArrayList<>();
			for (GeoCoordinate pt : coordinates) {
				copy.coordinates.add(pt.clone());
			}
			copy.bezierCurveMode = this.bezierCurveMode;
			copy.bezierTension = this.bezierTension;
			copy.bezierSubdivisions = this.bezierSubdivisions;
			copy.serverUrl = this.serverUrl;
			copy.remoteCapability = this.remoteCapability;
			copy.overpassQuery = this.overpassQuery;
			copy.sidc = this.sidc;
			copy.standard = this.standard;
			copy.affiliation = this.affiliation;
			copy.battleDimension = this.battleDimension;
			copy.iconGlyph = this.iconGlyph;
			copy.designation = this.designation;
			copy.meteoFeatureType = this.meteoFeatureType;
			copy.meteoSymbol = this.meteoSymbol;
			copy.meteoCategory = this.meteoCategory;
			copy.label = this.label;
			copy.showLabel = this.showLabel;
			copy.bgRed = this.bgRed;
			copy.bgGreen = this.bgGreen;
			copy.bgBlue = this.bgBlue;
			copy.lastQueryUrl = this.lastQueryUrl;
			copy.lastExecutedTime = this.lastExecutedTime;
			copy.lastResponseStatus = this.lastResponseStatus;
			copy.lastResponseData = this.lastResponseData;
			return copy;
		} catch (CloneNotSupportedException e) {
			// Should not happen
			throw new AssertionError();
		}
	}
}
