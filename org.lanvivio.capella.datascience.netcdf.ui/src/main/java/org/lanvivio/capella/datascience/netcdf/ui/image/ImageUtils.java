/*
 * Turns gridded numeric NetCDF variable data into SWT palette images, and builds the color
 * palettes those images use. Palette definitions are read lazily from a JSON file in this bundle
 * into a static PaletteDefinitions, and constructing an instance fills a static map of preview
 * strips, one per palette. Rendering goes from computeDataAdapterFromConfig to
 * computeImageFromDimsAndPaletteIfAnyWithExtraInfo. That method resamples the raw 2D grid to the
 * map size with bicubic interpolation, or nearest neighbour if that fails, finds the value range
 * and maps each cell to an index in a palette stretched to the requested depth. The geo variants
 * save that SWT image as a temporary PNG and read it back as an AWT BufferedImage.
 */
package org.lanvivio.capella.datascience.netcdf.ui.image;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;
import com.google.common.primitives.Doubles;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferShort;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.math4.legacy.analysis.BivariateFunction;
import org.apache.commons.math4.legacy.analysis.interpolation.BicubicInterpolator;
import org.apache.commons.math4.legacy.analysis.interpolation.BivariateGridInterpolator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.DataAdapter;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.ExtraDimensionInfo;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.ExtraDimensionStateManager;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.Activator;
import org.lanvivio.capella.datascience.netcdf.ui.editors.AxisVarRange;
import org.lanvivio.capella.datascience.netcdf.ui.image.PaletteDefinitions.PaletteContribution;
import org.lanvivio.capella.datascience.netcdf.ui.image.PaletteDefinitions.PaletteInfo;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

/**
 * ImageUtil : conversion stuff
 *
 */
public class ImageUtils {


	/**
	 * Preview images keyed by palette name, shared by every instance because the field is static;
	 * init fills it, and nothing in this class disposes the images.
	 */
	private static  Map<String, org.eclipse.swt.graphics.Image> colorPaletteRegistryMap = new HashMap<>();

	/**
	 * Loaded on first use by getPalettesDefinitions; stays null while loading keeps failing.
	 */
	private static PaletteDefinitions palettesDefinitions;

	/**
	 * Returns null for an unknown id or for a palette whose preview image could not be created.
	 */
	public org.eclipse.swt.graphics.Image getColorPaletteImage(String paletteId) {
		return colorPaletteRegistryMap.get(paletteId);
	}

	/**
	 * Hands out the live static map, so a caller's changes are seen by every instance.
	 */
	public Map<String, org.eclipse.swt.graphics.Image> getColorPaletteRegistry() {
		return colorPaletteRegistryMap;
	}

	/**
	 * Any exception from init is printed and swallowed, so the instance still exists with a
	 * partial or empty registry; a failed definition load makes init hit null and end up here.
	 */
	public ImageUtils() {
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private void init() {
		// Only the "default" contribution is read, which is the one loadPaletteDefinitions
		// creates. The inner loop runs once per size entry, but the name check registers one
		// 300x24 strip of depth 128 per palette, built from the contribution key and stored under
		// the PaletteInfo name.
		getPalettesDefinitions().getPaletteDefinitions().get("default").getPaletteContributions().entrySet().forEach(e -> {
			PaletteInfo pInfo = e.getValue();
			pInfo.getInfosMap().values().forEach(p -> {
				try {
					if (!colorPaletteRegistryMap.keySet().contains(pInfo.getName())) {
						org.eclipse.swt.graphics.Image img = createPaletteImageFromCodeAndDepth(e.getKey(), 300, 24, 128);
						colorPaletteRegistryMap.put(pInfo.getName(), img);
					}
				} catch (Exception exception) {
					// A failure for one palette is printed and the remaining palettes are still
					// processed.
					System.out.println(exception.getMessage());
				}
			}); 
		});

	}

	/**
	 * A null result is not cached, so every call after a failed load tries to read the file again.
	 */
	public PaletteDefinitions getPalettesDefinitions() {
		if (palettesDefinitions == null) {
			palettesDefinitions = loadPaletteDefinitions();
		}
		return palettesDefinitions;
	}

	/**
	 * Static fields initialise in textual order, so the registry map already exists when this
	 * constructor runs init; placed above the map, init would find it null and register nothing.
	 */
	public static ImageUtils instance = new ImageUtils();

	public PaletteInfo getPalette(String paletteID) {
		return getPalettesDefinitions().getPalette(paletteID);
	}


	/**
	 * Returns null for a null or disposed color; the text uses the JFace StringConverter RGB
	 * format that fromRGBString parses back.
	 */
	public String toRGBString(org.eclipse.swt.graphics.Color color) {
		if (color != null && !color.isDisposed()) {
			return StringConverter.asString(color.getRGB());
		}
		return null;
	}

	public String toRGBString(org.eclipse.swt.graphics.RGB rgb) {
		if (rgb == null) {
			return null;
		}
		return StringConverter.asString(rgb);
	}

	/**
	 * Text that StringConverter cannot parse becomes black through the default RGB. The new Color
	 * belongs to Display.getCurrent(), which is null on a thread without a display, and the caller
	 * owns it.
	 */
	public org.eclipse.swt.graphics.Color fromRGBString(String rgb) {
		if (rgb == null || rgb.trim().isEmpty()) {
			return null;
		}
		org.eclipse.swt.graphics.RGB parsedRGB = StringConverter.asRGB(rgb.trim(), new org.eclipse.swt.graphics.RGB(0, 0, 0));
		return new org.eclipse.swt.graphics.Color(Display.getCurrent(), parsedRGB);
	}

	/**
	 * Copies the samples into the 16-bit grayscale raster row by row; a pixels array longer than
	 * width*height makes arraycopy throw, and a shorter one leaves the remaining samples at zero.
	 */
	public BufferedImage short2Buffered(short[] pixels, int width, int height) throws IllegalArgumentException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		short[] imgData = ((DataBufferShort) image.getRaster().getDataBuffer()).getData();
		System.arraycopy(pixels, 0, imgData, 0, pixels.length);
		return image;
	}

