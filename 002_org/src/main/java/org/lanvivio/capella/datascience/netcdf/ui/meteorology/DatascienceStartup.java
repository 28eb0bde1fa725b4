package org.lanvivio.capella.datascience.netcdf.ui.meteorology;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;

/**
 * Startup hook that ensures the Datascience/Meteorology Activity
 * listener is registered upon Eclipse IDE startup.
 */
public class DatascienceStartup implements IStartup {
    @Override
    public void earlyStartup() {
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
