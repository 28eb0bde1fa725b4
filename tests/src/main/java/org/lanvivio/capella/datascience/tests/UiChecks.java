/*
 * Runs checks against a running workbench and keeps the tally: it checks that the window is open
 * and that each listed bundle is resolved, runs the product's preference initializer, loads a WMS
 * file, then hands itself to the other check classes in a fixed order, and they report through
 * check and fail. The pass count and the failure names are the shared state; report prints the
 * tally and returns the number of failures. waitMillis keeps the event loop turning while a
 * condition is awaited, and find walks a widget tree.
 */
package org.lanvivio.capella.datascience.tests;

import org.eclipse.swt.widgets.Widget;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import java.util.function.BooleanSupplier;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import net.opengis.wms.DocumentRoot;

/** The checks; each prints PASS or FAIL, the last line is "N passed, N failed". */
class UiChecks {
	/** The project's bundles that the build brings into the workbench, with its library wrap and stand-ins. */
	static final List<String> PROJECT_BUNDLES = Arrays.asList(
			"org.lanvivio.capella.datascience.libs",
			"org.lanvivio.kitalpha.ad.viewpoint.dsl",
			"org.lanvivio.stubs.netcdf",
			"org.lanvivio.stubs.emf.edit.ui",
			"org.lanvivio.stubs.aws",
			"org.lanvivio.capella.datascience.services",
			"org.lanvivio.capella.cdo.ta.ext",
			"org.lanvivio.capella.cdoxml.ta",
			"org.lanvivio.capella.core.diagram.helpers",
			"org.lanvivio.capella.scenario.editor.dsl",
			"org.lanvivio.kitalpha.product",
			"org.lanvivio.stubs.docker",
			"org.lanvivio.capella.datascience.thredds.server.core.uimodel",
			"org.lanvivio.capella.datascience.thredds.server.edit",
			"org.lanvivio.stubs.emf.search",
			"org.lanvivio.capella.datascience.netcdf.model.search",
			"org.lanvivio.capella.datascience.netcdf.model.search.ui",
			"org.lanvivio.capella.datascience.wms.gov",
			"org.lanvivio.capella.datascience.wms.editor",
			"org.lanvivio.capella.datascience.netcdf.ui.s3",
			"org.lanvivio.capella.datascience.services.jupyter",
			"org.lanvivio.capella.examples.s3drop",
			"org.lanvivio.stubs.draw2d",
			"org.lanvivio.stubs.sis.utils",
			"org.lanvivio.capella.datascience.netcdf.ui",
			"org.lanvivio.capella.datascience.nc.editor",
			"org.lanvivio.capella.datascience.netcdf.ui.menus",
			"org.lanvivio.capella.datascience.thredds.server.editor");

	/**
	 * Only a count, while failures keeps names, because report prints and returns the number of
	 * failures.
	 */
	private int passed;
	private final List<String> failures = new ArrayList<>();

	void run(IWorkbench workbench) throws Exception {
		check("workbench window is open", workbench.getActiveWorkbenchWindow() != null);
		Bundle[] installed = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles();
		for (String id : PROJECT_BUNDLES) {
			Bundle bundle = Arrays.stream(installed).filter(b -> id.equals(b.getSymbolicName())).findFirst().orElse(null);
			// Any state past INSTALLED (RESOLVED, STARTING, ACTIVE) counts as resolved; a bundle
			// that is not installed at all fails the check without a start attempt.
			boolean resolved = bundle != null && bundle.getState() != Bundle.INSTALLED;
			if (bundle != null && !resolved) {
				try {
					bundle.start(); // says which requirement is missing
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			check("bundle " + id + " is resolved", resolved);
		}
		check("the product's preference initializer runs", runInitializer("org.lanvivio.kitalpha.product"));
		check("a WMS capabilities file loads through the workbench's registrations", loadsWmsCapabilities());
		// The order matters: each later class relies on what an earlier one left or started, as
		// the comments on these lines say.
		new SearchChecks(this, workbench.getActiveWorkbenchWindow().getActivePage()).run(); // before ThreddsChecks, which answers every dialog from then on
		new NetcdfChecks(this, workbench.getActiveWorkbenchWindow().getActivePage()).run();
		new ThreddsChecks(this, workbench.getActiveWorkbenchWindow().getActivePage()).run();
		// Built here, before ServerChecks and WmsChecks run, but run only at the end.
		ServerUiChecks serverUi = new ServerUiChecks(this, workbench.getActiveWorkbenchWindow());
		new ServerChecks(this).run();
		new WmsChecks(this, workbench.getActiveWorkbenchWindow().getActivePage()).run(); // after ServerChecks, which starts the Docker server
		new JupyterS3Checks(this, workbench.getActiveWorkbenchWindow().getActivePage()).run(); // after ServerChecks: drops a file of its Docker server
		serverUi.run();
		String shot = System.getProperty("checks.screenshot");
		if (shot != null) {
			screenshot(workbench.getDisplay(), shot);
		}
	}

	/** The controls of that type in the composite and below it. */
	static <T extends Widget> List<T> find(Composite parent, Class<T> type) {
		// Depth first: a matching composite is added before its own matches, and parent itself is
		// never tested; e.g. a shell holding a composite that holds a Text yields just that Text.
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite c) {
				found.addAll(find(c, type));
			}
		}
		return found;
	}

