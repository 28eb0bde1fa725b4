/*
 * Draws a NetCDF variable onto an SWT paint event, as either a one-dimensional line series or a
 * ready-made raster image, with a border, axis titles, a vector overlay, a grid, a color bar and a
 * date label. drawGC and drawGCAxisInfo are the entry points. Each stores fresh axis titles in the
 * shared axisBarsDetailsMap field, fills the background, rotates the GC around the map center and
 * draws the rotated layers. It then restores the earlier transform and draws the color bar and
 * date unrotated. Every placement comes from the configuration's map size and offsets, centered on
 * the event area. computeGeographicBoundingBox turns ranges, coordinate variables or global
 * attributes into a WGS84 lon/lat envelope for the overlay.
 */
package org.lanvivio.capella.datascience.netcdf.ui.image;

import com.google.common.collect.Maps;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.ValuesType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.DoubleStream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.sis.geometry.DirectPosition2D;
import org.apache.sis.geometry.GeneralEnvelope;
import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.CommonCRS;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.sis.utils.BasemapProvider;
import org.eclipse.sis.utils.ShpUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Transform;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.MathTransform;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.editors.AxisVarRange;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.GridVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.LabelsVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.LayoutVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.OverlaysVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.ScaleVisualizationConfiguration;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;

/**
 * Apart from the constructor argument, the only state is the axis-title map, which each paint
 * replaces.
 */
public class MapVizualizationEngine {

	/**
	 * Supplies the axes, range overrides, map size, offsets, rotation, directions, palette and the
	 * per-section settings that every drawing method reads.
	 */
	private VariableVisualizationConfiguration config;
	/**
	 * Keyed by "xAxis" and "yAxis". It starts empty, so drawAxisBars draws nothing until an entry
	 * point stores the result of computeAxisBarsDetails here.
	 */
	private Map<String, AxisBarDetails> axisBarsDetailsMap;
	
	/**
	 * The configuration is kept as given, so later changes to it show up on the next paint.
	 */
	public MapVizualizationEngine(VariableVisualizationConfiguration configuration)
	{
		config=configuration;
		axisBarsDetailsMap=new HashMap<>();
	}
	

	
	/**
	 * Returns the field itself, which is the map built by the most recent paint or the empty one
	 * from construction.
	 */
	public Map<String, AxisBarDetails> getAxisBarsDetailsMap() {
		return axisBarsDetailsMap;
	}

	/**
	 * Treats the first two configured axes as x and y and needs at least two of them, or get(1)
	 * throws. A range override supplies the first value, increment and point count; otherwise the
	 * values run 0, 1, 2 up to the dimension length. Titles come from the long_name and units
	 * attributes of the variable that shares the dimension's name. For example, a dimension of
	 * length 4 with no override gives the values {0, 1, 2, 3}.
	 */
	public Map<String, AxisBarDetails> computeAxisBarsDetails()
	{
		List<DimensionType> axisDims= config.getAxis();
		
		String xDimName= axisDims.get(0).getName();
		String yDimName= axisDims.get(1).getName();
		
		boolean xAxisRangeOverride= config.getRanges().containsKey(xDimName);
		boolean yAxisRangeOverride= config.getRanges().containsKey(yDimName);
		
		Optional<AxisVarRange> avrX=xAxisRangeOverride?Optional.of(config.getRanges().get(xDimName)):Optional.empty();
		Optional<AxisVarRange> avrY=yAxisRangeOverride?Optional.of(config.getRanges().get(yDimName)):Optional.empty();
		
		float startX= avrX.isPresent()?avrX.get().getFirst():0;
		float incrX= avrX.isPresent()?avrX.get().getIncr():1;
		// The count is a float, and the limit below truncates it through longValue, so an npts of
		// 3.9 yields 3 values.
		float nptsX= avrX.isPresent()?avrX.get().getNpts():Float.valueOf(axisDims.get(0).getLength());
		
		float startY= avrY.isPresent()?avrY.get().getFirst():0;
		float incrY= avrY.isPresent()?avrY.get().getIncr():1;
		float nptsY= avrY.isPresent()?avrY.get().getNpts():Float.valueOf(axisDims.get(1).getLength());
		
		Map<String, AxisBarDetails> axisBarsMap = new HashMap<>();
		
		// Values are built by repeated addition from the start. For example, start 10, increment
		// 2.5 and 3 points give {10, 12.5, 15}. With an increment such as 0.1, later values can
		// drift slightly from start plus i times the increment.
		double[] rangeX=DoubleStream.iterate(startX, i -> i + incrX).limit(Double.valueOf(nptsX).longValue()).toArray();
		
		double[] rangeY=DoubleStream.iterate(startY, i -> i + incrY).limit(Double.valueOf(nptsY).longValue()).toArray();
		
		// When no NetCDF container is found, both coordinate-variable lookups stay empty, and the
		// titles fall back to the bare dimension names with no units.
		NetcdfType netcdf= NcmlUtils.instance.getNetCDF(config.getVariable());
		Optional<VariableType> xDimVar= netcdf!=null?NcmlUtils.instance.getVariableExt(netcdf, xDimName):Optional.empty();
		Optional<VariableType> yDimVar= netcdf!=null?NcmlUtils.instance.getVariableExt(netcdf, yDimName):Optional.empty();
		
		// X Axis
		Optional<AttributeType> x_long_name_attr= xDimVar.isPresent()?NcmlUtils.instance.getAttributeExt(xDimVar.get(), "long_name"):Optional.empty();
		String x_long_name= x_long_name_attr.isPresent()?x_long_name_attr.get().getValue():"";
		
		Optional<AttributeType> x_units_attr= xDimVar.isPresent()?NcmlUtils.instance.getAttributeExt(xDimVar.get(), "units"):Optional.empty();
		String x_units= x_units_attr.isPresent()?x_units_attr.get().getValue():"";
		
		//Y Axis
		Optional<AttributeType> y_long_name_attr= yDimVar.isPresent()?NcmlUtils.instance.getAttributeExt(yDimVar.get(), "long_name"):Optional.empty();
		String y_long_name= y_long_name_attr.isPresent()?y_long_name_attr.get().getValue():"";
		
		Optional<AttributeType> y_units_attr= yDimVar.isPresent()?NcmlUtils.instance.getAttributeExt(yDimVar.get(), "units"):Optional.empty();
		String y_units= y_units_attr.isPresent()?y_units_attr.get().getValue():"";
		
		// "homogeneous" is always titled "Steps". Otherwise a non-empty long_name wins over the
		// dimension name. For example, dimension "lon" with long_name "longitude" and units
		// "degrees_east" becomes "longitude (degrees_east)".
		String xBarTitle= "homogeneous".equals(xDimName)?"Steps":x_long_name.equals("")?xDimName: x_long_name;
		String yBarTitle= "homogeneous".equals(yDimName)?"Steps":y_long_name.equals("")?yDimName: y_long_name;

		// Units are appended in parentheses only when present, and never for the "homogeneous"
		// step axis.
		String xAxisUnit=!"homogeneous".equals(xDimName)&&!x_units.equals("")? " (" + x_units + ")":"";
		String yAxisUnit=!"homogeneous".equals(yDimName)&&!y_units.equals("")? " (" + y_units + ")":"";
		
		String xAxisTitle = xBarTitle + xAxisUnit;
		String yAxisTitle = yBarTitle + yAxisUnit;
		
		// These two keys are the ones drawAxisBars requires before it draws anything.
		axisBarsMap.put("xAxis", new AxisBarDetails(xAxisTitle, rangeX));
		axisBarsMap.put("yAxis", new AxisBarDetails(yAxisTitle, rangeY));
		
		return axisBarsMap;
	}
	
