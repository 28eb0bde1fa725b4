/*
 * Lets a user launch the harvester from a selected file or the active file editor. Both launch
 * entry points reduce their input to an IFile, possibly null. findOrCreateLaunchConfiguration then
 * reuses a saved configuration whose sourceFile attribute equals the file's path, or creates and
 * saves one with default attributes, and DebugUITools launches it. The getLaunchConfigurations
 * methods apply the same path match to list candidates, and the getLaunchableResource methods
 * expose the file the shortcut would use.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut2;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;

public class ThreddsHarvesterLaunchShortcut implements ILaunchShortcut2 {

	@Override
	public void launch(ISelection selection, String mode) {
		IFile file = extractThreddsFile(selection);
		// A selection with no file still launches, using a configuration with an empty source.
		launchWithFile(file, mode, selection);
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		IFile file = null;
		// Only editors backed by a workspace file yield a file; any other editor input launches
		// with null.
		if (editor != null && editor.getEditorInput() instanceof FileEditorInput) {
			file = ((FileEditorInput) editor.getEditorInput()).getFile();
		}
		launchWithFile(file, mode, null);
	}

	/**
	 * originalSelection is not read here. A CoreException while finding or creating the
	 * configuration is logged, not rethrown, and a missing configuration type silently launches
	 * nothing.
	 */
	private void launchWithFile(IFile file, String mode, ISelection originalSelection) {
		try {
			ILaunchConfiguration config = findOrCreateLaunchConfiguration(file);
			if (config != null) {
				DebugUITools.launch(config, mode);
			}
		} catch (CoreException e) {
			ThreddsLogUtil.error("ThreddsHarvesterLaunchShortcut", "Failed to launch THREDDS Harvester: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private IFile extractThreddsFile(ISelection selection) {
		// Only the first selected element counts, and it must be a file resource; folders,
		// projects and other objects give null.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			Object elem = ((IStructuredSelection) selection).getFirstElement();
			if (elem instanceof IFile) {
				return (IFile) elem;
			} else if (elem instanceof IResource) {
				IResource r = (IResource) elem;
				if (r.getType() == IResource.FILE) {
					return (IFile) r;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when the configuration type is not registered.
	 */
	private ILaunchConfiguration findOrCreateLaunchConfiguration(IFile file) throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType("org.lanvivio.capella.datascience.thredds.server.harvester.launch.ConfigurationType"); //$NON-NLS-1$
		if (type == null) {
			return null;
		}

		// Example: an existing file /proj/data/catalog.xml gives source "/proj/data/catalog.xml"
		// and target "/proj/data/catalog_harvested.thredds". A null or missing file gives source
		// "" and target "harvested.thredds". Paths use OS separators via toOSString.
		String filePath = (file != null && file.exists()) ? file.getFullPath().toOSString() : ""; //$NON-NLS-1$
		String targetPath = (file != null && file.exists()) ? file.getFullPath().removeFileExtension().toOSString() + "_harvested.thredds" : "harvested.thredds"; //$NON-NLS-1$ //$NON-NLS-2$
		
		// 1. Search for existing launch configuration that matches this source file
		ILaunchConfiguration[] configs = manager.getLaunchConfigurations(type);
		for (ILaunchConfiguration c : configs) {
			String src = c.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.sourceFile", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// An empty filePath never matches, so launching without an existing file always
			// creates a new configuration. The first match found is returned.
			if (!filePath.isEmpty() && filePath.equals(src)) {
				return c;
			}
		}

		// 2. Otherwise, create and populate a new launch configuration
		String configName = manager.generateLaunchConfigurationName(file != null ? "Harvester - " + file.getName() : "THREDDS Harvester Application"); //$NON-NLS-1$ //$NON-NLS-2$
		// A null container stores the configuration locally in workspace metadata rather than as a
		// file in a project.
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, configName);

		wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.sourceFile", filePath); //$NON-NLS-1$
		wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetFile", targetPath); //$NON-NLS-1$
		wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.resolutions", "odap,ncml,wms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// These defaults must stay in step with the fallback values read by
		// ThreddsHarvesterLaunchConfigurationDelegate.
		wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.nbThreads", Math.max(2, Runtime.getRuntime().availableProcessors())); //$NON-NLS-1$
		wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.continuous", false); //$NON-NLS-1$
		wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.interval", 3600); //$NON-NLS-1$
		wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.autoSave", true); //$NON-NLS-1$

		// Map the configuration to the selected file, if any
		if (file != null) {
			// A null file leaves the configuration unmapped to any resource.
			wc.setMappedResources(new IResource[] { file });
		}

		// doSave persists the working copy and returns the saved configuration that gets launched.
		return wc.doSave();
	}

	@Override
	public ILaunchConfiguration[] getLaunchConfigurations(ISelection selection) {
		IFile f = extractThreddsFile(selection);
		if (f != null) {
			try {
				ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
				ILaunchConfigurationType type = manager.getLaunchConfigurationType("org.lanvivio.capella.datascience.thredds.server.harvester.launch.ConfigurationType"); //$NON-NLS-1$
				if (type != null) {
					List<ILaunchConfiguration> result = new ArrayList<>();
					for (ILaunchConfiguration c : manager.getLaunchConfigurations(type)) {
						String src = c.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.sourceFile", ""); //$NON-NLS-1$ //$NON-NLS-2$
						if (f.getFullPath().toOSString().equals(src)) {
							result.add(c);
						}
					}
					return result.toArray(new ILaunchConfiguration[0]);
				}
			} catch (CoreException e) {
				// No configurations can be offered
			}
		}
		return null;
	}

	@Override
	public ILaunchConfiguration[] getLaunchConfigurations(IEditorPart editorpart) {
		if (editorpart != null && editorpart.getEditorInput() instanceof FileEditorInput) {
			IFile f = ((FileEditorInput) editorpart.getEditorInput()).getFile();
			// Wraps the editor's file in a selection so the same path match is reused.
			return getLaunchConfigurations(new StructuredSelection(f));
		}
		return null;
	}

	@Override
	public IResource getLaunchableResource(ISelection selection) {
		// The file the shortcut would launch, or null when the selection holds no single file.
		return extractThreddsFile(selection);
	}

	@Override
	public IResource getLaunchableResource(IEditorPart editorpart) {
		// Same file test as launch(IEditorPart); any other editor input gives null.
		if (editorpart != null && editorpart.getEditorInput() instanceof FileEditorInput) {
			return ((FileEditorInput) editorpart.getEditorInput()).getFile();
		}
		return null;
	}
}
