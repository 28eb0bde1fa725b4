/*
 * For each selected THREDDS dataset, fetches NcML capabilities from the dataset's NCML service
 * URL. It then points their location at the dataset's OPENDAP URL when one exists and adds them as
 * children of the dataset through an EMF command. The editing domain comes from the active editor,
 * which must be an IEditingDomainProvider. Each command goes to the UI thread through asyncExec,
 * so execute returns before any model change and every dataset's addition is a separate
 * command-stack entry.
 */
package org.lanvivio.capella.datascience.services.handlers;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsNcmlGetCapabilitiesElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.services.wms.NcmlRequestHandler;

public class NcmlGetCapabilitiesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();

		IEditorPart activeEditorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor();
		EditingDomain domain = ((IEditingDomainProvider) activeEditorPart).getEditingDomain();

		List<TDSDataset> datasets = (List<TDSDataset>) params.get("elements");

		for (TDSDataset ds:datasets) {
			// The "NCML" key is looked up with exact case, unlike the OPENDAP search below.
			String serviceAccessUrl = ds.getServiceUrls().get("NCML");
			NcmlRequestHandler handler = new NcmlRequestHandler(serviceAccessUrl);
			NetcdfType ncmlCapabilities = handler.getCapabilitiesAsNetcdfType();
			String odapAccessUrl="";

			// The OPENDAP key is matched ignoring case, so "OpenDAP" or "opendap" both qualify;
			// when nothing matches, the capabilities keep whatever location the request handler
			// gave them.
			Optional<Map.Entry<String, String>> odapAccessUrlOpt = ds.getServiceUrls().entrySet().stream().filter(s -> s.getKey().toUpperCase().equals("OPENDAP")).findFirst();
			if (odapAccessUrlOpt.isPresent()) {
				odapAccessUrl = odapAccessUrlOpt.get().getValue();
				ncmlCapabilities.setLocation(odapAccessUrl);

			}

			Command command = domain.createCommand(AddThreddsNcmlGetCapabilitiesElementsCommand.class,
			 		new CommandParameter(ds, threddsPackage.eINSTANCE.getTDSElement_Children(), Arrays.asList(ncmlCapabilities)));

			Display.getDefault().asyncExec(new Runnable() {
				 public void run() {
						domain.getCommandStack().execute(command);
					}
				});
		}

		return null;
	}

}
