/*
 * Keeps a workbench activity enabled only while one specific perspective is active, and reports
 * each requested state to registered listeners. install() adds a window listener to the workbench
 * and a perspective listener to every open window, then syncs with the active window's
 * perspective. After that, window opens, window activations and perspective activations all call
 * setDatascienceActivityEnabled. That method caches the state in a static flag, updates the
 * activity manager's enabled set only when it really changes, and then notifies the listeners.
 * isDatascienceActivityEnabled prefers the activity manager's answer and falls back to the cached
 * flag.
 */
package org.lanvivio.capella.datascience.netcdf.ui.meteorology;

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
 * Central manager for Datascience / Meteorology Activity.
 * Enables the activity while the Datascience perspective is active.
 */
public class DatascienceActivityManager {
    public static final String DATASCIENCE_ACTIVITY_ID = "org.lanvivio.capella.datascience.activity"; //$NON-NLS-1$
    public static final String DATASCIENCE_PERSPECTIVE_ID = "org.lanvivio.capella.datascience.netcdf.ui.perspectives.DatascienceMainPerspective"; //$NON-NLS-1$
    
    /**
     * Receives the state passed to setDatascienceActivityEnabled, and is called even when the
     * activity manager's enabled set did not change.
     */
    public interface IDatascienceActivityListener {
        void datascienceActivityChanged(boolean enabled);
    }
    
    /**
     * A copy-on-write list lets notification iterate while listeners are added or removed from
     * other threads, with no ConcurrentModificationException.
     */
    private static final List<IDatascienceActivityListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set before any workbench check, so a call made headless or before the workbench runs still
     * marks the manager installed and is never retried.
     */
    private static volatile boolean installed = false;
    /**
     * Holds the last requested state. It is returned whenever the workbench or a defined activity
     * is unavailable.
     */
    private static volatile boolean fallbackEnabled = false;
    
