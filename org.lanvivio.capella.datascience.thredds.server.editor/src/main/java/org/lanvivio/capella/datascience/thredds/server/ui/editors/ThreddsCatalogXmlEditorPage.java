/*
 * Provides a form page for editing a THREDDS catalog.xml as raw text, loading it from and
 * deploying it to a remote server over SFTP. One multi-line text widget holds the document, and
 * each action reads or replaces its contents: reset restores the built-in template, the scan
 * button splices a datasetScan block before the closing catalog tag, and fetch and deploy move the
 * text to or from the server. The network work runs in background jobs that post widget updates
 * and dialogs back to the UI thread. Every change to the text marks the owning editor dirty.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.lanvivio.capella.datascience.thredds.server.ui.validation.ThreddsConfigurationValidator;

/**
 * Editor page for viewing, constructing, and deploying the THREDDS
 * {@code catalog.xml} dataset catalog definition. It includes a dataset-scanner
 * fragment builder tool to add directories easily.
 */
public class ThreddsCatalogXmlEditorPage extends FormPage {

    /**
     * Page id passed to the FormPage constructor together with the tab label "catalog.xml".
     */
    public static final String ID = "catalogXml"; //$NON-NLS-1$

    /**
     * Supplies the server name for job titles and messages, the content and catalog paths used to
     * build the remote file path, and the data path inserted by the scan builder.
     */
    private final ThreddsServer server;
    /**
     * Holds the catalog being edited; it is null until createFormContent has built the editor
     * section, and every action reads or writes it.
     */
    private Text xmlText;

    /**
     * Built-in catalog that fills the text box when the page is first drawn and again when the
     * reset button is pressed; it declares a compound "all" service that the datasetScan metadata
     * refers to by name.
     */
    private static final String DEFAULT_CATALOG_XML = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + //$NON-NLS-1$
            "<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\"\n" + //$NON-NLS-1$
            "         xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n" + //$NON-NLS-1$
            "         name=\"Capella Geoscience THREDDS Data Server\"\n" + //$NON-NLS-1$
            "         version=\"1.2\">\n\n" + //$NON-NLS-1$
            "  <service name=\"all\" serviceType=\"Compound\" base=\"\">\n" + //$NON-NLS-1$
            "    <service name=\"odap\" serviceType=\"OpenDAP\" base=\"/thredds/dodsC/\" />\n" + //$NON-NLS-1$
            "    <service name=\"dap4\" serviceType=\"DAP4\" base=\"/thredds/dap4/\" />\n" + //$NON-NLS-1$
            "    <service name=\"http\" serviceType=\"HTTPServer\" base=\"/thredds/fileServer/\" />\n" + //$NON-NLS-1$
            "    <service name=\"wms\" serviceType=\"WMS\" base=\"/thredds/wms/\" />\n" + //$NON-NLS-1$
            "    <service name=\"ncss\" serviceType=\"NetcdfSubset\" base=\"/thredds/ncss/grid/\" />\n" + //$NON-NLS-1$
            "  </service>\n\n" + //$NON-NLS-1$
            "  <datasetScan name=\"Public Datasets\" ID=\"publicData\"\n" + //$NON-NLS-1$
            "               path=\"testdata\" location=\"/usr/local/tomcat/content/thredds/public/testdata\">\n" + //$NON-NLS-1$
            "    <metadata inherited=\"true\">\n" + //$NON-NLS-1$
            "      <serviceName>all</serviceName>\n" + //$NON-NLS-1$
            "      <dataType>Grid</dataType>\n" + //$NON-NLS-1$
            "    </metadata>\n" + //$NON-NLS-1$
            "    <filter>\n" + //$NON-NLS-1$
            "      <include wildcard=\"*.nc\" />\n" + //$NON-NLS-1$
            "      <include wildcard=\"*.ncml\" />\n" + //$NON-NLS-1$
            "      <include wildcard=\"*.ncconfig\" />\n" + //$NON-NLS-1$
            "      <include wildcard=\"*.grib2\" />\n" + //$NON-NLS-1$
            "      <include wildcard=\"*.tif\" />\n" + //$NON-NLS-1$
            "    </filter>\n" + //$NON-NLS-1$
            "  </datasetScan>\n\n" + //$NON-NLS-1$
            "</catalog>\n"; //$NON-NLS-1$

