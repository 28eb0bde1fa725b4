/*
 * Stand-in for org.eclipse.emf.search.ui.areas.AbstractModelSearchParticipantArea: the part of the model
 * search page where the metaclasses that take part are chosen, in a tree with check boxes that a
 * check box above it turns on (else all of them take part).
 */
package org.eclipse.emf.search.ui.areas;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.search.ui.pages.AbstractModelSearchPage;
import org.eclipse.emf.search.ui.providers.AbstractMetaModelParticipantsItemProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractModelSearchParticipantArea extends Composite implements IModelSearchArea {

	private Button participantsControl;
	private CheckboxTreeViewer participantsViewer;

	/** The content is made by {@link #createContent()}, which the subclass calls once it is ready. */
	protected AbstractModelSearchParticipantArea(Composite parent, AbstractModelSearchPage page, int style) {
		super(parent, style);
	}

	protected void createContent() {
		setLayout(new GridLayout());
		participantsControl = new Button(this, SWT.CHECK);
		participantsControl.setText("Search only the checked participants"); //$NON-NLS-1$
		participantsControl.setSelection(getDefaultParticpantsControlEnabling());
		participantsViewer = new CheckboxTreeViewer(this, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, true).hint(SWT.DEFAULT, 160).applyTo(participantsViewer.getControl());
		participantsViewer.setContentProvider(getMetaModelParticipantsItemProvider());
		participantsViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return getTargetModelElementText(element);
			}

			@Override
			public Image getImage(Object element) {
				return getTargetModelElementImage(element);
			}
		});
		participantsViewer.setInput(getTargetModelPackages());
		participantsViewer.getControl().setEnabled(participantsControl.getSelection());
		participantsControl.addSelectionListener(SelectionListener
				.widgetSelectedAdapter(e -> participantsViewer.getControl().setEnabled(participantsControl.getSelection())));
	}

	/** Whether the participants control starts on. */
	protected boolean getDefaultParticpantsControlEnabling() {
		return true;
	}

	public abstract AbstractMetaModelParticipantsItemProvider getMetaModelParticipantsItemProvider();

	/** The metamodels whose metaclasses are offered (the tree's input). */
	protected abstract Collection<EPackage> getTargetModelPackages();

	protected abstract String getTargetModelElementText(Object object);

	protected abstract Image getTargetModelElementImage(Object object);

	/** The checked metaclasses while the participants control is on, else every one offered. */
	@Override
	public List<EClassifier> getSelectedParticipants() {
		Object[] participants = participantsControl.getSelection() ? participantsViewer.getCheckedElements()
				: getMetaModelParticipantsItemProvider().getElements(getTargetModelPackages());
		return Arrays.stream(participants).filter(EClassifier.class::isInstance).map(EClassifier.class::cast).toList();
	}
}
