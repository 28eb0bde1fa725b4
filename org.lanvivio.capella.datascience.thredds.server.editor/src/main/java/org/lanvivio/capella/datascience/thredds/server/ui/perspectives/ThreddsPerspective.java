/*
 * Builds the THREDDS perspective's starting page layout when the workbench calls
 * createInitialLayout. It splits the window into a left column of two stacked folders, a right
 * column and a bottom strip under the editor, each placed by a ratio against the editor area or an
 * earlier folder. Views are stacked as tabs in each folder. Folders must be created in this order,
 * since each split divides the space its reference part holds at that moment.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Layout-only perspective for the THREDDS workspace.
 * It does not modify Capella model, projects, or editors.
 */
public class ThreddsPerspective implements IPerspectiveFactory {
	/**
	 * The perspective shortcut near the end of createInitialLayout repeats this value as a
	 * literal, so both must change together.
	 */
	public static final String ID = "org.lanvivio.capella.datascience.thredds.perspective";

	/**
	 * Each view id constant is used twice: once to place the view in a folder and once to add its
	 * Show View shortcut.
	 */
	public static final String THREDDS_SERVER_VIEW = "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView";
	public static final String THREDDS_SEARCH_VIEW = "org.lanvivio.capella.datascience.thredds.search.ui.views.ThreddsSearchView";
	
	// Docker views
	public static final String DOCKER_CONTAINERS_VIEW = "org.eclipse.docker.ui.containersView";
	public static final String DOCKER_IMAGES_VIEW = "org.eclipse.docker.ui.imagesView";
	public static final String DOCKER_CONTRIBS_VIEW = "org.eclipse.docker.ui.dockerContributionsView";
	public static final String DOCKER_REGISTRY_VIEW = "org.eclipse.docker.ui.dockerRegistryContributionsView";
	
	// Independent views
	public static final String WMS_SERVERS_VIEW = "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView";
	public static final String WMS_VIEW = "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView";
	public static final String S3_VIEW = "org.eclipse.aws.dploy.ui.s3.views.S3View";
	public static final String AI_CONVERSE_VIEW = "org.eclipse.aws.dploy.converse.ai.views.AIConverseView";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		// Every folder below is placed relative to this editor-area id or to a folder already made
		// from it.
		String editorArea = layout.getEditorArea();

		// Left Sidebar Folder: Top-Left (THREDDS Server Manager + Docker) + Bottom-Left (Outline + THREDDS Search + Problems)
		IFolderLayout topLeft = layout.createFolder("topLeft", IPageLayout.LEFT, 0.28f, editorArea);
		// The LEFT split at 0.28 gives this folder 28 percent of the window width and leaves the
		// editor area the other 72 percent.
		topLeft.addView(THREDDS_SERVER_VIEW);
		topLeft.addView("org.eclipse.ui.navigator.ProjectExplorer"); // Project Explorer
		topLeft.addView(DOCKER_CONTAINERS_VIEW);
		topLeft.addView(DOCKER_IMAGES_VIEW);
		topLeft.addView(DOCKER_CONTRIBS_VIEW);
		topLeft.addView(DOCKER_REGISTRY_VIEW);

		// Refers to "topLeft" by id, so it must follow that folder's creation; the 0.55 ratio
		// keeps the top 55 percent for topLeft and gives this folder the lower 45 percent.
		IFolderLayout bottomLeft = layout.createFolder("bottomLeft", IPageLayout.BOTTOM, 0.55f, "topLeft");
		bottomLeft.addView("org.eclipse.ui.views.ContentOutline");
		bottomLeft.addView(THREDDS_SEARCH_VIEW);
		bottomLeft.addView("org.eclipse.ui.views.ProblemView");

		// Separate Right Column for Independent WMS, AI Assistant, and AWS S3 Views
		IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.65f, editorArea);
		// The RIGHT split at 0.65 keeps 65 percent of the editor's 72 percent for the editor, so
		// this column gets about 25 percent of the window width.
		right.addView(AI_CONVERSE_VIEW);
		right.addView(WMS_SERVERS_VIEW);
		right.addView(WMS_VIEW);
		right.addView(S3_VIEW);

		// Bottom Folder
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.70f, editorArea);
		// Being created after the right column, this folder splits only the narrowed editor area
		// and takes its lower 30 percent, so it spans the middle column alone.
		bottom.addView("org.eclipse.ui.console.ConsoleView");
		bottom.addView("org.eclipse.ui.views.PropertySheet");
		bottom.addView("org.eclipse.ui.views.ProgressView");

		// Action Sets
		layout.addActionSet("org.eclipse.ui.NavigateActionSet");
		layout.addActionSet("org.eclipse.debug.ui.launchActionSet");
		layout.addActionSet("org.eclipse.debug.ui.debugActionSet");

		// Show View shortcuts
		layout.addShowViewShortcut(THREDDS_SERVER_VIEW);
		layout.addShowViewShortcut(THREDDS_SEARCH_VIEW);
		layout.addShowViewShortcut(DOCKER_CONTAINERS_VIEW);
		layout.addShowViewShortcut(DOCKER_IMAGES_VIEW);
		layout.addShowViewShortcut(DOCKER_CONTRIBS_VIEW);
		layout.addShowViewShortcut(DOCKER_REGISTRY_VIEW);
		layout.addShowViewShortcut(WMS_SERVERS_VIEW);
		layout.addShowViewShortcut(WMS_VIEW);
		layout.addShowViewShortcut(AI_CONVERSE_VIEW);
		layout.addShowViewShortcut(S3_VIEW);
		layout.addShowViewShortcut("org.eclipse.ui.console.ConsoleView");
		layout.addShowViewShortcut("org.eclipse.ui.navigator.ProjectExplorer");
		layout.addShowViewShortcut("org.eclipse.ui.views.PropertySheet");
		layout.addShowViewShortcut("org.eclipse.ui.views.ProgressView");

		// Perspective shortcuts
		layout.addPerspectiveShortcut("org.lanvivio.capella.datascience.netcdf.ui.perspectives.DatascienceMainPerspective");
		// Lists this perspective's own id as a literal copy of ID.
		layout.addPerspectiveShortcut("org.lanvivio.capella.datascience.thredds.perspective");
		layout.addPerspectiveShortcut("org.lanvivio.capella.datascience.wms.tactical.perspective");

		// New wizards
		layout.addNewWizardShortcut("org.lanvivio.capella.datascience.thredds.server.ui.wizards.ThreddsServerSpecWizard");
		layout.addNewWizardShortcut("org.lanvivio.capella.datascience.thredds.server.ui.wizards.ThreddsServersSetupWizard");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
	}
}
