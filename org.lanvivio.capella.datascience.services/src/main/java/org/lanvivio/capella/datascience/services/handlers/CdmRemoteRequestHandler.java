/*
 * Command handler that shows an information dialog with the text "CDM Remote Request" in the
 * active workbench window and returns null.
 */
package org.lanvivio.capella.datascience.services.handlers;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Boilerplate code for a CDM Remote Request.
 */
public class CdmRemoteRequestHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	Map params = event.getParameters();
	List<TDSDataset> ds = (List) params.get("elements");

	// The checked variant throws ExecutionException when the event carries no active window, so no
	// dialog is opened in that case.
	IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
	// openInformation blocks until the user closes the dialog.
	MessageDialog.openInformation(window.getShell(),
		"Lanvivio Capella Datascience Services",
		"CDM Remote Request");
	return null;
    }
}
