/*
 * Stand-in for org.eclipse.emf.search.ui.pages.AbstractModelSearchPage: the page of the workbench's
 * Search dialog for model searches. It hosts the participant area of the registered engine (extension
 * point org.lanvivio.stubs.emf.search.modelSearchParticipantTab, element participantTab: engine id,
 * classes areaFactory, adapterFactory for the labels of the results, editorSelectionHandler), takes the
 * text and how it is read, and searches the files of the dialog's scope (Search) or replaces the
 * matched text and saves the files (Replace...).
 */
package org.eclipse.emf.search.ui.pages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.results.ModelSearchResultOccurence;
import org.eclipse.emf.search.ecore.engine.ModelSearchEngine;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;
import org.eclipse.emf.search.ui.areas.IModelSearchArea;
import org.eclipse.emf.search.ui.areas.IModelSearchAreaFactory;
import org.eclipse.emf.search.ui.handlers.AbstractModelElementEditorSelectionHandler;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.search.ui.IReplacePage;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkingSet;

public abstract class AbstractModelSearchPage extends DialogPage implements ISearchPage, IReplacePage {

	private static final String[] KIND_LABELS = { "Normal text", "Case sensitive", "Regular expression" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private ISearchPageContainer container;
	private Text pattern;
	private final List<Button> kinds = new ArrayList<>();
	private Label error;
	private ModelSearchEngine engine;
	private IModelSearchArea area;

	/** The participant tab registered for the engine (the first one for null), or null. */
	public static IConfigurationElement getParticipantTab(String engineID) {
		return Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.lanvivio.stubs.emf.search.modelSearchParticipantTab")) //$NON-NLS-1$
				.filter(tab -> engineID == null || engineID.equals(tab.getAttribute("engine"))).findFirst().orElse(null); //$NON-NLS-1$
	}

	@Override
	public void createControl(Composite parent) {
		Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(new GridLayout(KIND_LABELS.length, false));
		Label label = new Label(page, SWT.NONE);
		label.setText("Containing text (* = any string, ? = any character):"); //$NON-NLS-1$
		GridDataFactory.fillDefaults().span(KIND_LABELS.length, 1).applyTo(label);
		pattern = new Text(page, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).span(KIND_LABELS.length, 1).applyTo(pattern);
		pattern.addModifyListener(e -> validate());
		for (String kindLabel : KIND_LABELS) {
			Button kind = new Button(page, SWT.RADIO);
			kind.setText(kindLabel);
			kind.setSelection(kinds.isEmpty());
			kind.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> validate()));
			kinds.add(kind);
		}
		error = new Label(page, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).span(KIND_LABELS.length, 1).applyTo(error);
		IConfigurationElement tab = getParticipantTab(null);
		if (tab != null) {
			engine = ModelSearchEngine.getEngine("id", tab.getAttribute("engine")); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				area = ((IModelSearchAreaFactory) tab.createExecutableExtension("areaFactory")).createArea(page, this); //$NON-NLS-1$
				GridDataFactory.fillDefaults().grab(true, true).span(KIND_LABELS.length, 1).applyTo((Control) area);
			} catch (CoreException e) {
				error.setText(e.getMessage());
			}
		}
		setControl(page);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			pattern.setFocus();
			validate();
		}
	}

	/** Search is possible with an engine and, for a regular expression, a valid one. */
	private void validate() {
		String message = area == null ? "No model search engine is registered." : ""; //$NON-NLS-1$ //$NON-NLS-2$
		if (area != null && getKind() == ModelSearchQueryTextualExpressionEnum.REGULAR_EXPRESSION) {
			try {
				Pattern.compile(pattern.getText());
			} catch (PatternSyntaxException e) {
				message = "Invalid regular expression: " + e.getDescription(); //$NON-NLS-1$
			}
		}
		error.setText(message);
		container.setPerformActionEnabled(message.isEmpty());
	}

	private ModelSearchQueryTextualExpressionEnum getKind() {
		int index = kinds.indexOf(kinds.stream().filter(Button::getSelection).findFirst().orElse(kinds.get(0)));
		return ModelSearchQueryTextualExpressionEnum.values()[index];
	}

	@Override
	public void setContainer(ISearchPageContainer container) {
		this.container = container;
	}

	/** Runs the search; its result shows in the Search view. */
	@Override
	public boolean performAction() {
		NewSearchUI.runQueryInBackground(createQuery());
		return true;
	}

	/** Searches, then asks for the new text, replaces the matches with it and saves the files. */
	@Override
	public boolean performReplace() {
		IModelSearchQuery query = createQuery();
		if (!NewSearchUI.runQueryInForeground(container.getRunnableContext(), query).isOK()) {
			return false;
		}
		InputDialog with = new InputDialog(getShell(), "Replace", "Replace the matches of '" + pattern.getText() + "' with:", "", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (with.open() != Window.OK) {
			return false;
		}
		Set<Resource> changed = new LinkedHashSet<>();
		for (EObject element : query.getModelSearchResult().getOccurences().stream().map(ModelSearchResultOccurence::element).distinct().toList()) {
			var replace = engine.createTransformation(element, query, with.getValue());
			if (replace.isValid() && replace.perform().isOK()) {
				changed.add(element.eResource());
			}
		}
		try {
			for (Resource resource : changed) {
				resource.save(Collections.emptyMap());
				IFile file = AbstractModelElementEditorSelectionHandler.toWorkspaceFile(resource.getURI());
				if (file != null) {
					file.refreshLocal(IResource.DEPTH_ZERO, null);
				}
			}
		} catch (IOException | CoreException e) {
			setErrorMessage(e.getMessage());
			return false;
		}
		return true;
	}

	private IModelSearchQuery createQuery() {
		return engine.createQuery(pattern.getText(), area.getSelectedParticipants(), getKind(), engine.createScope(getScopeRoots()));
	}

	/** Where the files of the scope chosen in the dialog are: the selected resources, projects or working sets, or the workspace's projects. */
	private List<File> getScopeRoots() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		List<Object> elements = new ArrayList<>();
		switch (container.getSelectedScope()) {
		case ISearchPageContainer.SELECTION_SCOPE:
			ISelection selection = container.getSelection();
			if (selection instanceof IStructuredSelection structured) {
				elements.addAll(structured.toList());
			}
			break;
		case ISearchPageContainer.SELECTED_PROJECTS_SCOPE:
			Arrays.stream(container.getSelectedProjectNames()).map(root::getProject).forEach(elements::add);
			break;
		case ISearchPageContainer.WORKING_SET_SCOPE:
			for (IWorkingSet workingSet : container.getSelectedWorkingSets()) {
				elements.addAll(Arrays.asList(workingSet.getElements()));
			}
			break;
		default:
			elements.addAll(Arrays.asList(root.getProjects()));
		}
		List<File> roots = new ArrayList<>();
		for (Object element : elements) {
			IResource resource = Adapters.adapt(element, IResource.class);
			if (resource != null && resource.isAccessible() && resource.getLocation() != null) {
				roots.add(resource.getLocation().toFile());
			}
		}
		return roots;
	}
}
