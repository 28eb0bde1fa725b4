/*
 * Opens the HTML page of the first selected THREDDS catalog in the external browser, deriving its
 * address from the catalog's XML URL.
 */
package org.lanvivio.capella.datascience.services.handlers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenCatalogUrlInBrowserHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();

		List<TDSCatalog> ds = (List<TDSCatalog>) params.get("elements");
		
		// Only the first element is used; an empty selection fails here with an
		// IndexOutOfBoundsException.
		TDSCatalog dataset = ds.get(0);
		
		try {
			// String.replace swaps every ".xml" occurrence, e.g. an address ending in catalog.xml
			// becomes catalog.html.
			PlatformUI
					.getWorkbench()
					.getBrowserSupport()
					.getExternalBrowser()
					.openURL(new URL(dataset.getCatlogXmlUrl().replace(".xml", ".html")));
		} catch (PartInitException | MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	

}
