/*
 * Formats solver activity messages with a timestamp and level, sends them to a Log4j logger named
 * "THREDDS-SOLVER", and mirrors the formatted line to an Eclipse message console that is reached
 * only through reflection. The public helpers each build a message string and pass it through
 * info, warn or error into log(level, message, t), which calls Log4j first and then
 * writeToEclipseConsole. Console access is lazy: a one-time probe records whether the workbench
 * and console plugin are present, then the console and its stream are created on first use and
 * kept in static fields. Reflective failures are swallowed, so Log4j output is unaffected when no
 * workbench is running.
 */
package org.lanvivio.capella.datascience.server.thredds.solvers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.command.Command;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.services.ObservationType;

/**
 * Symbolic name: org.lanvivio.capella.datascience.server.thredds
 *
 *
 * Utility to log the THREDDS Solvers' activity to both a
 * dedicated Eclipse console view (if available) and the Log4j backend.
 *
 */
public final class ThreddsSolverLogUtil {

	public static final String CONSOLE_NAME = "THREDDS Solvers Console";

	private static final Logger logger = Logger.getLogger("THREDDS-SOLVER");
	/**
	 * SimpleDateFormat keeps mutable state and is shared by every thread that logs, which is why
	 * log formats the timestamp inside a block synchronized on this instance.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Typed as Object because every console type is reached through reflection; once a lookup
	 * succeeds the result is cached here and reused for all later writes.
	 */
	private static Object messageConsole;
	private static Object consoleStream;
	/**
	 * consoleChecked guards the availability probe so it runs once per class load;
	 * consoleAvailable holds its outcome and stays false in a headless run.
	 */
	private static boolean consoleChecked = false;
	private static boolean consoleAvailable = false;

	private ThreddsSolverLogUtil() {
		// Utility class
	}

	/**
	 * Log at INFO level.
	 *
	 * @param message the message text
	 */
	public static void log(String message) {
		// Alias kept for callers that log without a level; it delegates to info.
		info(message);
	}

	public static void info(String message) {
		log("INFO", message, null);
	}

	public static void warn(String message) {
		log("WARN", message, null);
	}

	public static void error(String message) {
		log("ERROR", message, null);
	}

	public static void error(String message, Throwable t) {
		log("ERROR", message, t);
	}

	/**
	 * Internal log routine. Delegates to Log4j and to the dedicated Eclipse
	 * console page (in a reflective, OSGi-availability-safe manner).
	 */
	public static void log(String level, String message, Throwable t) {
		String timestamp;
		synchronized (DATE_FORMAT) {
			timestamp = DATE_FORMAT.format(new Date());
		}

		// The %-5s pads the level to five characters, so "INFO" becomes "INFO " and lines line up
		// with "ERROR". This formatted line goes only to the console; Log4j receives the bare
		// message.
		String formatted = String.format("[%s] [%-5s] [THREDDS-SOLVER] %s", timestamp, level, message);

		// 1. Logging with backend (Log4j)
		if ("ERROR".equalsIgnoreCase(level)) {
			if (t != null) {
				logger.error(message, t);
			} else {
				logger.error(message);
			}
		} else if ("WARN".equalsIgnoreCase(level)) {
			logger.warn(message);
		} else {
			logger.info(message);
		}

		// 2. Write to Eclipse Console Page
		writeToEclipseConsole(formatted, t);
	}

	/**
	 * Logs the beginning of resolution pass.
	 */
	public static void logResolutionStart(Object target, List<String> requestedResolutions) {
		// For a dataset, the URL and the service keys are appended only when present. Requested
		// kinds [wms] yield " [Requested Kinds: [wms]]", and a null or empty list yields " [All
		// Kinds]", in line with matchesResolutionKind accepting every solver in that case.
		StringBuilder sb = new StringBuilder();
		sb.append("===> Starting subnodes solvers resolution for: ");

		if (target instanceof TDSDataset ds) {
			sb.append("Dataset '").append(ds.getName()).append("'");
			if (ds.getUrl() != null && !ds.getUrl().isEmpty()) {
				sb.append(" (URL: ").append(ds.getUrl()).append(")");
			}
			if (ds.getServiceUrls() != null && !ds.getServiceUrls().isEmpty()) {
				sb.append(" [Services: ").append(ds.getServiceUrls().keySet()).append("]");
			}
		} else if (target instanceof TDSElement elem) {
			sb.append(elem.eClass().getName()).append(" '").append(elem.getName()).append("'");
		} else if (target != null) {
			sb.append(target.toString());
		} else {
			sb.append("null");
		}

		if (requestedResolutions != null && !requestedResolutions.isEmpty()) {
			sb.append(" [Requested Kinds: ").append(requestedResolutions).append("]");
		} else {
			sb.append(" [All Kinds]");
		}

		info(sb.toString());
	}

