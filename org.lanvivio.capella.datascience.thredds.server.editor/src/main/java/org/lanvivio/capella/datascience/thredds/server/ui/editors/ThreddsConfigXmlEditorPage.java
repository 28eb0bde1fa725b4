/*
 * Shows threddsConfig.xml as editable text on a form page, with buttons that fetch it from or
 * deploy it to the server over SFTP and checkboxes that switch service flags inside that text. The
 * text widget is the shared state: reset, fetch and the toggles write to it, and deploy reads it.
 * SFTP work runs in background jobs, which hand widget updates and dialogs back to the UI thread
 * with asyncExec. Any change to the text marks the owning editor dirty, but only when that editor
 * is a ThreddsServerEditor.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import java.util.regex.Pattern;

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
 * Editor page to view, edit, and manage threddsConfig.xml.
 */
public class ThreddsConfigXmlEditorPage extends FormPage {

    /**
     * Page id passed to the FormPage constructor.
     */
    public static final String ID = "threddsConfigXml"; //$NON-NLS-1$
    /**
     * Supplies the name shown in job titles, logs and messages, and the two path parts joined into
     * the remote file path.
     */
    private final ThreddsServer server;

    /**
     * Created in createXmlEditorSection. The reset, fetch and toggle handlers read it only when
     * they run, so the actions bar can be built before it exists.
     */
    private Text xmlText;
    /**
     * The four checkbox fields are assigned in createTogglesSection. Each box starts checked to
     * match the template and is never updated from the text.
     */
    private Button allowWmsCheck;
    private Button allowWcsCheck;
    private Button allowNcssCheck;
    private Button allowCorsCheck;

    /**
     * Used as the initial text and as the reset template. Each of WMS, WCS and NetcdfSubsetService
     * has an allow child, and CORS has an enabled child, so every toggle's pattern matches this
     * text.
     */
    private static final String DEFAULT_CONFIG_XML = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + //$NON-NLS-1$
            "<threddsConfig>\n" + //$NON-NLS-1$
            "  <serverInformation>\n" + //$NON-NLS-1$
            "    <name>Capella Geoscience THREDDS Server</name>\n" + //$NON-NLS-1$
            "    <logoUrl>threddsIcon.gif</logoUrl>\n" + //$NON-NLS-1$
            "    <logoAltText>Capella TDS</logoAltText>\n" + //$NON-NLS-1$
            "  </serverInformation>\n" + //$NON-NLS-1$
            "  <CORS>\n" + //$NON-NLS-1$
            "    <enabled>true</enabled>\n" + //$NON-NLS-1$
            "    <maxAge>1728000</maxAge>\n" + //$NON-NLS-1$
            "    <allowedHeaders>Authorization</allowedHeaders>\n" + //$NON-NLS-1$
            "  </CORS>\n" + //$NON-NLS-1$
            "  <WMS>\n" + //$NON-NLS-1$
            "    <allow>true</allow>\n" + //$NON-NLS-1$
            "    <allowRemote>true</allowRemote>\n" + //$NON-NLS-1$
            "    <maxImageWidth>2048</maxImageWidth>\n" + //$NON-NLS-1$
            "    <maxImageHeight>2048</maxImageHeight>\n" + //$NON-NLS-1$
            "  </WMS>\n" + //$NON-NLS-1$
            "  <WCS>\n" + //$NON-NLS-1$
            "    <allow>true</allow>\n" + //$NON-NLS-1$
            "  </WCS>\n" + //$NON-NLS-1$
            "  <NetcdfSubsetService>\n" + //$NON-NLS-1$
            "    <allow>true</allow>\n" + //$NON-NLS-1$
            "  </NetcdfSubsetService>\n" + //$NON-NLS-1$
            "</threddsConfig>\n"; //$NON-NLS-1$

