/*
 * Refreshes a dataset's children from a fresh read of its catalog. The dataset is found again by
 * its stored id, and its nested datasets become new children. Current children that are neither
 * datasets nor catalog references are kept, in front of the new ones.
 */
package org.eclipse.polarsys.capella.datascience.thredds.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;

import thredds.client.catalog.Dataset;

/**
 * Reads a dataset again from its catalog: its nested datasets become its children; the
 * capabilities already read for it stay.
 */
public class AddThreddsDatasetsSubElementsCommand extends AbstractThreddsElementsCommand {

	public AddThreddsDatasetsSubElementsCommand(EditingDomain domain, Object owner, EStructuralFeature feature, Collection<?> values) {
		super("Refresh dataset", domain, owner, feature, values);
	}

	@Override
	protected boolean prepare() {
		// Without a stored id the dataset cannot be found in the catalog again, so the command is
		// not executable.
		return owner instanceof TDSDataset && ((TDSDataset) owner).getTdsElementId() != null && super.prepare();
	}

	@Override
	protected List<? extends EObject> newContent(List<Object> current) {
		TDSDataset dataset = (TDSDataset) owner;
		Dataset read = ThreddsUtils.readCatalog(ThreddsUtils.getCatalogUrl(dataset)).findDatasetByID(dataset.getTdsElementId());
		if (read == null) {
			throw new IllegalStateException("dataset " + dataset.getTdsElementId() + " is no longer in its catalog");
		}
		dataset.setTdsDataset(read);
		List<EObject> content = new ArrayList<>();
		// Example: current [NcML capabilities, old dataset A, catalog ref R] with a read dataset
		// nesting A and B becomes [NcML capabilities, object made for A, object made for B].
		current.stream().filter(c -> !(c instanceof TDSDataset || c instanceof TDSCatalogRef)).forEach(c -> content.add((EObject) c));
		read.getDatasets().forEach(d -> content.add(ThreddsUtils.createTDSObject(d)));
		return content;
	}
}