	/**
	 * Builds grid lines in map-local pixels, with (0,0) at the map's top-left corner, stored as
	 * consecutive point pairs. Each axis dimension maps to a MAJOR_DIVISIONS list and a
	 * MINOR_DIVISIONS list. drawGrid translates these lists onto the canvas. The lists are freshly
	 * allocated on every call.
	 */
	private Map<DimensionType, Map<String, PointList>> computeGridDivisions() {
		Map<DimensionType, Map<String, PointList>> divisionsMap = Maps.newHashMap();

		// The entry under CONFIG_SCALE_ID is cast to the scale configuration. If the entry is
		// missing, the value is null and reading the division counts throws.
		ScaleVisualizationConfiguration scaleConfig = (ScaleVisualizationConfiguration) config.getConfigurations()
				.get(VariableVisualizationConfiguration.CONFIG_SCALE_ID);

		int majorDiv = scaleConfig.getMajorDivisions();

		int minorDiv = scaleConfig.getMinorDivisions();

		int w = config.getMapWidth();
		// Integer division happens before the float assignment, so 810 / 4 gives 202, not 202.5.
		// Minor spacing is then a float fraction of that, e.g. 202 / 5 = 40.4. A zero division
		// count throws ArithmeticException here.
		// Spacings are at least one pixel so the loops below always advance.
		float majorWidthSpacing = Math.max(1, w / majorDiv);
		float minorWidthSpacing = Math.max(1f, majorWidthSpacing / minorDiv);

		int h = config.getMapHeight();
		// The same rule applies vertically. For example, a height of 600 with 4 major divisions
		// gives 150, and 5 minor divisions give 30.
		float majorHeigthSpacing = Math.max(1, h / majorDiv);
		float minorHeigthSpacing = Math.max(1f, majorHeigthSpacing / minorDiv);

		divisionsMap.put(config.getXAxis(), Maps.newHashMap());
		PointList majorWTicks = new PointList();
		// Each step adds a full-height vertical line, from y 0 to the map height, as two points
		// that drawGrid reads as a pair. For example, a width of 810 with a major spacing of 202
		// gives lines at 0, 202, 404, 606 and 808, which is ten points.
		for (int majorXIt = 0; majorXIt < config.getMapWidth(); majorXIt += majorWidthSpacing) {
			majorWTicks.addPoint(new Point(majorXIt, 0));
			majorWTicks.addPoint(new Point(majorXIt, config.getMapHeight()));
		}
		divisionsMap.get(config.getXAxis()).put("MAJOR_DIVISIONS", majorWTicks);

		PointList minorWTicks = new PointList();
		// The compound assignment casts back to int after each step, so fractional spacing is
		// lost. A spacing of 40.4 advances 0, 40, 80, 120, not 0, 40.4, 80.8.
		for (int minorXIt = 0; minorXIt < config.getMapWidth(); minorXIt += minorWidthSpacing) {
			minorWTicks.addPoint(new Point(minorXIt, 0));
			minorWTicks.addPoint(new Point(minorXIt, config.getMapHeight()));
		}
		divisionsMap.get(config.getXAxis()).put("MINOR_DIVISIONS", minorWTicks);

		divisionsMap.put(config.getYAxis(), Maps.newHashMap());
		PointList majorHTicks = new PointList();
		// Horizontal lines span from x 0 to the map width, paired the same way as the vertical
		// ones.
		for (int majorYIt = 0; majorYIt < config.getMapHeight(); majorYIt += majorHeigthSpacing) {
			majorHTicks.addPoint(new Point(0, majorYIt));
			majorHTicks.addPoint(new Point(config.getMapWidth(), majorYIt));
		}
		divisionsMap.get(config.getYAxis()).put("MAJOR_DIVISIONS", majorHTicks);

		PointList minorHTicks = new PointList();
		for (int minorYIt = 0; minorYIt < config.getMapHeight(); minorYIt += minorHeigthSpacing) {
			minorHTicks.addPoint(new Point(0, minorYIt));
			minorHTicks.addPoint(new Point(config.getMapWidth(), minorYIt));
		}
		divisionsMap.get(config.getYAxis()).put("MINOR_DIVISIONS", minorHTicks);

		return divisionsMap;
	}
	
	/**
	 * With inside set to false, the titles sit just beyond the map's edges.
	 */
	private void drawAxisBars(GCEvent e) {
		// Delegate to the inside-capable version with inside=false
		drawAxisBars(e, false);
	}

	/**
	 * Draws the calendar date for the current index of an extra dimension whose name contains
	 * "time". It draws nothing when the label configuration hides dates, when there are no extra
	 * dimensions, when no selected pair or no time dimension exists, when the time data is not
	 * DOUBLE, or when no reference time resolves.
	 */
	private void drawDate(GCEvent e, boolean inside) {
       // Respect label visualization config per-variable
       LabelsVisualizationConfiguration labelConfig = config.getLabelVisualizationConfiSections();
       if (labelConfig != null && !labelConfig.isShowDate()) {
           return;
       }

	   if (config.getCurreExtraDims() == null) {
		   return;
	   }
		
		// The first non-null dimension whose name contains "time" as a substring is used, so a
		// name such as "valid_time" also matches.
		Optional<DimensionType> timeDim = config.getCurreExtraDims().stream()
		  .filter(p -> p != null && p.getName() != null && p.getName().contains("time"))
		  .findFirst();
		
		Pair<DimensionType,Integer> dimInfo = config.getSelectedExtraDimInfo();
		// A selected pair with a non-null left is required even when a time dimension is found,
		// because this early return comes first.
		if (dimInfo == null || dimInfo.getLeft() == null) return;

		// The date is read at the time dimension's own index, whichever dimension is stepped.
		int idx = timeDim.isPresent() ? config.getCurreExtraDimsMap().get(timeDim.get()) : dimInfo.getRight();
		
		if(timeDim.isPresent())
		{
			NetcdfType netcdfType = NcmlUtils.instance.getNetCDF(timeDim.get());
			if (netcdfType == null) return;

			// The time values are read from the variable that shares the time dimension's name.
			Optional<VariableType> timeVar = netcdfType.getVariableExt(timeDim.get().getName());
			
			if(timeVar.isPresent())
			{
				Array timeArray =  timeVar.get().getDataAsArrayExt();
				if (timeArray == null) return;

				DataType type = timeArray.getDataType();
				// Only double-typed time data produces a label. Float or integer time variables
				// draw nothing.
				if(type == DataType.DOUBLE)
				{
					// Position the date text near top-left of central area. Account for config map offsets if present.
					int mapX = config != null ? config.getMapX() : 0;
					int mapY = config != null ? config.getMapY() : 0;
					// Inside mode places the text at the map's top-left corner, 10 px down.
					// Outside mode uses the canvas point (5, 5). For example, with an event width
					// of 1000, mapX 0 and a map width of 800, x is 500 - 400 = 100.
					int xOffset = inside ? (e.width/2 + mapX - (config.getMapWidth()/2)) : 5;
					int yOffset = inside ? (e.height/2 + mapY - (config.getMapHeight()/2) + 10) : 5;
					
					String date = null;
					Pair<Duration,Date> pDateRef = NcmlUtils.instance.getReferenceTime(timeVar.get());
					if (pDateRef != null && pDateRef.getValue() != null && pDateRef.getKey() != null) {
						// The time offset is the reference instant plus value times unit length.
						// The stored value is scaled before the cast, so with a one-day unit
						// 2.7 adds 2.7 * 86400 * 1000 ms.
						// Duration.getSeconds drops any sub-second part of the unit.
						date = new Date(pDateRef.getValue().getTime() + (long)(timeArray.getDouble(idx)*pDateRef.getKey().getSeconds()*1000)).toString();
					}
					
					// Date.toString formats in the JVM default time zone. The text is drawn with a
					// transparent background.
					if(date != null) e.gc.drawText(date, xOffset ,yOffset,true);
				}
			}
		}
	}

