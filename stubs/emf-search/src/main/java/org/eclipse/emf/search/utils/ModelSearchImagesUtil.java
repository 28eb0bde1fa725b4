/* Stand-in for org.eclipse.emf.search.utils.ModelSearchImagesUtil: images of the search UI, shared and disposed with the display. */
package org.eclipse.emf.search.utils;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;

public final class ModelSearchImagesUtil {

	private ModelSearchImagesUtil() {
	}

	public static Image getImage(URL url) {
		ImageRegistry registry = JFaceResources.getImageRegistry();
		String key = url.toExternalForm();
		if (registry.getDescriptor(key) == null) {
			registry.put(key, ImageDescriptor.createFromURL(url));
		}
		return registry.get(key);
	}
}
