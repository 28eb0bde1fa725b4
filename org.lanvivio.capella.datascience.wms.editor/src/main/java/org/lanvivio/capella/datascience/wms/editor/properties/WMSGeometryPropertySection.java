/*
 * Edits one GeometryQueryItem, taken from the current selection, through a scrolled two-column
 * form in a tabbed property sheet. createControls builds the widgets once. setInput records the
 * selected item and the WMSEditor part, and refresh copies the item's values into the widgets.
 * User edits reach commitChanges, which writes every widget back to the item and then asks the
 * editor to sync from it. The isUpdatingControls flag stays true while refresh fills the widgets,
 * so those programmatic updates do not echo back into a commit. Background color, label text and
 * the show-label flag are kept as key=value pairs in the item's custom params string.
 */
package org.lanvivio.capella.datascience.wms.editor.properties;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.wms.editor.WMSEditor;

/**
 * Property section for the WMS overlay geometries.
 * Built using TabbedPropertySheetWidgetFactory with a 2-column grouping,
 * SWT Canvas color previews with color dialogs, styling spinners and label options.
 */
public class WMSGeometryPropertySection extends AbstractPropertySection {

	/**
	 * The item being edited. It is null when the selection's first element is not a
	 * GeometryQueryItem, and then refresh and commitChanges both return without doing anything.
	 */
	private GeometryQueryItem geometryItem;
	/**
	 * Set only when the part is a WMSEditor, and otherwise left at its previous value. When it is
	 * null, commits change only the item.
	 */
	private WMSEditor editor;
	/**
	 * True only while refresh is setting widget values. The listeners check it to skip commits
	 * caused by refresh itself.
	 */
	private boolean isUpdatingControls = false;

	// Identification & Target UI
	private Text nameText;
	/**
	 * The Geometry Type and Query Type combos are read-only and have fixed item lists. refresh may
	 * still call setText on them with a model value that is not in the list.
	 */
	private Combo geometryTypeCombo;
	private Combo queryTypeCombo;
	private Text crsText;
	private Text layerNameText;

	// Spatial UI
	private Text wktText;
	private Text coordsText;

	// Style Colors UI
	private Canvas fgColorCanvas;
	private Label fgColorLabel;
	private Button fgColorButton;
	/**
	 * The stroke color shown by the swatch and its label and written as the item's color. (255,
	 * 87, 34) is the same value as the initial label text "#FF5722".
	 */
	private org.eclipse.swt.graphics.RGB currentFgRgb = new org.eclipse.swt.graphics.RGB(255, 87, 34); // Orange default

	private Canvas bgColorCanvas;
	private Label bgColorLabel;
	private Button bgColorButton;
	/**
	 * The fill color, stored under BG_COLOR in custom params. refresh makes it equal to the stroke
	 * color when that key is absent or unparsable.
	 */
	private org.eclipse.swt.graphics.RGB currentBgRgb = new org.eclipse.swt.graphics.RGB(255, 87, 34);

	/**
	 * Stroke width is limited to 1..20 and fill alpha to 0..255 by the spinner bounds set in
	 * createControls.
	 */
	private org.eclipse.swt.widgets.Spinner strokeWidthSpinner;
	private org.eclipse.swt.widgets.Spinner fillAlphaSpinner;
	private Button visibleCheck;

	// Label & Display UI
	private Text labelText;
	private Button showLabelCheck;

	/**
	 * Builds the whole form once, nested as ScrolledComposite, then main (two equal columns), then
	 * one group per topic. The widget fields assigned here must all exist before hookListeners
	 * runs, because commitChanges reads every one of them.
	 */
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The super call stores the page; getWidgetFactory on the next line depends on it.
		super.createControls(parent, aTabbedPropertySheetPage);
		TabbedPropertySheetWidgetFactory factory = getWidgetFactory();

