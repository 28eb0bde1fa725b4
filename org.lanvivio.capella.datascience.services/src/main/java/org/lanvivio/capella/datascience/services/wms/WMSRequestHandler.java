/*
 * Builds WMS 1.3.0 request URLs against one base URL and sends them over HTTP to fetch
 * capabilities, map images, feature info, styles and legend graphics. Every request builder
 * replaces the shared parameters map, so getParameters and buildHttpUrl reflect whichever builder
 * ran last. XML replies are read into a string, written to a temporary file and loaded through an
 * EMF ResourceSet to get the DocumentRoot model. Map and legend images are decoded through SWT,
 * and an Image is created on Display.getDefault(). Network and I/O failures are logged or printed
 * and become a null result instead of an exception.
 */
package org.lanvivio.capella.datascience.services.wms;

import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.DocumentRoot;
import net.opengis.wms.EXGeographicBoundingBoxType;
import net.opengis.wms.LayerType;
import net.opengis.wms.OperationType;
import net.opengis.wms.StyleType;
import net.opengis.wms.StyleURLType;
import net.opengis.wms.WMSCapabilitiesType;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.lanvivio.capella.datascience.logging.impl.ILogger;

public class WMSRequestHandler {

	/**
	 * Class-wide log4j logger used by the capabilities methods; getMapData declares a local logger
	 * of another type under the same name.
	 */
	private static final Logger logger = Logger.getLogger(WMSRequestHandler.class);
	private String httpUrl;
	/**
	 * Stays null until a builder runs, and each builder then assigns a fresh map, so entries never
	 * carry over from one request to the next.
	 */
	private Map<String, String> parameters;

