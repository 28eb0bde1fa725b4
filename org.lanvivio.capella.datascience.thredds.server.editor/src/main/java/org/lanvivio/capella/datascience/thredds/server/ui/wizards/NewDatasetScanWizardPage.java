/*
 * Collects datasetScan settings on a single page of SWT widgets and exposes them through trimmed
 * getters that the wizard reads on finish. Every edit re-runs validateInput, which keeps the page
 * incomplete until the name, ID, path, location and at least one usable extension are present. The
 * ID is derived from the name until the user types into the ID field. getWildcards turns the
 * comma-separated extension list into "*.ext" patterns. The getters return fallback values when
 * the controls have not been created yet.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DataTypesMember1;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Wizard page to define attributes of a THREDDS DatasetScan.
 * Provides configuration for name, id, path, location, metadata (serviceName, dataType),
 * and file extensions which are automatically transformed to filter wildcard selectors.
 */
public class NewDatasetScanWizardPage extends WizardPage {

	/**
	 * Used only to prefill the location with its remote data path.
	 */
	private final ThreddsServer server;

	private Text nameText;
	private Text idText;
	private Text pathText;
	private Text locationText;
	/**
	 * Once set by typing in the ID field, the name listener stops overwriting the ID.
	 */
	private boolean userModifiedId = false;

	// Metadata Widgets
	private Text serviceNameText;
	private Combo dataTypeCombo;
	private Button inheritedCheck;

	// Filter Widgets
	private Text extensionsText;

	/**
	 * Order matters: index 0, GRID, is the combo's initial selection.
	 */
	private static final String[] DEFAULT_DATA_TYPES = new String[] {
			DataTypesMember1.GRID.getLiteral(),
			DataTypesMember1.IMAGE.getLiteral(),
			DataTypesMember1.POINT.getLiteral(),
			DataTypesMember1.RADIAL.getLiteral(),
			DataTypesMember1.STATION.getLiteral(),
			DataTypesMember1.SWATH.getLiteral(),
			DataTypesMember1.TRAJECTORY.getLiteral()
	};

