/*
 * Solver of kind "wms" that resolves a dataset's WMS service URL into the capabilities document
 * and returns a command adding it under the dataset's children. It also logs each step to its own
 * Log4j logger and to ThreddsSolverLogUtil. It returns the command only if the fetched
 * capabilities are non-null and the command exists and can execute; every other outcome, including
 * exceptions, ends in a single UnexecutableCommand.
 */
package org.lanvivio.capella.datascience.server.thredds.solvers;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.opengis.wms.WMSCapabilitiesType;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsWMSGetCapabilitiesElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.lanvivio.capella.datascience.services.wms.WMSRequestHandler;

/**
 * Symbolic name: org.lanvivio.capella.datascience.server.thredds
 *
 *
 * {@link ThreddsServiceHarvestingSolver} that updates a dataset with
 * - Datasets supporting WMS service access
 *
 *
 */
public class ThreddsWmsServiceHarvestSolver extends ThreddsServiceHarvestingSolver {

	/**
	 * A class-scoped logger, separate from the "THREDDS-SOLVER" logger in ThreddsSolverLogUtil, so
	 * failures are recorded under both names.
	 */
	private static final Logger logger = Logger.getLogger(ThreddsWmsServiceHarvestSolver.class);

	/**
	 * (non-Javadoc)
	 *
	 * @see org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsServiceHarvestingSolver
	 *      #createMatchPredicate()
	 **/
	@Override
	protected Predicate<TDSDataset> createMatchPredicate() {
		// The base constructors use this when no predicate is given, so candidates are datasets
		// whose service keys contain "wms" in any case.
		return new WmsElementMatchPredicate();
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsServiceHarvestingSolver#createCommand(org.eclipse.emf.edit.domain.EditingDomain,
	 *      java.lang.Object)
	 **/
	@Override
	public java.util.List<Command> createCommand(EditingDomain editingDomain, Object ds) {

		if (ds instanceof TDSDataset dataset) {

			try {
				// Only "WMS" and "wms" are tried; a key such as "Wms" matches the predicate but
				// finds no URL here and ends unexecutable.
				String serviceAccessUrl = dataset.getServiceUrls().get("WMS");
				if (serviceAccessUrl == null) {
					serviceAccessUrl = dataset.getServiceUrls().get("wms");
				}
				if (serviceAccessUrl != null) {
					// The URL is logged before the network fetch, so a hang or failure can be tied
					// to the URL being contacted.
					logger.info("Resolving WMS GetCapabilities from url: " + serviceAccessUrl);
					ThreddsSolverLogUtil.log("WMS Solver evaluating dataset: " + dataset.getName() + " (URL: "
							+ serviceAccessUrl + ")");

					WMSRequestHandler wmsRequestHandler = new WMSRequestHandler(serviceAccessUrl);
					WMSCapabilitiesType wmsCapabilities = wmsRequestHandler.getCapabilitiesAsWMSCapabilitiesType();

					// A null capabilities result skips command creation and falls through to the
					// unexecutable result.
					if (wmsCapabilities != null) {
						ThreddsSolverLogUtil
								.log("WMS Solver successfully fetched WMSCapabilitiesType from: " + serviceAccessUrl);
						Command cmd = editingDomain.createCommand(AddThreddsWMSGetCapabilitiesElementsCommand.class,
								new CommandParameter(ds, threddsPackage.eINSTANCE.getTDSElement_Children(),
										Arrays.asList(wmsCapabilities)));

						// A command that is null or cannot execute is dropped rather than
						// returned, so callers see only UnexecutableCommand.INSTANCE as the
						// failure marker.
						if (cmd != null && cmd.canExecute()) {
							ThreddsSolverLogUtil
									.log("WMS Solver generated AddThreddsWMSGetCapabilitiesElementsCommand for dataset: "
											+ dataset.getName());
							return java.util.List.of(cmd);
						}
					}
				}
			} catch (Exception e) {
				// The exception is logged through both channels and then swallowed, so one
				// unreachable WMS server does not stop resolution of other datasets.
				logger.error("Failed resolving WMS capabilities: " + e.getMessage(), e);
				ThreddsSolverLogUtil.error("WMS Solver failed resolving WMS capabilities: " + e.getMessage(), e);
			}
		}
		return java.util.List.of(UnexecutableCommand.INSTANCE);
	}

	@Override
	public String getResolutionKind() {
		// Shares the kind "wms" with ThreddsWmsFeatureInfoServiceHarvestSolver, so a request for
		// "wms" selects both solvers.
		return "wms";
	}
}
