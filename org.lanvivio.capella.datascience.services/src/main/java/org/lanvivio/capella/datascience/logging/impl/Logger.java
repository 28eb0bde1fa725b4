package org.lanvivio.capella.datascience.logging.impl;

import org.apache.log4j.Appender;

/** Loggers of the data science plug-ins, handing on to Log4j (configured by the services bundle). */
public class Logger implements ILogger {
	private final org.apache.log4j.Logger logger;

	private Logger(Class<?> clazz) {
		logger = org.apache.log4j.Logger.getLogger(clazz);
	}

	public static ILogger getLogger(Class<?> clazz) {
		return new Logger(clazz);
	}

	@Override
	public void info(String message) {
		logger.info(message);
	}

	@Override
	public void warn(String message) {
		logger.warn(message);
	}

	@Override
	public void error(String message) {
		logger.error(message);
	}

	@Override
	public void addLogAppender(Appender appender) {
		logger.addAppender(appender);
	}
}
