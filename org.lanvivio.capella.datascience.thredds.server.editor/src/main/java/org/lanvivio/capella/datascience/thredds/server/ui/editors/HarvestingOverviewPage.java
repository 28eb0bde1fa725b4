/*
 * Shows an editable form over the harvesting configuration owned by the enclosing editor and
 * starts harvest runs from it. Edits flow one way through updateConfigFromUi, which copies every
 * widget into the shared configuration object; the listeners call it and then mark the editor
 * dirty. refreshUiFromConfig does the reverse, with the updatingUi flag set so its own setText
 * calls are not echoed back as user edits. Both sync methods return early until createFormContent
 * has built the widgets, and again once they are disposed. The action buttons flush the form into
 * the configuration first, then schedule a background Job or write an Eclipse launch configuration
 * from it.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.lanvivio.capella.datascience.thredds.server.harvester.HarvestingRunnerService;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration.ExecutionMode;

/**
 * Form page whose widget fields exist only after createFormContent runs; before that they stay
 * null.
 */
public class HarvestingOverviewPage extends FormPage {

    /**
     * Page id handed to the FormPage constructor, so the editor can find or activate this page by
     * it.
     */
    public static final String ID = "harvestingOverview"; //$NON-NLS-1$
    /**
     * Owning editor; it supplies the configuration object read and written here and receives the
     * dirty notifications.
     */
    private final HarvestingEditor editor;

    private Text nameText;
    private Text descText;
    private Text sourceFileText;
    private Text directUrlText;
    private Text targetFileText;
    private Text fragmentsDirText;

    private Button odapCheck;
    private Button ncmlCheck;
    private Button wmsCheck;
    private Button wcsCheck;
    private Button uddcCheck;

    private Spinner nbThreadsSpinner;
    private Button continuousCheck;
    private Spinner intervalSpinner;
    private Button autoSaveCheck;

    private Combo executionModeCombo;
    private Text dockerImageText;
    private Text awsRegionText;
    private Text containerNameText;

    /**
     * True only while refreshUiFromConfig is writing model values into widgets. Text and Spinner
     * setters fire ModifyListener, so without this guard a reload would write the model back onto
     * itself and mark the editor dirty.
     */
    private boolean updatingUi = false;
    /**
     * One instance shared by every Text and Spinner on the page; check boxes and the combo use
     * selection listeners instead.
     */
    private ModifyListener modifyListener;

