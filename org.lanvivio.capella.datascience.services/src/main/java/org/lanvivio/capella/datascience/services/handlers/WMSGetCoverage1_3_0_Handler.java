/*
 * Shows an information dialog titled "Lanvivio Capella Datascience Services" with the message "WCS
 * GetCoverage" over the active workbench window, then returns null.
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

public class WMSGetCoverage1_3_0_Handler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();
		List<TDSDataset> datasets = (List<TDSDataset>) params.get("elements");
	    // If no window is active, this throws ExecutionException before any dialog opens.
	    IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		MessageDialog.openInformation(
		         window.getShell(),
		         "Lanvivio Capella Datascience Services",
		         "WCS GetCoverage");
		return null;
	}
}
