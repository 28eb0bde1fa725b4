/*
 * Opens a .thredds file into an EMF editing domain whose command stack drives the dirty state, the
 * undo and redo actions and the tree refresh. init builds the adapter factory, the command stack
 * and the domain, then loads the resource; createPartControl then shows that resource in a tree
 * viewer. When the selection is not empty, the context menu asks ThreddsCustomActionsManager for
 * actions. After any stack change, the tree is refreshed and the last command's affected objects
 * are selected. Saving writes the resource in place and marks the stack's save point.
 */
package org.eclipse.polarsys.capella.datascience.thredds.presentation;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.dnd.LocalTransfer;
import org.eclipse.emf.edit.ui.dnd.ViewerDragAdapter;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.edit.ui.provider.UnwrappingSelectionProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.polarsys.capella.datascience.thredds.presentation.custom.ThreddsCustomActionsManager;
import org.eclipse.polarsys.capella.datascience.thredds.provider.threddsItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.provider.ServicesItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsPersistenceUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetPage;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider.NetCDFItemProviderAdapterFactory;

/**
 * The tree editor of .thredds files: servers, catalogs, datasets and the capabilities read from their
 * services. Its context menu holds the THREDDS actions of {@link ThreddsCustomActionsManager}; the
 * commands they run change the model through this editor's editing domain, and can be undone (Edit >
 * Undo, Redo). Its selection holds the model elements; the tree's elements can be dragged.
 */
public class threddsEditor extends EditorPart implements IEditingDomainProvider, IMenuListener {
	public static final String ID = "org.eclipse.polarsys.capella.datascience.thredds.presentation.threddsEditorID";

