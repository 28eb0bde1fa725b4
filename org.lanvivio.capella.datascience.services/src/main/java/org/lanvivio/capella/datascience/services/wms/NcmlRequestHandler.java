package org.lanvivio.capella.datascience.services.wms;

import com.google.common.collect.Maps;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.util.NetCDFResourceFactoryImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

/**
 * Resolves the configured source string into NcML text, then parses that text with EMF into a
 * NetcdfType.
 */
public class NcmlRequestHandler {

    Logger logger = Logger.getLogger(NcmlRequestHandler.class);

    private String httpUrl;

    private Map<String, String> parameters;

    public NcmlRequestHandler(String httpUrl) {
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
        return getHttpUrl();

    }

    /**
     * Inputs are tried in a fixed order: inline XML, then a file: URI, then an existing local
     * file, then any non-http(s) string as a path, and only then HTTP. Returns null on a blank
     * source, a read failure or an HTTP status of 400 or above.
     */
    String getCapabilitiesAsXML() {
        String requestUrl = buildGetCapabilitiesRequest();

        // Check if requestUrl is null or empty
        if (requestUrl == null || requestUrl.trim().isEmpty()) {
            return null;
        }
        
        // If the URL already contains XML content (starts with <), return it directly
        String trimmed = requestUrl.trim();
        // Inline NcML is returned trimmed and is never treated as a path or URL.
        if (trimmed.startsWith("<")) {
            return trimmed;
        }

        // Check if it's a file URI (file:///path or file://path)
        if (trimmed.startsWith("file:")) {
            try {
                URI fileUri = URI.create(trimmed);
                // Path.of(URI) accepts only an absolute hierarchical file URI. Anything else
                // throws and falls through to the manual prefix stripping below.
                return Files.readString(Path.of(fileUri));
            } catch (Exception e) {
                // Try to parse as simple file path
                try {
                    // Remove file:// or file:/// prefix and try as local path
                    String path = trimmed.substring(5); // Remove "file:"
                    // Handle both file:///path and file://path formats
                    while (path.startsWith("//")) {
                        path = path.substring(1);
                    }
                    return Files.readString(Path.of(path));
                } catch (Exception e2) {
                    logger.error("Failed to read NcML from file URI: " + trimmed, e2);
                    return null;
                }
            }
        }

        // Check if it's an existing local file
        File localFile = new File(trimmed);
        if (localFile.exists() && localFile.isFile()) {
            try {
                return Files.readString(localFile.toPath());
            } catch (IOException e) {
                logger.error("Failed to read NcML from local file: " + trimmed, e);
                return null;
            }
        }
        
        // If it doesn't start with http:// or https://, and is not a valid file, 
        // try as file path anyway
        if (!trimmed.toLowerCase().startsWith("http://") && !trimmed.toLowerCase().startsWith("https://")) {
            try {
                // A failure here is only logged at debug level, and the same string is then tried
                // as a URL.
                return Files.readString(Path.of(trimmed));
            } catch (Exception e) {
                // If file reading fails, continue to try as URL
                logger.debug("Not a local file path: " + trimmed);
            }
        }

        String USER_AGENT = "Mozilla/5.0";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(trimmed);
        httpGet.addHeader("User-Agent", USER_AGENT);

        try {
            // Execute the GET request and capture the response
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            logger.info("GET Response Status:: " + httpResponse.getStatusLine().getStatusCode());

            if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                httpClient.close();
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

            StringBuffer response = new StringBuffer();
            String inputLine;
            // readLine drops line breaks, so the returned XML is the lines joined with a newline
            // between them. Bytes are decoded with the platform default charset.
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine).append('\n');
            }
            reader.close();

            // Close the HttpClient
            httpClient.close();
            return response.toString();
        } catch (IOException e) {
            logger.error("Failed to fetch NcML via HTTP from " + trimmed + ": " + e.getMessage());
            try {
                httpClient.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
            return null;
        }
    }

    public NetcdfType getCapabilitiesAsNetcdfType() {
        return getCapabilitiesAsNetcdfType(getCapabilitiesAsXML());
    }

    public NetcdfType getCapabilitiesAsNetcdfType(String capabilitiesAsXML) {
        if (capabilitiesAsXML == null || capabilitiesAsXML.trim().isEmpty()) {
            return null;
        }
        // Replace ncml namespace prefixes to make the parser happy
        capabilitiesAsXML = capabilitiesAsXML.replace("<ncml:", "<");
        capabilitiesAsXML = capabilitiesAsXML.replace("xmlns:ncml=", "xmlns=");
        capabilitiesAsXML = capabilitiesAsXML.replace("</ncml:", "</");

        // Create a temporary file to store the NCML content
        File tempFile = null;
        try {
            // The ".ncml" suffix is required because EMF picks the resource factory by file
            // extension, matching the "ncml" key registered below.
            Path temp = Files.createTempFile(null, ".ncml");
            tempFile = temp.toFile();
            tempFile.deleteOnExit(); // Ensure the temp file is deleted on JVM exit
            
            // Write the NCML content to the temp file
            try (PrintStream out = new PrintStream(new FileOutputStream(tempFile))) {
                out.print(capabilitiesAsXML);
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage());
            }
            
            // Now parse the file using EMF
            ResourceSet resourceSet = new ResourceSetImpl();
            resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap()
                    .putIfAbsent("ncml", new NetCDFResourceFactoryImpl());
            resourceSet.getPackageRegistry()
                    .putIfAbsent("http://www.unidata.ucar.edu/namespaces/netcdf/ncml-2.2", NetCDFPackage.eINSTANCE);
            
            // Loading on demand throws on malformed XML. That is caught below, and the method
            // returns null.
            Resource resource = resourceSet.getResource(org.eclipse.emf.common.util.URI.createFileURI(tempFile.getAbsolutePath()), true);
            if (resource != null && !resource.getContents().isEmpty()
                    && resource.getContents().get(0) instanceof DocumentRoot) {
                DocumentRoot root = (DocumentRoot) resource.getContents().get(0);
                return root.getNetcdf();
            }
        } catch (Exception e) {
            logger.error("Failed to parse NcML capabilities: " + e.getMessage(), e);
        } finally {
            // Clean up temp file
            if (tempFile != null) {
                // The file is deleted as soon as parsing ends; deleteOnExit only covers a JVM that
                // stops before this point.
                tempFile.delete();
            }
        }
        // Also reached when the first root object is not a DocumentRoot.
        return null;
    }

}
