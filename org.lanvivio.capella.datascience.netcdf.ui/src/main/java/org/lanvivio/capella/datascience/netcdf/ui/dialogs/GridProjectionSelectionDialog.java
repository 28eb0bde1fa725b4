/*
 * Lists every EPSG code from CRSUtils.getAllEpsgCRS with its coordinate reference system name,
 * filtered by a substring of that label, and returns the picked code. projectionId starts as the
 * code the caller gives and changes only on a non-empty selection. computeResult hands it back as
 * the only result.
 */
package org.lanvivio.capella.datascience.netcdf.ui.dialogs;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.sis.utils.CRSUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Picks the projection (coordinate reference system) of a plot from the EPSG codes known, with a
 * filter on code and name. The result is the code, e.g. "EPSG:32633" (getResult()[0]).
 */
public class GridProjectionSelectionDialog extends SelectionStatusDialog {

	private String projectionId;
	private TableViewer viewer;
	private Text filterText;

	public GridProjectionSelectionDialog(Shell parent, int style, String currentProjectionId) {
		super(parent);
		setShellStyle(getShellStyle() | style | SWT.RESIZE);
		setTitle("Select Grid Projection");
		this.projectionId = currentProjectionId;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Map<String, CoordinateReferenceSystem> all = CRSUtils.getAllEpsgCRS();
		filterText = new Text(area, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		filterText.setMessage("Filter by code or name...");
		filterText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		viewer = new TableViewer(area, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).hint(420, 300).create());
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The label is the code, two spaces, then the CRS name, and the filter below
				// matches against this same text, so one query can hit either part.
				return element + "  " + all.get(element).getName().getCode();
			}
		});
		// Rows follow the key set's own order and are not sorted.
		viewer.setInput(all.keySet().toArray());
		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(org.eclipse.jface.viewers.Viewer v, Object parentElement, Object element) {
				String query = filterText.getText().trim().toLowerCase();
				// The filter gets each row's text from the viewer's label provider instead of
				// rebuilding the label.
				return query.isEmpty() || ((LabelProvider) viewer.getLabelProvider()).getText(element).toLowerCase().contains(query);
			}
		});
		filterText.addModifyListener(e -> viewer.refresh());
		viewer.addSelectionChangedListener(e -> {
			Object selected = ((IStructuredSelection) e.getSelection()).getFirstElement();
			if (selected != null) {
				projectionId = selected.toString();
			}
		});
		viewer.addDoubleClickListener(e -> okPressed());
		// the plots write EPSG codes as "EPSG:4326" or "epsg::4326"
		String current = projectionId == null ? "" : projectionId.toUpperCase().replace("::", ":");
		// Only the table selection uses the normalised form; projectionId keeps the caller's
		// spelling, so OK without a new pick returns it unchanged.
		if (all.containsKey(current)) {
			viewer.setSelection(new StructuredSelection(current), true);
		}
		return area;
	}

	@Override
	protected void computeResult() {
		setResult(projectionId == null ? List.of() : List.of(projectionId));
	}
}
