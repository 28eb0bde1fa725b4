/*
 * Builds OGC WMS GetCapabilities and GetMap URLs against one base URL and protocol version fixed
 * at construction, fetches them over HTTP, and turns the replies into EMF WMS model objects or SWT
 * images. The capabilities path runs from buildGetCapabilitiesRequest through fetchCapabilitiesXml
 * into fetchCapabilities, which reads the XML as a DOM tree and fills the service title and
 * abstract, one GetMap GET endpoint and a root layer tree built recursively by parseLayerElement.
 * The map path runs from buildGetMapRequest into fetchMapData, and fetchBackgroundLayer chains the
 * two. Network and parse failures are logged and returned as null rather than thrown.
 */
package org.lanvivio.capella.datascience.services.wms;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.opengis.wms.BoundingBoxType;
import net.opengis.wms.CapabilityType;
import net.opengis.wms.DCPTypeType;
import net.opengis.wms.EXGeographicBoundingBoxType;
import net.opengis.wms.GetType;
import net.opengis.wms.HTTPType;
import net.opengis.wms.LayerType;
import net.opengis.wms.NameType;
import net.opengis.wms.OnlineResourceType;
import net.opengis.wms.OperationType;
import net.opengis.wms.RequestType;
import net.opengis.wms.ServiceType;
import net.opengis.wms.StyleType;
import net.opengis.wms.WMSCapabilitiesType;
import net.opengis.wms.WmsFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Handles building and fetching OGC WMS requests (GetCapabilities, GetMap) and parses standard WMS XML responses into
 * pure EMF models.
 */
public class OGCWMSRequestHandler {

	private static final ILogger logger = Logger.getLogger(OGCWMSRequestHandler.class);

	public static final String FLAVOR_NCWMS = "ncwms";
	public static final String FLAVOR_OGC_WMS = "ogc_wms";
	public static final String FLAVOR_BASEMAP = "basemap";
	public static final String FLAVOR_WKT_WMS = "wkt_wms";

	public static final String VERSION_1_3_0 = "1.3.0";
	public static final String VERSION_1_1_1 = "1.1.1";

	public static final String DEFAULT_FORMAT = "image/png";
	public static final String DEFAULT_CRS = "EPSG:4326";

	private static final String USER_AGENT = "Mozilla/5.0 (Capella Geoscience AI CloudWare OGC/1.0)";

	private final String baseUrl;
	private final String version;

	public OGCWMSRequestHandler(String baseUrl) {
		this(baseUrl, VERSION_1_3_0);
	}

