/*
 * Opens a palette choice dialog for the active WMS editor, preselecting the config's palette, and
 * on confirmation stores the chosen palette in that config, marks the editor dirty and rebuilds
 * its image.
 */
package org.lanvivio.capella.datascience.wms.editor.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.ColorPaletteSelectionDialog;
import org.lanvivio.capella.datascience.wms.editor.WMSEditor;

/**
 * A handler to open the palette selection dialog for the active WMS editor.
 */
public class EditorSelectColorPaletteHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		if (window != null) {
			IWorkbenchPage page = window.getActivePage();
			if (page != null && page.getActiveEditor() instanceof WMSEditor) {
				WMSEditor editor = (WMSEditor) page.getActiveEditor();

				// Fallback preselection when the editor has no config or the config names no
				// palette.
				String initialPalette = "Spectral";
				if (editor.getImageVisualizationConfig() != null && editor.getImageVisualizationConfig().getPaletteId() != null) {
					initialPalette = editor.getImageVisualizationConfig().getPaletteId();
				}

				ColorPaletteSelectionDialog dlg = new ColorPaletteSelectionDialog(Display.getDefault().getActiveShell(), 0, initialPalette);
				// Only a return of zero applies a choice; any other return code leaves the editor
				// unchanged.
				if (dlg.open() == 0) {
					Object[] res = dlg.getResult();
					// Exactly one String result is accepted; empty, multiple or other-typed
					// results are ignored.
					if (res != null && res.length == 1 && res[0] instanceof String) {
						String palette = (String) res[0];
						if (editor.getImageVisualizationConfig() != null) {
							editor.getImageVisualizationConfig().setPaletteId(palette);
							editor.markDirty(true);
							editor.buildImage();
						}
					}
				}
			}
		}
		return null;
	}
}
