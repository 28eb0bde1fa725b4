/*
 * Supplies text and icons for server objects, dataset-scan subspaces and published resources, with
 * hand-written formats. Other EMF objects go to an AdapterFactoryLabelProvider, falling back to
 * the EClass name and a generic icon. Each element is first unwrapped from a selection and from
 * EMF wrappers, so the same provider serves viewers and selection-based widgets. Plug-in icons are
 * registered once in the plug-in's image registry, which owns them; dispose therefore releases
 * only the EMF label provider.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.ui.Activator;

public class ThreddsServerEditorLabelProvider extends LabelProvider implements ILabelProvider {

    private AdapterFactoryLabelProvider emfLabelProvider;

    public ThreddsServerEditorLabelProvider() {
        // Uses the factory an open editor published if there is one, and otherwise builds a new
        // factory for this provider.
        AdapterFactory af = ThreddsServerEditor.getSharedAdapterFactory();
        if (af == null) {
            af = ThreddsServerEditor.createComposedAdapterFactory();
        }
        if (af != null) {
            this.emfLabelProvider = new AdapterFactoryLabelProvider(af);
        }
    }

    public ThreddsServerEditorLabelProvider(AdapterFactory adapterFactory) {
        if (adapterFactory != null) {
            this.emfLabelProvider = new AdapterFactoryLabelProvider(adapterFactory);
        }
    }

    /**
     * A selection is replaced by its first element, and an empty selection yields null.
     * AdapterFactoryEditingDomain.unwrap then exposes the value inside an EMF wrapper, so the type
     * checks below see model objects.
     */
    private Object unwrap(Object element) {
        // First unwrap IStructuredSelection if present
        if (element instanceof IStructuredSelection) {
            element = ((IStructuredSelection) element).getFirstElement();
        }
        if (element != null) {
            element = AdapterFactoryEditingDomain.unwrap(element);
        }
        return element;
    }

    @Override
    public String getText(Object element) {
        element = unwrap(element);
        if (element instanceof ThreddsServer) {
            ThreddsServer s = (ThreddsServer) element;
            // For example, name main, host localhost, port 8080 and status label S produce "main
            // (localhost:8080) [S]".
            return s.getName() + " (" + s.getHost() + ":" + s.getHttpPort() + ") [" + s.getServerStatus().getLabel() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        } else if (element instanceof DatasetScanSubspace) {
            DatasetScanSubspace sub = (DatasetScanSubspace) element;
            return "DatasetScan: " + sub.getName() + " [" + sub.getLocation() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else if (element instanceof ThreddsPublishedResource) {
            ThreddsPublishedResource r = (ThreddsPublishedResource) element;
            // For example, display name temp.nc, kind label K and not synced produce "temp.nc [K -
            // Pending]".
            return r.getDisplayName() + " [" + r.getResourceKind().getLabel() + " - " + (r.isSynced() ? "Synchronized" : "Pending") + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Delegate EMF Adapters
        if (element instanceof EObject) {
            if (emfLabelProvider != null) {
                String text = emfLabelProvider.getText(element);
                // Blank text from the EMF provider, or no provider at all, falls back to the
                // EClass name, so tree nodes are never unlabeled.
                if (text != null && !text.trim().isEmpty()) {
                    return text;
                }
            }
            return ((EObject) element).eClass().getName();
        }
        // Anything else gets LabelProvider's default text, which is empty for null.
        return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        element = unwrap(element);
        ISharedImages shared = PlatformUI.getWorkbench().getSharedImages();
        if (element instanceof ThreddsServer) {
            return getThreddsImage();
        } else if (element instanceof DatasetScanSubspace) {
            return shared.getImage(ISharedImages.IMG_OBJ_FOLDER);
        } else if (element instanceof ThreddsPublishedResource) {
            ThreddsPublishedResource r = (ThreddsPublishedResource) element;
            // Deployed WMS configurations get their own icon; other resources show the info icon
            // when synced and the file icon while pending.
            if (r.getResourceKind() == ThreddsPublishedResource.ResourceKind.DEPLOYED_WMS_CONFIG) {
                return getDeployThreddsImage();
            }
            return shared.getImage(r.isSynced() ? ISharedImages.IMG_OBJS_INFO_TSK : ISharedImages.IMG_OBJ_FILE);
        }
        // Delegate to EMF Adapters
        if (element instanceof EObject) {
            if (emfLabelProvider != null) {
                Image img = emfLabelProvider.getImage(element);
                if (img != null) {
                    return img;
                }
            }
            // Generic fallback image when no provider supplies one
            return shared.getImage(ISharedImages.IMG_OBJ_ELEMENT);
        }
        return super.getImage(element);
    }

    private Image getThreddsImage() {
        try {
            // The descriptor is put into the registry only on the first miss; later calls get the
            // cached image under the same key.
            ImageRegistry reg = Activator.getDefault().getImageRegistry();
            Image img = reg.get("thredds_icon"); //$NON-NLS-1$
            if (img == null) {
                ImageDescriptor desc =
                        Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.thredds.server.editor", "icons/thredds.png"); //$NON-NLS-1$ //$NON-NLS-2$
                if (desc != null) {
                    reg.put("thredds_icon", desc); //$NON-NLS-1$
                    img = reg.get("thredds_icon"); //$NON-NLS-1$
                }
            }
            return img != null ? img : PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
        } catch (Throwable t) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
        }
    }

    /**
     * Follows the same registry pattern as getThreddsImage, but falls back to the shared file
     * icon.
     */
    private Image getDeployThreddsImage() {
        try {
            ImageRegistry reg = Activator.getDefault().getImageRegistry();
            Image img = reg.get("deploy_thredds"); //$NON-NLS-1$
            if (img == null) {
                ImageDescriptor desc =
                        Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.thredds.server.editor", "icons/deploy_thredds.png"); //$NON-NLS-1$ //$NON-NLS-2$
                if (desc != null) {
                    reg.put("deploy_thredds", desc); //$NON-NLS-1$
                    img = reg.get("deploy_thredds"); //$NON-NLS-1$
                }
            }
            return img != null ? img : PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
        } catch (Throwable t) {
            return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
        }
    }

    @Override
    public void dispose() {
        if (emfLabelProvider != null) {
            // Registry and shared images are not disposed here, because the registry and the
            // workbench own them.
            emfLabelProvider.dispose();
            emfLabelProvider = null;
        }
        super.dispose();
    }
}
