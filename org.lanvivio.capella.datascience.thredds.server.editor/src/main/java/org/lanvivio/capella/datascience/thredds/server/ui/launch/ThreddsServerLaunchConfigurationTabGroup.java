/*
 * Gives the THREDDS launch configuration dialog two tabs, the server's main tab and then the
 * platform CommonTab, in the same order for every launch mode.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class ThreddsServerLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

    @Override
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        setTabs(new ILaunchConfigurationTab[] {
            new ThreddsServerMainLaunchTab(),
            new CommonTab()
        });
    }
}
