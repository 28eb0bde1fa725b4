package org.lanvivio.capella.datascience.logging.impl;

import org.apache.log4j.Appender;

/** A logger of the data science plug-ins. */
public interface ILogger {

	void info(String message);

	void warn(String message);

	void error(String message);

	/** Also writes this logger's messages to the appender (once, however often it is added). */
	void addLogAppender(Appender appender);
}
