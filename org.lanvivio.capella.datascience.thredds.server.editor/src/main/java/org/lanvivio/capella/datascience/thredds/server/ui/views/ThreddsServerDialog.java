/*
 * Edits a ThreddsServer in place through a modal dialog. createDialogArea builds a two-column grid
 * of labels and input fields and fills each field from the server, using fixed defaults wherever a
 * string property is null. okPressed then writes the trimmed field values back into the same
 * server object before closing. The caller keeps the reference, so it sees the edits only after
 * OK, and cancelling leaves the object unchanged. isNew affects only the title text.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.views;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Configuration Dialog for THREDDS servers.
 */
public class ThreddsServerDialog extends TitleAreaDialog {
    /**
     * The caller's object, overwritten field by field in okPressed rather than copied.
     */
    private final ThreddsServer server;
    private final boolean isNew;

    /**
     * These widget references stay null until createDialogArea runs. okPressed reads all of them,
     * so the dialog area must be built first.
     */
    private Text nameText;
    private Combo typeCombo;
    private Text hostText;
    private Text httpPortText;
    private Text sftpPortText;
    private Text sftpUserText;
    private Text sftpPasswordText;
    private Text sftpHomeDirText;
    private Text dockerImageText;
    private Text dockerContainerText;
    private Text remoteDataPathText;

    public ThreddsServerDialog(Shell parentShell, ThreddsServer server, boolean isNew) {
        super(parentShell);
        this.server = server;
        this.isNew = isNew;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Each row is one label followed by one field. Every field therefore needs exactly one
        // preceding label, or later rows shift into the wrong column.
        container.setLayout(new GridLayout(2, false));

        setTitle(isNew ? "Configure New THREDDS Server" : "Edit THREDDS Server Configuration");
        setMessage("Specify connection, Docker/Conda lifecycle, and SFTP publishing parameters.");

        // Name
        new Label(container, SWT.NONE).setText("Server Name:");
        nameText = new Text(container, SWT.BORDER);
        nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        nameText.setText(server.getName() != null ? server.getName() : "THREDDS Server");

        // Server Type
        new Label(container, SWT.NONE).setText("Server Type:");
        typeCombo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        typeCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        for (ServerType st : ServerType.values()) {
            typeCombo.add(st.getLabel());
        }
        // Items are added in ServerType.values() order, so an enum constant's ordinal equals its
        // combo index. okPressed relies on the same mapping in reverse. A non-null type is
        // expected here.
        typeCombo.select(server.getServerType().ordinal());

        // Host
        new Label(container, SWT.NONE).setText("Host / IP:");
        hostText = new Text(container, SWT.BORDER);
        hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        hostText.setText(server.getHost() != null ? server.getHost() : "localhost");

        // HTTP Port
        new Label(container, SWT.NONE).setText("HTTP Port:");
        httpPortText = new Text(container, SWT.BORDER);
        httpPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Ports are primitive ints and need no null default; they are shown as plain decimal text.
        httpPortText.setText(String.valueOf(server.getHttpPort()));

        // SFTP Port
        new Label(container, SWT.NONE).setText("SFTP Port:");
        sftpPortText = new Text(container, SWT.BORDER);
        sftpPortText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sftpPortText.setText(String.valueOf(server.getSftpPort()));

        // SFTP Credentials
        new Label(container, SWT.NONE).setText("SFTP User:");
        sftpUserText = new Text(container, SWT.BORDER);
        sftpUserText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sftpUserText.setText(server.getSftpUser() != null ? server.getSftpUser() : "thredds");

        new Label(container, SWT.NONE).setText("SFTP Password:");
        // SWT.PASSWORD masks the characters as they are typed.
        sftpPasswordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
        sftpPasswordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sftpPasswordText.setText(server.getSftpPassword() != null ? server.getSftpPassword() : "thredds");

        new Label(container, SWT.NONE).setText("SFTP Home / Root Dir:");
        sftpHomeDirText = new Text(container, SWT.BORDER);
        sftpHomeDirText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        sftpHomeDirText.setText(server.getSftpHomeDir() != null ? server.getSftpHomeDir() : "/usr/local/tomcat/content/thredds");

        // Docker fields
        new Label(container, SWT.NONE).setText("Docker Image:");
        dockerImageText = new Text(container, SWT.BORDER);
        dockerImageText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        dockerImageText.setText(server.getDockerImage() != null ? server.getDockerImage() : "unidata/thredds-docker:latest");

        new Label(container, SWT.NONE).setText("Container Name:");
        dockerContainerText = new Text(container, SWT.BORDER);
        dockerContainerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        dockerContainerText.setText(server.getDockerContainerName() != null ? server.getDockerContainerName() : "thredds-server");

        new Label(container, SWT.NONE).setText("Remote Data Path:");
        remoteDataPathText = new Text(container, SWT.BORDER);
        remoteDataPathText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        remoteDataPathText.setText(server.getRemoteDataPath() != null ? server.getRemoteDataPath() : "/usr/local/tomcat/content/thredds/public/data");

        return area;
    }

    @Override
    protected void okPressed() {
        // Sync values back to the model
        server.setName(nameText.getText().trim());
        // The combo is read-only and always gets an initial selection, so the index maps back to a
        // constant in declaration order.
        server.setServerType(ServerType.values()[typeCombo.getSelectionIndex()]);
        server.setHost(hostText.getText().trim());
        // Text that is empty or not an integer falls back to 8080. For example, " 8081 " parses to
        // 8081 after trimming, while "80a" gives 8080. Any parsable int, such as 0 or 70000, is
        // stored unchanged.
        try {
            server.setHttpPort(Integer.parseInt(httpPortText.getText().trim()));
        } catch (NumberFormatException e) {
            server.setHttpPort(8080);
        }
        // Same parsing as the HTTP port, but the fallback is 2222.
        try {
            server.setSftpPort(Integer.parseInt(sftpPortText.getText().trim()));
        } catch (NumberFormatException e) {
            server.setSftpPort(2222);
        }
        server.setSftpUser(sftpUserText.getText().trim());
        // The password is not trimmed, so leading or trailing spaces are kept exactly as typed.
        server.setSftpPassword(sftpPasswordText.getText());
        server.setSftpHomeDir(sftpHomeDirText.getText().trim());
        server.setDockerImage(dockerImageText.getText().trim());
        server.setDockerContainerName(dockerContainerText.getText().trim());
        server.setRemoteDataPath(remoteDataPathText.getText().trim());

        // The base method sets the OK return code and closes the dialog, which disposes the
        // widgets. All reads must therefore happen before this call.
        super.okPressed();
    }
}
