/*
 * Stand-in for org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider (that bundle is not on
 * Maven Central): a JFace label provider that asks the adapter factory's IItemLabelProvider adapters
 * for an element's text and image. The item providers' image objects (URLs, ComposedImages, image
 * descriptors) become SWT images in a shared cache that is disposed with the display.
 */
package org.eclipse.emf.edit.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class AdapterFactoryLabelProvider extends LabelProvider {

	private final AdapterFactory adapterFactory;

	public AdapterFactoryLabelProvider(AdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
	}

	/** The item provider's text; without an item provider the object's toString ("" for null). */
	@Override
	public String getText(Object object) {
		IItemLabelProvider labelProvider = labelProvider(object);
		if (labelProvider != null) {
			String text = labelProvider.getText(object);
			return text == null ? "" : text; //$NON-NLS-1$
		}
		return object == null ? "" : object.toString(); //$NON-NLS-1$
	}

	/**
	 * The item provider's image as an SWT image, or null. The image belongs to the shared cache: callers
	 * must not dispose it, and it stays valid after this provider is disposed.
	 */
	@Override
	public Image getImage(Object object) {
		IItemLabelProvider labelProvider = labelProvider(object);
		return labelProvider == null ? null : ItemImages.toImage(labelProvider.getImage(object));
	}

	private IItemLabelProvider labelProvider(Object object) {
		if (adapterFactory == null || object == null) {
			return null;
		}
		Object adapter = adapterFactory.adapt(object, IItemLabelProvider.class);
		return adapter instanceof IItemLabelProvider ? (IItemLabelProvider) adapter : null;
	}
}