	/**
	 * Looks the entry up under palettes/ in the bundle that loaded this class; FileLocator.find
	 * returns null when the entry is absent.
	 */
	public URL getPalettesResourcesURL(String subPath) throws Exception {
		java.net.URL url = null;
		Bundle bundle = FrameworkUtil.getBundle(this.getClass());
		url = FileLocator.find(bundle, new Path("./palettes/" + subPath));
		// kept as a bundle entry: toFileURL then gives a file even when the bundle is a jar
		return url;

	}

	/**
	 * Returns null when the URL cannot be turned into a local file or a URI, after printing the
	 * cause.
	 */
	public String resolveToFilePath(URL url) {
		try {
			URL fileUrl = FileLocator.toFileURL(url); 
			return new File(fileUrl.toURI()).toString(); 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects a JSON object that maps each palette name to an object with a "type" field plus one
	 * field per size key. Each size field holds an array of "rgb(r,g,b)" strings, parsed into an
	 * SWT PaletteData. Any failure prints the cause and yields null.
	 */
	private PaletteDefinitions loadPaletteDefinitions() {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			try {
				URL defaultPalettesURL = getPalettesResourcesURL("palettes.json");
				String defaultPalettesPath = resolveToFilePath(defaultPalettesURL);

				PaletteDefinitions paletteDefinitions = new PaletteDefinitions();
				// A null path from resolveToFilePath makes this constructor throw, and the catch
				// below turns that into a null result.
				try(FileInputStream inputStream = new FileInputStream(defaultPalettesPath);) {
					String everything = IOUtils.toString(inputStream);
					JsonNode value  = objectMapper.readTree(everything);
					PaletteContribution paletteContribution = paletteDefinitions.createPaletteContribution("default");
					Lists.newArrayList(value.fieldNames()).forEach(g -> {
						String group = g;
						Map<String, JsonNode> palettes = new HashMap<>();
						Iterator<Entry<String, JsonNode>> itPalettes = value.get(g).fields();
						while(itPalettes.hasNext()) {
							Entry<String, JsonNode> entry = itPalettes.next();
							palettes.put(entry.getKey(), entry.getValue());
						}
						// A palette without "type" throws here and stops the whole load. Removing
						// the key afterwards leaves only size entries in the map.
						String type = palettes.get("type").asText();
						PaletteInfo pInfo = paletteDefinitions.new PaletteInfo(g, type);
						palettes.remove("type");
						palettes.forEach((sizeKey,colors) -> {
							// Example: "rgb(12,34,56)" loses "rgb(" and ")" and splits into
							// "12","34","56", giving RGB(12,34,56); a space after a comma makes
							// Integer.parseInt throw.
							List<String[]> lst = Lists.newArrayList(colors.elements()).stream()
									.map(d -> d.asText().replace("rgb(","")
											.replace(")","")
											.split(","))
									.collect(Collectors.toList());
							List<org.eclipse.swt.graphics.RGB> rgbs = new ArrayList<>();
							lst.forEach(l -> {
								List<Integer> RGBs = Lists.newArrayList(l).stream().map(x -> Integer.parseInt(x)).collect(Collectors.toList());
								rgbs.add(new org.eclipse.swt.graphics.RGB(RGBs.get(0), RGBs.get(1), RGBs.get(2)));
							});
							// Size keys are stored as written, while
							// getInterpolatedColorPaletteIfNecessary looks them up as "" + depth,
							// so only plain decimal keys match exactly.
							pInfo.getInfosMap().put(sizeKey, new org.eclipse.swt.graphics.PaletteData(rgbs.toArray(new org.eclipse.swt.graphics.RGB[0])));
						});

						paletteContribution.getPaletteContributions().put(g, pInfo);
					}); 
					return paletteDefinitions;
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Holds a start value, an increment and a point count for one axis, all as floats.
	 */
	public class DimRange {

		private float start;
		private float incr;
		private float nptsx;

		public DimRange(float start, float incr, float nptsx) {
			this.start = start;
			this.incr = incr;
			this.nptsx = nptsx;
		}

		public float getStart() {
			return this.start;
		}

		public float getIncr() {
			return this.incr;
		}

		public float getNptsx() {
			return this.nptsx;
		}

	}

	/**
	 * convert gridded dimension serie (x, y) of a variable to a mapWidth x mapHeight matrix using Interpolation (Bicubic). 
	 * @param var : variable
	 * @param xyAxis : x and y dimensions
	 * @param dataAdapter : access to the raw data
	 * @param mapWidth : target width
	 * @param mapHeight : target height
	 * @return 2D matrix
	 */

	public <T extends Number> T[][] interpolateData(VariableType var, List<DimensionType> xyAxis, DataAdapter<T> dataAdapter, int mapWidth, int mapHeight) {
		// With no configuration both axes use index coordinates 0 to length-1.
		return interpolateData(var, xyAxis, dataAdapter, mapWidth, mapHeight, null);
	}

	public <T extends Number> T[][] interpolateData(VariableType var, List<DimensionType> xyAxis, DataAdapter<T> dataAdapter, int mapWidth, int mapHeight, VariableVisualizationConfiguration config) {
		// The adapter's raw data is read as [x][y]; fVal is sized from the two dimension lengths,
		// and each of its rows is then replaced by a converted raw row.
		Number[][] rawdata = (Number[][]) dataAdapter.getRawData();
		DimensionType xAxis = xyAxis.get(0);
		DimensionType yAxis = xyAxis.get(1);

		String xDimName = xAxis.getName();
		String yDimName = yAxis.getName();

		// An axis range in the configuration, keyed by dimension name, replaces the default index
		// coordinates of that axis.
		boolean xAxisRangeOverride = config != null && config.getRanges().containsKey(xDimName);
		boolean yAxisRangeOverride = config != null && config.getRanges().containsKey(yDimName);

		Optional<AxisVarRange> avrX = xAxisRangeOverride ? Optional.of(config.getRanges().get(xDimName)) : Optional.empty();
		Optional<AxisVarRange> avrY = yAxisRangeOverride ? Optional.of(config.getRanges().get(yDimName)) : Optional.empty();

		// The defaults describe start 0, step 1 and as many points as the dimension length.
		float startX = avrX.isPresent() ? avrX.get().getFirst() : 0;
		float incrX = avrX.isPresent() ? avrX.get().getIncr() : 1;
		float nptsX = avrX.isPresent() ? avrX.get().getNpts() : Float.valueOf(xAxis.getLength());
		float startY = avrY.isPresent() ? avrY.get().getFirst() : 0;
		float incrY = avrY.isPresent() ? avrY.get().getIncr() : 1;
		float nptsY = avrY.isPresent() ? avrY.get().getNpts() : Float.valueOf(yAxis.getLength());

		// interpolate on normalized incr when dims are from axis
		double[][] fVal = new double[Integer.parseInt(xAxis.getLength())][ Integer.parseInt(yAxis.getLength())];
		for(int iX = 0; iX < rawdata.length; iX++) {
			// Null or unparsable cells become 0.0, so the interpolator always receives a full
			// numeric grid.
			Double[] dValues = Stream.of(rawdata[iX]).map(e -> {
				if (e == null) {
					return 0.0d;
				}
				try {
					return Double.parseDouble(e.toString());
				}
				catch(Exception ex ) {
					return 0.0d;
				}
			}).collect(Collectors.toList()).toArray(new Double[0]);
			fVal[iX] = ArrayUtils.toPrimitive(dValues);
		}

		// A range whose start, increment and count add up to 0 counts as unset: the step becomes 1
		// and the count the dimension length, while the start is kept.
		float _incrX = (startX + incrX + nptsX) == 0 ? 1 : incrX ;
		float _nptsX = (startX + incrX + nptsX) == 0 ? Integer.valueOf(xAxis.getLength()) : nptsX;
		float _incrY = (startY + incrY + nptsY) == 0 ? 1 : incrY ;
		float _nptsY = (startY + incrY + nptsY) == 0 ? Integer.valueOf(yAxis.getLength()) : nptsY;

		// Example: start 10, step 0.5 and 4 points give 10, 10.5, 11 and 11.5.
		double[] rangeX  = DoubleStream.iterate(startX, i -> i + _incrX ).limit(Double.valueOf(_nptsX).longValue()).toArray();
		double[] rangeY  = DoubleStream.iterate(startY, i -> i +_incrY).limit(Double.valueOf(_nptsY).longValue()).toArray();

		// BicubicInterpolator needs ascending coordinates, so a descending range from a negative
		// step is reversed in place.
		rangeX = rangeX[0] < rangeX[rangeX.length -1] ? rangeX : reverse(rangeX);
		rangeY = rangeY[0] < rangeY[rangeY.length -1] ? rangeY : reverse(rangeY);

		try {
			BivariateGridInterpolator interpolator = new BicubicInterpolator();
			// Any exception from here on, such as coordinate arrays whose lengths differ from
			// fVal, sends control to the nearest-neighbour branch.
			BivariateFunction interpolationFunction = interpolator.interpolate(rangeX, rangeY, fVal);
			// The step is incr*(npts-1)/mapWidth, giving mapWidth samples from the start. Example:
			// start 0, step 1, 11 points and width 5 give a step of 2 and samples 0, 2, 4, 6, 8.
			double[] newRangeX = DoubleStream.iterate(startX, i -> i +  _incrX*((_nptsX -1) / mapWidth)).limit(Double.valueOf(mapWidth).longValue()).toArray();
			double[] newRangeY = DoubleStream.iterate(startY, i -> i + _incrY*((_nptsY -1)  / mapHeight)).limit(Double.valueOf(mapHeight).longValue()).toArray();
			// Built with the adapter's element class, so the final cast to T[][] matches the real
			// array type.
			Number[][] interpolatedData = (Number[][]) Array.newInstance(dataAdapter.getClazz(), mapWidth, mapHeight);
			AtomicInteger xCount = new AtomicInteger(0);
			DoubleStream.of(newRangeX).forEach(x -> {
				int _x = xCount.getAndIncrement();
				if (_x < mapWidth) {
					AtomicInteger yCount = new AtomicInteger(0);
					DoubleStream.of(newRangeY).forEach(y -> {
						int _y = yCount.getAndIncrement();
						if (_y < mapHeight) {
							// The interpolated double goes through its string form, because
							// adapter.valueOf converts text into T.
							interpolatedData[_x][_y] = dataAdapter.valueOf((Double.valueOf(interpolationFunction.value(x, y)).toString()));
						}
					});
				}
			});
			return (T[][]) interpolatedData;
		}
		catch(Exception ex) {
			// Fallback: NearestNeighbor
			Number[][] interpolatedData = (Number[][]) Array.newInstance(dataAdapter.getClazz(), mapWidth, mapHeight);
			// Each target index maps proportionally and is clamped into the source. With 11 source
			// columns and width 5, x=0..4 give 0, 2, 4, 6, 8; an empty source fills every cell
			// with null.
			int srcW = rawdata.length;
			int srcH = rawdata.length > 0 ? rawdata[0].length : 0;

			for (int x = 0; x < mapWidth; x++) {
				int srcX = srcW > 0 ? Math.min(srcW - 1, Math.max(0, (int) Math.round((x / (double) mapWidth) * (srcW - 1)))) : 0;
				for (int y = 0; y < mapHeight; y++) {
					int srcY = srcH > 0 ? Math.min(srcH - 1, Math.max(0, (int) Math.round((y / (double) mapHeight) * (srcH - 1)))) : 0;
					interpolatedData[x][y] = (srcW > 0 && srcH > 0) ? rawdata[srcX][srcY] : null;
				}
			}
			return (T[][]) interpolatedData;
		}
	}

	/**
	 * Doubles.asList is a view backed by the array, so reversing the list reverses the array
	 * itself, and the same array is returned.
	 */
	private double[] reverse(double[] array) {  
		Collections.reverse(Doubles.asList(array));
		return array;
	}

	/**
	 * Compute image from X/Y dims, taking into account extra dims (split according all other dims) as a 2D raw string(STRING variable type)/(number)
	 * @param dataAdapter
	 * @param config
	 * @return
	 */
	public <T extends Number> DataVisualizationInfo<T> computeImageFromDimsAndPaletteIfAnyWithExtraInfo(DataAdapter<T> dataAdapter, VariableVisualizationConfiguration config) {

		int mapWidth = config.getMapWidth();
		int mapHeight = config.getMapHeight();
		String paletteID = config.getPaletteId();

		// A missing_value attribute replaces the adapter's NaN as the marker for cells without
		// data.
		Optional<AttributeType> missingVar = NcmlUtils.instance.getAttributeExt(config.getVariable(), "missing_value");
		T missingData = dataAdapter.getNaN();
		if (missingVar.isPresent()) {
			missingData = dataAdapter.valueOf(missingVar.get().getValue());
		}
		// interpolate on normalized incr when dims are from axis
		Number[][] interpolateRawData = interpolateData(config.getVariable(), config.getAxis(), dataAdapter, mapWidth, mapHeight, config);
		// min starts from dataAdapter.getMax() and max from getMin(); each non-missing cell then
		// narrows both through the adapter's min and max.
		T min = dataAdapter.getMax();
		T max = dataAdapter.getMin();
		for(int x = 0; x< mapWidth; x++) {
			for(int y = 0; y< mapHeight; y++) {
				// A direction of 0 or less mirrors that axis: with width 100, x=0 reads column 99.
				final int directedX = (config != null && config.getxDirection() > 0)? x: mapWidth - 1 - x;
				final int directedY = (config != null && config.getyDirection() > 0)? y: mapHeight - 1 - y;
				T value  = (T)interpolateRawData[directedX][directedY];
				if (!value.equals(missingData)) {
					min = dataAdapter.min(min, value);
					max = dataAdapter.max(max, value);
				}
			}
		}

		// A missing or non-positive configured depth falls back to 256 palette entries.
		int effectiveDepth = (config != null && config.getDepth() > 0) ? config.getDepth() : 256;
		PaletteInfo pInfo = instance.getPalette(paletteID);

		org.eclipse.swt.graphics.PaletteData pData = getInterpolatedColorPaletteIfNecessary(effectiveDepth, pInfo);
		ImageData imgData = new ImageData(mapWidth , mapHeight, 8, pData);
		// Index 0 is the transparent pixel, so data pixels are kept at 1 or above.
		imgData.transparentPixel = 0;
		for(int x = 0; x< mapWidth; x++) {
			for(int y = 0; y< mapHeight; y++) {
				final int directedX = (config != null && config.getxDirection() > 0)? x : mapWidth - 1 - x;
				final int directedY = (config != null && config.getyDirection() > 0)? y : mapHeight - 1 - y;
				T value  = (T)interpolateRawData[directedX][directedY];

				// Cells equal to the marker become transparent only when the attribute exists; NaN
				// cells without it are handled through a NaN ratio below.
				if (missingVar.isPresent() && value.equals(missingData)) {
					imgData.setPixel(x, y, imgData.transparentPixel);
				}
				else {
					double coeff = dataAdapter.computeRatio(min, max, value);
					// Pixel = round(ratio * depth) - 1, floored at 1, since 0 is the transparent
					// pixel: a cell without value (NaN) stays transparent. Example with depth 256:
					// ratio 0.5 gives 127, ratio 1 gives 255, ratio 0 gives 1.
					int pixelValue = (Long.valueOf(Math.round(coeff * effectiveDepth))).intValue();
					pixelValue = Double.isNaN(coeff) ? imgData.transparentPixel : Math.max(1, pixelValue - 1);
					imgData.setPixel(x, y, pixelValue);
				}
			}
		}
		// Returns the image together with the range, palette id and depth, which the caller needs
		// for legends and axes.
		return new DataVisualizationInfo<T>(imgData, min, max, paletteID, effectiveDepth);
	}


	/**
	 * Compute image from X/Y dims, taking into account extra dims (split according all other dims) as a 2D raw string(STRING variable type)/(number)
	 * @param dataAdapter
	 * @param config
	 * @return
	 * @throws IOException 
	 */
	public <T extends Number> BufferedImage computeGeoImageFromDimsAndPaletteIfAnyWithExtraInfo(DataAdapter<T> dataAdapter, VariableVisualizationConfiguration config) throws IOException {
		// SWT ImageData is turned into an AWT image by saving it as a temporary PNG and reading
		// that back with ImageIO; the file is deleted only when the JVM exits.
		DataVisualizationInfo<T> visualization = computeImageFromDimsAndPaletteIfAnyWithExtraInfo(dataAdapter, config);
		File tmpFile = File.createTempFile("generated_gridded_geoimage", ".png");
		org.eclipse.swt.graphics.Image img = new org.eclipse.swt.graphics.Image(Display.getDefault(), visualization.getImageData());
		ImageLoader imgLoader = new ImageLoader();
		imgLoader.data = new org.eclipse.swt.graphics.ImageData[] {img.getImageData()};
		imgLoader.save(tmpFile.getPath(), org.eclipse.swt.SWT.IMAGE_PNG);
		img.dispose();
		BufferedImage rImg = ImageIO.read(tmpFile);
		tmpFile.deleteOnExit();
		return rImg;
	}
	
	public <T extends Number> BufferedImage computeGeoImageFromVariableVisualizationConfiguration(VariableVisualizationConfiguration config) throws IOException {
		// Builds the adapter from the configuration, so callers need only the configuration.
		DataAdapter<T> dataAdapter = instance.computeDataAdapterFromConfig(config);

		DataVisualizationInfo<T> visualization = computeImageFromDimsAndPaletteIfAnyWithExtraInfo(dataAdapter, config);
		File tmpFile = File.createTempFile("generated_gridded_geoimage", ".png");
		
		// The image has the size of the computed image data, but starts empty.
		org.eclipse.swt.graphics.Image img = new org.eclipse.swt.graphics.Image(Display.getDefault(),
				visualization.getImageData().width, visualization.getImageData().height);
		// The engine draws the background, the map and the axis information onto this image of the
		// map's size before it is saved, so the PNG includes them.
		GC gc = new GC(img);


		// The event gives the engine the GC and the full image bounds from the origin as its
		// drawing area.
		Event evt = new Event();
		evt.gc = gc;
		evt.height = img.getBounds().height;
		evt.width = img.getBounds().width;
		evt.x = 0;
		evt.y = 0;
		evt.display  = Display.getDefault();


		MapVizualizationEngine visualizationEngine = new MapVizualizationEngine(config);
		visualizationEngine.drawGCAxisInfo(new GCEvent(evt), visualization);
		// The GC is disposed before getImageData, so its drawing is finished when the pixels are
		// read.
		gc.dispose();

		ImageLoader imgLoader = new ImageLoader();
		imgLoader.data = new org.eclipse.swt.graphics.ImageData[] {img.getImageData()};
		imgLoader.save(tmpFile.getPath(), org.eclipse.swt.SWT.IMAGE_PNG);
		img.dispose();
		BufferedImage rImg = ImageIO.read(tmpFile);
		tmpFile.deleteOnExit();
		return rImg;
	}

	/**
	 * Wraps each current extra dimension with its position in the variable's shape and selected
	 * value, and hands them to a state manager focused on the selected dimension. When extra
	 * dimensions exist, the selected dimension and its index are also set on the adapter. Returns
	 * null when the factory cannot instantiate the adapter.
	 */
	public <T extends Number> DataAdapter<T> computeDataAdapterFromConfig(VariableVisualizationConfiguration config) {
		try {
			Pair<DimensionType, Integer> dim = config.getSelectedExtraDimInfo();
			List<ExtraDimensionInfo> dimInfos = config.getCurreExtraDimsMap().entrySet().stream().map(d -> 
			new ExtraDimensionInfo(d.getKey(), config.getExtraDimPositionInShape(d.getKey()), d.getValue()) ).toList();
			ExtraDimensionStateManager extDimInfoStates = new ExtraDimensionStateManager(dimInfos, dim.getKey());
			DataAdapter<T> dataAdapter = DataAdapter.Factory.build(config.getVariable(), config.getAxis(), extDimInfoStates);
			if (config.getCurreExtraDims() != null && !config.getCurreExtraDims().isEmpty()) {
				dataAdapter.setExtraDim(config.getSelectedExtraDim());
				Pair<DimensionType, Integer> info = config.getSelectedExtraDimInfo();
				dataAdapter.setExtraDimIndexInfo(info.getLeft(), info.getRight());                     
			}
			Activator.getDefault().getLog().info("Compute image with config : " + config.toString());
			return dataAdapter;
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same result as computeImageFromDimsAndPaletteIfAnyWithExtraInfo, without the PNG round trip.
	 */
	public <T extends Number> DataVisualizationInfo<T> computeGeoImageFromDimsAndPaletteIfAnyWithExtraInfoExt(DataAdapter<T> dataAdapter, VariableVisualizationConfiguration config) {
		return computeImageFromDimsAndPaletteIfAnyWithExtraInfo(dataAdapter, config);
	}

	/**
	 * Linear interpolate 2 swt colors on red, green, blue and alpha.
	 * @param COLOR1
	 * @param COLOR2
	 * @param fraction [0..1]
	 * @return new color from interpolation
	 */
	private Color interpolateColor(Color COLOR1, Color COLOR2, float fraction){
		// Channels are scaled to 0..1, blended linearly, clamped and scaled back with truncation.
		// Example: red 0 and 255 at fraction 0.5 give 127.5, stored as 127.
		float INT_TO_FLOAT_CONST = 1f/255f;//1/255f
		fraction = Math.min(fraction, 1f);
		fraction = Math.max(fraction, 0f);
		//getRed() , getGreen() and getBlue() return values between 0 to 255

		float RED1 = COLOR1.getRed()*INT_TO_FLOAT_CONST;
		float GREEN1 = COLOR1.getGreen()*INT_TO_FLOAT_CONST;
		float BLUE1 = COLOR1.getBlue()*INT_TO_FLOAT_CONST;
		float ALPHA1 = COLOR1.getAlpha()*INT_TO_FLOAT_CONST;


		float RED2 = COLOR2.getRed()*INT_TO_FLOAT_CONST;
		float GREEN2 = COLOR2.getGreen()*INT_TO_FLOAT_CONST;
		float BLUE2 = COLOR2.getBlue()*INT_TO_FLOAT_CONST;
		float ALPHA2 = COLOR2.getAlpha()*INT_TO_FLOAT_CONST;

		float DELTA_RED= RED2-RED1;
		float DELTA_GREEN= GREEN2-GREEN1;
		float DELTA_BLUE = BLUE2-BLUE1;
		float DELTA_ALPHA= ALPHA2-ALPHA1;

		float red= RED1 + (DELTA_RED*fraction);
		float green= GREEN1 + (DELTA_GREEN*fraction);
		float blue= BLUE1 + (DELTA_BLUE*fraction);
		float alpha= ALPHA1 + (DELTA_ALPHA*fraction);

		red = Math.min(red, 1f);
		red = Math.max(red, 0f);
		green = Math.min(green, 1f);
		green = Math.max(green, 0f);
		blue = Math.min(blue, 1f);
		blue = Math.max(blue, 0f);
		alpha = Math.min(alpha, 1f);
		alpha = Math.max(alpha, 0f);

		return new Color(Float.valueOf(red*255).intValue(), Float.valueOf(green*255).intValue(), Float.valueOf(blue*255).intValue(), Float.valueOf(alpha*255).intValue());
	}


	/**
	 * Adds colors at fractions 0, 1/steps, 2/steps and so on while below 1, so color2 itself is
	 * left out. Example: 4 steps give fractions 0, 0.25, 0.5 and 0.75. A step count of 0 or less
	 * gives an empty list.
	 */
	public List<RGB> interpolateRGBs(RGB color1, RGB color2, int steps) {
		List<RGB> rgbs = new ArrayList<>();
		if (steps > 0) {
			for(float fraction = 0; fraction < 1; fraction += (1f /steps)) {
				rgbs.add(interpolateColor(new Color(color1), new Color(color2), fraction).getRGB());
			}
			return rgbs;
		}
		return rgbs;

	}
	/**
	 * Returns the palette stored under the exact depth key. Otherwise one stored palette is
	 * stretched to depth colors by interpolation, or returned as it is. Without palette data it
	 * uses "Spectral", or a 256-entry gray ramp.
	 */
	public org.eclipse.swt.graphics.PaletteData getInterpolatedColorPaletteIfNecessary(int depth, PaletteInfo pInfo) {
		if (depth <= 0) {
			depth = 256;
		}
		if (pInfo != null && pInfo.getInfosMap() != null && ! pInfo.getInfosMap().isEmpty()) {
			// Without an exact key, the palette used is whichever the map's value order yields
			// last.
			if(!pInfo.getInfosMap().containsKey("" + depth)) {
				List<org.eclipse.swt.graphics.PaletteData> pDatas = Arrays.asList(pInfo.getInfosMap().values().toArray(new org.eclipse.swt.graphics.PaletteData[0]));
				org.eclipse.swt.graphics.PaletteData pData = pDatas.get(pDatas.size() - 1);
				// Example: 8 colors at depth 128 give 16 steps. Dropping every color equal to the
				// last leaves 7, so 6 pairs yield 96 colors, and the final pair fills the
				// remaining 32, for 128 in all.
				if (pData != null && pData.colors != null && pData.colors.length >1 && pData.colors.length < depth) {
					int steps = depth/pData.colors.length;
					List<RGB> interpolatedColors = new ArrayList<>();
					List<RGB> colors = Arrays.asList(pData.colors);
					RGB lastRGB = colors.get(colors.size() -1);
					RGB lastMinusOneRGB = colors.get(colors.size() -2);
					List<RGB> headColors = colors.stream().filter(p -> !p.equals(lastRGB)).collect(Collectors.toList());
					List<Pair<RGB,RGB>> colorPairs = Streams.zip(headColors.stream(), headColors.stream().skip(1),  (a, b) -> Pair.of(a, b)).collect(Collectors.toList());
					colorPairs.stream().forEach(p -> interpolatedColors.addAll(interpolateRGBs(p.getLeft(), p.getRight(), steps)));
					interpolatedColors.addAll(interpolateRGBs(lastMinusOneRGB, lastRGB, depth - interpolatedColors.size()));
					return new PaletteData(interpolatedColors.toArray(new RGB[0]));
				} else if ( pData != null) {
					return pData;
				}
			}
			org.eclipse.swt.graphics.PaletteData pData = pInfo.getInfosMap().get("" + depth);
			if (pData == null && ! pInfo.getInfosMap().isEmpty()) {
				List<org.eclipse.swt.graphics.PaletteData> pDatas = Arrays.asList(pInfo.getInfosMap().values().toArray(new org.eclipse.swt.graphics.PaletteData[0]));
				return pDatas.get(pDatas.size() - 1);
			}
			
			return pData;
		} else {
			// The identity check keeps a Spectral palette that has no colors from recursing into
			// itself; without Spectral the gray ramp has 256 entries whatever the depth.
			PaletteInfo fallbackInfo = getPalette("Spectral");
			if (fallbackInfo != null && fallbackInfo != pInfo) {
				return getInterpolatedColorPaletteIfNecessary(depth, fallbackInfo);
			}
			org.eclipse.swt.graphics.RGB[] defaultRgbs = new org.eclipse.swt.graphics.RGB[256];
			for (int i = 0; i < 256; i++) {
				defaultRgbs[i] = new org.eclipse.swt.graphics.RGB(i, i, i);
			}
			return new org.eclipse.swt.graphics.PaletteData(defaultRgbs);
		}
	}


	public org.eclipse.swt.graphics.Image createPaletteImageFromCodeAndDepth(String paletteID, int width, int carretHeight, int depth) {
		int height = carretHeight;

		// Column x holds (x+1)/width*depth truncated, the same in every row. With width 300 and
		// depth 128, x=0 gives 0 and x=299 gives 128.
		int[][] rawdata = new int[ width ][height];
		float k = 0f;
		for(int x = 0; x < width; x++) {
			k++;
			for(int y = 0; y< height; y++) {
				rawdata[x][y] = Float.valueOf(Math.abs((k /width) * depth)).intValue();
			}
		}
		Float min = Float.MAX_VALUE;
		Float max = Float.MIN_VALUE;

		for(int x = 0; x < rawdata.length; x++) {
			for(int y = 0; y< rawdata[x].length; y++) {
				min = Math.min(min, rawdata[x][y]);
				max = Math.max(max,  rawdata[x][y]);
			}
		}   
		PaletteInfo pInfo = getPalette(paletteID);
		org.eclipse.swt.graphics.PaletteData pData = getInterpolatedColorPaletteIfNecessary(depth, pInfo);
		ImageData imgData = new ImageData(width , height, 8, pData);
		for(int x = 0; x < rawdata.length; x++) {
			for(int y = 0; y< rawdata[x].length; y++) {
				int value = rawdata[x][y];
				// coeff works out to (value-min)/(max-min); the pixel is round(coeff*depth)-1
				// floored at 0, so 128 maps to 127 and 0 maps to 0.
				Float coeff = 1.0f -  (((max - value) / (max - min)));
				int pixelValue = Math.round(coeff * depth);
				pixelValue = Math.max(0, pixelValue - 1);
				imgData.setPixel(x,y, pixelValue);
			}
		}
		// The image belongs to the default display, and the caller must dispose it.
		return new org.eclipse.swt.graphics.Image(Display.getDefault(), imgData);
	}

	public DataVisualizationInfo<Float> renderImagePlot(DataVisualizationInfo<Float> visualization) {

		org.eclipse.swt.graphics.ImageData imgData = visualization.getImageData();
		Float min = visualization.getMin();
		Float max = visualization.getMax();

		for(int i=0; i < imgData.width;  i++) {
			for(int j = 0; j < imgData.height; j++) {
				int pixel = imgData.getPixel(i, j);
			}
		}

		return visualization;
	}

}
