/*
 * Builds WMS geometry request URLs (GetTransect, GetTimeseries, GetVerticalProfile) from a query
 * object, fetches them over HTTP, and records the outcome back on the query. buildRequestForQuery
 * picks a builder by query type. Each builder fills an ordered parameter map, merges the query's
 * custom parameters last, and hands the map to buildUrl. executeQuery either sends an Overpass
 * request built from the query's bounding box or the built WMS URL through executeHttpGet, then
 * stores the URL, a status string and a truncated body on the query. The only instance state is
 * the base URL and version, both fixed at construction, and each HTTP call opens and closes its
 * own client.
 */
package org.lanvivio.capella.datascience.services.wms.geometry;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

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
import org.lanvivio.capella.datascience.services.wms.OverpassRequestHandler;

public class WMSGeometryRequestHandler {

    private static final ILogger logger = Logger.getLogger(WMSGeometryRequestHandler.class);
    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (CapellaDatascience WMS Geometry Client)";

    private final String baseWmsUrl;
    private final String version;

    public WMSGeometryRequestHandler(String baseWmsUrl) {
        this(baseWmsUrl, "1.3.0");
    }

    public WMSGeometryRequestHandler(String baseWmsUrl, String version) {
        // A null base URL becomes an empty string, so buildUrl still works and returns just
        // "?SERVICE=WMS&..." instead of throwing.
        this.baseWmsUrl = baseWmsUrl != null ? baseWmsUrl.trim() : "";
        // A null or blank version falls back to 1.3.0, which decides CRS versus SRS in every
        // builder.
        this.version = (version != null && !version.isBlank()) ? version : "1.3.0";
    }

    public String getBaseWmsUrl() {
        return baseWmsUrl;
    }

    public String getVersion() {
        return version;
    }

    // =========================================================================
    // REQUEST URL BUILDERS
    // =========================================================================

    public String buildGetTransectRequest(String layer, WMSGeometryQuery query, String crs, String time, String elevation, String format) {
        // Insertion order is kept, so the URL always starts SERVICE, VERSION, REQUEST. A custom
        // parameter with an existing key replaces the value but keeps the original position.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("SERVICE", "WMS");
        params.put("VERSION", version);
        params.put("REQUEST", "GetTransect");
        // Only a null layer falls back to the query's layer name; an explicit empty string is sent
        // as is. The query must be non-null here and in the other builders.
        params.put("LAYERS", layer != null ? layer : (query.getLayerName() != null ? query.getLayerName() : ""));

        // The argument wins when non-blank, then the query's CRS, then EPSG:4326.
        String effectiveCrs = (crs != null && !crs.isBlank()) ? crs : (query.getCrs() != null ? query.getCrs() : "EPSG:4326");
        // Only the exact string "1.3.0" sends CRS; "1.1.1" or even "1.3" sends SRS.
        if ("1.3.0".equals(version)) {
            params.put("CRS", effectiveCrs);
        } else {
            params.put("SRS", effectiveCrs);
        }

        String linestring = query.toLinestringParam();
        params.put("LINESTRING", linestring);

        String fmt = (format != null && !format.isBlank()) ? format : (query.getFormat() != null ? query.getFormat() : "image/png");
        params.put("FORMAT", fmt);

        // TIME is left out entirely when both the argument and the query's time are null or blank.
        String effectiveTime = (time != null && !time.isBlank()) ? time : query.getTime();
        if (effectiveTime != null && !effectiveTime.isBlank()) {
            params.put("TIME", effectiveTime);
        }

        String effectiveElevation = (elevation != null && !elevation.isBlank()) ? elevation : query.getElevation();
        if (effectiveElevation != null && !effectiveElevation.isBlank()) {
            params.put("ELEVATION", effectiveElevation);
        }

        // Custom parameters are applied last, so they can override standard keys; for example
        // "FORMAT=image/jpeg" replaces the chosen format.
        appendCustomParams(params, query.getCustomParameters());
        return buildUrl(params);
    }

