/*
 * Builds a resizable dialog that lets the user choose which of a variable's first two dimensions
 * goes on the X axis and which on the Y axis, and pick a color palette from a table of preview
 * images. The palette map is read once from the ImageUtils registry in the constructor. Its keys
 * become the table rows, its values the thumbnails, and each row's type label comes from a
 * separate lookup by name. The radio buttons, table selection and double-click all write into
 * xAxisDim, yAxisDim and paletteId, which callers read through getAxis and getPaletteId once the
 * dialog has closed. createDialogArea reads paletteId when it builds the table, so setPaletteId
 * only affects the initial selection if it is called before the dialog opens.
 */
package org.lanvivio.capella.datascience.netcdf.ui.dialogs;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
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
import org.lanvivio.capella.datascience.netcdf.ui.image.ImageUtils;
import org.lanvivio.capella.datascience.netcdf.ui.image.PaletteDefinitions;

/**
 * Interactive NetCDF Variable Layout & Color Palette Selection Dialog.
 * Allows user to map two NetCDF dimensions onto plot X and Y axes,
 * select color palette from visual preview thumbnail list, and search/filter palettes dynamically.
 */
public class NetcdfTwoDimVizDialog extends Dialog {

    private final VariableType variable;
    private final List<DimensionType> dimensions;

    /**
     * Both axes stay null when fewer than two dimensions are given, and getAxis then returns an
     * empty list.
     */
    private DimensionType xAxisDim;
    private DimensionType yAxisDim;
    /**
     * The default is replaced by a non-empty constructor preference, by the user's table
     * selection, or by the first sorted registry key when the current value is not in the
     * registry.
     */
    private String paletteId = "Spectral";

    /**
     * Maps each palette name to its preview image; the key set supplies the table rows and the
     * values supply the Preview column.
     */
    private Map<String, Image> colorPalettes;
    private TableViewer paletteViewer;
    private Text searchFilterText;
    private Label currentPaletteLabel;

    public NetcdfTwoDimVizDialog(Shell shell, VariableType variable, List<DimensionType> dimensions) {
        this(shell, variable, dimensions, "Spectral");
    }

