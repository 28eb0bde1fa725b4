/*
 * Defines the tactical WMS perspective: it installs the tactical activity manager, then lays out
 * the views around the editor area. Explorer-style views are stacked at the top left above outline
 * and properties, the WMS map and legend sit to the right of the editor, and the console and
 * progress views sit below it. Show-view and perspective shortcuts are then registered for the
 * same views and related perspectives.
 */
package org.lanvivio.capella.datascience.wms.gov.tactical.ui.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;

public class WMSTacticalPerspective implements IPerspectiveFactory {
    /**
     * Also registered below as a perspective shortcut, so this perspective lists itself in its own
     * perspective switcher.
     */
    public static final String ID = "org.lanvivio.capella.datascience.wms.tactical.perspective";
    public static final String WMS_VIEW = "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView";
    public static final String WMS_SERVERS_VIEW = "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSServersView";
    public static final String WMS_LEGEND_VIEW = "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSLegendView";
    public static final String THREDDS_SERVER_VIEW = "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView";
    public static final String DOCKER_CONTAINERS_VIEW = "org.eclipse.docker.ui.containersView";
    public static final String DOCKER_IMAGES_VIEW = "org.eclipse.docker.ui.imagesView";

    /**
     * The workbench calls this whenever it builds this perspective's initial layout, for example
     * on first open or on reset, so the manager is installed before any tactical contribution is
     * shown.
     */
    @Override
    public void createInitialLayout(IPageLayout layout) {
        // Automatically register the Tactical Activity Manager
        TacticalActivityManager.ensureInstalled();

        // Add Explorer views on the far left:
        // Top Left: Project Explorer, Thredds Servers, WMS Servers, Docker Containers, Docker Images
        // Bottom Left: Outline, Properties
        layout.setEditorAreaVisible(true);

        // Id of the editor area; the folders that follow are placed relative to it, or to a folder
        // created earlier, by id.
        String editorArea = layout.getEditorArea();

        // Left side folder: stacks Explorers
        IFolderLayout topLeft = layout.createFolder("topLeft", IPageLayout.LEFT, 0.25f, editorArea);
        // LEFT with ratio 0.25 gives this folder the left 25% of the width that the editor area
        // occupied.
        topLeft.addView("org.eclipse.ui.navigator.ProjectExplorer");
        topLeft.addView(THREDDS_SERVER_VIEW);
        topLeft.addView(WMS_SERVERS_VIEW);
        topLeft.addView(DOCKER_CONTAINERS_VIEW);
        topLeft.addView(DOCKER_IMAGES_VIEW);

        // Positioned relative to the "topLeft" id, so that folder must already exist; 0.5 splits
        // the left column into equal halves.
        IFolderLayout bottomLeft = layout.createFolder("bottomLeft", IPageLayout.BOTTOM, 0.5f, "topLeft");
        bottomLeft.addView(IPageLayout.ID_OUTLINE);
        bottomLeft.addView(IPageLayout.ID_PROP_SHEET);

        // Stacked views on the right of the editor area for WMS map and Legend
        IFolderLayout right = layout.createFolder("right", IPageLayout.RIGHT, 0.7f, editorArea);
        // The ratio is the share kept by the left part, so the editor keeps 70% and this folder
        // takes 30% of the width remaining after the left column.
        right.addView(WMS_VIEW);
        right.addView(WMS_LEGEND_VIEW);

        // Stacked views at the bottom: Console, Progress
        IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.75f, editorArea);
        // Created after the right folder, so this 25%-high strip (the editor keeps 0.75) spans
        // only the editor, not the map column.
        bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
        bottom.addView(IPageLayout.ID_PROGRESS_VIEW);

        // Shortcuts
        layout.addActionSet("org.eclipse.ui.NavigateActionSet");

        // Visible Views
        layout.addShowViewShortcut("org.eclipse.ui.navigator.ProjectExplorer");
        layout.addShowViewShortcut(WMS_VIEW);
        layout.addShowViewShortcut(WMS_SERVERS_VIEW);
        layout.addShowViewShortcut(WMS_LEGEND_VIEW);
        layout.addShowViewShortcut(THREDDS_SERVER_VIEW);
        layout.addShowViewShortcut(DOCKER_CONTAINERS_VIEW);
        layout.addShowViewShortcut(DOCKER_IMAGES_VIEW);
        layout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);
        layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
        layout.addShowViewShortcut(IPageLayout.ID_PROP_SHEET);
        layout.addShowViewShortcut(IPageLayout.ID_PROGRESS_VIEW);

        // Add perspective shortcuts
        layout.addPerspectiveShortcut(ID);
        // Shortcuts to the related THREDDS and data-science perspectives, referenced by id only.
        layout.addPerspectiveShortcut("org.lanvivio.capella.datascience.thredds.perspective");
        layout.addPerspectiveShortcut("org.lanvivio.capella.datascience.netcdf.ui.perspectives.DatascienceMainPerspective");
    }
}
