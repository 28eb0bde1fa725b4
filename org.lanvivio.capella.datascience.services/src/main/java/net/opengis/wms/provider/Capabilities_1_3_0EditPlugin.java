package net.opengis.wms.provider;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

/** The plug-in holding the WMS capabilities model and its icons (icons/full/obj16/). */
public final class Capabilities_1_3_0EditPlugin extends EMFPlugin {
	public static final Capabilities_1_3_0EditPlugin INSTANCE = new Capabilities_1_3_0EditPlugin();

	private static Implementation plugin;

	private Capabilities_1_3_0EditPlugin() {
		super(new ResourceLocator[0]);
	}

	@Override
	public ResourceLocator getPluginResourceLocator() {
		return getPlugin();
	}

	/** The plug-in of this bundle; its bundle is the one of this class. */
	public static synchronized Implementation getPlugin() {
		if (plugin == null) {
			plugin = new Implementation();
		}
		return plugin;
	}

	public static class Implementation extends EclipsePlugin {
	}
}
