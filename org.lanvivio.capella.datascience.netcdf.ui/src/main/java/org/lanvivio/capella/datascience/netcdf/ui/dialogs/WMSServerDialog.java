package org.lanvivio.capella.datascience.netcdf.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.netcdf.ui.preferences.WMSServerEntry;

/**
 * Dialog for adding and editing OGC Web Map Service (WMS) server configurations.
 */
public class WMSServerDialog extends TitleAreaDialog {

    private final WMSServerEntry serverEntry;
    private final boolean isEditMode;

    private Text nameText;
    private Text urlText;
    private Text descText;
    private Combo versionCombo;

    /**
     * Constructor for the WMS Server Add/Edit dialog.
     * @param parentShell Parent GUI shell
     * @param serverEntry Server entry object to edit. If this is null or uninitialized, the dialog operates in "Add Mode".
     */
    public WMSServerDialog(Shell parentShell, WMSServerEntry serverEntry) {
        super(parentShell);
        // Edit mode depends only on the URL, so an entry with a name but a blank URL opens as "Add
        // WMS Server".
        this.isEditMode = (serverEntry != null && serverEntry.getUrl() != null && !serverEntry.getUrl().isBlank());
        // Callers must read the result through getServerEntry, because changes go to this working
        // entry and not to the object that was passed in.
        this.serverEntry = (serverEntry != null) ? serverEntry.copy() : new WMSServerEntry();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(isEditMode ? "Edit WMS Server" : "Add WMS Server");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle(isEditMode ? "Edit WMS Server Details" : "Add New WMS Server");
        setMessage("Configure the WMS service URL, display name, description, and OGC WMS version.");

        Composite container = new Composite(area, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 15;
        layout.marginHeight = 15;
        layout.verticalSpacing = 10;
        container.setLayout(layout);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Name
        Label nameLabel = new Label(container, SWT.NONE);
        nameLabel.setText("Server Name:");
        nameText = new Text(container, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        nameText.setText(serverEntry.getName() != null ? serverEntry.getName() : "");
        nameText.setMessage("e.g. Terrestris OpenStreetMap WMS");

        // URL
        Label urlLabel = new Label(container, SWT.NONE);
        urlLabel.setText("WMS Service URL:");
        urlText = new Text(container, SWT.BORDER);
        urlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        urlText.setText(serverEntry.getUrl() != null ? serverEntry.getUrl() : "");
        urlText.setMessage("https://example.com/geoserver/wms");

        // Version
        Label verLabel = new Label(container, SWT.NONE);
        verLabel.setText("WMS Version:");
        versionCombo = new Combo(container, SWT.BORDER | SWT.READ_ONLY);
        versionCombo.setItems(new String[]{"1.3.0", "1.1.1"});
        versionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Any version other than "1.1.1", including null or an unknown string, preselects "1.3.0".
        int verIdx = "1.1.1".equals(serverEntry.getVersion()) ? 1 : 0;
        versionCombo.select(verIdx);

        // Description
        Label descLabel = new Label(container, SWT.NONE);
        descLabel.setText("Description:");
        GridData descLabelData = new GridData(SWT.LEFT, SWT.TOP, false, false);
        descLabel.setLayoutData(descLabelData);
        descText = new Text(container, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData descData = new GridData(SWT.FILL, SWT.FILL, true, true);
        descData.heightHint = 80;
        descText.setLayoutData(descData);
        descText.setText(serverEntry.getDescription() != null ? serverEntry.getDescription() : "");
        descText.setMessage("Optional notes or layer description for this server");

        // Attach modification listener to verify OK button status
        ModifyListener validateListener = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                validateInputs();
            }
        };
        // The setText calls above run before these listeners are attached, so no validation runs
        // before the OK button exists. The description and version never affect whether the input
        // is valid.
        nameText.addModifyListener(validateListener);
        urlText.addModifyListener(validateListener);

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // Validation is first run here because getButton returns the OK button only after
        // super.createButtonsForButtonBar has created it.
        validateInputs(); // initial validation
    }

    private void validateInputs() {
        String url = urlText.getText().trim();
        String name = nameText.getText().trim();

        if (name.isEmpty()) {
            setErrorMessage("Server name must not be empty.");
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            return;
        }

        if (url.isEmpty()) {
            setErrorMessage("WMS service URL must not be empty.");
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            return;
        }

        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            setErrorMessage("WMS service URL must begin with http:// or https://");
            getButton(IDialogConstants.OK_ID).setEnabled(false);
            return;
        }

        // Clearing the error lets the title area show the normal message set in createDialogArea
        // again.
        setErrorMessage(null);
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
    }

    @Override
    protected void okPressed() {
        serverEntry.setName(nameText.getText().trim());
        serverEntry.setUrl(urlText.getText().trim());
        serverEntry.setDescription(descText.getText().trim());
        // The combo is read-only, so the stored version is always one of its two items.
        serverEntry.setVersion(versionCombo.getText().trim());
        super.okPressed();
    }

    /**
     * Holds the user's values only after OK; after Cancel it still has the fields it was opened
     * with.
     */
    public WMSServerEntry getServerEntry() {
        return serverEntry;
    }
}
