/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): turns the image
 * objects that item providers return (java.net.URL, the model's URI, ComposedImage, JFace
 * ImageDescriptor or an SWT Image) into SWT images. Created images are cached by their image object
 * and disposed together when the display is disposed.
 */
package org.eclipse.emf.edit.ui.provider;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.edit.provider.ComposedImage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class ItemImages {

	private static final Map<Object, Image> IMAGES = new HashMap<>();

	/** Image objects that could not be loaded, so that they are not tried on every paint. */
	private static final Set<Object> MISSING = new HashSet<>();

	private static Display cacheDisplay;

	private ItemImages() {
	}

	/** The SWT image for an item provider's image object, or null. Call on the UI thread. */
	public static synchronized Image toImage(Object image) {
		if (image == null) {
			return null;
		}
		if (image instanceof Image) {
			return ((Image) image).isDisposed() ? null : (Image) image;
		}
		Image cached = IMAGES.get(image);
		if (cached != null && !cached.isDisposed()) {
			return cached;
		}
		if (MISSING.contains(image)) {
			return null;
		}
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Image created;
		try {
			created = create(display, image);
		} catch (RuntimeException | java.io.IOException | java.net.URISyntaxException e) {
			created = null;
		}
		if (created == null) {
			MISSING.add(image);
			return null;
		}
		if (cacheDisplay != display) {
			cacheDisplay = display;
			display.disposeExec(ItemImages::disposeAll);
		}
		IMAGES.put(image, created);
		return created;
	}

	private static synchronized void disposeAll() {
		for (Image image : IMAGES.values()) {
			if (!image.isDisposed()) {
				image.dispose();
			}
		}
		IMAGES.clear();
		MISSING.clear();
		cacheDisplay = null;
	}

	private static Image create(Display display, Object image) throws java.io.IOException, java.net.URISyntaxException {
		if (image instanceof ImageDescriptor) {
			return ((ImageDescriptor) image).createImage(false, display);
		}
		if (image instanceof URL) {
			return ImageDescriptor.createFromURL((URL) image).createImage(false, display);
		}
		if (image instanceof URI) {
			URL url = new java.net.URI(image.toString()).toURL();
			return ImageDescriptor.createFromURL(url).createImage(false, display);
		}
		if (image instanceof ComposedImage) {
			return compose(display, (ComposedImage) image);
		}
		return null;
	}

	/** Draws the parts of a composed image (a base image and its overlays) where it places them. */
	private static Image compose(Display display, ComposedImage composedImage) {
		List<ImageData> parts = new ArrayList<>();
		List<ComposedImage.Size> sizes = new ArrayList<>();
		for (Object part : composedImage.getImages()) {
			Image image = toImage(part);
			ImageData data = image == null ? null : image.getImageData();
			ComposedImage.Size size = new ComposedImage.Size();
			if (data != null) {
				size.width = data.width;
				size.height = data.height;
			}
			parts.add(data);
			sizes.add(size);
		}
		ComposedImage.Size total = composedImage.getSize(sizes);
		if (total == null || total.width <= 0 || total.height <= 0) {
			return null;
		}
		List<ComposedImage.Point> points = composedImage.getDrawPoints(total);
		ImageData result = new ImageData(total.width, total.height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		result.alphaData = new byte[total.width * total.height];
		for (int i = 0; i < parts.size() && i < points.size(); i++) {
			if (parts.get(i) != null) {
				drawOver(result, parts.get(i), points.get(i).x, points.get(i).y);
			}
		}
		return new Image(display, result);
	}

	/** Blends an image's pixels over the target at (left, top), keeping transparency. */
	private static void drawOver(ImageData target, ImageData source, int left, int top) {
		int transparency = source.getTransparencyType();
		ImageData mask = transparency == SWT.TRANSPARENCY_MASK || transparency == SWT.TRANSPARENCY_PIXEL
				? source.getTransparencyMask() : null;
		for (int y = 0; y < source.height; y++) {
			int ty = top + y;
			if (ty < 0 || ty >= target.height) {
				continue;
			}
			for (int x = 0; x < source.width; x++) {
				int tx = left + x;
				if (tx < 0 || tx >= target.width) {
					continue;
				}
				int alpha = mask != null ? (mask.getPixel(x, y) == 0 ? 0 : 255) : source.getAlpha(x, y);
				if (alpha == 0) {
					continue;
				}
				RGB color = source.palette.getRGB(source.getPixel(x, y));
				int below = target.getAlpha(tx, ty);
				if (alpha < 255 && below > 0) {
					RGB under = target.palette.getRGB(target.getPixel(tx, ty));
					int belowPart = below * (255 - alpha) / 255;
					int out = alpha + belowPart;
					color = new RGB((color.red * alpha + under.red * belowPart) / out,
							(color.green * alpha + under.green * belowPart) / out,
							(color.blue * alpha + under.blue * belowPart) / out);
					alpha = out;
				}
				target.setPixel(tx, ty, target.palette.getPixel(color));
				target.setAlpha(tx, ty, alpha);
			}
		}
	}
}
