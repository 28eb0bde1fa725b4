/*
 * Solver of kind "wms" that takes a dataset's WMS service URL, fetches the WMS capabilities
 * document, and wraps it in an AddThreddsWMSGetCapabilitiesElementsCommand targeting the dataset's
 * children feature. Candidacy comes from WmsElementMatchPredicate through the base class's
 * createMatchPredicate hook. Any failure, including one thrown while fetching, yields a single
 * UnexecutableCommand.
 */
package org.lanvivio.capella.datascience.server.thredds.solvers;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.opengis.wms.WMSCapabilitiesType;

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
public class ThreddsWmsFeatureInfoServiceHarvestSolver extends ThreddsServiceHarvestingSolver {

	/**
	 * (non-Javadoc)
	 *
	 * @see org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsServiceHarvestingSolver
	 *      #createMatchPredicate()
	 **/
	@Override
	protected Predicate<TDSDataset> createMatchPredicate() {
		// The base class constructors call this when no predicate is supplied, so this solver
		// accepts any dataset whose service keys contain "wms" in any case.
		return new WmsElementMatchPredicate();
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsServiceHarvestingSolver#createCommand(org.eclipse.emf.edit.domain.EditingDomain,
	 *      java.lang.Object)
	 **/
	@Override
	public List<Command> createCommand(EditingDomain editingDomain, Object ds) {

		if (ds instanceof TDSDataset) {

			try {
				// Only the keys "WMS" and "wms" are looked up. A key such as "Wms" passes the
				// predicate, yet leaves no URL here, so the result is unexecutable. A null service
				// map throws and is absorbed by the catch.
				String serviceAccessUrl = ((TDSDataset) ds).getServiceUrls().get("WMS");
				if (serviceAccessUrl == null) {
					serviceAccessUrl = ((TDSDataset) ds).getServiceUrls().get("wms");
				}
				if (serviceAccessUrl != null) {
					WMSRequestHandler wmsRequestHandler = new WMSRequestHandler(serviceAccessUrl);
					WMSCapabilitiesType wmsCapabilities = wmsRequestHandler.getCapabilitiesAsWMSCapabilitiesType();
					// The capabilities object is passed as a one-element collection, which becomes
					// the value added under TDSElement children.
					return List.of(editingDomain.createCommand(AddThreddsWMSGetCapabilitiesElementsCommand.class,
							new CommandParameter(ds, threddsPackage.eINSTANCE.getTDSElement_Children(),
									Arrays.asList(wmsCapabilities))));
				}
			} catch (Exception e) {
				// ignored if not able to load WMS Capabilités
			}
		}
		// Reached for non-datasets, a missing URL, or a caught exception; callers see the same
		// marker that resolveCommand returns for non-candidates.
		return List.of(UnexecutableCommand.INSTANCE);
	}

	@Override
	public String getResolutionKind() {
		// Same kind as ThreddsWmsServiceHarvestSolver, so a request for "wms" matches both
		// solvers.
		return "wms";
	}
}
