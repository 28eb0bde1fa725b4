/*
 * Fetches a document from a configured URL with an HTTP GET and loads it as a TDSServersRegistry
 * EMF model. The body is written to a temporary file, which an EMF resource set then loads. The
 * file is deleted afterwards. Failures are logged and reported to the caller as null.
 */
package org.lanvivio.capella.datascience.thredds.utils;

import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;

public class ThreddsRequestHandler {
	
	Logger logger = Logger.getLogger(ThreddsRequestHandler.class);

	private String httpUrl;
	/**
	 * Null until buildGetCapabilitiesRequest runs, which replaces it with an empty map.
	 */
	private Map<String, String> parameters;

	public ThreddsRequestHandler(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	/**
	 * @return the http url
	 */
	public String getHttpUrl() {
		return httpUrl;
	}

	/**
	 * @return the parameters
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	public String buildGetCapabilitiesRequest() {
		// Resets the parameters to an empty map. The URL is returned unchanged, with no query
		// string added.
		parameters = Maps.newHashMap();
		return getHttpUrl();
	}

	String getServersRegistryAsXML() {
		// Sent as the User-Agent header of the request.
		final String USER_AGENT = "Mozilla/5.0";
		var requestUrl = buildGetCapabilitiesRequest();
		var httpClient = HttpClients.createDefault();
		var httpGet = new HttpGet(requestUrl);
		httpGet.addHeader("User-Agent", USER_AGENT);

		// Try-with-resources closes the reader, the response and the client in reverse order, on
		// both the normal path and the exception path.
		try (httpClient; var httpResponse = httpClient.execute(httpGet);
				var reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()))) {
			// The status code is only logged; the body is read whatever the code is.
			logger.info("GET Response Status:: " + httpResponse.getStatusLine().getStatusCode());
			var inputLine = "";
			var response = new StringBuffer();
			// readLine drops line terminators, so each line is joined with a newline.
			while ((inputLine = reader.readLine()) != null) {
				response.append(inputLine).append('\n');
			}
			return response.toString();
		}
		catch (IOException e) {
			logger.error(e.getMessage());
		}
		// Null when the request or read fails. getAsServersRegistry then returns null.
		return null;
	}

	public TDSServersRegistry getAsServersRegistry() {
		var capabilitiesAsXML = getServersRegistryAsXML();
		if (capabilitiesAsXML == null) {
			return null;
		}

		var registryMap = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
		// putIfAbsent keeps any factory already registered for these extensions in the JVM-wide
		// registry.
		registryMap.putIfAbsent("ecore", new EcoreResourceFactoryImpl());
		registryMap.putIfAbsent("xmi", new XMIResourceFactoryImpl());
		registryMap.putIfAbsent("thredds", new XMIResourceFactoryImpl());

		File tempFile = null;
		try {
			// A null prefix lets the JVM choose the name. deleteOnExit backs up the explicit
			// delete in the finally block.
			Path temp = Files.createTempFile(null, ".ncml");
			tempFile = temp.toFile();
			tempFile.deleteOnExit();
			try (var out = new PrintStream(new FileOutputStream(tempFile))) {
				out.print(capabilitiesAsXML);
			}
			catch (FileNotFoundException e) {
				logger.error(e.getMessage());
			}

			var resourceSet = new ResourceSetImpl();
			Resource resource = resourceSet.getResource(URI.createFileURI(tempFile.getAbsolutePath()), true);
			// The first root object of the loaded resource is taken as the registry. The cast
			// expects that root to be a TDSServersRegistry.
			return (TDSServersRegistry) resource.getContents().get(0);
		} catch (IOException e1) {
			logger.error(e1.getMessage());
		} finally {
			if (tempFile != null) {
				// Runs after the resource is loaded into memory, so the returned model no longer
				// needs the file.
				tempFile.delete();
			}
		}

		return null;
	}

}