    public HarvestingOverviewPage(HarvestingEditor editor) {
        super(editor, ID, "Overview & Launch Parameters"); //$NON-NLS-1$
        this.editor = editor;

        // Any single keystroke copies the whole form into the configuration, not just the changed
        // field, so the model matches every widget after each edit.
        modifyListener = e -> {
            if (!updatingUi) {
                updateConfigFromUi();
                // Null-checked because the listener outlives construction, while the checkbox
                // listeners below call editor.markDirty() directly.
                if (this.editor != null) {
                    this.editor.markDirty();
                }
            }
        };
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        // Sections are built top to bottom into a one-column grid, and refreshUiFromConfig comes
        // last because it reads every widget field the section builders assign.
        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();
        form.setText("THREDDS Harvesting Configuration");
        toolkit.decorateFormHeading(form.getForm());

        Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));

        // === Section 1: Actions ===
        createActionsSection(body, toolkit);

        // === Section 2: General & Catalogs Settings ===
        createSourceTargetSection(body, toolkit);

        // === Section 3: Resolutions Checkboxes ===
        createResolutionsSection(body, toolkit);

        // === Section 4: Concurrency & Scheduling 24/7 ===
        createConcurrencySection(body, toolkit);

        // === Section 5: Execution Mode & AWS Docker ===
        createDockerExecutionSection(body, toolkit);

        // Initialize values
        refreshUiFromConfig();
    }

    /**
     * Three push buttons in a three-column grid, so they sit side by side on one row; each
     * delegates to one of the run or sync methods below.
     */
    private void createActionsSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Execution Actions & Launch Configuration");
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(3, false));
        client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        section.setClient(client);

        // Button Run Local
        Button runLocalBtn = toolkit.createButton(client, "▶ Run Local Harvesting", SWT.PUSH);
        runLocalBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        runLocalBtn.setToolTipText("Execute THREDDS Harvester in local Eclipse workspace");
        // The handler only dispatches; runLocalHarvest flushes the form into the configuration
        // before anything is scheduled.
        runLocalBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                runLocalHarvest();
            }
        });

        // Button Run Distant Docker
        Button runDockerBtn = toolkit.createButton(client, "☁ Run Distant Docker Harvester", SWT.PUSH);
        runDockerBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        runDockerBtn.setToolTipText("Launch distant container container-registry.example/thredds-harvester:latest");
        runDockerBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                runDistantDockerHarvest();
            }
        });

        // Button Sync to Launch Configuration
        Button syncLaunchBtn = toolkit.createButton(client, "🔄 Sync to Launch Config", SWT.PUSH);
        syncLaunchBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        syncLaunchBtn.setToolTipText("Create or update Eclipse Launch Configuration for this harvest profile");
        syncLaunchBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                syncToLaunchConfiguration();
            }
        });
    }

    /**
     * Three-column grid: each row is a label plus a field spanning two columns, except the source
     * file row, where the field takes one column and the browse buttons the third.
     */
    private void createSourceTargetSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("General Settings & Catalog Sources");
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(3, false));
        client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        section.setClient(client);

        // Name
        toolkit.createLabel(client, "Profile Name:");
        // A span of 2 fills the rest of the row after the label, so the next label starts a new
        // row.
        nameText = toolkit.createText(client, "", SWT.BORDER);
        GridData gdName = new GridData(GridData.FILL_HORIZONTAL);
        gdName.horizontalSpan = 2;
        nameText.setLayoutData(gdName);
        nameText.addModifyListener(modifyListener);

        // Description
        toolkit.createLabel(client, "Description:");
        descText = toolkit.createText(client, "", SWT.BORDER);
        GridData gdDesc = new GridData(GridData.FILL_HORIZONTAL);
        gdDesc.horizontalSpan = 2;
        descText.setLayoutData(gdDesc);
        descText.addModifyListener(modifyListener);

        // Source File
        toolkit.createLabel(client, "Source .thredds File:");
        // No span here, unlike the other fields, because the browse button composite must take the
        // third column of this row.
        sourceFileText = toolkit.createText(client, "", SWT.BORDER);
        sourceFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sourceFileText.addModifyListener(modifyListener);

        // Zero margins keep the two buttons level with the text field next to them; equal-width
        // columns give both buttons the same width.
        Composite btnComp = toolkit.createComposite(client);
        GridLayout gl = new GridLayout(2, true);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        btnComp.setLayout(gl);

        Button browseWsBtn = toolkit.createButton(btnComp, "Workspace...", SWT.PUSH);
        browseWsBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Lists the whole workspace tree; only an IFile result is used, so choosing a
                // project or folder leaves the field unchanged. The value is the
                // workspace-relative full path in OS form, e.g. /proj/cat.thredds becomes
                // \proj\cat.thredds on Windows. setText fires modifyListener, so the model is
                // updated and marked dirty.
                ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getSite().getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
                dialog.setTitle("Select Source THREDDS File");
                dialog.setMessage("Choose a .thredds catalog file from workspace:");
                dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
                if (dialog.open() == Window.OK) {
                    Object first = dialog.getFirstResult();
                    if (first instanceof IFile) {
                        sourceFileText.setText(((IFile) first).getFullPath().toOSString());
                    }
                }
            }
        });

        Button browseFsBtn = toolkit.createButton(btnComp, "File System...", SWT.PUSH);
        browseFsBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // FileDialog.open returns the absolute path chosen, or null on cancel, so cancel
                // leaves the current value in place.
                FileDialog fd = new FileDialog(getSite().getShell(), SWT.OPEN);
                fd.setText("Select Source THREDDS File");
                // The second filter lets the user switch to any file when the source has another
                // extension.
                fd.setFilterExtensions(new String[] { "*.thredds", "*.*" });
                String selected = fd.open();
                if (selected != null) {
                    sourceFileText.setText(selected);
                }
            }
        });

        // Direct Catalog URL
        toolkit.createLabel(client, "Direct Catalog URL:");
        // This field is bound to the configuration's targetUrl property in both sync methods.
        directUrlText = toolkit.createText(client, "", SWT.BORDER);
        GridData gdUrl = new GridData(GridData.FILL_HORIZONTAL);
        gdUrl.horizontalSpan = 2;
        directUrlText.setLayoutData(gdUrl);
        // setMessage only shows a hint while the field is empty; it is never read back, so an
        // empty field stays an empty string in the model.
        directUrlText.setMessage("http://localhost:8080/thredds/catalog.xml");
        directUrlText.addModifyListener(modifyListener);

        // Target File
        toolkit.createLabel(client, "Target Harvested File:");
        targetFileText = toolkit.createText(client, "", SWT.BORDER);
        GridData gdTarget = new GridData(GridData.FILL_HORIZONTAL);
        gdTarget.horizontalSpan = 2;
        targetFileText.setLayoutData(gdTarget);
        targetFileText.setMessage("harvested_catalog.thredds");
        targetFileText.addModifyListener(modifyListener);

        // Fragments Directory
        toolkit.createLabel(client, "Fragments Directory:");
        fragmentsDirText = toolkit.createText(client, "", SWT.BORDER);
        GridData gdFrag = new GridData(GridData.FILL_HORIZONTAL);
        gdFrag.horizontalSpan = 2;
        fragmentsDirText.setLayoutData(gdFrag);
        fragmentsDirText.setMessage("fragments");
        fragmentsDirText.addModifyListener(modifyListener);
    }

    /**
     * Five columns put all five protocol check boxes on a single row.
     */
    private void createResolutionsSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Resolutions & Protocol Solvers");
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(5, false));
        client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        section.setClient(client);

        // Check buttons do not fire ModifyListener, so each box needs its own selection listener.
        // No updatingUi check is needed: SWT's programmatic setSelection does not send selection
        // events.
        odapCheck = toolkit.createButton(client, "OpenDAP (odap)", SWT.CHECK);
        odapCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateConfigFromUi();
                editor.markDirty();
            }
        });

        ncmlCheck = toolkit.createButton(client, "NcML (ncml)", SWT.CHECK);
        ncmlCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateConfigFromUi();
                editor.markDirty();
            }
        });

        wmsCheck = toolkit.createButton(client, "WMS (wms)", SWT.CHECK);
        wmsCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateConfigFromUi();
                editor.markDirty();
            }
        });

        wcsCheck = toolkit.createButton(client, "WCS (wcs)", SWT.CHECK);
        wcsCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateConfigFromUi();
                editor.markDirty();
            }
        });

        uddcCheck = toolkit.createButton(client, "UDDC (uddc)", SWT.CHECK);
        uddcCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateConfigFromUi();
                editor.markDirty();
            }
        });
    }

    /**
     * Three-column rows of label, control and hint text; the two check boxes span all three
     * columns to sit on their own rows.
     */
    private void createConcurrencySection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Concurrency & 24/7 Daemon Scheduling");
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(3, false));
        client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        section.setClient(client);

        // nbThreads
        toolkit.createLabel(client, "Worker Threads (nbThreads):");
        // Range 1 to 128 threads. SWT clamps out-of-range values in setSelection, so a configured
        // 0 shows as 1, and the next edit anywhere writes 1 back to the model.
        nbThreadsSpinner = new Spinner(client, SWT.BORDER);
        nbThreadsSpinner.setMinimum(1);
        nbThreadsSpinner.setMaximum(128);
        nbThreadsSpinner.setIncrement(1);
        nbThreadsSpinner.addModifyListener(modifyListener);
        toolkit.createLabel(client, "(parallel catalog/dataset harvesting worker jobs)");

        // continuous 24/7
        continuousCheck = toolkit.createButton(client, "Run continuously 24/7 (daemon loop)", SWT.CHECK);
        GridData gdCont = new GridData(GridData.FILL_HORIZONTAL);
        gdCont.horizontalSpan = 3;
        continuousCheck.setLayoutData(gdCont);
        // Refers to intervalSpinner, created further down; the field is assigned before any click
        // can run this handler.
        continuousCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The interval only matters for continuous runs, so the spinner is greyed out
                // otherwise. Its value is still copied into the model while disabled.
                intervalSpinner.setEnabled(continuousCheck.getSelection());
                updateConfigFromUi();
                editor.markDirty();
            }
        });

        // interval seconds
        toolkit.createLabel(client, "Cycle Interval (seconds):");
        intervalSpinner = new Spinner(client, SWT.BORDER);
        // Minimum is set before maximum, against SWT's defaults of 0 and 100. The 864000 upper
        // bound is 10 × 86400 seconds, and each arrow step moves by 60 seconds.
        intervalSpinner.setMinimum(10);
        intervalSpinner.setMaximum(864000); // up to 10 days
        intervalSpinner.setIncrement(60);
        intervalSpinner.addModifyListener(modifyListener);
        toolkit.createLabel(client, "(e.g. 3600 = 1 hour)");

        // auto save
        autoSaveCheck = toolkit.createButton(client, "Enable periodic auto-save (every 10s)", SWT.CHECK);
        GridData gdAuto = new GridData(GridData.FILL_HORIZONTAL);
        gdAuto.horizontalSpan = 3;
        autoSaveCheck.setLayoutData(gdAuto);
        autoSaveCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateConfigFromUi();
                editor.markDirty();
            }
        });
    }

    private void createDockerExecutionSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Execution Target & Distant Cloud Settings (AWS ECR / Docker)");
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(2, false));
        client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        section.setClient(client);

        // Execution Mode
        toolkit.createLabel(client, "Execution Mode:");
        // Read-only, so the user can only pick a listed entry. The order of the add calls sets the
        // index mapping used by both sync methods: 0 is LOCAL, 1 is DISTANT_DOCKER.
        executionModeCombo = new Combo(client, SWT.DROP_DOWN | SWT.READ_ONLY);
        executionModeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        executionModeCombo.add(ExecutionMode.LOCAL.getLabel());
        executionModeCombo.add(ExecutionMode.DISTANT_DOCKER.getLabel());
        executionModeCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                updateConfigFromUi();
                editor.markDirty();
            }
        });

        // Docker Image
        toolkit.createLabel(client, "AWS ECR Docker Image Tag:");
        // Plain text fields bound one to one to the configuration's docker image, region and
        // container name properties.
        dockerImageText = toolkit.createText(client, "", SWT.BORDER);
        dockerImageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        dockerImageText.addModifyListener(modifyListener);

        // Aws Region
        toolkit.createLabel(client, "AWS Region:");
        awsRegionText = toolkit.createText(client, "", SWT.BORDER);
        awsRegionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        awsRegionText.addModifyListener(modifyListener);

        // Container name
        toolkit.createLabel(client, "Container Name:");
        containerNameText = toolkit.createText(client, "", SWT.BORDER);
        containerNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        containerNameText.addModifyListener(modifyListener);
    }

    /**
     * Public so the model can be pushed into the form again after the configuration changes
     * outside this page. nameText stands in for all widgets, as every one is built in the same
     * createFormContent call.
     */
    public void refreshUiFromConfig() {
        HarvestingConfiguration c = editor.getConfiguration();
        if (c == null || nameText == null || nameText.isDisposed()) {
            return;
        }

        // The finally block clears the flag even if a setter throws. SWT's Text.setText rejects
        // null, so a null getter value stops the reload partway and leaves later widgets with
        // their old values.
        updatingUi = true;
        try {
            nameText.setText(c.getName());
            descText.setText(c.getDescription());
            sourceFileText.setText(c.getSourceFile());
            directUrlText.setText(c.getTargetUrl());
            targetFileText.setText(c.getTargetFile());
            fragmentsDirText.setText(c.getTargetFragmentsDir());

            odapCheck.setSelection(c.isEnableOdap());
            ncmlCheck.setSelection(c.isEnableNcml());
            wmsCheck.setSelection(c.isEnableWms());
            wcsCheck.setSelection(c.isEnableWcs());
            uddcCheck.setSelection(c.isEnableUddc());

            // Spinner setSelection fires modifyListener like Text.setText does; the updatingUi
            // flag covers both.
            nbThreadsSpinner.setSelection(c.getNbThreads());
            continuousCheck.setSelection(c.isContinuous());
            intervalSpinner.setSelection(c.getIntervalSeconds());
            intervalSpinner.setEnabled(c.isContinuous());
            autoSaveCheck.setSelection(c.isAutoSave());

            // Any mode other than DISTANT_DOCKER, null included, shows as the first entry.
            if (c.getExecutionMode() == ExecutionMode.DISTANT_DOCKER) {
                executionModeCombo.select(1);
            } else {
                executionModeCombo.select(0);
            }
            dockerImageText.setText(c.getDockerImage());
            awsRegionText.setText(c.getAwsRegion());
            containerNameText.setText(c.getDockerContainerName());
        } finally {
            updatingUi = false;
        }
    }

    /**
     * Copies every widget into the configuration in one pass. The same null and dispose guard as
     * the reload makes early listener calls and calls after disposal do nothing.
     */
    private void updateConfigFromUi() {
        HarvestingConfiguration c = editor.getConfiguration();
        if (c == null || nameText == null || nameText.isDisposed()) {
            return;
        }

        c.setName(nameText.getText());
        c.setDescription(descText.getText());
        c.setSourceFile(sourceFileText.getText());
        c.setTargetUrl(directUrlText.getText());
        c.setTargetFile(targetFileText.getText());
        c.setTargetFragmentsDir(fragmentsDirText.getText());

        c.setEnableOdap(odapCheck.getSelection());
        c.setEnableNcml(ncmlCheck.getSelection());
        c.setEnableWms(wmsCheck.getSelection());
        c.setEnableWcs(wcsCheck.getSelection());
        c.setEnableUddc(uddcCheck.getSelection());

        c.setNbThreads(nbThreadsSpinner.getSelection());
        c.setContinuous(continuousCheck.getSelection());
        c.setIntervalSeconds(intervalSpinner.getSelection());
        c.setAutoSave(autoSaveCheck.getSelection());

        // getSelectionIndex returns -1 when nothing is selected; that case and index 0 both map to
        // LOCAL.
        int selMode = executionModeCombo.getSelectionIndex();
        if (selMode == 1) {
            c.setExecutionMode(ExecutionMode.DISTANT_DOCKER);
        } else {
            c.setExecutionMode(ExecutionMode.LOCAL);
        }
        c.setDockerImage(dockerImageText.getText());
        c.setAwsRegion(awsRegionText.getText());
        c.setDockerContainerName(containerNameText.getText());
    }

    /**
     * Flushes the form first so the job sees edits made since the last listener call. The
     * configuration is fetched again inside run(), on a worker thread, when the job actually
     * starts.
     */
    private void runLocalHarvest() {
        updateConfigFromUi();
        Job job = new Job("Local THREDDS Harvest: " + editor.getConfiguration().getName()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return HarvestingRunnerService.getInstance().runLocalHarvest(editor.getConfiguration(), monitor);
            }
        };
        // Marks the run as user-initiated, so the workbench shows its progress to the user. The
        // IStatus the runner returns becomes the job's result.
        job.setUser(true);
        job.schedule();
    }

    /**
     * Same flow as the local run, but delegating to the Docker entry point of the same runner
     * singleton.
     */
    private void runDistantDockerHarvest() {
        updateConfigFromUi();
        Job job = new Job("Distant Docker Harvest (ECR): " + editor.getConfiguration().getName()) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                return HarvestingRunnerService.getInstance().runDistantDockerHarvest(editor.getConfiguration(), monitor);
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Writes the current profile as an Eclipse launch configuration of the type with the id below,
     * carrying the fields a harvester launch reads.
     */
    private void syncToLaunchConfiguration() {
        updateConfigFromUi();
        try {
            ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
            ILaunchConfigurationType type = manager.getLaunchConfigurationType("org.lanvivio.capella.datascience.thredds.server.harvester.launch.ConfigurationType");
            String configName = editor.getConfiguration().getName();
            // A null or whitespace-only profile name falls back to a fixed default, so the
            // generated name is never blank.
            if (configName == null || configName.trim().isEmpty()) {
                configName = "THREDDS Harvester";
            }
            
            // generateLaunchConfigurationName returns a name not already used by an existing
            // configuration, derived from configName. A null container stores the configuration in
            // workspace metadata instead of a project file.
            ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(configName));
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.sourceFile", editor.getConfiguration().getSourceFile());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetFile", editor.getConfiguration().getTargetFile());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetUrl", editor.getConfiguration().getTargetUrl());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.resolutions", editor.getConfiguration().getResolutionsString());
            // The int and boolean setAttribute overloads store typed values, so launch code must
            // read these keys with the matching int and boolean getters.
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.nbThreads", editor.getConfiguration().getNbThreads());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.continuous", editor.getConfiguration().isContinuous());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.interval", editor.getConfiguration().getIntervalSeconds());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.autoSave", editor.getConfiguration().isAutoSave());
            // Stores the enum constant's name, not the label shown in the combo, so it can be
            // turned back with ExecutionMode.valueOf.
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.executionMode", editor.getConfiguration().getExecutionMode().name());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.dockerImage", editor.getConfiguration().getDockerImage());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.awsRegion", editor.getConfiguration().getAwsRegion());
            wc.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.containerName", editor.getConfiguration().getDockerContainerName());
            
            // doSave returns the persisted configuration; its name is shown because the generated
            // name can differ from the profile name.
            ILaunchConfiguration saved = wc.doSave();
            MessageDialog.openInformation(getSite().getShell(), "Launch Configuration Synchronized", 
                "Harvester launch configuration '" + saved.getName() + "' created/updated successfully.");
        } catch (Exception ex) {
            // Catches every exception type, CoreException from the launch API or a runtime failure
            // such as an unregistered type id, and shows its message in an error dialog.
            MessageDialog.openError(getSite().getShell(), "Error", "Failed to create launch configuration: " + ex.getMessage());
        }
    }
}
