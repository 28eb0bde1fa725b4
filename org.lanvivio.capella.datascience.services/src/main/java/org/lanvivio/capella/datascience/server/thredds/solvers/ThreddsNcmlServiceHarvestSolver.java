/*
 * Resolves NcML capabilities for a single TDS dataset and returns the EMF command that attaches
 * them as a child. createCommand builds an ordered list of candidate URLs from the dataset's
 * service map and its own URL. It fetches each candidate with NcmlRequestHandler until one yields
 * a NetcdfType, stamps that object with a location, and wraps it in an
 * AddThreddsNcmlGetCapabilitiesElementsCommand. Every path that produces no executable command
 * returns a single UnexecutableCommand instead. Dataset selection uses NcmlElementMatchPredicate,
 * and the resolution kind is "ncml".
 */
package org.lanvivio.capella.datascience.server.thredds.solvers;

import com.google.common.collect.Lists;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsNcmlGetCapabilitiesElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.lanvivio.capella.datascience.services.wms.NcmlRequestHandler;

public class ThreddsNcmlServiceHarvestSolver extends ThreddsServiceHarvestingSolver {
	
	Logger logger = Logger.getLogger(ThreddsNcmlServiceHarvestSolver.class);
	
	@Override
	protected Predicate<TDSDataset> createMatchPredicate() {
		return new NcmlElementMatchPredicate();
	}

