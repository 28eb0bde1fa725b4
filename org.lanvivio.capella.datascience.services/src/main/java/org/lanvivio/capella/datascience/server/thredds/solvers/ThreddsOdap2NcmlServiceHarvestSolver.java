/*
 * Converts OpenDAP service endpoints into NcML capabilities for a dataset and its direct child
 * datasets. For each of these datasets that lacks an NcML capabilities child, it takes the first
 * service entry whose key contains "OPENDAP" or "ODAP". It fetches that endpoint through
 * Odap2NcmlRequestHandler, sets the endpoint as the result's location, and asks the editing domain
 * for an add-children command. It returns one command per dataset that succeeded, or a single
 * UnexecutableCommand when none did. Dataset selection uses Odap2NcmlElementMatchPredicate.
 */
package org.lanvivio.capella.datascience.server.thredds.solvers;

import com.google.common.collect.Lists;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsNcmlGetCapabilitiesElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.lanvivio.capella.datascience.services.wms.Odap2NcmlRequestHandler;

/**
 * ODAP => NCML Capabilities
 *
 */
public class ThreddsOdap2NcmlServiceHarvestSolver extends ThreddsServiceHarvestingSolver {

	Logger logger = Logger.getLogger(ThreddsOdap2NcmlServiceHarvestSolver.class);

	@Override
	protected Predicate<TDSDataset> createMatchPredicate() {
		return new Odap2NcmlElementMatchPredicate();
	}


	@Override
	public List<Command> createCommand(EditingDomain editingDomain, Object elem) {

		List<Command> commands = Lists.newArrayList();

		if (elem instanceof TDSDataset) {

			// The dataset itself and its direct child datasets
			List<TDSElement> elements = new ArrayList<>(((TDSDataset) elem).getChildren().stream()
					.filter(c -> c instanceof TDSDataset).toList());
			// Appended after the filtered children, so child datasets are processed before the
			// dataset itself.
			elements.add((TDSElement) elem);

			for (TDSElement ee : elements) {
				var dataset = (TDSDataset) ee;
			
				// Already-resolved datasets are skipped rather than ending the run, so their
				// siblings are still processed.
				if (dataset.getChildren().stream().anyMatch(c -> c instanceof TDSNcmlCapabilities)) {
					continue;
				}
				try {
					String odapAccessUrl = "";
					// Both substrings are tested because "OPENDAP" does not contain "ODAP"; the
					// first match follows the map's iteration order.
					var odapAccessUrlOpt = dataset.getServiceUrls().entrySet().stream()
							.filter(s -> s.getKey().toUpperCase().contains("OPENDAP") || s.getKey().toUpperCase().contains("ODAP"))
							.findFirst();
					if (odapAccessUrlOpt.isPresent()) {
						odapAccessUrl = odapAccessUrlOpt.get().getValue();
					}
					// An empty string means no matching service, so the dataset contributes no
					// command.
					if (!odapAccessUrl.isEmpty()) {
						logger.info("Resolving OpenDAP endpoint to NcML from url: " + odapAccessUrl);
						NetcdfType ncmlCapabilities = new Odap2NcmlRequestHandler(odapAccessUrl).getOdapCapabilitiesAsNetcdfType();
						ncmlCapabilities.setLocation(odapAccessUrl);
						commands.add(editingDomain.createCommand(AddThreddsNcmlGetCapabilitiesElementsCommand.class,
								new CommandParameter(dataset, threddsPackage.eINSTANCE.getTDSElement_Children(),
										Arrays.asList(ncmlCapabilities))));
					}
				} catch (Exception e) {
					// A failure affects only the current dataset; the loop continues with the
					// rest.
					logger.error("Failed resolving OpenDAP endpoint to NcML: " + e.getMessage(), e);
				}
			}
			// Any single successful dataset is enough to return the collected commands.
			if (!commands.isEmpty()) {
				return commands;
			}
		}

		/** Otherwise nothing can be resolved **/
		return List.of(UnexecutableCommand.INSTANCE);
	}

	@Override
	public  String getResolutionKind(){
		// Identifies this solver's kind as "odap".
		return "odap";
	}
}
