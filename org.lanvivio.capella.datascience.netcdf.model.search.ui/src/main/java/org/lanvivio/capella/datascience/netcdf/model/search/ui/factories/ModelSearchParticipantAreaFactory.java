/*
 * Creates the participant search area that the EMF search page embeds, offering the THREDDS,
 * services and NetCDF metaclasses as choices. Both entry points build the area with no SWT style
 * bits.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.ui.factories;

import org.eclipse.emf.search.ui.areas.IModelSearchArea;
import org.eclipse.emf.search.ui.areas.IModelSearchAreaFactory;
import org.eclipse.emf.search.ui.pages.AbstractModelSearchPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.lanvivio.capella.datascience.netcdf.model.search.ui.areas.ModelSearchParticipantArea;

public class ModelSearchParticipantAreaFactory implements IModelSearchAreaFactory {

	public IModelSearchArea createArea(Composite parent, AbstractModelSearchPage searchPage) {
		return new ModelSearchParticipantArea(parent, searchPage, SWT.NONE);
	}

	public IModelSearchArea createArea(Composite parent, AbstractModelSearchPage searchPage, String nsURI) {
		return new ModelSearchParticipantArea(parent, searchPage, SWT.NONE, nsURI);
	}

}
