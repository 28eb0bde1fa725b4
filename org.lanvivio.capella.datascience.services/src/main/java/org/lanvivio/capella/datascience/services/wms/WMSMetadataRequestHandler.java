/*
 * Fetches one WMS layer's metadata as JSON and maps it onto MetadataLayerDetails. The request URL
 * is built from the layer name and sent with a GET. The whole body is then read as text and handed
 * to Jackson. Any IOException along the way, including a body Jackson cannot parse, ends in a
 * printed stack trace and a null result.
 */
package org.lanvivio.capella.datascience.services.wms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import net.opengis.wms.LayerType;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class WMSMetadataRequestHandler {

    private String httpUrl;

    private Map<String, String> parameters;

    public WMSMetadataRequestHandler(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public String buildGetMetadatasRequest(LayerType layer) {
        parameters = Maps.newHashMap();
        parameters.put("item", "layerDetails");
        parameters.put("request", "GetMetadata");
        parameters.put("layerName", layer.getName());
        // Only values are URL-encoded, in UTF-8, and the pairs follow HashMap order, not insertion
        // order. A layer named "sea temp/2m" gives layerName=sea+temp%2F2m, and a null name
        // becomes the text "null" through String.valueOf.
        return getHttpUrl() + "?" + String.join(
                "&", parameters.keySet().stream()
                        .map(k -> k + "=" + URLEncoder.encode(String.valueOf(parameters.get(k)), StandardCharsets.UTF_8))
                        .collect(Collectors.toList()));
    }

    public MetadataLayerDetails getMetadataAsJson(LayerType layer) {
        final String USER_AGENT = "Mozilla/5.0";

        String requestUrl = buildGetMetadatasRequest(layer);
        System.out.println(requestUrl);


        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(requestUrl);
        httpGet.addHeader("User-Agent", USER_AGENT);

        // Execute the GET request and capture the response
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
             BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()))) {
            // The status is only printed; an error page is still passed to Jackson, which then
            // throws, so the method returns null.
            System.out.println("GET METADATA Response Status:: " + httpResponse.getStatusLine().getStatusCode());

            StringBuffer response = new StringBuffer();
            String inputLine;
            // Line breaks are dropped without changing the JSON's meaning, since they can only be
            // whitespace between tokens.
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);
            }
            reader.close();

            // Close the HttpClient
            httpClient.close();
            final ObjectMapper objectMapper = new ObjectMapper();
            // With Jackson's default settings, a JSON key that has no matching property in
            // MetadataLayerDetails makes this call throw.
            return objectMapper.readValue(response.toString(), MetadataLayerDetails.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
