package org.lanvivio.capella.datascience.server.thredds.solvers;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;

/**
 * Symbolic name: org.lanvivio.capella.datascience.server.thredds
 *
 *
 * A base class for the solvers to manage updating a Thredd dataset
 *
 *
 */
public abstract class ThreddsServiceHarvestingSolver {

	private Predicate<TDSDataset> matchPredicate;

	/** editing domain */
	private EditingDomain editingDomain;

	/**
	 * Runs createMatchPredicate from the constructor, so an override runs before subclass fields
	 * are set and must not depend on them.
	 */
	public ThreddsServiceHarvestingSolver() {
		this.matchPredicate = createMatchPredicate();
	}

	public ThreddsServiceHarvestingSolver(Predicate<TDSDataset> matchPredicate) {
		// A null predicate falls back to the default from createMatchPredicate.
		this.matchPredicate = (matchPredicate != null) ? matchPredicate : createMatchPredicate();
	}

	/**
	 * Must be called before resolveCommand, otherwise createCommand receives a null editing
	 * domain.
	 */
	public void init(EditingDomain editingDomain) {
		this.editingDomain = editingDomain;
		// Ensure matching predicate is initialized if it wasn't provided at construction
		if (this.matchPredicate == null) {
			this.matchPredicate = createMatchPredicate();
		}
	}

	/**
	 * Creates the default dataset match predicate.
	 *
	 * Subclasses can override this method to provide their own predicate.
	 *
	 * @return a dataset match predicate
	 */
	protected Predicate<TDSDataset> createMatchPredicate() {
		return new NcmlElementMatchPredicate();
	}

	/**
	 * Update the dataset match predicate.
	 *
	 * @param matchPredicate the new dataset match predicate
	 */
	public void setMatchPredicate(Predicate<TDSDataset> matchPredicate) {
		this.matchPredicate = matchPredicate;
	}

	/**
	 * Retrieves the dataset match predicate.
	 *
	 * @return the dataset match predicate
	 */
	public Predicate<TDSDataset> getMatchPredicate() {
		return matchPredicate;
	}

	public abstract String getResolutionKind();

	/**
	 * @param requestedResolutions a list of requested resolution kinds
	 * @return true if this solver matches any of the requested kinds if not empty.
	 */
	public boolean matchesResolutionKind(List<String> requestedResolutions) {
		// A null or empty request list accepts every kind. Otherwise the kind must be present
		// exactly, e.g. ["wms"] accepts a solver whose kind is "wms".
		if (requestedResolutions != null && !requestedResolutions.isEmpty()
				&& !requestedResolutions.contains(getResolutionKind())) {
			return false;
		}
		return true;
	}

	/**
	 * Recreates the default predicate if setMatchPredicate(null) cleared it. Anything other than a
	 * TDSDataset, including null, is never a candidate.
	 */
	public boolean isCandidate(Object ds) {

		// Ensure matching predicate is initialized if it wasn't provided at construction
		if (this.matchPredicate == null) {
			this.matchPredicate = createMatchPredicate();
		}

		return (ds instanceof TDSDataset) ? matchPredicate.test((TDSDataset) ds) : false;
	}

	/**
	 * Retrieves the {@link Command}s for a given dataset, or an unexecutable
	 * command if the dataset is not a candidate.
	 *
	 * @param ds a dataset for which commands shall be retrieved
	 * @return the commands resolving the dataset
	 */
	public List<Command> resolveCommand(TDSDataset ds) {

		if (isCandidate(ds)) {
			return createCommand(editingDomain, ds);
		}

		// Non-candidates get a one-element list holding the shared unexecutable command, never an
		// empty list.
		return List.of(UnexecutableCommand.INSTANCE);
	}

	/**
	 * This method creates the {@link Command}s required to resolve the data of the
	 * given TDS element. The candidates check must still be done by the caller.
	 *
	 * @param editingDomain the editing domain used to create the commands
	 * @param ds the element to resolve
	 * @return the created commands
	 */
	public abstract List<Command> createCommand(EditingDomain editingDomain, Object ds);

}
