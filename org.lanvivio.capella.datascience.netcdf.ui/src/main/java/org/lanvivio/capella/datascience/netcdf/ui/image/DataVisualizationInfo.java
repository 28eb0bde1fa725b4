package org.lanvivio.capella.datascience.netcdf.ui.image;

import org.eclipse.swt.graphics.ImageData;

/**
 * The picture of a variable's values (8-bit, indexed in its palette), with the lowest and highest
 * value, the palette and its number of colours.
 */
public class DataVisualizationInfo<T extends Number> {

	private final ImageData imageData;
	private final T min;
	private final T max;
	private final String paletteID;
	private final int depth;

	public DataVisualizationInfo(ImageData imageData, T min, T max, String paletteID, int depth) {
		this.imageData = imageData;
		this.min = min;
		this.max = max;
		this.paletteID = paletteID;
		this.depth = depth;
	}

	public ImageData getImageData() {
		return imageData;
	}

	public T getMin() {
		return min;
	}

	public T getMax() {
		return max;
	}

	public String getPaletteID() {
		return paletteID;
	}

	@Override
	public String toString() {
		return paletteID + "[" + depth + "] " + min + ".." + max;
	}
}
