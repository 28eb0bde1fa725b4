/*
 * Builds NcML capabilities for selected THREDDS datasets from their OPENDAP service and adds them
 * as children of each dataset through EMF commands. Datasets that already hold a
 * TDSNcmlCapabilities child are skipped, so running the command again does not add a second
 * capabilities element. Datasets without an OPENDAP URL are skipped too. All remote requests
 * finish inside the loop. The commands are then queued on the UI thread one by one, and each
 * becomes its own undoable step.
 */
package org.lanvivio.capella.datascience.services.handlers;

import com.google.common.collect.Lists;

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
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.services.wms.Odap2NcmlRequestHandler;

public class Odap2NcmlGetCapabilitiesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();

		IEditorPart activeEditorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor();
		EditingDomain domain = ((IEditingDomainProvider) activeEditorPart).getEditingDomain();

		List<TDSDataset> datasets = (List<TDSDataset>) params.get("elements");

		// Commands are gathered first, so model changes start only after every dataset's
		// capabilities have been fetched.
		List<Command> commands = Lists.newArrayList();

		for (TDSDataset ds:datasets) {
			if (ds.getChildren().stream().anyMatch(c -> c instanceof TDSNcmlCapabilities)) {
				// skip datasets already having TDSNcmlCapabilities element
				continue;
			}

			String odapAccessUrl = "";
			// The key match ignores case, e.g. "OPENDAP" and "opendap" both select the URL; if
			// several keys qualify, the map's iteration order decides which one is used.
			Optional<Map.Entry<String, String>> odapAccessUrlOpt = ds.getServiceUrls().entrySet().stream().filter(s -> s.getKey().toUpperCase().equals("OPENDAP")).findFirst();
			if (odapAccessUrlOpt.isPresent()) {
				odapAccessUrl = odapAccessUrlOpt.get().getValue();

			} else {
				// skip datasets without an OPENDAP service
				continue;
			}
			Odap2NcmlRequestHandler handler = new Odap2NcmlRequestHandler(odapAccessUrl);
			NetcdfType ncmlCapabilities = handler.getOdapCapabilitiesAsNetcdfType();
			// The stored location is always the OPENDAP URL that was queried, whatever location
			// the request handler filled in.
			ncmlCapabilities.setLocation(odapAccessUrl);

			Command command = domain.createCommand(AddThreddsNcmlGetCapabilitiesElementsCommand.class,
			 		new CommandParameter(ds, threddsPackage.eINSTANCE.getTDSElement_Children(), Arrays.asList(ncmlCapabilities)));
			commands.add(command);

		}

		commands.forEach(c -> Display.getDefault().asyncExec(new Runnable() {
			 public void run() {
					domain.getCommandStack().execute(c);
				}
			}));

		return null;
	}

}
