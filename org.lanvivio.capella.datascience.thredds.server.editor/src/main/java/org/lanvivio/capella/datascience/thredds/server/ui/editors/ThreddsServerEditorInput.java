/*
 * Wraps one ThreddsServer as editor input. Two inputs are equal when their servers share an id,
 * and hashCode uses the same id, so the workbench can find an already open editor for that server
 * instead of opening another one.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

public class ThreddsServerEditorInput implements IEditorInput {
    private final ThreddsServer server;

    public ThreddsServerEditorInput(ThreddsServer server) {
        this.server = server;
    }

    public ThreddsServer getServer() {
        return server;
    }

    @Override
    public boolean exists() {
        // An input without a server reports that it does not exist.
        return server != null;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public String getName() {
        return server != null ? server.getName() : "THREDDS Server";
    }

    @Override
    public IPersistableElement getPersistable() {
        // With no persistable element, the editor is not reopened when the workbench restarts.
        return null;
    }

    @Override
    public String getToolTipText() {
        return server != null ? server.getHttpBaseUrl() : "THREDDS Server Editor";
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter == ThreddsServer.class) {
            return adapter.cast(server);
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ThreddsServerEditorInput) {
            ThreddsServerEditorInput other = (ThreddsServerEditorInput) obj;
            // A null server on this side makes the result false, so two inputs without a server
            // are equal only when they are the same object.
            return server != null && server.getId().equals(other.server != null ? other.server.getId() : null);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return server != null ? server.getId().hashCode() : 0;
    }
}