	/**
	 * Logs individual solver evaluation.
	 */
	public static void logSolverEvaluation(String solverName, String resolutionKind, Object target) {
		info(String.format("  -> Evaluating solver: %s (kind: '%s') on %s", solverName, resolutionKind,
				getTargetLabel(target)));
	}

	/**
	 * Logs solver matching status.
	 */
	public static void logSolverMatch(String solverName, String resolutionKind, Object target, boolean matched,
			String reason) {
		if (matched) {
			info(String.format("  [MATCH] Solver '%s' (%s) MATCHED %s. Reason: %s", solverName, resolutionKind,
					getTargetLabel(target), reason));
		} else {
			info(String.format("  [SKIP]  Solver '%s' (%s) did not match %s. Reason: %s", solverName, resolutionKind,
					getTargetLabel(target), reason));
		}
	}

	/**
	 * Logs service discovery candidate URLs.
	 */
	public static void logCandidateUrlsDiscovered(Object target, List<String> candidateUrls) {
		// candidateUrls must not be null, because size() is called on it directly.
		info(String.format("     Discovered %d candidate URL(s) for %s: %s", candidateUrls.size(), getTargetLabel(target),
				candidateUrls));
	}

	/**
	 * Logs NcML/XML retrieval status for a candidate URL.
	 */
	public static void logXmlRetrieval(String url, boolean success, String details) {
		if (success) {
			info(String.format("     Successfully retrieved XML/NcML from candidate: %s [%s]", url, details));
		} else {
			warn(String.format("     Could not retrieve XML/NcML from candidate: %s [%s]", url, details));
		}
	}

	/**
	 * Logs the detailed result of the classifier analysis: file format, feature
	 * type, variables inspected and the resulting {@link ObservationType} (or
	 * null if the classifier did not match any specialized type).
	 */
	public static void logClassification(String datasetName, String url, String fileFormat, String featureType,
			Set<String> sampleVars, ObservationType detectedType, String details) {
		StringBuilder sb = new StringBuilder();
		sb.append("     Classifier analysis for '").append(datasetName != null ? datasetName : url).append("':\n");
		sb.append("       - file_format  : ").append(fileFormat.isEmpty() ? "<none>" : fileFormat).append("\n");
		sb.append("       - featureType  : ").append(featureType.isEmpty() ? "<none>" : featureType).append("\n");
		if (sampleVars != null && !sampleVars.isEmpty()) {
			// At most 15 variable names are printed, in the set's iteration order. With 20
			// variables, the first 15 appear, followed by " (+5 more)".
			int limit = Math.min(sampleVars.size(), 15);
			sb.append("       - variables    : ").append(sampleVars.stream().limit(limit).toList());
			if (sampleVars.size() > limit) {
				sb.append(" (+").append(sampleVars.size() - limit).append(" more)");
			}
			sb.append("\n");
		}
		sb.append("       -> Result: ");
		// A null detectedType is reported as the generic NcML fallback rather than as an error.
		if (detectedType != null) {
			sb.append("SPECIALIZED [").append(detectedType.getCode()).append("] (")
					.append(detectedType.getStandardName()).append(")");
		} else {
			sb.append("GENERIC NCML (fallback - not recognized as specialized observation)");
		}
		if (details != null && !details.isEmpty()) {
			sb.append(" (").append(details).append(")");
		}
		info(sb.toString());
	}

	/**
	 * Logs a created Command.
	 */
	public static void logCommandCreated(String solverName, Command command, Object target) {
		// A null command prints "null" and canExecute=false. Otherwise canExecute() is actually
		// invoked on the command just to build this log line.
		info(String.format("  [COMMAND] Solver '%s' created command: %s (canExecute=%b) for %s", solverName,
				command != null ? command.getClass().getSimpleName() : "null", command != null && command.canExecute(),
				getTargetLabel(target)));
	}

