/*
 * Edits a working copy of the user's meteorology symbols in a table with Add, Edit and Remove
 * buttons, and hands the list to MeteorologySymbolPreferences only when OK is pressed. init fills
 * the copy from the registry, and createContents binds the table to that same list. Each change is
 * made on the list and then shown by a viewer refresh, and Restore Defaults empties the list.
 */
package org.lanvivio.capella.datascience.netcdf.ui.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolDefinition;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolRegistry;

/**
 * Preference page of the user's own meteorology symbols (added to or replacing the built-in ones in
 * the meteorology menus of the WMS map): add, edit, remove, restore the defaults.
 */
public class MeteorologySymbolsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	public static final String ID = "org.lanvivio.capella.datascience.netcdf.ui.preferences.MeteorologySymbolsPreferencePage"; //$NON-NLS-1$

	/** Working copy; stored by performOk. */
	private final List<MeteorologySymbolDefinition> symbols = new ArrayList<>();
	private TableViewer viewer;

	public MeteorologySymbolsPreferencePage() {
		super("Meteorology Symbols"); //$NON-NLS-1$
		setDescription("Your own weather symbols, offered with the built-in ones when placing meteorology features on a WMS map."); //$NON-NLS-1$
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(MeteorologySymbolPreferences.INSTANCE.getPreferenceStore());
		MeteorologySymbolPreferences.INSTANCE.initSyncWithRegistry();
		// Only the registry's user symbols are copied in, and each later change stays in this list
		// until performOk.
		symbols.addAll(MeteorologySymbolRegistry.getInstance().getUserSymbols());
	}

	@Override
	protected Control createContents(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(2, false));
		viewer = new TableViewer(main, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				MeteorologySymbolDefinition symbol = (MeteorologySymbolDefinition) element;
				return symbol.getName() + " (" + symbol.getCategory() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		// The viewer is given the list itself, not a copy, so every change to symbols shows once
		// viewer.refresh() runs.
		viewer.setInput(symbols);
		viewer.addDoubleClickListener(e -> edit(false));
		Composite buttons = new Composite(main, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		button(buttons, "Add...", () -> edit(true)); //$NON-NLS-1$
		button(buttons, "Edit...", () -> edit(false)); //$NON-NLS-1$
		button(buttons, "Remove", () -> { //$NON-NLS-1$
			// With nothing selected getFirstElement returns null, and the remove changes nothing
			// unless the list holds a null.
			symbols.remove(((IStructuredSelection) viewer.getSelection()).getFirstElement());
			viewer.refresh();
		});
		return main;
	}

	private static void button(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, e -> action.run());
	}

	/** Opens the symbol dialog on a new symbol, or on the selected one, which it replaces. */
	private void edit(boolean isNew) {
		MeteorologySymbolDefinition selected = (MeteorologySymbolDefinition) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		// Edit and double-click do nothing without a selection, while Add works with or without
		// one.
		if (!isNew && selected == null) {
			return;
		}
		// A new symbol opens the dialog with no symbol to start from.
		MeteorologySymbolEditDialog dialog = new MeteorologySymbolEditDialog(getShell(), isNew ? null : selected, isNew);
		if (dialog.open() == Window.OK) {
			if (isNew) {
				symbols.add(dialog.getSymbol());
			} else {
				// indexOf finds the first entry equal to the selection, and the dialog's result
				// takes that slot, so the order of the list is kept.
				symbols.set(symbols.indexOf(selected), dialog.getSymbol());
			}
			viewer.refresh();
		}
	}

	@Override
	protected void performDefaults() {
		// Only the working copy is emptied here; nothing is stored until performOk.
		symbols.clear();
		viewer.refresh();
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		// A fresh ArrayList is passed, so later edits to this page's list do not change the list
		// that was saved.
		MeteorologySymbolPreferences.INSTANCE.saveSymbols(new ArrayList<>(symbols));
		// True lets the preference dialog close.
		return true;
	}
}
