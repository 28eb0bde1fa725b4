package org.lanvivio.capella.datascience.wms.editor;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.logging.impl.ILogger;
import org.lanvivio.capella.datascience.logging.impl.Logger;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.ui.handlers.wms.ILayerTypeProvider;
import org.lanvivio.capella.datascience.netcdf.ui.meteorology.DatascienceActivityManager;
import org.lanvivio.capella.datascience.netcdf.ui.wms.geometry.AddGeometryQueryDialog;
import org.lanvivio.capella.datascience.netcdf.ui.wms.wizard.DeployToThreddsAction;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryRequestHandler;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalActivityManager;
import org.lanvivio.capella.datascience.wms.gov.tactical.ui.TacticalSymbolDialog;

/**
 * WMS editor with geometry drawing modes (transects, point probes, polygons,
 * tactical symbols, meteorology features), geometry queries against the WMS
 * server and THREDDS deployment.
 */
public class WMSEditor extends EditorPart implements ILayerTypeProvider, ISelectionProvider,
		ITabbedPropertySheetPageContributor {

	/** The logger. */
	private ILogger logger = Logger.getLogger(WMSEditor.class);

	/** The image visualization configuration. */
	private ImageVisualizationConfig imageVisualizationConfig;

	/** The backing editor file. */
	private File editorFile;

	/** Workspace managed backing IFile. */
	private IFile workspaceFile;

	/** The label for dynamic image. */
	private org.eclipse.swt.widgets.Label imgLabel;

	/** Geometry Query Items currently added to the map scene. */
	private java.util.List<WMSGeometryQuery> geometryQueries = new CopyOnWriteArrayList<>();

	/** Drawing Mode active state. */
	private WMSGeometryQuery.GeometryType activeDrawType = null;

	/** Tactical symbol currently being drawn. */
	private TacticalSymbolTemplate activeTacticalTemplate = null;

	/** Meteorology feature currently being drawn. */
	private MeteorologyFeatureTemplate activeMeteoTemplate = null;

	/** Geographic coordinates clicked by the user in draw modes. */
	private java.util.List<WMSGeometryQuery.GeoCoordinate> inProgressDrawCoords = new java.util.ArrayList<>();

	/** Current mouse cursor location coordinates in canvas screen pixels. */
	private org.eclipse.swt.graphics.Point currentMouseCursorPt = null;

	/*
	 * ============================================================================
	 * GEOMETRY QUERIES & DEPLOYMENT
	 * ============================================================================
	 */

	/** Opens the Add Geometry Query dialog. */
	public void openAddGeometryQueryDialog() {
		String wmsUrl = getPrimaryWmsUrl();
		if (wmsUrl == null || wmsUrl.isBlank()) {
			// When there is no primary URL, the lookup uses the config's capability and layer
			// types. It receives nulls when there is no config.
			wmsUrl = findWmsUrl(
					imageVisualizationConfig != null ? imageVisualizationConfig.getCapabilityType() : null,
					imageVisualizationConfig != null ? imageVisualizationConfig.getLayerType() : null);
		}

		// EPSG:4326 is the CRS used when no configuration is loaded.
		AddGeometryQueryDialog dialog = new AddGeometryQueryDialog(getSite().getShell(), null, // null to create a new query
				wmsUrl,
				getPrimaryLayerName(),
				imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326",
				computeCurrentBBOX());

		// Cancel or a null query adds nothing and leaves the status bar unchanged.
		if (dialog.open() == Window.OK) { // User clicked OK
			WMSGeometryQuery addedQuery = dialog.getQuery();
			if (addedQuery != null) {
				addGeometryQuery(addedQuery);
				updateStatusBar("Added geometry query '" + addedQuery.getName() + "' to map.");
			}
		}
	}

	/** Invokes the transect geometry draw mode on the physical canvas. */
	public void startDrawTransect() {
		activeDrawType = WMSGeometryQuery.GeometryType.LINESTRING;
		// Clearing the vertices and the cursor point stops a new mode from starting with the
		// points or preview line of the previous one.
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		updateStatusBar("Transect Drawing Mode: Click on map to place vertices. Double-click to complete.");
		// The label is null before the editor's controls exist and disposed after it closes, and
		// SWT throws on a disposed widget. The redraw removes any old preview.
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/** Invokes the drop probe mode on canvas click. */
	public void startDropProbe() {
		activeDrawType = WMSGeometryQuery.GeometryType.POINT;
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		updateStatusBar("Point Probe Mode: Click on map to place a point probe (GetTimeseries / Vertical Profile).");
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/** Invokes polygon drawing mode on canvas click. */
	public void startDrawPolygon() {
		activeDrawType = WMSGeometryQuery.GeometryType.POLYGON;
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;
		updateStatusBar("Polygon ROI Mode: Click on map to place vertices. Double-click to complete.");
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Invokes tactical symbol draw mode. Stores the picked template in
	 * {@link #activeTacticalTemplate} and sets {@link #activeDrawType}
	 * to the template's geometry kind.
	 *
	 * <p>No-op when {@link TacticalActivityManager#isTacticalActivityEnabled()}
	 * is false.</p>
	 *
	 * @param template the template the user picked
	 */
	public void startDrawTacticalSymbol(TacticalSymbolTemplate template) {
		// A null template or a disabled activity leaves the current draw mode and its vertices
		// untouched.
		if (template == null || !TacticalActivityManager.isTacticalActivityEnabled()) {
			return;
		}
		activeTacticalTemplate = template;
		// The draw type comes from the template, so clicks are handled as point, line or polygon
		// according to the template.
		activeDrawType = template.getGeometryType();
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;

		String msg;
		if (template.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
			msg = String.format("[%s] %s (%s): Click on map to place symbol & link ncWMS %s.",
					template.getStandard().getCode(),
					template.getName(),
					template.getSidc(),
					template.getDefaultQueryType().getRequestName());
		} else if (template.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING) {
			msg = String.format("[%s] %s: Click to place route vertices. Double-click to complete ncWMS %s.",
					template.getStandard().getCode(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		} else { // POLYGON
			// Any geometry type other than point or line gets the polygon wording.
			msg = String.format(
					"[%s] %s: Click to place polygon vertices. Double-click to complete ncWMS %s.",
					template.getStandard().getCode(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		}
		updateStatusBar(msg);
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Invokes a meteorology-feature draw mode. Stores the picked template
	 * in {@link #activeMeteoTemplate} and sets {@link #activeDrawType} to
	 * the template's geometry kind.
	 *
	 * <p>No-op when the Datascience activity flag is OFF.</p>
	 *
	 * @param template the template the user picked
	 */
	public void startDrawMeteorologyFeature(MeteorologyFeatureTemplate template) {
		// Returns before any state changes, so the previous draw mode stays active.
		if (template == null || !DatascienceActivityManager.isDatascienceActivityEnabled()) {
			return;
		}
		activeMeteoTemplate = template;
		// Clear any tactical template left from a previous draw mode.
		activeTacticalTemplate = null;
		activeDrawType = template.getGeometryType();
		inProgressDrawCoords.clear();
		currentMouseCursorPt = null;

		String msg;
		if (template.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
			msg = String.format(
					"[%s] %s: Click on map to place meteorological feature & link ncWMS %s.",
					template.getStandard(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		} else if (template.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING) {
			msg = String.format(
					"[%s] %s: Click to place frontal vertices. Double-click to complete ncWMS %s.",
					template.getStandard(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		} else { // POLYGON
			msg = String.format(
					"[%s] %s: Click to place warning ROI vertices. Double-click to complete ncWMS %s.",
					template.getStandard(),
					template.getName(),
					template.getDefaultQueryType().getRequestName());
		}
		updateStatusBar(msg);
		if (imgLabel != null && !imgLabel.isDisposed()) {
			imgLabel.redraw();
		}
	}

	/**
	 * Opens a tactical-symbol wizard dialog seeded with the given standard.
	 * On OK, the resulting query is added to the scene.
	 *
	 * <p>No-op when the Tactical activity flag is OFF.</p>
	 *
	 * @param standard the symbology standard to pre-select in the dialog combo
	 */
	public void openTacticalSymbolDialog(TacticalSymbolTemplate.Standard standard) {
		if (!TacticalActivityManager.isTacticalActivityEnabled()) {
			return;
		}
		String wmsUrl = getPrimaryWmsUrl();
		if (wmsUrl == null || wmsUrl.isBlank()) {
			wmsUrl = findWmsUrl(
					imageVisualizationConfig != null ? imageVisualizationConfig.getCapabilityType() : null,
					imageVisualizationConfig != null ? imageVisualizationConfig.getLayerType() : null);
		}

		TacticalSymbolDialog dialog = new TacticalSymbolDialog(
				getSite().getShell(), standard, wmsUrl, getPrimaryLayerName(),
				imageVisualizationConfig != null ? imageVisualizationConfig.getCrs() : "EPSG:4326",
				computeCurrentBBOX());

		if (dialog.open() == Window.OK) {
			WMSGeometryQuery q = dialog.getQuery();
			if (q != null) {
				addGeometryQuery(q);
				updateStatusBar(String.format("Added tactical symbol '%s' (%s) to map.", q.getName(),
						q.getSidc() != null ? q.getSidc() : ""));
			}
		}
	}

	/**
	 * Executes all defined geometry queries against the WMS server and copies
	 * the results into the matching configuration items.
	 */
	public void executeGeometryQueries() {
		// With no queries, no handler is created and the editor is not marked dirty.
		if (geometryQueries.isEmpty()) {
			updateStatusBar("No geometry queries defined. Use 'Add Geometry Query' or 'Draw Transect' first.");
			return;
		}

		String wmsUrl = getPrimaryWmsUrl();
		if (wmsUrl == null || wmsUrl.isBlank()) {
			wmsUrl = findWmsUrl(
					imageVisualizationConfig != null ? imageVisualizationConfig.getCapabilityType() : null,
					imageVisualizationConfig != null ? imageVisualizationConfig.getLayerType() : null);
		}

		// 1. Instantiate Geometry Request Handler
		WMSGeometryRequestHandler handler = new WMSGeometryRequestHandler(wmsUrl);

		// 2. Perform queries on all defined geometries
		for (WMSGeometryQuery q : geometryQueries) {
			// The fallbacks are written into the query itself, so later runs and saves keep the
			// filled-in layer name and server URL.
			if (q.getLayerName() == null || q.getLayerName().isBlank()) {
				q.setLayerName(getPrimaryLayerName());
			}
			if (q.getServerUrl() == null || q.getServerUrl().isBlank()) {
				q.setServerUrl(wmsUrl);
			}
			handler.executeQuery(q);

			// Update models so execution states persist
			if (imageVisualizationConfig != null && imageVisualizationConfig.getGeometryQueries() != null) {
				for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
					// Each query must carry a non-null id, or this throws. Only the first config
					// item with the same id gets the results, because of the break.
					if (q.getId().equals(item.getId())) {
						item.setLastQueryUrl(q.getLastQueryUrl());
						item.setLastResponseStatus(q.getLastResponseStatus());
						item.setLastResponseData(q.getLastResponseData());
						item.setRemoteCapability(q.isRemoteCapability());
						break;
					}
				}
			}
		}

		// The editor is marked dirty after every run with at least one query, even if no config
		// item matched.
		markDirty(true);
		// The count is the number of queries in the list, not the number that succeeded. For
		// example, three queries with one failed request still report 3.
		updateStatusBar(String.format("Executed %d geometry queries against %s",
				geometryQueries.size(), wmsUrl != null ? wmsUrl : "server"));
	}

	/** Opens the global WMS Servers preferences page. */
	public void openServersPreferences() {
		// The same page id is both the page shown and the only entry in the filter, so the dialog
		// shows only this page. A null dialog is skipped.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
				getSite().getShell(),
				"org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage", new String[] {
						"org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServersPreferencePage" },
				null);
		if (dialog != null) {
			dialog.open();
		}
	}

	/** Runs the deploy-to-THREDDS action for this editor's configuration. */
	public void deployToThredds() {
		// The suppliers read the fields when the action asks for them, not when it is built, so
		// the action sees the current file and configuration.
		DeployToThreddsAction action = new DeployToThreddsAction(
				getSite().getShell(), () -> workspaceFile, () -> editorFile,
				() -> imageVisualizationConfig);
		action.run();
	}

	/**
	 * Restores geometries from the deployed WKT-WMS / NetCDF manifest and updates the GUI.
	 */
	public void restoreGeometries() {
		// Without a configuration there is nothing to restore into, so no dialog is shown.
		if (imageVisualizationConfig == null) {
			return;
		}
		try {
			int parsedCount = org.lanvivio.capella.datascience.thredds.server.deploy.wms.WMSConfigDeploymentService
					.getInstance().restoreGeometries(imageVisualizationConfig, editorFile);
			// The in-memory list is rebuilt only when the service reports new geometries, so a
			// zero count leaves the current scene as it is.
			if (parsedCount > 0) {
				// Synchronize active in-memory lists with loaded models
				geometryQueries.clear();
				for (GeometryQueryItem item : imageVisualizationConfig.getGeometryQueries()) {
					// Items that cannot be converted are dropped, so the list can end up shorter
					// than the config's item list.
					WMSGeometryQuery q = WMSGeometryQuery.fromGeometryQueryItem(item);
					if (q != null) {
						geometryQueries.add(q);
					}
				}
				// Rebuilds the image so the restored geometries appear at once, before the status
				// bar and dialog report them.
				buildImage();
				updateStatusBar(String.format("Restored %d geometries from WKT-WMS / NetCDF manifest", parsedCount));
				MessageDialog.openInformation(getSite().getShell(), "Geometries Restored",
						String.format("Successfully restored %d vector geometries and weather layers from the deployed NetCDF manifest.", parsedCount));
			} else {
				MessageDialog.openInformation(getSite().getShell(), "Restore Geometries", "No new geometries to restore, or all geometries already present.");
			}
		} catch (Exception e) {
			// Any failure from the service or the rebuild is logged and shown to the user instead
			// of being thrown to the caller.
			logger.error("Failed to restore geometries: " + e.getMessage());
			MessageDialog.openError(getSite().getShell(), "Restore Geometries Error", "Failed to restore geometries from NetCDF dataset:\n" + e.getMessage());
		}
	}
}
