/*
 * Shows the variable names of an NCEditor as a flat tree in the Outline view and keeps the
 * selection in step with the editor in both directions. createControl installs providers that
 * label each name with the type and shape from the editor's per-variable configuration, registers
 * the page as its own selection listener and fills the tree through refresh. User clicks are
 * forwarded to editor.selectVariable. updateSelection pushes the editor's choice into the tree
 * under the isUpdatingSelection guard, so that programmatic selection is not sent back. Requests
 * for a property sheet page are delegated to the editor.
 */
package org.lanvivio.capella.datascience.nc.editor;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.lanvivio.capella.datascience.netcdf.ui.views.VariableVisualizationConfiguration;

/**
 * Outline view for the NetCDF editor: shows a list of visualizable variables and synchronizes selection with the
 * editor.
 */
public class NCEditorOutlinePage extends ContentOutlinePage implements ISelectionChangedListener, IAdaptable {

	private final NCEditor editor;
	/**
	 * True only while updateSelection sets the tree selection. selectionChanged checks it to
	 * ignore the event that setSelection fires, so the editor is not asked to select the variable
	 * it just reported.
	 */
	private boolean isUpdatingSelection = false;

	/**
	 * Creates a new outline page bound to the given {@link NCEditor}.
	 *
	 * @param editor The editor instance
	 */
	public NCEditorOutlinePage(NCEditor editor) {
		this.editor = editor;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.Page#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		TreeViewer viewer = getTreeViewer();
		// Elements are variable-name Strings, so hash lookup maps each one to its tree item by
		// equals and hashCode; a name that appears twice in the input would collide.
		viewer.setUseHashlookup(true);
		// a tree viewer needs a tree content provider: the variable names, without children
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// The input is the List of names passed by refresh, and each name becomes a
				// top-level element.
				return ArrayContentProvider.getInstance().getElements(input);
			}

			@Override
			public Object[] getChildren(Object element) {
				return new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return false;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof String varName) {
					VariableVisualizationConfiguration config = editor.getVariableConfig(varName);
					if (config != null && config.getVariable() != null) {
						VariableType var = config.getVariable();
						// Example: a variable named temp whose type is float and whose shape is
						// time lat lon is labelled "temp (float) [time lat lon]"; a null type or
						// shape just drops that part.
						String typeStr = var.getType() != null ? " (" + var.getType() + ")" : "";
						String shapeStr = var.getShape() != null ? " [" + var.getShape() + "]" : "";
						return varName + typeStr + shapeStr;
					}
					// Names with no configuration or no variable fall back to the bare name.
					return varName;
				}
				return super.getText(element);
			}

			@Override
			public Image getImage(Object element) {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
			}
		});
		viewer.addSelectionChangedListener(this);
		// Making the tree viewer the site's selection provider lets other workbench parts see the
		// selected variable name.
		getSite().setSelectionProvider(viewer);

		// Set initial data and selection
		refresh();
	}

	/**
	 * Refreshes the outline tree contents and selection based on the editor state.
	 */
	public void refresh() {
		TreeViewer viewer = getTreeViewer();
		// Before createControl, or after the control is disposed, there is no live tree and
		// refresh does nothing.
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed()) {
			List<String> vars = editor.getAvailableVariableNames();
			viewer.setInput(vars);

			String currentVar = editor.getCurrentVariableName();
			// The editor's current variable is only selected when it is among the listed names;
			// otherwise the tree keeps whatever selection setInput left.
			if (currentVar != null && vars.contains(currentVar)) {
				updateSelection(currentVar);
			}
		}
	}

	/**
	 * Updates the outline selection to match the given variable name.
	 *
	 * @param varName Variable to select
	 */
	public void updateSelection(String varName) {
		TreeViewer viewer = getTreeViewer();
		if (viewer != null && viewer.getControl() != null && !viewer.getControl().isDisposed() && varName != null) {
			isUpdatingSelection = true;
			try {
				// The true argument reveals the selected item, scrolling it into view.
				viewer.setSelection(new StructuredSelection(varName), true);
			} finally {
				// Resetting in finally keeps the flag from staying true if setSelection throws,
				// which would make later user clicks be ignored.
				isUpdatingSelection = false;
			}
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		if (isUpdatingSelection)
			return;

		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		// Only the first selected element is forwarded, and only when it is a String.
		if (!selection.isEmpty() && selection.getFirstElement() instanceof String varName) {
			editor.selectVariable(varName);
		}
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// The property sheet page is the only adapter given, and it is taken from the editor, so
		// the outline and the editor share one page.
		if (IPropertySheetPage.class.equals(adapter)) {
			return editor != null ? editor.getAdapter(adapter) : null;
		}
		return null;
	}
}
