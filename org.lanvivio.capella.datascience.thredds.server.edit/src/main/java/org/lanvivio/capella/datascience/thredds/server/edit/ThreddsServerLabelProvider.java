/*
 * Supplies the display text and workbench shared icons for the elements of the Thredds server
 * tree: servers, SFTP mount nodes, published-resource group nodes, published resources, remote
 * files and plain strings. getText and getImage both dispatch on the element's runtime type
 * through the same order of instanceof checks, so a new element type needs a branch in each.
 * Unmatched elements fall back to LabelProvider defaults, and no state is kept between calls.
 */
package org.lanvivio.capella.datascience.thredds.server.edit;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResourcesNode;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode;

public class ThreddsServerLabelProvider extends LabelProvider implements ILabelProvider {

    @Override
    public String getText(Object element) {
        // Handle core Server model elements
        if (element instanceof ThreddsServer) {
            ThreddsServer s = (ThreddsServer) element;
            // Builds a label such as "name (host:8080) [status]", with the status wording taken
            // from the server's current status label.
            return s.getName() + " (" + s.getHost() + ":" + s.getHttpPort() + ") [" + s.getServerStatus().getLabel()
                    + "]";
        }
        // Handle SFTP mount root node
        else if (element instanceof ThreddsSftpMountNode) {
            ThreddsSftpMountNode node = (ThreddsSftpMountNode) element;
            return node.getLabel();
        }
        // Handle Published Resources Categorization node
        else if (element instanceof ThreddsPublishedResourcesNode) {
            ThreddsPublishedResourcesNode pubNode = (ThreddsPublishedResourcesNode) element;
            return pubNode.getLabel();
        }
        // Handle published resource mappings
        else if (element instanceof ThreddsPublishedResource) {
            ThreddsPublishedResource r = (ThreddsPublishedResource) element;
            // The sync flag only chooses the suffix; the rest of the label shows the
            // local-to-remote path mapping.
            String status = r.isSynced() ? " [Synchronized]" : " [Pending]";
            return r.getLocalWorkspacePath() + " -> " + r.getRemoteRelativePath() + status;
        }
        // Handle remote file browsing structures
        else if (element instanceof ThreddsRemoteFile) {
            ThreddsRemoteFile f = (ThreddsRemoteFile) element;
            // Directories get a trailing slash and no size; only files show a formatted size.
            if (f.isDirectory()) {
                return f.getName() + "/";
            }
            return f.getName() + " (" + formatFileSize(f.getSize()) + ")";
        }
        // Handle plain string elements
        else if (element instanceof String) {
            return (String) element;
        }
        // LabelProvider falls back to the element's toString, or an empty string for null.
        return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        // Needs a running workbench; these images belong to the shared registry, so callers must
        // not dispose them.
        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();

        if (element instanceof ThreddsServer) {
            ThreddsServer s = (ThreddsServer) element;
            // RUNNING shows info, ERROR shows error, PULLING or STARTING shows a warning, and any
            // other status gets the generic element icon.
            if (s.getServerStatus() == ServerStatus.RUNNING) {
                return sharedImages.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
            } else if (s.getServerStatus() == ServerStatus.ERROR) {
                return sharedImages.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
            } else if (s.getServerStatus() == ServerStatus.PULLING || s.getServerStatus() == ServerStatus.STARTING) {
                return sharedImages.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
            }
            return sharedImages.getImage(ISharedImages.IMG_OBJ_ELEMENT);
        } else if (element instanceof ThreddsSftpMountNode) {
            return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
        } else if (element instanceof ThreddsPublishedResourcesNode) {
            return sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER);
        } else if (element instanceof ThreddsPublishedResource) {
            ThreddsPublishedResource r = (ThreddsPublishedResource) element;
            // Synced resources reuse the info icon, while pending ones look like plain files.
            return r.isSynced() ? sharedImages.getImage(ISharedImages.IMG_OBJS_INFO_TSK)
                    : sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
        } else if (element instanceof ThreddsRemoteFile) {
            ThreddsRemoteFile f = (ThreddsRemoteFile) element;
            return f.isDirectory() ? sharedImages.getImage(ISharedImages.IMG_OBJ_FOLDER)
                    : sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
        } else if (element instanceof String) {
            return sharedImages.getImage(ISharedImages.IMG_OBJS_INFO_TSK);
        }
        return super.getImage(element);
    }

    private String formatFileSize(long bytes) {
        // Values below 1024, including negatives, print as raw bytes, which also keeps exp at
        // least 1 so that charAt(exp - 1) stays in range.
        if (bytes < 1024)
            return bytes + " B";
        // exp is the power of 1024 used for the unit: for 1536 bytes, log(1536)/log(1024) is about
        // 1.06, so exp is 1, the prefix is 'K', and the result is "1.5 KB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }
}
