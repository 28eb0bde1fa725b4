/*
 * A single shared log4j appender prints each logging event as its level, logger name and rendered
 * message in a workbench console, which it creates and registers on the first event.
 */
package org.lanvivio.capella.datascience.netcdf.ui.logging;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/** Writes the messages of the loggers it is added to in the workbench's Console view ("Data science"). */
public class ConsoleLogAppender extends AppenderSkeleton {
	public static final ConsoleLogAppender instance = new ConsoleLogAppender();

	private MessageConsoleStream stream;

	private ConsoleLogAppender() {
	}

	@Override
	protected synchronized void append(LoggingEvent event) {
		// The console is made on the first event, not at construction, so nothing reaches the
		// console manager until something is logged; the method is synchronized so two threads
		// cannot create two consoles.
		if (stream == null) {
			MessageConsole console = new MessageConsole("Data science", null);
			ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
			stream = console.newMessageStream();
		}
		stream.println(event.getLevel() + " " + event.getLoggerName() + ": " + event.getRenderedMessage());
	}

	@Override
	public boolean requiresLayout() {
		// False, because append builds its line itself and uses no layout.
		return false;
	}

	@Override
	public void close() {
	}
}