	/**
	 * Draws the y title turned 90 degrees beyond the map rotation, so it runs beside the map at
	 * half the map width from the center. The x title is centered under the map's bottom edge. The
	 * y transform is set outright rather than combined with the active one, which is why the
	 * rotation factor is added again here.
	 */
	private void drawAxisBars(GCEvent e, boolean inside) {
		if(this.axisBarsDetailsMap!= null && this.axisBarsDetailsMap.containsKey("xAxis") && this.axisBarsDetailsMap.containsKey("yAxis"))
		{
			AxisBarDetails xBarDetails=this.axisBarsDetailsMap.get("xAxis");
			AxisBarDetails yBarDetails=this.axisBarsDetailsMap.get("yAxis");
			
			org.eclipse.swt.graphics.Point yBarDetailsExtent=e.gc.textExtent(yBarDetails.getBarTitle());
			// Captures whatever transform is active, which is the map rotation when called from an
			// entry point, so the x title below is still drawn rotated once this transform is
			// restored.
			Transform currentTransform = new Transform(e.gc.getDevice());
			e.gc.getTransform(currentTransform);
			
			// center of map including any offsets
			int mapX = config != null ? config.getMapX() : 0;
			int mapY = config != null ? config.getMapY() : 0;
			int centerX = e.width/2 + mapX;
			int centerY = e.height/2 + mapY;
			
			Transform yTransform= new Transform(e.display);
			yTransform.translate(centerX, centerY);
			yTransform.rotate(config.getRotationFactor()+ 90);
			e.gc.setTransform(yTransform);
			// In the turned frame, the second coordinate is the distance from the center.
			// Subtracting the text height moves the title from just outside the edge to just
			// inside it.
			int xOffset = inside ? ((config.getMapWidth()/2) - yBarDetailsExtent.y) : (config.getMapWidth()/2);
			e.gc.drawText(yBarDetails.getBarTitle(), -yBarDetailsExtent.x/2, xOffset, true);
			e.gc.setTransform(currentTransform);
			currentTransform.dispose();
			yTransform.dispose();
			org.eclipse.swt.graphics.Point xBarDetailsExtent=e.gc.textExtent(xBarDetails.getBarTitle());
			// Inside mode lifts the x title by its own height so it sits above the bottom edge
			// instead of below it.
			int yOffset = inside ? (-xBarDetailsExtent.y) : 0;
			e.gc.drawText(xBarDetails.getBarTitle(), centerX - xBarDetailsExtent.x/2, centerY +(config.getMapHeight()/2) + yOffset, true);
		}
	}

	/**
	 * Stacks, from the bottom of the canvas upward: the min/max line, a 20 px color bar and the
	 * caption. A footnote goes at the bottom-left. It runs after the rotation is undone, so none
	 * of this turns with the map. A layout that excludes the color bar stops it at once.
	 */
	private <T extends Number> void drawValueRangeBar(GCEvent e, DataVisualizationInfo<T> visualizationInfo) {
		 VariableType var=config.getVariable();
		 LayoutVisualizationConfiguration layoutConfig = config.getLayoutVisualizationConfiSections();
		 LabelsVisualizationConfiguration labelConfig = config.getLabelVisualizationConfiSections();
		 ScaleVisualizationConfiguration scaleConfig = config.getScaleVisualizationConfiSections();

		 if(layoutConfig != null && !layoutConfig.isIncludeScaleColorBar()) return;

		 Optional<AttributeType> unitAttr= var!=null?NcmlUtils.instance.getAttributeExt(var, "units"):Optional.empty();
		 // Units come from the variable's own units attribute. For example, variable "sst" with
		 // units "K" gives the default caption "sst (K)".
		 String unitString=unitAttr.isPresent()? " (" + unitAttr.get().getValue() + ")":"";

		 // Determine caption: use custom caption if mode==1, otherwise default name+units
		 String barTitle = "";
		 // Caption mode 1 uses the custom caption only when it is non-empty. Every other case
		 // falls back to the variable name plus units.
		 if (scaleConfig != null && scaleConfig.getCaptionMode() == 1 && scaleConfig.getCustomCaption() != null && !scaleConfig.getCustomCaption().isEmpty()) {
			 barTitle = scaleConfig.getCustomCaption();
		 } else {
			 barTitle = (var != null) ? (var.getName() + unitString) : "";
		 }

		 T min= (visualizationInfo.getMin());
		 T max= (visualizationInfo.getMax());

		 // Determine label format: prefer scaleConfig labelFormat, then labelConfig textformat, then default
		 String format = "%.1f";
		 // The scale label format wins over the label text format, which wins over "%.1f". A
		 // format whose conversion does not accept a double, such as "%d", makes String.format
		 // throw.
		 if (scaleConfig != null && scaleConfig.getLabelFormat() != null && !scaleConfig.getLabelFormat().isEmpty()) {
			 format = scaleConfig.getLabelFormat();
		 } else if (labelConfig != null && labelConfig.getTextformat() != null && !labelConfig.getTextformat().isEmpty()) {
			 format = labelConfig.getTextformat();
		 }

		 // A null min or max fails the instanceof check and prints as "null" instead of being
		 // formatted.
		 String minStr = (min instanceof Number) ? String.format(format, min.doubleValue()) : String.valueOf(min);
		 String maxStr = (max instanceof Number) ? String.format(format, max.doubleValue()) : String.valueOf(max);
		 String range = "Data (min: " + minStr + ", max: " + maxStr + ")";

 		 // Without a label configuration, the min/max line is shown.
 		 boolean showMinMax = (labelConfig == null) || labelConfig.isShowMinMax();

		 // Compute colorbar width according to configured length (percentage of map width)
		 int cbWidth = config.getMapWidth();
		 if (scaleConfig != null && scaleConfig.getLength() > 0) {
			 // Length is a percentage of the map width with a 50 px floor. For example, with a map
			 // width of 800, a length of 25 gives 200 and a length of 5 gives 40, raised to 50. A
			 // non-positive length keeps the full map width.
			 cbWidth = Math.max(50, Math.round(config.getMapWidth() * (scaleConfig.getLength() / 100f)));
		 }

		 // Use palette ID and depth in order of priority: visualizationInfo -> scaleConfig -> config
		 String paletteId = (visualizationInfo != null && visualizationInfo.getPaletteID() != null && !visualizationInfo.getPaletteID().isEmpty())
				 ? visualizationInfo.getPaletteID()
				 : (scaleConfig != null && scaleConfig.getColorBarPaletteId() != null && !scaleConfig.getColorBarPaletteId().isEmpty())
						? scaleConfig.getColorBarPaletteId()
						: (config != null ? config.getPaletteId() : "Spectral");

		 // A non-positive depth becomes 256 palette steps. The image is a native resource, freed
		 // at the end of this method.
		 Image colorPaletteImage = ImageUtils.instance.createPaletteImageFromCodeAndDepth(paletteId, cbWidth, 20, config.getDepth() > 0 ? config.getDepth() : 256);

		 // Draw layout: ticks/labels, color bar, caption. Use small gaps to avoid overlap.
		 org.eclipse.swt.graphics.Point rangeTitleExtent = e.gc.textExtent(range);
		 org.eclipse.swt.graphics.Point barTitleExtent = e.gc.textExtent(barTitle);

		 // bottomY moves upward as each element is placed. For example, with a height of 600 and
		 // 15 px text, the range is drawn at 577 and bottomY drops to 573. The bar then fills 553
		 // to 573, bottomY becomes 549, and the caption is drawn at 534.
		 int bottomY = e.height - 8; // small bottom margin

		 // Draw range (ticks/labels) above color bar if present
		 if (showMinMax) {
			 e.gc.drawText(range, (e.width/2) - (rangeTitleExtent.x/2), bottomY - rangeTitleExtent.y, true);
			 bottomY -= (rangeTitleExtent.y + 4); // leave small gap
		 }

		 // Draw color bar
		 e.gc.drawImage(colorPaletteImage, (e.width/2) - (colorPaletteImage.getBounds().width/2), bottomY - 20);
		 bottomY -= 24; // advance below color bar

		 // Draw caption above color bar
		 if (!barTitle.isEmpty()) {
			 e.gc.drawText(barTitle, (e.width/2) - (barTitleExtent.x/2), bottomY - barTitleExtent.y, true);
		 }

		 // Optional footnote below
		 if (layoutConfig != null && layoutConfig.isIncludeFootnotes() && labelConfig != null && labelConfig.getFootNote() != null && !labelConfig.getFootNote().isEmpty()) {
			 org.eclipse.swt.graphics.Point fnExtent = e.gc.textExtent(labelConfig.getFootNote());
			 e.gc.drawText(labelConfig.getFootNote(), 10, e.height - fnExtent.y - 5, true);
		 }

		 colorPaletteImage.dispose();

	}
	