    public NetcdfTwoDimVizDialog(Shell shell, VariableType variable, List<DimensionType> dimensions, String preferredPalette) {
        super(shell);
        this.variable = variable;
        this.dimensions = dimensions;
        // The dimensions list must not be null, since its size is read here; the first two entries
        // give the default X then Y order.
        if (dimensions.size() >= 2) {
            this.xAxisDim = dimensions.get(0);
            this.yAxisDim = dimensions.get(1);
        }
        // A null or empty preference keeps "Spectral".
        if (preferredPalette != null && !preferredPalette.isEmpty()) {
            this.paletteId = preferredPalette;
        }
        this.colorPalettes = ImageUtils.instance.getColorPaletteRegistry();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Visualize 2D Variable");
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(560, 520);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Two columns: a caption on the left and its value on the right, while the palette rows
        // below span both columns.
        container.setLayout(new GridLayout(2, false));

        // Variable Name
        Label varLabel = new Label(container, SWT.NONE);
        varLabel.setText("Variable Name:");
        Label varVal = new Label(container, SWT.NONE);
        varVal.setText(variable.getName() != null ? variable.getName() : "");

        // Dimension Mapping Selections
        Label orderLabel = new Label(container, SWT.NONE);
        orderLabel.setText("Dimensions Mapping:");

        Composite radioGroup = new Composite(container, SWT.NONE);
        radioGroup.setLayout(new GridLayout(1, false));
        Button xyButton = new Button(radioGroup, SWT.RADIO);
        // dimensionName returns "" for an index past the end, so with one dimension the second
        // button reads "X:  / Y: name" instead of failing.
        xyButton.setText("X: " + dimensionName(0) + " / Y: " + dimensionName(1));
        // Preselected so the radio state matches the X/Y order the constructor already assigned.
        xyButton.setSelection(true);
        Button yxButton = new Button(radioGroup, SWT.RADIO);
        yxButton.setText("X: " + dimensionName(1) + " / Y: " + dimensionName(0));

        xyButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            // SWT sends a selection event to the radio button being deselected as well as to the
            // one being selected, so the getSelection check lets only the newly chosen button set
            // the axes.
            if (xyButton.getSelection() && dimensions.size() >= 2) {
                xAxisDim = dimensions.get(0);
                yAxisDim = dimensions.get(1);
            }
        }));

        yxButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (yxButton.getSelection() && dimensions.size() >= 2) {
                xAxisDim = dimensions.get(1);
                yAxisDim = dimensions.get(0);
            }
        }));

        // PALETTE SELECTION
        Label paletteLabel = new Label(container, SWT.NONE);
        paletteLabel.setText("Select Palette:");
        paletteLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Filter / Search Text field
        searchFilterText = new Text(container, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        searchFilterText.setMessage("Filter palettes by name or type...");
        searchFilterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        // Initialize TableViewer for Palettes
        paletteViewer = new TableViewer(container, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        Table table = paletteViewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(520, 200).span(2, 1).create());

        // Column 1: Preview Thumbnail
        TableViewerColumn colPreview = new TableViewerColumn(paletteViewer, SWT.LEFT);
        TableColumn tcPreview = colPreview.getColumn();
        tcPreview.setText("Preview");
        tcPreview.setWidth(240);
        // Each row element is a palette name, so the thumbnail is looked up by that key; the empty
        // text leaves only the image in this column.
        colPreview.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public Image getImage(Object element) {
                return colorPalettes != null ? colorPalettes.get(element) : null;
            }
            @Override
            public String getText(Object element) {
                return "";
            }
        });

        // Column 2: Name
        TableViewerColumn colName = new TableViewerColumn(paletteViewer, SWT.LEFT);
        TableColumn tcName = colName.getColumn();
        tcName.setText("Name");
        tcName.setWidth(140);
        colName.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // The cast holds because the input array at 198 contains only String keys.
                return (String) element;
            }
        });

        // Column 3: Type
        TableViewerColumn colType = new TableViewerColumn(paletteViewer, SWT.LEFT);
        TableColumn tcType = colType.getColumn();
        tcType.setText("Type");
        tcType.setWidth(120);
        colType.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Raw type codes are lowercased before mapping, so "DIV" and "div" both show
                // "Diverging". An unknown code is shown as it is, and a missing palette or type
                // falls back to "Sequential".
                if (element instanceof String) {
                    String name = (String) element;
                    PaletteDefinitions.PaletteInfo pInfo = ImageUtils.instance.getPalette(name);
                    if (pInfo != null && pInfo.getType() != null) {
                        switch (pInfo.getType().toLowerCase()) {
                            case "seq": return "Sequential";
                            case "div": return "Diverging";
                            case "qual": return "Qualitative";
                            default: return pInfo.getType();
                        }
                    }
                }
                return "Sequential";
            }
        });

        paletteViewer.setContentProvider(org.eclipse.jface.viewers.ArrayContentProvider.getInstance());
        // A null or empty registry gives an empty table. The case-insensitive sort puts "blues"
        // before "Reds", where a plain sort would put it after.
        String[] keys = colorPalettes != null && !colorPalettes.isEmpty() ? colorPalettes.keySet().toArray(new String[0]) : new String[0];
        Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
        paletteViewer.setInput(keys);

        // Add ViewerFilter for real-time search filtering
        org.eclipse.jface.viewers.ViewerFilter searchFilter = new org.eclipse.jface.viewers.ViewerFilter() {
            @Override
            public boolean select(org.eclipse.jface.viewers.Viewer viewer, Object parentElement, Object element) {
                // The query is trimmed and lowercased, and an empty query shows every row. A row
                // matches on its name, on its raw type code, or on the full label shown in the
                // Type column. For example, "verg" matches a palette of type "div" through
                // "diverging".
                String query = searchFilterText.getText().trim().toLowerCase();
                if (query.isEmpty()) {
                    return true;
                }
                if (element instanceof String) {
                    String name = (String) element;
                    String lowerName = name.toLowerCase();
                    
                    PaletteDefinitions.PaletteInfo pInfo = ImageUtils.instance.getPalette(name);
                    String lowerType = (pInfo != null && pInfo.getType() != null) ? pInfo.getType().toLowerCase() : "";

                    if (lowerName.contains(query)) {
                        return true;
                    }
                    if (lowerType.contains(query)) {
                        return true;
                    }
                    
                    // Match the full type names shown in the table as well
                    if ("seq".equals(lowerType) && "sequential".contains(query)) {
                        return true;
                    }
                    if ("div".equals(lowerType) && "diverging".contains(query)) {
                        return true;
                    }
                    if ("qual".equals(lowerType) && "qualitative".contains(query)) {
                        return true;
                    }
                }
                return false;
            }
        };
        paletteViewer.addFilter(searchFilter);

        // Each edit re-runs the filter over all rows; the filter reads the text field directly
        // instead of storing a query.
        searchFilterText.addModifyListener(e -> paletteViewer.refresh());

        // Currently selected palette status label
        currentPaletteLabel = new Label(container, SWT.NONE);
        currentPaletteLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // Filled from paletteId now, so the label has text even when the table has no row to
        // select.
        updateSelectedLabel();

        // Selection event listeners
        paletteViewer.addSelectionChangedListener(event -> {
            ISelection sel = event.getSelection();
            if (sel instanceof IStructuredSelection) {
                Object elem = ((IStructuredSelection) sel).getFirstElement();
                if (elem instanceof String) {
                    String strId = (String) elem;
                    this.paletteId = strId;
                    updateSelectedLabel();
                }
            }
        });

        paletteViewer.addDoubleClickListener(event -> {
            ISelection sel = event.getSelection();
            if (sel instanceof IStructuredSelection) {
                Object elem = ((IStructuredSelection) sel).getFirstElement();
                if (elem instanceof String) {
                    String strId = (String) elem;
                    this.paletteId = strId;
                    // A double-click records the palette and closes the dialog as if OK had been
                    // pressed.
                    okPressed();
                }
            }
        });

        // Set current selected palette (or first available)
        if (paletteId != null && colorPalettes != null && colorPalettes.containsKey(paletteId)) {
            paletteViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(paletteId), true);
        } else if (keys.length > 0) {
            this.paletteId = keys[0];
            paletteViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(paletteId), true);
        }

        return area;
    }

    /**
     * Called from createDialogArea and the selection listener; it does nothing when the label has
     * not been created yet or has already been disposed. It uses the same code-to-label mapping as
     * the Type column, so a palette with type "qual" shows as "Selected: <name> (Qualitative)".
     */
    private void updateSelectedLabel() {
        if (currentPaletteLabel != null && !currentPaletteLabel.isDisposed()) {
            if (paletteId != null && !paletteId.isEmpty()) {
                PaletteDefinitions.PaletteInfo pInfo = ImageUtils.instance.getPalette(paletteId);
                String typeDesc = "Sequential";
                if (pInfo != null && pInfo.getType() != null) {
                    switch (pInfo.getType().toLowerCase()) {
                        case "seq": typeDesc = "Sequential"; break;
                        case "div": typeDesc = "Diverging"; break;
                        case "qual": typeDesc = "Qualitative"; break;
                        default: typeDesc = pInfo.getType(); break;
                    }
                }
                currentPaletteLabel.setText("Selected: " + paletteId + " (" + typeDesc + ")");
            } else {
                currentPaletteLabel.setText("Selected: None");
            }
        }
    }

    /**
     * Returns a new two-element list in the chosen X, Y order, falls back to the first two
     * dimensions, and is empty when fewer than two dimensions exist.
     */
    public List<DimensionType> getAxis() {
        List<DimensionType> axis = new ArrayList<>();
        if (xAxisDim != null && yAxisDim != null) {
            axis.add(xAxisDim);
            axis.add(yAxisDim);
        } else if (dimensions.size() >= 2) {
            axis.add(dimensions.get(0));
            axis.add(dimensions.get(1));
        }
        return axis;
    }

    public String getPaletteId() {
        return paletteId;
    }

    private String dimensionName(int index) {
        // An out-of-range index yields "" so button captions can be built for short lists.
        return index < dimensions.size() ? dimensions.get(index).getName() : "";
    }

    /**
     * Null or empty input is ignored. Once the dialog area exists, a change here updates neither
     * the table selection nor the label.
     */
    public void setPaletteId(String paletteId) {
        if (paletteId != null && !paletteId.isEmpty()) {
            this.paletteId = paletteId;
        }
    }
}