	public WMSRequestHandler(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public String buildGetCapabilitiesRequest() {
		parameters = Maps.newHashMap();
		parameters.put("service", "wms");
		parameters.put("request", "GetCapabilities");
		parameters.put("version", "1.3.0");

		return getHttpUrl() + "?"
				+ String.join("&",
						parameters.keySet().stream().map(k -> k + "=" + parameters.get(k)).collect(Collectors.toList()));
	}

	public org.eclipse.swt.graphics.Image getMap(CapabilityType capability, LayerType layer) {
		// An empty map means every GetMap parameter comes from the layer, the capability or the
		// built-in defaults.
		return getMap(capability, layer, new HashMap<String, String>());
	}

	/**
	 * Downloads one GetMap image and decodes it without touching a Display, so it can run off the
	 * UI thread. A status other than 200, an empty body, data SWT cannot decode, a timeout or any
	 * other exception all give null. customParams also feeds the LAYERS value in the log messages.
	 */
	public ImageData getMapData(CapabilityType capability, LayerType layer, Map<String, String> customParams) {
		String USER_AGENT = "Mozilla/5.0";

		String GET_URL = buildGetMapRequest(capability, layer, customParams, true);
		
		// This local logger hides the static log4j field for the rest of the method.
		ILogger logger = org.lanvivio.capella.datascience.logging.impl.Logger.getLogger(WMSRequestHandler.class);
		logger.info("Fetching WMS map image data from URL: " + GET_URL);

		// All three limits are in milliseconds: 8 s to connect, 8 s of socket inactivity and 8 s
		// to lease a connection from the pool.
		org.apache.http.client.config.RequestConfig requestConfig = org.apache.http.client.config.RequestConfig.custom()
				.setConnectTimeout(8000)
				.setSocketTimeout(8000)
				.setConnectionRequestTimeout(8000)
				.build();

		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(GET_URL);
			httpGet.setConfig(requestConfig);
			httpGet.addHeader("User-Agent", USER_AGENT);
			try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			logger.info("WMS response status: " + statusCode + " for URL: " + GET_URL);
			if (statusCode != 200) {
				logger.error("WMS request HTTP status " + statusCode + " for layer " + customParams.get("LAYERS"));
				return null;
			}
			// The whole body is buffered first so the empty-body case can be caught before
			// decoding.
			byte[] imageBytes = EntityUtils.toByteArray(httpResponse.getEntity());

			if (imageBytes == null || imageBytes.length == 0) {
				logger.error("WMS response returned 0 bytes for layer " + customParams.get("LAYERS"));
				return null;
			}
			logger.info("Downloaded " + imageBytes.length + " bytes for layer " + customParams.get("LAYERS"));

			java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(imageBytes);
			org.eclipse.swt.graphics.ImageLoader loader = new org.eclipse.swt.graphics.ImageLoader();
			// Data SWT cannot decode, such as an XML error document, throws a runtime
			// SWTException, which the catch below turns into null.
			org.eclipse.swt.graphics.ImageData[] data = loader.load(bais);

			if (data != null && data.length > 0) {
				logger.info("Successfully loaded ImageData (" + data[0].width + "x" + data[0].height + ") for layer " + customParams.get("LAYERS"));
				// Only the first frame is kept, so a multi-frame image yields just its first
				// frame.
				return data[0];
			} else {
				logger.error("ImageLoader produced 0 ImageData frames for layer " + customParams.get("LAYERS"));
				return null;
			}
			}
		} catch (Exception e) {
			logger.error("Failed to load WMS map image data: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Wraps getMapData in an SWT Image on the default Display; the returned Image holds native
	 * resources that the caller must dispose.
	 */
	public org.eclipse.swt.graphics.Image getMap(CapabilityType capability, LayerType layer, Map<String, String> customParams) {
		ImageData data = getMapData(capability, layer, customParams);
		if (data != null) {
			return new org.eclipse.swt.graphics.Image(Display.getDefault(), data);
		}
		return null;
	}

	public String buildGetMapRequest(CapabilityType capability, LayerType layer) {
		return buildGetMapRequest(capability, layer, new HashMap<String, String>(), true);
	}

	/**
	 * Fills in layer name, style, CRS, bounding box, size and format from the layer and
	 * capability, with defaults, then lays customParams over them. Passing includeRequestName as
	 * false leaves out request=GetMap so a caller can build a different request on the same
	 * parameters. A null or unresolved proxy layer or capability counts as absent.
	 */
	public String buildGetMapRequest(CapabilityType capability, LayerType layer, Map<String, String> customParams, boolean includeRequestName) {
		parameters = Maps.newHashMap();
		parameters.put("service", "wms");

		if (includeRequestName)
			parameters.put("request", "GetMap");

		parameters.put("version", "1.3.0");

		EXGeographicBoundingBoxType bbox = (layer != null && !layer.eIsProxy()) ? layer.getEXGeographicBoundingBox() : null;
		// The bounds are cut to whole degrees by intValue, which truncates toward zero: a west
		// bound of -10.7 becomes "-10" and an east bound of 20.9 becomes "20".
		String w = (bbox != null) ? "" + Double.valueOf(bbox.getWestBoundLongitude()).intValue() : "-180";
		String n = (bbox != null) ? "" + Double.valueOf(bbox.getNorthBoundLatitude()).intValue() : "90";
		String s = (bbox != null) ? "" + Double.valueOf(bbox.getSouthBoundLatitude()).intValue() : "-90";
		String e = (bbox != null) ? "" + Double.valueOf(bbox.getEastBoundLongitude()).intValue() : "180";

		// Ignore missing styles and styles literally named "null"
		String defaultStyle = "";
		if (layer != null && !layer.eIsProxy() && layer.getStyle() != null && !layer.getStyle().isEmpty() && layer.getStyle().get(0) != null) {
			String sn = layer.getStyle().get(0).getName();
			if (sn != null && !sn.equalsIgnoreCase("null")) {
				defaultStyle = sn;
			}
		}
		// STYLES is always sent, even when empty, and an empty value asks the server for its
		// default style.
		parameters.put("STYLES", defaultStyle);

		String layerName = (layer != null && !layer.eIsProxy() && layer.getName() != null) ? layer.getName() : "";
		parameters.put("LAYERS", layerName);
		// The first CRS listed on the layer wins; EPSG:4326 is used when the layer lists none.
		String crs = (layer != null && !layer.eIsProxy() && layer.getCRS() != null && !layer.getCRS().isEmpty()) ? layer.getCRS().get(0) : "EPSG:4326";
		parameters.put("CRS", crs);
		// The order is west, south, east, north; without a bounding box this gives
		// "-180,-90,180,90".
		parameters.put("BBOX", String.join(",", List.of(w, s, e, n)));

		// The layer's fixed size is used when set, otherwise 600 by 400 pixels.
		parameters.put("WIDTH", (layer != null && !layer.eIsProxy() && layer.getFixedWidth() != null) ? "" + String.valueOf(layer.getFixedWidth()) : "600");
		parameters.put("HEIGHT", (layer != null && !layer.eIsProxy() && layer.getFixedHeight() != null) ? "" + String.valueOf(layer.getFixedHeight()) : "400");

		// Use the first GetMap format of the capability, PNG otherwise
		String format = "image/png";
		if (capability != null && !capability.eIsProxy() && capability.getRequest() != null && capability.getRequest().getGetMap() != null && capability.getRequest().getGetMap().getFormat() != null && !capability.getRequest().getGetMap().getFormat().isEmpty()) {
			format = capability.getRequest().getGetMap().getFormat().get(0);
		}
		parameters.put("FORMAT", format);

		// Custom entries replace defaults with a case-sensitive key, so "layers" would not replace
		// "LAYERS". A null value or the text "null" is dropped, except for STYLES, which is set to
		// empty. For example, {LAYERS=sst, STYLES=null, TIME=null} sets LAYERS to sst, clears
		// STYLES and adds no TIME.
		if (customParams != null) {
			customParams.forEach((key, value) -> {
				if (value != null && !value.equalsIgnoreCase("null")) {
					parameters.put(key, value);
				} else if (value != null && value.equalsIgnoreCase("null") && "STYLES".equals(key)) {
					parameters.put(key, "");
				} else if (value == null && "STYLES".equals(key)) {
				     parameters.put(key, "");
				}
			});
		}

		// Values are form-encoded as UTF-8 but keys are not: "EPSG:4326" is sent as "EPSG%3A4326"
		// and "-180,-90,180,90" as "-180%2C-90%2C180%2C90". A null value is sent as an empty
		// string.
		return getHttpUrl() + "?" + String.join("&",
				parameters.keySet().stream().map(k -> k + "=" + URLEncoder.encode(parameters.get(k) != null ? parameters.get(k) : "", StandardCharsets.UTF_8)).collect(Collectors.toList()));
	}

	/**
	 * Rebuilds a URL from the last builder's parameters without encoding, so values with reserved
	 * characters come out unlike the encoded GetMap URL. Gives "" before any builder has run.
	 */
	public String buildHttpUrl() {
		if (this.parameters != null) {
			return getHttpUrl() + "?"
					+ String.join("&", parameters.keySet().stream().map(k -> k + "=" + parameters.get(k)).collect(Collectors.toList()));
		} else {
			return "";
		}
	}

	/**
	 * Fetches the capabilities document and rewrites it so that every element carries the wms
	 * prefix. The status code is only printed, so an error body goes through the same rewriting.
	 * Any exception is logged and gives null.
	 */
	public String getCapabilitiesAsXML() {
		String USER_AGENT = "Mozilla/5.0";
		String GET_URL = buildGetCapabilitiesRequest();
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(GET_URL);
		// add request header
		httpGet.addHeader("User-Agent", USER_AGENT);
		// An existing effectively final variable may be listed in try-with-resources, so the
		// client is closed together with the response and reader.
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()))) {

			System.out.println("GET CAPABILITIES Response Status:: " + httpResponse.getStatusLine().getStatusCode());


			String inputLine;
			StringBuffer response = new StringBuffer();

			// readLine drops line breaks, so each line is joined with a newline.
			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine).append('\n');
			}
			reader.close();
			// close the HttpClient instance
			httpClient.close();
			String capabilitiesAsXML = response.toString();

			// drop the edal extended capabilities and prefix all elements with the wms namespace
			int startEdal = capabilitiesAsXML.indexOf("<edal:ExtendedCapabilities>");
			int endofEdal = capabilitiesAsXML.indexOf("</edal:ExtendedCapabilities>");
			if (startEdal != -1 && endofEdal != -1) {
				String part1 = capabilitiesAsXML.substring(0, startEdal);
				String part2 = capabilitiesAsXML.substring((endofEdal + "</edal:ExtendedCapabilities>".length()));
				capabilitiesAsXML = part1 + part2;
			}
			capabilitiesAsXML = capabilitiesAsXML.replace("xmlns=\"http://www.opengis.net/wms\"", "xmlns:wms=\"http://www.opengis.net/wms\"");
			// These three replacements depend on their order: "<Layer>" becomes "<wms:Layer>",
			// while "</Layer>" first becomes "<wms:/Layer>" and then "</wms:Layer>", and the
			// declaration "<?xml" first becomes "<wms:?xml" and is then restored.
			capabilitiesAsXML = capabilitiesAsXML.replace("<", "<wms:");
			capabilitiesAsXML = capabilitiesAsXML.replace("<wms:/", "</wms:");
			capabilitiesAsXML = capabilitiesAsXML.replace("<wms:?xml", "<?xml");

			return capabilitiesAsXML;
		} catch (Exception e) {
			logger.error("Failed to get WMS capabilities XML: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Parses the rewritten capabilities into the EMF model. It gives null when the fetch fails,
	 * the text is blank, the resource is empty or its root is not a DocumentRoot, and any
	 * exception is logged and also gives null.
	 */
	public WMSCapabilitiesType getCapabilitiesAsWMSCapabilitiesType() {
		try {
			String capabilitiesAsXML = getCapabilitiesAsXML();
			if (capabilitiesAsXML == null || capabilitiesAsXML.trim().isEmpty()) {
				return null;
			}

			// With a null prefix a default name is generated. deleteOnExit keeps the file until
			// the JVM exits, so each call leaves one more file on disk until then.
			Path temp = Files.createTempFile(null, ".wms");

			File tempFile = temp.toFile();
			tempFile.deleteOnExit();

			// PrintStream writes with the platform default charset, which must match what the EMF
			// loader expects.
			try (PrintStream out = new PrintStream(new FileOutputStream(tempFile))) {
				out.print(capabilitiesAsXML);
			} catch (FileNotFoundException e) {
				logger.error(e.getMessage());
			}

			ResourceSet resourceSet = new ResourceSetImpl();
			// With loadOnDemand set to true the file is parsed right away, and parse errors
			// surface as runtime exceptions that the outer catch handles.
			Resource resource = resourceSet.getResource(URI.createFileURI(tempFile.getAbsolutePath()), true);
			if (resource == null || resource.getContents().isEmpty() || !(resource.getContents().get(0) instanceof DocumentRoot)) {
				return null;
			}
			return ((DocumentRoot) resource.getContents().get(0)).getWMSCapabilities();
		} catch (Exception e) {
			logger.error("Failed to parse WMS capabilities: " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Fetches GetFeatureInfo XML for a pixel and loads it the same way as the capabilities,
	 * without the namespace rewriting. Only IOException is caught, so a parse failure or a root
	 * that is not a DocumentRoot propagates as a runtime exception.
	 */
	public OperationType buildGetFeatureInfo(CapabilityType capability, LayerType layer, List<String> layers, Point coords) {
		try {
			String capabilitiesAsXML = getFeatureInfosAsXML(capability, layer, layers, coords);
			if (capabilitiesAsXML == null || capabilitiesAsXML.trim().isEmpty()) {
				return null;
			}

			Path temp = Files.createTempFile(null, ".wms");

			File tempFile = temp.toFile();
			tempFile.deleteOnExit();

			try (PrintStream out = new PrintStream(new FileOutputStream(tempFile))) {
				out.print(capabilitiesAsXML);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			ResourceSet resourceSet = new ResourceSetImpl();
			Resource resource = resourceSet.getResource(URI.createFileURI(tempFile.getAbsolutePath()), true);
			return ((DocumentRoot) resource.getContents().get(0)).getGetFeatureInfo();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Turns the pixel into WMS overrides: layers [a, b] at Point(120, 45) give QUERY_LAYERS=a,b,
	 * INFO_FORMAT=text/xml, I=120 and J=45. layers and coords must not be null.
	 */
	public String buildGetFeatureInfoRequest(CapabilityType capability, LayerType layer, List<String> layers, Point coords) {
		Map<String, String> overrides = new HashMap<String, String>();

		overrides.put("QUERY_LAYERS", String.join(",", layers));
		overrides.put("INFO_FORMAT", "text/xml");
		overrides.put("I", "" + coords.x);
		overrides.put("J", "" + coords.y);

		return buildGetFeatureInfoRequest(capability, layer, layers, overrides);
	}

	public String buildGetFeatureInfoRequest(CapabilityType capability, LayerType layer, List<String> layers, Map<String, String> overrides) {

		// The overrides go through the GetMap builder, so they are encoded in this part and
		// replace any defaults with the same key.
		String mapReqParams = buildGetMapRequest(capability, layer, overrides, false);

		// After this line the shared map holds only the three entries added below, so buildHttpUrl
		// no longer shows the full request.
		parameters = Maps.newHashMap();

		overrides.forEach((key, value) -> {
			parameters.replace(key, value);
		});

		parameters.put("service", "wms");
		parameters.put("request", "GetFeatureInfo");
		parameters.put("version", "1.3.0");

		// The GetMap part already ends a query string, so the extra entries are joined with "&"
		// rather than "?", unencoded and in unspecified order.
		return mapReqParams + "&" + String.join("&",
				parameters.keySet().stream().map(k -> k + "=" + parameters.get(k)).collect(Collectors.toList()));
	}

	/**
	 * Sends the feature-info request and returns the raw body, one newline after each line. The
	 * status is only printed, and an IOException gives null.
	 */
	public String getFeatureInfosAsXML(CapabilityType capability, LayerType layer, List<String> layers, Point coords) {
		String USER_AGENT = "Mozilla/5.0";
		String GET_URL = buildGetFeatureInfoRequest(capability, layer, layers, coords);

		System.out.println(GET_URL);

		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(GET_URL);
		// add request header
		httpGet.addHeader("User-Agent", USER_AGENT);
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()))) {

			System.out.println("GET FEATURE INFOS Response Status:: " + httpResponse.getStatusLine().getStatusCode());


			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine).append('\n');
			}
			reader.close();
			// close the HttpClient instance
			httpClient.close();

			String capabilitiesAsXML = response.toString();

			return capabilitiesAsXML;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads the GetStyles reply into the EMF model and returns its StyleURL element. Only
	 * IOException is caught, so a runtime parse error or a root of another type propagates.
	 */
	public StyleURLType getStyleTypes(CapabilityType capability, List<LayerType> layers) {
		try {
			String capabilitiesAsXML = getStylesRequestAsXML(capability, layers);
			if (capabilitiesAsXML == null || capabilitiesAsXML.trim().isEmpty()) {
				return null;
			}

			Path temp = Files.createTempFile(null, ".wms");

			File tempFile = temp.toFile();
			tempFile.deleteOnExit();

			try (PrintStream out = new PrintStream(new FileOutputStream(tempFile))) {
				out.print(capabilitiesAsXML);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			ResourceSet resourceSet = new ResourceSetImpl();
			Resource resource = resourceSet.getResource(URI.createFileURI(tempFile.getAbsolutePath()), true);
			return ((DocumentRoot) resource.getContents().get(0)).getStyleURL();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches the GetStyles reply as text, with no status check; an IOException gives null.
	 */
	public String getStylesRequestAsXML(CapabilityType capability, List<LayerType> layers) {
		String USER_AGENT = "Mozilla/5.0";
		String GET_URL = buildGetStylesRequest(capability, layers);

		System.out.println(GET_URL);

		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(GET_URL);
		// add request header
		httpGet.addHeader("User-Agent", USER_AGENT);
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()))) {

			System.out.println("GET STYLES INFOS Response Status:: " + httpResponse.getStatusLine().getStatusCode());


			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine).append('\n');
			}
			reader.close();
			// close the HttpClient instance
			httpClient.close();

			String capabilitiesAsXML = response.toString();

			return capabilitiesAsXML;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String buildGetStylesRequest(CapabilityType capability, List<LayerType> layers) {
		parameters = Maps.newHashMap();

		parameters.put("service", "wms");
		parameters.put("request", "GetStyles");
		parameters.put("version", "1.3.0");
		// Layer names are joined with commas before encoding, so the comma goes out as %2C, and a
		// null name appears as the text "null".
		parameters.put("LAYERS", String.join(",", layers.stream().map(s -> s.getName()).toList()));

		return getHttpUrl() + "?"
				+ String.join("&",
						parameters.keySet().stream().map(k -> k + "=" + URLEncoder.encode(String.valueOf(parameters.get(k)), StandardCharsets.UTF_8)).collect(Collectors.toList()));
	}

	/**
	 * Reads the GetLegendGraphic reply as text lines, which suits a textual reply; for image
	 * replies getLegendGraphicsType decodes the bytes.
	 */
	public String getLegendGraphicRequestAsXLML(CapabilityType capability, LayerType layer, StyleType style) {
		String USER_AGENT = "Mozilla/5.0";
		String GET_URL = buildGetLegendGraphicRequest(capability, layer, style);
		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(GET_URL);
		// add request header
		httpGet.addHeader("User-Agent", USER_AGENT);
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()))) {

			System.out.println("GET FEATURE INFOS Response Status:: " + httpResponse.getStatusLine().getStatusCode());


			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine).append('\n');
			}
			reader.close();
			// close the HttpClient instance
			httpClient.close();

			String capabilitiesAsXML = response.toString();

			return capabilitiesAsXML;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * layer and style must not be null; a null name turns into the text "null" through
	 * String.valueOf.
	 */
	public String buildGetLegendGraphicRequest(CapabilityType capability, LayerType layer, StyleType style) {
		parameters = Maps.newHashMap();

		parameters.put("service", "wms");
		parameters.put("request", "GetLegendGraphic");
		parameters.put("version", "1.3.0");
		parameters.put("LAYER", layer.getName());
		parameters.put("STYLE", style.getName());

		return getHttpUrl() + "?"
				+ String.join("&",
						parameters.keySet().stream().map(k -> k + "=" + URLEncoder.encode(String.valueOf(parameters.get(k)), StandardCharsets.UTF_8)).collect(Collectors.toList()));
	}

	/**
	 * Downloads a legend image, writes it to a temporary file and builds the Image from that file
	 * path. The status is not checked, so a body SWT cannot decode throws a runtime SWTException,
	 * which is not caught here. The caller must dispose the returned Image.
	 */
	public Image getLegendGraphicsType(CapabilityType capability, LayerType layer, StyleType style) {
		String GET_URL = buildGetLegendGraphicRequest(capability, layer, style);

		System.out.println(GET_URL);

		CloseableHttpClient httpClient = HttpClients.createDefault();
		HttpGet httpGet = new HttpGet(GET_URL);

		String USER_AGENT = "Mozilla/5.0";
		httpGet.addHeader("User-Agent", USER_AGENT);
		try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {

			System.out.println("GET LEGEND GRAPHICS Response Status:: " + httpResponse.getStatusLine().getStatusCode());

			byte[] imageBytes = EntityUtils.toByteArray(httpResponse.getEntity());

			File tmpImgFile = File.createTempFile("downloaded_wms_image", ".png");
			try (FileOutputStream fos = new FileOutputStream(tmpImgFile)) {
				fos.write(imageBytes);

				fos.close();
				// close the HttpClient instance
				httpClient.close();

				// The Image reads the whole file while it is constructed, so the finally block can
				// delete the file right after it returns.
				return new Image(Display.getDefault(), tmpImgFile.getAbsolutePath());
			} finally {
				tmpImgFile.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
