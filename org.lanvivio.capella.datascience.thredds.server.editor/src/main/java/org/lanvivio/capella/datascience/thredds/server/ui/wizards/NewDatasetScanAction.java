/*
 * UI action that opens NewDatasetScanWizard to add a datasetScan under a container chosen from the
 * tree selection. run first resolves the owner: a selected catalog, a selected non-scan dataset,
 * or the nearest such ancestor, with the supplier's catalog as fallback. The editing domain,
 * server and viewer pass to the wizard unchanged. The action changes no model objects itself and
 * only logs the selection, the chosen owner and the dialog result.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetScanType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentRoot;

import java.util.function.Supplier;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Action to create a new &lt;datasetScan&gt; in the tree (Catalog.xml/Content structure).
 */
public class NewDatasetScanAction extends Action {

    public static final String ID = "org.lanvivio.capella.datascience.thredds.server.ui.actions.NewDatasetScanAction"; //$NON-NLS-1$

    private final EditingDomain editingDomain;
    /**
     * Provides the catalog used when the selection yields no owner; if it is null, the wizard
     * receives a null owner.
     */
    private final Supplier<CatalogType> catalogRootSupplier;
    private final ThreddsServer server;
    private final TreeViewer treeViewer;
    /**
     * May be null, in which case run uses the active workbench window's shell.
     */
    private final Shell shell;

    public NewDatasetScanAction(Shell shell,
                                EditingDomain editingDomain,
                                Supplier<CatalogType> catalogRootSupplier,
                                ThreddsServer server,
                                TreeViewer treeViewer) {
        super("New DatasetScan..."); //$NON-NLS-1$
        this.setId(ID);
        this.shell = shell;
        this.editingDomain = editingDomain;
        this.catalogRootSupplier = catalogRootSupplier;
        this.server = server;
        this.treeViewer = treeViewer;

        this.setToolTipText("Create a new datasetScan with metadata (serviceName, dataType) and filter extensions");

        // Load custom "New DatasetScan" icon
        ImageDescriptor imgDesc = AbstractUIPlugin.imageDescriptorFromPlugin(
                "org.lanvivio.capella.datascience.thredds.server.catalog.edit", "icons/full/obj16/DatasetScanType.gif");
        // imageDescriptorFromPlugin returns null when the bundle or icon cannot be found, so the
        // generic add image is used instead.
        if (imgDesc != null) {
            this.setImageDescriptor(imgDesc);
        } else {
            this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                    .getImageDescriptor(org.eclipse.ui.ISharedImages.IMG_OBJ_ADD));
        }
    }

    @Override
    public void run() {
        // Log the selection context
        ISelection sel = (treeViewer != null) ? treeViewer.getSelection() : null;
        Object first = (sel instanceof IStructuredSelection && !sel.isEmpty())
                ? ((IStructuredSelection) sel).getFirstElement()
                : null;
        ThreddsLogUtil.info("NewDatasetScanAction", "NewDatasetScanAction invoked. Current tree selection: " +
                (first != null ? first.getClass().getSimpleName() : "none"));

        // Determine contextual parent container
        EObject targetOwner = resolveTargetOwner();
        if (targetOwner == null) {
            targetOwner = (catalogRootSupplier != null ? catalogRootSupplier.get() : null);
        }
        // Logs only the simple class name; a null owner is logged as none.
        ThreddsLogUtil.info("NewDatasetScanAction", "Resolved target container for new DatasetScan: " +
                (targetOwner != null ? targetOwner.getClass().getSimpleName() : "none"));

        Shell currentShell = shell != null ? shell : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        NewDatasetScanWizard wizard = new NewDatasetScanWizard(editingDomain, targetOwner, server, treeViewer);
        WizardDialog dialog = new WizardDialog(currentShell, wizard);
        // create builds the wizard's pages before open shows the modal dialog and waits for it to
        // close.
        dialog.create();
        int result = dialog.open();
        // Only the return code is logged here; any model change is the wizard's responsibility.
        ThreddsLogUtil.info("NewDatasetScanAction", "New DatasetScan wizard closed with result: " +
                (result == Window.OK ? "OK" : "CANCEL"));
    }

    /**
     * Checks the first selected element, then walks eContainer upward, and the first match wins. A
     * DocumentRoot counts only through a non-null catalog, a CatalogType counts as is, and a
     * DatasetType counts only when it is not a DatasetScanType. Selecting a scan therefore places
     * the new one beside it. A null viewer, an empty or non-structured selection, a non-EObject
     * element, or no match all return the supplier's catalog.
     */
    private EObject resolveTargetOwner() {
        if (treeViewer != null) {
            ISelection sel = treeViewer.getSelection();
            if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
                Object first = ((IStructuredSelection) sel).getFirstElement();
                if (first instanceof DocumentRoot && ((DocumentRoot) first).getCatalog() != null) {
                    return ((DocumentRoot) first).getCatalog();
                }
                if (first instanceof CatalogType) {
                    return (EObject) first;
                }
                if (first instanceof DatasetType && !(first instanceof DatasetScanType)) {
                    return (EObject) first;
                }
                // walk up the tree containers until a catalog or dataset is found
                if (first instanceof EObject) {
                    // Starts from the container because the element itself already failed the
                    // checks above.
                    EObject cur = ((EObject) first).eContainer();
                    while (cur != null) {
                        if (cur instanceof DocumentRoot && ((DocumentRoot) cur).getCatalog() != null) {
                            return ((DocumentRoot) cur).getCatalog();
                        }
                        if (cur instanceof CatalogType) {
                            return cur;
                        }
                        if (cur instanceof DatasetType && !(cur instanceof DatasetScanType)) {
                            return cur;
                        }
                        cur = cur.eContainer();
                    }
                }
            }
        }
        return (catalogRootSupplier != null ? catalogRootSupplier.get() : null);
    }
}
