/*
 * Lets the user pick one dimension of a NetCDF variable for each of the X and Y axes, plus a color
 * palette, and returns them as the dialog result. The constructor resolves the variable's
 * dimensions once and builds the EMF content and label providers shared by every axis tree.
 * createDialogArea builds an X picker, then a Y picker, then the palette table. Each picker moves
 * a dimension between a source list and a one-item target list and records it in
 * xyAxisSelectionModel under "xAxis" or "yAxis". Every change then calls updateResultList and
 * validateStatus, and validateStatus lets the dialog accept only when both axes are set and are
 * different objects.
 */
package org.lanvivio.capella.datascience.netcdf.ui.dialogs;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider.NetCDFItemProviderAdapterFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.management.InvalidAttributeValueException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.image.ImageUtils;
import org.lanvivio.capella.datascience.netcdf.ui.image.PaletteDefinitions;

/**
 * Dialog letting the user choose which dimensions of a variable are used as the
 * X and Y axes, and which color palette is used for the visualization.
 */
public class NetcdfVariableVizualisationConfigurationDialog extends SelectionStatusDialog {

	/** variable need user selection */
	private final VariableType variable;
	/**
	 * Resolved once in the constructor. Source lists are rebuilt from it by filtering on object
	 * identity, not on name.
	 */
	private List<DimensionType> dimensions;
	private ComposedAdapterFactory adapterFactory;
	/**
	 * Shared by the source and target trees of both pickers, so its overrides decide how all four
	 * trees show their input.
	 */
	private AdapterFactoryContentProvider minTreeAsListContentProvider;
	private AdapterFactoryLabelProvider richLabelProviedr;
	/**
	 * Keyed by "xAxis" or "yAxis". A missing key means that axis is unset, which validateStatus
	 * reports as an error.
	 */
	private Map<String, DimensionType> xyAxisSelectionModel;
	/** palette id to preview image */
	private Map<String, Image> colorPalettes;
	/**
	 * These three widgets are created in createColorPaletteTableView and stay null until the
	 * dialog area is built.
	 */
	private TableViewer colorTableViewer;
	private Text filterText;
	private Label selectedPaletteLabel;
	/**
	 * Default palette id. If the registry has no entry for it, the first sorted registry key
	 * replaces it when the table is built.
	 */
	private String paletteId = "Spectral";

	public NetcdfVariableVizualisationConfigurationDialog(Shell parentShell, int style, VariableType variable) {
		// Delegates with "Spectral", the same default as the field.
		this(parentShell, style, variable, "Spectral");
	}
	
