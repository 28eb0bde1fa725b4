/*
 * Shows the editor's configuration as editable XML text and parses each edit back into the editor.
 * Every modification runs fromXml on the whole text. On success, the result goes to the editor's
 * updateFromParsedConfig and the editor is marked dirty. refreshFromConfig works in the other
 * direction: it rewrites the text from the configuration while the syncing flag stops the modify
 * listener from parsing that text again.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;

public class HarvestingXmlSourcePage extends FormPage {
	public static final String ID = "harvestingXmlSource";

	private final HarvestingEditor editor;
	private Text xmlText;
	/**
	 * True only while refreshFromConfig writes the text, so that the modify listener skips those
	 * changes.
	 */
	private boolean syncing = false;

	public HarvestingXmlSourcePage(HarvestingEditor editor) {
		super(editor, ID, "Configuration XML");
		this.editor = editor;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();
		form.setText(".harvesting XML Source");
		toolkit.decorateFormHeading(form.getForm());

		Composite body = form.getBody();
		body.setLayout(new GridLayout(1, false));

		Section section = toolkit.createSection(body, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("XML Configuration Structure");
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(1, false));
		client.setLayoutData(new GridData(GridData.FILL_BOTH));
		section.setClient(client);

		xmlText = new Text(client, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		xmlText.setLayoutData(new GridData(GridData.FILL_BOTH));
		// This page creates the font, so it is disposed together with the text widget.
		Font monoFont = new Font(Display.getDefault(), "Monospace", 11, SWT.NORMAL);
		xmlText.setFont(monoFont);
		xmlText.addDisposeListener(e -> monoFont.dispose());

		// The text is filled before the modify listener is added, so the initial content is not
		// parsed back into the editor.
		xmlText.setText(editor.getConfiguration().toXml());

		xmlText.addModifyListener(e -> {
			if (!syncing) {
				try {
					HarvestingConfiguration parsed = HarvestingConfiguration.fromXml(xmlText.getText());
					editor.updateFromParsedConfig(parsed);
					editor.markDirty();
				} catch (Exception ex) {
					// Ignore parsing errors while user is typing
				}
			}
		});
	}

	public void refreshFromConfig() {
		if (xmlText != null && !xmlText.isDisposed()) {
			// setText fires the modify listener synchronously. The flag must be set first;
			// otherwise the refresh would reparse the text, call updateFromParsedConfig and mark
			// the editor dirty.
			syncing = true;
			xmlText.setText(editor.getConfiguration().toXml());
			syncing = false;
		}
	}
}
