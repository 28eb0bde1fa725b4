/*
 * Holds the state of a one-page wizard that lets the user pick variables from a set of NetCDF
 * datasets. The constructor maps every given dataset to an empty list in mergeParticipants. The
 * page reads those keys to build its tree and writes each check change back through
 * setSelectedMergeParticipants. Callers read the result from getSelectedMergeParticipants, because
 * performFinish only returns true.
 */
package org.eclipse.lanvivio.capella.datascience.thredds.wizard;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.Wizard;
import org.lanvivio.capella.datascience.netcdf.ui.Activator;

public class DatasetsSubSelectionWizard extends Wizard {

	/** List of the dataset variables selection */
	private Map<NetcdfType, List<VariableType>> mergeParticipants;

	/**
	 * Read only in addPages, so setDefaultVariablesSelection must be called before the pages are
	 * added for the defaults to reach the page.
	 */
	private List<VariableType> defaultVariableTypeSelection = new ArrayList<>();

	/**
	 * @param variables the default variable selection to set
	 */
	public void setDefaultVariablesSelection(List<VariableType> variables) {
		this.defaultVariableTypeSelection = variables;
	}

	/**
	 * The Page in charge of the subselection operation
	 */
	private DatasetsSubSelectionWizardPage datasetSubSetSelectionWizardPage;

	/** List of resulted selection in the expected format */
	private Map<NetcdfType, List<VariableType>> selectedMergeParticipants;

	/**
	 * @return the mergeParticipants
	 */
	public Map<NetcdfType, List<VariableType>> getMergeParticipants() {
		return mergeParticipants;
	}

	/**
	 * @return the selectedMergeParticipants
	 */
	public Map<NetcdfType, List<VariableType>> getSelectedMergeParticipants() {
		return selectedMergeParticipants;
	}

	/**
	 * @param selectedMergeParticipants the selectedMergeParticipants to set
	 */
	public void setSelectedMergeParticipants(Map<NetcdfType, List<VariableType>> selectedMergeParticipants) {
		this.selectedMergeParticipants = selectedMergeParticipants;
	}

	public DatasetsSubSelectionWizard(List<NetcdfType> datasets) {
		this.mergeParticipants = new HashMap<>();
		datasets.forEach(ds -> this.mergeParticipants.put(ds, new ArrayList<>()));
		// Starts empty, so canFinish stays false until the page pushes a selection.
		this.selectedMergeParticipants = new HashMap<>();
		this.setWindowTitle("Extract Netcdf Variables To new Dataset");
		setDefaultPageImageDescriptor(Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/extract-subset-wizban.png")); //$NON-NLS-1$$ //$NON-NLS-2$
		setNeedsProgressMonitor(false);
	}

	/**
	 * True as soon as one dataset in the current selection has at least one variable; an empty
	 * map, or one whose lists are all empty, gives false.
	 */
	public boolean canFinish() {
		for (NetcdfType netcdfType : this.selectedMergeParticipants.keySet()) {
			if (!this.selectedMergeParticipants.get(netcdfType).isEmpty())
				return true;
		}
		return false;
	}

	@Override
	public void addPages() {
		super.addPages();
		// The page is built with whatever default list is set at this moment; a later call to
		// setDefaultVariablesSelection does not reach an already created page.
		this.datasetSubSetSelectionWizardPage = new DatasetsSubSelectionWizardPage(defaultVariableTypeSelection);
		this.addPage(this.datasetSubSetSelectionWizardPage);
	}

	@Override
	public boolean performFinish() {
		return true;
	}

}
