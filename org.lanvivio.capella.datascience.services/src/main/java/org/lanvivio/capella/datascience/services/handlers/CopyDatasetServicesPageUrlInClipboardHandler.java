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

/**
 * Copies the URL of the dataset's services page, the first selected dataset only, to the
 * clipboard.
 */
public class CopyDatasetServicesPageUrlInClipboardHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	Map params = event.getParameters();
	List<TDSDataset> ds = (List) params.get("elements");
	TDSDataset dataset = ds.get(0);

	// "catalog" is a plain string key, not a ServiceType name. If the key is missing, url is null
	// and setContents throws; the clipboard is released all the same.
	String url = dataset.getServiceUrls().get("catalog");

	// Publish in clipboard
	Clipboard clipboard = new Clipboard(Display.getDefault());
	Transfer textTransfert = TextTransfer.getInstance();

	try {
	    clipboard.setContents(new Object[] { url }, new Transfer[] { textTransfert });
	} finally {
	    clipboard.dispose();
	}

	return null;
    }
}
