/*
 * Lists the four states a remote host's vsftpd daemon can be reported in, each carrying a short
 * display label and a longer explanatory sentence.
 */
package org.lanvivio.capella.datascience.thredds.server.model;

/**
 * Status of the vsftpd daemon on a remote host.
 */
public enum VsftpdStatus {
    RUNNING("Running", "vsftpd daemon is active and running"),
    STOPPED("Stopped", "vsftpd is installed but not running"),
    NOT_INSTALLED("Not Installed", "vsftpd package is not installed on target host"),
    UNKNOWN("Unknown", "vsftpd daemon status could not be determined");

    /**
     * The label is the short text for display, such as "Not Installed", and the description is the
     * full sentence.
     */
    private final String label;
    private final String description;

    private VsftpdStatus(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
}