	/**
	 * Logs executed Command.
	 */
	public static void logCommandExecution(Command command, Object target, boolean success) {
		if (success) {
			info(String.format("  [EXECUTED] Command %s successfully executed on %s",
					command != null ? command.getClass().getSimpleName() : "null", getTargetLabel(target)));
		} else {
			warn(String.format("  [EXEC-FAILED] Command %s execution failed or canExecute was false on %s",
					command != null ? command.getClass().getSimpleName() : "null", getTargetLabel(target)));
		}
	}

	/**
	 * Logs tree expansion.
	 */
	public static void logTreeExpansion(Object parent, Object[] children) {
		// A null children array is reported as 0 children.
		int count = (children != null) ? children.length : 0;
		info(String.format("  [TREE-EXPAND] Expanding node %s -> %d child(ren) resolved", getTargetLabel(parent), count));
	}

	/**
	 * Builds the short label shared by the per-target log lines. A dataset shows its name, or its
	 * URL when the name is null. Any other object shows its simple class name plus its identity
	 * hash in hex, so an identity hash of 255 on a Foo prints "Foo@ff".
	 */
	private static String getTargetLabel(Object target) {
		if (target instanceof TDSDataset ds) {
			return "Dataset '" + (ds.getName() != null ? ds.getName() : ds.getUrl()) + "'";
		}
		if (target instanceof TDSElement elem) {
			return elem.eClass().getName() + " '" + elem.getName() + "'";
		}
		if (target != null) {
			return target.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(target));
		}
		return "null";
	}

	// ---------------------------------------------------------
	// ECLIPSE UI CONSOLE INTEGRATION (with OSGi availability-safety)
	// ---------------------------------------------------------

	private static void writeToEclipseConsole(String line, Throwable t) {
		// Catching Throwable also absorbs linkage errors such as missing UI classes, so a console
		// problem never propagates into the solver that is logging.
		try {
			checkConsoleAvailability();
			if (!consoleAvailable) {
				return;
			}

			Object stream = getOrCreateConsoleStream();
			if (stream != null) {
				// println is looked up on the stream's runtime class for each call. A stack trace
				// is rendered into a string and written as one extra println after the message
				// line.
				Method printlnMethod = stream.getClass().getMethod("println", String.class);
				printlnMethod.invoke(stream, line);

				if (t != null) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					t.printStackTrace(pw);
					printlnMethod.invoke(stream, sw.toString());
				}
			}
		} catch (Throwable e) {
			// Ignore reflective failures safely to avoid breaking logging flow
		}
	}

	/**
	 * Checks once whether the Eclipse workbench and console plugin are available.
	 */
	private static void checkConsoleAvailability() {
		if (consoleChecked) {
			return;
		}
		// The flag is set before the probe runs, so a probe that throws is not retried on later
		// calls.
		consoleChecked = true;

		// Class.forName throws when the workbench bundle is not visible, which lands in the catch
		// and leaves the console marked unavailable. Otherwise the console is enabled only if the
		// workbench reports that it is running and the console plugin class loads.
		try {
			// Check if we are running inside Eclipse IDE by loading PlatformUI
			Class<?> platformUIClass = Class.forName("org.eclipse.ui.PlatformUI");
			Method isRunningMethod = platformUIClass.getMethod("isWorkbenchRunning");
			Boolean isRunning = (Boolean) isRunningMethod.invoke(null);
			if (Boolean.TRUE.equals(isRunning)) {
				// Verify the console plugin can be loaded
				Class.forName("org.eclipse.ui.console.ConsolePlugin");
				consoleAvailable = true;
			}
		} catch (Throwable ignored) {
			// Not running in Eclipse / headless environment
			consoleAvailable = false;
		}
	}

	/**
	 * The first non-null stream is cached and reused. If no console can be obtained, nothing is
	 * cached, so the next call tries again.
	 */
	private static Object getOrCreateConsoleStream() {
		if (consoleStream != null) {
			return consoleStream;
		}

		try {
			Object console = getOrCreateMessageConsole();
			if (console == null) {
				return null;
			}

			Method newMessageStream = console.getClass().getMethod("newMessageStream");
			consoleStream = newMessageStream.invoke(console);
			return consoleStream;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Synchronized so that concurrent first calls cannot each register a console. An already
	 * registered console named CONSOLE_NAME is reused before a new one is created.
	 */
	private static synchronized Object getOrCreateMessageConsole() {
		if (messageConsole != null) {
			return messageConsole;
		}

		try {
			Class<?> consolePluginClass = Class.forName("org.eclipse.ui.console.ConsolePlugin");
			Method getDefault = consolePluginClass.getMethod("getDefault");
			Object plugin = getDefault.invoke(null);
			if (plugin == null) {
				return null;
			}

			Method getConsoleManager = plugin.getClass().getMethod("getConsoleManager");
			Object conMan = getConsoleManager.invoke(plugin);
			if (conMan == null) {
				return null;
			}

			// Check if a console with this name already exists
			Method getConsoles = conMan.getClass().getMethod("getConsoles");
			Object[] consoles = (Object[]) getConsoles.invoke(conMan);
			if (consoles != null) {
				for (Object c : consoles) {
					Method getName = c.getClass().getMethod("getName");
					String name = (String) getName.invoke(c);
					if (CONSOLE_NAME.equals(name)) {
						messageConsole = c;
						return messageConsole;
					}
				}
			}

			// Create a new console
			Class<?> messageConsoleClass = Class.forName("org.eclipse.ui.console.MessageConsole");
			Constructor<?> constructor = messageConsoleClass.getConstructor(String.class,
					Class.forName("org.eclipse.jface.resource.ImageDescriptor"));
			// A null image descriptor creates the console without an icon.
			messageConsole = constructor.newInstance(CONSOLE_NAME, null);

			// Add console to manager
			Class<?> iconsoleClass = Class.forName("org.eclipse.ui.console.IConsole");
			// addConsoles takes an IConsole[] parameter, so the array is built with the interface
			// as its component type. The getMethod lookup by array.getClass() would not find the
			// method with a plain Object[].
			Object array = Array.newInstance(iconsoleClass, 1);
			Array.set(array, 0, messageConsole);
			Method addConsoles = conMan.getClass().getMethod("addConsoles", array.getClass());
			addConsoles.invoke(conMan, array);

			// Try to display console view asynchronously on SWT UI thread
			tryShowConsoleView();

			return messageConsole;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * View operations must run on the SWT UI thread while logging may come from any thread, so the
	 * work is queued with asyncExec. A disposed display is skipped. The queued task stops silently
	 * at the first null in the workbench, window, page chain.
	 */
	private static void tryShowConsoleView() {
		try {
			// Schedule the creation/showing of the Console view on the Display thread
			Class<?> displayClass = Class.forName("org.eclipse.swt.widgets.Display");
			Method getDefaultDisplay = displayClass.getMethod("getDefault");
			Object display = getDefaultDisplay.invoke(null);
			if (display != null) {
				Method isDisposed = display.getClass().getMethod("isDisposed");
				if (Boolean.TRUE.equals(isDisposed.invoke(display))) {
					return;
				}

				Method asyncExec = display.getClass().getMethod("asyncExec", Runnable.class);
				Runnable openTask = () -> {
					try {
						Class<?> platformUIClass = Class.forName("org.eclipse.ui.PlatformUI");
						Method getWorkbench = platformUIClass.getMethod("getWorkbench");
						Object workbench = getWorkbench.invoke(null);
						if (workbench == null) {
							return;
						}

						Method getActiveWorkbenchWindow = workbench.getClass().getMethod("getActiveWorkbenchWindow");
						Object window = getActiveWorkbenchWindow.invoke(workbench);
						if (window == null) {
							return;
						}

						Method getActivePage = window.getClass().getMethod("getActivePage");
						Object page = getActivePage.invoke(window);
						if (page == null) {
							return;
						}

						Method showView = page.getClass().getMethod("showView", String.class);
						Object view = showView.invoke(page, "org.eclipse.ui.console.ConsoleView");
						// display() brings this console to the front inside the Console view,
						// which may already be showing another console.
						if (view != null && messageConsole != null) {
							// Tell the Console View to display our panel
							Class<?> iconsoleClass = Class.forName("org.eclipse.ui.console.IConsole");
							Method displayConsole = view.getClass().getMethod("display", iconsoleClass);
							displayConsole.invoke(view, messageConsole);
						}
					} catch (Throwable ignored) {
						// Ignore if UI is closing or headless
					}
				};
				asyncExec.invoke(display, openTask);
			}
		} catch (Throwable ignored) {
			// Ignore
		}
	}
}
