/*
 * Supplies the launch dialog for this configuration type with two tabs:
 * ThreddsHarvesterMainLaunchTab first, followed by the standard CommonTab.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class ThreddsHarvesterLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] { new ThreddsHarvesterMainLaunchTab(), new CommonTab() });
	}
}
