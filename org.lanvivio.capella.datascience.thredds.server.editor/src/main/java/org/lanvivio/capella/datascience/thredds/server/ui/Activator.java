package org.lanvivio.capella.datascience.thredds.server.ui;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.lanvivio.capella.datascience.thredds.server.ui.docker.ThreddsDockerDoctorLifecycleDelegate;
import org.lanvivio.capella.datascience.thredds.server.ui.docker.ThreddsDockerFileBridgeImpl;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the THREDDS server views, editors, launches and wizards: its images, the
 * Docker implementations that the server core hands its Docker work to (lifecycle delegate, file
 * bridge, endpoint resolver), and the registry's default servers.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.lanvivio.capella.datascience.thredds.server.editor";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		ThreddsDockerLifecycleManager.setDelegate(new ThreddsDockerDoctorLifecycleDelegate());
		ThreddsDockerFileBridgeImpl bridge = new ThreddsDockerFileBridgeImpl();
		ThreddsSftpClient.setDockerFileBridge(bridge);
		ThreddsSftpClient.setDockerEndpointResolver(bridge);
		ThreddsServerRegistry.getInstance().initializeDefaultServers();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		registry.put("icons/thredds.png", imageDescriptorFromPlugin(PLUGIN_ID, "icons/thredds.png"));
	}
}
