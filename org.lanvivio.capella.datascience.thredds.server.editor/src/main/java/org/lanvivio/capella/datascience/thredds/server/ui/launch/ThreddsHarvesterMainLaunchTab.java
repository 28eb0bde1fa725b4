/*
 * Builds the main tab of a launch configuration dialog for a catalog harvester and moves its
 * settings between the widgets and launch configuration attributes. createControl builds five
 * widget groups; setDefaults writes default attribute values, initializeFrom copies stored
 * attributes into the widgets, and performApply writes the widget state back. The three methods
 * share the same literal attribute keys and the same default values, so a key or default changed
 * in one must be changed in all three. initializeFrom and performApply read the widget fields, so
 * createControl must run first. Every edit goes through the shared listener, which marks the tab
 * dirty and refreshes the dialog.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;
import org.lanvivio.capella.datascience.thredds.server.ui.Activator;

/**
 * The main launch configuration tab for the THREDDS Harvester.
 */
@SuppressWarnings({ "checkstyle:LineLength", "checkstyle:MagicNumber" })
public class ThreddsHarvesterMainLaunchTab extends AbstractLaunchConfigurationTab {

  // The source field may hold either a workspace-relative path or an absolute file system path,
  // depending on which browse button filled it.
  private Text sourceFileText;
  private Text targetFileText;
  private Text directUrlText;

  // Each checkbox maps to one token of the comma-separated resolutions attribute, so the token
  // spelling here must match the strings used in initializeFrom and performApply.
  private Button odapCheck;
  private Button ncmlCheck;
  private Button wmsCheck;
  private Button wcsCheck;
  private Button uddcCheck;

  private Button continuousCheck;
  private Spinner intervalSpinner;
  private Spinner nbThreadsSpinner;
  private Button autoSaveCheck;

  // The combo's selection index is used directly as an ExecutionMode ordinal; this holds only
  // because the items are added in values() order.
  private Combo executionModeCombo;
  private Text dockerImageText;
  private Text awsRegionText;
  private Text containerNameText;

  // These EC2 widgets are enabled only while the EC2_SNAPSHOT mode is selected; see
  // updateModeControls.
  private Text snapshotIdText;
  private Spinner ec2DiskSizeSpinner;
  private Combo ec2InstanceTypeCombo;
  private Text ec2VpcText;

  // These are only suggestions for the editable instance-type combo; a typed value outside this
  // list is saved unchanged.
  private static final String[] COMMON_INSTANCE_TYPES = { //
          "t3.nano", "t3.micro", "t3.small", "t3.medium", "t3.large", "t3.xlarge", "t3.2xlarge", //
          "c5.large", "c5.xlarge", "c5.2xlarge", "c5.4xlarge", //
          "m5.large", "m5.xlarge", "m5.2xlarge", "m5.4xlarge", //
          "r5.large", "r5.xlarge", "r5.2xlarge" //
  };

  // Shared by every text, combo and spinner so that any edit marks the tab dirty and asks the
  // dialog to refresh its Apply state and validation.
  private ModifyListener modifyListener = e -> {
    setDirty(true);
    updateLaunchConfigurationDialog();
  };

  @Override
  public void createControl(Composite parent) {
    Composite main = new Composite(parent, SWT.NONE);
    main.setLayout(new GridLayout(1, false));
    main.setLayoutData(new GridData(GridData.FILL_BOTH));

    // Groups are stacked in the single-column layout in call order; widget enablement by mode is
    // not applied here but on the first initializeFrom.
    createExecutionModeGroup(main);
    createEc2SnapshotGroup(main);
    createSourceGroup(main);
    createResolutionGroup(main);
    createDaemonGroup(main);

    setControl(main);
  }

