/*
 * Command handler that opens the color palette selection dialog on the shell of the active
 * workbench window.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.ColorPaletteSelectionDialog;

/**
 * A handler that opens the color palette selection dialog.
 */
public class ColorPaletteSelectionHandler extends AbstractHandler {

  public Object execute(ExecutionEvent event) throws ExecutionException {
    // The checked lookup throws ExecutionException when no window is active, so the dialog is
    // never built without a shell.
    IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindowChecked(event);

	ColorPaletteSelectionDialog  colorPaletteSelectionDialog = new ColorPaletteSelectionDialog(win.getShell(), 0);
	colorPaletteSelectionDialog.open();
    return null;
  }
    

}
