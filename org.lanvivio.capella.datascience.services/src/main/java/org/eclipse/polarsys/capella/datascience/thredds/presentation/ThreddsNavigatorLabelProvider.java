package org.eclipse.polarsys.capella.datascience.thredds.presentation;

import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;

/** The labels of the content of .thredds files in the Datascience Navigator, as the THREDDS editor shows them. */
public class ThreddsNavigatorLabelProvider extends AdapterFactoryLabelProvider {

	public ThreddsNavigatorLabelProvider() {
		super(threddsEditor.createAdapterFactory());
	}
}
