/*
 * Provides a tabbed dialog for adding or editing one meteorological symbol definition. It works on
 * its own copy of the symbol, and its three tabs fill widgets from that copy: general attributes
 * and WKT geometry, the style and pip settings, and a read-only JSON preview. Stroke and fill
 * colors are held as "#RRGGBB" strings that are updated through a color picker, not read from
 * widgets. commitUiToSymbol copies every widget value back into the copy, and it runs both when OK
 * is pressed and each time the JSON tab is selected, so the preview and getSymbol show the same
 * committed state.
 */
package org.lanvivio.capella.datascience.netcdf.ui.preferences;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyStyle;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolDefinition;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolSerializer;

public class MeteorologySymbolEditDialog extends TitleAreaDialog {

    /**
     * The dialog's own copy of the symbol; all widget edits are committed into it, and getSymbol
     * returns it.
     */
    private final MeteorologySymbolDefinition symbol;
    /**
     * Only chooses between the add and edit titles.
     */
    private final boolean isNew;

    // UI Widgets
    private Text nameText;
    private Combo categoryCombo;
    private Text featureTypeText;
    private Text standardText;
    private Combo geometryTypeCombo;
    private Combo queryTypeCombo;
    private Text defaultWktText;
    private Text descriptionText;

    // Style Widgets
    private Label strokeColorLabel;
    /**
     * Holds the chosen stroke color as text, because the swatch label cannot be read back; it is
     * written into the style on every commit, even if the user never picks a new color.
     */
    private String strokeColorHex;
    private Label fillColorLabel;
    private String fillColorHex;
    private Spinner strokeWidthSpinner;
    private Combo strokePatternCombo;
    private Spinner fillAlphaSpinner;
    private Text symbolGlyphText;

    // Pips Widgets
    private Combo pipStyleCombo;
    private Spinner pipSpacingSpinner;
    private Spinner pipSizeSpinner;

    // JSON Preview Widget
    private Text jsonPreviewText;

    /**
     * A null symbol becomes a new default definition, so the widget setup below always has an
     * object whose style it can read.
     */
    public MeteorologySymbolEditDialog(Shell parentShell, MeteorologySymbolDefinition symbol, boolean isNew) {
        super(parentShell);
        // Adds SWT.RESIZE to the default shell style so the multi-line fields and the JSON preview
        // can be enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        this.isNew = isNew;
        this.symbol = symbol != null ? symbol.clone() : new MeteorologySymbolDefinition();
        
        // Take the current colors from the symbol style
        strokeColorHex = this.symbol.getStyle().getStrokeColor();
        fillColorHex = this.symbol.getStyle().getFillColor();
    }

