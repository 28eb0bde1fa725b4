/*
 * Copies the catalog XML URL of the first selected catalog to the system clipboard as plain text
 * when the command runs.
 */
package org.lanvivio.capella.datascience.services.handlers;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class CopyCatalogUrlToClipboardHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	Map params = event.getParameters();
	List<TDSCatalog> ds = (List) params.get("elements");
	// Only the first element is used; an empty list makes get(0) throw IndexOutOfBoundsException.
	TDSCatalog catalog = ds.get(0);

	String url = catalog.getCatlogXmlUrl();

	// Publish in clipboard
	Clipboard clipboard = new Clipboard(Display.getDefault());
	Transfer textTransfert = TextTransfer.getInstance();

	// setContents takes parallel arrays, so the data at index 0 is sent with the transfer at index
	// 0, here as text. The Clipboard holds native resources and is disposed right after.
	clipboard.setContents(new Object[] { url }, new Transfer[] { textTransfert });
	clipboard.dispose();

	return null;
    }
}