    public ThreddsCatalogXmlEditorPage(FormEditor editor, ThreddsServer server) {
        super(editor, ID, "catalog.xml"); //$NON-NLS-1$
        this.server = server;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        // The title and body come from the managed form, and the actions bar is created before the
        // editor section so the buttons sit above the text in the one-column grid.
        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();
        form.setText("Server Catalog: catalog.xml"); //$NON-NLS-1$
        toolkit.decorateFormHeading(form.getForm());
        Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));

        createActionsSection(body, toolkit);
        createXmlEditorSection(body, toolkit);
    }

    private void createActionsSection(Composite parent, FormToolkit toolkit) {
        Composite bar = toolkit.createComposite(parent);
        // Four columns keep the four action buttons on a single row.
        bar.setLayout(new GridLayout(4, false));
        bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button fetchBtn = toolkit.createButton(bar, "Fetch from Server (SFTP)", SWT.PUSH); //$NON-NLS-1$
        fetchBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fetchRemoteCatalog();
            }
        });

        Button deployBtn = toolkit.createButton(bar, "Deploy to Server (SFTP)", SWT.PUSH); //$NON-NLS-1$
        deployBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deployCatalog();
            }
        });

        Button addScanBtn = toolkit.createButton(bar, "Add DatasetScan for /public/data", SWT.PUSH); //$NON-NLS-1$
        addScanBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                insertDatasetScan();
            }
        });

        Button resetBtn = toolkit.createButton(bar, "Reset to Default Template", SWT.PUSH); //$NON-NLS-1$
        resetBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Replaces any edits, including fetched content, with the template without asking
                // first.
                xmlText.setText(DEFAULT_CATALOG_XML);
                markEditorDirty();
            }
        });
    }

    private void createXmlEditorSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Raw catalog.xml Document"); //$NON-NLS-1$
        section.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(1, false));
        client.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.setClient(client);

        // The box starts with the template rather than the server's file, so the remote catalog
        // appears only after a fetch.
        xmlText = toolkit.createText(client, DEFAULT_CATALOG_XML, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Gives the text area a preferred height of 350 pixels while FILL_BOTH lets it grow with
        // the section.
        gd.heightHint = 350;
        xmlText.setLayoutData(gd);

        // Fires on programmatic setText too, so resets, inserts and fetches mark the editor dirty
        // through this listener as well.
        xmlText.addModifyListener(e -> markEditorDirty());
    }

    private void insertDatasetScan() {
        // Builds a datasetScan block whose location is the server's remote data path, inserted
        // verbatim; the path "data", ID "deployedData" and filter are fixed, so each click adds
        // another block with the same ID.
        String scanSnippet = "\n  <datasetScan name=\"Deployed Datasets\" ID=\"deployedData\"\n" + //$NON-NLS-1$
                "               path=\"data\" location=\"" + server.getRemoteDataPath() + "\">\n" + //$NON-NLS-1$ //$NON-NLS-2$
                "    <metadata inherited=\"true\">\n" + //$NON-NLS-1$
                "      <serviceName>all</serviceName>\n" + //$NON-NLS-1$
                "      <dataType>Grid</dataType>\n" + //$NON-NLS-1$
                "    </metadata>\n" + //$NON-NLS-1$
                "    <filter>\n" + //$NON-NLS-1$
                "      <include wildcard=\"*.nc\" />\n" + //$NON-NLS-1$
                "      <include wildcard=\"*.ncml\" />\n" + //$NON-NLS-1$
                "      <include wildcard=\"*.tif\" />\n" + //$NON-NLS-1$
                "    </filter>\n" + //$NON-NLS-1$
                "  </datasetScan>\n"; //$NON-NLS-1$

        String current = xmlText.getText();
        // Inserts before the last closing tag. For example, text ending in
        // "</datasetScan>\n\n</catalog>\n" becomes that prefix plus the snippet plus
        // "</catalog>\n". Anything after the last tag is replaced by that single newline. If the
        // tag is missing, the text is left unchanged and nothing is reported.
        int idx = current.lastIndexOf("</catalog>"); //$NON-NLS-1$
        if (idx != -1) {
            String updated = current.substring(0, idx) + scanSnippet + "</catalog>\n"; //$NON-NLS-1$
            xmlText.setText(updated);
            markEditorDirty();
        }
    }

    private void fetchRemoteCatalog() {
        // Reads the remote file in a background job so the UI thread does not block on the SFTP
        // call.
        Job job = new Job("Fetching catalog.xml from " + server.getName()) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    ThreddsLogUtil.info("ThreddsCatalogXmlEditorPage", "Fetching remote catalog.xml from server '" + server.getName() + "'..."); //$NON-NLS-1$
                    // With a content path of "/srv/content" and a catalog path of "catalog.xml",
                    // the file read is "/srv/content/catalog.xml"; deploy builds the same path.
                    String remotePath = server.getRemoteContentPath() + "/" + server.getCatalogXmlPath(); //$NON-NLS-1$
                    String content = ThreddsSftpClient.getInstance().readFileContent(server, remotePath);
                    // SWT widgets may only be touched on the display thread, so the fetched text
                    // is handed to asyncExec rather than set from the job thread.
                    xmlText.getDisplay().asyncExec(() -> {
                        xmlText.setText(content);
                        markEditorDirty();
                    });
                    return Status.OK_STATUS;
                } catch (Exception e) {
                    ThreddsLogUtil.error("ThreddsCatalogXmlEditorPage", "Could not fetch remote catalog.xml from '" + server.getName() + "': " + e.getMessage(), e); //$NON-NLS-1$
                    // The warning dialog is also posted to the UI thread; the job then ends with
                    // CANCEL_STATUS, while deploy failures return an ERROR status.
                    xmlText.getDisplay().asyncExec(() -> MessageDialog.openWarning(getSite().getShell(), "Warning", "Could not fetch remote catalog.xml: " + e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
                    return Status.CANCEL_STATUS;
                }
            }
        };
        // Marks the job as user-initiated, so the workbench shows its progress to the user.
        job.setUser(true);
        job.schedule();
    }

    private void deployCatalog() {
        // The text is read on the UI thread before the job starts, so edits made while the upload
        // runs are not included.
        String content = xmlText.getText();
        // Validation runs first; when it fails, the formatted errors are shown and no job is
        // scheduled, so an invalid catalog is never uploaded.
        ThreddsConfigurationValidator.ValidationResult result = ThreddsConfigurationValidator.validateCatalogXml(content);
        if (!result.isValid()) {
            MessageDialog.openError(getSite().getShell(), "Catalog Validation Error", result.getFormattedErrorMessage()); //$NON-NLS-1$
            return;
        }

        Job job = new Job("Deploying catalog.xml to " + server.getName()) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // Logs the character count of the content being sent.
                    ThreddsLogUtil.info("ThreddsCatalogXmlEditorPage", "Deploying catalog.xml to server '" + server.getName() + "' (" + content.length() + " chars)..."); //$NON-NLS-1$
                    String remotePath = server.getRemoteContentPath() + "/" + server.getCatalogXmlPath(); //$NON-NLS-1$
                    // The returned result reports whether a backup was made and where; the success
                    // message adds that backup path only when hasBackup is true.
                    ThreddsSftpClient.DeploymentResult deployResult = ThreddsSftpClient.getInstance().deployConfigurationFile(server, remotePath, content);
                    xmlText.getDisplay().asyncExec(() -> {
                        String msg = "catalog.xml deployed successfully to " + server.getName() + "."; //$NON-NLS-1$ //$NON-NLS-2$
                        if (deployResult.hasBackup()) {
                            msg += "\n\nTimestamped backup created:\n" + deployResult.getBackupPath(); //$NON-NLS-1$
                        }
                        MessageDialog.openInformation(getSite().getShell(), "Deployment Success", msg); //$NON-NLS-1$
                    });
                    return Status.OK_STATUS;
                } catch (Exception e) {
                    ThreddsLogUtil.error("ThreddsCatalogXmlEditorPage", "Failed to deploy catalog.xml to '" + server.getName() + "': " + e.getMessage(), e); //$NON-NLS-1$
                    xmlText.getDisplay().asyncExec(() -> MessageDialog.openError(getSite().getShell(), "Error", "Failed to deploy catalog.xml: " + e.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$
                    // Returns an ERROR status carrying the exception, tagged with the editor
                    // plug-in id, after the error has been logged and the dialog posted.
                    return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", e.getMessage(), e); //$NON-NLS-1$
                }
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Only a ThreddsServerEditor is flagged dirty; under any other editor type the call does
     * nothing.
     */
    private void markEditorDirty() {
        if (getEditor() instanceof ThreddsServerEditor) {
            ((ThreddsServerEditor) getEditor()).setDirty(true);
        }
    }
}
