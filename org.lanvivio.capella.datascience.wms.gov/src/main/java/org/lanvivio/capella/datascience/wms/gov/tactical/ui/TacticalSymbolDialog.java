/*
 * A JFace dialog where the user picks a symbology standard and a preset symbol from a catalog,
 * then edits the identity, WKT geometry, WMS target and styling fields; on OK it builds the
 * WMSGeometryQuery that getQuery returns. Choosing a standard reloads the preset list from the
 * matching catalog, and choosing a preset overwrites most fields through applySelectedTemplate,
 * including a WKT sketch centred on the initial bounding box. selectedRgb is shared by the colour
 * button, the affiliation combo, template loading and okPressed. Several combos are read purely by
 * index, so their item order is part of the contract between createDialogArea,
 * applySelectedTemplate and okPressed.
 */
package org.lanvivio.capella.datascience.wms.gov.tactical.ui;

import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.wms.gov.tactical.AAP6SymbolCatalog;
import org.lanvivio.capella.datascience.wms.gov.tactical.MILSTD2525SymbolCatalog;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;

public class TacticalSymbolDialog extends Dialog {

	/**
	 * The initial fields hold the constructor inputs with nulls replaced by defaults; only
	 * initialBbox may stay null, and applySelectedTemplate handles that case.
	 */
	private TacticalSymbolTemplate.Standard initialStandard;
	private String initialWmsUrl;
	private String initialLayerName;
	private String initialCrs;
	/**
	 * Entries 0 and 2 are averaged as the centre longitude and entries 1 and 3 as the centre
	 * latitude; with fewer than four entries, a fixed fallback centre is used instead.
	 */
	private double[] initialBbox;

	private Combo standardCombo;
	private Combo templateCombo;
	private Text nameText;
	private Text designationText;
	private Text sidcText;
	private Combo affiliationCombo;
	private Combo queryTypeCombo;
	private Text wktText;
	private Text layerText;
	private Text serverUrlText;
	private Button colorButton;
	private Spinner strokeWidthSpinner;
	private Spinner fillAlphaSpinner;
	private Label previewLabel;

	/**
	 * Written by the colour dialog, the affiliation combo and the template colour hex, and read by
	 * updateColorButton and okPressed; it starts as the same blue shown on the colour button's
	 * initial label.
	 */
	private RGB selectedRgb;
	private WMSGeometryQuery resultQuery;
	/**
	 * Parallel to templateCombo's items, index for index, and replaced on every
	 * refreshTemplateCombo, so a combo selection index maps directly into this list.
	 */
	private List<TacticalSymbolTemplate> activeTemplateList;

