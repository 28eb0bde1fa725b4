package org.lanvivio.capella.datascience.services;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

/**
 * Stateless helper that is reached through the static instance field.
 */
public class LoggerUtil {

    static public LoggerUtil instance = new LoggerUtil();

    /**
     * This method configures Log4j to use a logging file with name
     * logFileName, located in the workspace instance area, for logging
     * messages in the application. The logging configuration file
     * log4j.properties of the plugin is loaded, and this method overrides the
     * file appender location within it.
     * 
     * @param logFileKey
     *            property key for the logging file
     * @param logFileName
     *            name of the logging file
     * @param confURL
     *            Log4j properties file path
     */
    public void initializeLog4j(final String logFileKey, final String logFileName, final URL confURL)
	    throws IOException {
	// FileLocator.toFileURL gives the bundle entry a file URL on disk, so FileInputStream can open
	// it by path.
	String propertiesFile = FileLocator.toFileURL(confURL).getFile();

	final Properties serverProps = new Properties();
	try (FileInputStream propertiesStream = new FileInputStream(propertiesFile)) {
	    serverProps.load(propertiesStream);
	}

	// osgi.instance.area holds a "file:" URL. For example, "file:/home/u/ws/" becomes
	// "/home/u/ws/" and the log file becomes "/home/u/ws/services.log".
	final Path path = new Path(System.getProperty("osgi.instance.area").replace("file:/", "/"));
	final String propsAbsFilename = path.append(logFileName).toOSString();
	// This has an effect only if log4j.properties defines an appender named "file".
	serverProps.setProperty("log4j.appender.file.File", propsAbsFilename);

	// Each loaded property is printed to standard output as key=value.
	serverProps.entrySet().stream().forEach(e -> {
	    System.out.println(e.getKey() + "=" + e.getValue());
	});

	PropertyConfigurator.configure(serverProps);
    }

}
