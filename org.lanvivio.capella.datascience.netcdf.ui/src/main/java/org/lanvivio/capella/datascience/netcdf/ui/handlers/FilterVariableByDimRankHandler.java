/*
 * Toggles the dimension-rank variable filter, identified by its command id, in the active NetCDF
 * multi-page editor. The editor's viewer is then refreshed so the tree shows the new filter state.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.editors.NetCDFMultiPageEditor;

public class FilterVariableByDimRankHandler extends AbstractHandler {

	/**
	 * the command has been executed, so extract the needed information
	 * from the application context.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		// The active editor must be a NetCDFMultiPageEditor, or this cast throws.
		NetCDFMultiPageEditor netcdfMultiPageEditor = (NetCDFMultiPageEditor) window.getActivePage().getActiveEditor();

		netcdfMultiPageEditor.toggle("org.lanvivio.capella.datascience.services.commands.netcdf.filter.FilterVariableByDimRank");

		// Without the refresh, the tree keeps showing the old filtering until its next update.
		netcdfMultiPageEditor.getViewer().refresh();

		return null;
	}
}
