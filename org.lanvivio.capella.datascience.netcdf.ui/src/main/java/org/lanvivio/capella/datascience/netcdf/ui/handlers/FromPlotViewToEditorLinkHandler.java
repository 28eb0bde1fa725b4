/*
 * Links a plot view back to its source. The handler finds the workspace file of the plotted
 * variable's dataset, opens it in its default editor, and selects the variable with the same name
 * in that editor's tree. It returns the matched model object, or null when the part is not a plot
 * view, the file is not in the workspace, or nothing matches. ExtractNetCDFSubsetHandler uses this
 * return value as a fallback selection.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import com.google.common.collect.Lists;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.ui.util.EditUIUtil;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

public class FromPlotViewToEditorLinkHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);

		if (part instanceof INetCDFPlotPart) {
			INetCDFPlotPart view = (INetCDFPlotPart) part;

			VariableVisualizationConfiguration visualizationConfiguration = view.getVisualizationConfig();
			VariableType variable = visualizationConfiguration.getVariable();
			NetcdfType netcdf = NcmlUtils.instance.getNetCDF(variable);
			
			// The dataset's location is read as a local file path, both to pick the editor and to
			// find the workspace file.
			IEditorDescriptor editorDesc = EditUIUtil.getDefaultEditor(netcdf.getLocation());
			// This instanceof test only fails for null, so it works as a null check.
			if (editorDesc instanceof IEditorDescriptor) {
				IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
				File file = new File(netcdf.getLocation());
				URI location = file.toURI();
				IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(location);
				// A dataset file outside every workspace project cannot be opened in an editor, so
				// the handler returns null.
				if (files.length == 0) {
					return null;
				}
				try {
					// The match flags reuse an editor already open on the same file with the same
					// editor id instead of opening another one.
					IEditorPart editorPart = window.getActivePage().openEditor(new FileEditorInput(files[0]),
							editorDesc.getId(), true, IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
					if (editorPart instanceof ISelectionProvider) {
						// The editor must have public getEditingDomain and setSelectionToViewer
						// methods. If either is missing, the exception is printed and null is
						// returned.
						Method getEditingDomainMethod = editorPart.getClass().getMethod("getEditingDomain");
						EditingDomain domain = (EditingDomain) getEditingDomainMethod.invoke(editorPart);
						Optional<Notifier> toReveal = Lists.newArrayList(domain.getResourceSet().getAllContents()).stream()
								.filter(v -> v instanceof VariableType && variable.getName().equals(((VariableType)v).getName())).findFirst();
						if (toReveal.isPresent()) {
							Method selectionToViewerMethod = editorPart.getClass().getMethod("setSelectionToViewer", Collection.class);
							// The object is passed through the domain's wrapper lookup so the
							// viewer selects the item it displays for that object.
							selectionToViewerMethod.invoke(editorPart, List.of(AdapterFactoryEditingDomain.getWrapper(toReveal.get(), domain)));
							// The unwrapped model object is returned, not the wrapper that was
							// used for the selection.
							return toReveal.get();
						}
					}
					
				} catch (CoreException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
			

		return null;

	}

}
