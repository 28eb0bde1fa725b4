/*
 * Builds the preferences page that edits plot settings stored in the plug-in's instance-scoped
 * preference node. The constructor binds the page to that node and picks the GRID layout. The
 * framework then calls createFieldEditors, which runs the section builders in a fixed order, so
 * the editors appear with the basemap section first and the range section last. Each editor is
 * tied to a key string whose default PreferenceInitializer writes into the same node, so renaming
 * a key here needs the same change there. The editors load their values from the store when the
 * page opens and write them back when the user presses OK or Apply.
 */
package org.lanvivio.capella.datascience.netcdf.ui.preferences;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FontFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * This class represents a preference page that is contributed to the
 * Preferences dialog. By subclassing <samp>FieldEditorPreferencePage</samp>,
 * we can use the field support built into JFace that allows us to create a page
 * that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the
 * instance-scoped preference store of the plug-in.
 */
public class NetcdfPlotPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * GRID style puts each editor's label and controls in aligned columns of one shared composite.
	 */
	public NetcdfPlotPreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		// The node name must match the one PreferenceInitializer uses, or this page would read and
		// write values that have no registered defaults.
		ScopedPreferenceStore preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
				"org.lanvivio.capella.datascience.netcdf.ui");
		setPreferenceStore(preferenceStore);
		setDescription("Netcdf plot preference page");
	}

	/**
	 * Every section builder must run from createFieldEditors, because getFieldEditorParent only
	 * returns a usable composite while the page is building its contents.
	 */
	private void createLayoutSection() {

		addField(new ColorFieldEditor("layoutBackgroundColor",
				"Layout Background Color", getFieldEditorParent()));

		addField(new BooleanFieldEditor("layoutIncludeAxesInfo",
				"Include Axis Info", getFieldEditorParent()));
		addField(new BooleanFieldEditor("layoutIncludeTitle", "Include Title",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("layoutIncludeScaleColorBar", "Include Scale Colorbar",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("layoutIncludeStrokeInfo", "Stroke",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("layoutIncludeFootnotes",
				"Include Footnote", getFieldEditorParent()));
		addField(new BooleanFieldEditor("layoutIncludeStandardMargin",
				"Include Standard Margin", getFieldEditorParent()));
		// IntegerFieldEditor reads and writes an int, which is why the initializer casts the float
		// border weight 150 to the int 150 for this key.
		addField(new IntegerFieldEditor("layoutBorderWeight", "Border Weight",
				getFieldEditorParent()));
	}

	private void createOverlaysSection() {
		addField(new ColorFieldEditor("overlayColor", "Overlay Color",
				getFieldEditorParent()));
		addField(new StringFieldEditor("shapesMapId", "Shape Kind",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("overlayStyle", "Style",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("overlayWeight", "Weight",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("overlayVisible", "Overlay Worlmap Visible",
				getFieldEditorParent()));
	}

	private void createGridSection() {
		// ComboFieldEditor takes pairs of shown label and stored value; both are the same here, so
		// choosing "DASH" stores the string "DASH", and the initializer's default "SOLID" matches
		// the first pair.
		String[][] szStrokeStyle = new String[][] { { "SOLID", "SOLID" }, { "DOT", "DOT" }, { "DASH", "DASH" },
				{ "DASHDOT", "DASHDOT" }, { "DASHDOTDOT", "DASHDOTDOT" } };

		// FontFieldEditor saves the chosen font as a FontData string, matching the FontData
		// default that PreferenceConverter registers for this key.
		addField(new FontFieldEditor("gridLabelFont", "Font", getFieldEditorParent()));
		addField(new BooleanFieldEditor("gridSizeVisible", "Grid Visible",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("gridSpacingEW", "Spacing EW",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("gridSpacingNS", "Spacing NS",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("gridOffsetParrallelToEquator",
				"Offset Parallel To Equater", getFieldEditorParent()));
		addField(new ColorFieldEditor("gridStrokeColor", "Stroke Color",
				getFieldEditorParent()));
		addField(new ComboFieldEditor("gridStrokeStyle", "Stroke Style", szStrokeStyle,
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("gridStrokeWeight", "Stroke Weight",
				getFieldEditorParent()));
	}

	private void createRangeSection() {
		addField(new BooleanFieldEditor("rangeBarVisible", "Range Bar Visible",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("rangeFitToData", "Fit To Data",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("rangeAlwaysFit", "Always Fit",
				getFieldEditorParent()));
	}

	private void createTicksSection() {
		addField(new IntegerFieldEditor("ticksCaptionFontSize", "Caption Font Size",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("ticksCaptionLocation", "Caption Location",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("ticksCaptionMode", "Caption Mode",
				getFieldEditorParent()));
		addField(new StringFieldEditor("customScaleCaption", "Custom Caption",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("tickFontSize", "Font Size",
				getFieldEditorParent()));
		addField(new StringFieldEditor("ticksLabelFormat", "", getFieldEditorParent()));
		addField(new IntegerFieldEditor("ticksMajorDivisions", "Major Divisions",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("ticksMinorDivisions", "Minor Divisions",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("majorTickLength", "Major Tick Length",
				getFieldEditorParent()));
	}

	private void createUnitSection() {
		// These four keys take whole numbers; the initializer supplies int defaults for them, for
		// example 1 for the multiplier and the exponent.
		addField(new IntegerFieldEditor("unitMode", "Mode", getFieldEditorParent()));
		addField(new IntegerFieldEditor("unitExponent", "Exponentize To 10^x",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("unitMult", "Multiplication 1x",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("unitOfScale", "Scaling",
				getFieldEditorParent()));
	}

	private void createProjectionsSection() {
		addField(new IntegerFieldEditor("projectionCentrerLatNorth",
				"Center Latitude NORTH", getFieldEditorParent()));
		addField(new IntegerFieldEditor("projectionCenterLonEast",
				"Center Longitude EAST", getFieldEditorParent()));
		addField(new StringFieldEditor("projectionCrs", "Projection CRS",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("projectionStdParallelNorth",
				"STD Parallel To Equator", getFieldEditorParent()));
	}

	private void createColorbarSection() {
		addField(new IntegerFieldEditor("colorbarBorderweight", "Border Weight",
				getFieldEditorParent()));
		addField(new ColorFieldEditor("colorbarFillColor", "Fill Color",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("colorbarGap", "Gap", getFieldEditorParent()));
		addField(new IntegerFieldEditor("colorBarLength", "Length",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("colorbarLocation", "Relative Location",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("colorbarOutliersStatus", "Outliners On",
				getFieldEditorParent()));
		addField(new StringFieldEditor("colorBarPaletteId", "Palette ID",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("reverseColorBar", "Reverse",
				getFieldEditorParent()));
		// This key belongs to the colour bar section and stores an int, separate from the
		// "shapesMapId" string edited in the overlays section.
		addField(new IntegerFieldEditor("shapeKind", "Shape Kind",
				getFieldEditorParent()));
	}

	private void createLabelsSection() {
		addField(new FontFieldEditor("labelsFontName", "Label Font",
				getFieldEditorParent()));
		addField(new StringFieldEditor("labelsTitle", "Title", getFieldEditorParent()));
		addField(new IntegerFieldEditor("labelsTitleFontSize", "Title Font Size", getFieldEditorParent()));
		addField(new StringFieldEditor("labelsSubTile", "Sub Title",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("labelsSubTitleFontSize", "Sub Title Font Size", getFieldEditorParent()));
		addField(new StringFieldEditor("labelsFootnote", "Foot Note",
				getFieldEditorParent()));
		addField(new IntegerFieldEditor("labelsFootNoteFontSize", "Footnote Font Size", getFieldEditorParent()));
		addField(new BooleanFieldEditor("labelsShowMinMax", "Show Min/Max",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("labelsShowDate", "Show Date",
				getFieldEditorParent()));
		addField(new StringFieldEditor("labelsTextFormat", "Text Format",
				getFieldEditorParent()));
	}

	private void createBasemapSection() {
		// Each pair is a shown label followed by the stored value, so picking "Vector Land &
		// Ocean" stores VECTOR_LAND_OCEAN; the default RASTER_SHADED_RELIEF matches the first
		// entry.
		String[][] basemapTypes = new String[][] { { "Raster Shaded Relief", "RASTER_SHADED_RELIEF" },
				{ "Vector Land & Ocean", "VECTOR_LAND_OCEAN" }, { "Vector Coastlines Only", "VECTOR_COASTLINES" },
				{ "None", "NONE" } };
		addField(new BooleanFieldEditor("basemapVisible", "Basemap Visible",
				getFieldEditorParent()));
		addField(new ComboFieldEditor("basemapType", "Basemap Style", basemapTypes,
				getFieldEditorParent()));
		IntegerFieldEditor opacityEditor = new IntegerFieldEditor("basemapOpacity",
				"Basemap Opacity (%)", getFieldEditorParent());
		// With this range set, a value such as 120 or -5 shows an error and marks the page invalid
		// until a number from 0 to 100 is entered; the default of 85 lies inside it.
		opacityEditor.setValidRange(0, 100);
		addField(opacityEditor);
	}

	/**
	 * The order of these calls is the order of the editors on screen. All sections add to the same
	 * parent composite, so nothing separates them visually except their order.
	 */
	@Override
	public void createFieldEditors() {
		createBasemapSection();
		createLayoutSection();
		createGridSection();
		createOverlaysSection();
		createLabelsSection();
		createColorbarSection();
		createProjectionsSection();
		createUnitSection();
		createTicksSection();
		createRangeSection();
	}

	/**
	 * Nothing needs doing here because the constructor has already attached the preference store.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

}
