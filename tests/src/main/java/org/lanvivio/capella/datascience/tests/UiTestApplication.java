package org.lanvivio.capella.datascience.tests;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;

/**
 * Starts a workbench, runs {@link UiChecks} inside its event loop, closes it and returns 0 when every
 * check passed, else 1.
 */
public class UiTestApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		context.applicationRunning();
		Display display = PlatformUI.createDisplay();
		UiChecks checks = new UiChecks();
		try {
			if (PlatformUI.createAndRunWorkbench(display, new Advisor(checks)) == PlatformUI.RETURN_UNSTARTABLE) {
				checks.fail("workbench could not be started");
			}
		} finally {
			display.dispose();
		}
		return Integer.valueOf(checks.report() == 0 ? 0 : 1);
	}

	@Override
	public void stop() {
		// the workbench closes itself once the checks ran
	}

	private static class Advisor extends WorkbenchAdvisor {
		private final UiChecks checks;

		Advisor(UiChecks checks) {
			this.checks = checks;
		}

		@Override
		public void initialize(IWorkbenchConfigurer configurer) {
			super.initialize(configurer);
			configurer.setSaveAndRestore(false);
			IDE.registerAdapters(); // as the IDE does: the workspace's resources show in navigators
		}

		/** As in the IDE: the workspace, which navigators such as the Datascience Navigator show. */
		@Override
		public IAdaptable getDefaultPageInput() {
			return ResourcesPlugin.getWorkspace().getRoot();
		}

		@Override
		public String getInitialWindowPerspectiveId() {
			return "org.eclipse.ui.resourcePerspective";
		}

		@Override
		public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
			configurer.setInitialSize(new Point(1280, 800));
			configurer.setShowMenuBar(true);
			configurer.setShowCoolBar(true);
			configurer.setShowStatusLine(true);
			return new WorkbenchWindowAdvisor(configurer) {
			};
		}

		@Override
		public void postStartup() {
			// a short delay lets the workbench deliver its own start-up events before it is closed again
			Display.getCurrent().timerExec(1000, () -> {
				try {
					checks.run(PlatformUI.getWorkbench());
				} catch (Throwable t) {
					checks.fail("unexpected " + t);
					t.printStackTrace();
				} finally {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
					PlatformUI.getWorkbench().close();
				}
			});
		}
	}
}