	@Override
	public List<Command> createCommand(EditingDomain editingDomain, Object ds) {
		List<Command> commands = Lists.newArrayList();
		if (ds instanceof TDSDataset) {
			var dataset = (TDSDataset) ds;
			// A dataset that already holds an NcML capabilities child gets no second one; the
			// unexecutable result signals there is nothing to add.
			if (dataset.getChildren().stream().anyMatch(c -> c instanceof TDSNcmlCapabilities)) {
				return List.of(UnexecutableCommand.INSTANCE);
			}
			try {
				// Build list of candidate NCML access URLs (be permissive)
				List<String> candidates = Lists.newArrayList();
				// Candidate order is: exact keys "NCML", "NcML", "ncml"; any value containing
				// ".ncml" or ".xml"; the dataset URL if it contains either; HTTPServer or FILE
				// entries; then the dataset URL unconditionally. For example, services {"OpenDAP":
				// ".../dodsC/a.nc", "HTTPServer": ".../fileServer/a.nc"} and URL "a.nc" give
				// [".../fileServer/a.nc", "a.nc"].
				Map<String,String> servicesMap = dataset.getServiceUrls();
				if (servicesMap != null) {
					// Prefer keys named 'NCML' or similar
					if (servicesMap.containsKey("NCML")) candidates.add(servicesMap.get("NCML"));
					if (servicesMap.containsKey("NcML")) candidates.add(servicesMap.get("NcML"));
					if (servicesMap.containsKey("ncml")) candidates.add(servicesMap.get("ncml"));
					// Then inspect values for endings or substrings like .ncml or .xml
					for (var e : servicesMap.entrySet()) {
						if (e.getValue() == null) continue;
						String lower = e.getValue().toLowerCase(java.util.Locale.ROOT);
						// The contains tests cover the endsWith tests, so a value matches wherever
						// the extension appears, for instance "x.xml?y=1".
						if (lower.endsWith(".ncml") || lower.endsWith(".xml") || lower.contains(".ncml") || lower.contains(".xml")) {
							// Later passes skip values already listed, so a URL found by several
							// rules is tried once, at its earliest position.
							if (!candidates.contains(e.getValue())) candidates.add(e.getValue());
						}
					}
				}
				// Also consider dataset url itself
				if (dataset.getUrl() != null && !dataset.getUrl().trim().isEmpty()) {
					String lower = dataset.getUrl().toLowerCase(java.util.Locale.ROOT);
					if (lower.endsWith(".ncml") || lower.endsWith(".xml") || lower.contains(".ncml") || lower.contains(".xml")) {
						if (!candidates.contains(dataset.getUrl())) candidates.add(dataset.getUrl());
					}
				}
				// Add HTTPServer/file links (server-hosted file) as lower-priority candidates
				if (servicesMap != null) {
					for (var e : servicesMap.entrySet()) {
						// Keys are upper-cased first, so "HTTPServer" and "httpserver" both match
						// "HTTPSERVER".
						String key = e.getKey().toUpperCase(java.util.Locale.ROOT);
						if ((key.contains("HTTPSERVER") || key.contains("FILE")) && e.getValue() != null) {
							if (!candidates.contains(e.getValue())) candidates.add(e.getValue());
						}
					}
				}
				// Fallback: the dataset url itself
				if (dataset.getUrl() != null && !dataset.getUrl().trim().isEmpty() && !candidates.contains(dataset.getUrl())) {
					candidates.add(dataset.getUrl());
				}

				// Try each candidate until one yields a NetcdfType capabilities object
				ThreddsSolverLogUtil.log("NcML Solver evaluating dataset: " + dataset.getName() + " (candidates: " + candidates.size() + ")");
				for (String serviceAccessUrl : candidates) {
					// Skips blank entries, including a null value that an exact-key lookup above
					// may have added.
					if (serviceAccessUrl == null || serviceAccessUrl.trim().isEmpty()) continue;
					logger.info("Resolving Ncml from url : " + serviceAccessUrl);
					ThreddsSolverLogUtil.log("NcML Solver attempting to fetch capabilities from: " + serviceAccessUrl);
					// A null result or a failed fetch moves on to the next candidate.
					NetcdfType ncmlCapabilities;
					try {
						ncmlCapabilities = new NcmlRequestHandler(serviceAccessUrl).getCapabilitiesAsNetcdfType();
					} catch (Exception fetchError) {
						logger.warn("Failed to fetch NcML from url : " + serviceAccessUrl + " : " + fetchError.getMessage(), fetchError);
						ThreddsSolverLogUtil.log("NcML Solver could not fetch capabilities from: " + serviceAccessUrl + " (" + fetchError.getMessage() + ")");
						continue;
					}
					// A null capabilities result falls through to the next candidate, just like a
					// thrown fetch error.
					if (ncmlCapabilities != null) {
						// Prefer the OpenDAP service url as location
						String odadServiceTag = "OpenDAP";
						// The location lookups are exact-case: "OpenDAP" wins over "OPENDAP", and
						// a key such as "opendap" is not seen, so the fetched URL is used instead.
						if (servicesMap != null && servicesMap.containsKey(odadServiceTag)) {
							ncmlCapabilities.setLocation(servicesMap.get(odadServiceTag));
						} else if (servicesMap != null && servicesMap.containsKey("OPENDAP")) {
							ncmlCapabilities.setLocation(servicesMap.get("OPENDAP"));
						} else {
							// fallback to the serviceAccessUrl
							ncmlCapabilities.setLocation(serviceAccessUrl);
						}
						ThreddsSolverLogUtil.log("NcML Solver successfully fetched NetcdfType from: " + serviceAccessUrl + " (location=" + ncmlCapabilities.getLocation() + ")");
						// The editing domain may return null or a command that cannot execute; in
						// that case the command is built directly with the same owner, children
						// feature and single-element list.
						Object o = editingDomain.createCommand(AddThreddsNcmlGetCapabilitiesElementsCommand.class,
								new CommandParameter(ds, threddsPackage.eINSTANCE.getTDSElement_Children(),
										Arrays.asList(ncmlCapabilities)));
						if ((o == null) || (!((Command)o).canExecute()))
							o = new AddThreddsNcmlGetCapabilitiesElementsCommand(editingDomain,
									ds,
									threddsPackage.eINSTANCE.getTDSElement_Children(),
									Arrays.asList(ncmlCapabilities
									));
						// Only an executable command is returned, and returning here stops the
						// loop, so the list holds at most one command; a non-executable command
						// moves on to the next candidate.
						if ((o != null) && (((Command)o).canExecute())) {
							ThreddsSolverLogUtil.log("NcML Solver generated AddThreddsNcmlGetCapabilitiesElementsCommand for dataset: " + dataset.getName());
							commands.add((Command) o);
							return commands;
						}
					}
				}
			} catch (Exception e) {
				// Only errors outside the per-candidate fetch land here, for example while
				// building the candidate list, and they end all remaining attempts.
				logger.error("Failed to resolve NcML from service: " + e.getMessage(), e);
				ThreddsSolverLogUtil.error("NcML Solver failed to resolve NcML from service: " + e.getMessage(), e);
			}
		}
		// Reached when the input is not a TDSDataset, no candidate produced a command, or an
		// error ended the attempts.
		return List.of(UnexecutableCommand.INSTANCE);
	}

	/**
	 * Return the resolution kind for this module
	 */
	@Override
	public  String getResolutionKind(){
		// Identifies this solver's kind as "ncml".
		return "ncml";
	}
}
