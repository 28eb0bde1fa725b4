/*
 * Supplies the Datascience Navigator tree for .thredds files. A file's children are the root
 * objects of its resource, loaded on demand into a private resource set; below that, the editor's
 * item providers take over. A workspace listener watches for content changes to .thredds files,
 * unloads the cached resource and refreshes the file node on the UI thread, so the next expansion
 * reads the saved file again.
 */
package org.eclipse.polarsys.capella.datascience.thredds.presentation;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content of .thredds files in the Datascience Navigator: the tree of the THREDDS editor, read
 * from the file (through the registered resource factory) again each time it is saved.
 */
public class ThreddsNavigatorContentProvider extends AdapterFactoryContentProvider implements IResourceChangeListener {
	private StructuredViewer viewer;
	private final ResourceSetImpl resourceSet = new ResourceSetImpl();

	public ThreddsNavigatorContentProvider() {
		super(threddsEditor.createAdapterFactory());
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}

	@Override
	public Object[] getChildren(Object object) {
		// With load set to true, getResource reads the file on the first request and returns the
		// cached resource afterwards; a read failure propagates to the viewer.
		return object instanceof IFile file
				? resourceSet.getResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true), true).getContents().toArray()
				: super.getChildren(object);
	}

	@Override
	public boolean hasChildren(Object object) {
		// Every IFile is shown as expandable without reading it; whether it really has children is
		// known only once it is expanded.
		return object instanceof IFile || super.hasChildren(object);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		super.inputChanged(viewer, oldInput, newInput);
		this.viewer = (StructuredViewer) viewer;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		try {
			event.getDelta().accept(delta -> {
				if (delta.getResource() instanceof IFile file && "thredds".equals(file.getFileExtension())
						&& (delta.getFlags() & IResourceDelta.CONTENT) != 0 && viewer != null) {
					// Resource deltas can arrive off the UI thread, so the unload and refresh are
					// posted to the viewer's display.
					viewer.getControl().getDisplay().asyncExec(() -> {
						if (!viewer.getControl().isDisposed()) {
							// With load set to false, a file that was never expanded has no
							// resource here, so there is nothing to unload.
							Resource resource = resourceSet.getResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true), false);
							if (resource != null) {
								resource.unload();
							}
							viewer.refresh(file);
						}
					});
				}
				// Returning true visits every child delta, so .thredds files in any folder are
				// seen.
				return true;
			});
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void dispose() {
		// The listener is removed first, so no further refresh is queued while the cached
		// resources are unloaded.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		for (Resource resource : resourceSet.getResources()) {
			resource.unload();
		}
		resourceSet.getResources().clear();
		super.dispose();
	}
}