	/** Runs the event loop until the condition holds or the time (ms) is over. */
	static boolean waitMillis(BooleanSupplier condition, long millis) {
		// Must be called on a thread that owns a Display, since Display.getCurrent() is null
		// elsewhere and the loop would then fail.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before the clock, so a condition already true returns true even
		// with 0 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// An empty timer wakes sleep within about 50 ms, so the condition is tested again even
			// when no other event arrives.
			display.timerExec(50, () -> {
			});
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return true;
	}

	/** The body of a GET, "" when it fails. */
	static String get(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(5000);
			// Any status but 200, a connect over 2 s, a read over 5 s or any other exception all
			// give "", so callers cannot tell a failure from an empty body.
			return connection.getResponseCode() == 200 ? new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** Saves a picture of the screen (-Dchecks.screenshot=FILE.png), to look at what the checks left. */
	private static void screenshot(Display display, String file) {
		// Drains every pending event, paint events included, before the screen is copied.
		while (display.readAndDispatch()) {
			// let the parts paint
		}
		// The image spans the whole display, and copyArea fills it from its top left corner.
		Image image = new Image(display, display.getBounds().width, display.getBounds().height);
		GC gc = new GC(display);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		// Always PNG, whatever extension the file name has.
		loader.save(file, SWT.IMAGE_PNG);
		image.dispose();
	}

	/** As the WMS request handler does: a bare resource set, a .wms file. */
	private static boolean loadsWmsCapabilities() throws Exception {
		Path file = Files.createTempFile("capabilities", ".wms");
		Files.writeString(file, "<WMS_Capabilities xmlns='http://www.opengis.net/wms' version='1.3.0'>"
				+ "<Service><Name>WMS</Name><Title>T</Title></Service><Capability><Layer><Name>sst</Name></Layer></Capability></WMS_Capabilities>");
		// A fresh resource set has no registrations of its own, so loading the .wms file depends
		// on the global ones.
		Resource resource = new ResourceSetImpl().getResource(URI.createFileURI(file.toString()), true);
		// Expects the layer name "sst" written above; a file that loads with another shape throws
		// instead of returning false.
		return ((DocumentRoot) resource.getContents().get(0)).getWMSCapabilities().getCapability().getLayer().getName().equals("sst");
	}

	/** Runs the preference initializer that the bundle registers, as the preference service does. */
	private static boolean runInitializer(String bundleId) throws Exception {
		// Only the first matching initializer runs; false when the bundle registers none.
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.core.runtime.preferences")) {
			if ("initializer".equals(element.getName()) && bundleId.equals(element.getContributor().getName())) {
				((AbstractPreferenceInitializer) element.createExecutableExtension("class")).initializeDefaultPreferences();
				return true;
			}
		}
		return false;
	}

	/**
	 * A failure goes through fail, so failed checks and explicit fails are recorded the same way.
	 */
	void check(String name, boolean ok) {
		if (ok) {
			passed++;
			System.out.println("PASS " + name);
		} else {
			fail(name);
		}
	}

	void fail(String name) {
		failures.add(name);
		System.out.println("FAIL " + name);
	}

	int report() {
		// With nothing recorded, a failure is added so the result is never 0; e.g. 0 passed and 0
		// failed prints "0 passed, 1 failed" and returns 1.
		if (passed == 0 && failures.isEmpty()) {
			fail("no check ran: the workbench did not start (see the log above)");
		}
		System.out.println(passed + " passed, " + failures.size() + " failed");
		return failures.size();
	}
}
