/*
 * Models one entry of a server's remote file tree, either a file or a directory, as a node that
 * holds its children and a link to its parent. Children are filled lazily: the loading and loaded
 * flags record whether a listing is in progress or done, and the methods that change the children
 * also set each child's parent link. Two entries are equal when they have the same server id and
 * the same full path.
 */
package org.lanvivio.capella.datascience.thredds.server.sftp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Lightweight representation of a remote file or directory associated with a THREDDS server.
 */
public class ThreddsRemoteFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private ThreddsServer server;
    private String name;
    private String fullPath;
    private boolean directory;
    private long size;
    private Date modifiedDate;
    /**
     * The parent is typed Object because the mount node sets itself as the parent of top-level
     * entries, while nested entries get another remote file as their parent.
     */
    private Object parent;
    private final List<ThreddsRemoteFile> children = new ArrayList<>();
    private boolean loaded = false;
    private boolean loading = false;

    public ThreddsRemoteFile(ThreddsServer server, String name, String fullPath, boolean directory, long size, Date modifiedDate) {
        this.server = server;
        this.name = name;
        this.fullPath = fullPath;
        this.directory = directory;
        this.size = size;
        this.modifiedDate = modifiedDate;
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

    /**
     * The server id feeds equals and hashCode, so changing the server of an entry held in a hashed
     * collection changes its hash.
     */
    public void setServer(ThreddsServer server) {
        this.server = server;
    }

    public String getName() {
        return name;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public List<ThreddsRemoteFile> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * Replaces the whole list, skips null elements, and marks the listing finished by setting
     * loaded and clearing loading.
     */
    public void setChildren(List<ThreddsRemoteFile> newChildren) {
        children.clear();
        if (newChildren != null) {
            for (ThreddsRemoteFile child : newChildren) {
                if (child != null) {
                    child.setParent(this);
                    children.add(child);
                }
            }
        }
        this.loaded = true;
        this.loading = false;
    }

    public void addChild(ThreddsRemoteFile child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
        // loaded becomes true even when child is null, and loading is left as it was.
        this.loaded = true;
    }

    /**
     * Resets both flags, so the entry counts as not yet listed again.
     */
    public void clearChildren() {
        children.clear();
        this.loaded = false;
        this.loading = false;
    }

    @Override
    public String toString() {
        // A directory named data prints as "data/", and a 1024-byte file named a.nc prints as
        // "a.nc (1024 bytes)".
        return name + (directory ? "/" : " (" + size + " bytes)");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ThreddsRemoteFile other = (ThreddsRemoteFile) obj;
        // A missing server counts as id "", so two entries without a server and with the same path
        // are equal.
        String myServerId = (server != null) ? server.getId() : "";
        String otherServerId = (other.server != null) ? other.server.getId() : "";
        return Objects.equals(myServerId, otherServerId) &&
               Objects.equals(fullPath, other.fullPath);
    }

    @Override
    public int hashCode() {
        String myServerId = (server != null) ? server.getId() : "";
        return Objects.hash(myServerId, fullPath);
    }
}