    private static final IPerspectiveListener perspectiveListener = new IPerspectiveListener() {
        @Override
        public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            // Any other perspective, or a null descriptor, disables the activity.
            boolean isDatascience = perspective != null && DATASCIENCE_PERSPECTIVE_ID.equals(perspective.getId());
            setDatascienceActivityEnabled(isDatascience);
        }
        @Override
        public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
        }
    };
    
    private static final IWindowListener windowListener = new IWindowListener() {
        @Override
        public void windowOpened(IWorkbenchWindow window) {
            if (window != null) {
                // Windows opened after install get the perspective listener here. Windows already
                // open at install time are handled by install's own loop.
                window.addPerspectiveListener(perspectiveListener);
                IWorkbenchPage page = window.getActivePage();
                if (page != null && page.getPerspective() != null) {
                    boolean isDatascience = DATASCIENCE_PERSPECTIVE_ID.equals(page.getPerspective().getId());
                    setDatascienceActivityEnabled(isDatascience);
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
            if (window != null) {
                // Windows can show different perspectives, so switching windows re-syncs the state
                // to the perspective of the newly active window.
                IWorkbenchPage page = window.getActivePage();
                if (page != null && page.getPerspective() != null) {
                    boolean isDatascience = DATASCIENCE_PERSPECTIVE_ID.equals(page.getPerspective().getId());
                    setDatascienceActivityEnabled(isDatascience);
                }
            }
        }
        @Override
        public void windowDeactivated(IWorkbenchWindow window) {
        }
    };
    
    /**
     * Together with the installed check, synchronization ensures the hook-up runs at most once
     * even if several threads call it concurrently.
     */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        try {
            if (!PlatformUI.isWorkbenchRunning()) return;
            IWorkbench wb = PlatformUI.getWorkbench();
            if (wb == null) return;
            
            wb.addWindowListener(windowListener);
            
            // Windows that were open before install never fire windowOpened, so they are given the
            // perspective listener directly.
            for (IWorkbenchWindow win : wb.getWorkbenchWindows()) {
                if (win != null) {
                    win.addPerspectiveListener(perspectiveListener);
                }
            }
            
            IWorkbenchWindow activeWin = wb.getActiveWorkbenchWindow();
            if (activeWin != null) {
                IWorkbenchPage page = activeWin.getActivePage();
                if (page != null && page.getPerspective() != null) {
                    boolean isDatascience = DATASCIENCE_PERSPECTIVE_ID.equals(page.getPerspective().getId());
                    setDatascienceActivityEnabled(isDatascience);
                }
            }
        } catch (Throwable t) {
            // Fail safely headless / outside Eclipse OSGi
        }
    }
    
    /**
     * Checks the volatile flag without locking, so installed callers skip the lock entirely.
     * install() repeats the check under the lock.
     */
    public static void ensureInstalled() {
        if (!installed) {
            install();
        }
    }
    
    public static boolean isDatascienceActivityEnabled() {
        try {
            if (PlatformUI.isWorkbenchRunning()) {
                IWorkbench wb = PlatformUI.getWorkbench();
                if (wb != null) {
                    IWorkbenchActivitySupport support = wb.getActivitySupport();
                    if (support != null) {
                        IActivityManager am = support.getActivityManager();
                        if (am != null) {
                            IActivity activity = am.getActivity(DATASCIENCE_ACTIVITY_ID);
                            // If the activity id is not defined, the manager's answer is ignored
                            // and the cached flag decides instead.
                            if (activity != null && activity.isDefined()) {
                                return activity.isEnabled();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Fall back to the cached state
        }
        return fallbackEnabled;
    }
    
    public static void setDatascienceActivityEnabled(boolean enabled) {
        // Written first, so isDatascienceActivityEnabled reflects the request even if the
        // workbench update below fails or is skipped.
        fallbackEnabled = enabled;
        
        try {
            if (PlatformUI.isWorkbenchRunning()) {
                IWorkbench wb = PlatformUI.getWorkbench();
                if (wb != null) {
                    IWorkbenchActivitySupport support = wb.getActivitySupport();
                    if (support != null) {
                        IActivityManager am = support.getActivityManager();
                        if (am != null) {
                            // The enabled set is copied, edited and passed back whole, so other
                            // enabled activities survive. For example, disabling with {a,
                            // datascience} enabled removes the id, giving {a}, and writes it back.
                            // Enabling when the id is already present makes add return false, so
                            // nothing is written.
                            Set<String> currentIds = new HashSet<>(am.getEnabledActivityIds());
                            boolean changed;
                            if (enabled) {
                                changed = currentIds.add(DATASCIENCE_ACTIVITY_ID);
                            } else {
                                changed = currentIds.remove(DATASCIENCE_ACTIVITY_ID);
                            }
                            if (changed) {
                                support.setEnabledActivityIds(currentIds);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Keep only the cached state
        }
        
        // Listeners are notified whether or not the set changed, so repeated activations of the
        // same perspective produce repeated callbacks.
        notifyListeners(enabled);
    }
    
    public static void addDatascienceActivityListener(IDatascienceActivityListener listener) {
        // The contains check keeps each listener registered only once, and null listeners are
        // ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    public static void removeDatascienceActivityListener(IDatascienceActivityListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    private static void notifyListeners(boolean enabled) {
        // An exception thrown by one listener is swallowed, so the listeners after it are still
        // called.
        final Runnable notifyRunnable = () -> {
            for (IDatascienceActivityListener l : listeners) {
                try {
                    l.datascienceActivityChanged(enabled);
                } catch (Throwable t) {
                    // Avoid crashing if one external listener throws
                }
            }
        };
        
        // On the UI thread, where a current display exists, listeners run synchronously. Other
        // threads post the work to the default display asynchronously. If no usable display
        // exists, or posting throws, listeners run on the calling thread.
        Display d = Display.getCurrent();
        if (d != null && !d.isDisposed()) {
            notifyRunnable.run();
        } else {
            try {
                Display defaultDisplay = Display.getDefault();
                if (defaultDisplay != null && !defaultDisplay.isDisposed()) {
                    defaultDisplay.asyncExec(notifyRunnable);
                } else {
                    notifyRunnable.run();
                }
            } catch (Throwable t) {
                notifyRunnable.run();
            }
        }
    }
}
