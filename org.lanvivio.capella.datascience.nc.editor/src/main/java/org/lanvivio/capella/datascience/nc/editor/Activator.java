package org.lanvivio.capella.datascience.nc.editor;

import java.net.URL;

import org.apache.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.lanvivio.capella.datascience.services.LoggerUtil;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.lanvivio.capella.datascience.nc.editor"; //$NON-NLS-1$
	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The singleton is set only after super.start succeeds and is cleared in stop, so
		// getDefault() and getImage() must not be used outside that window.
		plugin = this;

		// LOGGING - Log4j initialization (for the Editor) with CUSTOM route
		final URL confURL = context.getBundle().getEntry("resources/log4j.properties"); //$NON-NLS-1$
		// Log4j is configured from this bundle's resources file before any logger is obtained, so
		// the first log line already uses that configuration.
		LoggerUtil.instance.initializeLog4j("log4j.nc.editor.logging.file", "nc-editor.log", confURL); //$NON-NLS-1$//$NON-NLS-1$
		Logger LOGGER = Logger.getLogger(getClass());
		LOGGER.info("Netcdf Editor is being initialized");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the singleton instance of the {@link Activator} class.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * @param aImgPath path of the image inside this plug-in
	 * @return the {@link Image} at the given path.
	 */
	public static Image getImage(String aImgPath) {
		ImageDescriptor imgDesc = imageDescriptorFromPlugin(PLUGIN_ID, aImgPath);
		if (imgDesc != null) {
			// Images are cached in the plug-in's registry under their path, so each path is
			// created once; the registry owns the image and callers must not dispose it.
			Image img = getDefault().getImageRegistry().get(aImgPath);
			if (img == null) {
				img = imgDesc.createImage();
				getDefault().getImageRegistry().put(aImgPath, img);
			}
			return img;
		}
		// Returns null when the path does not resolve inside this plug-in.
		return null;
	}
}
