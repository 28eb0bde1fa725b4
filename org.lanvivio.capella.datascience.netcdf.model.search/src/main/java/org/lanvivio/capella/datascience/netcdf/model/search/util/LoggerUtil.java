/*
 * Configures log4j from a properties file given by a bundle URL, redirecting the file appender
 * into the OSGi instance area. The URL is resolved to a local file, its properties are loaded, the
 * appender path is replaced and every property is printed to standard output before log4j is
 * configured.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

public class LoggerUtil {

	public static LoggerUtil instance = new LoggerUtil() ;

	public void initializeLog4j(String logFileKey, String logFileName, URL confURL) throws IOException {
		String propertiesFile = FileLocator.toFileURL(confURL).getFile();  	
		Properties props = new Properties();     
		try (FileInputStream in = new FileInputStream(propertiesFile)) {
			props.load(in);
		}
		// The osgi.instance.area property must be set. Its URL prefix is stripped, so
		// "file:/C:/ws/" becomes "/C:/ws/".
		Path path = new Path(System.getProperty("osgi.instance.area").replace("file:/", "/"));
		String propsAbsFilename = path.append(logFileName).toOSString();
		// This overrides whatever file path the loaded configuration named.
		props.setProperty("log4j.appender.file.File", propsAbsFilename);
		props.entrySet().stream().forEach(e -> System.out.println(e.getKey() + "=" + e.getValue()));
		PropertyConfigurator.configure(props);
	}
}