	private ComposedAdapterFactory adapterFactory;
	private AdapterFactoryEditingDomain editingDomain;
	private Resource resource;
	private TreeViewer viewer;
	/**
	 * setFocus binds this action to the workbench's global Undo; it undoes the most recent command
	 * of this editor's own stack.
	 */
	private final Action undo = new Action("Undo") {
		@Override
		public void run() {
			editingDomain.getCommandStack().undo();
		}
	};
	private final Action redo = new Action("Redo") {
		@Override
		public void run() {
			editingDomain.getCommandStack().redo();
		}
	};

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInputWithNotify(input);
		setPartName(input.getName());
		adapterFactory = createAdapterFactory();
		BasicCommandStack commandStack = new BasicCommandStack();
		// The work is posted with asyncExec so it runs on the UI thread after the stack changes.
		// By then the viewer may not exist yet or may be disposed, hence the check below.
		commandStack.addCommandStackListener(event -> site.getShell().getDisplay().asyncExec(() -> {
			firePropertyChange(PROP_DIRTY);
			undo.setEnabled(commandStack.canUndo());
			redo.setEnabled(commandStack.canRedo());
			Command command = commandStack.getMostRecentCommand();
			if (viewer != null && !viewer.getControl().isDisposed()) {
				viewer.refresh();
				// With the thredds commands, the affected objects are only the elements a command
				// newly brought in, computed from its before and after lists. An empty result
				// leaves the selection as it is.
				if (command != null && !command.getAffectedObjects().isEmpty()) {
					setSelectionToViewer(command.getAffectedObjects());
				}
			}
		}));
		editingDomain = new AdapterFactoryEditingDomain(adapterFactory, commandStack, new HashMap<>());
		// Packages and factories are registered on this domain's resource set before the file is
		// loaded, so the load below can parse .thredds content.
		ThreddsPersistenceUtils.registerPackagesAndFactories(editingDomain.getResourceSet().getResourceFactoryRegistry());
		// A workspace file gives a platform resource URI, and another URI input is used as it is.
		// Any other input is rejected just below.
		URI uri = input instanceof IFileEditorInput
				? URI.createPlatformResourceURI(((IFileEditorInput) input).getFile().getFullPath().toString(), true)
				: input instanceof IURIEditorInput ? URI.createURI(((IURIEditorInput) input).getURI().toString()) : null;
		if (uri == null) {
			throw new PartInitException("not a file: " + input.getName());
		}
		try {
			// A load failure comes out of getResource as a runtime exception and is turned into a
			// PartInitException, so the editor fails to open with that message.
			resource = editingDomain.getResourceSet().getResource(uri, true);
		} catch (RuntimeException e) {
			throw new PartInitException("cannot read " + uri + ": " + e.getMessage(), e);
		}
	}

	/** The item providers of the tree, also those of .thredds files in the Datascience Navigator. */
	static ComposedAdapterFactory createAdapterFactory() {
		// Each call builds a new factory, so callers do not share item provider adapters.
		ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new threddsItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new ServicesItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new NetCDFItemProviderAdapterFactory());
		// The reflective factory is added last, as a fallback for objects that the specific
		// factories do not adapt.
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		return adapterFactory;
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new AdapterFactoryContentProvider(adapterFactory));
		viewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
		viewer.setInput(resource);
		viewer.expandToLevel(3);
		MenuManager menu = new MenuManager("#PopUp");
		// All items are removed before each show, so menuAboutToShow rebuilds the menu for the
		// current selection every time.
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(this);
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		// Registering the menu lets other plug-ins contribute to it for this viewer.
		getSite().registerContextMenu(menu, viewer);
		// Selection listeners such as the property sheet receive the model elements, not their
		// item-provider wrappers.
		getSite().setSelectionProvider(new UnwrappingSelectionProvider(viewer));
		viewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, new Transfer[] { LocalTransfer.getInstance(),
				LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance() }, new ViewerDragAdapter(viewer));
		// Both actions start disabled; the stack listener enables them as commands are executed or
		// undone.
		undo.setEnabled(false);
		redo.setEnabled(false);
	}

	/** The THREDDS actions that apply to the selected elements. */
	@Override
	public void menuAboutToShow(IMenuManager manager) {
		List<?> selection = ((IStructuredSelection) viewer.getSelection()).toList();
		// With no selection the menu stays empty, since it was cleared before showing.
		if (selection.isEmpty()) {
			return;
		}
		List<Object> descriptors = new ThreddsCustomActionsManager().getNewChildDescriptors(selection);
		for (IAction action : ThreddsCustomActionsManager.createAnnotatedCustomActions(descriptors)) {
			manager.add(action);
		}
	}

	/** Selects (and reveals) the given objects in the tree. */
	public void setSelectionToViewer(Collection<?> objects) {
		if (viewer != null && objects != null) {
			// Passing true reveals the selection, expanding and scrolling the tree to it.
			viewer.setSelection(new StructuredSelection(objects.toArray()), true);
		}
	}

	@Override
	public EditingDomain getEditingDomain() {
		return editingDomain;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IPropertySheetPage.class) {
			// A new page is made on each request; its properties come from the same adapter
			// factory as the tree.
			PropertySheetPage page = new PropertySheetPage();
			page.setPropertySourceProvider(new AdapterFactoryContentProvider(adapterFactory));
			return adapter.cast(page);
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			// saveIsDone marks the save point only after a successful save, so isDirty stays true
			// when saving fails.
			resource.save(Collections.emptyMap());
			((BasicCommandStack) editingDomain.getCommandStack()).saveIsDone();
			firePropertyChange(PROP_DIRTY);
		} catch (IOException e) {
			// A save failure is rethrown unchecked, because doSave cannot throw IOException.
			throw new IllegalStateException("cannot save " + resource.getURI(), e);
		}
	}

	@Override
	public void doSaveAs() {
		// saved in place only
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isDirty() {
		// The editor is dirty when the stack has moved away from its save point; undoing back to
		// that point makes it clean again.
		return ((BasicCommandStack) editingDomain.getCommandStack()).isSaveNeeded();
	}

	/** Focused as it becomes the active editor: Edit > Undo and Redo, shared by the THREDDS editors, act on this one's commands. */
	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
		getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.UNDO.getId(), undo);
		getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.REDO.getId(), redo);
		// updateActionBars makes the new handlers take effect at once.
		getEditorSite().getActionBars().updateActionBars();
	}

	@Override
	public void dispose() {
		// Disposing the factory disposes the item provider adapters it made for this editor's
		// tree.
		adapterFactory.dispose();
		super.dispose();
	}
}