	public NewDatasetScanWizardPage(ThreddsServer server) {
		super("newDatasetScanWizardPage");
		this.server = server;
		setTitle("New THREDDS DatasetScan");
		setDescription("Configure a new datasetScan element with metadata (serviceName, dataType) and file extension filters.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		ModifyListener listener = e -> validateInput();

		// 1. DatasetScan Basic Attributes
		Group scanGroup = new Group(container, SWT.NONE);
		scanGroup.setText("DatasetScan Attributes");
		scanGroup.setLayout(new GridLayout(2, false));
		scanGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Name
		Label nameLabel = new Label(scanGroup, SWT.NONE);
		nameLabel.setText("Name:");
		nameText = new Text(scanGroup, SWT.BORDER | SWT.SINGLE);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.setText("Public Datasets");
		// The listener is added after the initial text is set, so the starting ID "publicData"
		// survives until the name is edited. For example, "Public Datasets" gives
		// "public_datasets", because each run of characters outside a-z, 0-9 and _ becomes one
		// underscore. A blank name gives "scan_" followed by the current time in milliseconds.
		nameText.addModifyListener(e -> {
			if (!userModifiedId) {
				String defaultId = nameText.getText().trim().toLowerCase().replaceAll("[^a-z0-9_]+", "_");
				if (defaultId.isEmpty()) {
					defaultId = "scan_" + System.currentTimeMillis();
				}
				idText.setText(defaultId);
				userModifiedId = false;
			}
			validateInput();
		});

		// ID
		Label idLabel = new Label(scanGroup, SWT.NONE);
		idLabel.setText("ID:");
		idText = new Text(scanGroup, SWT.BORDER | SWT.SINGLE);
		idText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		idText.setText("publicData");
		idText.addModifyListener(e -> {
			// Focus tells typing apart from the name listener's setText: a programmatic change
			// while the ID field lacks focus does not mark the ID as user-modified.
			if (idText.isFocusControl()) {
				userModifiedId = true;
			}
			validateInput();
		});

		// Path
		Label pathLabel = new Label(scanGroup, SWT.NONE);
		pathLabel.setText("Path (URL slug):");
		pathText = new Text(scanGroup, SWT.BORDER | SWT.SINGLE);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		pathText.setText("data");
		pathText.addModifyListener(listener);

		// Location
		Label locLabel = new Label(scanGroup, SWT.NONE);
		locLabel.setText("Location (Server Directory):");
		locationText = new Text(scanGroup, SWT.BORDER | SWT.SINGLE);
		locationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The server's remote data path is used only when it is non-null and non-empty.
		String defaultLoc = (server != null && server.getRemoteDataPath() != null && !server.getRemoteDataPath().isEmpty()) ?
			server.getRemoteDataPath() : "/usr/local/tomcat/content/thredds/public/testdata";
		locationText.setText(defaultLoc);
		locationText.addModifyListener(listener);

		// 2. Metadata Attributes
		Group metaGroup = new Group(container, SWT.NONE);
		metaGroup.setText("Metadata Properties");
		metaGroup.setLayout(new GridLayout(2, false));
		metaGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Service Name
		Label serviceLabel = new Label(metaGroup, SWT.NONE);
		serviceLabel.setText("Service Name:");
		serviceNameText = new Text(metaGroup, SWT.BORDER | SWT.SINGLE);
		serviceNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		serviceNameText.setText("all");
		serviceNameText.addModifyListener(listener);

		// Data Type
		Label dataTypeLabel = new Label(metaGroup, SWT.NONE);
		dataTypeLabel.setText("Data Type:");
		// READ_ONLY limits the text to the listed literals, so getDataType returns one of them.
		dataTypeCombo = new Combo(metaGroup, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
		dataTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		dataTypeCombo.setItems(DEFAULT_DATA_TYPES);
		dataTypeCombo.select(0); // GRID by default
		dataTypeCombo.addModifyListener(listener);

		// Inherited
		Label inheritedLabel = new Label(metaGroup, SWT.NONE);
		inheritedLabel.setText("Inherited:");
		inheritedCheck = new Button(metaGroup, SWT.CHECK);
		// No listener is needed because either state is valid.
		inheritedCheck.setSelection(true);

		// 3. Filter Configuration
		Group filterGroup = new Group(container, SWT.NONE);
		filterGroup.setText("Filter Type (Included File Extensions)");
		filterGroup.setLayout(new GridLayout(2, false));
		filterGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label extLabel = new Label(filterGroup, SWT.NONE);
		extLabel.setText("Extensions:");
		extensionsText = new Text(filterGroup, SWT.BORDER | SWT.SINGLE);
		extensionsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		extensionsText.setText("nc, ncml, ncconfig, grib2, tif");
		extensionsText.addModifyListener(listener);

		Label tipLabel = new Label(filterGroup, SWT.WRAP);
		GridData tipGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		tipGD.horizontalSpan = 2;
		tipLabel.setLayoutData(tipGD);
		tipLabel.setText("Enter comma-separated file extensions (e.g. 'nc, ncml, grib2' or '*.nc, *.ncml'). Filter selectors with wildcard pattern will be generated.");

		// Runs once after all controls exist, so the initial error message and completion state
		// match the default values.
		setControl(container);
		validateInput();
	}

	private void validateInput() {
		// Guards calls made before createControl has built the widgets.
		if (nameText == null) {
			return;
		}

		String name = nameText.getText().trim();
		if (name.isEmpty()) {
			// Checks run in field order and stop at the first failure, so only one message shows
			// at a time.
			setErrorMessage("DatasetScan name must not be empty.");
			setPageComplete(false);
			return;
		}

		String id = idText.getText().trim();
		if (id.isEmpty()) {
			setErrorMessage("DatasetScan ID must not be empty.");
			setPageComplete(false);
			return;
		}

		String path = pathText.getText().trim();
		if (path.isEmpty()) {
			setErrorMessage("DatasetScan path must not be empty.");
			setPageComplete(false);
			return;
		}

		String loc = locationText.getText().trim();
		if (loc.isEmpty()) {
			setErrorMessage("DatasetScan location must not be empty.");
			setPageComplete(false);
			return;
		}

		// Input such as ", ," or a lone "*" yields no wildcards and is rejected like blank input.
		String exts = extensionsText.getText().trim();
		if (exts.isEmpty() || getWildcards().isEmpty()) {
			setErrorMessage("At least one filter extension must be specified.");
			setPageComplete(false);
			return;
		}

		setErrorMessage(null);
		setPageComplete(true);
	}

	public String getScanName() {
		return nameText != null ? nameText.getText().trim() : "";
	}

	public String getScanId() {
		return idText != null ? idText.getText().trim() : "";
	}

	public String getScanPath() {
		return pathText != null ? pathText.getText().trim() : "";
	}

	public String getScanLocation() {
		return locationText != null ? locationText.getText().trim() : "";
	}

	public String getServiceName() {
		return serviceNameText != null ? serviceNameText.getText().trim() : "all";
	}

	public String getDataType() {
		// Returns the selected item's literal; "Grid" is used only before the combo exists.
		return dataTypeCombo != null ? dataTypeCombo.getText() : "Grid";
	}

	public boolean isInherited() {
		return inheritedCheck != null ? inheritedCheck.getSelection() : true;
	}

	public String getExtensionsInput() {
		return extensionsText != null ? extensionsText.getText().trim() : "";
	}

	/**
	 * For example, " .nc, *.grib2, tif,, * " gives ["*.nc", "*.grib2", "*.tif"]: empty items are
	 * skipped and a lone "*" strips to nothing. Only one prefix is removed per item, and
	 * duplicates are kept, so "nc, nc" yields two identical patterns.
	 */
	public List<String> getWildcards() {
		List<String> wildcards = new ArrayList<>();
		String raw = getExtensionsInput();
		if (raw.isEmpty()) {
			return wildcards;
		}
		String[] split = raw.split(",");
		for (String item : split) {
			String ext = item.trim();
			if (!ext.isEmpty()) {
				// remove any leading dot or star or "*."
				if (ext.startsWith("*.")) {
					ext = ext.substring(2);
				} else if (ext.startsWith(".")) {
					ext = ext.substring(1);
				} else if (ext.startsWith("*")) {
					ext = ext.substring(1);
				}
				if (!ext.isEmpty()) {
					wildcards.add("*." + ext);
				}
			}
		}
		return wildcards;
	}
}