	/**
	 * Moves the grid segments from map-local to canvas coordinates and draws each point pair as a
	 * line. It uses alpha 64 and the configured color, style and width, then restores every GC
	 * setting it changed. It is called while the map rotation is active, so the grid turns with
	 * the map.
	 */
	private void drawGrid(GCEvent e) { 
		// Respect per-variable grid visibility
		GridVisualizationConfiguration gridConfig = config.getGridVisualizationConfiSections();
		if (gridConfig != null && !gridConfig.isVisible()) return;

		// Use center of view (including any stored map offsets)
		int mapX = config != null ? config.getMapX() : 0;
		int mapY = config != null ? config.getMapY() : 0;
		// These are the map's top-left corner on the canvas, not its center. For example, an event
		// width of 1000, mapX 20 and a map width of 800 give 500 + 20 - 400 = 120.
		int xCenter = e.width/2 + mapX - (config.getMapWidth()/2);
		int yCenter = e.height/2 + mapY - (config.getMapHeight()/2);
		
		Map<DimensionType, Map<String, PointList>> divisionsMap = computeGridDivisions();
		
		// Save base GC state
		int oldAlpha = e.gc.getAlpha();
		Color oldFg = e.gc.getForeground();
		int oldLineStyle = e.gc.getLineStyle();
		int oldLineWidth = e.gc.getLineWidth();
		Color gridColor = null;
		if (gridConfig != null && gridConfig.getColor() != null && e.display != null) {
			// This Color is allocated here and disposed after drawing. The saved foreground
			// belongs elsewhere and is only restored.
			gridColor = new Color(e.display, gridConfig.getColor());
			e.gc.setForeground(gridColor);
		}
		if (gridConfig != null) {
			// map style/weight if available
			e.gc.setLineStyle(gridConfig.getStrokeStyle());
			// Weight is divided by 50 and rounded, with a minimum of 1. For example, a weight of
			// 75 gives 2, and a weight of 20 gives round(0.4) = 0, which is raised to 1.
			e.gc.setLineWidth(Math.max(1, Math.round(gridConfig.getWeight() / 50f))); // small weight mapping
		}
		// use a modest alpha for grid lines
		e.gc.setAlpha(64);
		
		PointList plWMajor=divisionsMap.get(config.getXAxis()).get("MAJOR_DIVISIONS");
		// performTranslate shifts the list in place. This is harmless because computeGridDivisions
		// returns new lists on every call.
		plWMajor.performTranslate(xCenter, yCenter);

		AtomicInteger accWMajor=new AtomicInteger(0);
		// Each pass consumes two points, 0 and 1, then 2 and 3, and so on. The counter is just a
		// running index into the pairs.
		for(int i=0;i<plWMajor.size()/2;i++)
		{
			org.eclipse.swt.graphics.Point ptWMajor1=plWMajor.getPoint(accWMajor.getAndIncrement()).getSWTPoint();
			org.eclipse.swt.graphics.Point ptWMajor2=plWMajor.getPoint(accWMajor.getAndIncrement()).getSWTPoint();
			e.gc.drawLine(ptWMajor1.x, ptWMajor1.y, ptWMajor2.x, ptWMajor2.y);
		}

		PointList plWMinor=divisionsMap.get(config.getXAxis()).get("MINOR_DIVISIONS");
		plWMinor.performTranslate(xCenter, yCenter);
		AtomicInteger accWMinor=new AtomicInteger(0);
		for(int i=0;i<plWMinor.size()/2;i++)
		{
			org.eclipse.swt.graphics.Point ptWMinor1=plWMinor.getPoint(accWMinor.getAndIncrement()).getSWTPoint();
			org.eclipse.swt.graphics.Point ptWMinor2=plWMinor.getPoint(accWMinor.getAndIncrement()).getSWTPoint();
			e.gc.drawLine(ptWMinor1.x, ptWMinor1.y, ptWMinor2.x, ptWMinor2.y);
		}

		PointList plHMajor=divisionsMap.get(config.getYAxis()).get("MAJOR_DIVISIONS");
		plHMajor.performTranslate(xCenter, yCenter);
		AtomicInteger accHMajor = new AtomicInteger(0);
		for(int i=0;i<plHMajor.size()/2;i++)
		{
			org.eclipse.swt.graphics.Point ptHMajor1=plHMajor.getPoint(accHMajor.getAndIncrement()).getSWTPoint();
			org.eclipse.swt.graphics.Point ptHMajor2=plHMajor.getPoint(accHMajor.getAndIncrement()).getSWTPoint();
			e.gc.drawLine(ptHMajor1.x, ptHMajor1.y, ptHMajor2.x, ptHMajor2.y);
		}

		PointList plHMinor=divisionsMap.get(config.getYAxis()).get("MINOR_DIVISIONS");
		plHMinor.performTranslate(xCenter, yCenter);
		AtomicInteger accHMinor=new AtomicInteger(0);
		for(int i=0;i<plHMinor.size()/2;i++)
		{
			org.eclipse.swt.graphics.Point ptHMinor1=plHMinor.getPoint(accHMinor.getAndIncrement()).getSWTPoint();
			org.eclipse.swt.graphics.Point ptHMinor2=plHMinor.getPoint(accHMinor.getAndIncrement()).getSWTPoint();
			e.gc.drawLine(ptHMinor1.x, ptHMinor1.y, ptHMinor2.x, ptHMinor2.y);
		}
		
		// Restore base GC state
		e.gc.setAlpha(oldAlpha);
		e.gc.setForeground(oldFg);
		e.gc.setLineStyle(oldLineStyle);
		e.gc.setLineWidth(oldLineWidth);
		if(gridColor != null) gridColor.dispose();
	}
	
