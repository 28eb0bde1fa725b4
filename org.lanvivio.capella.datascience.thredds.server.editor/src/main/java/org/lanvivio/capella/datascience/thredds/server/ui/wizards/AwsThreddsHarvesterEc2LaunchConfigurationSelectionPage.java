/*
 * Adds three groups to the inherited EC2 launch configuration wizard page: harvester container
 * settings, a launch strategy with AMI discovery, and SSH key pair selection. createControl builds
 * these widgets after the superclass, wires each input to validatePage, and finishes with a key
 * pair discovery and an AMI scan. Key pairs come from the inherited EC2 client, the saved topology
 * configuration and local .pem files, and are merged into discoveredKeyPairs. The chosen key name
 * is pushed into the wizard's launch infos whenever the selection or the private key path changes.
 * AMI scans run as a background RepeatingJob that hands its results to a UIJob, which rewrites
 * discoveredAmis, the combo and launchMode; the job is stopped when a new scan starts and on
 * dispose.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import java.io.File;

import org.eclipse.aws.deploy.controller.utils.AWSTopologyConfigurationManager;
import org.eclipse.aws.dploy.AWS.creds.AwsKeyPair;
import org.eclipse.aws.dploy.model.deployment.utils.RepeatingJob;
import org.eclipse.aws.dploy.ui.ec2.wizards.AbstractAwsLaunchInstanceWizard;
import org.eclipse.aws.dploy.ui.ec2.wizards.AwsEc2IntancesLaunchConfigurationSelectionPage;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;

import software.amazon.awssdk.services.ec2.model.Image;

/**
 * Enhanced EC2 launch configuration page that adds Harvester-specific
 * sections:
 * <ul>
 * <li>Harvester docker-compose.yml values (container image, catalog URL,
 * resolvers, threads, EBS volume size).</li>
 * <li>AMI discovery & build strategy selector.</li>
 * <li>SSH key pair assignment (configure + assign private key).</li>
 * </ul>
 */
public class AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage extends AwsEc2IntancesLaunchConfigurationSelectionPage {

	/**
	 * Launch strategy chosen through the three radio buttons. launchMode holds the current value
	 * and decides whether validatePage requires a selected AMI. The label is only returned by
	 * getLabel; the radio texts are set separately in createControl.
	 */
	public enum HarvesterLaunchMode {
		REUSE_HARVESTER_AMI("Reuse Existing Harvester AMI"), //$NON-NLS-1$
		BUILD_HARVESTER_AMI("Build & Tag New Harvester AMI from Docker Image"), //$NON-NLS-1$
		CLOUD_INIT_DIRECT("Direct Launch with Cloud-Init Script"); //$NON-NLS-1$

		private final String label;

