package org.lanvivio.capella.datascience.netcdf.ui.meteorology;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.lanvivio.capella.datascience.netcdf.ui.preferences.MeteorologySymbolPreferences;

/**
 * Startup hook that ensures the Datascience/Meteorology Activity
 * listener is registered upon Eclipse IDE startup.
 */
public class DatascienceStartup implements IStartup {
    @Override
    public void earlyStartup() {
        // the user's own meteorology symbols (preferences) join the registry's
        MeteorologySymbolPreferences.INSTANCE.initSyncWithRegistry();
        // earlyStartup runs off the UI thread, so install is handed to the display thread when one
        // exists. If there is none, it runs here.
        try {
            Display defaultDisplay = Display.getDefault();
            if (defaultDisplay != null && !defaultDisplay.isDisposed()) {
                defaultDisplay.asyncExec(DatascienceActivityManager::install);
            } else {
                DatascienceActivityManager.install();
            }
        } catch (Throwable t) {
            // ignore initialization failures
        }
    }
}