    public String buildGetTimeseriesRequest(String layer, WMSGeometryQuery query, String crs, String timeRange, String format) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("SERVICE", "WMS");
        params.put("VERSION", version);
        params.put("REQUEST", "GetTimeseries");
        params.put("LAYERS", layer != null ? layer : (query.getLayerName() != null ? query.getLayerName() : ""));

        String effectiveCrs = (crs != null && !crs.isBlank()) ? crs : (query.getCrs() != null ? query.getCrs() : "EPSG:4326");
        if ("1.3.0".equals(version)) {
            params.put("CRS", effectiveCrs);
        } else {
            params.put("SRS", effectiveCrs);
        }

        String point = query.toPointParam();
        params.put("POINT", point);

        String fmt = (format != null && !format.isBlank()) ? format : (query.getFormat() != null ? query.getFormat() : "image/png");
        params.put("FORMAT", fmt);

        // The range argument is passed through unchanged as TIME; no range syntax is checked.
        String effectiveTime = (timeRange != null && !timeRange.isBlank()) ? timeRange : query.getTime();
        if (effectiveTime != null && !effectiveTime.isBlank()) {
            params.put("TIME", effectiveTime);
        }

        appendCustomParams(params, query.getCustomParameters());
        return buildUrl(params);
    }

    public String buildGetVerticalProfileRequest(String layer, WMSGeometryQuery query, String crs, String elevationRange, String time, String format) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("SERVICE", "WMS");
        params.put("VERSION", version);
        params.put("REQUEST", "GetVerticalProfile");
        params.put("LAYERS", layer != null ? layer : (query.getLayerName() != null ? query.getLayerName() : ""));

        String effectiveCrs = (crs != null && !crs.isBlank()) ? crs : (query.getCrs() != null ? query.getCrs() : "EPSG:4326");
        if ("1.3.0".equals(version)) {
            params.put("CRS", effectiveCrs);
        } else {
            params.put("SRS", effectiveCrs);
        }

        String point = query.toPointParam();
        params.put("POINT", point);

        // ELEVATION follows the same rule as TIME: argument first, query value second, omitted
        // when both are blank.
        String effectiveElevation = (elevationRange != null && !elevationRange.isBlank()) ? elevationRange : query.getElevation();
        if (effectiveElevation != null && !effectiveElevation.isBlank()) {
            params.put("ELEVATION", effectiveElevation);
        }

        String effectiveTime = (time != null && !time.isBlank()) ? time : query.getTime();
        if (effectiveTime != null && !effectiveTime.isBlank()) {
            params.put("TIME", effectiveTime);
        }

        String fmt = (format != null && !format.isBlank()) ? format : (query.getFormat() != null ? query.getFormat() : "image/png");
        params.put("FORMAT", fmt);

        appendCustomParams(params, query.getCustomParameters());
        return buildUrl(params);
    }

    /**
     * A null query yields an empty string rather than a URL.
     */
    public String buildRequestForQuery(String layer, WMSGeometryQuery query) {
        if (query == null) {
            return "";
        }
        switch (query.getQueryType()) {
            case GET_TRANSECT:
                return buildGetTransectRequest(layer, query, query.getCrs(), query.getTime(), query.getElevation(), query.getFormat());
            case GET_TIMESERIES:
                return buildGetTimeseriesRequest(layer, query, query.getCrs(), query.getTime(), query.getFormat());
            case GET_VERTICAL_PROFILE:
                return buildGetVerticalProfileRequest(layer, query, query.getCrs(), query.getElevation(), query.getTime(), query.getFormat());
            case GET_FEATURE_INFO:
                // Point request with an XML response format
                return buildGetTimeseriesRequest(layer, query, query.getCrs(), query.getTime(), "text/xml");
            default:
                // Other types: a path of two or more coordinates becomes a transect, otherwise a point request
                if (query.getCoordinates().size() >= 2) {
                    return buildGetTransectRequest(layer, query, query.getCrs(), query.getTime(), query.getElevation(), query.getFormat());
                } else {
                    return buildGetTimeseriesRequest(layer, query, query.getCrs(), query.getTime(), query.getFormat());
                }
        }
    }

    // =========================================================================
    // SYNCHRONOUS / ASYNCHRONOUS INVOCATION HELPERS
    // =========================================================================

    public ImageData fetchImageData(String requestUrl) {
        logger.info("Executing WMS Geometry Request for image: " + requestUrl);
        byte[] raw = executeHttpGet(requestUrl);
        // A null result means a transport error or non-2xx status. An empty body is treated the
        // same way, so the caller gets null in both cases.
        if (raw == null || raw.length == 0) {
            return null;
        }
        try {
            ImageLoader loader = new ImageLoader();
            // Only the first frame is returned, so a multi-frame image yields just its first
            // frame.
            ImageData[] frames = loader.load(new ByteArrayInputStream(raw));
            if (frames != null && frames.length > 0) {
                return frames[0];
            }
        } catch (Exception e) {
            // Parse failures are logged and return null, which the caller cannot tell apart from a
            // failed request.
            logger.error("Failed to parse returned image data from " + requestUrl + ": " + e.getMessage());
        }
        return null;
    }

    public String fetchTextData(String requestUrl) {
        logger.info("Executing WMS Geometry Request for text: " + requestUrl);
        byte[] raw = executeHttpGet(requestUrl);
        if (raw == null || raw.length == 0) {
            return null;
        }
        // The body is always decoded as UTF-8, whatever charset the server declares.
        return new String(raw, StandardCharsets.UTF_8);
    }
    
    /**
     * Executes the query and records on it the request URL, the response status
     * and a truncated response body.
     */
    public boolean executeQuery(WMSGeometryQuery query) {
        if (query == null) {
            return false;
        }
        // The timestamp is taken before the request, so it marks the start time, even for failed
        // runs.
        query.setLastExecutedTime(System.currentTimeMillis());
        if (query.getQueryType() == WMSGeometryQuery.WMSQueryType.OVERPASS_ROI) {
            query.setRemoteCapability(false);
            String opQ = query.getOverpassQuery();
            if (opQ == null || opQ.isBlank()) {
                double[] bbox = query.getBoundingBox();
                // The box is read as [minLon, minLat, maxLon, maxLat] and reordered to the south,
                // west, north, east order that Overpass bbox filters use. Locale.US keeps a
                // decimal point, where a German locale would write 8,500000.
                opQ = String.format(Locale.US,
                    "[out:json][timeout:25];(node(%.6f,%.6f,%.6f,%.6f);way(%.6f,%.6f,%.6f,%.6f););out body;>;out skel qt;",
                    bbox[1], bbox[0], bbox[3], bbox[2],
                    bbox[1], bbox[0], bbox[3], bbox[2]
                );
                // The generated text is stored on the query, so later runs reuse it even if the
                // bounding box has changed since.
                query.setOverpassQuery(opQ);
            }
            String targetUrl = OverpassRequestHandler.api_url + "?data=" + 
                    URLEncoder.encode(opQ, StandardCharsets.UTF_8);
            query.setLastQueryUrl(targetUrl);
            byte[] raw = executeHttpGet(targetUrl);
            if (raw != null && raw.length > 0) {
                // Any 2xx response is reported as "200 OK"; the real code is not kept.
                query.setLastResponseStatus("200 OK");
                String resp = new String(raw, StandardCharsets.UTF_8);
                // Bodies over 500 characters are cut; a 1200-character response is stored as 500
                // characters plus "...".
                query.setLastResponseData(resp.length() > 500 ? resp.substring(0, 500) + "..." : resp);
                return true;
            } else {
                query.setLastResponseStatus("Error / Empty response");
                return false;
            }
        }
        query.setRemoteCapability(true);
        // The layer always comes from the query here, so buildRequestForQuery's explicit-layer
        // path is not used.
        String targetUrl = buildRequestForQuery(query.getLayerName(), query);
        query.setLastQueryUrl(targetUrl);
        byte[] raw = executeHttpGet(targetUrl);
        if (raw != null && raw.length > 0) {
            query.setLastResponseStatus("200 OK (" + raw.length + " bytes)");
            
            // This uses the FORMAT actually sent: GET_FEATURE_INFO sends text/xml, other types
            // send the query's own format.
            String fmt = query.getQueryType() == WMSGeometryQuery.WMSQueryType.GET_FEATURE_INFO ? "text/xml"
                    : (query.getFormat() != null ? query.getFormat().toLowerCase(Locale.US) : "");
            // These are substring checks on the lowercased format, so "application/json" or
            // "Text/XML" store text. "image/png", or a null format (which becomes ""), stores only
            // the byte count.
            if (fmt.contains("xml") || fmt.contains("json") || fmt.contains("text") || fmt.contains("csv")) {
                String resp = new String(raw, StandardCharsets.UTF_8);
                query.setLastResponseData(resp.length() > 500 ? resp.substring(0, 500) + "..." : resp);
            } else {
                query.setLastResponseData("Image payload: " + raw.length + " bytes");
            }
            return true;
        } else {
            query.setLastResponseStatus("Error / Empty response");
            return false;
        }
    }

    /**
     * executeHttpGet catches its own errors, so the future normally completes with null on failure
     * rather than exceptionally.
     */
    public CompletableFuture<byte[]> executeAsync(String requestUrl, ExecutorService executor) {
        return CompletableFuture.supplyAsync(() -> executeHttpGet(requestUrl), executor);
    }

    // =========================================================================
    // PRIVATE CORE CLIENT HELPERS
    // =========================================================================

    private byte[] executeHttpGet(String requestUrl) {
        // Timeouts are in milliseconds: 10 s to connect, 15 s of socket inactivity, and 10 s to
        // obtain a pooled connection.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(10000)
                .setSocketTimeout(15000)
                .setConnectionRequestTimeout(10000)
                .build();

        // A fresh client is created and closed for every call, so no connections are reused
        // between requests.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(requestUrl);
            httpGet.setConfig(requestConfig);
            httpGet.addHeader("User-Agent", DEFAULT_USER_AGENT);

            try (CloseableHttpResponse response = client.execute(httpGet)) {
                int status = response.getStatusLine().getStatusCode();
                if (status >= 200 && status < 300) {
                    // The whole entity is read into memory before the response is closed.
                    return EntityUtils.toByteArray(response.getEntity());
                } else {
                    logger.error("WMS Geometry query returned HTTP status " + status + " for URL: " + requestUrl);
                    return null;
                }
            }
        } catch (Exception ex) {
            // Any exception, including a malformed URL or a timeout, is logged with its message
            // and turned into null.
            logger.error("Failed executing WMS Geometry query (" + requestUrl + "): " + ex.getMessage());
            return null;
        }
    }

    private void appendCustomParams(Map<String, String> params, String customParams) {
        if (customParams == null || customParams.isBlank()) {
            return;
        }
        // "a=1&b=x=y&c&=3" keeps a=1 and b=x=y. It skips "c" because it has no '=', and "=3"
        // because its key is blank. Values are not decoded, so buildUrl encodes them again and
        // "%20" is sent as "%2520".
        String[] pairs = customParams.split("&");
        for (String p : pairs) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2 && !kv[0].isBlank()) {
                params.put(kv[0].trim(), kv[1].trim());
            }
        }
    }

    private String buildUrl(Map<String, String> params) {
        String sep = baseWmsUrl.contains("?") ? "&" : "?";
        String queryStr = params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue() != null ? e.getValue() : "", StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return baseWmsUrl + sep + queryStr;
    }
}