	/**
	 * Computes the actual geographic bounding box (min/max lon/lat) from the NetCDF coordinate variables.
	 * Falls back to global geospatial attributes or world bounds if needed.
	 */
	public GeneralEnvelope computeGeographicBoundingBox() {
		// With fewer than two axes, no coordinates can be paired, so the whole world, -180 to 180
		// by -90 to 90, is returned.
		List<DimensionType> axisDims = config.getAxis();
		if (axisDims == null || axisDims.size() < 2) {
			GeneralEnvelope area = new GeneralEnvelope(CommonCRS.WGS84.geographic());
			area.setRange(0, -180.0, 180.0); area.setRange(1, -90.0, 90.0);
			return area;
		}

		String xDimName = axisDims.get(0).getName();
		String yDimName = axisDims.get(1).getName();

		boolean xAxisRangeOverride = config.getRanges().containsKey(xDimName);
		boolean yAxisRangeOverride = config.getRanges().containsKey(yDimName);

		Optional<AxisVarRange> avrX = xAxisRangeOverride ? Optional.of(config.getRanges().get(xDimName)) : Optional.empty();
		Optional<AxisVarRange> avrY = yAxisRangeOverride ? Optional.of(config.getRanges().get(yDimName)) : Optional.empty();

		// NaN marks a bound as still unknown. Each later stage fills only the bounds that are
		// still NaN, so the stages can each supply different bounds.
		double startX = avrX.isPresent() ? avrX.get().getFirst() : Double.NaN;
		double lastX = avrX.isPresent() ? avrX.get().getLast() : Double.NaN;
		double startY = avrY.isPresent() ? avrY.get().getFirst() : Double.NaN;
		double lastY = avrY.isPresent() ? avrY.get().getLast() : Double.NaN;

		// Resolve the variable and its NetCDF container
		VariableType var = config.getVariable();
		NetcdfType netcdf = var != null ? NcmlUtils.instance.getNetCDF(var) : null;

		// 1) Try common coordinate names per dimension (lon/latitude etc.)
		if (Double.isNaN(startX) || Double.isNaN(lastX)) {
			// Candidate names are tried after the dimension name and any names in the variable's
			// coordinates attribute. A non-null result sets both bounds of the axis together.
			double[] xBounds = resolveCoordinateBounds(netcdf, var, xDimName, "lon", "longitude", "x", "xc");
			if (xBounds != null) { startX = xBounds[0]; lastX = xBounds[1]; }
		}
		if (Double.isNaN(startY) || Double.isNaN(lastY)) {
			double[] yBounds = resolveCoordinateBounds(netcdf, var, yDimName, "lat", "latitude", "y", "yc");
			if (yBounds != null) { startY = yBounds[0]; lastY = yBounds[1]; }
		}

		// 2) If still missing, try global attributes like geospatial_lon_min / lon_max
		if ((Double.isNaN(startX) || Double.isNaN(lastX) || Double.isNaN(startY) || Double.isNaN(lastY)) && netcdf != null) {
			Optional<AttributeType> glon_min = netcdf.getAttribute().stream().filter(a->"geospatial_lon_min".equalsIgnoreCase(a.getName()) || "geospatial_westbound_longitude".equalsIgnoreCase(a.getName())).findFirst();
			Optional<AttributeType> glon_max = netcdf.getAttribute().stream().filter(a->"geospatial_lon_max".equalsIgnoreCase(a.getName()) || "geospatial_eastbound_longitude".equalsIgnoreCase(a.getName())).findFirst();
			Optional<AttributeType> glat_min = netcdf.getAttribute().stream().filter(a->"geospatial_lat_min".equalsIgnoreCase(a.getName()) || "geospatial_southbound_latitude".equalsIgnoreCase(a.getName())).findFirst();
			Optional<AttributeType> glat_max = netcdf.getAttribute().stream().filter(a->"geospatial_lat_max".equalsIgnoreCase(a.getName()) || "geospatial_northbound_latitude".equalsIgnoreCase(a.getName())).findFirst();

			if (Double.isNaN(startX) && glon_min.isPresent()) { try { startX = Double.parseDouble(glon_min.get().getValue()); } catch (Exception ignored) {} }
			if (Double.isNaN(lastX) && glon_max.isPresent()) { try { lastX = Double.parseDouble(glon_max.get().getValue()); } catch (Exception ignored) {} }
			if (Double.isNaN(startY) && glat_min.isPresent()) { try { startY = Double.parseDouble(glat_min.get().getValue()); } catch (Exception ignored) {} }
			if (Double.isNaN(lastY) && glat_max.isPresent()) { try { lastY = Double.parseDouble(glat_max.get().getValue()); } catch (Exception ignored) {} }
		}

		// Any bound still unknown takes the matching world limit.
		if (Double.isNaN(startX)) startX = -180;
		if (Double.isNaN(lastX)) lastX = 180;
		if (Double.isNaN(startY)) startY = -90;
		if (Double.isNaN(lastY)) lastY = 90;


		// Ordering the values accepts descending coordinates. For example, latitudes running from
		// 90 to -90 become min -90 and max 90.
		double minX = Math.min(startX, lastX);
		double maxX = Math.max(startX, lastX);
		double minY = Math.min(startY, lastY);
		double maxY = Math.max(startY, lastY);

		// Heuristic: if values look like projected coords (e.g. merc), convert using CRS if available
		String crsCode = config.getEpsgProjection();
		// If crs is not geographic (like EPSG:4326), or values clearly outside -180..180 etc., try reprojecting
		boolean isProjected = (crsCode != null && !crsCode.isEmpty() && !crsCode.equalsIgnoreCase("EPSG:4326") && !crsCode.equalsIgnoreCase("CRS:84") && !crsCode.equalsIgnoreCase("epsg::4326")) || Math.abs(minX) > 180 || Math.abs(maxX) > 180 || Math.abs(minY) > 90 || Math.abs(maxY) > 90;
		
		if (isProjected && crsCode != null && !crsCode.isEmpty()) {
			try {
				// Any failure while resolving the code or finding an operation is caught, and the
				// raw values stay in place.
				CoordinateReferenceSystem sourceCRS = CRS.forCode(crsCode);
				CoordinateReferenceSystem targetCRS = CommonCRS.WGS84.geographic();
				CoordinateOperation op = CRS.findOperation(sourceCRS, targetCRS, null);
				if (op != null) {
					MathTransform mt = op.getMathTransform();

					// Transform four corners and one midpoint for robustness
					DirectPosition2D p1 = new DirectPosition2D(minX, minY);
					DirectPosition2D p2 = new DirectPosition2D(maxX, minY);
					DirectPosition2D p3 = new DirectPosition2D(minX, maxY);
					DirectPosition2D p4 = new DirectPosition2D(maxX, maxY);
					DirectPosition2D mid = new DirectPosition2D((minX+maxX)/2.0, (minY+maxY)/2.0);

					DirectPosition2D[] pts = new DirectPosition2D[] { p1,p2,p3,p4,mid };
					double gMinLon = Double.POSITIVE_INFINITY, gMaxLon = Double.NEGATIVE_INFINITY;
					double gMinLat = Double.POSITIVE_INFINITY, gMaxLat = Double.NEGATIVE_INFINITY;

					// A point that fails to transform, or yields a NaN or infinite value, is left
					// out of the running min and max.
					for (DirectPosition2D pt : pts) {
						try {
							DirectPosition res = mt.transform(pt, null);
							double lon = res.getCoordinate()[0];
							double lat = res.getCoordinate()[1];
							if (!Double.isNaN(lon) && !Double.isInfinite(lon)) {
								gMinLon = Math.min(gMinLon, lon);
								gMaxLon = Math.max(gMaxLon, lon);
							}
							if (!Double.isNaN(lat) && !Double.isInfinite(lat)) {
								gMinLat = Math.min(gMinLat, lat);
								gMaxLat = Math.max(gMaxLat, lat);
							}
						} catch (Exception ex) {
							// Ignore single transform point failures
						}
					}

					// The result is adopted only with positive extent on both axes. If every point
					// failed, the infinities stay, this comparison is false, and the raw values
					// are kept.
					if (gMaxLon > gMinLon && gMaxLat > gMinLat) {
						minX = gMinLon; maxX = gMaxLon; minY = gMinLat; maxY = gMaxLat;
					}
				}
			} catch (Exception e) {
				// Reprojection failed - continue with raw values
			}
		}

		// Detect 0..360 style longitudes
		// Nearly full spans become the whole world, ranges entirely above 180 are shifted into -180..180
		if (minX >= 0 && maxX > 180 && maxX <= 360) {
			// Heuristic: if span large or covers most of the globe -> simplify to world
			if (maxX - minX >= 350 || (minX <= 1 && maxX >= 359)) {
				minX = -180; maxX = 180;
			} else {
				// subtract 360 to bring into -180..180 if entirely above 180
				if (minX >= 180) { minX -= 360; maxX -= 360; }
			}
		}

		// Clamp and final sanity checks (handle any remaining singular cases)
		minX = Math.max(-180, Math.min(180, minX));
		maxX = Math.max(-180, Math.min(180, maxX));
		minY = Math.max(-90, Math.min(90, minY));
		maxY = Math.max(-90, Math.min(90, maxY));

		// An empty or inverted range after clamping, such as a single longitude of 10..10, falls
		// back to the full world extent on that axis.
		if (maxX <= minX) { minX = -180; maxX = 180; }
		if (maxY <= minY) { minY = -90; maxY = 90; }

		GeneralEnvelope area = new GeneralEnvelope(CommonCRS.WGS84.geographic());
		area.setRange(0, minX, maxX);
		area.setRange(1, minY, maxY);

		return area;
	}