    /**
     * The third argument is the page tab title.
     */
    public ThreddsConfigXmlEditorPage(FormEditor editor, ThreddsServer server) {
        super(editor, ID, "threddsConfig.xml"); //$NON-NLS-1$
        this.server = server;
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();
        form.setText("Server Configuration: threddsConfig.xml"); //$NON-NLS-1$
        toolkit.decorateFormHeading(form.getForm());

        Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));

        // The body grid has one column, so the three sections stack in this order from top to
        // bottom.
        createActionsSection(body, toolkit);
        createTogglesSection(body, toolkit);
        createXmlEditorSection(body, toolkit);
    }

    private void createActionsSection(Composite parent, FormToolkit toolkit) {
        Composite bar = toolkit.createComposite(parent);
        // Three columns place the three buttons on one row.
        bar.setLayout(new GridLayout(3, false));
        bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Button fetchBtn = toolkit.createButton(bar, "Fetch from Server (SFTP)", SWT.PUSH); // $NON-NLS-1$
        fetchBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fetchRemoteConfig();
            }
        });

        Button deployBtn = toolkit.createButton(bar, "Deploy to Server (SFTP)", SWT.PUSH); // $NON-NLS-1$
        deployBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deployConfig();
            }
        });

        Button resetBtn = toolkit.createButton(bar, "Reset to Default Template", SWT.PUSH); // $NON-NLS-1$
        resetBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Replaces the whole text, including unsaved edits, without asking for
                // confirmation.
                xmlText.setText(DEFAULT_CONFIG_XML);
                markEditorDirty();
            }
        });
    }

    private void createTogglesSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("TDS Feature Toggles"); //$NON-NLS-1$
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite client = toolkit.createComposite(section);
        // Four columns place the four checkboxes on one row.
        client.setLayout(new GridLayout(4, false));
        section.setClient(client);

        allowWmsCheck = toolkit.createButton(client, "Enable WMS Service", SWT.CHECK); // $NON-NLS-1$
        // Setting the selection in code sends no selection event, so creating the checkbox does
        // not change the XML text.
        allowWmsCheck.setSelection(true);
        bindToggle(allowWmsCheck, "WMS", "allow"); //$NON-NLS-1$ //$NON-NLS-2$

        allowWcsCheck = toolkit.createButton(client, "Enable WCS Service", SWT.CHECK); // $NON-NLS-1$
        allowWcsCheck.setSelection(true);
        bindToggle(allowWcsCheck, "WCS", "allow"); //$NON-NLS-1$ //$NON-NLS-2$

        allowNcssCheck = toolkit.createButton(client, "Enable NetCDF Subset (NCSS)", SWT.CHECK); // $NON-NLS-1$
        allowNcssCheck.setSelection(true);
        bindToggle(allowNcssCheck, "NetcdfSubsetService", "allow"); //$NON-NLS-1$ //$NON-NLS-2$

        allowCorsCheck = toolkit.createButton(client, "Enable CORS Headers", SWT.CHECK); // $NON-NLS-1$
        allowCorsCheck.setSelection(true);
        bindToggle(allowCorsCheck, "CORS", "enabled"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void createXmlEditorSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Raw threddsConfig.xml Document"); //$NON-NLS-1$
        section.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(1, false));
        client.setLayoutData(new GridData(GridData.FILL_BOTH));
        section.setClient(client);

        // The page always opens with the template, not the server's file; the user must fetch to
        // see the remote content.
        xmlText = toolkit.createText(client, DEFAULT_CONFIG_XML, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gd = new GridData(GridData.FILL_BOTH);
        // Asks for a preferred height of 300 pixels, while FILL_BOTH lets the text grow with the
        // section.
        gd.heightHint = 300;
        xmlText.setLayoutData(gd);

        // Fires on programmatic setText too, so fetch, reset and effective toggles all mark the
        // editor dirty.
        xmlText.addModifyListener(e -> markEditorDirty());
    }

    /**
     * Reads the file off the UI thread. The remote path is the content path, a slash and the
     * config path; for example "/srv/content" and "threddsConfig.xml" give
     * "/srv/content/threddsConfig.xml".
     */
    private void fetchRemoteConfig() {
        Job job = new Job("Fetching threddsConfig.xml from " + server.getName()) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    ThreddsLogUtil.info("ThreddsConfigXmlEditorPage", "Fetching remote threddsConfig.xml from server '" + server.getName() + "'..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    String remotePath = server.getRemoteContentPath() + "/" + server.getThreddsConfigXmlPath(); //$NON-NLS-1$
                    String content = ThreddsSftpClient.getInstance().readFileContent(server, remotePath);

                    // SWT widgets may only be touched on the UI thread, so the fetched content is
                    // queued there and replaces the whole text.
                    xmlText.getDisplay().asyncExec(() -> {
                        xmlText.setText(content);
                        markEditorDirty();
                    });
                    return Status.OK_STATUS;
                } catch (Exception e) {
                    ThreddsLogUtil.error("ThreddsConfigXmlEditorPage", "Could not fetch remote threddsConfig.xml from '" + server.getName() + "': " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    xmlText.getDisplay().asyncExec(() ->
                            MessageDialog.openWarning(getSite().getShell(), "Warning", "Could not fetch remote threddsConfig.xml: " + e.getMessage()) //$NON-NLS-1$ //$NON-NLS-2$
                    );
                    // A cancel status does not raise the job framework's error reporting, so the
                    // warning dialog above is the only notice to the user.
                    return Status.CANCEL_STATUS;
                }
            }
        };
        // Marks the job as user-initiated, so the platform shows its progress to the user.
        job.setUser(true);
        job.schedule();
    }

    private void deployConfig() {
        // Read on the UI thread before the job starts; the job uses this captured string and never
        // touches the widget for its input.
        String content = xmlText.getText();
        ThreddsConfigurationValidator.ValidationResult result = ThreddsConfigurationValidator.validateThreddsConfigXml(content);
        // Invalid text stops here with an error dialog, so it is never uploaded.
        if (!result.isValid()) {
            MessageDialog.openError(getSite().getShell(), "threddsConfig.xml Validation Error", result.getFormattedErrorMessage()); //$NON-NLS-1$
            return;
        }

        Job job = new Job("Deploying threddsConfig.xml to " + server.getName()) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    ThreddsLogUtil.info("ThreddsConfigXmlEditorPage", "Deploying threddsConfig.xml to server '" + server.getName() + "' (" + content.length() + " chars)..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    String remotePath = server.getRemoteContentPath() + "/" + server.getThreddsConfigXmlPath(); //$NON-NLS-1$
                    ThreddsSftpClient.DeploymentResult deployResult = ThreddsSftpClient.getInstance().deployConfigurationFile(server, remotePath, content);
                    
                    xmlText.getDisplay().asyncExec(() -> {
                        String msg = "threddsConfig.xml deployed successfully to " + server.getName() + "."; //$NON-NLS-1$ //$NON-NLS-2$
                        // When the client reports a backup, its path is added below the success
                        // line.
                        if (deployResult.hasBackup()) {
                            msg += "\n\nTimestamped backup created:\n" + deployResult.getBackupPath(); //$NON-NLS-1$
                        }
                        MessageDialog.openInformation(getSite().getShell(), "Deployment Success", msg); //$NON-NLS-1$
                    });
                    return Status.OK_STATUS;
                } catch (Exception e) {
                    ThreddsLogUtil.error("ThreddsConfigXmlEditorPage", "Failed to deploy threddsConfig.xml to '" + server.getName() + "': " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    xmlText.getDisplay().asyncExec(() ->
                            MessageDialog.openError(getSite().getShell(), "Error", "Failed to deploy threddsConfig.xml: " + e.getMessage()) //$NON-NLS-1$ //$NON-NLS-2$
                    );
                    // Unlike fetch, a failure returns an ERROR status carrying the exception.
                    return new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", e.getMessage(), e);
                }
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Passes the element and child names fixed for this checkbox to applyToggle on every click.
     */
    private void bindToggle(Button check, String element, String child) {
        check.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                applyToggle(element, child, check.getSelection());
            }
        });
    }

    /**
     * The pattern matches the opening element tag, then any text up to the first opening child tag
     * before the element's closing tag, then true or false with surrounding whitespace, then the
     * closing child tag. Only the first match is rewritten, and any whitespace around the value is
     * dropped. For example, unchecking WCS turns "<WCS>\n    <allow>true</allow>" into "<WCS>\n
     * <allow>false</allow>". Because the child tag includes ">", "<allowRemote>" never matches
     * "allow". An opening tag with attributes, or a value other than true or false, gives no
     * match.
     */
    private void applyToggle(String element, String child, boolean enabled) {
        // DOTALL lets "." cross the newlines between the element tag and its child.
        Pattern p = Pattern.compile("(<" + element + ">(?:(?!</" + element + ">).)*?<" + child + ">)\\s*(?:true|false)\\s*(</" + child + ">)", Pattern.DOTALL); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        String xml = xmlText.getText();
        String updated = p.matcher(xml).replaceFirst("$1" + enabled + "$2"); //$NON-NLS-1$ //$NON-NLS-2$
        // With no match the text stays untouched, so no modify event fires and the dirty flag is
        // unchanged.
        if (!updated.equals(xml)) {
            xmlText.setText(updated);
        }
    }

    /**
     * setDirty is only called for ThreddsServerEditor; under any other editor this does nothing.
     */
    private void markEditorDirty() {
        if (getEditor() instanceof ThreddsServerEditor) {
            ((ThreddsServerEditor) getEditor()).setDirty(true);
        }
    }
}
