/*
 * Builds the EMF commands that expand or harvest a THREDDS model element. resolveCommand first
 * asks the editing domain for a base command picked by the element's type. It then runs each
 * compatible harvest solver and keeps the commands of those that produce at least one executable
 * command. Solvers come from OSGi service registrations, or from a fixed built-in set when none
 * are found, and are sorted so observation solvers run first. Once an observation solver has
 * contributed commands, the NcML solver is skipped for that element.
 */
package org.lanvivio.capella.datascience.thredds.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSService;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsCatalogElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsCatalogRefsSubElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsDatasetsSubElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsServiceElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.impl.threddsPackageImpl;
import org.osgi.framework.ServiceReference;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsNcmlServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsOdap2NcmlServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsServiceHarvestingSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsSolverLogUtil;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsWmsFeatureInfoServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsWmsServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.AbstractThreddsObservationHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsBufrServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsBuoyServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsMetarServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsSynopticServiceHarvestSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.observation.ThreddsUpperAirServiceHarvestSolver;
import org.lanvivio.capella.datascience.services.Activator;

public class ThreddsCommandUtils {
	static Logger logger = Logger.getLogger(ThreddsCommandUtils.class);

	static ThreddsCommandUtils instance = new ThreddsCommandUtils();

	/**
	 * Resolve the associated commands for the object.
	 *
	 */
	public static List<Command> resolveCommand(Object object) {
		// Delegates with an empty list of requested resolution kinds; how an empty list is treated
		// is left to each solver's matchesResolutionKind.
		return ThreddsCommandUtils.resolveCommand(object, Lists.newArrayList());
	}

	public static List<Command> resolveCommand(Object object, List<String> requestedSolvers) {
		// The domain is looked up from the object itself and may be null, in which case the
		// three-argument overload yields an empty list.
		var domain = AdapterFactoryEditingDomain.getEditingDomainFor(object);
		return resolveCommand(domain, object, requestedSolvers);
	}

	/**
	 * Resolve the associated commands for the object.
	 *
	 */
	public static List<Command> resolveCommand(EditingDomain domain, Object object, List<String> requestedResolutions) {
		// Without a domain nothing is created, no solvers are loaded and nothing is logged.
		if (domain == null) {
			return Collections.emptyList();
		}

		// Defaults used when the object is none of the four TDS types: an UnexecutableCommand
		// class and no feature, so the parameter carries only the owner. In the chain below the
		// first matching instanceof branch wins.
		Class<? extends Command> clazz = UnexecutableCommand.class;
		EStructuralFeature eStructuralFeature = null;
		if (object instanceof TDSCatalogRef) {
			clazz = AddThreddsCatalogRefsSubElementsCommand.class;
			eStructuralFeature = threddsPackageImpl.eINSTANCE.getTDSElement_Children();
		} else if (object instanceof TDSDataset) {
			clazz = AddThreddsDatasetsSubElementsCommand.class;
			eStructuralFeature = threddsPackageImpl.eINSTANCE.getTDSElement_Children();
		} else if (object instanceof TDSService) {
			clazz = AddThreddsServiceElementsCommand.class;
			eStructuralFeature = threddsPackageImpl.eINSTANCE.getTDSElement_Children();
		} else if (object instanceof TDSCatalog) {
			clazz = AddThreddsCatalogElementsCommand.class;
			eStructuralFeature = threddsPackageImpl.eINSTANCE.getTDSCatalog_Elements();
		}

		List<Command> ccmd = Lists.newArrayList();
		// The feature-based parameter passes an empty collection as the value. A null result from
		// createCommand is dropped, so the list may hold only solver commands.
		var baseCommand = domain.createCommand(clazz,
				eStructuralFeature != null ? (new CommandParameter(object, eStructuralFeature, Collections.EMPTY_LIST))
						: new CommandParameter(object));
		if (baseCommand != null) {
			ccmd.add(baseCommand);
		}
		ThreddsSolverLogUtil.logResolutionStart(object, requestedResolutions);
		// Set once any observation solver has added commands. It stays set for the rest of the
		// loop and gates the NcML solver.
		boolean ncmlAlreadyResolved = false;
		for (ThreddsServiceHarvestingSolver solver : getCompatibleRegistredHarvestSolvers(object)) {
			// Each solver is initialized with this domain before its resolution kind is matched or
			// its commands are created.
			solver.init(domain);
			String solverName = solver.getClass().getSimpleName();
			String kind = solver.getResolutionKind();
			ThreddsSolverLogUtil.logSolverEvaluation(solverName, kind, object);
			if (!solver.matchesResolutionKind(requestedResolutions)) {
				ThreddsSolverLogUtil.logSolverMatch(solverName, kind, object, false,
						"resolution kind '" + kind + "' does not match requested: " + requestedResolutions);
				continue;
			}
			// Observation solvers handle specific datasets (BUFR, SYNOP, etc.).
			// The generic NcML solver would also match these datasets,
			// so we skip it if an observation solver already produced commands for this
			// dataset.
			if (ncmlAlreadyResolved && solver instanceof ThreddsNcmlServiceHarvestSolver) {
				ThreddsSolverLogUtil.logSolverMatch(solverName, kind, object, false,
						"generic NcML solver skipped because specialized observation solver already handled dataset");
				continue;
			}
			List<Command> resolutionCommand = solver.createCommand(domain, object);
			// True when the list holds at least one executable command. The whole list is then
			// added, non-executable entries included. For example, [unexecutable, executable] adds
			// both and logs "generated 2 command(s)".
			boolean hasExecutableCommand = resolutionCommand != null && !resolutionCommand.isEmpty()
					&& resolutionCommand.stream().anyMatch(c -> c.canExecute());
			if (hasExecutableCommand) {
				// Only the first executable command is passed to the creation log.
				var firstCmd = resolutionCommand.stream().filter(c -> c.canExecute()).findFirst().orElse(null);
				ThreddsSolverLogUtil.logCommandCreated(solverName, firstCmd, object);
				ThreddsSolverLogUtil.logSolverMatch(solverName, kind, object, true,
						"generated " + resolutionCommand.size() + " command(s)");
				ccmd.addAll(resolutionCommand);
				// Track if an observation solver produced commands, so the generic NcML
				// harvester will be skipped
				if (solver instanceof AbstractThreddsObservationHarvestSolver) {
					ncmlAlreadyResolved = true;
				}
			} else {
				ThreddsSolverLogUtil.logSolverMatch(solverName, kind, object, false,
						"command creation returned empty or unexecutable command");
			}
		}
		return ccmd;
	}

