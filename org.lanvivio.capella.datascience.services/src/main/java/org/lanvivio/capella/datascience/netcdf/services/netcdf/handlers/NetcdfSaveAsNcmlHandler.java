package org.lanvivio.capella.datascience.netcdf.services.netcdf.handlers;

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
 * Our sample handler extends AbstractHandler, an IHandler base class.
 * 
 * @see org.eclipse.core.commands.IHandler
 * @see org.eclipse.core.commands.AbstractHandler
 */
public class NetcdfSaveAsNcmlHandler extends AbstractHandler {
  /**
   * The constructor.
   */
  public NetcdfSaveAsNcmlHandler() {
  }
  
  
  /**
   * the command has been executed, so extract extract the needed information
   * from the application context.
   */
  public Object execute(ExecutionEvent event) throws ExecutionException {
    
    // Retrieve parameters
    Map params = event.getParameters();
    // Reads the list the custom actions store under "elements"; the cast is unchecked.
    List<TDSDataset> datasets = (List<TDSDataset>) params.get("elements");
    
    // The Checked variant throws ExecutionException when no workbench window is active instead of
    // returning null.
    IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
    MessageDialog.openInformation(
        window.getShell(),
        "Lanvivio Capella Datascience Services",
        "Ncml Get Capabilities");
    // The command framework expects null as the handler result.
    return null;
  }
}
