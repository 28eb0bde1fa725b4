/*
 * Stand-in for org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider (that bundle is not on
 * Maven Central): a JFace tree and list content provider that asks the item providers of an adapter
 * factory (ITreeItemContentProvider, IStructuredItemContentProvider) for roots, children and parents,
 * refreshes its viewers when the factory reports a change, and hands out property sources (the
 * factory's IItemPropertySource adapters seen as IPropertySource) for property sheets.
 */
package org.eclipse.emf.edit.ui.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.IViewerNotification;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;

public class AdapterFactoryContentProvider implements ITreeContentProvider, IPropertySourceProvider {

	private static final Object[] NONE = new Object[0];

	private final AdapterFactory adapterFactory;

	/** The viewers showing an input through this provider (one instance may serve several). */
	private final List<Viewer> viewers = new ArrayList<>();

	private final INotifyChangedListener changeListener = this::factoryChanged;

	private boolean listening;

	public AdapterFactoryContentProvider(AdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
	}

	@Override
	public Object[] getElements(Object object) {
		Object adapter = adapt(object, IStructuredItemContentProvider.class);
		if (adapter instanceof IStructuredItemContentProvider) {
			return toArray(((IStructuredItemContentProvider) adapter).getElements(object));
		}
		// Without a structured item content provider, this stub still finds elements in a
		// collection, an array or an EMF resource set, resource or object, where EMF's provider
		// returns an empty array.
		if (object instanceof Collection) {
			return ((Collection<?>) object).toArray();
		}
		if (object instanceof Object[]) {
			return (Object[]) object;
		}
		return containedObjects(object);
	}

	@Override
	public Object[] getChildren(Object object) {
		Object adapter = adapt(object, ITreeItemContentProvider.class);
		if (adapter instanceof ITreeItemContentProvider) {
			return toArray(((ITreeItemContentProvider) adapter).getChildren(object));
		}
		// Without a tree item content provider, this stub lists the object's resources or
		// contents, where EMF's provider returns an empty array.
		return containedObjects(object);
	}

	@Override
	public boolean hasChildren(Object object) {
		Object adapter = adapt(object, ITreeItemContentProvider.class);
		if (adapter instanceof ITreeItemContentProvider) {
			return ((ITreeItemContentProvider) adapter).hasChildren(object);
		}
		return getChildren(object).length > 0;
	}

	@Override
	public Object getParent(Object object) {
		Object adapter = adapt(object, ITreeItemContentProvider.class);
		if (adapter instanceof ITreeItemContentProvider) {
			return ((ITreeItemContentProvider) adapter).getParent(object);
		}
		// Without a tree item content provider, this stub gives an object's container or resource
		// and a resource's set as its parent, where EMF's provider returns null.
		if (object instanceof EObject) {
			EObject eObject = (EObject) object;
			return eObject.eContainer() != null ? eObject.eContainer() : eObject.eResource();
		}
		if (object instanceof Resource) {
			return ((Resource) object).getResourceSet();
		}
		return null;
	}

	/** Follows the viewers that use this provider, to refresh them on model changes. */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (viewer == null) {
			return;
		}
		if (newInput == null) {
			viewers.remove(viewer);
		} else if (!viewers.contains(viewer)) {
			viewers.add(viewer);
		}
		updateListening();
	}

	@Override
	public void dispose() {
		viewers.removeIf(v -> v.getControl() == null || v.getControl().isDisposed());
		updateListening();
	}

	/**
	 * The property source of an object: the object itself when it is one, else the adapter factory's
	 * item property source for it (also for the property value wrappers that item property
	 * descriptors return), else whatever the object adapts to.
	 */
	@Override
	public IPropertySource getPropertySource(Object object) {
		if (object == null) {
			return null;
		}
		if (object instanceof IPropertySource) {
			return (IPropertySource) object;
		}
		if (object instanceof IItemPropertySource) {
			return new ItemPropertySource(object, (IItemPropertySource) object);
		}
		Object adapter = adapt(object, IItemPropertySource.class);
		if (adapter instanceof IItemPropertySource) {
			return new ItemPropertySource(object, (IItemPropertySource) adapter);
		}
		// Without an item property source, this stub falls back to the platform's adapter lookup,
		// where EMF's provider returns null.
		return Adapters.adapt(object, IPropertySource.class);
	}

	private Object adapt(Object object, Class<?> type) {
		return adapterFactory == null || object == null ? null : adapterFactory.adapt(object, type);
	}

	private static Object[] toArray(Collection<?> collection) {
		return collection == null ? NONE : collection.toArray();
	}

	/** Children of objects that no item provider covers. */
	private static Object[] containedObjects(Object object) {
		if (object instanceof ResourceSet) {
			return ((ResourceSet) object).getResources().toArray();
		}
		if (object instanceof Resource) {
			return ((Resource) object).getContents().toArray();
		}
		if (object instanceof EObject) {
			return ((EObject) object).eContents().toArray();
		}
		return NONE;
	}

	private void updateListening() {
		if (!(adapterFactory instanceof IChangeNotifier)) {
			return;
		}
		if (!listening && !viewers.isEmpty()) {
			((IChangeNotifier) adapterFactory).addListener(changeListener);
			listening = true;
		} else if (listening && viewers.isEmpty()) {
			((IChangeNotifier) adapterFactory).removeListener(changeListener);
			listening = false;
		}
	}

	private void factoryChanged(Notification notification) {
		if (!(notification instanceof IViewerNotification) && notification.isTouch()) {
			return;
		}
		for (Viewer viewer : new ArrayList<>(viewers)) {
			Control control = viewer.getControl();
			if (control == null || control.isDisposed()) {
				continue;
			}
			Display display = control.getDisplay();
			if (display.getThread() == Thread.currentThread()) {
				refresh(viewer, notification);
			} else {
				display.asyncExec(() -> {
					if (!control.isDisposed()) {
						refresh(viewer, notification);
					}
				});
			}
		}
	}

	private static void refresh(Viewer viewer, Notification notification) {
		if (!(viewer instanceof StructuredViewer)) {
			viewer.refresh();
			return;
		}
		StructuredViewer structuredViewer = (StructuredViewer) viewer;
		if (notification instanceof IViewerNotification) {
			IViewerNotification viewerNotification = (IViewerNotification) notification;
			Object element = viewerNotification.getElement();
			if (viewerNotification.isContentRefresh()) {
				if (element == null) {
					structuredViewer.refresh(viewerNotification.isLabelUpdate());
				} else {
					structuredViewer.refresh(element, viewerNotification.isLabelUpdate());
				}
			} else if (viewerNotification.isLabelUpdate() && element != null) {
				structuredViewer.update(element, null);
			}
		} else if (notification.getNotifier() != null) {
			structuredViewer.refresh(notification.getNotifier(), true);
		}
	}
}
