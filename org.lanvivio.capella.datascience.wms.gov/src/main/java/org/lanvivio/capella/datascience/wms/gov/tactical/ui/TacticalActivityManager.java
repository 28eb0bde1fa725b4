package org.lanvivio.capella.datascience.wms.gov.tactical.ui;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivity;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;

/**
 * Manages the automatic triggering of the WMS Tactical Engine activity.
 * Enables the activity when the tactical perspective is active and disables it otherwise.
 * Degrades gracefully when no UI/Workbench is present.
 */
public class TacticalActivityManager {

    /** The tactical activity ID */
    public static final String TACTICAL_ACTIVITY_ID = "org.lanvivio.capella.datascience.wms.gov.tactical.activity";

    /** The tactical perspective ID */
    public static final String TACTICAL_PERSPECTIVE_ID = "org.lanvivio.capella.datascience.wms.tactical.perspective";

    /**
     * Listener interface to listen for tactical activity enablement changes across the workbench.
     */
    public interface ITacticalActivityListener {
        /**
         * Called when the tactical activity is enabled or disabled dynamically.
         *
         * @param enabled true if enabled, false otherwise.
         */
        void tacticalActivityChanged(boolean enabled);
    }

    /**
     * Copy-on-write lets notification iterate a snapshot while listeners add or remove themselves,
     * even from inside a callback.
     */
    private static final List<ITacticalActivityListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the unsynchronized check in ensureInstalled sees the write made inside install.
     */
    private static volatile boolean installed = false;
    /**
     * Holds the last requested state. It is returned whenever the workbench or the activity cannot
     * be queried.
     */
    private static volatile boolean fallbackEnabled = false;

    private static final IPerspectiveListener perspectiveListener = new IPerspectiveListener() {
        @Override
        public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            // Any other perspective, or a null one, disables the activity.
            boolean isTactical = perspective != null && TACTICAL_PERSPECTIVE_ID.equals(perspective.getId());
            setTacticalActivityEnabled(isTactical);
        }

