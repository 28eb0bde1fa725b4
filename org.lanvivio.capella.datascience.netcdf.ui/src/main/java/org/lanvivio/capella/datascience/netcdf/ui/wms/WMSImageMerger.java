package org.lanvivio.capella.datascience.netcdf.ui.wms;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * Utility class for merging multiple SWT images with full alpha transparency
 * support.
 * It converts SWT images to AWT for compositing using SrcOver compositing,
 * ensuring alpha transparency is respected.
 */
public class WMSImageMerger {

	/**
	 * Merges a list of SWT images using AWT compositing.
	 * 
	 * @param display                 the SWT display.
	 * @param images                  the list of images to merge in order (first is
	 *                                the base layer).
	 * @param treatWhiteAsTransparent if true, near-white pixels on non-base layers
	 *                                will be treated as transparent.
	 * @return the merged SWT image, or null if input is null/empty or holds no
	 *         usable image.
	 */
	public static Image mergeImages(Display display, List<Image> images, boolean treatWhiteAsTransparent) {
		if (images == null || images.isEmpty()) {
			return null;
		}

		// Calculate bounds: we use the maximum dimensions of all layers
		int maxWidth = 0;
		int maxHeight = 0;
		for (Image img : images) {
			if (img != null && !img.isDisposed()) {
				Rectangle b = img.getBounds();
				maxWidth = Math.max(maxWidth, b.width);
				maxHeight = Math.max(maxHeight, b.height);
			}
		}

		// Reached when every entry is null or disposed.
		if (maxWidth <= 0 || maxHeight <= 0) {
			return null;
		}

		// Create AWT buffer (ARGB)
		BufferedImage compositeBuffer = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = compositeBuffer.createGraphics();
		// SrcOver draws each later image over the earlier ones using its alpha.
		g2d.setComposite(AlphaComposite.SrcOver);

		for (int i = 0; i < images.size(); i++) {
			Image swtImg = images.get(i);
			if (swtImg == null || swtImg.isDisposed()) {
				continue;
			}
			// Top layers can treat white as transparent
			boolean isUpperLayer = (i > 0);
			BufferedImage frameBuffer = convertToAWT(swtImg, isUpperLayer && treatWhiteAsTransparent);
			if (frameBuffer != null) {
				g2d.drawImage(frameBuffer, 0, 0, null);
			}
		}

		g2d.dispose();

		// Convert composite AWT buffer back to SWT image
		return convertToSWT(display, compositeBuffer);
	}

	/**
	 * Converts an SWT Image to an AWT BufferedImage.
	 * 
	 * @param swtImage                the source SWT image.
	 * @param treatWhiteAsTransparent if true, near-white pixels are treated as
	 *                                transparent.
	 * @return the converted BufferedImage, or null if the image is null or
	 *         disposed.
	 */
	public static BufferedImage convertToAWT(Image swtImage, boolean treatWhiteAsTransparent) {
		if (swtImage == null || swtImage.isDisposed()) {
			return null;
		}
		ImageData data = swtImage.getImageData();
		int width = data.width;
		int height = data.height;
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = data.getPixel(x, y);
				RGB rgb = data.palette.getRGB(pixel);
				int alpha = data.getAlpha(x, y);

				// Handle simple transparency
				if (data.transparentPixel != -1 && pixel == data.transparentPixel) {
					alpha = 0;
				}

				// Treat near-white as transparent if requested
				if (treatWhiteAsTransparent && rgb.red >= 250 && rgb.green >= 250 && rgb.blue >= 250) {
					alpha = 0;
				}

				// The alpha must stay within 0..255 to occupy exactly the top byte.
				int argb = (alpha << 24) | ((rgb.red & 0xFF) << 16) | ((rgb.green & 0xFF) << 8)
						| (rgb.blue & 0xFF);
				bufferedImage.setRGB(x, y, argb);
			}
		}
		return bufferedImage;
	}

	/**
	 * Converts an AWT BufferedImage back to an SWT ImageData supporting alpha
	 * transparency.
	 * 
	 * @param bufferedImage the source AWT image.
	 * @return SWT ImageData with alpha support.
	 */
	public static ImageData convertToSWTImageData(BufferedImage bufferedImage) {
		if (bufferedImage == null) {
			return null;
		}
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();
		// The direct 32-bit palette holds only RGB. Alpha goes into a separate alphaData array,
		// one byte per pixel at index y*width+x.
		PaletteData palette = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);
		ImageData imageData = new ImageData(width, height, 32, palette);
		imageData.alphaData = new byte[width * height];

		// A single read returns row-major pixels with stride width, matching the alphaData
		// indexing.
		int[] argbPixels = bufferedImage.getRGB(0, 0, width, height, null, 0, width);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int argb = argbPixels[y * width + x];
				int alpha = (argb >> 24) & 0xFF;
				int red = (argb >> 16) & 0xFF;
				int green = (argb >> 8) & 0xFF;
				int blue = argb & 0xFF;

				int pixel = palette.getPixel(new RGB(red, green, blue));
				imageData.setPixel(x, y, pixel);
				imageData.alphaData[y * width + x] = (byte) alpha;
			}
		}
		return imageData;
	}

	/**
	 * Converts an AWT BufferedImage to an SWT Image.
	 * 
	 * @param display       the SWT display.
	 * @param bufferedImage the source AWT image.
	 * @return the converted SWT Image.
	 */
	public static Image convertToSWT(Display display, BufferedImage bufferedImage) {
		if (bufferedImage == null) {
			return null;
		}
		ImageData imageData = convertToSWTImageData(bufferedImage);
		// The caller owns the returned Image and must dispose it.
		return imageData != null ? new Image(display, imageData) : null;
	}
}
