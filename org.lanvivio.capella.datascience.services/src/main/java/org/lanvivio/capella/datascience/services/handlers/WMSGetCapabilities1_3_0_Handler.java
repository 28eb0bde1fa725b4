/*
 * Fetches each selected dataset's WMS capabilities and adds them to the open model as children of
 * that dataset. For every dataset in the "elements" parameter, it reads the dataset's "WMS"
 * service URL and downloads the capabilities on the calling thread. It then builds an EMF command
 * from the active editor's editing domain and queues that command to run later on the UI thread.
 */
package org.lanvivio.capella.datascience.services.handlers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.opengis.wms.WMSCapabilitiesType;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsWMSGetCapabilitiesElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.services.wms.WMSRequestHandler;

public class WMSGetCapabilities1_3_0_Handler extends AbstractHandler {

	@Override
	@SuppressWarnings(value = "unchecked")
	public Object execute(ExecutionEvent event) throws ExecutionException {

		Map params = event.getParameters();
		List<TDSDataset> datasets = (List<TDSDataset>) params.get("elements");
		
		for (final  TDSDataset ds : datasets) {
			// The service URL map is keyed by service name, and only the "WMS" entry is used here.
			String serviceAccessUrl = ds.getServiceUrls().get("WMS");
			IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		    
		    WMSRequestHandler wmsRequestHandler = new WMSRequestHandler(serviceAccessUrl);
		    // This request runs once per dataset, one after another, before any command is queued.
		    final WMSCapabilitiesType wmsCapabilities = wmsRequestHandler.getCapabilitiesAsWMSCapabilitiesType();
		    
		    IWorkbenchWindow iworkbenchwindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		    IWorkbenchPage page = iworkbenchwindow.getActivePage();
		    IEditorPart activeEditor = page.getActiveEditor();
		    // This cast requires the active editor to implement IEditingDomainProvider, or a
		    // ClassCastException ends the loop.
		    final EditingDomain domain = ((IEditingDomainProvider) activeEditor).getEditingDomain();
		    
		    
		    // The owner is the dataset and the feature is its children reference. The value is a
		    // one-element list holding the fetched capabilities, and the command class picks which
		    // command the domain builds.
		    final Command command = domain.createCommand(AddThreddsWMSGetCapabilitiesElementsCommand.class, new CommandParameter(
				ds, threddsPackage.eINSTANCE.getTDSElement_Children(),
				Arrays.asList(new net.opengis.wms.WMSCapabilitiesType[] { wmsCapabilities })));

		    // Running the command through asyncExec puts it on the UI thread after this handler
		    // returns. As a result, the model changes only once all datasets have been fetched.
		    Display.getDefault().asyncExec(new Runnable() {
				
				@Override
				public void run() {
					 domain.getCommandStack().execute(command);
				}
			});

		}
		
		

		return null;
	}
}