	/** Helper to resolve coordinate bounds from NetCDF coordinate variables by trying candidates and
	 * reading 'actual_range', 'valid_range' attributes or 'values' data.
	 */
	private double[] resolveCoordinateBounds(NetcdfType netcdf, VariableType var, String dimName, String... candidateNames) {
		if (netcdf == null) return null;
		List<String> toTry = new ArrayList<>();
		if (dimName != null) toTry.add(dimName);
		if (var != null) {
			Optional<AttributeType> coordsAttr = NcmlUtils.instance.getAttributeExt(var, "coordinates");
			if (coordsAttr.isPresent()) {
				// The coordinates attribute is split on whitespace. For example, "lat lon" adds
				// "lat" and then "lon" in that order.
				String[] ss = coordsAttr.get().getValue().split("\\s+");
				for (String c : ss) if (!toTry.contains(c)) toTry.add(c);
			}
		}
		for (String c : candidateNames) if (!toTry.contains(c)) toTry.add(c);

		for (String name : toTry) {
			Optional<VariableType> vOpt = NcmlUtils.instance.getVariableExt(netcdf, name);
			if (vOpt.isPresent()) {
				VariableType v = vOpt.get();
				// Check attributes actual_range or valid_range
				Optional<AttributeType> rangeAttr = NcmlUtils.instance.getAttributeExt(v, "actual_range");
				// valid_range is consulted only when actual_range is absent. An unparsable
				// actual_range therefore moves on to the values check rather than to valid_range.
				if (!rangeAttr.isPresent()) rangeAttr = NcmlUtils.instance.getAttributeExt(v, "valid_range");
				if (rangeAttr.isPresent()) {
					String[] parts = rangeAttr.get().getValue().trim().split("\\s+");
					// Only the first two tokens are read, and a parse failure falls through to the
					// values check.
					if (parts.length >= 2) {
						try {
							double v1 = Double.parseDouble(parts[0]);
							double v2 = Double.parseDouble(parts[1]);
							return new double[] { v1, v2 };
						} catch (Exception ignored) {}
					}
				}
				// Finally check values: attempt to read actual values from the variable (only supported if available)
				if (v.getValues() != null) {
					ValuesType vt = v.getValues();
					// If it's a sequence with start/increment/npts
					if (vt.isSetStart()) {
						double first = vt.getStart();
						double last = first;
						if (vt.isSetIncrement() && vt.isSetNpts()) {
							// For example, start 0, increment 0.5 and 5 points give a last value
							// of 0 + 4 × 0.5 = 2.0. Without both increment and npts, first and
							// last are equal, and the caller later widens such a range to the
							// world limits.
							last = first + (vt.getNpts()-1) * vt.getIncrement();
						}
						return new double[] { first, last };
					}
					// If mixed content contains many numbers
					if (vt.getMixed() != null && !vt.getMixed().isEmpty()) {
						StringBuilder sb = new StringBuilder();
						for (FeatureMap.Entry entry : vt.getMixed()) {
							if (entry.getValue() != null) sb.append(entry.getValue().toString()).append(" ");
						}
						String valStr = sb.toString().trim();
						if (!valStr.isEmpty()) {
							// The first and last tokens are taken, not the minimum and maximum.
							// For example, "10 20 30" gives {10, 30}, and a single token is not
							// enough.
							String[] tokens = valStr.split("\\s+");
							if (tokens.length >= 2) {
								try {
									double first = Double.parseDouble(tokens[0]);
									double last = Double.parseDouble(tokens[tokens.length-1]);
									return new double[] { first, last };
								} catch (Exception ignored) {}
							}
						}
					}
				}
			}
		}
		return null;
	}

	// Helper: returns true when current visualization is a 1D series (axis uses 'homogeneous')
	private boolean is1DVisualization() {
		if (config == null || config.getAxis() == null) return false;
		return config.getAxis().stream().anyMatch(a -> a != null && "homogeneous".equals(a.getName()));
	}

	private void drawBasemap(GCEvent e) {
	}


	static ShpUtils.ShapeInfo shapeInfos = null;
	
	/**
	 * Hands the vector basemap to BasemapProvider, placed at the map's top-left with the map's
	 * size, CRS code, bounding box, direction flags and overlay style. One-dimensional series and
	 * hidden overlays draw nothing. The bounding box is recomputed on every paint.
	 */
	private void drawOverlay(GCEvent e) {
		// Do not draw vector overlays for 1D visualizations (they are meaningless)
		if (is1DVisualization()) return;
		
		// Respect per-variable overlay configuration
		OverlaysVisualizationConfiguration overlayConfig = config.getOverlayVisualizationConfiSections();
		if (overlayConfig != null && !overlayConfig.isVisible()) return;

		// Use center of view (including any stored map offsets)
		int mapX = config != null ? config.getMapX() : 0;
		int mapY = config != null ? config.getMapY() : 0;
		int xCenter = e.width/2 + mapX - (config.getMapWidth()/2);
		int yCenter = e.height/2 + mapY - (config.getMapHeight()/2);
		int w = config.getMapWidth();
		int h = config.getMapHeight();

		// Extract geographic bounding box from coordinate variables
		String crsCode = config.getEpsgProjection();
		GeneralEnvelope bbox = computeGeographicBoundingBox();

		// Apply spatial flip flags from configuration
		int xDir = config.getxDirection();
		int yDir = config.getyDirection();

		// Per-variable overlay colors
		Color overlayColor = overlayConfig != null ? overlayConfig.getColor() : null;
		// The overlay weight is rounded with a minimum of 1. Without an overlay configuration, the
		// defaults are a solid 1 px line and a null color.
		int overlayWeight = overlayConfig != null ? Math.max(1, Math.round(overlayConfig.getWeight())) : 1;
		int overlayStyle = overlayConfig != null ? overlayConfig.getStyle() : SWT.LINE_SOLID;

		// Render vector basemap
		BasemapProvider.INSTANCE.renderVectorBasemap(e.gc, xCenter, yCenter, w, h, crsCode, bbox, false, false, true, 128,
				xDir, yDir, overlayColor, overlayWeight, overlayStyle);
	}

	/**
	 * Reads the variable's data through a "name(:)" section first and falls back to the full data.
	 * Failures of either read are swallowed, and the method returns null when neither read
	 * produced an array.
	 */
	private double[] extract1DValues() {
		if (config == null || config.getVariable() == null) return null;

		VariableType var = config.getVariable();
		Array array = null;

		// 1) If variable has native dimensions, try reading with "name(:)"
		try {
			array = var.getDataAsArrayNDimExt(var.getName() + "(:)");
		} catch (Exception ignored) {}

		// 2) If that fails, read full data
		if (array == null) {
			try {
				array = var.getDataAsArrayExt();
			} catch (Exception ignored) {}
		}

		if (array == null) return null;

		// Reduce to 1D if needed
		if (array.getRank() > 1) {
			// reduce drops dimensions of length 1, so a [1, 50] array becomes [50]. A [3, 50]
			// array keeps rank 2, and all 150 values are copied in the iterator's order.
			array = array.reduce();
		}

		int size = (int) array.getSize();
		double[] values = new double[size];
		IndexIterator it = array.getIndexIterator();
		int i = 0;
		while (it.hasNext() && i < size) {
			values[i++] = it.getDoubleNext();
		}
		return values;
	}

