/*
 * Collects log messages from the plugin and from the JSch SSH library and sends each one to three
 * sinks: standard output or error, an append-only log file with size-based rotation, and a named
 * message console in the Eclipse workbench. Every entry point funnels into log, which builds one
 * timestamped line and passes it to writeToFile and then writeToConsole. File writes are
 * serialized on a shared lock, and the date formatter is guarded by its own monitor. The console
 * and its stream are created lazily and cached in static fields. Loading the class installs the
 * JSch logger through a static initializer.
 */
package org.lanvivio.capella.datascience.thredds.server.logging;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Lightweight centralized logging utility for the THREDDS Server Eclipse plugin.
 *
 * <p><b>How it works:</b></p>
 * <ul>
 *   <li><b>Standard System.out / System.err:</b> Produces log output in the Java Console and standard console.</li>
 *   <li><b>Logs File:</b> Writes logs to {@code <Eclipse workspace>/netcdf-thredds.log}
 *       (or the user home directory when no workspace is available).</li>
 *   <li><b>Eclipse Console:</b> Displays output in a dedicated "THREDDS Server Console" inside the Eclipse workbench.</li>
 * </ul>
 */
public final class ThreddsLogUtil {

    private static final String CONSOLE_NAME = "THREDDS Server Console";
    private static final String LOG_FILE_NAME = "netcdf-thredds.log";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; a file larger than this is rotated before the next line
     * is appended.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024; // 5MB
    /**
     * Number of rotated copies kept, named with the suffixes .1 to .5, where .1 is the newest.
     */
    private static final int MAX_BACKUPS = 5;
    /**
     * SimpleDateFormat is not thread-safe, so log wraps every use of it in a synchronized block on
     * this object.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * The console and the stream are cached here, filled on first use by the synchronized
     * getOrCreate methods and reused after that.
     */
    private static MessageConsole messageConsole;
    private static MessageConsoleStream consoleStream;
    /**
     * Guards rotation and append together, so concurrent log calls cannot interleave lines or
     * rotate the file during a write.
     */
    private static final Object LOCK = new Object();

    // ── JSch Logging SSH-Terminal console Integration ──

    static {
        // Runs once when the class is first loaded, so JSch output is captured as soon as any
        // logging method is used.
        initJSchLogging();
    }

