/*
 * Builds the wizard page that shows each NetCDF dataset as a tree node with its variables as
 * checkable children, and mirrors the checked variables into the owning wizard. The constructor
 * creates the adapter factory and the content and label providers. They are stored in static
 * fields, so each new page replaces those of the previous one. createControl reads the datasets
 * from the wizard, applies the default checks and registers a listener. That first pass and every
 * later check change regroup the checked variables by dataset and hand the map to the wizard.
 */
package org.eclipse.lanvivio.capella.datascience.thredds.wizard;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider.NetCDFItemProviderAdapterFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;

public class DatasetsSubSelectionWizardPage extends WizardPage {

	private static ComposedAdapterFactory adapterFactory;

	private static AdapterFactoryContentProvider minTreeAsListContentProvider;

	private static AdapterFactoryLabelProvider richLabelProviedr;

	private ContainerCheckedTreeViewer netcdfElementsViewer;

	private List<VariableType> defaultVariableTypeSelection;

	public DatasetsSubSelectionWizardPage(List<VariableType> variables) {
		super("Datasets sub-selection page");
		this.defaultVariableTypeSelection = variables;
		adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		adapterFactory.addAdapterFactory(new NetCDFItemProviderAdapterFactory());
		// Treats a plain collection as the list of roots and gives only datasets children, namely
		// their variables, so a variable is always a leaf.
		minTreeAsListContentProvider = new AdapterFactoryContentProvider(adapterFactory) {
			@Override public Object[] getElements(Object object) {
				if (object instanceof Collection)
					return ((Collection<?>) object).toArray();
				return super.getElements(object);
			}

			@Override public boolean hasChildren(Object object) {
				if (object instanceof NetcdfType)
					return !((NetcdfType)object).getVariable().isEmpty();
				return false;
			}

			@Override public Object[] getChildren(Object object) {
				if (object instanceof NetcdfType) {
					List<EObject> elements = new LinkedList<>();
					elements.addAll(((NetcdfType)object).getVariable());
					return elements.toArray();
				}
				return super.getChildren(object);
			}

			@Override
			public Object getParent(Object object) {
				return super.getParent(object);
			}

		};
		richLabelProviedr = new AdapterFactoryLabelProvider(adapterFactory);
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);

		netcdfElementsViewer = new ContainerCheckedTreeViewer(container);
		netcdfElementsViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		netcdfElementsViewer.setContentProvider(minTreeAsListContentProvider);
		netcdfElementsViewer.setLabelProvider(richLabelProviedr);

		setControl(container);
		// The cast requires this page to belong to a DatasetsSubSelectionWizard; the key set of
		// its map becomes the tree input, which the content provider turns into the root dataset
		// nodes.
		Map<NetcdfType, List<VariableType>> datasets = ((DatasetsSubSelectionWizard)getWizard()).getMergeParticipants();

		this.netcdfElementsViewer.setAutoExpandLevel(2);
		this.netcdfElementsViewer.setInput(datasets.keySet());
		this.netcdfElementsViewer.addCheckStateListener(new ICheckStateListener() {
			@Override public void checkStateChanged(CheckStateChangedEvent event) {
				// Every check change rebuilds the wizard's selection from all checked elements,
				// not just the one that changed.
				setSelectedMergeCandidates(Arrays.asList(netcdfElementsViewer.getCheckedElements()));
				setPageComplete(netcdfElementsViewer.getCheckedElements().length > 0);
			}
		});
		netcdfElementsViewer.expandToLevel(2);
		// The container viewer also marks each dataset node checked or grayed to match the state
		// of its variables.
		netcdfElementsViewer.setCheckedElements(this.defaultVariableTypeSelection.toArray());
		// Pushes the default selection to the wizard at once, so canFinish reflects it before the
		// user clicks anything.
		setSelectedMergeCandidates(Arrays.asList(this.netcdfElementsViewer.getCheckedElements()));
		setPageComplete(isPageComplete());
	}

	public ContainerCheckedTreeViewer getViewer() { return this.netcdfElementsViewer; }

	/**
	 * Groups checked variables by the dataset that NcmlUtils.instance.getNetCDF returns for each
	 * one, and skips dataset nodes and any other non-variable element. For example, the checked
	 * items [dataset A, temp of A, pres of B] give {A:[temp], B:[pres]}. The wizard's previous map
	 * is replaced, not merged.
	 */
	private void setSelectedMergeCandidates(List<Object> checkedElements) {
		Map<NetcdfType, List<VariableType>> mergeCandidates =  new HashMap<>();
		for (Object obj : checkedElements) {
			if (obj instanceof VariableType) {
				VariableType var = (VariableType) obj;
				NetcdfType netcdf = NcmlUtils.instance.getNetCDF(var);
				if (!mergeCandidates.containsKey(netcdf)) mergeCandidates.put(netcdf, new ArrayList<>());
				mergeCandidates.get(netcdf).add(var);
			}
		}
		((DatasetsSubSelectionWizard)getWizard()).setSelectedMergeParticipants(mergeCandidates);
	}

	@Override
	public boolean isPageComplete() {
		// Counts every checked element, dataset nodes included, whereas the wizard's canFinish
		// looks only at checked variables.
		if (this.netcdfElementsViewer.getCheckedElements().length>0) return true;
		return false;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Disposes whichever factory the static field holds at that moment.
		if (adapterFactory != null) {
			adapterFactory.dispose();
		}
	}

}
