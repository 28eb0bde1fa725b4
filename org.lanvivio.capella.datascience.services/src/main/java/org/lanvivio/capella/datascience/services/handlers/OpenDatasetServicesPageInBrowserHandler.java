/*
 * Opens the services page of the first selected THREDDS dataset in the external browser, using the
 * address stored under the "catalog" key of its service-URL map.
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

public class OpenDatasetServicesPageInBrowserHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();

		List<TDSDataset> ds = (List<TDSDataset>) params.get("elements");
		
		// Only the first selected dataset is used; an empty selection fails here.
		TDSDataset dataset = ds.get(0);
		
		// The "catalog" key is looked up with exact case.
		String servicesPageUrl = dataset.getServiceUrls().get("catalog");
		
		try {
			PlatformUI
					.getWorkbench()
					.getBrowserSupport()
					.getExternalBrowser()
					.openURL(new URL(servicesPageUrl));
		} catch (PartInitException | MalformedURLException e) {
			// Malformed addresses and browser errors are only printed, and the handler still
			// returns null.
			e.printStackTrace();
		}
		return null;
	}

}
