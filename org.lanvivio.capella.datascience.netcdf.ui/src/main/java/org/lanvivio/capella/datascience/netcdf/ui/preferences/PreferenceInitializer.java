/*
 * Registers default values in the plug-in's instance-scoped preference node for the keys edited by
 * the plot preference page, and for the serialized WMS server list. The nested interfaces group
 * the default constants; their fields are implicitly public, static and final.
 * initializeDefaultPreferences reads those constants and writes them as store defaults. Along the
 * way it turns colours into RGB and fonts into FontData, and casts float constants to int where
 * the page edits the key with an integer editor. Defaults sit in the default layer, so they apply
 * to any key without a user value and are what Restore Defaults brings back.
 */
package org.lanvivio.capella.datascience.netcdf.ui.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.sis.utils.CRSUtils;
import org.eclipse.sis.utils.ShpUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * Under Java's initialization rules, reading a compile-time constant from one of these
	 * interfaces does not initialize the interface. The CRS lookup and the shapefile load in the
	 * non-constant fields further down therefore run only when those particular fields are first
	 * read.
	 */
	public interface LayoutConfiguration {
		boolean includeTitle = true;
		boolean includeAxesInfo = true;
		boolean includeScaleColorBar = true;
		boolean includeStrokeInfo = true;
		boolean includeFootnotes = true;
		boolean include = true;
		boolean includeStandardMargin = true;
		float borderWeight = 150;
		/**
		 * Holds an SWT system colour id rather than a colour value; the initializer resolves the
		 * real widget background RGB separately.
		 */
		int background = SWT.COLOR_WIDGET_BACKGROUND;
	}

	public interface ScaleConfiguration {
		boolean visible = true;

		interface Units {
			int unitMode = 0;
			int unitOf = 1;
			int unitMult = 1;
			int unitExponent = 1;
		}

		interface Colorbar {
			String colorBarPaletteId = "Spectral";
			boolean reverseColorBar = false;
			/**
			 * An SWT colour id; the stored default for the fill colour is the literal RGB
			 * 128,128,128 written in the initializer, not this value.
			 */
			int fillColor = SWT.COLOR_GRAY;
			int location = 0;
			/**
			 * Cast to int when stored, so 60f becomes the length default 60.
			 */
			float length = 60;
			int outliersOn = 0;
			int shapeKind = 0;
			int gap = 0;
			int borderweight = 100;
		}

		interface Ticks {
			int majorDivisions = 5;
			int minorDivisions = 2;
			/**
			 * Java format pattern with one decimal place, so a tick value of 3.14159 is labelled
			 * "3.1".
			 */
			String labelFormat = "%.1f";
			/**
			 * Stored as the int 11 after the cast in the initializer.
			 */
			float tickFontSize = 11f;
			int majorTickLength = 0;
			int captionMode = 0;
			String customCaption = "Scale Caption";
			float captionFontSize = 11f;
			int captionLocation = 0;
		}

		interface Range {
			boolean fitToData = false;
			boolean alwaysFit = false;
		}
	}
	public interface LabelConfiguration {
		String title = "";
		String subTitle = "";
		String footNote = "";
		boolean showMinMax = true;
		boolean showDate = true;
		String fontName = "SansSerif";
		String textformat = "%.1f";
		int titleFontSize = 8;
		int subTitleFontSize = 6;
		int footnoteFontSize = 5;
	}

	public interface GridConfiguration {
		/**
		 * Both spacings are cast to int when stored, so 15f becomes 15.
		 */
		float spacingEW = 15f;
		float spacingNS = 15f;
		boolean offsetParrallelToEquator = false;
		int strokeStyle = SWT.LINE_SOLID;
		int color = SWT.COLOR_BLACK;
		float weight = 50;
		String labelFont = "SansSerif";
		/**
		 * Stored as a float under "gridSizeFont", so 6.5 keeps its fraction, unlike the int-cast
		 * values.
		 */
		float sizeFont = 6.5f;
		boolean visible = false;
	}
	
	
	public interface MapProjectionConfiguration {
		String projectionCrs = "EPSG:4326";
		/**
		 * Resolved once, when a non-constant field of this interface is first read, by looking up
		 * the "EPSG:4326" code in the CRS map.
		 */
		CoordinateReferenceSystem projection = (CoordinateReferenceSystem) CRSUtils.getAllEpsgCRS().get(projectionCrs);
		float centerLonEast = 0;
		float centerLatNorth = 0;
		float stdParallelNorth = 0;
	}
	
	public interface OverlaysConfiguration {
		String world_administrative_boundaries_shapefile = "/resources/world-administrative-boundaries/world-administrative-boundaries.shp";
		/**
		 * Loads the shapefile once, when a non-constant field of this interface is first read; the
		 * preference defaults below do not read this field.
		 */
		ShpUtils.ShapeInfo shapesMapId = ShpUtils.instance.loadShape(world_administrative_boundaries_shapefile);
		int color = SWT.COLOR_BLACK;
		float weight = 1.0f;
		int style = SWT.LINE_SOLID;
		boolean visible = false;
	}
	
	
	public interface BasemapConfiguration {
		boolean visible = true;
		String type = "RASTER_SHADED_RELIEF";
		/**
		 * Percentage; 85 falls inside the 0 to 100 range the page enforces for this key.
		 */
		int opacity = 85;
	}

	@Override
	public void initializeDefaultPreferences() {

		ScopedPreferenceStore preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
				"org.lanvivio.capella.datascience.netcdf.ui");

		// The colour editor stores an RGB, so the system widget background is turned into RGB
		// here. The literal 240,240,240 is used off the display thread (initializers run on the
		// thread that first reads a preference).
		RGB layoutBgRgb = Display.getCurrent() != null ? Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB() : new RGB(240, 240, 240); // Light gray fallback
		// PreferenceConverter stores an RGB as the text "r,g,b", so the fallback becomes
		// "240,240,240", the form a ColorFieldEditor reads back.
		PreferenceConverter.setDefault(preferenceStore, "layoutBackgroundColor", layoutBgRgb);

		// Stored as an int because the page edits this key with an IntegerFieldEditor.
		preferenceStore.setDefault("layoutBorderWeight", (int) LayoutConfiguration.borderWeight);
		preferenceStore.setDefault("layoutIncludeAxesInfo", LayoutConfiguration.includeAxesInfo);
		preferenceStore.setDefault("layoutIncludeFootnotes", LayoutConfiguration.includeFootnotes);
		preferenceStore.setDefault("layoutInclude", LayoutConfiguration.include);
		preferenceStore.setDefault("layoutIncludeScaleColorBar", LayoutConfiguration.includeScaleColorBar);
		preferenceStore.setDefault("layoutIncludeStandardMargin", LayoutConfiguration.includeStandardMargin);
		preferenceStore.setDefault("layoutIncludeStrokeInfo", LayoutConfiguration.includeStrokeInfo);
		preferenceStore.setDefault("layoutIncludeTitle", LayoutConfiguration.includeTitle);

		// These four projection defaults write the constants' own types: three floats of 0 and the
		// CRS code string.
		preferenceStore.setDefault("projectionCentrerLatNorth", MapProjectionConfiguration.centerLatNorth);
		preferenceStore.setDefault("projectionCenterLonEast", MapProjectionConfiguration.centerLonEast);
		preferenceStore.setDefault("projectionCrs", MapProjectionConfiguration.projectionCrs);
		preferenceStore.setDefault("projectionStdParallelNorth", MapProjectionConfiguration.stdParallelNorth);

		// Axis visibility defaults
		preferenceStore.setDefault("axisBarsVisible", true);
		preferenceStore.setDefault("rangeBarVisible", true);

		// This default font has height 7 and normal style; the 6.5 in sizeFont is written under a
		// different key a few lines below.
		PreferenceConverter.setDefault(preferenceStore, "gridLabelFont",
				new FontData(GridConfiguration.labelFont, 7, SWT.NORMAL));
		preferenceStore.setDefault("gridOffsetParrallelToEquator",
				GridConfiguration.offsetParrallelToEquator);
		preferenceStore.setDefault("gridSizeFont", GridConfiguration.sizeFont);
		preferenceStore.setDefault("gridSpacingEW", (int) GridConfiguration.spacingEW);
		preferenceStore.setDefault("gridSpacingNS", (int) GridConfiguration.spacingNS);
		PreferenceConverter.setDefault(preferenceStore, "gridStrokeColor", new RGB(0, 0, 0)); // Black
		// A string is stored because the page edits this key with a combo whose values are stroke
		// names, so it must equal one of them, here the first, "SOLID".
		preferenceStore.setDefault("gridStrokeStyle", "SOLID");
		preferenceStore.setDefault("gridStrokeWeight", (int) GridConfiguration.weight);
		preferenceStore.setDefault("gridSizeVisible", GridConfiguration.visible);

		preferenceStore.setDefault("unitMode", ScaleConfiguration.Units.unitMode);
		preferenceStore.setDefault("unitExponent", ScaleConfiguration.Units.unitExponent);
		preferenceStore.setDefault("unitMult", ScaleConfiguration.Units.unitMult);
		preferenceStore.setDefault("unitOfScale", ScaleConfiguration.Units.unitOf);

		preferenceStore.setDefault("colorbarBorderweight",
				ScaleConfiguration.Colorbar.borderweight);
		PreferenceConverter.setDefault(preferenceStore,
				"colorbarFillColor", new RGB(128, 128, 128)); // Medium Gray
		preferenceStore.setDefault("colorbarGap", ScaleConfiguration.Colorbar.gap);
		preferenceStore.setDefault("colorBarLength", (int) ScaleConfiguration.Colorbar.length);
		preferenceStore.setDefault("colorbarLocation",
				ScaleConfiguration.Colorbar.location);
		preferenceStore.setDefault("colorbarOutliersStatus",
				ScaleConfiguration.Colorbar.outliersOn);
		preferenceStore.setDefault("colorBarPaletteId",
				ScaleConfiguration.Colorbar.colorBarPaletteId);
		preferenceStore.setDefault("reverseColorBar",
				ScaleConfiguration.Colorbar.reverseColorBar);
		preferenceStore.setDefault("shapeKind",
				ScaleConfiguration.Colorbar.shapeKind);

		// Both font sizes are cast from 11f to the int 11 to match the page's integer editors.
		preferenceStore.setDefault("ticksCaptionFontSize",
				(int) ScaleConfiguration.Ticks.captionFontSize);
		preferenceStore.setDefault("ticksCaptionLocation",
				ScaleConfiguration.Ticks.captionLocation);
		preferenceStore.setDefault("ticksCaptionMode",
				ScaleConfiguration.Ticks.captionMode);
		preferenceStore.setDefault("customScaleCaption",
				ScaleConfiguration.Ticks.customCaption);
		preferenceStore.setDefault("tickFontSize",
				(int) ScaleConfiguration.Ticks.tickFontSize);
		preferenceStore.setDefault("ticksLabelFormat",
				ScaleConfiguration.Ticks.labelFormat);
		preferenceStore.setDefault("ticksMajorDivisions",
				ScaleConfiguration.Ticks.majorDivisions);
		preferenceStore.setDefault("majorTickLength",
				ScaleConfiguration.Ticks.majorTickLength);
		preferenceStore.setDefault("ticksMinorDivisions",
				ScaleConfiguration.Ticks.minorDivisions);

		preferenceStore.setDefault("rangeAlwaysFit", ScaleConfiguration.Range.alwaysFit);
		preferenceStore.setDefault("rangeFitToData",
				ScaleConfiguration.Range.fitToData);

		PreferenceConverter.setDefault(preferenceStore, "overlayColor",
				new RGB(0, 0, 0)); // Black
		preferenceStore.setDefault("overlayStyle", OverlaysConfiguration.style);
		// The float weight 1.0 is truncated to the int 1.
		preferenceStore.setDefault("overlayWeight", (int) OverlaysConfiguration.weight);
		preferenceStore.setDefault("overlayVisible", OverlaysConfiguration.visible);
		

		// These three basemap defaults map to the page's checkbox, combo and range-limited integer
		// editors.
		preferenceStore.setDefault("basemapVisible", BasemapConfiguration.visible);
		preferenceStore.setDefault("basemapType", BasemapConfiguration.type);
		preferenceStore.setDefault("basemapOpacity", BasemapConfiguration.opacity);
		
		preferenceStore.setDefault("labelsTitle", LabelConfiguration.title);
		// Key strings must be spelled exactly as on the page, since the editor looks up its
		// default under the identical key.
		preferenceStore.setDefault("labelsSubTile", LabelConfiguration.subTitle);
		preferenceStore.setDefault("labelsFootnote", LabelConfiguration.footNote);
		preferenceStore.setDefault("labelsShowMinMax", LabelConfiguration.showMinMax);
		preferenceStore.setDefault("labelsShowDate", LabelConfiguration.showDate);
		// Label font defaults to SansSerif at height 10, normal style, stored as a FontData
		// string.
		PreferenceConverter.setDefault(preferenceStore, "labelsFontName", new FontData(LabelConfiguration.fontName, 10, SWT.NORMAL));
		preferenceStore.setDefault("labelsTextFormat", LabelConfiguration.textformat);
		preferenceStore.setDefault("labelsTitleFontSize", LabelConfiguration.titleFontSize);
		preferenceStore.setDefault("labelsSubTitleFontSize", LabelConfiguration.subTitleFontSize);
		preferenceStore.setDefault("labelsFootNoteFontSize", LabelConfiguration.footnoteFontSize);


		// The default is the serialized built-in list. getDefaultServers reads the wms.server.url
		// system property at this moment, so the registered default reflects that property as it
		// stood during initialization.
		preferenceStore.setDefault(WMSServerPreferences.P_WMS_SERVERS, WMSServerPreferences.serializeServers(WMSServerPreferences.getDefaultServers()));
		
	}
}
