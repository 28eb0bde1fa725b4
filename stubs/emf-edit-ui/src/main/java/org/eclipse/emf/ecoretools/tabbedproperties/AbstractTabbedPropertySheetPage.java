/*
 * Stand-in for org.eclipse.emf.ecoretools.tabbedproperties.AbstractTabbedPropertySheetPage, the
 * tabbed property page base class of an old model tool that no registry serves. Built on the served
 * TabbedPropertySheetPage: tabs that plug-ins register for the contributor's id show as usual; when
 * none apply to the selection, one "Properties" tab lists the selected objects' properties, taken
 * from the adapter factory's item property sources (editable where the item providers allow), and
 * refreshes when the factory reports a model change.
 */
package org.eclipse.emf.ecoretools.tabbedproperties;

import java.util.List;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.AbstractSectionDescriptor;
import org.eclipse.ui.views.properties.tabbed.AbstractTabDescriptor;
import org.eclipse.ui.views.properties.tabbed.AdvancedPropertySection;
import org.eclipse.ui.views.properties.tabbed.ISection;
import org.eclipse.ui.views.properties.tabbed.ITabDescriptor;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class AbstractTabbedPropertySheetPage extends TabbedPropertySheetPage {

	private static final String TAB_ID = "org.lanvivio.stubs.emf.edit.ui.properties"; //$NON-NLS-1$

	private static final Object[] NO_TABS = new Object[0];

	// No field initializers: the super constructor already calls getTabListContentProvider().
	private AdapterFactory adapterFactory;
	private ComposedAdapterFactory ownAdapterFactory;
	private ITabDescriptor[] propertiesTab;
	private INotifyChangedListener changeListener;
	private boolean refreshPending;
	private ISelection lastSelection;

	/** A page whose properties come from the item providers registered for the selected objects' models. */
	public AbstractTabbedPropertySheetPage(ITabbedPropertySheetPageContributor contributor) {
		this(contributor, null);
	}

	/** A page whose properties come from the given adapter factory (the registered ones when null). */
	public AbstractTabbedPropertySheetPage(ITabbedPropertySheetPageContributor contributor, AdapterFactory adapterFactory) {
		super(contributor);
		this.adapterFactory = adapterFactory;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		AdapterFactory factory = getAdapterFactory();
		if (factory instanceof IChangeNotifier && changeListener == null) {
			changeListener = notification -> scheduleRefresh();
			((IChangeNotifier) factory).addListener(changeListener);
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		if (changeListener != null && adapterFactory instanceof IChangeNotifier) {
			((IChangeNotifier) adapterFactory).removeListener(changeListener);
		}
		changeListener = null;
		if (ownAdapterFactory != null) {
			ownAdapterFactory.dispose();
			ownAdapterFactory = null;
		}
	}

	/** The registered tabs for the selection, or else the "Properties" tab for a non-empty selection. */
	@Override
	protected IStructuredContentProvider getTabListContentProvider() {
		IStructuredContentProvider registered = super.getTabListContentProvider();
		return new IStructuredContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				Object[] tabs = null;
				try {
					tabs = registered == null ? null : registered.getElements(input);
				} catch (RuntimeException e) {
					// no usable registration for this contributor: the properties tab stands in
				}
				if (tabs != null && tabs.length > 0) {
					return tabs;
				}
				return input instanceof IStructuredSelection && !((IStructuredSelection) input).isEmpty()
						? getPropertiesTab() : NO_TABS;
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				if (registered != null) {
					registered.inputChanged(viewer, oldInput, newInput);
				}
			}

			@Override
			public void dispose() {
				if (registered != null) {
					registered.dispose();
				}
			}
		};
	}

	/**
	 * The page makes the contents of the tabs registered for the selection only: those of the
	 * "Properties" tab are made first, and stay when no registered tab applies.
	 */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// the same selection again (the view hands it on more than once) keeps the tabs made for it
		if (selection instanceof IStructuredSelection structured && !structured.isEmpty() && getControl() != null
				&& !selection.equals(lastSelection)) {
			updateTabs(getPropertiesTab());
		}
		lastSelection = selection;
		super.selectionChanged(part, selection);
	}

	private AdapterFactory getAdapterFactory() {
		if (adapterFactory == null) {
			ownAdapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
			ownAdapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
			adapterFactory = ownAdapterFactory;
		}
		return adapterFactory;
	}

	private ITabDescriptor[] getPropertiesTab() {
		if (propertiesTab == null) {
			propertiesTab = new ITabDescriptor[] { new PropertiesTab() };
		}
		return propertiesTab;
	}

	/** Model changes come in bursts: one refresh of the shown tab per burst, on the UI thread. */
	private void scheduleRefresh() {
		Control control = getControl();
		if (refreshPending || control == null || control.isDisposed()) {
			return;
		}
		refreshPending = true;
		control.getDisplay().asyncExec(() -> {
			refreshPending = false;
			Control current = getControl();
			if (current != null && !current.isDisposed() && getCurrentTab() != null) {
				refresh();
			}
		});
	}

	private final class PropertiesTab extends AbstractTabDescriptor {

		PropertiesTab() {
			setSectionDescriptors(List.of(new PropertiesSectionDescriptor()));
		}

		@Override
		public String getCategory() {
			return "default"; //$NON-NLS-1$
		}

		@Override
		public String getId() {
			return TAB_ID;
		}

		@Override
		public String getLabel() {
			return "Properties";
		}
	}

	private final class PropertiesSectionDescriptor extends AbstractSectionDescriptor {

		@Override
		public String getId() {
			return TAB_ID + ".section"; //$NON-NLS-1$
		}

		@Override
		public ISection getSectionClass() {
			return new PropertiesSection();
		}

		@Override
		public String getTargetTab() {
			return TAB_ID;
		}

		@Override
		public boolean appliesTo(IWorkbenchPart part, ISelection selection) {
			return selection instanceof IStructuredSelection && !selection.isEmpty();
		}
	}

	/** The platform's property table section, fed by the adapter factory's property sources. */
	private final class PropertiesSection extends AdvancedPropertySection {

		@Override
		public void createControls(Composite parent, TabbedPropertySheetPage tabbedPage) {
			super.createControls(parent, tabbedPage);
			page.setPropertySourceProvider(new AdapterFactoryContentProvider(getAdapterFactory()));
		}
	}
}
