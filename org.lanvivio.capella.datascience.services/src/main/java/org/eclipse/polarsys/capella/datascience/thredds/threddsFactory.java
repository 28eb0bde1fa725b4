/*
 * Declares a creation method for each of the eight .thredds element classes; eINSTANCE is the
 * factory of threddsPackage's instance, which ThreddsUtils uses to build catalogs, datasets,
 * services and bookmark entries.
 */
package org.eclipse.polarsys.capella.datascience.thredds;

import org.eclipse.emf.ecore.EFactory;

/** Creates the objects of the .thredds model. */
public interface threddsFactory extends EFactory {
	threddsFactory eINSTANCE = (threddsFactory) threddsPackage.eINSTANCE.getEFactoryInstance();

	TDSServersRegistry createTDSServersRegistry();

	TDSServer createTDSServer();

	TDSCatalog createTDSCatalog();

	TDSCatalogRef createTDSCatalogRef();

	TDSDataset createTDSDataset();

	TDSService createTDSService();

	TDSBookmarks createTDSBookmarks();

	TDSBookmarkEntry createTDSBookmarkEntry();
}