	/**
	 * Paints a dark panel over the map area, then draws the filled area under the series line, the
	 * palette-colored segments and the point markers. Every Color it creates is disposed, and the
	 * earlier GC state is restored at the end.
	 */
	private void draw1DSeries(GCEvent e, DataVisualizationInfo<?> visualizationInfo) {
		double[] values = extract1DValues();
		if (values == null || values.length == 0) return;

		int mapX = config != null ? config.getMapX() : 0;
		int mapY = config != null ? config.getMapY() : 0;
		int xCenter = e.width/2 + mapX - (config.getMapWidth()/2);
		int yCenter = e.height/2 + mapY - (config.getMapHeight()/2);
		int w = config.getMapWidth();
		int h = config.getMapHeight();

		// Dark slate panel background
		Color bgPlot = new Color(e.display, 30, 34, 45);
		Color oldBg = e.gc.getBackground();
		Color oldFg = e.gc.getForeground();
		int oldAlpha = e.gc.getAlpha();
		int oldLineWidth = e.gc.getLineWidth();
		
		// Fill the panel background
		e.gc.setBackground(bgPlot);
		e.gc.fillRectangle(xCenter, yCenter, w, h);
		
		// Thin panel border
		Color borderColor = new Color(e.display, 75, 85, 99);
		e.gc.setForeground(borderColor);
		e.gc.setLineWidth(1);
		e.gc.drawRectangle(xCenter, yCenter, w, h);
		
		// Calculate min/max range of values for axis normalization and colormap linking
		double minVal = Double.MAX_VALUE;
		double maxVal = -Double.MAX_VALUE;
		for (double v : values) {
			if (!Double.isNaN(v) && !Double.isInfinite(v)) {
				if (v < minVal) minVal = v;
				if (v > maxVal) maxVal = v;
			}
		}
		if (minVal == Double.MAX_VALUE || maxVal == -Double.MAX_VALUE) {
			minVal = 0.0;
			maxVal = 1.0;
		} else if (minVal == maxVal) {
			minVal -= 1.0;
			maxVal += 1.0;
		}
		
		// Check axis mapping
		boolean isStepsOnX = true; // True if plot X axis represents steps/homogeneous index, False if steps on Y axis
		List<DimensionType> axis = config.getAxis();
		if (axis != null && axis.size() >= 2) {
			if (!"homogeneous".equals(axis.get(0).getName())) {
				isStepsOnX = false; // Steps mapped to Y axis (second dimension)
			}
		}
		
		int n = values.length;
		int[] xCoords = new int[n];
		int[] yCoords = new int[n];
		
		// Padding inside the panel
		int marginX = 20, marginY = 20;
		// The plot area is inset by 20 px on each side and never shrinks below 1 px. For example,
		// an 800 by 600 panel plots in 760 by 560.
		int plotW = Math.max(1, w - 2 * marginX);
		int plotH = Math.max(1, h - 2 * marginY);
		
		int xDir = config.getxDirection();
		int yDir = config.getyDirection();
		
		for (int i = 0; i < n; i++) {
			double v = values[i];
			// Values are normalized to 0..1 over the range. For example, 5 in 4..6 gives 0.5. A
			// NaN value stays NaN through the clamp, and Math.round turns NaN into 0.
			double normalizedVal = (maxVal > minVal) ? (v - minVal) / (maxVal - minVal) : 0.5;
			normalizedVal = Math.max(0.0, Math.min(1.0, normalizedVal));
			
			if (isStepsOnX) {
				// Step i sits at i/(n-1) of the width, so a single value is centered at 0.5. A
				// negative xDirection mirrors the steps.
				double stepRatio = (n > 1) ? (double) i / (n - 1) : 0.5;
				if (xDir < 0) {
					stepRatio = 1.0 - stepRatio;
				}
				xCoords[i] = xCenter + marginX + (int) Math.round(stepRatio * plotW);
				
				double yRatio = normalizedVal;
				if (yDir > 0) {
					// Screen y grows downward, so the final 1 - yRatio puts larger values higher.
					// A positive yDirection flips the ratio first. For example, with a plot height
					// of 560, a normalized value of 1 lands at offset 0, the top, with yDir 0 and
					// at offset 560, the bottom, with yDir 1.
					yRatio = 1.0 - yRatio; // Invert value when the y direction is positive
				}
				yCoords[i] = yCenter + marginY + (int) Math.round((1.0 - yRatio) * plotH);
			} else {
				double stepRatio = (n > 1) ? (double) i / (n - 1) : 0.5;
				if (yDir < 0) {
					stepRatio = 1.0 - stepRatio;
				}
				// With steps along y, step 0 is at the top unless the y direction is negative. The
				// values then spread across the width, mirrored when the x direction is negative.
				yCoords[i] = yCenter + marginY + (int) Math.round(stepRatio * plotH);
				
				double xRatio = normalizedVal;
				if (xDir < 0) {
					xRatio = 1.0 - xRatio;
				}
				xCoords[i] = xCenter + marginX + (int) Math.round(xRatio * plotW);
			}
		}
		
		// Semi-transparent area under the series line
		if (n >= 2) {
			// The polygon holds n data points plus two baseline corners, with x and y interleaved,
			// which is (n + 2) × 2 ints. The baseline is the plot's bottom edge when steps run
			// along x and its left edge otherwise.
			int[] fillPolygon = new int[(n + 2) * 2];
			for (int i = 0; i < n; i++) {
				fillPolygon[i * 2] = xCoords[i];
				fillPolygon[i * 2 + 1] = yCoords[i];
			}
			if (isStepsOnX) {
				int baselineY = yCenter + marginY + plotH;
				fillPolygon[n * 2] = xCoords[n - 1];
				fillPolygon[n * 2 + 1] = baselineY;
				fillPolygon[n * 2 + 2] = xCoords[0];
				fillPolygon[n * 2 + 3] = baselineY;
			} else {
				int baselineX = xCenter + marginX;
				fillPolygon[n * 2] = baselineX;
				fillPolygon[n * 2 + 1] = yCoords[n - 1];
				fillPolygon[n * 2 + 2] = baselineX;
				fillPolygon[n * 2 + 3] = yCoords[0];
			}
			
			Color fillColor = new Color(e.display, 59, 130, 246); // Blue fill
			e.gc.setBackground(fillColor);
			e.gc.setAlpha(40);
			e.gc.fillPolygon(fillPolygon);
			fillColor.dispose();
		}
		
		// Resolve Palette
		String paletteId = config.getPaletteId();
		if ((paletteId == null || paletteId.isEmpty()) && visualizationInfo != null
				&& visualizationInfo.getPaletteID() != null) {
			paletteId = visualizationInfo.getPaletteID();
		}
		
		PaletteDefinitions.PaletteInfo pInfo = (paletteId != null && !paletteId.isEmpty()) ? ImageUtils.instance.getPalette(paletteId) : null;
		int depth = config.getDepth() > 0 ? config.getDepth() : 256;
		// Any missing piece, whether the palette, its data or its RGB list, leaves paletteRGBs
		// null, and the fixed blue and amber colors are used instead.
		PaletteData pData = pInfo != null ? ImageUtils.instance.getInterpolatedColorPaletteIfNecessary(depth, pInfo) : null;
		RGB[] paletteRGBs = pData != null && pData.getRGBs() != null && pData.getRGBs().length > 0 ? pData.getRGBs() : null;
		
		// Draw the line segments with colors mapped to palette
		Color defaultLineColor = new Color(e.display, 59, 130, 246);
		e.gc.setLineWidth(2);
		e.gc.setAlpha(220);
		for (int i = 0; i < n - 1; i++) {
			Color segLineColor = null;
			if (paletteRGBs != null) {
				// Use average value of the two points connected by segment
				double vAvg = (values[i] + values[i+1]) / 2.0;
				double normAvg = (maxVal > minVal) ? (vAvg - minVal) / (maxVal - minVal) : 0.5;
				normAvg = Math.max(0.0, Math.min(1.0, normAvg));
				int colorIdx = (int) Math.round(normAvg * (paletteRGBs.length - 1));
				colorIdx = Math.max(0, Math.min(paletteRGBs.length - 1, colorIdx));
				RGB rgb = paletteRGBs[colorIdx];
				segLineColor = new Color(e.display, rgb.red, rgb.green, rgb.blue);
				e.gc.setForeground(segLineColor);
			} else {
				e.gc.setForeground(defaultLineColor);
			}
			e.gc.drawLine(xCoords[i], yCoords[i], xCoords[i+1], yCoords[i+1]);
			if (segLineColor != null) segLineColor.dispose();
		}
		
		// Draw data point markers colored by palette
		Color defaultPointColor = new Color(e.display, 245, 158, 11); // Amber marker color
		Color pointBorderColor = new Color(e.display, 255, 255, 255); // White thin outline
		// Markers shrink as the count grows: radius 5 up to 30 points, 4 up to 80, 3 up to 200,
		// and 2 beyond that.
		int pointRadius = n > 200 ? 2 : (n > 80 ? 3 : (n > 30 ? 4 : 5));
		for (int i = 0; i < n; i++) {
			int px = xCoords[i];
			int py = yCoords[i];
			
			double v = values[i];
			double normalizedVal = (maxVal > minVal) ? (v - minVal) / (maxVal - minVal) : 0.5;
			normalizedVal = Math.max(0.0, Math.min(1.0, normalizedVal));
			
			Color pointColor;
			if (paletteRGBs != null) {
				int colorIdx = (int) Math.round(normalizedVal * (paletteRGBs.length - 1));
				colorIdx = Math.max(0, Math.min(paletteRGBs.length - 1, colorIdx));
				RGB rgb = paletteRGBs[colorIdx];
				pointColor = new Color(e.display, rgb.red, rgb.green, rgb.blue);
			} else {
				pointColor = defaultPointColor;
			}
			
			e.gc.setBackground(pointColor);
			e.gc.setAlpha(255);
			e.gc.fillOval(px - pointRadius, py - pointRadius, pointRadius * 2, pointRadius * 2);
			e.gc.setForeground(pointBorderColor);
			e.gc.setLineWidth(1);
			e.gc.drawOval(px - pointRadius, py - pointRadius, pointRadius * 2, pointRadius * 2);
			
			// Only per-point palette colors are disposed here. The shared default is disposed once
			// after the loop.
			if (pointColor != defaultPointColor) pointColor.dispose();
		}
		
		bgPlot.dispose();
		borderColor.dispose();
		defaultLineColor.dispose();
		defaultPointColor.dispose();
		pointBorderColor.dispose();
		
		// Restore GC state
		e.gc.setBackground(oldBg);
		e.gc.setForeground(oldFg);
		e.gc.setAlpha(oldAlpha);
		e.gc.setLineWidth(oldLineWidth);
	}

