package org.lanvivio.capella.datascience.netcdf.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** The NetCDF plot plug-in: its preference store and log. */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.lanvivio.capella.datascience.netcdf.ui"; //$NON-NLS-1$

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/** An image of this plug-in (path relative to it), kept by the plug-in's image registry. */
	public static Image getImage(String path) {
		Image image = plugin.getImageRegistry().get(path);
		if (image == null) {
			plugin.getImageRegistry().put(path, imageDescriptorFromPlugin(PLUGIN_ID, path));
			image = plugin.getImageRegistry().get(path);
		}
		return image;
	}
}
