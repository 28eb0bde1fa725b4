/*
 * Edits a WMS geometry query in a JFace title-area dialog. The constructor either clones the given
 * query or builds a default two-point horizontal line across the supplied bounding box, and
 * createDialogArea fills every widget from that working query. Almost every widget change runs
 * updateUrlPreview, which copies widget values back into the working query, rebuilds the request
 * URL through WMSGeometryRequestHandler and shows it in a read-only box. The preset buttons and
 * the Bézier bake button rewrite the WKT text and reparse its coordinates. okPressed does one last
 * sync, including stroke width and both colors, before the dialog closes; getQuery then hands back
 * the working query.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms.geometry;

import java.util.Locale;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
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
import org.lanvivio.capella.datascience.services.wms.geometry.WMSBezierCurveUtil;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryRequestHandler;

/**
 * Dialog to create or edit a Unidata WMS Geometry Query configuration.
 */
public class AddGeometryQueryDialog extends TitleAreaDialog {

	/**
	 * Working query that the dialog mutates in place on every preview refresh; it is either
	 * existingQuery.clone() or a freshly built default, and getQuery returns this same object.
	 */
	private WMSGeometryQuery query;
	private final String activeWmsUrl;
	private final String activeLayerName;
	private final String activeCrs;
	/**
	 * Read as minX, minY, maxX, maxY by the constructor and every preset button; it always has at
	 * least four entries after construction.
	 */
	private final double[] currentBbox;

	// UI Controls
	private Text nameText;
	private Text labelText;
	private Button showLabelCheck;
	private Combo geometryTypeCombo;
	private Combo queryTypeCombo;
	private Text wktText;
	private Text layerText;
	private Text crsText;
	private Text timeText;
	private Text elevationText;
	private Combo formatCombo;
	private Button colorButton;
	private Button bgColorButton;
	private Spinner strokeWidthSpinner;
	private Button bezierCheck;
	private Spinner bezierTensionSpinner;
	private Spinner bezierSubsSpinner;
	private Text queryUrlPreviewText;

	/**
	 * Colors are kept apart from the query so each ColorDialog can open on the current choice;
	 * okPressed writes both back into the query.
	 */
	private RGB selectedRgb;
	private RGB selectedBgRgb;

	public AddGeometryQueryDialog(Shell parentShell, WMSGeometryQuery existingQuery, String activeWmsUrl,
			String activeLayerName, String activeCrs, double[] currentBbox) {
		super(parentShell);
		// Adds resize and maximize to the inherited style, matching isResizable and the minimum
		// size set in configureShell.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
		
		this.activeWmsUrl = activeWmsUrl != null ? activeWmsUrl : "";
		this.activeLayerName = activeLayerName != null ? activeLayerName : "";
		// Unlike the URL and layer, a blank CRS is treated like null and falls back to EPSG:4326.
		this.activeCrs = (activeCrs != null && !activeCrs.isBlank()) ? activeCrs : "EPSG:4326";
		// Arrays shorter than four entries are replaced by the whole lon/lat world extent; longer
		// arrays are accepted and their extra entries are never read.
		this.currentBbox = (currentBbox != null && currentBbox.length >= 4) ? currentBbox : new double[]{-180, -90, 180, 90};

		if (existingQuery != null) {
			this.query = existingQuery.clone();
		} else {
			this.query = new WMSGeometryQuery();
			query.setName("Transect_Query");
			query.setLayerName(this.activeLayerName);
			query.setCrs(this.activeCrs);
			
			// Initialize default line coordinates spanning the center of the current viewport
			double minX = this.currentBbox[0];
			double minY = this.currentBbox[1];
			double maxX = this.currentBbox[2];
			double maxY = this.currentBbox[3];

			// The default line runs from 20% to 80% of the width at mid-height; with the fallback
			// box (-180, -90, 180, 90) it gives midY = 0, x1 = -180 + 360 * 0.2 = -108 and x2 =
			// 108.
			double midY = (minY + maxY) / 2.0;
			double x1 = minX + (maxX - minX) * 0.2;
			double x2 = minX + (maxX - minX) * 0.8;
			
			query.addCoordinate(x1, midY);
			query.addCoordinate(x2, midY);
		}

		// Seeds the color fields from the query's stored components so the buttons and ColorDialog
		// start from the query's colors.
		this.selectedRgb = new RGB(query.getRed(), query.getGreen(), query.getBlue());
		this.selectedBgRgb = new RGB(query.getBgRed(), query.getBgGreen(), query.getBgBlue());
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Point getInitialSize() {
		// Starts larger than the 850 x 680 minimum set in configureShell.
		return new Point(960, 760);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Add / Configure WMS Geometry Query");
		newShell.setMinimumSize(850, 680);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Two columns, but every group below spans both, so each group fills one full row.
		container.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(10, 10).spacing(8, 8).create());
		container.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());