    /**
     * Hook JCraft JSch internal SSH/SFTP messages and route them into ThreddsLogUtil.
     */
    public static void initJSchLogging() {
        try {
            JSch.setLogger(new Logger() {
                @Override
                public boolean isEnabled(int level) {
                    // Accepting every level forwards all JSch messages, including DEBUG, to every
                    // sink.
                    return true;
                }

                @Override
                public void log(int level, String message) {
                    // Unrecognized levels fall back to INFO, and FATAL is folded into ERROR so it
                    // also goes to standard error; for example, a JSch WARN message appears as
                    // [WARN ] [JSch-SSH].
                    String lvl = "INFO";
                    if (level == Logger.DEBUG) {
                        lvl = "DEBUG";
                    } else if (level == Logger.WARN) {
                        lvl = "WARN";
                    } else if (level == Logger.ERROR || level == Logger.FATAL) {
                        lvl = "ERROR";
                    }
                    ThreddsLogUtil.log(lvl, "JSch-SSH", message, null);
                }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * Directly record an SSH command executed by the user/system.
     */
    public static void logSshCommand(String command) {
        log("INFO", "JSch-SSH [CMD]", ">> " + command, null);
    }

    /**
     * Directly record an SSH command stdout/stderr output chunk.
     */
    public static void logSshOutput(String outputChunk) {
        // Blank or whitespace-only chunks are dropped, so streamed output does not produce empty
        // log lines.
        if (outputChunk != null && !outputChunk.trim().isEmpty()) {
            log("INFO", "JSch-SSH [OUT]", "<< " + outputChunk.trim(), null);
        }
    }

    /**
     * Directly record an SFTP file action/upload step.
     */
    public static void logSftpAction(String action, String details) {
        log("INFO", "JSch-SFTP", "[" + action + "] " + details, null);
    }

    private ThreddsLogUtil() {
        // Prevent instantiation
    }

    // ── Convenience log methods ──────────────────────────────────────────────

    public static void info(String source, String message) {
        log("INFO", source, message, null);
    }

    public static void info(String message) {
        log("INFO", "THREDDS", message, null);
    }

    public static void warn(String source, String message) {
        log("WARN", source, message, null);
    }

    public static void warn(String message) {
        log("WARN", "THREDDS", message, null);
    }

    public static void error(String source, String message) {
        log("ERROR", source, message, null);
    }

    public static void error(String source, String message, Throwable throwable) {
        log("ERROR", source, message, throwable);
    }

    public static void error(String message, Throwable throwable) {
        log("ERROR", "THREDDS", message, throwable);
    }

    public static void error(String message) {
        log("ERROR", "THREDDS", message, null);
    }

    // ── Core method ──────────────────────────────────────────────────────────

    /**
     * Logs a message to standard Java output, the log file, and the Eclipse Console view.
     */
    public static void log(String level, String source, String message, Throwable t) {
        String timestamp;
        synchronized (DATE_FORMAT) {
            timestamp = DATE_FORMAT.format(new Date());
        }

        // %-5s left-justifies the level to five characters, so INFO becomes "INFO " and lines of
        // different levels stay aligned, as in [<timestamp>] [INFO ] [THREDDS] message.
        String formatted = String.format("[%s] [%-5s] [%s] %s", timestamp, level, source, message);
        // The full stack trace of a throwable is appended after a newline, so one log entry can
        // span several lines in every sink.
        if (t != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            formatted += "\n" + sw.toString();
        }

        // 1. Output to standard System.out / System.err
        if ("ERROR".equals(level)) {
            // Only the level ERROR goes to standard error; WARN and every other level go to
            // standard output.
            System.err.println(formatted);
        } else {
            System.out.println(formatted);
        }

        // 2. Write to the physical log file (synchronized internally)
        writeToFile(formatted);

        // 3. Output to the actual interactive Eclipse Console Workbench view
        writeToConsole(formatted, "ERROR".equals(level));
    }

    // ── File writing ──────────────────────────────────────────────────────────

    private static File getLogFile() {
        try {
            // Uses the workspace root when the platform is running and has an instance location.
            // Any failure here falls back to the user's home directory, or to the current
            // directory when user.home is unset.
            if (Platform.isRunning() && Platform.getLocation() != null) {
                return new File(Platform.getLocation().toFile(), LOG_FILE_NAME);
            }
        } catch (Throwable ignore) {
        }
        // Fallback to user home directory
        String userHome = System.getProperty("user.home", ".");
        return new File(userHome, LOG_FILE_NAME);
    }

    private static void writeToFile(String line) {
        synchronized (LOCK) {
            try {
                File logFile = getLogFile();
                // The size is checked before appending, so a file can grow past the limit by the
                // line that crosses it; after a rotation, the append below creates a new base
                // file.
                if (logFile.exists() && logFile.length() > MAX_FILE_SIZE) {
                    rotateLogFiles(logFile);
                }
                // Creates any missing directories on the path, so the first write does not fail.
                if (logFile.getParentFile() != null && !logFile.getParentFile().exists()) {
                    logFile.getParentFile().mkdirs();
                }
                // The file is opened in append mode and closed after each line, so no handle is
                // held between calls.
                try (PrintWriter pw = new PrintWriter(new FileWriter(logFile, true))) {
                    pw.println(line);
                }
            } catch (Throwable ignore) {
                // File logging failures are ignored
            }
        }
    }

    private static void rotateLogFiles(File baseFile) {
        try {
            // With MAX_BACKUPS at 5, the sequence is: delete .5, rename .4 to .5, .3 to .4, .2 to
            // .3, .1 to .2, then the base file to .1.
            File oldest = new File(baseFile.getAbsolutePath() + "." + MAX_BACKUPS);
            if (oldest.exists()) {
                oldest.delete();
            }
            // Counting down means each rename targets a slot that was just vacated; counting up
            // would move .1 onto .2 before .2 had been moved out of the way.
            for (int i = MAX_BACKUPS - 1; i >= 1; i--) {
                File current = new File(baseFile.getAbsolutePath() + "." + i);
                File next = new File(baseFile.getAbsolutePath() + "." + (i + 1));
                if (current.exists()) {
                    current.renameTo(next);
                }
            }
            File first = new File(baseFile.getAbsolutePath() + ".1");
            baseFile.renameTo(first);
        } catch (Throwable ignore) {
        }
    }

    // ── Console appending (Eclipse console view) ──────────────────────────

    private static void writeToConsole(final String line, final boolean isError) {
        try {
            // Returns early when no workbench is running, so only standard output and the file
            // receive the line.
            if (!Platform.isRunning() || !PlatformUI.isWorkbenchRunning()) {
                return; // Skip in headless or non-workbench mode
            }

            // Write message stream
            MessageConsole console = getOrCreateConsole();
            if (console != null) {
                MessageConsoleStream stream = getOrCreateStream(console);
                if (stream != null) {
                    stream.println(line);
                }
            }
        } catch (Throwable ignore) {
            // Console failures are ignored
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls create at most one console.
     */
    private static synchronized MessageConsole getOrCreateConsole() {
        if (messageConsole != null) {
            return messageConsole;
        }

        try {
            if (!PlatformUI.isWorkbenchRunning()) {
                return null;
            }

            ConsolePlugin plugin = ConsolePlugin.getDefault();
            if (plugin == null) {
                return null;
            }

            IConsoleManager conMan = plugin.getConsoleManager();
            if (conMan == null) {
                return null;
            }

            // Check if our console already exists
            for (IConsole c : conMan.getConsoles()) {
                if (CONSOLE_NAME.equals(c.getName())) {
                    messageConsole = (MessageConsole) c;
                    return messageConsole;
                }
            }

            // Create console
            messageConsole = new MessageConsole(CONSOLE_NAME, null);
            conMan.addConsoles(new IConsole[] { messageConsole });

            // Automatically show the console view
            Display display = Display.getDefault();
            if (display != null && !display.isDisposed()) {
                display.asyncExec(() -> {
                    try {
                        // Checks for an active window and page because the queued task may run
                        // while the workbench has no active window or page.
                        if (PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
                                && PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() != null) {
                            IConsoleView view = (IConsoleView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                                    .getActivePage().showView("org.eclipse.ui.console.ConsoleView");
                            if (view != null) {
                                view.display(messageConsole);
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                });
            }
            return messageConsole;
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static synchronized MessageConsoleStream getOrCreateStream(MessageConsole console) {
        // A closed stream is replaced with a new one from the console, so writes keep working
        // after the cached stream has been closed.
        if (consoleStream != null && !consoleStream.isClosed()) {
            return consoleStream;
        }

        if (console != null) {
            consoleStream = console.newMessageStream();
            return consoleStream;
        }
        return null;
    }
}