		HarvesterLaunchMode(final String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	/** Default Harvester container image (from docker-compose.yml). */
	public static final String DEFAULT_HARVESTER_IMAGE = HarvesterDockerComposeService.getInstance().getHarvesterImage();

	/** Default target catalog URL (from docker-compose.yml). */
	public static final String DEFAULT_TARGET_URL = HarvesterDockerComposeService.getInstance()
			.getHarvesterEnv("HARVEST_TARGET_URL", "https://thredds.ucar.edu/thredds/catalog/idd/forecastModels.xml"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Default resolutions (from docker-compose.yml). */
	public static final String DEFAULT_RESOLUTIONS = HarvesterDockerComposeService.getInstance()
			.getHarvesterEnv("HARVEST_RESOLUTIONS", "odap,ncml,wms"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Default number of threads (from docker-compose.yml). */
	public static final int DEFAULT_NB_THREADS = Integer
			.parseInt(HarvesterDockerComposeService.getInstance().getHarvesterEnv("HARVEST_NB_THREADS", "4")); //$NON-NLS-1$ //$NON-NLS-2$

	// ─── docker-compose controls ───────────────────────────────────────────

	protected ComboViewer containerImageComboViewer;
	/**
	 * Text and spinner inputs read back by the getters below; each getter falls back to a default
	 * when its widget is null or disposed.
	 */
	protected Text targetUrlText;
	protected Text resolutionsText;
	protected Spinner nbThreadsSpinner;
	protected Spinner ebsVolumeSizeSpinner;

	// ─── Key pair controls ─────────────────────────────────────────────────

	/**
	 * Lightweight data holder pairing an EC2 key-pair name with its AWS key-pair
	 * ID and any locally available .pem file.
	 */
	public static class AwsKeyPairDescriptor {
		/**
		 * keyPairId is empty for keys found only as local .pem files and for the auto-generate
		 * entry. Within this page, localPemFile is null only for the auto-generate entry created
		 * in discoverKeyPairs.
		 */
		private final String keyName;
		private final String keyPairId;
		private final File localPemFile;
		private final boolean isAutoGenerate;

		public AwsKeyPairDescriptor(String keyName, String keyPairId, File localPemFile) {
			// Ordinary key entries are never the auto-generate option.
			this(keyName, keyPairId, localPemFile, false);
		}

		public AwsKeyPairDescriptor(String keyName, String keyPairId, File localPemFile, boolean isAutoGenerate) {
			this.keyName = keyName;
			this.keyPairId = keyPairId;
			this.localPemFile = localPemFile;
			this.isAutoGenerate = isAutoGenerate;
		}

		public String getKeyName() {
			return keyName;
		}

		public String getKeyPairId() {
			return keyPairId;
		}

		public File getLocalPemFile() {
			return localPemFile;
		}

		public boolean hasLocalPem() {
			// True only when the service accepts the file as a valid PEM key, so a name found on
			// AWS whose .pem is missing or invalid reports false and is labelled as AWS only.
			return AwsHarvesterAmiService.isValidPemFile(localPemFile);
		}

		public boolean isAutoGenerate() {
			return isAutoGenerate;
		}

		@Override
		public String toString() {
			// The auto-generate check comes first because that entry has no local file. This text
			// is also what the key pair combo shows, since its label provider delegates here.
			if (isAutoGenerate) {
				return "[Auto-generate new EC2 key pair on AWS]"; //$NON-NLS-1$
			}
			if (hasLocalPem()) {
				return keyName + " [Private key: " + localPemFile.getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return keyName + " [AWS only: no local key in ~/.aws/ssl]"; //$NON-NLS-1$
		}
	}

	// ─── Launch mode state ────────────────────────────────────────────────

	protected HarvesterLaunchMode launchMode = HarvesterLaunchMode.REUSE_HARVESTER_AMI;

	/**
	 * Radio buttons mirroring launchMode. Setting an SWT button's selection in code fires no
	 * Selection event, so code that changes launchMode directly must update these buttons itself,
	 * as setLaunchMode and updateDiscoveredAmisUi do.
	 */
	protected org.eclipse.swt.widgets.Button reuseAmiRadio;
	protected org.eclipse.swt.widgets.Button buildAmiRadio;
	protected org.eclipse.swt.widgets.Button directCloudInitRadio;

	protected ComboViewer discoveredAmiComboViewer;
	protected org.eclipse.swt.widgets.Button scanAmisBtn;
	protected Label amiStatusLabel;
	/**
	 * Backing list of the AMI combo. updateDiscoveredAmisUi mutates it in place, and
	 * getDiscoveredAmis returns this same list.
	 */
	protected final java.util.List<software.amazon.awssdk.services.ec2.model.Image> discoveredAmis = new java.util.ArrayList<>();
	/**
	 * Job of the latest scan. A new scan replaces it, and the UI callback ignores results from any
	 * job that is no longer this one.
	 */
	protected RepeatingJob amiRefreshRepeatingJob;

	protected ComboViewer keyPairComboViewer;
	protected org.eclipse.swt.widgets.Button refreshKeyPairsBtn;
	protected Text privateKeyText;
	protected org.eclipse.swt.widgets.Button browsePrivateKeyBtn;
	protected Label keyPairStatusLabel;
	/**
	 * Backing list of the key pair combo. After discovery its first element is always the
	 * auto-generate entry, which getSelectedKeyPair falls back to.
	 */
	protected final java.util.List<AwsKeyPairDescriptor> discoveredKeyPairs = new java.util.ArrayList<>();

	// ─── Available container images ─────────────────────────────────────

	private final java.util.List<String> availableContainerImages = new java.util.ArrayList<>(java.util.List.of(
			DEFAULT_HARVESTER_IMAGE, "registry.example/thredds-harvester:0.7.1", //$NON-NLS-1$
			"thredds-harvester:latest")); //$NON-NLS-1$

	public AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage(AbstractAwsLaunchInstanceWizard wizard) {
		super(wizard);

		// Pre-populates the page title and description
		setTitle("THREDDS Harvester EC2 Instance Configuration");
		setDescription("Configure an AWS EC2 instance to execute the THREDDS Harvester container.");
	}

	// ═══════════════════════════════════════════════════════════════════════
	// UI Creation (createControl override)
	// ═══════════════════════════════════════════════════════════════════════

	@Override
	public void createControl(Composite parent) {
		// The superclass builds its controls first. The groups below are added to the composite it
		// set as the page control, and each spans two of its columns.
		super.createControl(parent);

		// getControl returns the composite built by the superclass; the cast requires it to be a
		// Composite.
		Composite container = (Composite) getControl();

		// ─── Harvester docker-compose config group ─────────────────────

		Group harvesterGroup = new Group(container, SWT.NONE);
		harvesterGroup.setText("Harvester Container & Cloud Configuration (docker-compose.yml)"); //$NON-NLS-1$
		// Two-column grid: a label in the first column and the input stretched across the second.
		harvesterGroup.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).margins(8, 8).create());
		GridData groupGd = new GridData(GridData.FILL_HORIZONTAL);
		groupGd.horizontalSpan = 2;
		harvesterGroup.setLayoutData(groupGd);

		// Container Image Combo
		org.eclipse.swt.widgets.Label imgLabel = new org.eclipse.swt.widgets.Label(harvesterGroup, SWT.NONE);
		imgLabel.setText("Container Image:"); //$NON-NLS-1$
		imgLabel.setLayoutData(GridDataFactory.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).create());
		// The combo is editable, so the image may be any typed text rather than one of
		// availableContainerImages; getContainerImage reads the raw combo text.
		containerImageComboViewer = new ComboViewer(harvesterGroup, SWT.DROP_DOWN);
		containerImageComboViewer.getCombo()
				.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		containerImageComboViewer.setContentProvider(new ArrayContentProvider());
		containerImageComboViewer.setLabelProvider(new org.eclipse.jface.viewers.LabelProvider());
		containerImageComboViewer.setInput(availableContainerImages);
		// The default is selected before the modify listener is attached, so this initial
		// selection does not start a scan by itself.
		containerImageComboViewer.setSelection(new StructuredSelection(DEFAULT_HARVESTER_IMAGE));
		// Every edit of the image, including each typed character, restarts the AMI scan for the
		// new image and revalidates the page.
		containerImageComboViewer.getCombo().addModifyListener(e -> {
			refreshDiscoveredAmis();
			validatePage();
		});

		// Target Catalog URL
		org.eclipse.swt.widgets.Label urlLabel = new org.eclipse.swt.widgets.Label(harvesterGroup, SWT.NONE);
		urlLabel.setText("Target Catalog URL:"); //$NON-NLS-1$
		urlLabel.setLayoutData(GridDataFactory.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).create());
		targetUrlText = new Text(harvesterGroup, SWT.BORDER);
		targetUrlText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		targetUrlText.setText(DEFAULT_TARGET_URL);
		targetUrlText.addModifyListener(e -> validatePage());

		// Resolutions
		org.eclipse.swt.widgets.Label resLabel = new org.eclipse.swt.widgets.Label(harvesterGroup, SWT.NONE);
		resLabel.setText("Resolvers / Solvers:"); //$NON-NLS-1$
		resLabel.setLayoutData(GridDataFactory.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).create());
		resolutionsText = new Text(harvesterGroup, SWT.BORDER);
		resolutionsText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		resolutionsText.setText(DEFAULT_RESOLUTIONS);
		resolutionsText.addModifyListener(e -> validatePage());

