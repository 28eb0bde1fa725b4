/*
 * Shows the palettes of ImageUtils' palette registry in a table of preview image, name and type
 * label, narrowed by a filter box that matches name or type. paletteId starts as the id given to
 * the constructor and follows every non-empty selection. Double-click and OK both end in
 * computeResult, which returns that id as the only result.
 */
package org.lanvivio.capella.datascience.netcdf.ui.dialogs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.lanvivio.capella.datascience.netcdf.ui.image.ImageUtils;
import org.lanvivio.capella.datascience.netcdf.ui.image.PaletteDefinitions;

/**
 * Picks a colour palette from a filterable table of previews, names and types. The result is the
 * palette id (getResult()[0]).
 */
public class ColorPaletteSelectionDialog extends SelectionStatusDialog {

	/**
	 * Empty selections do not clear it, so it survives a filter that hides the selected row.
	 */
	private String paletteId;
	private TableViewer paletteViewer;
	private Text filterText;

	public ColorPaletteSelectionDialog(Shell parent, int style) {
		// Without an initial id the dialog starts on "Spectral", which the table preselects when
		// the registry has a palette of that name.
		this(parent, style, "Spectral");
	}

	public ColorPaletteSelectionDialog(Shell parent, int style, String initialPaletteId) {
		super(parent);
		setShellStyle(getShellStyle() | style | SWT.RESIZE);
		setTitle("Select Color Palette");
		this.paletteId = initialPaletteId;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The registry keys are the palette names: they are the table rows, the text of the name
		// column and the lookup key of each preview image.
		Map<String, Image> previews = ImageUtils.instance.getColorPaletteRegistry();
		filterText = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		filterText.setMessage("Filter palettes by name or type...");
		filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		paletteViewer = new TableViewer(area, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		paletteViewer.getTable().setHeaderVisible(true);
		paletteViewer.getTable().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(520, 240).create());
		// The preview column has no text function, so it shows only the image; the other two
		// columns have no images.
		column("Preview", 320, null, previews);
		column("Name", 110, name -> name, null);
		column("Type", 100, ColorPaletteSelectionDialog::typeLabel, null);
		paletteViewer.setContentProvider(ArrayContentProvider.getInstance());
		String[] names = previews.keySet().toArray(new String[0]);
		// Case-insensitive sort, so e.g. "blues" comes before "Reds" instead of capitals sorting
		// first.
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		paletteViewer.setInput(names);
		paletteViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(org.eclipse.jface.viewers.Viewer viewer, Object parentElement, Object element) {
				// The query is trimmed, lower-cased and matched as a substring of the name or of
				// the type label, e.g. "div" keeps every Diverging palette; an empty query keeps
				// all rows.
				String query = filterText.getText().trim().toLowerCase();
				return query.isEmpty() || element.toString().toLowerCase().contains(query)
						|| typeLabel(element.toString()).toLowerCase().contains(query);
			}
		});
		filterText.addModifyListener(e -> paletteViewer.refresh());
		paletteViewer.addSelectionChangedListener(e -> {
			Object selected = ((IStructuredSelection) e.getSelection()).getFirstElement();
			if (selected != null) {
				paletteId = selected.toString();
			}
		});
		paletteViewer.addDoubleClickListener(e -> okPressed());
		// An initial id missing from the registry selects no row, yet paletteId keeps it, so OK
		// without a pick returns it unchanged.
		if (paletteId != null && previews.containsKey(paletteId)) {
			paletteViewer.setSelection(new StructuredSelection(paletteId), true);
		}
		return area;
	}

	private void column(String title, int width, java.util.function.Function<String, String> text, Map<String, Image> images) {
		TableViewerColumn column = new TableViewerColumn(paletteViewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text == null ? "" : text.apply(element.toString());
			}

			@Override
			public Image getImage(Object element) {
				return images == null ? null : images.get(element);
			}
		});
	}

	/** Sequential, Diverging or Qualitative, after the palette's type. */
	private static String typeLabel(String name) {
		// A palette with no info or no type counts as "seq"; any type other than the three known
		// ones is shown as its lower-cased value.
		PaletteDefinitions.PaletteInfo info = ImageUtils.instance.getPalette(name);
		String type = info == null || info.getType() == null ? "seq" : info.getType().toLowerCase();
		return switch (type) {
		case "div" -> "Diverging";
		case "qual" -> "Qualitative";
		case "seq" -> "Sequential";
		default -> type;
		};
	}

	@Override
	protected void computeResult() {
		// The result is an empty list only when null was passed in and nothing was picked.
		setResult(paletteId == null ? List.of() : List.of(paletteId));
	}
}
