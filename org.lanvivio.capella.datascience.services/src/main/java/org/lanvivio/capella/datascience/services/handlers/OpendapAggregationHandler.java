/*
 * Answers the command by showing a modal information dialog with the text "OpenDap Aggregation"
 * and returning null; no model element is changed.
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

public class OpendapAggregationHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();
		
		List<TDSDataset> datasets = (List<TDSDataset>) params.get("elements");
		
		// getActiveWorkbenchWindowChecked throws an ExecutionException when the event has no
		// active window, so the dialog is only opened with a real shell.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		MessageDialog.openInformation(window.getShell(), "Lanvivio Capella Datascience Services", "OpenDap Aggregation");

		return null;
	}

}