		// Scrolled wrapper
		ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		// With both expand flags set, main is stretched to the viewport. Scroll bars appear only
		// when the viewport is smaller than the min size set at the end.
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);

		Composite main = factory.createFlatFormComposite(sc);
		
		// Main grid: 2 columns
		GridLayout mainLayout = new GridLayout(2, true);
		// The true passed to GridLayout above gives the left and right columns the same width.
		mainLayout.marginWidth = 10;
		mainLayout.marginHeight = 10;
		mainLayout.horizontalSpacing = 12;
		mainLayout.verticalSpacing = 8;
		main.setLayout(mainLayout);
		
		sc.setContent(main);

		// --- Left Column ---
		Composite leftCol = factory.createComposite(main);
		leftCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout leftLayout = new GridLayout(1, false);
		leftLayout.marginWidth = 0;
		leftLayout.marginHeight = 0;
		leftLayout.verticalSpacing = 10;
		leftCol.setLayout(leftLayout);

		// 1. Identification & Target Group
		Group idGroup = new Group(leftCol, SWT.NULL);
		idGroup.setText("Identification & Target");
		idGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		idGroup.setLayout(new GridLayout(2, false));

		factory.createCLabel(idGroup, "Name:");
		nameText = factory.createText(idGroup, "", SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		factory.createCLabel(idGroup, "Geometry Type:");
		geometryTypeCombo = new Combo(idGroup, SWT.BORDER | SWT.READ_ONLY);
		geometryTypeCombo.setItems(new String[] { "POINT", "LINESTRING", "POLYGON", "BBOX" });
		geometryTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		factory.createCLabel(idGroup, "Query Type:");
		queryTypeCombo = new Combo(idGroup, SWT.BORDER | SWT.READ_ONLY);
		queryTypeCombo.setItems(new String[] { "GetTransect", "GetTimeseries", "GetVerticalProfile", "GetFeatureInfo", "OverpassROI", "Custom" });
		queryTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		factory.createCLabel(idGroup, "CRS / Projection:");
		// "EPSG:4326" is also the value refresh shows when the item's CRS is null.
		crsText = factory.createText(idGroup, "EPSG:4326", SWT.BORDER);
		crsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		factory.createCLabel(idGroup, "Target Layer:");
		layerNameText = factory.createText(idGroup, "", SWT.BORDER);
		layerNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));


		// 2. Spatial Geometry Group
		Group wktGroup = new Group(leftCol, SWT.NULL);
		wktGroup.setText("Spatial Geometry / Coordinates");
		wktGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		wktGroup.setLayout(new GridLayout(2, false));

		factory.createCLabel(wktGroup, "WKT Definition:");
		wktText = factory.createText(wktGroup, "", SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData wktGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The height hint keeps a few lines of WKT visible, while FILL lets the field grow with
		// the group.
		wktGd.heightHint = 55;
		wktText.setLayoutData(wktGd);

		factory.createCLabel(wktGroup, "Coordinates String:");
		coordsText = factory.createText(wktGroup, "", SWT.BORDER);
		coordsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));


		// --- Right Column ---
		Composite rightCol = factory.createComposite(main);
		rightCol.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout rightLayout = new GridLayout(1, false);
		rightLayout.marginWidth = 0;
		rightLayout.marginHeight = 0;
		rightLayout.verticalSpacing = 10;
		rightCol.setLayout(rightLayout);

		// 3. Style Colors & Parameters Group
		Group styleGroup = new Group(rightCol, SWT.NULL);
		styleGroup.setText("Overlay Styling & Colors");
		styleGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Each row has three cells: label, swatch composite, and Change button. Rows without a
		// button span two cells to stay aligned.
		styleGroup.setLayout(new GridLayout(3, false));

		// Foreground (Stroke/Border) Color
		factory.createCLabel(styleGroup, "Foreground (Stroke):");
		Composite fgComp = factory.createComposite(styleGroup);
		fgComp.setLayout(new GridLayout(2, false));
		fgColorCanvas = new Canvas(fgComp, SWT.BORDER);
		// The 24x18 size hint matches the rectangle filled by the paint listener, so the swatch is
		// fully painted.
		GridData canvasGd = new GridData(24, 18);
		fgColorCanvas.setLayoutData(canvasGd);
		fgColorCanvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				org.eclipse.swt.graphics.GC gc = e.gc;
				// A Color is made per paint and disposed right after filling, because SWT colors
				// hold native resources.
				org.eclipse.swt.graphics.Color c = new org.eclipse.swt.graphics.Color(fgColorCanvas.getDisplay(), currentFgRgb);
				gc.setBackground(c);
				gc.fillRectangle(0, 0, 24, 18);
				c.dispose();
			}
		});
		fgColorLabel = factory.createLabel(fgComp, "#FF5722");
		fgColorButton = factory.createButton(styleGroup, "Change...", SWT.PUSH);
		fgColorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// open returns null when the dialog is cancelled, and then the color, label and
				// model all stay unchanged.
				org.eclipse.swt.widgets.ColorDialog cd = new org.eclipse.swt.widgets.ColorDialog(parent.getShell());
				cd.setRGB(currentFgRgb);
				org.eclipse.swt.graphics.RGB newRgb = cd.open();
				if (newRgb != null) {
					currentFgRgb = newRgb;
					fgColorLabel.setText(toHex(currentFgRgb));
					fgColorCanvas.redraw();
					// Called without the isUpdatingControls check, since this path runs only from
					// a user click.
					commitChanges();
				}
			}
		});

		// Background (Fill) Color
		factory.createCLabel(styleGroup, "Background (Fill):");
		Composite bgComp = factory.createComposite(styleGroup);
		bgComp.setLayout(new GridLayout(2, false));
		bgColorCanvas = new Canvas(bgComp, SWT.BORDER);
		bgColorCanvas.setLayoutData(new GridData(24, 18));
		bgColorCanvas.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				org.eclipse.swt.graphics.GC gc = e.gc;
				org.eclipse.swt.graphics.Color c = new org.eclipse.swt.graphics.Color(bgColorCanvas.getDisplay(), currentBgRgb);
				gc.setBackground(c);
				gc.fillRectangle(0, 0, 24, 18);
				c.dispose();
			}
		});
		bgColorLabel = factory.createLabel(bgComp, "#FF5722");
		bgColorButton = factory.createButton(styleGroup, "Change...", SWT.PUSH);
		bgColorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				org.eclipse.swt.widgets.ColorDialog cd = new org.eclipse.swt.widgets.ColorDialog(parent.getShell());
				cd.setRGB(currentBgRgb);
				org.eclipse.swt.graphics.RGB newRgb = cd.open();
				if (newRgb != null) {
					currentBgRgb = newRgb;
					bgColorLabel.setText(toHex(currentBgRgb));
					bgColorCanvas.redraw();
					commitChanges();
				}
			}
		});

		// Stroke Width
		factory.createCLabel(styleGroup, "Stroke Width (px):");
		strokeWidthSpinner = new org.eclipse.swt.widgets.Spinner(styleGroup, SWT.BORDER);
		strokeWidthSpinner.setMinimum(1);
		strokeWidthSpinner.setMaximum(20);
		strokeWidthSpinner.setSelection(2);
		// Spans two cells so the spinner covers the swatch and button columns of the three-column
		// grid.
		GridData swGd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		strokeWidthSpinner.setLayoutData(swGd);

		// Fill Alpha Opacity
		factory.createCLabel(styleGroup, "Fill Opacity (0-255):");
		fillAlphaSpinner = new org.eclipse.swt.widgets.Spinner(styleGroup, SWT.BORDER);
		fillAlphaSpinner.setMinimum(0);
		fillAlphaSpinner.setMaximum(255);
		// The start value 64 matches the fallback refresh uses for a negative fill alpha.
		fillAlphaSpinner.setSelection(64);
		GridData faGd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		fillAlphaSpinner.setLayoutData(faGd);

		// Visibility Checkbox
		factory.createCLabel(styleGroup, "Visibility:");
		visibleCheck = factory.createButton(styleGroup, "Visible on Map Overlay", SWT.CHECK);
		visibleCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));


		// 4. Label & Display Group
		Group labelGroup = new Group(rightCol, SWT.NULL);
		labelGroup.setText("Geometry Label");
		labelGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		labelGroup.setLayout(new GridLayout(2, false));

		factory.createCLabel(labelGroup, "Label Text:");
		labelText = factory.createText(labelGroup, "", SWT.BORDER);
		labelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		factory.createCLabel(labelGroup, "Display:");
		showLabelCheck = factory.createButton(labelGroup, "Show Label on Map", SWT.CHECK);
		showLabelCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));


		// Hook listeners that write field changes back to the model
		hookListeners();

		// Compute scrolled min size
		sc.setMinSize(main.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Sends every text modification and every combo, spinner and checkbox selection to
	 * commitChanges. A single keystroke therefore rewrites all item fields and triggers one editor
	 * sync.
	 */
	private void hookListeners() {
		// ModifyListener also fires on programmatic setText, so the guard is what stops refresh
		// from committing partly filled widgets.
		ModifyListener modListener = e -> {
			if (!isUpdatingControls) {
				commitChanges();
			}
		};
		nameText.addModifyListener(modListener);
		crsText.addModifyListener(modListener);
		layerNameText.addModifyListener(modListener);
		coordsText.addModifyListener(modListener);
		labelText.addModifyListener(modListener);
		wktText.addModifyListener(modListener);

		geometryTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdatingControls) {
					commitChanges();
				}
			}
		});

		queryTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdatingControls) {
					commitChanges();
				}
			}
		});

		strokeWidthSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdatingControls) {
					commitChanges();
				}
			}
		});

		fillAlphaSpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdatingControls) {
					commitChanges();
				}
			}
		});

		visibleCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdatingControls) {
					commitChanges();
				}
			}
		});

		showLabelCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isUpdatingControls) {
					commitChanges();
				}
			}
		});
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// If the part is not a WMSEditor, the editor from an earlier selection is kept.
		if (part instanceof WMSEditor) {
			this.editor = (WMSEditor) part;
		}
		
		// A selection that is not structured leaves geometryItem as it was.
		if (selection instanceof IStructuredSelection) {
			Object first = ((IStructuredSelection) selection).getFirstElement();
			if (first instanceof GeometryQueryItem) {
				this.geometryItem = (GeometryQueryItem) first;
			} else {
				this.geometryItem = null;
			}
		}
	}

	/**
	 * Copies the item into the widgets. It returns early when there is no item, or when the
	 * controls were never created or have been disposed.
	 */
	@Override
	public void refresh() {
		if (geometryItem == null || nameText == null || nameText.isDisposed()) {
			return;
		}
		
		// Set before the first setText; the finally block clears it even if a getter or setter
		// throws.
		isUpdatingControls = true;
		try {
			nameText.setText(geometryItem.getName() != null ? geometryItem.getName() : "");

			// Set combo values
			String geomType = geometryItem.getGeometryType();
			// The combo is cleared first, so a null or unlisted model value leaves it blank.
			// indexOf returns -1 for values not in the item list, so those go through setText
			// instead of select.
			geometryTypeCombo.deselectAll();
			if (geomType != null) {
				int idx = geometryTypeCombo.indexOf(geomType);
				if (idx >= 0) {
					geometryTypeCombo.select(idx);
				} else {
					geometryTypeCombo.setText(geomType);
				}
			}

			String qType = geometryItem.getQueryType();
			queryTypeCombo.deselectAll();
			if (qType != null) {
				int idx = queryTypeCombo.indexOf(qType);
				if (idx >= 0) {
					queryTypeCombo.select(idx);
				} else {
					queryTypeCombo.setText(qType);
				}
			}

			// A null CRS is shown as "EPSG:4326", but it is not written to the item until the next
			// commit.
			crsText.setText(geometryItem.getCrs() != null ? geometryItem.getCrs() : "EPSG:4326");
			layerNameText.setText(geometryItem.getLayerName() != null ? geometryItem.getLayerName() : "");
			wktText.setText(geometryItem.getWkt() != null ? geometryItem.getWkt() : "");
			coordsText.setText(geometryItem.getCoordinates() != null ? geometryItem.getCoordinates() : "");

			// Parse Foreground HEX
			currentFgRgb = parseHex(geometryItem.getColor(), new org.eclipse.swt.graphics.RGB(255, 87, 34));
			// parseHex returns the default orange for a null or malformed color. Round-tripping
			// through toHex upper-cases the label, so "#ff5722" is shown as "#FF5722".
			fgColorLabel.setText(toHex(currentFgRgb));
			if (!fgColorCanvas.isDisposed()) fgColorCanvas.redraw();

			// Parse BG_COLOR from the custom params
			String customParams = geometryItem.getCustomParams();
			String bgHex = getParam(customParams, "BG_COLOR");
			// The fill color falls back to the already parsed stroke color, both when BG_COLOR is
			// missing and when it does not parse.
			currentBgRgb = bgHex != null ? parseHex(bgHex, currentFgRgb) : currentFgRgb;
			bgColorLabel.setText(toHex(currentBgRgb));
			if (!bgColorCanvas.isDisposed()) bgColorCanvas.redraw();

			// A stroke width of 0 or less is shown as 2. A negative fill alpha is shown as 64,
			// while 0 is kept because it is in range.
			strokeWidthSpinner.setSelection(geometryItem.getStrokeWidth() > 0 ? geometryItem.getStrokeWidth() : 2);
			fillAlphaSpinner.setSelection(geometryItem.getFillAlpha() >= 0 ? geometryItem.getFillAlpha() : 64);
			visibleCheck.setSelection(geometryItem.isVisible());

			// Parse LABEL and SHOW_LABEL
			String labelVal = getParam(customParams, "LABEL");
			labelText.setText(labelVal != null ? labelVal : "");

			String showLabelVal = getParam(customParams, "SHOW_LABEL");
			// The box is checked only for "true" in any case. A missing key or any other value
			// leaves it unchecked.
			showLabelCheck.setSelection("true".equalsIgnoreCase(showLabelVal));

		} finally {
			isUpdatingControls = false;
		}
	}

	/**
	 * Writes the whole form into the item in one pass: plain fields first, then the custom params,
	 * then the editor sync.
	 */
	private void commitChanges() {
		if (geometryItem == null) {
			return;
		}

		// Basic strings
		geometryItem.setName(nameText.getText());
		// A blank combo text is not written, so after deselectAll with no matching value the item
		// keeps its previous type.
		if (geometryTypeCombo.getText() != null && !geometryTypeCombo.getText().isBlank()) {
			geometryItem.setGeometryType(geometryTypeCombo.getText());
		}
		if (queryTypeCombo.getText() != null && !queryTypeCombo.getText().isBlank()) {
			geometryItem.setQueryType(queryTypeCombo.getText());
		}
		geometryItem.setCrs(crsText.getText());
		geometryItem.setLayerName(layerNameText.getText());
		geometryItem.setWkt(wktText.getText());
		geometryItem.setCoordinates(coordsText.getText());

		// Style colors & settings
		geometryItem.setColor(toHex(currentFgRgb));
		// Spinner selections stay within their bounds, so the stroke width written is 1..20 and
		// the fill alpha 0..255.
		geometryItem.setStrokeWidth(strokeWidthSpinner.getSelection());
		geometryItem.setFillAlpha(fillAlphaSpinner.getSelection());
		geometryItem.setVisible(visibleCheck.getSelection());

		// Persist background color & label flags in the custom params
		String params = geometryItem.getCustomParams();
		// The params string is rebuilt on each call. BG_COLOR is always present, because toHex
		// never returns blank. An empty label removes LABEL. SHOW_LABEL is always "true" or
		// "false". For example, "FOO=1" with fill #00FF00, label "A" and the box unchecked becomes
		// "FOO=1&BG_COLOR=#00FF00&LABEL=A&SHOW_LABEL=false".
		params = setParam(params, "BG_COLOR", toHex(currentBgRgb));
		params = setParam(params, "LABEL", labelText.getText().trim());
		params = setParam(params, "SHOW_LABEL", String.valueOf(showLabelCheck.getSelection()));
		// Stored even when nothing changed, so other keys in the string come back trimmed and with
		// duplicates merged.
		geometryItem.setCustomParams(params);

		// Push the changes to the editor
		if (editor != null) {
			// Called after all fields are set, so the editor sees the complete item.
			editor.syncFromGeometryQueryItem(geometryItem);
		}
	}

	// --- Helpers ---

	private static org.eclipse.swt.graphics.RGB parseHex(String hex, org.eclipse.swt.graphics.RGB fallback) {
		// Only the exact "#RRGGBB" form is parsed. For example, "#1E88E5" gives (30, 136, 229).
		// "#F00", a string without '#', or non-hex digits return the fallback; the last case via
		// the caught NumberFormatException.
		if (hex == null || !hex.startsWith("#") || hex.length() != 7) {
			return fallback;
		}
		try {
			int r = Integer.parseInt(hex.substring(1, 3), 16);
			int g = Integer.parseInt(hex.substring(3, 5), 16);
			int b = Integer.parseInt(hex.substring(5, 7), 16);
			return new org.eclipse.swt.graphics.RGB(r, g, b);
		} catch (Exception e) {
			return fallback;
		}
	}

	private static String toHex(org.eclipse.swt.graphics.RGB rgb) {
		// Each channel becomes two upper-case hex digits; for example, (255, 87, 34) gives
		// "#FF5722".
		return String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
	}

	private static String getParam(String params, String key) {
		// Splits on '&' and returns the trimmed value of the first pair whose key matches ignoring
		// case. Pairs with no '=' or with '=' first are skipped. For example, "label= Pier
		// &SHOW_LABEL=TRUE" with key "LABEL" gives "Pier", and "LABEL=a=b" gives "a=b".
		if (params == null || params.isBlank()) return null;
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String k = pair.substring(0, eq).trim();
				if (k.equalsIgnoreCase(key)) {
					return pair.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}

	private static String setParam(String params, String key, String value) {
		// The LinkedHashMap keeps the original key order. An existing key stays in its position
		// when its value is replaced, and a new key is added at the end.
		Map<String, String> map = new LinkedHashMap<>();
		if (params != null && !params.isBlank()) {
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					// Later duplicates overwrite earlier ones, so each key is written out once.
					// A key matching the given key in any case is stored under the given key,
					// as getParam ignores case.
					String k = pair.substring(0, eq).trim();
					map.put(k.equalsIgnoreCase(key) ? key : k, pair.substring(eq + 1).trim());
				} else if (!pair.isBlank()) {
					// A bare token without '=' is kept as a key with an empty value, and it is
					// written back without '='.
					map.put(pair.trim(), "");
				}
			}
		}
		if (value == null || value.isBlank()) {
			// Remove works for any case of the key in the input, because the loop above re-stored
			// matching keys under the given key.
			map.remove(key);
		} else {
			map.put(key, value);
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (sb.length() > 0) sb.append("&");
			sb.append(entry.getKey());
			// An entry with an empty value is written as the key alone, so "FLAG" round-trips as
			// "FLAG" and not "FLAG=".
			if (!entry.getValue().isEmpty()) {
				sb.append("=").append(entry.getValue());
			}
		}
		return sb.toString();
	}
}
