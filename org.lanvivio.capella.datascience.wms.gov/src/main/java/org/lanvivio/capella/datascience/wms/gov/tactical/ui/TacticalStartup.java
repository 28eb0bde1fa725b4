package org.lanvivio.capella.datascience.wms.gov.tactical.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;

/**
 * Provides an early startup hook that initializes the tactical activity monitoring system
 * when the workbench begins loading.
 */
public class TacticalStartup implements IStartup {

    @Override
    public void earlyStartup() {
        // Early install triggering safely on the UI thread
        try {
            // earlyStartup is called off the UI thread, so install is queued onto the display
            // thread, which its window and page access needs.
            Display defaultDisplay = Display.getDefault();
            if (defaultDisplay != null && !defaultDisplay.isDisposed()) {
                defaultDisplay.asyncExec(TacticalActivityManager::install);
            } else {
                TacticalActivityManager.install();
            }
        } catch (Throwable ignored) {
            // Gracefully ignore if workbench isn't running
        }
    }
}