  private void createExecutionModeGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("Execution Mode & Distant Cloud / Docker Settings");
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label lMode = new Label(group, SWT.NONE);
    lMode.setText("Execution Target:");
    executionModeCombo = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
    executionModeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Adding labels in values() order keeps index i equal to the ordinal of the i-th constant,
    // which updateModeControls, initializeFrom and performApply all rely on.
    for (HarvestingConfiguration.ExecutionMode mode : HarvestingConfiguration.ExecutionMode.values()) {
      executionModeCombo.add(mode.getLabel());
    }
    executionModeCombo.select(0);
    executionModeCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Enablement is recomputed before the dirty flag so the dialog refresh sees the new mode's
        // controls.
        updateModeControls();
        setDirty(true);
        updateLaunchConfigurationDialog();
      }
    });

    Label lDocker = new Label(group, SWT.NONE);
    lDocker.setText("Distant ECR Docker Image:");
    dockerImageText = new Text(group, SWT.BORDER);
    dockerImageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // This initial text matches the default written by setDefaults and used by initializeFrom;
    // keep the three in step.
    dockerImageText.setText("ecr-registry.example/thredds-harvester:latest");
    dockerImageText.addModifyListener(modifyListener);

    Label lRegion = new Label(group, SWT.NONE);
    lRegion.setText("AWS Region:");
    awsRegionText = new Text(group, SWT.BORDER);
    awsRegionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    awsRegionText.setText("us-east-1");
    awsRegionText.addModifyListener(modifyListener);

    Label lContainer = new Label(group, SWT.NONE);
    lContainer.setText("Container Name:");
    containerNameText = new Text(group, SWT.BORDER);
    containerNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    containerNameText.setText("thredds-harvester");
    containerNameText.addModifyListener(modifyListener);
  }

  private void createEc2SnapshotGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("AWS EC2 Snapshot & AWS Dploy Settings");
    group.setLayout(new GridLayout(2, false));
    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    // EC2 Snapshot ID
    Label lSnapshotId = new Label(group, SWT.NONE);
    lSnapshotId.setText("EC2 Snapshot ID:");
    snapshotIdText = new Text(group, SWT.BORDER);
    snapshotIdText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // setMessage shows a grey hint only; an untouched field stays empty and is saved as an empty
    // string.
    snapshotIdText.setMessage("snap-0123456789abcdef0");
    snapshotIdText.addModifyListener(modifyListener);

    // EC2 Instance Type (editable combo with common types)
    Label lInstanceType = new Label(group, SWT.NONE);
    lInstanceType.setText("EC2 Instance Type:");
    // DROP_DOWN without READ_ONLY makes the combo editable, so performApply reads getText rather
    // than a selection index.
    ec2InstanceTypeCombo = new Combo(group, SWT.DROP_DOWN);
    ec2InstanceTypeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    for (String instanceType : COMMON_INSTANCE_TYPES) {
      ec2InstanceTypeCombo.add(instanceType);
    }
    ec2InstanceTypeCombo.setText("t3.medium");
    ec2InstanceTypeCombo.addModifyListener(modifyListener);

    // EBS Disk size
    Label lDiskSize = new Label(group, SWT.NONE);
    lDiskSize.setText("EBS Disk Size (GB):");
    ec2DiskSizeSpinner = new Spinner(group, SWT.BORDER);
    // Range is 10 to 2000 GB in steps of 10; the starting value comes from
    // HarvestingConfiguration.DEFAULT_DISK_SIZE_GB.
    ec2DiskSizeSpinner.setMinimum(10);
    ec2DiskSizeSpinner.setMaximum(2000);
    ec2DiskSizeSpinner.setSelection(HarvestingConfiguration.DEFAULT_DISK_SIZE_GB);
    ec2DiskSizeSpinner.setIncrement(10);
    ec2DiskSizeSpinner.addModifyListener(modifyListener);

    // VPC Name / VPC ID
    Label lVpcId = new Label(group, SWT.NONE);
    lVpcId.setText("VPC ID / Name:");
    ec2VpcText = new Text(group, SWT.BORDER);
    ec2VpcText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    ec2VpcText.setMessage("vpc-0123456789abcdef0 or default");
    ec2VpcText.addModifyListener(modifyListener);
  }

  private void updateModeControls() {
    int selIdx = executionModeCombo.getSelectionIndex();
    // If nothing is selected the index is -1, which matches neither ordinal, so every
    // mode-specific control is disabled.
    boolean isDocker = selIdx == HarvestingConfiguration.ExecutionMode.DISTANT_DOCKER.ordinal();
    boolean isEc2 = selIdx == HarvestingConfiguration.ExecutionMode.EC2_SNAPSHOT.ordinal();

    // The image and region are used by both remote modes, the container name only by Docker, and
    // the four EC2 fields only by EC2; any other mode disables all of them.
    dockerImageText.setEnabled(isDocker || isEc2);
    awsRegionText.setEnabled(isDocker || isEc2);
    containerNameText.setEnabled(isDocker);

    snapshotIdText.setEnabled(isEc2);
    ec2InstanceTypeCombo.setEnabled(isEc2);
    ec2DiskSizeSpinner.setEnabled(isEc2);
    ec2VpcText.setEnabled(isEc2);
  }

  private void createSourceGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("Catalog Source & Destination");
    // Three columns: label, text field, and a button box; the later rows span their text field
    // over the last two columns to stay aligned.
    group.setLayout(new GridLayout(3, false));
    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label lSource = new Label(group, SWT.NONE);
    lSource.setText("Source .thredds File:");
    sourceFileText = new Text(group, SWT.BORDER);
    sourceFileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    sourceFileText.addModifyListener(modifyListener);

    // Horizontal button box for source choose actions
    Composite btnComp = new Composite(group, SWT.NONE);
    // Two equal-width columns with zero margins keep the button pair flush with the surrounding
    // grid.
    GridLayout gl = new GridLayout(2, true);
    gl.marginWidth = 0;
    gl.marginHeight = 0;
    btnComp.setLayout(gl);
    
    Button browseWsBtn = new Button(btnComp, SWT.PUSH);
    browseWsBtn.setText("Workspace...");
    browseWsBtn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Shows the workspace resource tree rooted at the workspace root; only a selected IFile is
        // accepted, so picking a project or folder leaves the field unchanged.
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
        dialog.setTitle("Select Source THREDDS File");
        dialog.setMessage("Choose a .thredds catalog file from workspace:");
        dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
        if (dialog.open() == org.eclipse.jface.window.Window.OK) {
          Object first = dialog.getFirstResult();
          if (first instanceof IFile) {
            // The full path is workspace-relative and uses OS separators, e.g. file a.thredds in
            // project cat becomes "/cat/a.thredds" on Unix-like systems and "\cat\a.thredds" on
            // Windows.
            sourceFileText.setText(((IFile) first).getFullPath().toOSString());
          }
        }
      }
    });

    Button browseFsBtn = new Button(btnComp, SWT.PUSH);
    browseFsBtn.setText("File System...");
    browseFsBtn.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
        fd.setText("Select Source THREDDS File");
        fd.setFilterExtensions(new String[] { "*.thredds", "*.*" });
        // FileDialog.open returns null when the dialog is cancelled, in which case the field keeps
        // its previous text.
        String selected = fd.open();
        if (selected != null) {
          sourceFileText.setText(selected);
        }
      }
    });

    Label lUrl = new Label(group, SWT.NONE);
    lUrl.setText("Or Direct Catalog URL:");
    directUrlText = new Text(group, SWT.BORDER);
    GridData gdUrl = new GridData(GridData.FILL_HORIZONTAL);
    // Spanning two columns covers the text and button-box columns of the source row above.
    gdUrl.horizontalSpan = 2;
    directUrlText.setLayoutData(gdUrl);
    directUrlText.setMessage("http://localhost:8080/thredds/catalog.xml");
    directUrlText.addModifyListener(modifyListener);

    Label lTarget = new Label(group, SWT.NONE);
    lTarget.setText("Target Harvested File:");
    targetFileText = new Text(group, SWT.BORDER);
    GridData gdTarget = new GridData(GridData.FILL_HORIZONTAL);
    gdTarget.horizontalSpan = 2;
    targetFileText.setLayoutData(gdTarget);
    targetFileText.setMessage("harvested_catalog.thredds");
    targetFileText.addModifyListener(modifyListener);
  }

  private void createResolutionGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("Resolution Solvers");
    // Five columns put all five solver checkboxes on one row.
    group.setLayout(new GridLayout(5, false));
    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    odapCheck = new Button(group, SWT.CHECK);
    odapCheck.setText("OpenDAP (odap)");
    // OpenDAP, NcML and WMS start checked, matching the "odap,ncml,wms" default written by
    // setDefaults.
    odapCheck.setSelection(true);
    odapCheck.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDirty(true);
        updateLaunchConfigurationDialog();
      }
    });

    ncmlCheck = new Button(group, SWT.CHECK);
    ncmlCheck.setText("NcML (ncml)");
    ncmlCheck.setSelection(true);
    ncmlCheck.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDirty(true);
        updateLaunchConfigurationDialog();
      }
    });

    wmsCheck = new Button(group, SWT.CHECK);
    wmsCheck.setText("WMS (wms)");
    wmsCheck.setSelection(true);
    wmsCheck.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDirty(true);
        updateLaunchConfigurationDialog();
      }
    });

    wcsCheck = new Button(group, SWT.CHECK);
    wcsCheck.setText("WCS (wcs)");
    wcsCheck.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDirty(true);
        updateLaunchConfigurationDialog();
      }
    });

    uddcCheck = new Button(group, SWT.CHECK);
    uddcCheck.setText("UDDC (uddc)");
    uddcCheck.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDirty(true);
        updateLaunchConfigurationDialog();
      }
    });
  }

  private void createDaemonGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("Concurrency & 24/7 Scheduling Settings");
    group.setLayout(new GridLayout(3, false));
    group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label lThreads = new Label(group, SWT.NONE);
    lThreads.setText("Concurrent Threads (nbThreads):");
    nbThreadsSpinner = new Spinner(group, SWT.BORDER);
    nbThreadsSpinner.setMinimum(1);
    nbThreadsSpinner.setMaximum(128);
    // Defaults to the processor count but never below 2: one core gives 2, eight cores give 8; the
    // spinner maximum caps it at 128.
    nbThreadsSpinner.setSelection(Math.max(2, Runtime.getRuntime().availableProcessors()));
    nbThreadsSpinner.setIncrement(1);
    nbThreadsSpinner.addModifyListener(modifyListener);
    Label lNbTooltip = new Label(group, SWT.NONE);
    lNbTooltip.setText("(parallel catalog/dataset harvesting worker jobs)");

    continuousCheck = new Button(group, SWT.CHECK);
    continuousCheck.setText("Run continuously 24/7 (daemon loop)");
    GridData gdCont = new GridData(GridData.FILL_HORIZONTAL);
    gdCont.horizontalSpan = 3;
    continuousCheck.setLayoutData(gdCont);
    continuousCheck.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The interval only applies to continuous runs, so its spinner follows the checkbox state.
        intervalSpinner.setEnabled(continuousCheck.getSelection());
        setDirty(true);
        updateLaunchConfigurationDialog();
      }
    });

    Label lInterval = new Label(group, SWT.NONE);
    lInterval.setText("Harvest Cycle Interval (seconds):");
    intervalSpinner = new Spinner(group, SWT.BORDER);
    // Range 10 seconds to 864000 seconds, which is 10 days, stepping by one minute.
    intervalSpinner.setMinimum(10);
    intervalSpinner.setMaximum(864000);
    intervalSpinner.setSelection(3600);
    intervalSpinner.setIncrement(60);
    // Starts disabled to agree with the continuous default of false; initializeFrom then resets it
    // from the stored value.
    intervalSpinner.setEnabled(false);
    intervalSpinner.addModifyListener(modifyListener);
    Label lInterTooltip = new Label(group, SWT.NONE);
    lInterTooltip.setText("(e.g., 3600 = 1 hour)");

    autoSaveCheck = new Button(group, SWT.CHECK);
    // Only a boolean is stored for this option; the tab itself defines no save period.
    autoSaveCheck.setText("Enable periodic auto-save (every 10s)");
    autoSaveCheck.setSelection(true);
    GridData gdAuto = new GridData(GridData.FILL_HORIZONTAL);
    gdAuto.horizontalSpan = 3;
    autoSaveCheck.setLayoutData(gdAuto);
    autoSaveCheck.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        setDirty(true);
        updateLaunchConfigurationDialog();
      }
    });
  }

  @Override
  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    // The mode is stored by enum constant name rather than ordinal, so reordering the enum does
    // not change what a saved configuration means.
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.executionMode", HarvestingConfiguration.ExecutionMode.LOCAL.name());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.dockerImage", "ecr-registry.example/thredds-harvester:latest");
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.awsRegion", "us-east-1");
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.containerName", "thredds-harvester");
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2SnapshotId", "");
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2DiskSize", HarvestingConfiguration.DEFAULT_DISK_SIZE_GB);
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2InstanceType", "t3.medium");
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2VpcId", "");

    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.sourceFile", "");
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetFile", "harvested.thredds");
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetUrl", "");
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.resolutions", "odap,ncml,wms");
    // Evaluated on each call, so the default thread count depends on the machine that creates the
    // configuration.
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.nbThreads", Math.max(2, Runtime.getRuntime().availableProcessors()));
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.continuous", false);
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.interval", 3600);
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.autoSave", true);
  }

  @Override
  public void initializeFrom(ILaunchConfiguration configuration) {
    try {
      // An absent attribute falls back to LOCAL.
      String execMode = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.executionMode", HarvestingConfiguration.ExecutionMode.LOCAL.name());
      try {
        // valueOf throws IllegalArgumentException for a name that is not a constant, e.g. from an
        // older configuration, and the catch then selects the first mode.
        executionModeCombo.select(HarvestingConfiguration.ExecutionMode.valueOf(execMode).ordinal());
      } catch (Exception e) {
        executionModeCombo.select(0);
      }

      dockerImageText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.dockerImage", "ecr-registry.example/thredds-harvester:latest"));
      awsRegionText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.awsRegion", "us-east-1"));
      containerNameText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.containerName", "thredds-harvester"));
      snapshotIdText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2SnapshotId", ""));
      // Spinner.setSelection clamps out-of-range values, so a stored 5000 shows as 2000 and will
      // be saved as 2000 on the next apply.
      ec2DiskSizeSpinner.setSelection(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2DiskSize", HarvestingConfiguration.DEFAULT_DISK_SIZE_GB));
      ec2InstanceTypeCombo.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2InstanceType", "t3.medium"));
      ec2VpcText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2VpcId", ""));

      // Runs after the mode combo has been set so enablement matches the loaded mode and not the
      // previous one.
      updateModeControls();

      sourceFileText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.sourceFile", ""));
      targetFileText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetFile", "harvested.thredds"));
      directUrlText.setText(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetUrl", ""));

      // Each checkbox uses a plain substring test on the stored list; a missing attribute gives
      // "odap,ncml,wms", checking the first three.
      String resolutions = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.resolutions", "odap,ncml,wms");
      odapCheck.setSelection(resolutions.contains("odap"));
      ncmlCheck.setSelection(resolutions.contains("ncml"));
      wmsCheck.setSelection(resolutions.contains("wms"));
      wcsCheck.setSelection(resolutions.contains("wcs"));
      uddcCheck.setSelection(resolutions.contains("uddc"));

      // A stored value above 128 or below 1 is clamped by the spinner range.
      nbThreadsSpinner.setSelection(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.nbThreads", Math.max(2, Runtime.getRuntime().availableProcessors())));
      boolean continuous = configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.continuous", false);
      continuousCheck.setSelection(continuous);
      // The enabled state is taken from the stored flag rather than the checkbox listener, because
      // setSelection does not fire selection events.
      intervalSpinner.setEnabled(continuous);
      intervalSpinner.setSelection(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.interval", 3600));
      autoSaveCheck.setSelection(configuration.getAttribute("org.lanvivio.capella.datascience.thredds.harvester.autoSave", true));
    } catch (CoreException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    // getSelectionIndex returns -1 when nothing is selected; the range check then skips the write
    // and leaves the stored mode as it was.
    int selIdx = executionModeCombo.getSelectionIndex();
    if (selIdx >= 0 && selIdx < HarvestingConfiguration.ExecutionMode.values().length) {
      configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.executionMode", HarvestingConfiguration.ExecutionMode.values()[selIdx].name());
    }
    // Text values are trimmed, so surrounding spaces typed by the user are never stored.
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.dockerImage", dockerImageText.getText().trim());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.awsRegion", awsRegionText.getText().trim());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.containerName", containerNameText.getText().trim());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2SnapshotId", snapshotIdText.getText().trim());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2DiskSize", ec2DiskSizeSpinner.getSelection());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2InstanceType", ec2InstanceTypeCombo.getText().trim());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.ec2VpcId", ec2VpcText.getText().trim());

    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.sourceFile", sourceFileText.getText().trim());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetFile", targetFileText.getText().trim());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.targetUrl", directUrlText.getText().trim());

    // Builds the list in fixed order with a trailing comma after each token, e.g. odap and wms
    // checked gives "odap,wms," before trimming.
    StringBuilder sb = new StringBuilder();
    if (odapCheck.getSelection())
      sb.append("odap,");
    if (ncmlCheck.getSelection())
      sb.append("ncml,");
    if (wmsCheck.getSelection())
      sb.append("wms,");
    if (wcsCheck.getSelection())
      sb.append("wcs,");
    if (uddcCheck.getSelection())
      sb.append("uddc,");
    String res = sb.toString();
    // Drops the single trailing comma, giving "odap,wms"; with no box checked the string stays
    // empty and is stored as "".
    if (res.endsWith(","))
      res = res.substring(0, res.length() - 1);
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.resolutions", res);

    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.nbThreads", nbThreadsSpinner.getSelection());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.continuous", continuousCheck.getSelection());
    // The interval is saved even while its spinner is disabled, so the value survives turning
    // continuous mode off and on.
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.interval", intervalSpinner.getSelection());
    configuration.setAttribute("org.lanvivio.capella.datascience.thredds.harvester.autoSave", autoSaveCheck.getSelection());
  }

  @Override
  public String getName() {
    return "Harvester Configuration";
  }

  @Override
  public Image getImage() {
    // Looks the icon up by its path key in the plug-in image registry; a missing entry yields null
    // from the registry and any exception also gives null, so the tab just shows no image.
    try {
      return Activator.getDefault().getImageRegistry().get("icons/thredds.png");
    } catch (Exception e) {
      return null;
    }
  }
}
