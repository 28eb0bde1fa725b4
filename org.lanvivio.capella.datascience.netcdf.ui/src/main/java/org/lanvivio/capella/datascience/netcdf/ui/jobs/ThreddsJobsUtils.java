/*
 * Offers the user a list of the workspace's open projects and returns the one picked, as the place
 * a job writes its output.
 */
package org.lanvivio.capella.datascience.netcdf.ui.jobs;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/** Helpers of the jobs that write into the workspace. */
public final class ThreddsJobsUtils {

	private ThreddsJobsUtils() {
	}

	/** Asks for an open project of the workspace; null when cancelled. */
	public static IProject selectIProjectFromDialog(Shell shell) {
		ListDialog dialog = new ListDialog(shell);
		dialog.setTitle("Select Project");
		dialog.setMessage("Project to write into:");
		dialog.setContentProvider(ArrayContentProvider.getInstance());
		dialog.setLabelProvider(new WorkbenchLabelProvider());
		// Closed projects are filtered out, so only open projects are offered; with none open the
		// list is empty.
		dialog.setInput(java.util.Arrays.stream(ResourcesPlugin.getWorkspace().getRoot().getProjects())
				.filter(IProject::isOpen).toArray());
		// Cancel, or OK with nothing selected, both give null; otherwise only the first selected
		// element is returned.
		if (dialog.open() != Window.OK || dialog.getResult() == null || dialog.getResult().length == 0) {
			return null;
		}
		// The cast holds because the input holds only projects.
		return (IProject) dialog.getResult()[0];
	}
}
