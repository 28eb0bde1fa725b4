/*
 * Builds the harvesting page in a three-column grid: the folder row comes from
 * ThreddsServerSpecWizardPage.folderField, and the other rows are a label and a text spanning two
 * columns. createControl pre-fills the source and harvested paths from a selected .thredds file.
 * validate runs on folder and file-name edits and sets the error message and page completion. The
 * getters return trimmed text and need createControl to have run first, because the fields stay
 * null until then.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the new harvesting configuration wizard: the workspace folder and name of the .harvesting
 * file, the profile's name, the .thredds file to harvest (a workspace path, or a file of this
 * machine) and the harvested file (empty: next to the source).
 */
public class NewHarvestingWizardPage extends WizardPage {

	private final IStructuredSelection selection;
	private Text containerText;
	private Text fileText;
	private Text profileText;
	private Text sourceText;
	private Text targetText;

	public NewHarvestingWizardPage(IStructuredSelection selection) {
		super("newHarvestingPage");
		this.selection = selection;
		setTitle("THREDDS Harvesting Configuration");
		setDescription("Create a .harvesting file: what to harvest, and where the harvested catalogs go.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		containerText = ThreddsServerSpecWizardPage.folderField(container, "Folder:", selection, this::validate);
		fileText = field(container, "File name:", "harvesting.harvesting");
		profileText = field(container, "Profile name:", "THREDDS Harvesting");
		// Only a selected file ending in .thredds seeds the paths. Any other selection leaves both
		// blank.
		IFile selected = selection != null ? Adapters.adapt(selection.getFirstElement(), IFile.class) : null;
		String source = selected != null && selected.getName().endsWith(".thredds") ? selected.getFullPath().toString() : "";
		sourceText = field(container, "Source .thredds file:", source);
		// The $ anchor replaces only the trailing suffix, so /p/a.thredds becomes
		// /p/a_harvested.thredds.
		targetText = field(container, "Harvested file:", source.isEmpty() ? "" : source.replaceFirst("\\.thredds$", "_harvested.thredds"));
		// No listener is added to the profile, source or target fields, so a blank value there
		// never blocks the page.
		fileText.addModifyListener(e -> validate());
		setControl(container);
		// Validating once at the end shows the right state when the page opens, for example
		// incomplete when the folder is empty.
		validate();
	}

	private static Text field(Composite container, String label, String value) {
		new Label(container, SWT.NONE).setText(label);
		Text text = new Text(container, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		text.setText(value);
		return text;
	}

	private void validate() {
		String message = null;
		// The path must name an existing project or folder in the workspace; a file path fails the
		// instanceof test. The folder error takes precedence over the file-name error.
		if (getContainerName().isEmpty() || !(ResourcesPlugin.getWorkspace().getRoot().findMember(getContainerName()) instanceof IContainer)) {
			message = "Choose an existing project or folder.";
		} else if (!getFileName().endsWith(".harvesting")) {
			message = "The file name must end with .harvesting.";
		}
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return containerText.getText().trim();
	}

	public String getFileName() {
		return fileText.getText().trim();
	}

	public String getProfileName() {
		return profileText.getText().trim();
	}

	public String getSourceFile() {
		return sourceText.getText().trim();
	}

	public String getTargetFile() {
		return targetText.getText().trim();
	}
}
