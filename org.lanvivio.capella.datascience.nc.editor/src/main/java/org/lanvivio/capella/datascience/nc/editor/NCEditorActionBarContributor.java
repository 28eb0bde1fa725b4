/*
 * Tracks which NCEditor the workbench makes active. When one becomes active, it has the editor
 * bind its toolbar contributions and hands the toolbar's items to PartContributionHelper together
 * with that editor. Any other editor type clears the stored reference.
 */
package org.lanvivio.capella.datascience.nc.editor;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.lanvivio.capella.datascience.netcdf.ui.utils.PartContributionHelper;

/**
 * Action bar contributor for the {@link NCEditor}.
 */
public class NCEditorActionBarContributor extends EditorActionBarContributor {

	private NCEditor activeEditor;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.part.EditorActionBarContributor#setActiveEditor(org.eclipse.
	 * ui.IEditorPart)
	 */
	@Override
	public void setActiveEditor(IEditorPart targetEditor) {
		super.setActiveEditor(targetEditor);

		if (targetEditor instanceof NCEditor) {
			activeEditor = (NCEditor) targetEditor;
			activeEditor.bindToolbarContributions();

			// Exceptions while binding the toolbar items are swallowed, so a failure here does not
			// propagate out of editor activation.
			try {
				if (getActionBars() != null && getActionBars().getToolBarManager() != null) {
					PartContributionHelper.bindContributionItems(getActionBars().getToolBarManager().getItems(),
							activeEditor);
				}
			} catch (Exception e) {
				// no-op
			}
		} else {
			activeEditor = null;
		}
	}

	public NCEditor getActiveEditor() {
		return activeEditor;
	}
}
