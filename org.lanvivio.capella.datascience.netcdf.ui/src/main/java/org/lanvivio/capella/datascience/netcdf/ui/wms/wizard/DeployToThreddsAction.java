/*
 * Opens the deployment wizard in a WizardDialog on the given shell. Each supplier is read only
 * when the action runs, not when it is built, so every run sees the workspace file, local file,
 * configuration and configuration book that are current at that moment. Any supplier may be null,
 * and the matching wizard input is then null.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms.wizard;

import java.io.File;
import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfigBook;

/**
 * Action class which opens the deployment wizard.
 * Supports both existing .wmsconfig source files and configurations provided by suppliers.
 */
public class DeployToThreddsAction extends Action {

	/**
	 * Registered as the action id in the constructor.
	 */
	public static final String ID = "org.lanvivio.capella.datascience.wms.deploy.thredds"; //$NON-NLS-1$

	private final Shell shell;
	private final Supplier<IFile> workspaceFileSupplier;
	private final Supplier<File> localFileSupplier;
	private final Supplier<ImageVisualizationConfig> configSupplier;
	private final Supplier<ImageVisualizationConfigBook> configBookSupplier;

	/**
	 * All four suppliers are stored unchanged and are not called until run.
	 */
	public DeployToThreddsAction(Shell shell, Supplier<IFile> workspaceFileSupplier, Supplier<File> localFileSupplier, Supplier<ImageVisualizationConfig> configSupplier, Supplier<ImageVisualizationConfigBook> configBookSupplier) {
		super("Deploy to THREDDS..."); //$NON-NLS-1$
		setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/deploy_thredds.png")); //$NON-NLS-1$
		setId(ID);
		setToolTipText("Deploy geometries and layers to THREDDS server as compliant WMS resources"); //$NON-NLS-1$
		this.shell = shell;
		this.workspaceFileSupplier = workspaceFileSupplier;
		this.localFileSupplier = localFileSupplier;
		this.configSupplier = configSupplier;
		this.configBookSupplier = configBookSupplier;
	}

	public DeployToThreddsAction(Shell shell, Supplier<IFile> workspaceFileSupplier, Supplier<File> localFileSupplier, Supplier<ImageVisualizationConfig> configSupplier) {
		// A supplier that returns null stands in for the book, so the wizard gets no book and
		// picks its source from the configuration or the files.
		this(shell, workspaceFileSupplier, localFileSupplier, configSupplier, () -> null);
	}

	@Override
	public void run() {
		// Each input stays null when its supplier is absent, and the wizard receives it as null.
		IFile wsFile = null;
		File locFile = null;
		ImageVisualizationConfig cfg = null;
		ImageVisualizationConfigBook book = null;

		if (workspaceFileSupplier != null) {
			wsFile = workspaceFileSupplier.get();
		}
		if (localFileSupplier != null) {
			locFile = localFileSupplier.get();
		}
		if (configSupplier != null) {
			cfg = configSupplier.get();
		}
		if (configBookSupplier != null) {
			book = configBookSupplier.get();
		}

		// The wizard takes the book before the configuration, which is the reverse of this class's
		// constructor order.
		DeployWmsConfigWizard wizard = new DeployWmsConfigWizard(wsFile, locFile, book, cfg);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.open();
	}
}