        @Override
        public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
            // No-op
        }
    };

    private static final IWindowListener windowListener = new IWindowListener() {
        @Override
        public void windowOpened(IWorkbenchWindow window) {
            if (window != null) {
                // New windows get the perspective listener. windowClosed removes it again.
                window.addPerspectiveListener(perspectiveListener);
                // Check initial active state of the new window
                IWorkbenchPage page = window.getActivePage();
                if (page != null && page.getPerspective() != null) {
                    boolean isTactical = TACTICAL_PERSPECTIVE_ID.equals(page.getPerspective().getId());
                    setTacticalActivityEnabled(isTactical);
                }
            }
        }

        @Override
        public void windowClosed(IWorkbenchWindow window) {
            if (window != null) {
                window.removePerspectiveListener(perspectiveListener);
            }
        }

        @Override
        public void windowActivated(IWorkbenchWindow window) {
            // Switching windows re-evaluates the state from that window's current perspective.
            if (window != null) {
                IWorkbenchPage page = window.getActivePage();
                if (page != null && page.getPerspective() != null) {
                    boolean isTactical = TACTICAL_PERSPECTIVE_ID.equals(page.getPerspective().getId());
                    setTacticalActivityEnabled(isTactical);
                }
            }
        }

        @Override
        public void windowDeactivated(IWorkbenchWindow window) {
            // No-op
        }
    };

    /**
     * Activates the listeners on all existing and newly opened workbench windows.
     * Only the first call has an effect; does nothing if no workbench is running.
     */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        // The flag is set before any workbench access, so a headless or failed attempt is never
        // retried.
        installed = true;

        try {
            if (!PlatformUI.isWorkbenchRunning()) {
                return;
            }

            IWorkbench wb = PlatformUI.getWorkbench();
            if (wb == null) {
                return;
            }

            // Listen to new windows
            wb.addWindowListener(windowListener);

            // Add to active windows
            for (IWorkbenchWindow win : wb.getWorkbenchWindows()) {
                if (win != null) {
                    // Windows that are already open at install time are not reported through
                    // windowOpened, so they are attached here.
                    win.addPerspectiveListener(perspectiveListener);
                }
            }

            // Initial state check on the active window
            IWorkbenchWindow activeWin = wb.getActiveWorkbenchWindow();
            if (activeWin != null) {
                IWorkbenchPage page = activeWin.getActivePage();
                if (page != null && page.getPerspective() != null) {
                    boolean isTactical = TACTICAL_PERSPECTIVE_ID.equals(page.getPerspective().getId());
                    setTacticalActivityEnabled(isTactical);
                }
            }
        } catch (Throwable ignored) {
            // Gracefully ignore if headless or workbench unavailable
        }
    }

    /**
     * Installs the listener system if it has not been installed yet.
     */
    public static void ensureInstalled() {
        // This is an unsynchronized fast path. install re-checks the flag under its lock.
        if (!installed) {
            install();
        }
    }

    /**
     * Verifies whether the tactical activity is currently enabled in the workbench.
     * Falls back gracefully to manually tracked state if the workbench or activity manager is unavailable.
     *
     * @return true if the tactical activity is enabled.
     */
    public static boolean isTacticalActivityEnabled() {
        try {
            if (PlatformUI.isWorkbenchRunning()) {
                IWorkbench wb = PlatformUI.getWorkbench();
                if (wb != null) {
                    IWorkbenchActivitySupport support = wb.getActivitySupport();
                    if (support != null) {
                        IActivityManager am = support.getActivityManager();
                        if (am != null) {
                            IActivity activity = am.getActivity(TACTICAL_ACTIVITY_ID);
                            // An activity that is unknown or undefined falls back to the
                            // remembered state.
                            if (activity != null && activity.isDefined()) {
                                return activity.isEnabled();
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Safely fall through to backup state
        }
        return fallbackEnabled;
    }

    /**
     * Toggles and enforces the registered workbench activity enablement.
     * Gracefully falls back to memory-based tracking if the UI context is disposed or inaccessible.
     *
     * @param enabled true to enable, false to disable the activity.
     */
    public static void setTacticalActivityEnabled(boolean enabled) {
        // Updated first, so the remembered state matches the request even if the workbench calls
        // below throw.
        fallbackEnabled = enabled;
        try {
            if (PlatformUI.isWorkbenchRunning()) {
                IWorkbench wb = PlatformUI.getWorkbench();
                if (wb != null) {
                    IWorkbenchActivitySupport support = wb.getActivitySupport();
                    if (support != null) {
                        IActivityManager am = support.getActivityManager();
                        if (am != null) {
                            // The enabled set is replaced as a whole, so the current ids are
                            // copied to keep every other activity's state.
                            Set<String> currentIds = new HashSet<>(am.getEnabledActivityIds());
                            boolean changed;
                            if (enabled) {
                                changed = currentIds.add(TACTICAL_ACTIVITY_ID);
                            } else {
                                changed = currentIds.remove(TACTICAL_ACTIVITY_ID);
                            }
                            // Skips the workbench call when the activity is already in the
                            // requested state.
                            if (changed) {
                                support.setEnabledActivityIds(currentIds);
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Ignore safely
        }
        // Listeners are notified on every call, even when nothing changed. For example, each
        // window activation in the same perspective fires again.
        notifyListeners(enabled);
    }

    /**
     * Registers a listener for activity enablement changes.
     *
     * @param listener Target listener.
     */
    public static void addTacticalActivityListener(ITacticalActivityListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Unregisters a listener.
     *
     * @param listener Target listener.
     */
    public static void removeTacticalActivityListener(ITacticalActivityListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private static void notifyListeners(boolean enabled) {
        // A listener that throws does not stop the remaining listeners.
        Runnable notifyRunnable = () -> {
            for (ITacticalActivityListener l : listeners) {
                try {
                    l.tacticalActivityChanged(enabled);
                } catch (Throwable ignored) {
                    // Ignore listener runtime exceptions
                }
            }
        };

        // Ensure UI thread execution if Display is active
        Display d = Display.getCurrent();
        // On the UI thread, listeners run synchronously. Otherwise they are queued on the default
        // display and may run after this method returns.
        if (d != null && !d.isDisposed()) {
            notifyRunnable.run();
        } else {
            try {
                Display defaultDisplay = Display.getDefault();
                if (defaultDisplay != null && !defaultDisplay.isDisposed()) {
                    defaultDisplay.asyncExec(notifyRunnable);
                } else {
                    // With no usable display, listeners run on the calling thread.
                    notifyRunnable.run();
                }
            } catch (Throwable ignored) {
                // Run synchronously if display access is rejected in headless mode
                notifyRunnable.run();
            }
        }
    }
}
