/*
 * Fetches NCML descriptions for the THREDDS datasets passed in the command's "elements" parameter,
 * offers them in the subset wizard, and passes the chosen participants to
 * ExtractNetCDFSubsetHandler.handleMerge. Each dataset's NCML service URL is requested through
 * NcmlRequestHandler, and the resulting NetcdfType list becomes the wizard input.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.lanvivio.capella.datascience.thredds.wizard.DatasetsSubSelectionWizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.services.wms.NcmlRequestHandler;

public class OdapExtractSubsetHandler extends AbstractHandler {

    public Object execute(final ExecutionEvent event) throws ExecutionException {

        Map params = event.getParameters();
        // The parameter is cast unchecked to a list of TDSDataset; the loop below requires it to
        // be present.
        List<TDSDataset> datasets = (List<TDSDataset>) params.get("elements");
        
        // Only an active editor that is an IEditingDomainProvider is queried
        IEditorPart activeEditorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .getActiveEditor();
        if (activeEditorPart instanceof IEditingDomainProvider) {
            ((IEditingDomainProvider) activeEditorPart).getEditingDomain();
        }

        
        List<NetcdfType> netcdfList = new ArrayList<NetcdfType>();
        for (TDSDataset ds: datasets) {
            // Uses the dataset's "NCML" service entry. The returned NetcdfType is added as is, one
            // per dataset, in input order.
            String serviceAccessUrl = ds.getServiceUrls().get("NCML");
            NcmlRequestHandler handler = new NcmlRequestHandler(serviceAccessUrl);
            NetcdfType ncmlCapabilities = handler.getCapabilitiesAsNetcdfType();
            
            netcdfList.add(ncmlCapabilities);
        }

        // No default variable selection is set, so the wizard opens with nothing preselected.
        DatasetsSubSelectionWizard datasetsSubSelectionWizard = new DatasetsSubSelectionWizard(netcdfList);

        WizardDialog wizardDialog = new WizardDialog(Display.getDefault().getActiveShell(), datasetsSubSelectionWizard);
        // The chosen variables are read over OPeNDAP and extracted into a project's file.
        if (wizardDialog.open() == Window.OK) {
            new ExtractNetCDFSubsetHandler().handleMerge(datasetsSubSelectionWizard.getSelectedMergeParticipants());
        }

        return null;
    }
}