	/**
	 * Builds an Image from the data and draws it at natural size with its top-left at the map's
	 * top-left, then disposes it. The map width and height are not used to scale it.
	 */
	private void drawMap(GCEvent e, ImageData imageData)
	{
		Image image =  new Image(e.display, imageData);
		int mapX = config != null ? config.getMapX() : 0;
		int mapY = config != null ? config.getMapY() : 0;
		int xCenter = (e.width/2) + mapX - (config.getMapWidth()/2);
		int yCenter = (e.height/2) + mapY - (config.getMapHeight()/2);
		e.gc.drawImage(image, xCenter, yCenter);
		image.dispose();
	}

	/**
	 * Applies the visualization rotation transform to the graphics context 
	 * around the center of the viewport.
	 * Returns a Pair of (oldTransform, fullTransform); the caller restores the first and disposes both.
	 */
	private Pair<Transform, Transform> applyRotation(GCEvent e) {
		// Captures the transform in effect before rotation so the entry point can put it back.
		Transform oldTransform = new Transform(e.gc.getDevice());
		e.gc.getTransform(oldTransform);

		Transform transform = new Transform(e.display);
		int mapX = config != null ? config.getMapX() : 0;
		int mapY = config != null ? config.getMapY() : 0;
		int centerX = e.width / 2 + mapX;
		int centerY = e.height / 2 + mapY;
		
		// Rotate around the center of the panel
		transform.translate(centerX, centerY);
		transform.rotate(config.getRotationFactor());
		transform.translate(-centerX, -centerY);
		
		e.gc.setTransform(transform);
		return Pair.of(oldTransform, transform);
	}

	/**
	 * Draws in this order: background, then the rotated layers (series or image, border, outside
	 * axis titles, overlay, grid), then the unrotated color bar and a date at the canvas's
	 * top-left. The caller owns the paint event and its GC.
	 */
	public <T extends Number> void drawGC(PaintEvent evt, DataVisualizationInfo<T> visualizationInfo) {
		// The drawing helpers read gc, display, width and height from this wrapper.
		GCEvent e = new GCEvent(evt);
		
		// Recomputed on every paint so the axis titles follow any change to the configuration
		// before drawAxisBars reads them.
		axisBarsDetailsMap=computeAxisBarsDetails();
		
		// 1. Fill background
		LayoutVisualizationConfiguration layoutConfig = config.getLayoutVisualizationConfiSections();
		// The background is filled before the rotation is applied, so it always covers the whole
		// unrotated canvas. The earlier background color is restored right after.
		if (layoutConfig != null && layoutConfig.getBackground() != null) {
			Color oldBg = e.gc.getBackground();
			e.gc.setBackground(layoutConfig.getBackground());
			e.gc.fillRectangle(0, 0, e.width, e.height);
			e.gc.setBackground(oldBg);
		}
		
		// 2. Apply rotation transforms
		Pair<Transform, Transform> canonicalTransforms = applyRotation(e);
		
		// 3. Render layers
		if (is1DVisualization()) {
			draw1DSeries(e, visualizationInfo);
		} else if (visualizationInfo != null && visualizationInfo.getImageData() != null) {
			drawMap(e, visualizationInfo.getImageData());
		}
		
		// Draw Chart Area Border (if enabled)
		if (layoutConfig != null && layoutConfig.getBorderWeight() > 0) {
			int mapX = config != null ? config.getMapX() : 0;
			int mapY = config != null ? config.getMapY() : 0;
			int xCenter = e.width/2 + mapX - (config.getMapWidth()/2);
			int yCenter = e.height/2 + mapY - (config.getMapHeight()/2);
			int w = config.getMapWidth();
			int h = config.getMapHeight();
			
			int oldLw = e.gc.getLineWidth();
			// Border weight is divided by 100 and rounded, with a minimum of 1. For example, a
			// weight of 250 gives round(2.5) = 3.
			e.gc.setLineWidth(Math.max(1, Math.round(layoutConfig.getBorderWeight() / 100f)));
			e.gc.drawRectangle(xCenter, yCenter, w, h);
			e.gc.setLineWidth(oldLw);
		}
		
		// Draw Axis Boundaries (if enabled by config)
		if (config.getScaleVisualizationConfiSections().areAxisBarsVisible() && (layoutConfig == null || layoutConfig.isIncludeAxesInfo())) {
			drawAxisBars(e);
		}
		
		// Draw Overlay
		if (config.getOverlayVisualizationConfiSections().isVisible()) {
			// drawOverlay checks visibility again and also skips one-dimensional series.
			drawOverlay(e);
		}
		
		// Draw Grid
		if (config.getGridVisualizationConfiSections().isVisible()) {
			drawGrid(e);
		}
		
		// 4. Restore canonical transforms before drawing static elements
		e.gc.setTransform(canonicalTransforms.getLeft());
		canonicalTransforms.getLeft().dispose();
		canonicalTransforms.getRight().dispose();
		
		// 5. Draw footnotes, time labels, and color bar alongside static canonical transforms
		if (config.getScaleVisualizationConfiSections().isRangeBarVisible() && visualizationInfo != null) {
			drawValueRangeBar(e, visualizationInfo);
		}
		// In outside mode, the date goes at (5, 5) of the canvas.
		drawDate(e, false);
	}
	
	/**
	 * Draws axis information (labels/date/color bar), placing axis titles and date inside the map area.
	 */
	public <T extends Number> void drawGCAxisInfo(GCEvent e, DataVisualizationInfo<T> visualizationInfo) {
		// Follows drawGC, with the axis titles and the date inside the map. It draws the background,
		// the 1D series or the map again over it (cells without value show the background), border,
		// overlay, grid and color bar.
		axisBarsDetailsMap=computeAxisBarsDetails();
		
		// 1. Fill background
		LayoutVisualizationConfiguration layoutConfig = config.getLayoutVisualizationConfiSections();
		// The background, rotation and layer order match drawGC step for step. Only the axis-title
		// and date placement differ.
		if (layoutConfig != null && layoutConfig.getBackground() != null) {
			Color oldBg = e.gc.getBackground();
			e.gc.setBackground(layoutConfig.getBackground());
			e.gc.fillRectangle(0, 0, e.width, e.height);
			e.gc.setBackground(oldBg);
		}
		
		// 2. Apply rotation transforms
		Pair<Transform, Transform> canonicalTransforms = applyRotation(e);
		
		// 3. Render layers
		if (is1DVisualization()) {
			draw1DSeries(e, visualizationInfo);
		} else if (visualizationInfo != null && visualizationInfo.getImageData() != null) {
			drawMap(e, visualizationInfo.getImageData());
		}
		
		// Draw Chart Area Border (if enabled)
		if (layoutConfig != null && layoutConfig.getBorderWeight() > 0) {
			int mapX = config != null ? config.getMapX() : 0;
			int mapY = config != null ? config.getMapY() : 0;
			int xCenter = e.width/2 + mapX - (config.getMapWidth()/2);
			int yCenter = e.height/2 + mapY - (config.getMapHeight()/2);
			int w = config.getMapWidth();
			int h = config.getMapHeight();
			
			int oldLw = e.gc.getLineWidth();
			e.gc.setLineWidth(Math.max(1, Math.round(layoutConfig.getBorderWeight() / 100f)));
			e.gc.drawRectangle(xCenter, yCenter, w, h);
			e.gc.setLineWidth(oldLw);
		}
		
		// Draw Axis Boundaries inside the boundaries
		if (config.getScaleVisualizationConfiSections().areAxisBarsVisible() && (layoutConfig == null || layoutConfig.isIncludeAxesInfo())) {
			// inside set to true pulls each title inward by its text height so it sits within the
			// map's edges.
			drawAxisBars(e, true);
		}
		
		// Draw Overlay
		if (config.getOverlayVisualizationConfiSections().isVisible()) {
			drawOverlay(e);
		}
		
		// Draw Grid
		if (config.getGridVisualizationConfiSections().isVisible()) {
			drawGrid(e);
		}
		
		// 4. Restore canonical transforms before drawing static elements
		e.gc.setTransform(canonicalTransforms.getLeft());
		canonicalTransforms.getLeft().dispose();
		canonicalTransforms.getRight().dispose();
		
		// 5. Draw footnotes, time labels, and color bar alongside static canonical transforms
		if (config.getScaleVisualizationConfiSections().isRangeBarVisible() && visualizationInfo != null) {
			drawValueRangeBar(e, visualizationInfo);
		}
		// The date is placed at the map's top-left corner, 10 px down, not at the canvas corner.
		drawDate(e, true);
	}

	
	
}