	/** Constructor with initial palette */
	public NetcdfVariableVizualisationConfigurationDialog(Shell parentShell, int style, VariableType variable, String initialPaletteId) {
		super(parentShell);
		this.variable = variable;
		// A null or empty id keeps the field default.
		if (initialPaletteId != null && !initialPaletteId.isEmpty()) {
			this.paletteId = initialPaletteId;
		}
		dimensions = NcmlUtils.instance.resolveDimensionsExt(variable);
		
		this.xyAxisSelectionModel = new HashMap<>();

		adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		adapterFactory.addAdapterFactory(new NetCDFItemProviderAdapterFactory());
		// Makes the trees act as flat lists: dimensions report no children, and hasChildren is
		// always false, so no expansion arrows appear.
		minTreeAsListContentProvider = new AdapterFactoryContentProvider(adapterFactory) {
			@Override
			public Object[] getChildren(Object object) {
				if (object instanceof DimensionType) {
					return new Object[0];
				}
				return super.getChildren(object);
			}

			@Override
			public Object[] getElements(Object object) {
				// Pickers always pass a List as input, so this branch gives their rows. A null
				// input falls back to the full dimension list.
				if (object instanceof List) {
					return ((List<?>) object).toArray();
				}
				if (object == null) {
					return dimensions.toArray();
				}
				return super.getElements(object);
			}

			@Override
			public boolean hasChildren(Object object) {
				return false;
			}

			@Override
			public Object getParent(Object object) {
				return super.getParent(object);
			}

		};
		richLabelProviedr = new AdapterFactoryLabelProvider(adapterFactory);
		// Map from palette id to preview image. When it is null or empty, the palette table gets
		// no rows.
		colorPalettes = ImageUtils.instance.getColorPaletteRegistry();
		setTitle("Configure Variable Visualization");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	@Override
	protected Point getInitialSize() {
		return new Point(600, 680);
	}

	@Override
	public boolean close() {
		boolean closed = super.close();
		// The shared adapter factory is disposed only when the close actually happens, because a
		// vetoed close leaves the trees still using its providers.
		if (closed && adapterFactory != null) {
			adapterFactory.dispose();
		}
		return closed;
	}

	// === HELPER ===
	private Optional<DimensionType> unwrapSelection(ISelection sel) {
		// Only the first element is used, which matches the SWT.SINGLE trees.
		if (sel instanceof IStructuredSelection)
			return ((IStructuredSelection) sel).toList().stream().findFirst();
		return Optional.empty();
	}


	/**
	 * Builds one axis picker, a caption followed by a row with a source tree, ">" and "<" buttons,
	 * and a target tree. axis is the model key this picker writes, so it must be "xAxis" or
	 * "yAxis" for validation and getResult to see it.
	 */
	protected Composite createAxisSelectionContainer(Composite parent, NetcdfVariableVizualisationConfigurationDialog manager, String axis, String axisName) {
		Label xLabel = new Label(parent, SWT.LEFT);
		xLabel.setText(axisName);
		xLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite treesContainer = new Composite(parent, SWT.NONE);
		// Three columns hold the source tree, the button column and the target tree, left to
		// right.
		GridLayout horizontalChooserLayout = GridLayoutFactory.fillDefaults().create();
		horizontalChooserLayout.numColumns = 3;
		horizontalChooserLayout.marginTop = 5;
		horizontalChooserLayout.marginBottom = 5;
		treesContainer.setLayout(horizontalChooserLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		treesContainer.setLayoutData(gridData);
		//Source tree
		TreeViewer tvLeft = new TreeViewer(treesContainer, SWT.SINGLE | SWT.BORDER);
		tvLeft.setContentProvider(minTreeAsListContentProvider);
		tvLeft.setLabelProvider(richLabelProviedr);
		GridData tvLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tvLayoutData.minimumWidth = 150;
		tvLayoutData.heightHint = 75;
		tvLeft.getControl().setLayoutData(tvLayoutData);
		Composite transferButtonsContainer = new Composite(treesContainer, SWT.NONE);
		transferButtonsContainer.setLayout(GridLayoutFactory.swtDefaults().create());
		transferButtonsContainer.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER));
		GridData transferButtonsGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
		transferButtonsGridData.minimumWidth = 50;
		final Button addHorizontalAxisButton = new Button(transferButtonsContainer, SWT.PUSH);
		addHorizontalAxisButton.setLayoutData(transferButtonsGridData);
		// Both buttons start disabled. The selection listeners registered below switch them on and
		// off.
		addHorizontalAxisButton.setEnabled(false);
		addHorizontalAxisButton.setText(">");
	
		final Button delHorizontalAxisButton = new Button(transferButtonsContainer, SWT.PUSH);
		delHorizontalAxisButton.setLayoutData(transferButtonsGridData);
		delHorizontalAxisButton.setEnabled(false);
		delHorizontalAxisButton.setText("<");
		tvLeft.setInput(dimensions);
		// Target tree
		TreeViewer tvRight = new TreeViewer(treesContainer, SWT.SINGLE | SWT.BORDER);
		tvRight.setContentProvider(minTreeAsListContentProvider);
		tvRight.setLabelProvider(richLabelProviedr);
		GridData tvRightLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tvRightLayoutData.minimumWidth = 150;
		tvRightLayoutData.heightHint = 75;
		tvRight.getControl().setLayoutData(tvRightLayoutData);

		//interaction
		addHorizontalAxisButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				widgetDefaultSelected(e);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Adding records the dimension for this axis, shows only it in the target, and
				// shows every other dimension in the source. With dims [time, lat, lon], adding
				// lat gives target [lat] and source [time, lon]. The other axis's picker is not
				// touched.
				Optional<DimensionType> dim = unwrapSelection(tvLeft.getSelection());
				if (dim.isPresent()) {
					xyAxisSelectionModel.put(axis, dim.get());
					tvRight.setInput(Arrays.asList(dim.get()));
					tvLeft.setInput(dimensions.stream().filter(d -> d != dim.get()).collect(Collectors.toList()));
					// Selecting the target fires rightSelListener, which enables "<" and disables
					// ">".
					tvRight.setSelection(new StructuredSelection(dim.get()));
					updateResultList();
				}

				// Runs even when nothing was selected, so the status line always reflects the
				// current model.
				validateStatus();
			}
		});
		//interaction
		delHorizontalAxisButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				widgetDefaultSelected(e);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				Optional<DimensionType> dim = unwrapSelection(tvRight.getSelection());
				// The axis entry is removed before the selection check. Restoring the full source
				// list and reselecting the removed dimension there re-enables ">".
				xyAxisSelectionModel.remove(axis);
				if (dim.isPresent()) {
					tvRight.setInput(Collections.emptyList());
					tvLeft.setInput(dimensions);
					tvLeft.setSelection(new StructuredSelection(dim.get()));
					updateResultList();
				}

				validateStatus();
			}
		});
		//interaction
		tvLeft.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				Optional<DimensionType> dim = unwrapSelection(tvLeft.getSelection());
				if (dim.isPresent()) {
					xyAxisSelectionModel.put(axis, dim.get());
					tvRight.setInput(Arrays.asList(dim.get()));
					tvLeft.setInput(dimensions.stream().filter(d -> d != dim.get()).collect(Collectors.toList()));
					tvRight.setSelection(new StructuredSelection(dim.get()));
					updateResultList();
				}

				validateStatus();
			}

		});
		//interaction
		tvRight.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				Optional<DimensionType> dim = unwrapSelection(tvRight.getSelection());
				xyAxisSelectionModel.remove(axis);
				if (dim.isPresent()) {
					tvRight.setInput(Collections.emptyList());
					tvLeft.setInput(dimensions);
					tvLeft.setSelection(new StructuredSelection(dim.get()));
					updateResultList();
				}

				validateStatus();
			}

		});
		int operations = DND.DROP_MOVE;
		DragSource dragTvLeftSource = new DragSource(tvLeft.getControl(), operations);
		DragSource dragTvRightSource = new DragSource(tvRight.getControl(), operations);

		Transfer[] formats = new Transfer[] { TextTransfer.getInstance() };
		dragTvLeftSource.setTransfer(formats);
		dragTvRightSource.setTransfer(formats);


		// A non-empty target selection enables "<" and disables ">", and an empty one does the
		// reverse. Button state follows whichever tree last changed selection.
		ISelectionChangedListener rightSelListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection sel = (StructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					delHorizontalAxisButton.setEnabled(true);
					addHorizontalAxisButton.setEnabled(false);
				} else {
					delHorizontalAxisButton.setEnabled(false);
					addHorizontalAxisButton.setEnabled(true);
				}
			}
		};
		tvRight.addSelectionChangedListener(rightSelListener);

		ISelectionChangedListener leftSelectListener = new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				StructuredSelection sel = (StructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					addHorizontalAxisButton.setEnabled(true);
					delHorizontalAxisButton.setEnabled(false);
				} else {
					addHorizontalAxisButton.setEnabled(false);
					delHorizontalAxisButton.setEnabled(true);
				}
			}
		};
		tvLeft.addSelectionChangedListener(leftSelectListener);
		// Preselects the first dimension after the listeners are attached, so the selection event
		// fires and ">" becomes usable at once.
		if (!dimensions.isEmpty()) {
			tvLeft.setSelection(new StructuredSelection(Arrays.asList(dimensions.get(0))));
		}
		
		// Set default selection per axis
		Optional<DimensionType> defaultSelection = dimensions.stream()
			.filter(d -> d.getName().toLowerCase().startsWith(axis.equals("xAxis") ? "lon" : "lat") || 
				d.getName().toLowerCase().startsWith(axis.equals("xAxis") ? "x" : "y"))
			.findFirst();
		
		// The default is the first dimension whose lowercased name starts with "lon" or "x" for
		// the X axis, or with "lat" or "y" for any other axis. With dims [time, lat, lon], X gets
		// lon and Y gets lat.
		if (defaultSelection.isPresent()) {
			xyAxisSelectionModel.put(axis, defaultSelection.get());
			tvRight.setInput(Arrays.asList(defaultSelection.get()));
			// The source list removes only the chosen dimension. With dims "x" and "xc", "xc"
			// stays in the X source list.
			tvLeft.setInput(dimensions.stream().filter(d -> d != defaultSelection.get()).collect(Collectors.toList()));
			tvRight.setSelection(new StructuredSelection(defaultSelection.get()));
			updateResultList();
		}

		// For the X picker, which is built first, Y is still unset here, so the status is an error
		// until the Y picker has run.
		validateStatus();

		return treesContainer;
	}

	/**
	 * Interim result: the axis values in HashMap order, not X then Y, followed by the palette id.
	 * computeResult replaces it with the fixed four-slot array when OK is pressed.
	 */
	private void updateResultList() {
		// Include palette selection in the result
		List<Object> dims = new ArrayList<>(xyAxisSelectionModel.values());
		if (paletteId != null) {
			dims.add(paletteId);
		}
		this.setResult(dims);
	}

	/**
	 * Builds the palette chooser: a caption, a filter box, a three-column table whose rows are the
	 * palette id strings sorted case-insensitively, and a label naming the current choice.
	 */
	private void createColorPaletteTableView(Composite parent) {
		// Label
		Label label = new Label(parent, SWT.NONE);
		label.setText("Select Color Palette:");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Filter
		filterText = new Text(parent, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		filterText.setMessage("Filter palettes by name or type...");
		filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Table
		colorTableViewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = colorTableViewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData gdTable = GridDataFactory.fillDefaults().grab(true, true).hint(560, 180).create();
		table.setLayoutData(gdTable);

		// Column: Preview
		TableViewerColumn colPreview = new TableViewerColumn(colorTableViewer, SWT.LEFT);
		TableColumn tcPreview = colPreview.getColumn();
		tcPreview.setText("Preview");
		tcPreview.setWidth(240);
		colPreview.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public Image getImage(Object element) {
				// The row element is the id string, which doubles as the key into the preview
				// image map.
				return colorPalettes != null ? colorPalettes.get(element) : null;
			}
			@Override
			public String getText(Object element) {
				return "";
			}
		});

		// Column: Name
		TableViewerColumn colName = new TableViewerColumn(colorTableViewer, SWT.LEFT);
		TableColumn tcName = colName.getColumn();
		tcName.setText("Name");
		tcName.setWidth(140);
		colName.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return (String) element;
			}
		});

		// Column: Type
		TableViewerColumn colType = new TableViewerColumn(colorTableViewer, SWT.LEFT);
		TableColumn tcType = colType.getColumn();
		tcType.setText("Type");
		tcType.setWidth(120);
		colType.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Known type codes "seq", "div" and "qual" map to words regardless of case, and
				// other codes are shown as they are. An unknown palette or a null type shows
				// "Sequential".
				if (element instanceof String name) {
					PaletteDefinitions.PaletteInfo pInfo = ImageUtils.instance.getPalette(name);
					if (pInfo != null && pInfo.getType() != null) {
						return switch(pInfo.getType().toLowerCase()) {
							case "seq" -> "Sequential";
							case "div" -> "Diverging";
							case "qual" -> "Qualitative";
							default -> pInfo.getType();
						};
					}
				}
				return "Sequential";
			}
		});

		colorTableViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Case-insensitive sort puts "blues" before "RdBu", where plain String order would put the
		// uppercase name first.
		String[] keys = (colorPalettes != null && !colorPalettes.isEmpty()) ? colorPalettes.keySet().toArray(new String[0]) : new String[0];
		java.util.Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
		colorTableViewer.setInput(keys);

		// Filtering: by name and type
		ViewerFilter searchFilter = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// The query is trimmed and lowercased, and an empty query shows every row. A row
				// matches when its name or raw type contains the query, or when a known code's
				// long word does. For example, "verg" matches a palette of type "div" through
				// "diverging".
				String query = filterText.getText().trim().toLowerCase();
				if (query.isEmpty()) return true;
				if (element instanceof String name) {
					String lowerName = name.toLowerCase();
					PaletteDefinitions.PaletteInfo pInfo = ImageUtils.instance.getPalette(name);
					String lowerType = (pInfo != null && pInfo.getType() != null) ? pInfo.getType().toLowerCase() : "";
					if (lowerName.contains(query)) return true;
					if (lowerType.contains(query)) return true;
					// more readable type names
					if (lowerType.equals("seq") && "sequential".contains(query)) return true;
					if (lowerType.equals("div") && "diverging".contains(query)) return true;
					if (lowerType.equals("qual") && "qualitative".contains(query)) return true;
				}
				return false;
			}
		};
		colorTableViewer.addFilter(searchFilter);
		// Each edit re-runs the filter over all rows.
		filterText.addModifyListener(e -> colorTableViewer.refresh());

		// Selected label
		selectedPaletteLabel = new Label(parent, SWT.NONE);
		selectedPaletteLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Filled before the table's default selection, so at first it shows the constructor's
		// palette id.
		updateSelectedLabel();

		// Selection listener
		colorTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection sel = event.getSelection();
				// A selection emptied by filtering has no first element and so fails the String
				// check, which leaves paletteId unchanged.
				if (sel instanceof IStructuredSelection structuredSelection) {
					Object elem = structuredSelection.getFirstElement();
					if (elem instanceof String strId) {
						paletteId = strId;
						updateSelectedLabel();
						updateResultList();
					}
				}
			}
		});

		// Double-click to accept selection
		colorTableViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				ISelection sel = event.getSelection();
				if (sel instanceof IStructuredSelection structuredSelection) {
					Object elem = structuredSelection.getFirstElement();
					if (elem instanceof String strId) {
						paletteId = strId;
						updateSelectedLabel();
						updateResultList();
						// Accepts the dialog only when the OK button is enabled, that is when both
						// axes are set and different.
						if (getOkButton() != null && getOkButton().isEnabled()) {
							okPressed();
						}
					}
				}
			}
		});

		// Default selection
		if (paletteId != null && colorPalettes != null && colorPalettes.containsKey(paletteId)) {
			colorTableViewer.setSelection(new StructuredSelection(paletteId), true);
		} else if (keys.length > 0) {
			paletteId = keys[0];
			colorTableViewer.setSelection(new StructuredSelection(paletteId), true);
		}
	}

	private void updateSelectedLabel() {
		// Does nothing before the label exists or after it is disposed.
		if (selectedPaletteLabel != null && !selectedPaletteLabel.isDisposed()) {
			if (paletteId != null && !paletteId.isEmpty()) {
				PaletteDefinitions.PaletteInfo pInfo = ImageUtils.instance.getPalette(paletteId);
				String typeDesc = "Sequential";
				if (pInfo != null && pInfo.getType() != null) {
					// Same code-to-word mapping and "Sequential" fallback as the Type column,
					// giving text such as "Selected: RdBu (Diverging)".
					typeDesc = switch(pInfo.getType().toLowerCase()) {
						case "seq" -> "Sequential";
						case "div" -> "Diverging";
						case "qual" -> "Qualitative";
						default -> pInfo.getType();
					};
				}
				selectedPaletteLabel.setText("Selected: " + paletteId + " (" + typeDesc + ")");
			} else {
				selectedPaletteLabel.setText("Selected: None");
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(GridLayoutFactory.fillDefaults().margins(10, 10).spacing(5, 8).create());
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// X is built before Y. These keys must match the literals read by validateStatus and
		// getResult.
		createAxisSelectionContainer(composite, this, "xAxis", "X Label Dimension :");
		createAxisSelectionContainer(composite, this, "yAxis", "Y Label Dimension :");

		// color palette selection
		createColorPaletteTableView(composite);

		setStatusLineAboveButtons(true);
		// Final check after both pickers have applied their defaults. The dialog starts acceptable
		// only if both defaults were found and differ.
		validateStatus();
		return composite;
	}

	/** @return the map containing the selected dimensions */
	public Map<String, DimensionType> getSelectionResult() {
		// Returns the live map, so later changes in the dialog show through it.
		return xyAxisSelectionModel;
	}

	/** @return the selected color palette identifier */
	public String getPaletteId() {
		return paletteId;
	}

	/** Set initial palette selection */
	public void setPaletteId(String paletteId) {
		// Null or empty ids are ignored. Called after the table exists, it changes the returned id
		// without moving the table selection or the label.
		if (paletteId != null && !paletteId.isEmpty()) {
			this.paletteId = paletteId;
		}
	}

	private void validateStatus() {
		// Compares by identity and has three outcomes: both set and distinct gives OK (200), both
		// set to the same dimension gives an error (406), and any axis unset gives an error (405).
		if (xyAxisSelectionModel.get("xAxis") != null && xyAxisSelectionModel.get("yAxis") != null) {
			if (xyAxisSelectionModel.get("xAxis") == xyAxisSelectionModel.get("yAxis")) {
				// error : same object
				final IStatus errorStatus = new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.netcdf", 406, "X and Y axis should be distinct", new InvalidAttributeValueException());
				updateStatus(errorStatus);

			} else {
				// both present : ok
				final IStatus validStatus = new Status(IStatus.OK, "org.lanvivio.capella.datascience.netcdf", 200, "Both X and Y axis are valid", null);
				updateStatus(validStatus);
			}
		} else {
			// error : one at least is not set
			final IStatus errorStatus = new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.netcdf", 405, "Both X and Y axis should be selected", new InvalidAttributeValueException());
			updateStatus(errorStatus);
		}
	}

	@Override
	public Object[] getResult() {
		// Slots are [0] the X dimension, [1] the Y dimension (either may be null), [2] the palette
		// id, and [3] the dimensions used by neither axis. With dims [time, lat, lon], X lon and Y
		// lat, the result is [lon, lat, paletteId, [time]].
		Object[] results = new Object[4];
		results[0] = xyAxisSelectionModel.get("xAxis");
		results[1] = xyAxisSelectionModel.get("yAxis");
		results[2] = paletteId;
		// Stream.toList returns an unmodifiable list, matching the unmodifiable empty list used in
		// the null case.
		results[3] = dimensions != null ? dimensions.stream().filter(d -> d != results[0] && d != results[1]).toList() : Collections.emptyList();
		return results;
	}

	@Override
	protected void computeResult() {
		// Overwrites the interim list built by updateResultList with this fixed four-slot layout.
		Object[] results = getResult();
		this.setResult(Arrays.asList(results));
	}

}