	public TacticalSymbolDialog(Shell parentShell, TacticalSymbolTemplate.Standard std, String wmsUrl, String layerName,
			String crs, double[] bbox) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		// A null standard falls back to AAP-6 and a null CRS to EPSG:4326; a null URL or layer
		// becomes an empty string so the later setText calls receive non-null text.
		this.initialStandard = std != null ? std : TacticalSymbolTemplate.Standard.AAP_6;
		this.initialWmsUrl = wmsUrl != null ? wmsUrl : "";
		this.initialLayerName = layerName != null ? layerName : "";
		this.initialCrs = crs != null ? crs : "EPSG:4326";
		this.initialBbox = bbox;
		this.selectedRgb = new RGB(0, 119, 204);
	}

	/**
	 * Null unless okPressed has run, so a cancelled dialog yields null.
	 */
	public WMSGeometryQuery getQuery() {
		return resultQuery;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(960, 720);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Military Tactical Symbology & Spatial ncWMS Query");
		newShell.setMinimumSize(850, 640);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));

		// Symbol Palette Group
		Group catalogGroup = new Group(area, SWT.NONE);
		catalogGroup.setText("Symbology Standard & Template");
		catalogGroup.setLayout(new GridLayout(2, false));
		catalogGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(catalogGroup, SWT.NONE).setText("Standard:");
		standardCombo = new Combo(catalogGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Index 1 is read as MIL-STD-2525 and any other index as AAP-6, both in
		// refreshTemplateCombo and in okPressed, so this item order must not change on its own.
		standardCombo.setItems(new String[] { TacticalSymbolTemplate.Standard.AAP_6.getCode() + " (NATO Military Symbology)",
				TacticalSymbolTemplate.Standard.MIL_STD_2525.getCode() + " (US DoD Joint Symbology)" });
		standardCombo.select(initialStandard == TacticalSymbolTemplate.Standard.MIL_STD_2525 ? 1 : 0);
		standardCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(catalogGroup, SWT.NONE).setText("Preset Symbol:");
		templateCombo = new Combo(catalogGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		templateCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Mil-Spec Attributes Group
		Group idGroup = new Group(area, SWT.NONE);
		idGroup.setText("Tactical Identity & Designation");
		idGroup.setLayout(new GridLayout(4, false));
		idGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(idGroup, SWT.NONE).setText("Name:");
		nameText = new Text(idGroup, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(idGroup, SWT.NONE).setText("Designation / Callsign:");
		designationText = new Text(idGroup, SWT.BORDER);
		designationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(idGroup, SWT.NONE).setText("SIDC Code:");
		sidcText = new Text(idGroup, SWT.BORDER);
		sidcText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(idGroup, SWT.NONE).setText("Standard Identity:");
		affiliationCombo = new Combo(idGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Indices 0 to 3 are mapped to colours by the listener below, set from the template in
		// applySelectedTemplate, and turned into affiliation strings in okPressed.
		affiliationCombo.setItems(new String[] { "FRIENDLY (Blue)", "HOSTILE (Red)", "NEUTRAL (Green)", "UNKNOWN (Yellow)" });
		affiliationCombo.select(0);
		affiliationCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Geometry & Coordinates Group
		Group geomGroup = new Group(area, SWT.NONE);
		geomGroup.setText("Spatial Geometry & Coordinates (WKT / Points)");
		geomGroup.setLayout(new GridLayout(2, false));
		geomGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(geomGroup, SWT.NONE).setText("Geometry / WKT:");
		wktText = new Text(geomGroup, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData wktGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		wktGd.heightHint = 75;
		wktGd.minimumWidth = 750;
		wktText.setLayoutData(wktGd);
		wktText.setFont(JFaceResources.getTextFont());

		// WMS Configuration Group
		Group wmsGroup = new Group(area, SWT.NONE);
		wmsGroup.setText("Unidata ncWMS Extended Query");
		wmsGroup.setLayout(new GridLayout(4, false));
		wmsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(wmsGroup, SWT.NONE).setText("Query Operation:");
		queryTypeCombo = new Combo(wmsGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The position of each operation is mapped to a WMSQueryType in both applySelectedTemplate
		// and okPressed; reordering these items requires changing both mappings.
		queryTypeCombo.setItems(new String[] { "GetTimeseries (Point Temporal Profile)",
				"GetVerticalProfile (Depth / Altitude Sounding)", "GetTransect (Linestring Profile)",
				"GetFeatureInfo (Spatial Point Probe)", "OverpassROI (Area / Region of Interest)" });
		queryTypeCombo.select(0);
		queryTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(wmsGroup, SWT.NONE).setText("Target Layer:");
		layerText = new Text(wmsGroup, SWT.BORDER);
		layerText.setText(initialLayerName);
		layerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(wmsGroup, SWT.NONE).setText("WMS Server URL:");
		serverUrlText = new Text(wmsGroup, SWT.BORDER);
		serverUrlText.setText(initialWmsUrl);
		GridData urlGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Spanning three columns lets the URL field fill the rest of the four-column row after its
		// label.
		urlGd.horizontalSpan = 3;
		serverUrlText.setLayoutData(urlGd);

		// Styling Group
		Group styleGroup = new Group(area, SWT.NONE);
		styleGroup.setText("Map Overlay Styling");
		// Six columns place the three label and control pairs on a single row.
		styleGroup.setLayout(new GridLayout(6, false));
		styleGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(styleGroup, SWT.NONE).setText("Color:");
		colorButton = new Button(styleGroup, SWT.PUSH);
		colorButton.setText("   #0077CC   ");
		colorButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(styleGroup, SWT.NONE).setText("Stroke Width:");
		strokeWidthSpinner = new Spinner(styleGroup, SWT.BORDER);
		strokeWidthSpinner.setMinimum(1);
		strokeWidthSpinner.setMaximum(10);
		strokeWidthSpinner.setSelection(2);

		new Label(styleGroup, SWT.NONE).setText("Fill Alpha:");
		fillAlphaSpinner = new Spinner(styleGroup, SWT.BORDER);
		fillAlphaSpinner.setMinimum(0);
		fillAlphaSpinner.setMaximum(255);
		fillAlphaSpinner.setSelection(64);

		previewLabel = new Label(area, SWT.NONE);
		previewLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Dynamic Listeners & Initializations
		refreshTemplateCombo();

		standardCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refreshTemplateCombo();
			}
		});

		templateCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applySelectedTemplate();
			}
		});

		colorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// open returns null when the user cancels, and in that case the colour is left
				// unchanged.
				ColorDialog cd = new ColorDialog(getShell());
				cd.setRGB(selectedRgb);
				RGB newRgb = cd.open();
				if (newRgb != null) {
					selectedRgb = newRgb;
					updateColorButton();
				}
			}
		});

		affiliationCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Picking an affiliation replaces any custom colour with a fixed colour for that
				// affiliation; with no selection (index -1), the colour stays as it was, but the
				// button label is still refreshed.
				int idx = affiliationCombo.getSelectionIndex();
				if (idx == 0) {
					selectedRgb = new RGB(0, 119, 204); // Friendly Blue
				} else if (idx == 1) {
					selectedRgb = new RGB(238, 34, 34); // Hostile Red
				} else if (idx == 2) {
					selectedRgb = new RGB(34, 170, 34); // Neutral Green
				} else if (idx == 3) {
					selectedRgb = new RGB(221, 187, 0); // Unknown Yellow
				}
				updateColorButton();
			}
		});

		if (templateCombo.getItemCount() > 0) {
			templateCombo.select(0);
			applySelectedTemplate();
		}

		return area;
	}

	private void refreshTemplateCombo() {
		// Only index 1 selects MIL-STD-2525; 0 and -1 both fall back to AAP-6.
		int selStdIdx = standardCombo.getSelectionIndex();
		TacticalSymbolTemplate.Standard std = selStdIdx == 1 ? TacticalSymbolTemplate.Standard.MIL_STD_2525
				: TacticalSymbolTemplate.Standard.AAP_6;

		activeTemplateList = std == TacticalSymbolTemplate.Standard.MIL_STD_2525
				? MILSTD2525SymbolCatalog.getAllTemplates()
				: AAP6SymbolCatalog.getAllTemplates();

		String[] items = new String[activeTemplateList.size()];
		for (int i = 0; i < activeTemplateList.size(); i++) {
			TacticalSymbolTemplate t = activeTemplateList.get(i);
			// Each item reads like "[domain label] name (sidc)", and its position equals the
			// template's index in activeTemplateList.
			items[i] = String.format("[%s] %s (%s)", t.getDomain().getLabel(), t.getName(), t.getSidc());
		}
		templateCombo.setItems(items);
		// An empty catalog leaves the combo empty and all fields as they were.
		if (items.length > 0) {
			templateCombo.select(0);
			applySelectedTemplate();
		}
	}

	private void applySelectedTemplate() {
		int idx = templateCombo.getSelectionIndex();
		// Guards against -1 (no selection) and against a list that is shorter than the combo.
		if (idx < 0 || idx >= activeTemplateList.size()) {
			return;
		}
		TacticalSymbolTemplate t = activeTemplateList.get(idx);

		// Map template values to input fields
		nameText.setText(t.getName());
		// The designation is always reset to this fixed placeholder, overwriting whatever the user
		// typed.
		designationText.setText("1st Platoon / Element");
		sidcText.setText(t.getSidc());

		// Any affiliation other than the three named ones maps to UNKNOWN at index 3. Because a
		// programmatic select does not fire SWT selection listeners, the affiliation colour
		// listener does not run here.
		if (t.getAffiliation() == TacticalSymbolTemplate.Affiliation.FRIENDLY) {
			affiliationCombo.select(0);
		} else if (t.getAffiliation() == TacticalSymbolTemplate.Affiliation.HOSTILE) {
			affiliationCombo.select(1);
		} else if (t.getAffiliation() == TacticalSymbolTemplate.Affiliation.NEUTRAL) {
			affiliationCombo.select(2);
		} else {
			affiliationCombo.select(3);
		}

		// Default Query Selection based on the template
		if (t.getDefaultQueryType() == WMSGeometryQuery.WMSQueryType.GET_TIMESERIES) {
			queryTypeCombo.select(0);
		} else if (t.getDefaultQueryType() == WMSGeometryQuery.WMSQueryType.GET_VERTICAL_PROFILE) {
			queryTypeCombo.select(1);
		} else if (t.getDefaultQueryType() == WMSGeometryQuery.WMSQueryType.GET_TRANSECT) {
			queryTypeCombo.select(2);
		} else if (t.getDefaultQueryType() == WMSGeometryQuery.WMSQueryType.GET_FEATURE_INFO) {
			queryTypeCombo.select(3);
		} else if (t.getDefaultQueryType() == WMSGeometryQuery.WMSQueryType.OVERPASS_ROI) {
			queryTypeCombo.select(4);
		}

		// SWT Spinner clamps out-of-range values, so a template stroke width above 10 shows as 10,
		// and a fill alpha outside 0 to 255 is clamped to that range.
		strokeWidthSpinner.setSelection(t.getStrokeWidth());
		fillAlphaSpinner.setSelection(t.getFillAlpha());

		// Only the "#RRGGBB" form is parsed, e.g. "#EE2222" gives 238, 34, 34. Any other form, bad
		// hex digits, or a null hex (whose exception is caught) leaves selectedRgb as it was
		// before this template.
		try {
			String hex = t.getDefaultColorHex();
			if (hex.startsWith("#") && hex.length() == 7) {
				int r = Integer.parseInt(hex.substring(1, 3), 16);
				int g = Integer.parseInt(hex.substring(3, 5), 16);
				int b = Integer.parseInt(hex.substring(5, 7), 16);
				selectedRgb = new RGB(r, g, b);
			}
		} catch (Exception ignored) {
		}
		updateColorButton();

		// Adjust WKT geometry template based on geometry type
		double centerLon = initialBbox != null && initialBbox.length >= 4 ? (initialBbox[0] + initialBbox[2]) / 2.0
				: -71.0;
		double centerLat = initialBbox != null && initialBbox.length >= 4 ? (initialBbox[1] + initialBbox[3]) / 2.0
				: 42.0;

		if (t.getGeometryType() == WMSGeometryQuery.GeometryType.POINT) {
			// Locale.US forces a '.' decimal separator, so the WKT stays parseable whatever the
			// default locale is.
			wktText.setText(String.format(Locale.US, "POINT(%.6f %.6f)", centerLon, centerLat));
		} else if (t.getGeometryType() == WMSGeometryQuery.GeometryType.LINESTRING) {
			// The line runs 0.5 degrees either side of the centre along the diagonal, e.g. a
			// centre of (0, 45) gives LINESTRING(-0.5 44.5, 0.5 45.5).
			wktText.setText(String.format(Locale.US, "LINESTRING(%.6f %.6f, %.6f %.6f)",
					centerLon - 0.5, centerLat - 0.5, centerLon + 0.5, centerLat + 0.5));
		} else {
			// Any other geometry type, including null, gets a one-degree square around the centre.
			// Its first vertex is repeated at the end to close the ring, as WKT polygons require.
			wktText.setText(String.format(Locale.US, "POLYGON((%.6f %.6f, %.6f %.6f, %.6f %.6f, %.6f %.6f, %.6f %.6f))",
					centerLon - 0.5, centerLat - 0.5,
					centerLon + 0.5, centerLat - 0.5,
					centerLon + 0.5, centerLat + 0.5,
					centerLon - 0.5, centerLat + 0.5,
					centerLon - 0.5, centerLat - 0.5));
		}
		previewLabel.setText("Template: " + t.getDescription());
	}

	private void updateColorButton() {
		// Two upper-case hex digits per channel, e.g. (0, 119, 204) gives #0077CC, so the label
		// matches the format parsed in applySelectedTemplate.
		String hex = String.format("#%02X%02X%02X", selectedRgb.red, selectedRgb.green, selectedRgb.blue);
		colorButton.setText("   " + hex + "   ");
	}

	@Override
	protected void okPressed() {
		String name = nameText.getText().trim();
		if (name.isEmpty()) {
			name = "Tactical_Symbol";
		}

		// Parse WKT string into query object
		String rawWkt = wktText.getText().trim();
		// If fromWkt yields null, a fresh default query is used; the geometry the user typed is
		// then lost, but every setting below is still applied.
		WMSGeometryQuery q = WMSGeometryQuery.fromWkt(rawWkt);
		if (q == null) {
			// Fallback default query if the WKT could not be parsed
			q = new WMSGeometryQuery();
		}

		// Apply dynamic settings and mil-spec parameters
		q.setName(name);
		q.setSidc(sidcText.getText().trim());
		q.setDesignation(designationText.getText().trim());
		q.setStandard(standardCombo.getSelectionIndex() == 1 ? TacticalSymbolTemplate.Standard.MIL_STD_2525.getCode()
				: TacticalSymbolTemplate.Standard.AAP_6.getCode());

		int affIdx = affiliationCombo.getSelectionIndex();
		// The affiliation string comes from the combo index, not from the template; no selection
		// (-1) becomes FRIENDLY.
		q.setAffiliation(affIdx == 1 ? "HOSTILE" : (affIdx == 2 ? "NEUTRAL" : (affIdx == 3 ? "UNKNOWN" : "FRIENDLY")));

		int queryIdx = queryTypeCombo.getSelectionIndex();
		// With no selection, setQueryType is not called, so the query keeps whatever type it
		// already had.
		if (queryIdx == 0) {
			q.setQueryType(WMSGeometryQuery.WMSQueryType.GET_TIMESERIES);
		} else if (queryIdx == 1) {
			q.setQueryType(WMSGeometryQuery.WMSQueryType.GET_VERTICAL_PROFILE);
		} else if (queryIdx == 2) {
			q.setQueryType(WMSGeometryQuery.WMSQueryType.GET_TRANSECT);
		} else if (queryIdx == 3) {
			q.setQueryType(WMSGeometryQuery.WMSQueryType.GET_FEATURE_INFO);
		} else if (queryIdx == 4) {
			q.setQueryType(WMSGeometryQuery.WMSQueryType.OVERPASS_ROI);
		}

		q.setLayerName(layerText.getText().trim());
		q.setServerUrl(serverUrlText.getText().trim());
		// The CRS is not editable in the dialog and is always the value given to the constructor.
		q.setCrs(initialCrs);
		q.setRgb(selectedRgb.red, selectedRgb.green, selectedRgb.blue);
		q.setStrokeWidth(strokeWidthSpinner.getSelection());
		q.setFillAlpha(fillAlphaSpinner.getSelection());

		// Battle dimension and icon glyph come only from the selected template and stay unset when
		// none is selected. name() gives the enum constant name, not the label shown in the combo.
		int selTpl = templateCombo.getSelectionIndex();
		if (selTpl >= 0 && selTpl < activeTemplateList.size()) {
			TacticalSymbolTemplate tpl = activeTemplateList.get(selTpl);
			q.setBattleDimension(tpl.getDomain().name());
			q.setIconGlyph(tpl.getIconGlyph());
		}

		// resultQuery is assigned before super.okPressed closes the dialog, so getQuery already
		// returns it once open() has returned.
		resultQuery = q;
		super.okPressed();
	}
}
