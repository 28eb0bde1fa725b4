/*
 * Collects NetCDF datasets from the current selection, lets the user choose merge participants in
 * a wizard, then writes one extract file per chosen dataset. execute reads the workbench
 * selection, or a plot view's link result when there is none. It turns workspace files into
 * NetcdfType roots by opening them in their default editor, and takes selected variables along
 * with their owning dataset. After the wizard ends with OK, handleMerge builds one merge scope per
 * dataset and dumps each one, then the workspace is refreshed.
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
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.ui.util.EditUIUtil;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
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
import org.lanvivio.capella.datascience.services.merge.NetcdfMergeConfiguration;
import org.lanvivio.capella.datascience.services.merge.NetcdfMergeParticipants;
import org.lanvivio.capella.datascience.services.merge.NetcdfMergeScope;
import org.lanvivio.capella.datascience.services.merge.NetcdfMergingAnalyzer;

import ucar.ma2.InvalidRangeException;

public class MergeNetCDFSubsetHandler extends AbstractHandler {

    public Object execute(final ExecutionEvent event) throws ExecutionException {
    	// The selection comes from the active window's selection service rather than from the
    	// event, so it reflects whichever part last provided one; the cast requires a structured
    	// selection.
    	ISelectionService service = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService();

        IStructuredSelection firstSelection = (IStructuredSelection) service.getSelection();
        
        // With no selection at all, the plot-view link handler runs on the same event. Its result,
        // if any, becomes a one-element selection; a null result gives an empty selection and so
        // an empty wizard input.
        if (firstSelection == null) {
            Object selection = new FromPlotViewToEditorLinkHandler().execute(event);
            firstSelection = selection == null ? StructuredSelection.EMPTY : new StructuredSelection(selection);
        }
        
        List<VariableType> variables = new ArrayList<>();
        List<NetcdfType> netcdfList = new ArrayList<>();

        // Elements that are neither workspace files nor NCML variables are skipped.
        for (Iterator iterator =  firstSelection.iterator(); iterator.hasNext();) {

            Object obj = iterator.next();

            if (obj instanceof IFile) {
                // A file is resolved through its raw filesystem path, which getNetcdfFromResource
                // maps back to a workspace file and opens in an editor; files that yield no
                // dataset are dropped.
                NetcdfType netcdf = getNetcdfFromResource(((IFile) obj).getRawLocationURI().getPath());
                if (netcdf != null) {
                    netcdfList.add(netcdf);
                }
                
            } else if (obj instanceof VariableType) {
            	variables.add((VariableType) obj);

            	// Each selected variable also adds its owning dataset, one entry per variable, so
            	// two variables from the same file add that dataset twice.
            	netcdfList.add(NcmlUtils.instance.getNetCDF((EObject) obj));
            }
        }
        
        DatasetsSubSelectionWizard datasetsSubSelectionWizard = new DatasetsSubSelectionWizard(netcdfList);
        // Variables from the selection are preselected in the wizard; selected files contribute
        // datasets but no default variables.
        datasetsSubSelectionWizard.setDefaultVariablesSelection(variables);

        WizardDialog wizardDialog = new WizardDialog(Display.getDefault().getActiveShell(), datasetsSubSelectionWizard);
        // open blocks until the wizard closes, and nothing is written unless it ends with OK.
        int status = wizardDialog.open();

        if (status == Window.OK) {
            //handle merge
        	handleMerge(datasetsSubSelectionWizard.getSelectedMergeParticipants());
            try {
                // Refreshes the whole workspace tree so that extract files written beside their
                // sources become visible; a refresh failure is only printed.
                ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (CoreException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Turns the wizard's dataset-to-variables map into a merge configuration with one scope per
     * dataset, each carrying the dimensional coverage that NetcdfMergeParticipants reports for it,
     * then writes an extract for each scope.
     */
    private void handleMerge(Map<NetcdfType, List<VariableType>> participantsMap) {
    	NetcdfMergeParticipants participants = new NetcdfMergeParticipants(participantsMap);
    	NetcdfMergeConfiguration mergeConfiguration = new NetcdfMergeConfiguration();
    	
        for (NetcdfType netcdf : participants.getNetcdfParticipants().keySet()) {
        	mergeConfiguration.addScope(new NetcdfMergeScope(netcdf, participants.getDimensionalCoverage(netcdf)));
        }
        
        // The analyzer is created only after every scope has been added to the configuration.
        NetcdfMergingAnalyzer mergeAnalyzer = new NetcdfMergingAnalyzer(mergeConfiguration);
        
        // Each extract goes next to its source, e.g. "data/temp.nc" becomes
        // "data/temp_extract.nc". Only the last ".nc" in the path is rewritten.
        for (NetcdfMergeScope mergeScope : mergeConfiguration.getScopes()) {
			// A failing dump is printed and the loop moves on, so one bad dataset does not stop
			// the other extracts. A location without ".nc" is passed as the target unchanged.
			try {
				String location = mergeScope.getNetcdf().getLocation();
				int ext = location.lastIndexOf(".nc");
				mergeAnalyzer.dumpNc3File(ext < 0 ? location : location.substring(0, ext) + "_extract" + location.substring(ext));
			} catch (IOException | InvalidRangeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resolves a filesystem path to the first NetcdfType in the model of the editor that opens it.
	 * Returns null when there is no default editor, no matching workspace file, no editing domain,
	 * no NetcdfType, or any caught failure.
	 */
	private NetcdfType getNetcdfFromResource(String netcdfPath) {
        IEditorDescriptor editorDesc = EditUIUtil.getDefaultEditor(netcdfPath);
        // The instanceof test also rejects a null descriptor.
        if (editorDesc instanceof IEditorDescriptor) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            File file = new File(netcdfPath);
            URI location = file.toURI();

            // One location can map to several workspace files, for example through linked
            // resources; only the first is opened.
            IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(location);
            if (files.length == 0) {
                return null;
            }
            
            IEditorPart editorPart;
            try {
                // MATCH_ID | MATCH_INPUT reuses an editor of the same kind that is already open on
                // the same file, and true activates it.
                editorPart = window.getActivePage().openEditor(new FileEditorInput(files[0]), editorDesc.getId(), true, IWorkbenchPage.MATCH_ID | IWorkbenchPage.MATCH_INPUT);
                if(! (editorPart instanceof ISelectionProvider) ) 
                	return null;
                    
                // the editing domain is looked up reflectively, the editor type is not known here
                Method declaredMethod = editorPart.getClass().getMethod("getEditingDomain");
                // getMethod finds only public methods, inherited ones included, and the result is
                // cast to EditingDomain without a check.
                EditingDomain domain = (EditingDomain) declaredMethod.invoke(editorPart);
                // getAllContents walks every object in every resource of the domain's resource
                // set; the copied list is streamed to find the first NetcdfType in traversal
                // order.
                Optional<Notifier> toReveal = Lists.newArrayList(domain.getResourceSet().getAllContents()).stream()
                        .filter(v -> v instanceof NetcdfType)
                        .findFirst();

                if (!toReveal.isPresent()) {
                    return null;
                }
                return (NetcdfType) toReveal.get();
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