    /**
     * After OK this holds the committed widget values; after Cancel it still holds whatever the
     * last JSON preview committed.
     */
    public MeteorologySymbolDefinition getSymbol() {
        return symbol;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        setTitle(isNew ? "Add Weather Symbol" : "Edit Weather Symbol");
        setMessage("Configure meteorological symbol attributes, cartographic style, WKT geometry, and JSON definition.");

        TabFolder folder = new TabFolder(area, SWT.NONE);
        folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Tab 1: General / Attributes
        TabItem generalTab = new TabItem(folder, SWT.NONE);
        generalTab.setText("General & Geometry");
        generalTab.setControl(createGeneralTab(folder));

        // Tab 2: Style / Pips
        TabItem styleTab = new TabItem(folder, SWT.NONE);
        styleTab.setText("Style & Symbology");
        styleTab.setControl(createStyleTab(folder));

        // Tab 3: JSON Preview
        TabItem jsonTab = new TabItem(folder, SWT.NONE);
        jsonTab.setText("JSON & WKT Preview");
        jsonTab.setControl(createJsonTab(folder));

        // Sync JSON Preview when switching to Json Tab
        folder.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (folder.getSelectionIndex() == 2) {
                    updateJsonPreview();
                }
            }
        });

        return area;
    }

    private Control createGeneralTab(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout(2, false));
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Name
        new Label(comp, SWT.NONE).setText("Symbol Name:");
        nameText = new Text(comp, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null attribute is shown as an empty field, so committing it back stores "" instead of
        // null.
        nameText.setText(symbol.getName() != null ? symbol.getName() : "");

        // Category
        new Label(comp, SWT.NONE).setText("Category:");
        categoryCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        categoryCombo.setItems(new String[] {
            "FRONTS_AND_BOUNDARIES",
            "PRESSURE_AND_SOUNDINGS",
            "HAZARDS_AND_ROIS",
            "SURFACE_OBSERVATIONS",
            "UPPER_AIR"
        });
        categoryCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        categoryCombo.setText(symbol.getCategory() != null ? symbol.getCategory() : "FRONTS_AND_BOUNDARIES");

        // Feature Type
        new Label(comp, SWT.NONE).setText("Feature Type Code:");
        featureTypeText = new Text(comp, SWT.BORDER);
        featureTypeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        featureTypeText.setText(symbol.getFeatureType() != null ? symbol.getFeatureType() : "");

        // Standard
        new Label(comp, SWT.NONE).setText("Standard:");
        standardText = new Text(comp, SWT.BORDER);
        standardText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // New symbols with no standard get "WMO-485" as their initial text.
        standardText.setText(symbol.getStandard() != null ? symbol.getStandard() : "WMO-485");

        // Geometry Type
        new Label(comp, SWT.NONE).setText("Geometry Type:");
        geometryTypeCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        geometryTypeCombo.setItems(new String[] {"POINT", "LINESTRING", "POLYGON"});
        geometryTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The enum's name() is shown so that valueOf in commitUiToSymbol can parse the text back
        // into the same constant.
        geometryTypeCombo.setText(symbol.getGeometryType() != null ? symbol.getGeometryType().name() : "LINESTRING");

        // ncWMS Query Type
        new Label(comp, SWT.NONE).setText("ncWMS Query Type:");
        queryTypeCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        queryTypeCombo.setItems(new String[] {"GET_TRANSECT", "GET_VERTICAL_PROFILE", "GET_TIMESERIES", "OVERPASS_ROI"});
        queryTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        queryTypeCombo.setText(symbol.getDefaultQueryType() != null ? symbol.getDefaultQueryType().name() : "GET_TRANSECT");

        // Default WKT Geometry
        new Label(comp, SWT.NONE).setText("Default WKT Geometry:");
        defaultWktText = new Text(comp, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData wktData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Gives the WKT field a fixed height of 45 pixels, about three lines, while the
        // description below takes the extra vertical space.
        wktData.heightHint = 45;
        defaultWktText.setLayoutData(wktData);
        defaultWktText.setText(symbol.getDefaultWkt() != null ? symbol.getDefaultWkt() : "");

        // Description
        new Label(comp, SWT.NONE).setText("Description:");
        descriptionText = new Text(comp, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
        GridData descData = new GridData(SWT.FILL, SWT.FILL, true, true);
        descData.heightHint = 60;
        descriptionText.setLayoutData(descData);
        descriptionText.setText(symbol.getDescription() != null ? symbol.getDescription() : "");

        return comp;
    }

    private Control createStyleTab(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        // Three columns allow for label, swatch and button in the color rows; every later row
        // spans its control over the last two columns.
        comp.setLayout(new GridLayout(3, false));
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        MeteorologyStyle s = symbol.getStyle();

        // Stroke Color
        new Label(comp, SWT.NONE).setText("Stroke Color:");
        strokeColorLabel = new Label(comp, SWT.BORDER);
        // A fixed swatch size of 50 by 20 pixels keeps the label from shrinking to fit its short
        // text.
        GridData scData = new GridData(50, 20);
        strokeColorLabel.setLayoutData(scData);
        updateColorSwatch(strokeColorLabel, strokeColorHex);

        Button pickStrokeBtn = new Button(comp, SWT.PUSH);
        pickStrokeBtn.setText("Choose...");
        pickStrokeBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ColorDialog cd = new ColorDialog(getShell());
                RGB rgb = cd.open();
                if (rgb != null) {
                    // For example, RGB 255, 128, 0 is formatted as "#FF8000"; closing the picker
                    // without choosing returns null and leaves the previous color as it was.
                    strokeColorHex = String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
                    updateColorSwatch(strokeColorLabel, strokeColorHex);
                }
            }
        });

        // Fill Color
        new Label(comp, SWT.NONE).setText("Fill Color:");
        fillColorLabel = new Label(comp, SWT.BORDER);
        GridData fcData = new GridData(50, 20);
        fillColorLabel.setLayoutData(fcData);
        updateColorSwatch(fillColorLabel, fillColorHex);

        Button pickFillBtn = new Button(comp, SWT.PUSH);
        pickFillBtn.setText("Choose...");
        pickFillBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ColorDialog cd = new ColorDialog(getShell());
                RGB rgb = cd.open();
                if (rgb != null) {
                    fillColorHex = String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
                    updateColorSwatch(fillColorLabel, fillColorHex);
                }
            }
        });

        // Stroke Width
        new Label(comp, SWT.NONE).setText("Stroke Width (px):");
        strokeWidthSpinner = new Spinner(comp, SWT.BORDER);
        strokeWidthSpinner.setMinimum(1);
        strokeWidthSpinner.setMaximum(12);
        // SWT moves a value outside the range into it, so a stored width of 20 shows as 12, and 12
        // is what gets committed.
        strokeWidthSpinner.setSelection(s.getStrokeWidth());
        strokeWidthSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Stroke Pattern
        new Label(comp, SWT.NONE).setText("Stroke Pattern:");
        strokePatternCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        strokePatternCombo.setItems(new String[] {"SOLID", "DASHED", "DOTTED", "DASH_DOT"});
        strokePatternCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        strokePatternCombo.setText(s.getStrokePattern() != null ? s.getStrokePattern().name() : "SOLID");

        // Fill Alpha
        new Label(comp, SWT.NONE).setText("Fill Alpha (0-255):");
        fillAlphaSpinner = new Spinner(comp, SWT.BORDER);
        // 0 to 255 covers the full range of an 8-bit alpha value.
        fillAlphaSpinner.setMinimum(0);
        fillAlphaSpinner.setMaximum(255);
        fillAlphaSpinner.setSelection(s.getFillAlpha());
        fillAlphaSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Symbol Glyph
        new Label(comp, SWT.NONE).setText("Symbol Glyph:");
        symbolGlyphText = new Text(comp, SWT.BORDER);
        symbolGlyphText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        symbolGlyphText.setText(s.getSymbolGlyph() != null ? s.getSymbolGlyph() : "");

        // Pip Style
        new Label(comp, SWT.NONE).setText("Pip Style:");
        pipStyleCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
        pipStyleCombo.setItems(new String[] {
            "NONE",
            "TRIANGLE",
            "SEMICIRCLE",
            "ALTERNATING_SAME_SIDE",
            "ALTERNATING_OPPOSITE_SIDES",
            "CROSS_TICKS",
            "ARROW",
            "SCALLOP",
            "SAWTOOTH_RIDGE"
        });
        pipStyleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        pipStyleCombo.setText(s.getPipStyle() != null ? s.getPipStyle().name() : "NONE");

        // Pip Spacing
        new Label(comp, SWT.NONE).setText("Pip Spacing (px):");
        pipSpacingSpinner = new Spinner(comp, SWT.BORDER);
        // Spacing runs from 10 to 100 pixels; a stored value outside that range is shown, and
        // later saved, as the nearest bound.
        pipSpacingSpinner.setMinimum(10);
        pipSpacingSpinner.setMaximum(100);
        pipSpacingSpinner.setSelection(s.getPipSpacing());
        pipSpacingSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Pip Size
        new Label(comp, SWT.NONE).setText("Pip Size (px):");
        pipSizeSpinner = new Spinner(comp, SWT.BORDER);
        pipSizeSpinner.setMinimum(2);
        pipSizeSpinner.setMaximum(30);
        pipSizeSpinner.setSelection(s.getPipSize());
        pipSizeSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        return comp;
    }

    private Control createJsonTab(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout(1, false));
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label lbl = new Label(comp, SWT.NONE);
        lbl.setText("JSON Representation (dynamically generated):");

        jsonPreviewText = new Text(comp, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        jsonPreviewText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        jsonPreviewText.setEditable(false);

        return comp;
    }

    /**
     * Needs at least seven characters, and the first one is skipped: "#1E90FF" becomes 30, 144 and
     * 255. Shorter values such as "#FFF" are ignored, and non-hex digits throw an exception that
     * is caught, so in both cases the swatch keeps its previous look.
     */
    private void updateColorSwatch(Label label, String hex) {
        if (hex == null || hex.length() < 7) {
            return;
        }
        try {
            int r = Integer.parseInt(hex.substring(1, 3), 16);
            int g = Integer.parseInt(hex.substring(3, 5), 16);
            int b = Integer.parseInt(hex.substring(5, 7), 16);
            Color col = new Color(label.getDisplay(), r, g, b);
            label.setBackground(col);
            label.setText("  " + hex);
        } catch (Exception e) {
            // silent fallback
        }
    }

    /**
     * Commits the widgets first so the JSON reflects the current edits, which also changes the
     * dialog's copy of the symbol even if the dialog is later cancelled. Any serializer error is
     * shown in the preview box.
     */
    private void updateJsonPreview() {
        commitUiToSymbol();
        try {
            String json = MeteorologySymbolSerializer.serialize(symbol);
            if (jsonPreviewText != null && !jsonPreviewText.isDisposed()) {
                jsonPreviewText.setText(json);
            }
        } catch (Exception e) {
            if (jsonPreviewText != null && !jsonPreviewText.isDisposed()) {
                jsonPreviewText.setText("Error generating JSON: " + e.getMessage());
            }
        }
    }

    /**
     * Each null check lets this run before the tabs have built their widgets. Text fields are
     * trimmed, except for the glyph, which keeps any whitespace.
     */
    private void commitUiToSymbol() {
        if (nameText != null) symbol.setName(nameText.getText().trim());
        if (categoryCombo != null) symbol.setCategory(categoryCombo.getText());
        if (featureTypeText != null) symbol.setFeatureType(featureTypeText.getText().trim());
        if (standardText != null) symbol.setStandard(standardText.getText().trim());
        if (geometryTypeCombo != null) {
            try {
                // If the text does not name a constant, valueOf throws and the catch keeps the
                // symbol's previous geometry type.
                symbol.setGeometryType(WMSGeometryQuery.GeometryType.valueOf(geometryTypeCombo.getText()));
            } catch (Exception e) {}
        }
        if (queryTypeCombo != null) {
            try {
                symbol.setDefaultQueryType(WMSGeometryQuery.WMSQueryType.valueOf(queryTypeCombo.getText()));
            } catch (Exception e) {}
        }
        if (defaultWktText != null) symbol.setDefaultWkt(defaultWktText.getText().trim());
        if (descriptionText != null) symbol.setDescription(descriptionText.getText().trim());

        MeteorologyStyle s = symbol.getStyle();
        // Colors come from the fields, not from widgets, so they are always written back, even
        // before the style tab exists.
        s.setStrokeColor(strokeColorHex);
        s.setFillColor(fillColorHex);
        if (strokeWidthSpinner != null) s.setStrokeWidth(strokeWidthSpinner.getSelection());
        if (strokePatternCombo != null) {
            try {
                s.setStrokePattern(MeteorologyStyle.StrokePattern.valueOf(strokePatternCombo.getText()));
            } catch (Exception e) {}
        }
        if (fillAlphaSpinner != null) s.setFillAlpha(fillAlphaSpinner.getSelection());
        if (symbolGlyphText != null) s.setSymbolGlyph(symbolGlyphText.getText());
        if (pipStyleCombo != null) {
            try {
                s.setPipStyle(MeteorologyStyle.PipStyle.valueOf(pipStyleCombo.getText()));
            } catch (Exception e) {}
        }
        if (pipSpacingSpinner != null) s.setPipSpacing(pipSpacingSpinner.getSelection());
        if (pipSizeSpinner != null) s.setPipSize(pipSizeSpinner.getSelection());
    }

    /**
     * The widgets are read before super.okPressed closes the dialog and disposes them.
     */
    @Override
    protected void okPressed() {
        commitUiToSymbol();
        super.okPressed();
    }
}
