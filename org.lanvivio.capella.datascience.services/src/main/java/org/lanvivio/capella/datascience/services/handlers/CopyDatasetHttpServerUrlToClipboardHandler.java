/*
 * Copies the HTTPServer access URL of the first selected dataset to the system clipboard as plain
 * text when the command runs.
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

public class CopyDatasetHttpServerUrlToClipboardHandler extends AbstractHandler {
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Map params = event.getParameters();
        List<TDSDataset> ds = (List) params.get("elements");
        TDSDataset dataset = ds.get(0);

        // Service URLs are keyed by service type name, here "HTTPServer". A dataset without that
        // service yields null, which setContents rejects with an exception.
        String url = dataset.getServiceUrls().get(ServiceType.HTTPServer.name());

        // Publish in clipboard
        Clipboard clipboard = new Clipboard(Display.getDefault());
        Transfer textTransfert = TextTransfer.getInstance();

        // The finally block disposes the clipboard even when setContents throws, so its native
        // resources are always released.
        try {
            clipboard.setContents(new Object[] { url }, new Transfer[] { textTransfert });
        } finally {
            clipboard.dispose();
        }

        return null;
    }
}
