/*
 * Models the root of a server's remote SFTP file tree. It holds the top-level remote files as
 * children and uses loaded and loading flags to record whether their listing is done or in
 * progress. When a server is set, the mount path and label are read from the server's current
 * state, not from the constructor values. Equality combines the server id with that path.
 */
package org.lanvivio.capella.datascience.thredds.server.sftp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Represents the root mount node of a remote TDS server's SFTP file system.
 */
public class ThreddsSftpMountNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ThreddsServer server;
    private final String mountPath;
    private final String label;
    private final List<ThreddsRemoteFile> children = new ArrayList<>();
    private boolean loaded = false;
    private boolean loading = false;

    /**
     * mountPath and label are used only when server is null; when a server is set, both getters
     * read the server instead.
     */
    public ThreddsSftpMountNode(ThreddsServer server, String mountPath, String label) {
        this.server = server;
        this.mountPath = mountPath;
        this.label = label;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public ThreddsServer getServer() {
        return server;
    }

    public String getMountPath() {
        // The server is read on every call, so the returned path follows the server's current SFTP
        // path without any change to this node.
        return (server != null) ? server.getCurrentSftpPath() : mountPath;
    }

    public String getLabel() {
        String current = getMountPath();
        if (server != null) {
            // For user thredds, host localhost, SFTP port 2222 and path /data, this gives "Remote
            // File System [thredds@localhost:2222/data]", with the path appended right after the
            // port.
            return "Remote File System [" + server.getSftpUser() + "@" + server.getHost() + ":" + server.getSftpPort() + current + "]";
        }
        // Without a server, a null label falls back to a text built from the constructor's mount
        // path.
        return label != null ? label : "Remote File System (" + current + ")";
    }

    public List<ThreddsRemoteFile> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public void setChildren(List<ThreddsRemoteFile> newChildren) {
        children.clear();
        if (newChildren != null) {
            for (ThreddsRemoteFile f : newChildren) {
                // Each top-level entry gets this node as its parent, which links it back to the
                // root.
                f.setParent(this);
                children.add(f);
            }
        }
        this.loaded = true;
        this.loading = false;
    }

    @Override
    public String toString() {
        return getLabel();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ThreddsSftpMountNode other = (ThreddsSftpMountNode) obj;
        String myServerId = (server != null) ? server.getId() : "";
        String otherServerId = (other.server != null) ? other.server.getId() : "";
        // Equality follows the server's current SFTP path, which two nodes of one server always
        // share. The hash is the server's alone, so it stays the same when that path changes and
        // a hashed collection (the THREDDS Servers view's tree) still finds the node.
        return Objects.equals(myServerId, otherServerId) &&
               Objects.equals(getMountPath(), other.getMountPath());
    }

    @Override
    public int hashCode() {
        String myServerId = (server != null) ? server.getId() : "";
        return Objects.hash(myServerId);
    }
}
