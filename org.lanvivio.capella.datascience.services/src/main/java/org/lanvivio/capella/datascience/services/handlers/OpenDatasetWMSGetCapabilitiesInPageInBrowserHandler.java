/*
 * Opens a WMS 1.3.0 GetCapabilities request for the first selected THREDDS dataset in the external
 * browser, appending the query string to the dataset's WMS service URL.
 */
package org.lanvivio.capella.datascience.services.handlers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import thredds.client.catalog.ServiceType;

public class OpenDatasetWMSGetCapabilitiesInPageInBrowserHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();
		
		List<TDSDataset> ds = (List<TDSDataset>) params.get("elements");
		
		TDSDataset dataset = ds.get(0);
		
		// The key is the enum name "WMS". If the map lacks it, concatenation yields text starting
		// with "null", which has no protocol and so ends in the ExecutionException below.
		String servicesPageUrl = dataset.getServiceUrls().get(ServiceType.WMS.name()) + "?service=WMS&version=1.3.0&request=GetCapabilities";
		
		try {
			PlatformUI
					.getWorkbench()
					.getBrowserSupport()
					.getExternalBrowser()
					.openURL(new URL(servicesPageUrl));
		} catch (PartInitException | MalformedURLException e) {
			// Failures are reported to the caller as an ExecutionException.
			throw new ExecutionException("Could not open the WMS GetCapabilities page: " + servicesPageUrl, e);
		}
		return null;
	}

}
