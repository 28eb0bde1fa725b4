/*
 * Looks up the OPeNDAP access URL of the first selected dataset by matching service keys
 * case-insensitively and copies it to the system clipboard as plain text.
 */
package org.lanvivio.capella.datascience.services.handlers;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class CopyOdapUrlToClipboardHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	Map params = event.getParameters();
	List<TDSDataset> ds = (List) params.get("elements");
	TDSDataset dataset = ds.get(0);

	String odapAccessUrl = "";	

	// Keys are upper-cased before comparing, so "OPENDAP", "OpenDAP" and "opendap" all match. If
	// several keys match, findFirst returns the first one in the map's iteration order.
	Optional<Map.Entry<String,String>> odapAccessUrlOpt = dataset.getServiceUrls().entrySet()
		.stream().filter(s -> s.getKey().toUpperCase().equals("OPENDAP")).findFirst();
	
	if(odapAccessUrlOpt.isPresent()) {
	    odapAccessUrl = odapAccessUrlOpt.get().getValue(); 
	}

	// Publish in clipboard
	Clipboard clipboard = new Clipboard(Display.getDefault());
	Transfer textTransfert = TextTransfer.getInstance();

	// The finally block disposes the clipboard even when setContents throws, so its native
	// resources are released.
	try {
	    clipboard.setContents(new Object[] { odapAccessUrl }, new Transfer[] { textTransfert });
	} finally {
	    clipboard.dispose();
	}

	return null;
    }
}
