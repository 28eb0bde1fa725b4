/*
 * Builds a WMS 1.3.0 GetCapabilities request URL from the first selected dataset's WMS service URL
 * and copies it to the system clipboard as plain text.
 */
package org.lanvivio.capella.datascience.services.handlers;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

import thredds.client.catalog.ServiceType;

public class CopyDatasetWMSGetCapabilitiesToClipboardHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	Map params = event.getParameters();
	List<TDSDataset> ds = (List) params.get("elements");
	TDSDataset dataset = ds.get(0);
	
	// The query is appended to the base URL as is, so a base B becomes
	// "B?service=WMS&version=1.3.0&request=GetCapabilities". A missing WMS entry is concatenated
	// as the text "null".
	String url = dataset.getServiceUrls()
	    .get(ServiceType.WMS.name()) 
	    + "?service=WMS&version=1.3.0&request=GetCapabilities";

	// Publish in clipboard
	Clipboard clipboard = new Clipboard(Display.getDefault());
	Transfer textTransfert = TextTransfer.getInstance();

	// The Clipboard owns native resources and is disposed once the contents are set.
	clipboard.setContents(new Object[] { url }, new Transfer[] { textTransfert });
	clipboard.dispose();

	return null;
    }
}