	/**
	 * If not provided by the bundles, load the classic implementation.
	 *
	 */
	public static List<ThreddsServiceHarvestingSolver> getCompatibleRegistredHarvestSolvers(Object object) {
		// May be null when the object is not in an editing domain; the solvers are then
		// initialized with null.
		EditingDomain editingDomain = AdapterFactoryEditingDomain.getEditingDomainFor(object);
		List<ThreddsServiceHarvestingSolver> list = new ArrayList<>();

		// The bundle context is null when the bundle is not started, and discovery is skipped.
		if (Activator.getContext() != null) {
			try {
				// A null filter asks for every registered solver service.
				Collection<ServiceReference<ThreddsServiceHarvestingSolver>> refs = Activator.getContext()
						.getServiceReferences(ThreddsServiceHarvestingSolver.class, null);
				if (refs != null && !refs.isEmpty()) {
					for (ServiceReference<ThreddsServiceHarvestingSolver> r : refs) {
						ThreddsServiceHarvestingSolver s = Activator.getContext().getService(r);
						if (s != null) {
							list.add(s);
						}
					}
				}
			} catch (Exception e) {
				// A failure is only logged. Solvers added before it are kept, and the built-in set
				// is used only if none were added.
				logger.error(e.getMessage());
			}
		}

		// Load the base solvers (Metar, etc.) if OSGi discovery provided none.
		if (list.isEmpty()) {
			// Built-in fallback order, which the sort below reorders only by moving observation
			// solvers ahead of the others.
			list.add(new ThreddsMetarServiceHarvestSolver());
			list.add(new ThreddsBuoyServiceHarvestSolver());
			list.add(new ThreddsSynopticServiceHarvestSolver());
			list.add(new ThreddsUpperAirServiceHarvestSolver());
			list.add(new ThreddsBufrServiceHarvestSolver());
			list.add(new ThreddsNcmlServiceHarvestSolver());
			list.add(new ThreddsWmsServiceHarvestSolver());
			list.add(new ThreddsOdap2NcmlServiceHarvestSolver());
			list.add(new ThreddsWmsFeatureInfoServiceHarvestSolver());
		}

		// Ensure specialized observation solvers are tested BEFORE the generic NcML
		// solver.
		// The generic NcML solver matches virtually any dataset, so we
		// must prioritize
		// specialized observation solvers (METAR, Buoy, BUFR, Upper Air, etc.) first.
		// Once an observation solver produced commands, resolveCommand() skips the
		// generic NcML solver.
		list.sort((s1, s2) -> {
			boolean obs1 = s1 instanceof AbstractThreddsObservationHarvestSolver;
			boolean obs2 = s2 instanceof AbstractThreddsObservationHarvestSolver;
			// Equal rank for two solvers of the same group. List.sort is stable, so the order
			// inside each group is kept: [Ncml, Metar, Wms] becomes [Metar, Ncml, Wms].
			if (obs1 == obs2) {
				return 0;
			}
			return obs1 ? -1 : 1;
		});

		list.forEach(s -> s.init(editingDomain));
		// Only solvers that report the object as a candidate are returned, in sorted order, as an
		// unmodifiable list.
		return list.stream().filter(e -> e.isCandidate(object)).toList();
	}
}