		// Number of Threads
		org.eclipse.swt.widgets.Label threadsLabel = new org.eclipse.swt.widgets.Label(harvesterGroup, SWT.NONE);
		threadsLabel.setText("Worker Threads:"); //$NON-NLS-1$
		threadsLabel.setLayoutData(GridDataFactory.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).create());
		nbThreadsSpinner = new Spinner(harvesterGroup, SWT.BORDER);
		// SWT setValues takes selection, minimum, maximum, digits, increment and page increment:
		// here the default thread count, a range of 1 to 64, no decimals, and steps of 1 and 4.
		// DEFAULT_NB_THREADS comes from Integer.parseInt during class initialization, so the
		// configured value must be a decimal integer.
		nbThreadsSpinner.setValues(DEFAULT_NB_THREADS, 1, 64, 0, 1, 4);
		nbThreadsSpinner.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		// EBS Volume Size
		org.eclipse.swt.widgets.Label ebsLabel = new org.eclipse.swt.widgets.Label(harvesterGroup, SWT.NONE);
		ebsLabel.setText("EBS Storage (GB):"); //$NON-NLS-1$
		ebsLabel.setLayoutData(GridDataFactory.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).create());
		ebsVolumeSizeSpinner = new Spinner(harvesterGroup, SWT.BORDER);
		// Initial size 30 GB within 10 to 2000, stepping by 5, or by 50 per page. getEbsVolumeSize
		// returns the same 30 when the spinner is gone.
		ebsVolumeSizeSpinner.setValues(30, 10, 2000, 0, 5, 50);
		ebsVolumeSizeSpinner.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());

		// ─── AMI discovery & build strategy group ──────────────────────

		Group amiGroup = new Group(container, SWT.NONE);
		amiGroup.setText("Harvester AMI Management & Deployment Strategy"); //$NON-NLS-1$
		// Three columns, so the AMI row holds the label, the combo and the Scan button, while the
		// radios and the status label span all three.
		amiGroup.setLayout(GridLayoutFactory.fillDefaults().numColumns(3).margins(8, 8).create());
		GridData amiGd = new GridData(GridData.FILL_HORIZONTAL);
		amiGd.horizontalSpan = 2;
		amiGroup.setLayoutData(amiGd);

		// Radio buttons for launch mode
		reuseAmiRadio = new org.eclipse.swt.widgets.Button(amiGroup, SWT.RADIO);
		reuseAmiRadio.setText("Reuse Existing Harvester AMI (Recommended if available)"); //$NON-NLS-1$
		// Reuse is the initial mode, matching the launchMode field. The first scan result switches
		// it to build when no AMI is found.
		reuseAmiRadio.setSelection(true);
		GridDataFactory.fillDefaults().span(3, 1).applyTo(reuseAmiRadio);

		buildAmiRadio = new org.eclipse.swt.widgets.Button(amiGroup, SWT.RADIO);
		buildAmiRadio.setText("Build & Tag New Harvester AMI from Docker Image (via AWS SDK)"); //$NON-NLS-1$
		GridDataFactory.fillDefaults().span(3, 1).applyTo(buildAmiRadio);

		directCloudInitRadio = new org.eclipse.swt.widgets.Button(amiGroup, SWT.RADIO);
		directCloudInitRadio.setText("Direct Launch with Cloud-Init Script (Base AMI)"); //$NON-NLS-1$
		GridDataFactory.fillDefaults().span(3, 1).applyTo(directCloudInitRadio);

		// AMI Selection Combo & Refresh Button
		org.eclipse.swt.widgets.Label amiLabel = new org.eclipse.swt.widgets.Label(amiGroup, SWT.NONE);
		amiLabel.setText("Harvester AMI:"); //$NON-NLS-1$
		GridDataFactory.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).applyTo(amiLabel);
		// Read-only, so the user can only pick one of the discovered Image objects.
		discoveredAmiComboViewer = new ComboViewer(amiGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		discoveredAmiComboViewer.getCombo()
				.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		discoveredAmiComboViewer.setContentProvider(new ArrayContentProvider());
		discoveredAmiComboViewer.setLabelProvider(new org.eclipse.jface.viewers.LabelProvider() {
			@Override
			public String getText(Object element) {
				// Image elements get their text from the service's formatter; anything else falls
				// back to the default provider's text.
				if (element instanceof software.amazon.awssdk.services.ec2.model.Image) {
					return AwsHarvesterAmiService
							.formatAmiLabel((software.amazon.awssdk.services.ec2.model.Image) element);
				}
				return super.getText(element);
			}
		});
		discoveredAmiComboViewer.setInput(discoveredAmis);
		discoveredAmiComboViewer.addSelectionChangedListener(e -> validatePage());

		scanAmisBtn = new org.eclipse.swt.widgets.Button(amiGroup, SWT.PUSH);
		scanAmisBtn.setText("Scan AMIs"); //$NON-NLS-1$
		GridDataFactory.swtDefaults().applyTo(scanAmisBtn);
		// A manual scan takes the same restart path as editing the image.
		scanAmisBtn.addListener(SWT.Selection, e -> refreshDiscoveredAmis());

		// Status label
		amiStatusLabel = new Label(amiGroup, SWT.WRAP);
		amiStatusLabel.setText("Ready to scan for Harvester AMIs."); //$NON-NLS-1$
		GridDataFactory.fillDefaults().span(3, 1).grab(true, false).applyTo(amiStatusLabel);

		// Radio button listeners
		reuseAmiRadio.addListener(SWT.Selection, e -> {
			// SWT sends a Selection event both to the radio being deselected and to the one being
			// selected, so only the newly selected button updates launchMode. Only reuse mode
			// enables the AMI combo.
			if (reuseAmiRadio.getSelection()) {
				launchMode = HarvesterLaunchMode.REUSE_HARVESTER_AMI;
				discoveredAmiComboViewer.getCombo().setEnabled(true);
				validatePage();
			}
		});
		buildAmiRadio.addListener(SWT.Selection, e -> {
			if (buildAmiRadio.getSelection()) {
				launchMode = HarvesterLaunchMode.BUILD_HARVESTER_AMI;
				discoveredAmiComboViewer.getCombo().setEnabled(false);
				validatePage();
			}
		});
		directCloudInitRadio.addListener(SWT.Selection, e -> {
			if (directCloudInitRadio.getSelection()) {
				launchMode = HarvesterLaunchMode.CLOUD_INIT_DIRECT;
				discoveredAmiComboViewer.getCombo().setEnabled(false);
				validatePage();
			}
		});

		// ─── Key pair assignment group ─────────────────────────────────

		Group keyPairGroup = new Group(container, SWT.NONE);
		keyPairGroup.setText("EC2 SSH Key Pair & Remote Access (AWSConfiguration)"); //$NON-NLS-1$
		// Three columns: label, field and button per row, with the status label spanning all
		// three.
		keyPairGroup.setLayout(GridLayoutFactory.fillDefaults().numColumns(3).margins(8, 8).create());
		GridData kpGd = new GridData(GridData.FILL_HORIZONTAL);
		kpGd.horizontalSpan = 2;
		keyPairGroup.setLayoutData(kpGd);

		// Label for Key Pair combo viewer
		org.eclipse.swt.widgets.Label kpLabel = new org.eclipse.swt.widgets.Label(keyPairGroup, SWT.NONE);
		kpLabel.setText("SSH Key Pair:"); //$NON-NLS-1$
		GridDataFactory.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).applyTo(kpLabel);

		keyPairComboViewer = new ComboViewer(keyPairGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		keyPairComboViewer.getCombo()
				.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		keyPairComboViewer.setContentProvider(new ArrayContentProvider());
		keyPairComboViewer.setLabelProvider(new org.eclipse.jface.viewers.LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof AwsKeyPairDescriptor) {
					// Delegates to AwsKeyPairDescriptor.toString, which adds the local key status
					// to the name.
					return ((AwsKeyPairDescriptor) element).toString();
				}
				return super.getText(element);
			}
		});

		refreshKeyPairsBtn = new org.eclipse.swt.widgets.Button(keyPairGroup, SWT.PUSH);
		refreshKeyPairsBtn.setText("Refresh Keys"); //$NON-NLS-1$
		GridDataFactory.swtDefaults().applyTo(refreshKeyPairsBtn);
		// Refresh re-runs full discovery and re-applies the default selection, so a choice the
		// user made is replaced.
		refreshKeyPairsBtn.addListener(SWT.Selection, e -> refreshKeyPairs());

		// Label for Private Key text field
		org.eclipse.swt.widgets.Label pkLabel = new org.eclipse.swt.widgets.Label(keyPairGroup, SWT.NONE);
		pkLabel.setText("Private Key (.pem):"); //$NON-NLS-1$
		GridDataFactory.swtDefaults().align(GridData.BEGINNING, GridData.CENTER).applyTo(pkLabel);

		privateKeyText = new Text(keyPairGroup, SWT.BORDER);
		privateKeyText.setLayoutData(GridDataFactory.fillDefaults().grab(true, false).create());
		// The hint shows only while the field is empty. An empty path is allowed because
		// auto-generate needs no file.
		privateKeyText.setMessage("Path to private .pem file (optional if auto-generating)"); //$NON-NLS-1$
		// This listener refreshes the status, pushes the wizard's key-pair name and validates.
		privateKeyText.addModifyListener(e -> {
			// Typing a path updates the status line and the key name pushed to the wizard, since
			// getSelectedKeyPairName can derive a name from this path when auto-generate is
			// selected.
			updateKeyPairStatus();
			updateWizardLaunchInfos();
			validatePage();
		});

		browsePrivateKeyBtn = new org.eclipse.swt.widgets.Button(keyPairGroup, SWT.PUSH);
		browsePrivateKeyBtn.setText("Browse..."); //$NON-NLS-1$
		GridDataFactory.swtDefaults().applyTo(browsePrivateKeyBtn);
		browsePrivateKeyBtn.addListener(SWT.Selection, e -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setText("Select EC2 Private Key (.pem)"); //$NON-NLS-1$
			dialog.setFilterExtensions(new String[] { "*.pem", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
			dialog.setFilterNames(new String[] { "PEM Key Files (*.pem)", "All Files (*.*)" }); //$NON-NLS-1$ //$NON-NLS-2$

			// The dialog opens in the key store directory when it exists, and otherwise in the
			// user's home directory.
			java.io.File keyStoreDir = AwsHarvesterAmiService.getSslKeyStoreDir();
			if (keyStoreDir != null && keyStoreDir.exists()) {
				dialog.setFilterPath(keyStoreDir.getAbsolutePath());
			} else {
				dialog.setFilterPath(System.getProperty("user.home")); //$NON-NLS-1$
			}

			String selected = dialog.open();
			// A cancelled dialog returns null and leaves the field unchanged. setText also fires
			// the modify listener above, which pushes the key name to the wizard.
			if (selected != null && !selected.trim().isEmpty()) {
				privateKeyText.setText(selected.trim());
				updateKeyPairStatus();
				validatePage();
			}
		});

		// Key pair status info label
		keyPairStatusLabel = new Label(keyPairGroup, SWT.WRAP);
		keyPairStatusLabel.setText("Ready to select SSH key pair."); //$NON-NLS-1$
		GridDataFactory.fillDefaults().span(3, 1).grab(true, false).applyTo(keyPairStatusLabel);

		// Add listener to selection change to auto-populate the private key text field
		keyPairComboViewer.addSelectionChangedListener(e -> {
			// Auto-generate clears the path, and a key with a valid local .pem fills it in. A key
			// known only on AWS keeps whatever path is typed, so a file picked with Browse stays
			// in use.
			AwsKeyPairDescriptor desc = getSelectedKeyPair();
			if (desc != null) {
				if (desc.isAutoGenerate()) {
					privateKeyText.setText("");
				} else if (desc.hasLocalPem()) {
					privateKeyText.setText(desc.getLocalPemFile().getAbsolutePath());
				}
			}
			updateKeyPairStatus();
			updateWizardLaunchInfos();
			validatePage();
		});

		// Initial automatic scans on startup
		refreshKeyPairs();
		// The initial scans run last because both refresh methods update widgets created above.
		refreshDiscoveredAmis();

		// General page validation
		validatePage();
	}

	// ═══════════════════════════════════════════════════════════════════════
	// HELPER DISCOVERY METHODS
	// ═════════════════════════════════════════════════════════════════════════

	/**
	 * Discovers AWS EC2 key pairs and local .pem files in the system ssl directory,
	 * and combines them into a list of {@link AwsKeyPairDescriptor} instances.
	 * Prepends a special "Auto-generate" option at the start.
	 *
	 * @return list of discovered key pairs (including auto-generate option at the
	 *         front)
	 */
	public java.util.List<AwsKeyPairDescriptor> discoverKeyPairs() {
		// The auto-generate entry is added first and kept out of the sort below, so index 0 of the
		// result is always that option.
		java.util.List<AwsKeyPairDescriptor> results = new java.util.ArrayList<>();
		// Prepend auto-generated option
		results.add(new AwsKeyPairDescriptor("Auto-generate", "", null, true));

		java.io.File keyStoreDir = AwsHarvesterAmiService.getSslKeyStoreDir();
		// Keyed by key name in insertion order. The sources run from AWS to the saved topology to
		// the local directory, and a later source never replaces a name that an earlier one added.
		java.util.Map<String, AwsKeyPairDescriptor> foundByName = new java.util.LinkedHashMap<>();
		// Set only when the EC2 client returned a response. It then narrows the later sources:
		// topology keys need a valid local .pem, and the directory scan is skipped.
		boolean awsQueried = false;

		// 1. Query AWS directly using the active EC2 client if available
		if (ec2Client != null) {
			try {
				// ec2Client is inherited. Each non-empty key name returned gets a descriptor whose
				// expected .pem is keyStoreDir/<name>.pem, whether or not that file exists.
				software.amazon.awssdk.services.ec2.model.DescribeKeyPairsResponse resp = ec2Client.describeKeyPairs();
				if (resp != null && resp.keyPairs() != null) {
					awsQueried = true;
					for (software.amazon.awssdk.services.ec2.model.KeyPairInfo info : resp.keyPairs()) {
						if (info.keyName() != null && !info.keyName().isEmpty()) {
							File pem = new File(keyStoreDir, info.keyName() + ".pem");
							foundByName.put(info.keyName(),
									new AwsKeyPairDescriptor(info.keyName(), info.keyPairId(), pem));
						}
					}
				}
			} catch (Throwable t) {
				// Any Throwable is logged as a warning and discovery goes on. If it happens before
				// the response is read, awsQueried stays false and the local scan below runs.
				ThreddsLogUtil.warn("AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage",
						"Notice querying EC2 key pairs via API: " + t.getMessage());
			}
		}

		// 2. Query saved AWS Topology configuration
		try {
			// A missing topology root or key pair root skips this source without a warning.
			if (AWSTopologyConfigurationManager.instance.getAwsRoot() != null
					&& AWSTopologyConfigurationManager.instance.getAwsRoot().getKeyPairsRoot() != null) {
				for (AwsKeyPair kp : AWSTopologyConfigurationManager.instance.getAwsRoot().getKeyPairsRoot()
						.getEc2KeyPairs()) {
					if (kp != null && kp.getKeyName() != null && !kp.getKeyName().isEmpty()) {
						File pem = new File(keyStoreDir, kp.getKeyName() + ".pem");
						// Keep only keys not already discovered; once AWS was queried, also require a
						// valid local .pem
						if (!foundByName.containsKey(kp.getKeyName())) {
							// Example: when AWS answered, a topology key named old is added only
							// if keyStoreDir/old.pem is valid; when AWS gave no answer, every
							// named topology key is added.
							if (!awsQueried || AwsHarvesterAmiService.isValidPemFile(pem)) {
								foundByName.put(kp.getKeyName(),
										new AwsKeyPairDescriptor(kp.getKeyName(), kp.getKeyPairId(), pem));
							}
						}
					}
				}
			}
		} catch (Throwable t) {
			ThreddsLogUtil.warn("AwsThreddsHarvesterEc2LaunchConfigurationSelectionPage",
					"Notice querying EMF key pairs: " + t.getMessage());
		}

		// 3. Scan local ~/.aws/ssl directory for valid PEM files
		if (!awsQueried && keyStoreDir.exists() && keyStoreDir.isDirectory()) {
			// Runs only when AWS gave no answer. Only files whose names end in lowercase .pem are
			// listed, and each must still pass the PEM check.
			File[] pemFiles = keyStoreDir.listFiles((dir, name) -> name.endsWith(".pem"));
			if (pemFiles != null) {
				for (File pem : pemFiles) {
					if (AwsHarvesterAmiService.isValidPemFile(pem)) {
						// Strips the four-character .pem suffix, so harvest.pem becomes key name
						// harvest, with an empty key pair ID.
						String keyName = pem.getName().substring(0, pem.getName().length() - 4);
						if (!foundByName.containsKey(keyName)) {
							foundByName.put(keyName, new AwsKeyPairDescriptor(keyName, "", pem));
						}
					}
				}
			}
		}

		// Convert back to ArrayList and prioritize keys with valid local keys at the
		// top
		java.util.List<AwsKeyPairDescriptor> sortedKeys = new java.util.ArrayList<>(foundByName.values());
		// Keys with a valid local .pem come first, then names in case-insensitive order. Example:
		// beta and alpha2 with keys and Alpha without one sort as alpha2, beta, Alpha.
		sortedKeys.sort((a, b) -> {
			if (a.hasLocalPem() && !b.hasLocalPem()) {
				return -1;
			}
			if (!a.hasLocalPem() && b.hasLocalPem()) {
				return 1;
			}
			return a.getKeyName().compareToIgnoreCase(b.getKeyName());
		});

		results.addAll(sortedKeys);
		return results;
	}

	/**
	 * Scans for available EC2 key pairs and populates the SSH Key Pair combo
	 * viewer. Preselects 'thredds-crawler-key' if found with a local pem, else
	 * auto-selects the first local key.
	 */
	public void refreshKeyPairs() {
		// Replaces the whole list, so entries from an earlier discovery are dropped even before
		// the combo exists. The combo and selection are only touched once its widget exists.
		discoveredKeyPairs.clear();
		discoveredKeyPairs.addAll(discoverKeyPairs());

		if (keyPairComboViewer != null && !keyPairComboViewer.getCombo().isDisposed()) {
			keyPairComboViewer.setInput(discoveredKeyPairs);
			keyPairComboViewer.refresh();

			// Select a default key if available
			AwsKeyPairDescriptor preferred = null;
			// 1. Look for 'thredds-crawler-key'
			for (AwsKeyPairDescriptor desc : discoveredKeyPairs) {
				// Preference order: the key named thredds-crawler-key in any case with a valid
				// local .pem; then the first key with a local .pem, which after the sort is the
				// alphabetically first of those; then the auto-generate entry at index 0.
				if (!desc.isAutoGenerate() && "thredds-crawler-key".equalsIgnoreCase(desc.getKeyName())
						&& desc.hasLocalPem()) {
					preferred = desc;
					break;
				}
			}
			// 2. Select first key with local PEM
			if (preferred == null) {
				for (AwsKeyPairDescriptor desc : discoveredKeyPairs) {
					if (!desc.isAutoGenerate() && desc.hasLocalPem()) {
						preferred = desc;
						break;
					}
				}
			}
			// 3. Fall back to the first entry ("Auto-generate") if no local PEM was found
			if (preferred == null && !discoveredKeyPairs.isEmpty()) {
				preferred = discoveredKeyPairs.get(0);
			}

			if (preferred != null) {
				keyPairComboViewer.setSelection(new StructuredSelection(preferred));
				if (privateKeyText != null && !privateKeyText.isDisposed()) {
					// The path field is set here as well. setText fires its modify listener, which
					// refreshes the status and wizard infos before the explicit calls below repeat
					// them.
					if (preferred.isAutoGenerate()) {
						privateKeyText.setText("");
					} else if (preferred.hasLocalPem()) {
						privateKeyText.setText(preferred.getLocalPemFile().getAbsolutePath());
					}
				}
			}
			// Refreshes the status line and the wizard's key name for the new selection.
			updateKeyPairStatus();
			updateWizardLaunchInfos();
		}
	}

	private void updateKeyPairStatus() {
		// Status priority: a valid .pem typed in the path field, then the selected key's local
		// .pem, then a note that the selected key has no local file, and finally the auto-generate
		// message, which also shows when nothing is selected.
		if (keyPairStatusLabel != null && !keyPairStatusLabel.isDisposed()) {
			AwsKeyPairDescriptor desc = getSelectedKeyPair();
			String customPath = privateKeyText != null && !privateKeyText.isDisposed() ? privateKeyText.getText().trim()
					: "";
			File customFile = customPath.isEmpty() ? null : new File(customPath);
			if (customFile != null && AwsHarvesterAmiService.isValidPemFile(customFile)) {
				keyPairStatusLabel
						.setText("Private key: " + customFile.getAbsolutePath() + " (Permits direct SSH login)"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (desc != null && !desc.isAutoGenerate()) {
				if (desc.hasLocalPem()) {
					keyPairStatusLabel
							.setText("Private key: " + desc.getLocalPemFile().getAbsolutePath() + " (Permits direct SSH login)"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					keyPairStatusLabel.setText("Key pair '" + desc.getKeyName() //$NON-NLS-1$
							+ "' selected on AWS. Note: No valid local .pem file found in ~/.aws/ssl (use Browse... to specify)."); //$NON-NLS-1$
				}
			} else {
				keyPairStatusLabel.setText(
						"Auto-generation selected: A unique RSA key pair will be generated on AWS and saved in ~/.aws/ssl."); //$NON-NLS-1$
			}
		}
	}

	private void updateWizardLaunchInfos() {
		// Pushes the key name into the wizard's launch infos. The name is null when auto-generate
		// is selected and the path field holds no valid key.
		if (wizard != null && wizard.getInstanceLaunchInfos() != null) {
			org.eclipse.aws.deploy.controller.ec2.AwsLaunchEc2InstanceInfo infos = wizard.getInstanceLaunchInfos();
			String kp = getSelectedKeyPairName();
			infos.setKeyPairName(kp);
		}
	}

	/**
	 * Returns the currently selected key-pair descriptor, falling back to the
	 * first discovered entry, or null when none.
	 */
	public AwsKeyPairDescriptor getSelectedKeyPair() {
		// Uses the combo selection when it holds a descriptor, and otherwise the first discovered
		// entry, the auto-generate option. Callers get null only before any discovery has run.
		if (keyPairComboViewer != null && !keyPairComboViewer.getCombo().isDisposed()) {
			IStructuredSelection sel = (IStructuredSelection) keyPairComboViewer.getSelection();
			if (sel != null && sel.getFirstElement() instanceof AwsKeyPairDescriptor) {
				return (AwsKeyPairDescriptor) sel.getFirstElement();
			}
		}
		if (!discoveredKeyPairs.isEmpty()) {
			return discoveredKeyPairs.get(0);
		}
		return null;
	}

	/**
	 * Returns the selected key-pair name (or derives one from the privateKeyText),
	 * or null if none selected and not derived.
	 */
	public String getSelectedKeyPairName() {
		AwsKeyPairDescriptor desc = getSelectedKeyPair();
		// A real key's name wins. Only for auto-generate, or when nothing is found, is a name
		// derived from a valid .pem in the path field.
		if (desc != null && !desc.isAutoGenerate()) {
			return desc.getKeyName();
		}

		if (privateKeyText != null && !privateKeyText.isDisposed()) {
			String path = privateKeyText.getText().trim();
			if (!path.isEmpty()) {
				File f = new File(path);
				if (AwsHarvesterAmiService.isValidPemFile(f)) {
					String fn = f.getName();
					// The suffix check is case-insensitive: keys/my-key.PEM yields my-key, while a
					// valid file without that suffix keeps its whole name.
					if (fn.toLowerCase().endsWith(".pem")) { //$NON-NLS-1$
						return fn.substring(0, fn.length() - 4);
					}
					return fn;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the custom private key (.pem) file path if provided or selected in
	 * local SSL store.
	 */
	public String getSelectedPrivateKeyPath() {
		// A typed path wins if it names an existing regular file, without the PEM check used
		// elsewhere. Otherwise the selected key's local .pem is used, and null means no private
		// key file is known.
		if (privateKeyText != null && !privateKeyText.isDisposed()) {
			String path = privateKeyText.getText().trim();
			if (!path.isEmpty()) {
				File f = new File(path);
				if (f.exists() && f.isFile()) {
					return f.getAbsolutePath();
				}
			}
		}

		AwsKeyPairDescriptor desc = getSelectedKeyPair();
		if (desc != null && desc.hasLocalPem()) {
			return desc.getLocalPemFile().getAbsolutePath();
		}
		return null;
	}

	public void setSelectedKeyPair(String keyName) {
		// Null or empty names are ignored. The first case-insensitive match is selected, and an
		// unknown name leaves the selection unchanged. The auto-generate entry can be matched by
		// its name, Auto-generate.
		if (keyName == null || keyName.isEmpty()) {
			return;
		}
		for (AwsKeyPairDescriptor desc : discoveredKeyPairs) {
			if (keyName.equalsIgnoreCase(desc.getKeyName())) {
				if (keyPairComboViewer != null && !keyPairComboViewer.getCombo().isDisposed()) {
					keyPairComboViewer.setSelection(new StructuredSelection(desc));
				}
				break;
			}
		}
	}

	public ComboViewer getKeyPairComboViewer() {
		return keyPairComboViewer;
	}

	public org.eclipse.swt.widgets.Label getKeyPairStatusLabel() {
		return keyPairStatusLabel;
	}

	public org.eclipse.swt.widgets.Button getRefreshKeyPairsBtn() {
		return refreshKeyPairsBtn;
	}

	public Text getPrivateKeyText() {
		return privateKeyText;
	}

	public org.eclipse.swt.widgets.Button getBrowsePrivateKeyBtn() {
		return browsePrivateKeyBtn;
	}

	public java.util.List<AwsKeyPairDescriptor> getDiscoveredKeyPairs() {
		return discoveredKeyPairs;
	}

	/**
	 * Asynchronously scan available Harvester AMIs in the active AWS region using
	 * RepeatingJob and auto-retry/auto-refresh readiness if still pending.
	 */
	public void refreshDiscoveredAmis() {
		// The image is read once here, so every poll of this job searches for the image as it was
		// when the scan started.
		final String currentImage = getContainerImage();
		if (amiStatusLabel != null && !amiStatusLabel.isDisposed()) {
			amiStatusLabel.setText("Scanning AWS for matching Harvester AMIs..."); //$NON-NLS-1$
		}

		// Only one scan is active at a time: the previous job is stopped before a new one replaces
		// the field.
		if (amiRefreshRepeatingJob != null) {
			amiRefreshRepeatingJob.stop();
		}

		// 20 × 60 × 1000 = 1,200,000 ms, the same 1200 s that validatePage mentions for pending
		// AMIs. It is passed to RepeatingJob as timeoutMs.
		final long timeoutMs = 20 * 60 * 1000; // 20 minutes timeout
		amiRefreshRepeatingJob = new RepeatingJob("Poll Harvester AMIs Readiness", 5000, timeoutMs) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Runs on a job thread, so the AWS query happens here and widgets are only touched
				// inside the UIJob below.
				final java.util.List<Image> found = AwsHarvesterAmiService.findHarvesterAmis(currentImage, ec2Client,
						ec2Manager);
				// The scan counts as pending when any found AMI reports state pending, in any
				// case. An empty or null result counts as not pending.
				boolean hasPending = found != null
						&& found.stream().anyMatch(img -> "pending".equalsIgnoreCase(img.stateAsString()));
				final RepeatingJob self = this;

				// Widget updates go through a UIJob on every poll. A later poll keeps the user's
				// chosen AMI and mode.
				new org.eclipse.ui.progress.UIJob("Update Harvester AMI UI") { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(IProgressMonitor uiMon) {
						// A newer scan has replaced this job, so its stale results are dropped
						// rather than overwriting the newer list.
						if (amiRefreshRepeatingJob != self) {
							return Status.OK_STATUS;
						}
						updateDiscoveredAmisUi(found);
						// updateDiscoveredAmisUi sets a Found status first, and this pending note
						// then replaces it.
						if (hasPending && amiStatusLabel != null && !amiStatusLabel.isDisposed()) {
							amiStatusLabel.setText(
									"Found Harvester AMI(s). One or more AMIs are still PENDING; auto-refreshing readiness..."); //$NON-NLS-1$
						}
						return Status.OK_STATUS;
					}
				}.schedule();

				// The job schedules itself again only while an AMI is pending and shouldSchedule
				// allows it. Otherwise it stops, so a scan that finds only ready AMIs, or none,
				// runs once.
				if (hasPending && shouldSchedule()) {
					schedule(repeatDelay);
				} else {
					stop();
				}
				return Status.OK_STATUS;
			}
		};
		// Marked as a system job, not a user job.
		amiRefreshRepeatingJob.setUser(false);
		amiRefreshRepeatingJob.setSystem(true);
		amiRefreshRepeatingJob.schedule();
	}

	public void updateDiscoveredAmisUi(java.util.List<Image> found) {
		// Returns without changes when the combo was never created or is disposed.
		if (discoveredAmiComboViewer == null || discoveredAmiComboViewer.getCombo().isDisposed()) {
			return;
		}

		// previous is read before the list is cleared. An empty list means there was no earlier
		// result, which the code below treats as a fresh discovery.
		Image previous = discoveredAmis.isEmpty() ? null : getSelectedHarvesterAmi();
		discoveredAmis.clear();
		if (found != null) {
			discoveredAmis.addAll(found);
		}

		discoveredAmiComboViewer.setInput(discoveredAmis);
		discoveredAmiComboViewer.refresh();

		// Finding AMIs where there were none forces reuse mode and selects the first one; otherwise
		// the AMI selected before stays selected, if it is still found, and the mode is kept.
		if (!discoveredAmis.isEmpty()) {
			// Keeps the earlier AMI by image ID while it is still found. Example: a previous ami-b
			// among [ami-a, ami-b] stays selected; if it has vanished, ami-a, the first, is
			// chosen.
			Image selected = discoveredAmis.stream().filter(i -> previous != null && i.imageId().equals(previous.imageId()))
					.findFirst().orElse(discoveredAmis.get(0));
			discoveredAmiComboViewer.setSelection(new StructuredSelection(selected));
			// After an earlier result, the combo stays enabled only in reuse mode. On a fresh
			// result it is enabled, and the next lines force reuse mode.
			discoveredAmiComboViewer.getCombo().setEnabled(previous == null || launchMode == HarvesterLaunchMode.REUSE_HARVESTER_AMI);

			if (previous == null && reuseAmiRadio != null && !reuseAmiRadio.isDisposed()) {
				reuseAmiRadio.setSelection(true);
				buildAmiRadio.setSelection(false);
				directCloudInitRadio.setSelection(false);
			}
			// The mode field is set separately from the radios, so it changes even when the radios
			// are disposed.
			if (previous == null) {
				launchMode = HarvesterLaunchMode.REUSE_HARVESTER_AMI;
			}

			if (amiStatusLabel != null && !amiStatusLabel.isDisposed()) {
				amiStatusLabel.setText("Found " + discoveredAmis.size() //$NON-NLS-1$
						+ " Harvester AMI(s). Selected: " + selected.imageId()); //$NON-NLS-1$
			}
		} else {
			discoveredAmiComboViewer.getCombo().setEnabled(false);

			// Only reuse mode is moved to build, because it needs an AMI. Build and direct modes
			// are left as chosen.
			if (launchMode == HarvesterLaunchMode.REUSE_HARVESTER_AMI) {
				if (reuseAmiRadio != null && !reuseAmiRadio.isDisposed()) {
					reuseAmiRadio.setSelection(false);
					buildAmiRadio.setSelection(true);
					directCloudInitRadio.setSelection(false);
				}
				launchMode = HarvesterLaunchMode.BUILD_HARVESTER_AMI;
			}

			if (amiStatusLabel != null && !amiStatusLabel.isDisposed()) {
				amiStatusLabel.setText(
						"No existing Harvester AMI found for this image. Select 'Build & Tag New AMI' or 'Direct Launch'."); //$NON-NLS-1$
			}
		}
		// Revalidates because both the selected AMI and the launch mode may have changed.
		validatePage();
	}

	public HarvesterLaunchMode getLaunchMode() {
		return launchMode;
	}

	public void setLaunchMode(HarvesterLaunchMode mode) {
		// Keeps the field, the radios and the combo state in step, since setting an SWT radio's
		// selection fires no listener.
		this.launchMode = mode;
		if (reuseAmiRadio != null && !reuseAmiRadio.isDisposed()) {
			reuseAmiRadio.setSelection(mode == HarvesterLaunchMode.REUSE_HARVESTER_AMI);
			buildAmiRadio.setSelection(mode == HarvesterLaunchMode.BUILD_HARVESTER_AMI);
			directCloudInitRadio.setSelection(mode == HarvesterLaunchMode.CLOUD_INIT_DIRECT);
		}
		if (discoveredAmiComboViewer != null && !discoveredAmiComboViewer.getCombo().isDisposed()) {
			discoveredAmiComboViewer.getCombo().setEnabled(mode == HarvesterLaunchMode.REUSE_HARVESTER_AMI);
		}
		validatePage();
	}

	public Image getSelectedHarvesterAmi() {
		if (discoveredAmiComboViewer != null && !discoveredAmiComboViewer.getCombo().isDisposed()) {
			IStructuredSelection sel = (IStructuredSelection) discoveredAmiComboViewer.getSelection();
			if (sel != null && sel.getFirstElement() instanceof Image) {
				return (Image) sel.getFirstElement();
			}
		}
		// Falls back to the first discovered AMI when the combo has no selection or does not
		// exist.
		if (!discoveredAmis.isEmpty()) {
			return discoveredAmis.get(0);
		}
		return null;
	}

	public java.util.List<Image> getDiscoveredAmis() {
		return discoveredAmis;
	}

	public void setDiscoveredAmis(java.util.List<Image> amis) {
		// Sends the given list through the same path as a scan result, including its mode
		// switching and validation.
		updateDiscoveredAmisUi(amis);
	}

	public ComboViewer getDiscoveredAmiComboViewer() {
		return discoveredAmiComboViewer;
	}

	public org.eclipse.swt.widgets.Button getReuseAmiRadio() {
		return reuseAmiRadio;
	}

	public org.eclipse.swt.widgets.Button getBuildAmiRadio() {
		return buildAmiRadio;
	}

	public org.eclipse.swt.widgets.Button getDirectCloudInitRadio() {
		return directCloudInitRadio;
	}

	public Label getAmiStatusLabel() {
		return amiStatusLabel;
	}

	public org.eclipse.swt.widgets.Button getScanAmisBtn() {
		return scanAmisBtn;
	}

	// ═══════════════════════════════════════════════════════════════════════
	// Getters for docker-compose params
	// ═══════════════════════════════════════════════════════════════════════

	public String getContainerImage() {
		if (containerImageComboViewer != null && !containerImageComboViewer.getCombo().isDisposed()) {
			// Reads the combo text rather than its selection so typed images count. Blank text
			// gives the default image.
			String text = containerImageComboViewer.getCombo().getText();
			if (text != null && !text.trim().isEmpty()) {
				return text.trim();
			}
		}
		return DEFAULT_HARVESTER_IMAGE;
	}

	public String getTargetUrl() {
		// Unlike the image, these return the trimmed text even when it is empty. Defaults apply
		// only when the widget is missing or disposed.
		return targetUrlText != null && !targetUrlText.isDisposed() ? targetUrlText.getText().trim()
				: DEFAULT_TARGET_URL;
	}

	public String getResolutions() {
		return resolutionsText != null && !resolutionsText.isDisposed() ? resolutionsText.getText().trim()
				: DEFAULT_RESOLUTIONS;
	}

	public int getNbThreads() {
		return nbThreadsSpinner != null && !nbThreadsSpinner.isDisposed() ? nbThreadsSpinner.getSelection()
				: DEFAULT_NB_THREADS;
	}

	public int getEbsVolumeSize() {
		return ebsVolumeSizeSpinner != null && !ebsVolumeSizeSpinner.isDisposed() ? ebsVolumeSizeSpinner.getSelection()
				: 30;
	}

	public ComboViewer getContainerImageComboViewer() {
		return containerImageComboViewer;
	}

	// ═══════════════════════════════════════════════════════════════════════
	// Enhanced page validation
	// ═══════════════════════════════════════════════════════════════════════

	protected void validatePage() {
		// Completion rules: the image must be non-blank. In reuse mode an AMI must be selected and
		// not be in state failed or error, and a pending AMI completes the page with a warning.
		// Build and direct modes only need the image.
		String img = getContainerImage();
		if (img == null || img.trim().isEmpty()) {
			setErrorMessage("Container image must not be empty.");
			setPageComplete(false);
			return;
		}

		// Check if trying to reuse AMI
		if (launchMode == HarvesterLaunchMode.REUSE_HARVESTER_AMI) {
			Image selected = getSelectedHarvesterAmi();
			if (selected == null) {
				setErrorMessage(
						"No Harvester AMI selected. Select an existing Harvester AMI, or choose to build a new one."); //$NON-NLS-1$
				setPageComplete(false);
				return;
			}
			if ("failed".equalsIgnoreCase(selected.stateAsString())
					|| "error".equalsIgnoreCase(selected.stateAsString())) {
				setErrorMessage("Selected Harvester AMI " + selected.imageId()
						+ " is in failed state and cannot be run. Please select 'Build & Tag New Harvester AMI' or choose another image."); //$NON-NLS-1$ //$NON-NLS-2$
				setPageComplete(false);
				return;
			}
			if ("pending".equalsIgnoreCase(selected.stateAsString())) {
				// Pending passes with a warning instead of an error, and any earlier error text is
				// cleared.
				setMessage(
						"Selected Harvester AMI is currently pending creation; launch will asynchronously wait for availability (up to 1200s).", //$NON-NLS-1$
						WARNING);
				setErrorMessage(null);
				setPageComplete(true);
				return;
			}
		}

		// Clears both the warning and the error so that messages from an earlier check do not
		// linger.
		setMessage(null);
		setErrorMessage(null);
		setPageComplete(true);
	}

	@Override
	public void dispose() {
		// Stops the polling job before the widgets are disposed so it does not keep querying AWS
		// for a closed page.
		if (amiRefreshRepeatingJob != null) {
			amiRefreshRepeatingJob.stop();
		}
		super.dispose();
	}
}
