package org.lanvivio.capella.datascience.logging.impl;

/** A logger of the data science plug-ins. */
public interface ILogger {

	void info(String message);

	void error(String message);
}