		setTitle("Unidata WMS Extended Geometry Query");
		setMessage("Configure spatial geometry (WKT / coordinates) and Unidata ncWMS extended query parameters (GetTransect, GetTimeseries, etc.).");

		// 1. Core Configuration
		Group generalGroup = new Group(container, SWT.NONE);
		generalGroup.setText("Query Metadata");
		generalGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).margins(8, 8).create());
		generalGroup.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());

		new Label(generalGroup, SWT.NONE).setText("Query Name:");
		nameText = new Text(generalGroup, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.setText(query.getName() != null ? query.getName() : "GeometryQuery");

		new Label(generalGroup, SWT.NONE).setText("Label Text:");
		labelText = new Text(generalGroup, SWT.BORDER);
		labelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		labelText.setText(query.getLabel() != null ? query.getLabel() : "");
		labelText.setMessage("Optional geometry label displayed on overlay");

		new Label(generalGroup, SWT.NONE).setText("Show Label:");
		showLabelCheck = new Button(generalGroup, SWT.CHECK);
		showLabelCheck.setText("Visible on map overlay (default: hidden)");
		showLabelCheck.setSelection(query.isShowLabel());

		new Label(generalGroup, SWT.NONE).setText("Geometry Type:");
		geometryTypeCombo = new Combo(generalGroup, SWT.BORDER | SWT.READ_ONLY);
		geometryTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (WMSGeometryQuery.GeometryType t : WMSGeometryQuery.GeometryType.values()) {
			geometryTypeCombo.add(t.name());
		}
		// On a read-only combo this selects the item whose text equals the enum name, which is why
		// items are added with name().
		geometryTypeCombo.setText(query.getGeometryType().name());

		new Label(generalGroup, SWT.NONE).setText("WMS Query Type:");
		queryTypeCombo = new Combo(generalGroup, SWT.BORDER | SWT.READ_ONLY);
		queryTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (WMSGeometryQuery.WMSQueryType qt : WMSGeometryQuery.WMSQueryType.values()) {
			// Items are added in enum declaration order, so combo index i corresponds to
			// WMSQueryType.values()[i]; setSelectedQueryTypeCombo, the preset buttons and
			// updateUrlPreview rely on that mapping, and the display text is never parsed back.
			queryTypeCombo.add(qt.getRequestName() + " - " + qt.getDescription());
		}
		setSelectedQueryTypeCombo(query.getQueryType());


		// 2. Geometry WKT Editor with Presets
		Group wktGroup = new Group(container, SWT.NONE);
		wktGroup.setText("Spatial Geometry / Coordinates (WKT)");
		wktGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(1).margins(10, 10).spacing(6, 6).create());
		wktGroup.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, true).hint(-1, -1).create());

		wktText = new Text(wktGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData wktGd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The height hint keeps the editor compact, while minimumWidth stops the grid from
		// squeezing it below 800 pixels.
		wktGd.heightHint = 85;
		wktGd.minimumWidth = 800;
		wktText.setLayoutData(wktGd);
		wktText.setFont(JFaceResources.getTextFont());
		wktText.setText(query.toWkt());

		// Preset Buttons Bar
		Composite presetBar = new Composite(wktGroup, SWT.NONE);
		presetBar.setLayout(GridLayoutFactory.fillDefaults().numColumns(4).create());
		presetBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Button btnWestEast = new Button(presetBar, SWT.PUSH);
		btnWestEast.setText("Horizontal Transect");
		btnWestEast.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Spans 15% to 85% of the width at mid-height; with the fallback box this yields
				// LINESTRING(-126.0000 0.0000, 126.0000 0.0000).
				double midY = (currentBbox[1] + currentBbox[3]) / 2.0;
				double x1 = currentBbox[0] + (currentBbox[2] - currentBbox[0]) * 0.15;
				double x2 = currentBbox[0] + (currentBbox[2] - currentBbox[0]) * 0.85;

				geometryTypeCombo.setText(WMSGeometryQuery.GeometryType.LINESTRING.name());
				// Selects by position, so index 0 means the first WMSQueryType constant in
				// declaration order.
				queryTypeCombo.select(0);
				// Locale.US keeps the decimal point a dot whatever the default locale is, so the
				// WKT stays parseable; four decimals are kept.
				wktText.setText(String.format(Locale.US, "LINESTRING(%.4f %.4f, %.4f %.4f)", x1, midY, x2, midY));
				// Reparses immediately so the query's coordinates match the new text; setText also
				// fires the modify listener attached later in createDialogArea, which refreshes
				// the preview.
				updateQueryFromWkt();
			}
		});

		Button btnNorthSouth = new Button(presetBar, SWT.PUSH);
		btnNorthSouth.setText("Vertical Transect");
		btnNorthSouth.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The same 15% to 85% span, applied vertically at the horizontal midpoint.
				double midX = (currentBbox[0] + currentBbox[2]) / 2.0;
				double y1 = currentBbox[1] + (currentBbox[3] - currentBbox[1]) * 0.15;
				double y2 = currentBbox[1] + (currentBbox[3] - currentBbox[1]) * 0.85;

				geometryTypeCombo.setText(WMSGeometryQuery.GeometryType.LINESTRING.name());
				queryTypeCombo.select(0);
				wktText.setText(String.format(Locale.US, "LINESTRING(%.4f %.4f, %.4f %.4f)", midX, y1, midX, y2));
				updateQueryFromWkt();
			}
		});

		Button btnCenterPoint = new Button(presetBar, SWT.PUSH);
		btnCenterPoint.setText("Center Point Probe");
		btnCenterPoint.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				double midX = (currentBbox[0] + currentBbox[2]) / 2.0;
				double midY = (currentBbox[1] + currentBbox[3]) / 2.0;

				geometryTypeCombo.setText(WMSGeometryQuery.GeometryType.POINT.name());
				// Index 1 is the second WMSQueryType constant in declaration order.
				queryTypeCombo.select(1);
				wktText.setText(String.format(Locale.US, "POINT(%.4f %.4f)", midX, midY));
				updateQueryFromWkt();
			}
		});

		Button btnRoi = new Button(presetBar, SWT.PUSH);
		btnRoi.setText("Viewport ROI Box");
		btnRoi.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				geometryTypeCombo.setText(WMSGeometryQuery.GeometryType.POLYGON.name());
				// Index 4 is the fifth WMSQueryType constant; reordering the enum changes which
				// query type each preset picks.
				queryTypeCombo.select(4);
				double minX = currentBbox[0];
				double minY = currentBbox[1];
				double maxX = currentBbox[2];
				double maxY = currentBbox[3];
				// The ring runs through the corners minX,minY, maxX,minY, maxX,maxY, minX,maxY and
				// repeats the first corner at the end to close the polygon.
				wktText.setText(String.format(Locale.US, "POLYGON((%.4f %.4f, %.4f %.4f, %.4f %.4f, %.4f %.4f, %.4f %.4f))",
					minX, minY, maxX, minY, maxX, maxY, minX, maxY, minX, minY));
				updateQueryFromWkt();
			}
		});

		// Bézier smoothing controls row
		Composite bezierBar = new Composite(wktGroup, SWT.NONE);
		bezierBar.setLayout(GridLayoutFactory.fillDefaults().numColumns(7).margins(2, 4).spacing(8, 4).create());
		bezierBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		bezierCheck = new Button(bezierBar, SWT.CHECK);
		bezierCheck.setText("Bézier Relative Smoothing");
		bezierCheck.setSelection(query.isBezierCurveMode());

		new Label(bezierBar, SWT.NONE).setText("Tension (%):");
		bezierTensionSpinner = new Spinner(bezierBar, SWT.BORDER);
		bezierTensionSpinner.setMinimum(0);
		bezierTensionSpinner.setMaximum(100);
		bezierTensionSpinner.setIncrement(5);
		bezierTensionSpinner.setPageIncrement(10);
		// The query stores tension as a fraction and the spinner as a percent; for example 0.5
		// becomes 50, and rounding avoids truncating values such as 0.29 to 28.
		bezierTensionSpinner.setSelection((int) Math.round(query.getBezierTension() * 100));
		bezierTensionSpinner.setToolTipText("Relative curvature tension (0 = straight lines, 50 = standard smooth curve, 100 = high curvature)");

		new Label(bezierBar, SWT.NONE).setText("Subdivisions:");
		bezierSubsSpinner = new Spinner(bezierBar, SWT.BORDER);
		// The spinner bounds come from WMSBezierCurveUtil, so the dialog cannot offer a
		// subdivision count outside its limits.
		bezierSubsSpinner.setMinimum(WMSBezierCurveUtil.MIN_SUBDIVISIONS);
		bezierSubsSpinner.setMaximum(WMSBezierCurveUtil.MAX_SUBDIVISIONS);
		bezierSubsSpinner.setIncrement(2);
		bezierSubsSpinner.setSelection(query.getBezierSubdivisions());
		bezierSubsSpinner.setToolTipText("Number of interpolated samples per curve segment");

		Button btnBakeWkt = new Button(bezierBar, SWT.PUSH);
		btnBakeWkt.setText("Bake Bézier to WKT");
		btnBakeWkt.setToolTipText("Converts control anchor points into densified smooth Bézier coordinates directly in the WKT field");
		btnBakeWkt.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String raw = wktText.getText();
				// Converts the percent back to a fraction; for example 35 becomes 0.35.
				double tension = bezierTensionSpinner.getSelection() / 100.0;
				int subs = bezierSubsSpinner.getSelection();
				String smoothed = WMSBezierCurveUtil.smoothifyWkt(raw, tension, subs);
				// A null or empty result leaves the WKT text and coordinates untouched.
				if (smoothed != null && !smoothed.isEmpty()) {
					wktText.setText(smoothed);
					updateQueryFromWkt();
					updateUrlPreview();
				}
			}
		});

		// Shared by the checkbox and both spinners; it only refreshes the preview, and that
		// refresh is also what copies the Bézier settings into the query.
		SelectionAdapter bezierListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUrlPreview();
			}
		};
		bezierCheck.addSelectionListener(bezierListener);
		bezierTensionSpinner.addSelectionListener(bezierListener);
		bezierSubsSpinner.addSelectionListener(bezierListener);

		// 3. WMS Request Execution Options
		Group wmsGroup = new Group(container, SWT.NONE);
		wmsGroup.setText("Unidata WMS Execution Parameters");
		wmsGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(4).margins(8, 8).create());
		wmsGroup.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());

		new Label(wmsGroup, SWT.NONE).setText("Layer:");
		layerText = new Text(wmsGroup, SWT.BORDER);
		layerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Falls back to the layer passed to the constructor when the query has none.
		layerText.setText(query.getLayerName() != null ? query.getLayerName() : activeLayerName);

		new Label(wmsGroup, SWT.NONE).setText("CRS:");
		crsText = new Text(wmsGroup, SWT.BORDER);
		crsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		crsText.setText(query.getCrs() != null ? query.getCrs() : activeCrs);

		new Label(wmsGroup, SWT.NONE).setText("Time:");
		timeText = new Text(wmsGroup, SWT.BORDER);
		timeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		timeText.setText(query.getTime() != null ? query.getTime() : "");
		timeText.setMessage("e.g. 2026-01-01T00:00:00Z");

		new Label(wmsGroup, SWT.NONE).setText("Elevation:");
		elevationText = new Text(wmsGroup, SWT.BORDER);
		elevationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		elevationText.setText(query.getElevation() != null ? query.getElevation() : "");
		elevationText.setMessage("e.g. 0.0 or range");

		new Label(wmsGroup, SWT.NONE).setText("Format:");
		formatCombo = new Combo(wmsGroup, SWT.BORDER | SWT.READ_ONLY);
		formatCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		formatCombo.add("image/png");
		formatCombo.add("image/jpeg");
		formatCombo.add("text/csv");
		formatCombo.add("text/xml");
		formatCombo.add("application/json");
		// A null format falls back to image/png, the first item in the list.
		formatCombo.setText(query.getFormat() != null ? query.getFormat() : "image/png");


		// 4. Styling Customization
		Group styleGroup = new Group(container, SWT.NONE);
		styleGroup.setText("Map Overlay Styling");
		styleGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(6).margins(8, 8).create());
		styleGroup.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());

		new Label(styleGroup, SWT.NONE).setText("Foreground Color:");
		colorButton = new Button(styleGroup, SWT.PUSH);
		// Fixed 100-pixel width hint so the hex text fits on the button.
		colorButton.setLayoutData(new GridData(100, SWT.DEFAULT));
		colorButton.setText(query.getColorHex());
		// Paints the initial color before any listener is attached.
		updateColorButtonBackground();
		colorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cd = new ColorDialog(getShell());
				cd.setRGB(selectedRgb);
				// open returns null when the user cancels, in which case the query and the button
				// stay as they were.
				RGB newRgb = cd.open();
				if (newRgb != null) {
					selectedRgb = newRgb;
					// The query gets the new color at once, not only on OK, so a later preview
					// refresh sees it.
					query.setRgb(newRgb.red, newRgb.green, newRgb.blue);
					colorButton.setText(query.getColorHex());
					updateColorButtonBackground();
				}
			}
		});

		new Label(styleGroup, SWT.NONE).setText("Background Color:");
		bgColorButton = new Button(styleGroup, SWT.PUSH);
		bgColorButton.setLayoutData(new GridData(100, SWT.DEFAULT));
		bgColorButton.setText(query.getBgColorHex());
		updateBgColorButtonBackground();
		bgColorButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog cd = new ColorDialog(getShell());
				cd.setRGB(selectedBgRgb);
				RGB newRgb = cd.open();
				if (newRgb != null) {
					selectedBgRgb = newRgb;
					query.setBgRgb(newRgb.red, newRgb.green, newRgb.blue);
					bgColorButton.setText(query.getBgColorHex());
					updateBgColorButtonBackground();
				}
			}
		});

		new Label(styleGroup, SWT.NONE).setText("Stroke Width:");
		strokeWidthSpinner = new Spinner(styleGroup, SWT.BORDER);
		strokeWidthSpinner.setMinimum(1);
		strokeWidthSpinner.setMaximum(10);
		// Stroke width has no listener and is not part of updateUrlPreview; it reaches the query
		// only in okPressed.
		strokeWidthSpinner.setSelection(query.getStrokeWidth());


		// 5. URL Preview Panel
		Group previewGroup = new Group(container, SWT.NONE);
		previewGroup.setText("WMS Request URL Preview");
		previewGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(1).margins(8, 8).create());
		previewGroup.setLayoutData(GridDataFactory.fillDefaults().span(2, 1).grab(true, false).create());

		// Read-only because it only displays updateUrlPreview's output.
		queryUrlPreviewText = new Text(previewGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.BORDER);
		GridData previewGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		previewGd.heightHint = 45;
		queryUrlPreviewText.setLayoutData(previewGd);
		queryUrlPreviewText.setFont(JFaceResources.getTextFont());


		// Hook Listeners to dynamic preview update
		ModifyListener updatePreviewListener = e -> updateUrlPreview();
		// No listener is attached to nameText, so the name reaches the query only when another
		// field triggers a refresh or in okPressed.
		wktText.addModifyListener(updatePreviewListener);
		layerText.addModifyListener(updatePreviewListener);
		crsText.addModifyListener(updatePreviewListener);
		timeText.addModifyListener(updatePreviewListener);
		elevationText.addModifyListener(updatePreviewListener);
		formatCombo.addModifyListener(updatePreviewListener);
		geometryTypeCombo.addModifyListener(updatePreviewListener);
		queryTypeCombo.addModifyListener(updatePreviewListener);
		labelText.addModifyListener(updatePreviewListener);
		showLabelCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateUrlPreview();
			}
		});

		// Listeners are attached only after every widget has its initial text, so construction
		// triggers no refresh; this call produces the first preview.
		updateUrlPreview();

		return area;
	}

	/**
	 * Each call allocates a new Color and registers a dispose listener so that Color is released
	 * together with the button.
	 */
	private void updateColorButtonBackground() {
		if (colorButton != null && !colorButton.isDisposed()) {
			Color c = new Color(colorButton.getDisplay(), selectedRgb);
			colorButton.setBackground(c);
			colorButton.addDisposeListener(e -> c.dispose());
		}
	}

	private void updateBgColorButtonBackground() {
		if (bgColorButton != null && !bgColorButton.isDisposed()) {
			Color c = new Color(bgColorButton.getDisplay(), selectedBgRgb);
			bgColorButton.setBackground(c);
			bgColorButton.addDisposeListener(e -> c.dispose());
		}
	}

	/**
	 * Parses the WKT text and copies only its coordinates. Geometry type still comes from its
	 * combo, and text that fails to parse or yields no coordinates keeps the previous coordinates,
	 * so half-typed WKT does not erase the geometry.
	 */
	private void updateQueryFromWkt() {
		String text = wktText.getText();
		WMSGeometryQuery parsed = WMSGeometryQuery.fromWkt(text);
		if (parsed != null && !parsed.getCoordinates().isEmpty()) {
			query.setCoordinates(parsed.getCoordinates());
		}
	}

	/**
	 * Order matters: coordinates are reparsed first, then text fields, enums and Bézier settings
	 * are copied, and only then is the URL built from the fully synced query; null and dispose
	 * checks let it run while widgets are still missing or already gone.
	 */
	private void updateUrlPreview() {
		// Synchronize controls into query object
		updateQueryFromWkt();
		query.setName(nameText != null ? nameText.getText() : "Query");
		if (labelText != null && !labelText.isDisposed()) query.setLabel(labelText.getText());
		if (showLabelCheck != null && !showLabelCheck.isDisposed()) query.setShowLabel(showLabelCheck.getSelection());
		query.setLayerName(layerText != null ? layerText.getText() : activeLayerName);
		query.setCrs(crsText != null ? crsText.getText() : activeCrs);
		query.setTime(timeText != null ? timeText.getText() : "");
		query.setElevation(elevationText != null ? elevationText.getText() : "");
		query.setFormat(formatCombo != null ? formatCombo.getText() : "image/png");

		if (geometryTypeCombo != null && geometryTypeCombo.getText() != null) {
			try {
				// valueOf throws for an empty or unknown name; the exception is swallowed so the
				// previous geometry type is kept.
				query.setGeometryType(WMSGeometryQuery.GeometryType.valueOf(geometryTypeCombo.getText()));
			} catch (Exception ignored) {}
		}

		if (queryTypeCombo != null) {
			int idx = queryTypeCombo.getSelectionIndex();
			// getSelectionIndex returns -1 when nothing is selected; the range check then keeps
			// the previous query type.
			if (idx >= 0 && idx < WMSGeometryQuery.WMSQueryType.values().length) {
				query.setQueryType(WMSGeometryQuery.WMSQueryType.values()[idx]);
			}
		}

		// Update Bézier smoothing properties
		if (bezierCheck != null && !bezierCheck.isDisposed()) query.setBezierCurveMode(bezierCheck.getSelection());
		// Percent to fraction, the same conversion the bake button uses.
		if (bezierTensionSpinner != null && !bezierTensionSpinner.isDisposed()) query.setBezierTension(bezierTensionSpinner.getSelection() / 100.0);
		if (bezierSubsSpinner != null && !bezierSubsSpinner.isDisposed()) query.setBezierSubdivisions(bezierSubsSpinner.getSelection());

		// Compile URL
		WMSGeometryRequestHandler handler = new WMSGeometryRequestHandler(activeWmsUrl);
		String url = handler.buildRequestForQuery(query.getLayerName(), query);
		// Stores the URL on the query so the built request travels with the returned result.
		query.setLastQueryUrl(url);

		if (queryUrlPreviewText != null && !queryUrlPreviewText.isDisposed()) {
			queryUrlPreviewText.setText(url);
		}
	}

	/**
	 * Linear search by identity; a null or unmatched type falls back to the first item.
	 */
	private void setSelectedQueryTypeCombo(WMSGeometryQuery.WMSQueryType qt) {
		WMSGeometryQuery.WMSQueryType[] types = WMSGeometryQuery.WMSQueryType.values();
		for (int i = 0; i < types.length; i++) {
			if (types[i] == qt) {
				queryTypeCombo.select(i);
				return;
			}
		}
		queryTypeCombo.select(0);
	}

	@Override
	protected void okPressed() {
		// Final extraction
		updateUrlPreview();
		if (labelText != null) query.setLabel(labelText.getText());
		if (showLabelCheck != null) query.setShowLabel(showLabelCheck.getSelection());
		// Stroke width is copied only here, since no preview path reads the spinner.
		if (strokeWidthSpinner != null) query.setStrokeWidth(strokeWidthSpinner.getSelection());
		if (bezierCheck != null) query.setBezierCurveMode(bezierCheck.getSelection());
		if (bezierTensionSpinner != null) query.setBezierTension(bezierTensionSpinner.getSelection() / 100.0);
		if (bezierSubsSpinner != null) query.setBezierSubdivisions(bezierSubsSpinner.getSelection());

		// Writes both colors from the fields, covering the case where neither color button was
		// used.
		query.setRgb(selectedRgb.red, selectedRgb.green, selectedRgb.blue);
		query.setBgRgb(selectedBgRgb.red, selectedBgRgb.green, selectedBgRgb.blue);

		// Lets the superclass set the OK return code and close the dialog.
		super.okPressed();
	}

	/**
	 * The same object is mutated by every preview refresh, so it holds edits even after Cancel;
	 * the return code of open tells OK and Cancel apart.
	 */
	public WMSGeometryQuery getQuery() {
		return query;
	}
}
