/*
 * Sets up the initial workbench layout of an Eclipse perspective for the data-science tools. The
 * layout passed to createInitialLayout is stored in a field, and the private helpers then add view
 * folders, action sets, new-wizard shortcuts, perspective shortcuts and show-view shortcuts to it.
 * The folders are placed relative to the editor area or to folders created earlier, so the folder
 * calls must stay in order.
 */
package org.lanvivio.capella.datascience.netcdf.ui.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class DatascienceMainPerspective implements IPerspectiveFactory {

	// Reference to the factory
	private IPageLayout factory;

	/**
	 * Eclipse calls this once when the perspective's layout is first built; the field has to be
	 * assigned before any helper runs, because each helper reads it.
	 */
	public void createInitialLayout(IPageLayout layout) {
		this.factory = layout;
		this.addViews();
		this.addActionSets();
		this.addNewWizardShortcuts();
		this.addPerspectiveShortcuts();
		this.addViewShortcuts();
	}

	private void addViews() {

		// The editor area is split so that the folder gets the left quarter of the width and the
		// editor keeps the remaining three quarters.
		IFolderLayout topLeft = factory.createFolder("topLeft", IPageLayout.LEFT, (float)0.25, factory.getEditorArea()); //$NON-NLS-1$
		topLeft.addView("org.lanvivio.capella.datascience.common.navigator"); 
		topLeft.addView("org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView"); 
		topLeft.addView("org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView");
		topLeft.addView("org.eclipse.aws.dploy.ui.s3.views.S3View");
		
		// Refers to "topLeft" by id, so it must come after that folder is created; it takes the
		// lower half of that column.
		IFolderLayout bottomLeft = factory.createFolder("bottomLeft", IPageLayout.BOTTOM, (float) 0.50, "topLeft");
		bottomLeft.addView(IPageLayout.ID_OUTLINE); 
		bottomLeft.addView(IPageLayout.ID_PROBLEM_VIEW); 
		
		// The editor area keeps its top 75% and this folder takes the bottom quarter beneath it.
		IFolderLayout bottomSideLeft = factory.createFolder("bottomSideLeft", IPageLayout.BOTTOM, (float) 0.75, factory.getEditorArea());
		bottomSideLeft.addView(IPageLayout.ID_PROP_SHEET); 
		bottomSideLeft.addView("org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView"); 
		

		// Splits "bottomSideLeft" in half, so that folder must already exist; the folder's id is
		// "bottomRight", not the variable's name.
		IFolderLayout bottomSideRight = factory.createFolder("bottomRight", IPageLayout.RIGHT, (float) 0.50, "bottomSideLeft");
		bottomSideRight.addView(IPageLayout.ID_PROGRESS_VIEW); 

	}

	private void addActionSets() {
		factory.addActionSet("org.eclipse.team.ui.actionSet");
		factory.addActionSet(IPageLayout.ID_NAVIGATE_ACTION_SET);
		factory.addActionSet("org.eclipse.debug.ui.launchActionSet");
		factory.addActionSet("org.eclipse.debug.ui.debugActionSet");
	}

	private void addPerspectiveShortcuts() {
		factory.addPerspectiveShortcut("org.eclipse.ui.resourcePerspective");
		factory.addPerspectiveShortcut("org.lanvivio.capella.datascience.wms.tactical.perspective");
	}

	private void addNewWizardShortcuts() {
		factory.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder"); //$NON-NLS-1$
		factory.addNewWizardShortcut("org.eclipse.ui.wizards.new.file"); //$NON-NLS-1$
		factory.addNewWizardShortcut("org.lanvivio.capella.datascience.thredds.server.ui.wizards.ThreddsServerSpecWizard");
		factory.addNewWizardShortcut("org.lanvivio.capella.datascience.thredds.server.ui.wizards.ThreddsServersSetupWizard");
	}

	private void addViewShortcuts() {
		factory.addShowViewShortcut("org.eclipse.team.ui.GenericHistoryView");
		factory.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);
		factory.addShowViewShortcut(IPageLayout.ID_PROJECT_EXPLORER);
		factory.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
		factory.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		factory.addShowViewShortcut("org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView");
		factory.addShowViewShortcut("org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView");
		factory.addShowViewShortcut("org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView");
		factory.addShowViewShortcut("org.eclipse.aws.dploy.ui.s3.views.S3View");
	}
	
}
