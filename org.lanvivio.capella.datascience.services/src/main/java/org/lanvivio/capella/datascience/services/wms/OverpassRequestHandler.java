package org.lanvivio.capella.datascience.services.wms;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.sis.geometry.GeneralEnvelope;

public class OverpassRequestHandler {

    private String httpUrl;

    private Map<String, String> parameters;

    /**
     * Mutable default endpoint, the public Overpass API unless the system property overpass.api.url
     * names another. The no-argument constructor reads it at construction, so a change affects only
     * instances created later.
     */
    public static String api_url = System.getProperty("overpass.api.url", "https://overpass-api.de/api/interpreter");

    public OverpassRequestHandler() {
        this.httpUrl = api_url;
    }

    public OverpassRequestHandler(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }


    public String buildQuery( GeneralEnvelope envelope, String outFformat, String query) {
        parameters = Maps.newHashMap();

        envelope.getMinimum(0);
        envelope.getMaximum(0);

        envelope.getMinimum(1);
        envelope.getMaximum(1);


        return getHttpUrl() + "?" + String.join(
                "&", parameters.keySet().stream()
                        .map(k -> k + "=" + parameters.get(k))
                        .collect(Collectors.toList()));
    }

    public String getOverpassResponse(String query, Map<String, String> overrides){
        final String USER_AGENT = "Mozilla/5.0";

        // The parameters map holds only the override entries at this point, so the URL is the endpoint
        // followed by "?" and those entries; "data=" follows them, separated by "&" when there are any.
        String requestUrl = buildGetMapRequest(overrides, true);
        System.out.println(requestUrl +"data=" + query);


        CloseableHttpClient httpClient = HttpClients.createDefault();
        // The single-argument encode uses the platform default charset. Overpass QL needs encoding
        // because it contains brackets, colons and semicolons; for example "[out:json];" becomes
        // "%5Bout%3Ajson%5D%3B".
        String trueQuery = requestUrl + (parameters.isEmpty() ? "" : "&") + "data="+ URLEncoder.encode(query);
        HttpGet httpGet = new HttpGet(trueQuery);
        httpGet.addHeader("User-Agent", USER_AGENT);

        // Execute the GET request and capture the response
        try (httpClient; CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            System.out.println("GET MAP Response Status:: " + httpResponse.getStatusLine().getStatusCode());

            // The whole body is returned as a string; the status code is only printed.
            String response = EntityUtils.toString(httpResponse.getEntity());

            // Close the HttpClient
            httpClient.close();
            return response;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String buildGetMapRequest( Map<String, String> overrides, boolean withRequest) {
        parameters = Maps.newHashMap();

        // Every override entry is added to the freshly created parameters map.
        overrides.forEach((key, value) -> parameters.put( key, value));

        return getHttpUrl() + "?" + String.join(
                "&", parameters.keySet().stream()
                        .map(k -> k + "=" + parameters.get(k))
                        .collect(Collectors.toList()));
    }

    /**
     * Returns an empty string until one of the build methods has created the parameters map.
     */
    public String buildHttpUrl() {
        if (parameters != null) {
            return getHttpUrl() + "?" + String.join(
                    "&", parameters.keySet().stream()
                            .map(k -> k + "=" + parameters.get(k))
                            .collect(Collectors.toList()));
        }
        return "";
    }

}
