/*
 * Collects NetCDF datasets from the current selection and lets the user choose variables in a
 * wizard. Each dataset is then written out as its own NetCDF-3 extract. A selection can hold
 * workspace files, which are resolved to their dataset model by opening them in their default
 * editor, and variable model objects, which bring in their owning dataset and are preselected in
 * the wizard. When nothing is selected, the plot view link handler supplies the plotted variable
 * instead. After the wizard finishes with OK, every scope is dumped and the workspace is
 * refreshed.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import com.google.common.collect.Lists;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.ui.util.EditUIUtil;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.lanvivio.capella.datascience.thredds.wizard.DatasetsSubSelectionWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.jobs.ThreddsJobsUtils;
import org.lanvivio.capella.datascience.services.merge.NetcdfMergeConfiguration;
import org.lanvivio.capella.datascience.services.merge.NetcdfMergeParticipants;
import org.lanvivio.capella.datascience.services.merge.NetcdfMergeScope;
import org.lanvivio.capella.datascience.services.merge.NetcdfMergingAnalyzer;

import ucar.ma2.InvalidRangeException;

public class ExtractNetCDFSubsetHandler extends AbstractHandler {

	@SuppressWarnings("unchecked")
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelectionService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService();
		// A selection that is not structured would fail this cast, and only a null selection
		// reaches the fallback below.
		IStructuredSelection selection = ((IStructuredSelection) service.getSelection());
		
		if(selection == null) {
			// This reuses the plot-to-editor link handler, which reveals the plotted variable in
			// its editor and returns it, or returns null, leaving an empty selection.
			Object editorSelection = new FromPlotViewToEditorLinkHandler().execute(event);
			selection = editorSelection == null ? StructuredSelection.EMPTY : new StructuredSelection(editorSelection);
		}

		List<VariableType> variables = new ArrayList<>();
		List<NetcdfType> netcdfList = new ArrayList<>();
		
		// A dataset is added once per selected variable, so two variables of one file put that
		// file in the list twice. Files that do not resolve to a dataset are skipped.
		for(Iterator<Object> iterator = selection.iterator(); iterator.hasNext();) {
			Object obj = iterator.next();
			if(obj instanceof IFile) {
				NetcdfType netcdf = getNetcdfFromResource(((IFile) obj).getRawLocationURI().getPath());
				if(netcdf != null) {
					netcdfList.add(netcdf);
				}
			} else if(obj instanceof VariableType) {
				variables.add((VariableType) obj);
				netcdfList.add(NcmlUtils.instance.getNetCDF((EObject) obj));
			}
		}
		
		// The wizard gets every collected dataset, and the directly selected variables start out
		// checked.
		DatasetsSubSelectionWizard datasetsSubSelectionWizard = new DatasetsSubSelectionWizard(netcdfList);
		datasetsSubSelectionWizard.setDefaultVariablesSelection(variables);
		
		WizardDialog wizardDialog = new WizardDialog(Display.getDefault().getActiveShell(), datasetsSubSelectionWizard);
		int status = wizardDialog.open();
		// Only OK leads to writing files, and any other status leaves the workspace untouched.
		if(status == IDialogConstants.OK_ID) {
			handleMerge(datasetsSubSelectionWizard.getSelectedMergeParticipants());
			try {
				// Refreshing the whole workspace picks up extract files written straight to disk
				// next to local sources.
				ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Builds one merge scope per dataset, limited to the dimensional coverage of its chosen
	 * variables, and dumps each scope to a NetCDF-3 file of its own.
	 */
	void handleMerge(Map<NetcdfType, List<VariableType>> participantsMap) {
		
		NetcdfMergeParticipants participants = new NetcdfMergeParticipants(participantsMap);
		
		NetcdfMergeConfiguration mergeConfiguration = new NetcdfMergeConfiguration();
		// Each scope covers one dataset, limited to the dimensional coverage of the variables
		// chosen for it.
		for(NetcdfType netcdf : participants.getNetcdfParticipants().keySet()) {
			mergeConfiguration.addScope(new NetcdfMergeScope(netcdf, participants.getDimensionalCoverage(netcdf)));
		}
		
		for(NetcdfMergeScope mergeScope : mergeConfiguration.getScopes()) {
			// A one-scope configuration per dataset makes the analyzer write each dataset
			// separately instead of merging them.
			NetcdfMergeConfiguration scopeConfiguration = new NetcdfMergeConfiguration();
			scopeConfiguration.addScope(mergeScope);
			NetcdfMergingAnalyzer mergeAnalyzer = new NetcdfMergingAnalyzer(scopeConfiguration);
			try {
				// The output sits next to the source, e.g. "/data/sst.nc" becomes
				// "/data/sst_extract.nc"; a remote dataset's goes into a project the user picks.
				// If one dataset fails, it is logged and the others are still written.
				String location = mergeScope.getNetcdf().getLocation();
				// The regex removes only the last extension, so "a.b.nc" becomes "a.b_extract.nc",
				// and a name with no dot keeps its whole text before the suffix.
				String name = location.substring(location.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "") + "_extract.nc";
				// A location that is an existing local file counts as local, and any other
				// location is treated as remote.
				if (new File(location).isFile()) {
					mergeAnalyzer.dumpNc3File(new File(new File(location).getParentFile(), name).getPath());
				} else {
					// The project dialog opens once for each remote dataset, and cancelling it
					// skips only that dataset.
					IProject project = ThreddsJobsUtils.selectIProjectFromDialog(Display.getDefault().getActiveShell());
					if (project != null) {
						mergeAnalyzer.dumpNc3File(project.getLocation().append(name).toOSString());
						// Depth one is enough because the file is written directly into the
						// project's root folder.
						project.refreshLocal(IResource.DEPTH_ONE, null);
					}
				}
			} catch (IOException | InvalidRangeException | CoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Opens the file's default editor, or reuses one already open for the same editor and input,
	 * and returns the first NetcdfType found in that editor's resource set. It returns null when
	 * there is no default editor, the path matches no workspace file, the editor has no reflective
	 * editing domain, or no dataset is found.
	 */
	private NetcdfType getNetcdfFromResource(String netcdfPath) {
		
		IEditorDescriptor editorDesc = EditUIUtil.getDefaultEditor(netcdfPath);
		// This instanceof test only fails for null, so it works as a null check.
		if (editorDesc instanceof IEditorDescriptor) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			File file = new File(netcdfPath);
			URI location = file.toURI();
			IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(location);
			// A path outside every workspace project has no IFile, so it cannot be opened in an
			// editor.
			if (files.length == 0) {
				return null;
			}
			try {
				IEditorPart editorPart = window.getActivePage().openEditor(new FileEditorInput(files[0]),
						editorDesc.getId(), true, IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
				if (editorPart instanceof ISelectionProvider) {
					// The editor class must have a public no-argument getEditingDomain method, and
					// otherwise the exception is printed and null is returned.
					Method getEditingDomainMethod = editorPart.getClass().getMethod("getEditingDomain");
					EditingDomain domain = (EditingDomain) getEditingDomainMethod.invoke(editorPart);
					// getAllContents walks every resource in the set, so the first dataset in
					// iteration order is taken.
					Optional<Notifier> toReveal = Lists.newArrayList(domain.getResourceSet().getAllContents()).stream()
							.filter(v -> v instanceof NetcdfType).findFirst();
					if (toReveal.isPresent()) {
						return (NetcdfType) toReveal.get();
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
		return null;
	}

}
