/*
 * Builds a new ImageVisualizationConfig from the WMS layers or capabilities selected in a tree,
 * saves it as a .wmsconfig file in a workspace container the user picks, and opens it in an
 * editor. execute gathers layers with the help of findCapability, which walks EMF containers
 * upward, and collectLayers, a depth-first walk over named layers. It fills the config from the
 * first layer with defaults for size, palette, extent, CRS and styles, then adds one
 * LayerSelectionItem per gathered layer. Dialogs then choose the container and file name,
 * WMSConfigResourceUtils writes the file, and the container is refreshed so the file can be opened
 * as a workspace resource. Cancelling either dialog ends without saving anything.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.LayerType;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util.WMSConfigResourceUtils;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;

public class CreateWMSConfigFromSelectionHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		ISelection selection = HandlerUtil.getCurrentSelection(event);

		// An empty selection, or one that is not structured, only shows a hint and does nothing
		// else.
		if (!(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			MessageDialog.openInformation(
					window != null ? window.getShell() : null,
					"Create WMS Configuration",
					"Please select one or more layers in the THREDDS tree viewer.");
			return null;
		}

		IStructuredSelection ssel = (IStructuredSelection) selection;
		List<LayerType> layers = new ArrayList<>();
		CapabilityType capability = null;

		// A selected layer is added as is, and its enclosing capability is used if none is known
		// yet. A selected capability replaces any earlier one and adds every named layer beneath
		// it. A layer already in the list is not added again.
		for (Object obj : ssel.toList()) {
			if (obj instanceof LayerType) {
				LayerType layer = (LayerType) obj;
				if (!layers.contains(layer)) {
					layers.add(layer);
				}
				// Only the first selected layer's enclosing capability is looked up; a capability
				// selected later still replaces it.
				if (capability == null) {
					capability = findCapability(layer);
				}
			} else if (obj instanceof CapabilityType) {
				CapabilityType cap = (CapabilityType) obj;
				capability = cap;
				if (cap.getLayer() != null) {
					collectLayers(cap.getLayer(), layers);
				}
			}
		}

		// Reached, for example, when the selection holds only capabilities without named layers,
		// or objects of other types.
		if (layers.isEmpty()) {
			MessageDialog.openWarning(
					window != null ? window.getShell() : null,
					"Create WMS Configuration",
					"No valid WMS layers were found in the current selection.");
			return null;
		}

		// Create new ImageVisualizationConfig
		ImageVisualizationConfig config = WmsconfigFactory.eINSTANCE.createImageVisualizationConfig();

		// Populate main configuration layer from first selected layer
		LayerType mainLayer = layers.get(0);
		// The name is used first, then the title, then a fixed fallback; a layer with a blank name
		// and the title "Sea temperature" gives "Sea temperature".
		String configName = mainLayer.getName() != null && !mainLayer.getName().isBlank() ? mainLayer.getName()
				: mainLayer.getTitle();
		if (configName == null || configName.isBlank()) {
			configName = "WMSConfiguration";
		}

		config.setName(configName);
		config.setLayerType(mainLayer);
		config.setCapabilityType(capability);
		// The layer's fixed size is used when given, otherwise 600 by 400.
		config.setWidth(mainLayer.getFixedWidth() != null ? mainLayer.getFixedWidth().intValue() : 600);
		config.setHeight(mainLayer.getFixedHeight() != null ? mainLayer.getFixedHeight().intValue() : 400);
		config.setPaletteId("Spectral");
		config.setScale(1.0f);
		config.setBboxEnabled(true);

		// Both the extent and the selection start as the whole globe in degrees: x -180, y -90,
		// width 360, height 180, which spans longitudes -180 to 180 and latitudes -90 to 90.
		WMSConfigHelper.setSwtBbox(config, new Rectangle(-180, -90, 360, 180));
		WMSConfigHelper.setSwtBboxSelection(config, new Rectangle(-180, -90, 360, 180));

		// Populate main layer available CRS
		List<String> mainCrsList = WMSConfigHelper.collectAllCrsFromLayerHierarchy(mainLayer);
		config.getAvailableCrs().addAll(mainCrsList);
		// The first CRS found in the layer hierarchy becomes the current one, otherwise "CRS:84".
		// Every item created below copies this value.
		if (!mainCrsList.isEmpty()) {
			config.setCrs(mainCrsList.get(0));
		} else {
			config.setCrs("CRS:84");
		}

		// Populate main layer available Styles
		List<String> mainStyles = WMSConfigHelper.collectAllStylesFromLayerHierarchy(mainLayer);
		config.getAvailableStyles().addAll(mainStyles);

		// Resolve main base URL
		String mainWmsUrl = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(capability, mainLayer);
		// Only a non-blank URL is stored; items without their own URL fall back to this one.
		if (mainWmsUrl != null && !mainWmsUrl.isBlank()) {
			config.setWmsUrl(mainWmsUrl);
		}

		// Build full overlay list
		for (LayerType layer : layers) {
			LayerSelectionItem item = WmsconfigFactory.eINSTANCE.createLayerSelectionItem();
			item.setLayer(layer);
			item.setCapability(capability);
			item.setLayerName(layer.getName());
			item.setLayerTitle(layer.getTitle());
			item.setVisible(true);
			item.setTransparency(0);
			// Each item starts with the config's CRS, not with one taken from its own CRS list.
			item.setCrs(config.getCrs());

			// Resolve child WMS URL
			String itemWmsUrl = WMSConfigHelper.resolveWmsUrlFromLayerOrCapability(capability, layer);
			// A layer with no URL of its own inherits the config's URL, which may itself be unset.
			if (itemWmsUrl == null || itemWmsUrl.isBlank()) {
				itemWmsUrl = config.getWmsUrl();
			}
			item.setWmsUrl(itemWmsUrl);

			// Fetch and set styles
			List<String> itemStyles = WMSConfigHelper.collectAllStylesFromLayerHierarchy(layer);
			item.getAvailableStyles().addAll(itemStyles);
			// The first style found becomes the item's style, or "default" when the hierarchy has
			// none.
			item.setStyleName(itemStyles.isEmpty() ? "default" : itemStyles.get(0));

			// Fetch and set available CRS
			List<String> itemCrs = WMSConfigHelper.collectAllCrsFromLayerHierarchy(layer);
			item.getAvailableCrs().addAll(itemCrs);

			config.getLayerSelectionItems().add(item);
		}

		// Prompt to select destination project/folder in Workspace
		ContainerSelectionDialog containerDlg = new ContainerSelectionDialog(
				window.getShell(),
				ResourcesPlugin.getWorkspace().getRoot(),
				true,
				"Select destination project or folder for new .wmsconfig file:");

		if (containerDlg.open() == ContainerSelectionDialog.OK) {
			Object[] res = containerDlg.getResult();
			// Proceeds only when the dialog returns exactly one path.
			if (res != null && res.length == 1 && res[0] instanceof IPath) {
				IPath containerPath = (IPath) res[0];
				IContainer targetContainer = (IContainer) ResourcesPlugin.getWorkspace().getRoot()
						.findMember(containerPath);

				if (targetContainer != null) {
					// Every character other than letters, digits, underscore and hyphen becomes an
					// underscore, so "Sea temperature" is offered as "Sea_temperature.wmsconfig".
					String defaultFileName = configName.replaceAll("[^a-zA-Z0-9_\\-]", "_") + ".wmsconfig";
					InputDialog dlg = new InputDialog(
							window.getShell(),
							"Create WMS Configuration File",
							"Enter file name:",
							defaultFileName,
							null);
					if (dlg.open() == InputDialog.OK) {
						String fileName = dlg.getValue();
						// The suffix is appended when missing, so "sst" becomes "sst.wmsconfig".
						if (!fileName.endsWith(".wmsconfig")) {
							fileName += ".wmsconfig";
						}

						// The file is written through java.io.File at the container's disk
						// location, outside the workspace API. That is why refreshLocal must run
						// before getFile and exists can see it.
						File targetFile = new File(targetContainer.getLocation().toFile(), fileName);
						try {
							WMSConfigResourceUtils.saveConfigToFile(config, targetFile);

							// Open the created file in the active workbench
							targetContainer.refreshLocal(IResource.DEPTH_INFINITE, null);
							IFile workspaceFile = targetContainer.getFile(new Path(fileName));
							if (workspaceFile.exists() && window.getActivePage() != null) {
								IEditorDescriptor desc = PlatformUI.getWorkbench().getEditorRegistry()
										.getDefaultEditor(workspaceFile.getName());
								// The editor registered for the file name is used, otherwise a
								// fixed editor ID.
								String editorId = desc != null ? desc.getId()
										: "org.lanvivio.capella.datascience.wms.editor.WMSEditor";
								window.getActivePage().openEditor(
										new FileEditorInput(workspaceFile),
										editorId);
							}
						} catch (Exception e) {
							// A failure while saving, refreshing or opening shows its message; the
							// built config is not kept anywhere else.
							MessageDialog.openError(
									window.getShell(),
									"Creation Error",
									"Failed to create .wmsconfig file: " + e.getMessage());
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Follows the eContainer chain upward and returns null when the layer has no enclosing
	 * capability.
	 */
	private CapabilityType findCapability(LayerType layer) {
		EObject parent = layer.eContainer();
		while (parent != null) {
			if (parent instanceof CapabilityType) {
				return (CapabilityType) parent;
			}
			parent = parent.eContainer();
		}
		return null;
	}

	/**
	 * Depth-first, with each parent visited before its children. Layers with a null or blank name
	 * are not added, but their children are still visited, and contains keeps a layer from being
	 * added twice.
	 */
	private void collectLayers(LayerType parentLayer, List<LayerType> layers) {
		if (parentLayer == null)
			return;
		if (parentLayer.getName() != null && !parentLayer.getName().isBlank() && !layers.contains(parentLayer)) {
			layers.add(parentLayer);
		}
		if (parentLayer.getLayer() != null) {
			for (LayerType child : parentLayer.getLayer()) {
				collectLayers(child, layers);
			}
		}
	}
}