	public OGCWMSRequestHandler(String baseUrl, String version) {
		// A null base URL becomes the empty string, so encodeQueryUrl never sees null; with an
		// empty base the result is just "?" followed by the query.
		this.baseUrl = baseUrl != null ? baseUrl.trim() : "";
		// A null or blank version falls back to 1.3.0; any other text is kept after trimming, even
		// if it is neither 1.3.0 nor 1.1.1.
		this.version = (version == null || version.isBlank()) ? VERSION_1_3_0 : version.trim();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Constructs a WMS GetCapabilities request URL.
	 */
	public String buildGetCapabilitiesRequest() {
		// Parameter names are upper case, matching the keys buildGetMapRequest uses; a HashMap
		// gives no fixed parameter order in the URL.
		Map<String, String> params = new HashMap<>();
		params.put("SERVICE", "WMS");
		params.put("REQUEST", "GetCapabilities");
		params.put("VERSION", version);
		return encodeQueryUrl(baseUrl, params);
	}

	/**
	 * Fetches the raw WMS GetCapabilities XML response string.
	 */
	public String fetchCapabilitiesXml() {
		String requestUrl = buildGetCapabilitiesRequest();
		logger.info("Querying OGC WMS GetCapabilities: " + requestUrl);

		// 8 s to connect or to obtain a pooled connection and 12 s of socket inactivity;
		// fetchMapData uses the same limits.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(8000)
				.setSocketTimeout(12000)
				.setConnectionRequestTimeout(8000)
				.build();

		// A new client is created and closed on every call, so nothing is pooled between requests.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpGet.setConfig(requestConfig);
			httpGet.addHeader("User-Agent", USER_AGENT);

			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				int statusCode = response.getStatusLine().getStatusCode();
				// Only an exact 200 is accepted; any other status yields null, which
				// fetchCapabilities treats the same as a failed fetch.
				if (statusCode != 200) {
					logger.error("GetCapabilities HTTP error " + statusCode + " for: " + requestUrl);
					return null;
				}
				return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			// Covers I/O errors, timeouts and malformed URLs alike; the caller cannot tell them
			// apart, since all give null.
			logger.error("Failed to fetch OGC WMS GetCapabilities: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns a fully parsed EMF WMSCapabilitiesType instance.
	 */
	public WMSCapabilitiesType getCapabilitiesAsWMSCapabilitiesType() {
		// Performs a fresh network fetch and parse on each call, exactly like fetchCapabilities.
		return fetchCapabilities();
	}

	/**
	 * Fetches and parses the WMS capabilities into a fully populated EMF WMSCapabilitiesType object.
	 */
	public WMSCapabilitiesType fetchCapabilities() {
		String xml = fetchCapabilitiesXml();
		if (xml == null || xml.isBlank()) {
			return null;
		}

		try {
			// Namespace awareness makes getLocalName return the unprefixed element name and lets
			// the wildcard-namespace lookups below match both namespaced and plain WMS documents.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setNamespaceAware(true);
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbFactory.setXIncludeAware(false);

			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));
			doc.getDocumentElement().normalize();

			Element root = doc.getDocumentElement();
			WMSCapabilitiesType capabilities = WmsFactory.eINSTANCE.createWMSCapabilitiesType();
			// If the root has no version attribute, DOM returns the empty string, so the model
			// gets "" rather than null.
			capabilities.setVersion(root.getAttribute("version"));

			// 1. Parse <Service>
			NodeList serviceNodes = root.getElementsByTagNameNS("*", "Service");
			// The wildcard-namespace search comes first; the plain tag-name search is a second try
			// for documents where it finds nothing. The same two-step lookup is used for every
			// element below.
			if (serviceNodes.getLength() == 0) {
				serviceNodes = root.getElementsByTagName("Service");
			}
			if (serviceNodes.getLength() > 0) {
				Element serviceElem = (Element) serviceNodes.item(0);
				ServiceType service = WmsFactory.eINSTANCE.createServiceType();
				// The service name is always set to WMS, whatever the document's own Name element
				// says.
				service.setName(NameType.WMS);
				// getChildElementText searches all descendants, so this takes the first Title
				// found anywhere under Service in document order.
				service.setTitle(getChildElementText(serviceElem, "Title"));
				service.setAbstract(getChildElementText(serviceElem, "Abstract"));
				capabilities.setService(service);
			}

			// 2. Parse <Capability>
			NodeList capNodes = root.getElementsByTagNameNS("*", "Capability");
			if (capNodes.getLength() == 0) {
				capNodes = root.getElementsByTagName("Capability");
			}
			if (capNodes.getLength() > 0) {
				Element capElem = (Element) capNodes.item(0);

				CapabilityType capability = WmsFactory.eINSTANCE.createCapabilityType();
				// The capability is attached before it is filled, so an exception later in this
				// block still returns null as a whole rather than a partial model.
				capabilities.setCapability(capability);

				// Parse <Request><GetMap>
				RequestType request = WmsFactory.eINSTANCE.createRequestType();
				String getMapUrl = null;
				NodeList requestNodes = capElem.getElementsByTagNameNS("*", "Request");
				if (requestNodes.getLength() == 0) {
					requestNodes = capElem.getElementsByTagName("Request");
				}
				if (requestNodes.getLength() > 0) {
					Element reqElem = (Element) requestNodes.item(0);
					NodeList getMapNodes = reqElem.getElementsByTagNameNS("*", "GetMap");
					if (getMapNodes.getLength() == 0) {
						getMapNodes = reqElem.getElementsByTagName("GetMap");
					}
					if (getMapNodes.getLength() > 0) {
						Element getMapElem = (Element) getMapNodes.item(0);
						NodeList onlineResNodes = getMapElem.getElementsByTagNameNS("*", "OnlineResource");
						if (onlineResNodes.getLength() == 0) {
							onlineResNodes = getMapElem.getElementsByTagName("OnlineResource");
						}
						if (onlineResNodes.getLength() > 0) {
							Element resElem = (Element) onlineResNodes.item(0);
							// The namespaced xlink:href is tried first, then a literal
							// "xlink:href" attribute name, then a bare href, covering documents
							// that declare the xlink prefix differently or not at all.
							getMapUrl = resElem.getAttributeNS("http://www.w3.org/1999/xlink", "href");
							if (getMapUrl == null || getMapUrl.isBlank()) {
								getMapUrl = resElem.getAttribute("xlink:href");
							}
							if (getMapUrl == null || getMapUrl.isBlank()) {
								getMapUrl = resElem.getAttribute("href");
							}
						}
					}
				}

				// Default fallback if GetMap URL is not specified in Capabilities
				if (getMapUrl == null || getMapUrl.isBlank()) {
					// Without any advertised GetMap endpoint, the handler's own base URL is stored
					// instead, so the model always carries some href.
					getMapUrl = baseUrl;
				}
				// Strip a trailing '?' or '&' separator
				if (getMapUrl != null && (getMapUrl.endsWith("?") || getMapUrl.endsWith("&"))) {
					getMapUrl = getMapUrl.substring(0, getMapUrl.length() - 1);
				}

				// A single DCP entry holding only an HTTP GET resource is built; POST endpoints
				// and other operations from the document are not carried into the model.
				OperationType getMapOp = WmsFactory.eINSTANCE.createOperationType();
				DCPTypeType dcp = WmsFactory.eINSTANCE.createDCPTypeType();
				HTTPType http = WmsFactory.eINSTANCE.createHTTPType();
				GetType getType = WmsFactory.eINSTANCE.createGetType();
				OnlineResourceType onlineRes = WmsFactory.eINSTANCE.createOnlineResourceType();
				onlineRes.setHref(getMapUrl);

				getType.setOnlineResource(onlineRes);
				http.setGet(getType);
				dcp.setHTTP(http);
				getMapOp.getDCPType().add(dcp);
				request.setGetMap(getMapOp);
				capability.setRequest(request);

				// 3. Parse <Layer> (recursively)
				NodeList layerNodes = capElem.getChildNodes();
				// Only direct children of Capability are scanned, so Layer elements nested deeper
				// are reached only through the recursion in parseLayerElement.
				for (int i = 0; i < layerNodes.getLength(); i++) {
					Node node = layerNodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE && getLocalName(node).equalsIgnoreCase("Layer")) {
						LayerType rootLayer = parseLayerElement((Element) node);
						if (rootLayer != null) {
							capability.setLayer(rootLayer);
							// parseLayerElement returns non-null for any element it is given, so
							// in practice the first Layer child is taken and any sibling root
							// layers are ignored.
							break; // Use the first root layer
						}
					}
				}
			}
			return capabilities;
		} catch (Exception e) {
			// Any DOM, cast or parser error ends the whole parse with null; no partially filled
			// model is returned.
			logger.error("Error parsing OGC WMS GetCapabilities XML: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Helper to parse a single <Layer> DOM Element into an EMF LayerType object.
	 */
	private LayerType parseLayerElement(Element layerElem) {
		if (layerElem == null) {
			return null;
		}

		LayerType layer = WmsFactory.eINSTANCE.createLayerType();
		// An absent attribute leaves the model default untouched; a present one counts as true
		// only for "1" or "true" in any case, so "0", "false" or "yes" all give false.
		if (layerElem.hasAttribute("queryable")) {
			String queryable = layerElem.getAttribute("queryable");
			layer.setQueryable("1".equals(queryable) || "true".equalsIgnoreCase(queryable));
		}
		if (layerElem.hasAttribute("opaque")) {
			String opaque = layerElem.getAttribute("opaque");
			layer.setOpaque("1".equals(opaque) || "true".equalsIgnoreCase(opaque));
		}

		NodeList children = layerElem.getChildNodes();
		// Only direct element children are examined, so each nested Layer's own children are
		// handled by its own recursive call and not merged into this layer.
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element elem = (Element) node;
			String localName = getLocalName(elem);

			if ("Name".equalsIgnoreCase(localName)) {
				layer.setName(elem.getTextContent().trim());
			} else if ("Title".equalsIgnoreCase(localName)) {
				layer.setTitle(elem.getTextContent().trim());
			} else if ("Abstract".equalsIgnoreCase(localName)) {
				layer.setAbstract(elem.getTextContent().trim());
			} else if ("CRS".equalsIgnoreCase(localName) || "SRS".equalsIgnoreCase(localName)) {
				String crsText = elem.getTextContent().trim();
				if (!crsText.isBlank()) {
					// One CRS/SRS element may hold several whitespace-separated codes
					String[] tokens = crsText.split("\\s+");
					for (String token : tokens) {
						if (!token.isBlank() && !layer.getCRS().contains(token)) {
							layer.getCRS().add(token);
						}
					}
				}
			} else if ("EX_GeographicBoundingBox".equalsIgnoreCase(localName)) {
				EXGeographicBoundingBoxType geoBbox = WmsFactory.eINSTANCE.createEXGeographicBoundingBoxType();
				// A missing or unparsable bound falls back to the matching world extent, so a
				// half-filled box becomes, for example, west -180 with the other sides as given.
				geoBbox.setWestBoundLongitude(parseDouble(getChildElementText(elem, "westBoundLongitude"), -180.0));
				geoBbox.setEastBoundLongitude(parseDouble(getChildElementText(elem, "eastBoundLongitude"), 180.0));
				geoBbox.setSouthBoundLatitude(parseDouble(getChildElementText(elem, "southBoundLatitude"), -90.0));
				geoBbox.setNorthBoundLatitude(parseDouble(getChildElementText(elem, "northBoundLatitude"), 90.0));
				layer.setEXGeographicBoundingBox(geoBbox);
			} else if ("LatLonBoundingBox".equalsIgnoreCase(localName)) { // WMS 1.1.1 LatLonBoundingBox
				EXGeographicBoundingBoxType geoBbox = WmsFactory.eINSTANCE.createEXGeographicBoundingBoxType();
				// The WMS 1.1.1 minx/maxx/miny/maxy attributes are mapped to west, east, south and
				// north; this also overwrites any EX_GeographicBoundingBox set earlier for the
				// same layer, since the later element wins.
				geoBbox.setWestBoundLongitude(parseDouble(elem.getAttribute("minx"), -180.0));
				geoBbox.setEastBoundLongitude(parseDouble(elem.getAttribute("maxx"), 180.0));
				geoBbox.setSouthBoundLatitude(parseDouble(elem.getAttribute("miny"), -90.0));
				geoBbox.setNorthBoundLatitude(parseDouble(elem.getAttribute("maxy"), 90.0));
				layer.setEXGeographicBoundingBox(geoBbox);
			} else if ("BoundingBox".equalsIgnoreCase(localName)) {
				BoundingBoxType bbox = WmsFactory.eINSTANCE.createBoundingBoxType();
				// CRS is preferred when present; if neither attribute exists DOM returns "", so
				// the box gets an empty CRS rather than null.
				String crs = elem.hasAttribute("CRS") ? elem.getAttribute("CRS") : elem.getAttribute("SRS");
				bbox.setCRS(crs);
				// The same world-extent defaults are applied even for projected CRSs, where
				// -180..180 and -90..90 are not meaningful coordinates.
				bbox.setMinx(parseDouble(elem.getAttribute("minx"), -180.0));
				bbox.setMiny(parseDouble(elem.getAttribute("miny"), -90.0));
				bbox.setMaxx(parseDouble(elem.getAttribute("maxx"), 180.0));
				bbox.setMaxy(parseDouble(elem.getAttribute("maxy"), 90.0));
				layer.getBoundingBox().add(bbox);
			} else if ("Style".equalsIgnoreCase(localName)) {
				StyleType style = WmsFactory.eINSTANCE.createStyleType();
				// Each of these may be null when the Style has no such child element.
				style.setName(getChildElementText(elem, "Name"));
				style.setTitle(getChildElementText(elem, "Title"));
				style.setAbstract(getChildElementText(elem, "Abstract"));
				layer.getStyle().add(style);
			} else if ("Layer".equalsIgnoreCase(localName)) {
				// Recursion depth follows the document's layer nesting with no limit.
				LayerType childLayer = parseLayerElement(elem);
				if (childLayer != null) {
					layer.getLayer().add(childLayer);
				}
			}
		}
		return layer;
	}

	private static String getLocalName(Node node) {
		// With a namespace-aware parser elements report a local name; the fallback handles nodes
		// built without namespace support, turning "wms:Layer" into "Layer".
		String name = node.getLocalName();
		if (name == null) {
			name = node.getNodeName();
			int colon = name.indexOf(':');
			if (colon >= 0) {
				name = name.substring(colon + 1);
			}
		}
		return name;
	}

	private static String getChildElementText(Element parent, String tagName) {
		if (parent == null) {
			return null;
		}
		NodeList nodes = parent.getElementsByTagNameNS("*", tagName);
		if (nodes.getLength() == 0) {
			nodes = parent.getElementsByTagName(tagName);
		}
		if (nodes.getLength() > 0) {
			// Returns the trimmed text of the first matching descendant at any depth, not only
			// direct children; null means no match at all.
			return nodes.item(0).getTextContent().trim();
		}
		return null;
	}

	private static double parseDouble(String val, double defaultVal) {
		if (val == null || val.isBlank()) {
			return defaultVal;
		}
		try {
			// Surrounding spaces are trimmed first, so " 12.5 " gives 12.5; text such as "abc"
			// gives the supplied default.
			return Double.parseDouble(val.trim());
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}

	/**
	 * Constructs a WMS GetMap request URL based on the parameters.
	 */
	public String buildGetMapRequest(String layerName, String styleName, String crs, double minX, double minY,
			double maxX, double maxY, int width, int height, String format, boolean transparent,
			Map<String, String> extraParams) {

		Map<String, String> params = new HashMap<>();
		params.put("SERVICE", "WMS");
		params.put("REQUEST", "GetMap");
		params.put("VERSION", version);
		params.put("LAYERS", layerName != null ? layerName : "");
		String cleanStyle = "";
		// Null, blank, "null", "default" and names starting with "raster/" or "boxfill/" all send
		// an empty STYLES value, which leaves the style choice to the server.
		if (styleName != null && !styleName.isBlank() && !styleName.equalsIgnoreCase("null") && !styleName.equalsIgnoreCase("default") && !styleName.startsWith("raster/") && !styleName.startsWith("boxfill/")) {
			cleanStyle = styleName.trim();
		}
		params.put("STYLES", cleanStyle);

		// A null or blank CRS falls back to EPSG:4326.
		String targetCrs = (crs != null && !crs.isBlank()) ? crs : DEFAULT_CRS;
		// Only the exact string 1.1.1 takes this branch; every other version string is treated as
		// 1.3.0.
		if (VERSION_1_1_1.equals(version)) {
			params.put("SRS", targetCrs);
			// WMS 1.1.1 uses (Lon, Lat) order
			params.put("BBOX", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", minX, minY, maxX, maxY));
		} else {
			// WMS 1.3.0
			params.put("CRS", targetCrs);
			// For example EPSG:4326 with minX -10, minY 40, maxX 5, maxY 50 gives BBOX
			// "40.000000,-10.000000,50.000000,5.000000"; CRS:84 is not in the list, so it keeps
			// x,y order.
			if (isLatLonAxisOrder(targetCrs)) {
				// Lat/Lon axis order -> Order: [MinLat, MinLon, MaxLat, MaxLon]
				params.put("BBOX", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", minY, minX, maxY, maxX));
			} else {
				// Other CRS -> Order: [MinX, MinY, MaxX, MaxY]
				params.put("BBOX", String.format(Locale.US, "%.6f,%.6f,%.6f,%.6f", minX, minY, maxX, maxY));
			}
		}

		// Zero or negative sizes are raised to 1 pixel, so the request never carries a
		// non-positive WIDTH or HEIGHT.
		params.put("WIDTH", String.valueOf(Math.max(1, width)));
		params.put("HEIGHT", String.valueOf(Math.max(1, height)));
		params.put("FORMAT", (format != null && !format.isBlank()) ? format : DEFAULT_FORMAT);
		// When transparent is false no TRANSPARENT parameter is sent at all.
		if (transparent) {
			params.put("TRANSPARENT", "TRUE");
		}

		// Append or override extra parameters
		if (extraParams != null) {
			// Keys match case-sensitively, so "LAYERS" replaces the built value while "layers"
			// adds a second, separate parameter; null keys, null values and the text "null" are
			// skipped.
			extraParams.forEach((k, v) -> {
				if (k != null && v != null && !v.equalsIgnoreCase("null")) {
					params.put(k, v);
				}
			});
		}

		return encodeQueryUrl(baseUrl, params);
	}

	/**
	 * Checks if standard coordinate reference systems require Lat/Lon (y, x) axis ordering in WMS 1.3.0.
	 */
	public static boolean isLatLonAxisOrder(String crs) {
		if (crs == null) {
			return false;
		}
		// Matching ignores case and surrounding spaces, so " epsg:4326" counts; only these three
		// exact codes return true.
		String upper = crs.toUpperCase().trim();
		// Common Lat/Lon axis-order CRS definitions
		return upper.equals("EPSG:4326") || upper.equals("EPSG:4269") || upper.equals("EPSG:4267");
	}

	/**
	 * Downloads the map tile/layer over HTTP and converts it to an SWT ImageData object.
	 */
	public ImageData fetchMapData(String requestUrl) {
		// A null or blank URL returns null without any network call.
		if (requestUrl == null || requestUrl.isBlank()) {
			return null;
		}

		logger.info("Fetching OGC WMS map data from URL: " + requestUrl);

		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(8000)
				.setSocketTimeout(12000)
				.setConnectionRequestTimeout(8000)
				.build();

		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(requestUrl);
			httpGet.setConfig(requestConfig);
			httpGet.addHeader("User-Agent", USER_AGENT);

			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					// The error body is read only to enrich the log; a failure while reading it is
					// swallowed so that null is still returned.
					String details = "";
					try {
						if (response.getEntity() != null) {
							details = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
						}
					} catch (Exception e) {
						// Ignore
					}
					logger.error("OGC WMS request failed with HTTP " + statusCode + " for URL: " + requestUrl
							+ (details.isBlank() ? "" : "\nDetails: " + details));
					return null;
				}

				// The whole response body is held in memory before decoding.
				byte[] bytes = EntityUtils.toByteArray(response.getEntity());
				if (bytes == null || bytes.length == 0) {
					logger.error("OGC WMS response returned empty payload for URL: " + requestUrl);
					return null;
				}

				// Parse raw image bytes into SWT ImageData
				ImageLoader loader = new ImageLoader();
				// ImageLoader errors such as an unsupported or corrupt format fall into the outer
				// catch and give null.
				ImageData[] frames = loader.load(new ByteArrayInputStream(bytes));
				if (frames != null && frames.length > 0) {
					logger.info("Successfully fetched OGC WMS image (" + frames[0].width + "x" + frames[0].height + ")");
					// Only the first frame is returned; further frames of a multi-frame image are
					// dropped.
					return frames[0];
				}
			}
		} catch (Exception e) {
			logger.error("Error fetching OGC WMS map data: " + e.getMessage());
		}
		// Reached when the decoder returns no frames or when an exception was caught.
		return null;
	}

	/**
	 * Builds a GetMap request and fetches the background layer as an ImageData.
	 */
	public ImageData fetchBackgroundLayer(String layerName, String styleName, String crs, double minX, double minY,
			double maxX, double maxY, int width, int height, String format, boolean transparent,
			Map<String, String> extraParams) {
		// Any null from fetchMapData passes straight through, so callers cannot tell a bad request
		// from a decoding failure.
		String url = buildGetMapRequest(layerName, styleName, crs, minX, minY, maxX, maxY, width, height, format,
				transparent, extraParams);
		return fetchMapData(url);
	}

	/**
	 * Helper to encode query parameters into URL.
	 */
	private static String encodeQueryUrl(String base, Map<String, String> params) {
		String sep = base.contains("?") ? "&" : "?";
		String query = params.entrySet().stream()
				.map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
				.collect(Collectors.joining("&"));
		return base + sep + query;
	}

	private static String encode(String val) {
		if (val == null) {
			return "";
		}
		try {
			// URLEncoder turns a space into "+"; replacing it gives "%20", while a literal plus in
			// the input is already encoded as "%2B" and is unaffected. For example "image/png"
			// becomes "image%2Fpng".
			return URLEncoder.encode(val, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (Exception e) {
			// UTF-8 is always supported, so this fallback returns the value unencoded only if the
			// encoder itself fails.
			return val;
		}
	}
}
