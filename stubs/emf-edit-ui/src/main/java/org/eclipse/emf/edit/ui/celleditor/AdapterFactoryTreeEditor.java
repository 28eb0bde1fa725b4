/*
 * Part of the stand-in for the org.eclipse.emf.edit.ui bundle (not on Maven Central): edits a tree
 * item's text in place. A second, slow click on the one selected item opens a text field on it when
 * the adapter factory's IUpdateableItemText adapter gives the item an editable text; Enter or leaving
 * the field hands the new text to that adapter, Escape drops it. A click that selects the item, and a
 * double click, open nothing.
 */
package org.eclipse.emf.edit.ui.celleditor;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IUpdateableItemText;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AdapterFactoryTreeEditor {

	protected final Tree tree;

	protected final AdapterFactory adapterFactory;

	private final TreeEditor editor;

	/** The item that the user selected last, and when (ms). */
	private TreeItem selected;

	private long selectedAt;

	/** The item clicked again, until the double-click time has passed without a double click. */
	private TreeItem pending;

	public AdapterFactoryTreeEditor(Tree tree, AdapterFactory adapterFactory) {
		this.tree = tree;
		this.adapterFactory = adapterFactory;
		editor = new TreeEditor(tree);
		editor.grabHorizontal = true;
		editor.minimumWidth = 50;
		tree.addListener(SWT.Selection, event -> {
			// some platforms report a click on the selected item again as a selection: only a change counts
			if (event.item != selected) {
				selected = (TreeItem) event.item;
				selectedAt = System.currentTimeMillis();
			}
		});
		tree.addListener(SWT.MouseUp, event -> {
			TreeItem item = tree.getItem(new Point(event.x, event.y));
			int doubleClickTime = tree.getDisplay().getDoubleClickTime();
			boolean again = item != null && item == selected && event.button == 1 && (event.stateMask & SWT.MODIFIER_MASK) == 0
					&& tree.getSelectionCount() == 1 && tree.getSelection()[0] == item
					&& System.currentTimeMillis() - selectedAt > doubleClickTime;
			pending = again ? item : null;
			if (again) {
				tree.getDisplay().timerExec(doubleClickTime, () -> {
					if (pending == item && !item.isDisposed()) {
						pending = null;
						editItem(item);
					}
				});
			}
		});
		tree.addListener(SWT.MouseDoubleClick, event -> pending = null);
	}

	/** Opens the text field on the item, when its object has an editable text. */
	protected void editItem(TreeItem item) {
		Object object = item.getData();
		Object adapter = adapterFactory == null || object == null ? null : adapterFactory.adapt(object, IUpdateableItemText.class);
		String text = adapter instanceof IUpdateableItemText ? ((IUpdateableItemText) adapter).getUpdateableText(object) : null;
		if (text == null) {
			return;
		}
		IUpdateableItemText updateable = (IUpdateableItemText) adapter;
		Text field = new Text(tree, SWT.BORDER);
		field.setText(text);
		field.selectAll();
		boolean[] done = { false };
		Runnable commit = () -> {
			if (!done[0]) {
				done[0] = true;
				String newText = field.getText();
				field.dispose();
				if (!newText.equals(text)) {
					updateable.setText(object, newText);
				}
			}
		};
		field.addListener(SWT.DefaultSelection, event -> commit.run());
		field.addListener(SWT.FocusOut, event -> commit.run());
		field.addListener(SWT.Traverse, event -> {
			if (event.detail == SWT.TRAVERSE_ESCAPE) {
				done[0] = true;
				field.dispose();
				event.doit = false;
			}
		});
		editor.setEditor(field, item);
		field.setFocus();
	}
}
