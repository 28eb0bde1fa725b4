/*
 * Opens a NetCDF dataset in a one-page tree editor. init resolves the input to a file path, swaps
 * a NetCDF data file for the .ncml beside it (writing that first when missing) and loads it
 * through an EMF editing domain. That domain's composed adapter factory supplies the tree's labels
 * and content and the property sheet. createPages builds the tree over the resource set with a
 * content provider narrowed by the filter list that toggle switches. The editor is its own
 * selection provider: tree selections are re-sent to its listeners with wrappers removed, and the
 * same unwrapped selection feeds the context menu, plotting and drag and drop.
 */
package org.lanvivio.capella.datascience.netcdf.ui.editors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetPage;
import org.lanvivio.capella.datascience.netcdf.model.edit.custom.provider.FilteredByPredicatesAdapterFactoryContentProvider;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.dialogs.NetcdfVariableVizualisationConfigurationDialog;
import org.lanvivio.capella.datascience.netcdf.ui.filters.AbstractDynamicFeatureFilterPredicate;
import org.lanvivio.capella.datascience.netcdf.ui.filters.custom.AttributeTypeFilterPredicate;
import org.lanvivio.capella.datascience.netcdf.ui.filters.custom.AtLeastTwoDimVariableFilterPredicate;
import org.lanvivio.capella.datascience.netcdf.ui.utils.ThreddsUIUtils;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider.NetCDFItemProviderAdapterFactory;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.util.NetCDFResourceFactoryImpl;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.write.NcmlWriter;

/**
 * The tree editor of NetCDF datasets (.ncml, or a NetCDF file through the NcML written beside it):
 * dimensions, variables and attributes, filtered by the predicates the filter commands toggle. A
 * variable is plotted by double-click or its context menu, and can be dragged onto the navigator.
 * The selection it gives out holds the model objects themselves.
 */
public class NetCDFMultiPageEditor extends MultiPageEditorPart implements IEditingDomainProvider, ISelectionProvider {

	public static final String ID = "org.lanvivio.capella.datascience.netcdf.ui.editors.NetCDFMultiPageEditor";

	private static final Logger logger = Logger.getLogger(NetCDFMultiPageEditor.class);

	/**
	 * Suffixes are matched case-sensitively with endsWith, so "sst.NC" is not taken for NetCDF and
	 * is opened as given.
	 */
	private static final List<String> NETCDF_SUFFIXES = List.of(".nc", ".nc3", ".nc4", ".hdf5", ".cdf", ".netcdf");

	private ComposedAdapterFactory adapterFactory;
	private AdapterFactoryEditingDomain editingDomain;
	private Resource resource;
	private TreeViewer viewer;
	/**
	 * The same predicate objects go to the tree's content provider, so toggle acts on the very
	 * filters the tree uses; the list is fixed, and only the predicates' state changes.
	 */
	private final List<AbstractDynamicFeatureFilterPredicate> filters = List.of(new AttributeTypeFilterPredicate(),
			new AtLeastTwoDimVariableFilterPredicate());
	/**
	 * The editor keeps its own listeners, apart from the tree's, because they receive the
	 * unwrapped selection with the editor as source.
	 */
	private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<>();

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		setPartName(input.getName());
		// Factories are added resource first, then the NcML item providers, then the reflective
		// one, which gives item providers for any other EObject.
		adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new NetCDFItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		editingDomain = new AdapterFactoryEditingDomain(adapterFactory, new BasicCommandStack(), new HashMap<>());
		// Registering the extension on this resource set makes .ncml files load through the NcML
		// resource factory.
		editingDomain.getResourceSet().getResourceFactoryRegistry().getExtensionToFactoryMap().put("ncml",
				new NetCDFResourceFactoryImpl());
		IFile file = input.getAdapter(IFile.class);
		// A workspace file gives its local location and an external file its path; any other input
		// is rejected below.
		IPath path = file != null ? file.getLocation() : input instanceof IPathEditorInput p ? p.getPath() : null;
		if (path == null) {
			throw new PartInitException("not a file: " + input.getName());
		}
		try {
			// The final true makes getResource load the file now, so failures surface here. An
			// NcML that cannot be written arrives as the IllegalStateException from ncmlOf and is
			// wrapped like a load error.
			resource = editingDomain.getResourceSet().getResource(URI.createFileURI(ncmlOf(path.toOSString())), true);
		} catch (RuntimeException e) {
			throw new PartInitException("cannot read " + path + ": " + e.getMessage(), e);
		}
	}

	/** The NcML of a NetCDF file: the .ncml beside it, written first when missing; an .ncml file is its own. */
	private static String ncmlOf(String path) {
		for (String suffix : NETCDF_SUFFIXES) {
			if (path.endsWith(suffix)) {
				// For example, "/data/sst.nc" becomes "/data/sst.ncml"; the first suffix that
				// matches ends the loop.
				File ncml = new File(path.substring(0, path.length() - suffix.length()) + ".ncml");
				// An existing .ncml is reused as it is, without any check against the data file.
				if (!ncml.exists()) {
					try (NetcdfFile netcdf = NetcdfFiles.open(path); OutputStream out = new FileOutputStream(ncml)) {
						NcmlWriter writer = new NcmlWriter(null, null, NcmlWriter.writeMetadataVariablesPredicate);
						// the location is the file's path, which the handlers read (the writer makes it a file: URL)
						writer.writeToStream(writer.makeNetcdfElement(netcdf, path).setAttribute("location", new File(path).getAbsolutePath()), out);
					} catch (Exception e) {
						logger.error("Failed to generate NCML for " + path, e);
						// The partly written file is removed so that the next open generates it
						// again instead of reading a broken one.
						ncml.delete();
						throw new IllegalStateException(e);
					}
				}
				return ncml.getAbsolutePath();
			}
		}
		// Any path without a NetCDF suffix, an .ncml one included, is loaded as it is.
		return path;
	}

	@Override
	protected void createPages() {
		viewer = new TreeViewer(getContainer(), SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new FilteredByPredicatesAdapterFactoryContentProvider(adapterFactory, filters));
		viewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
		// The resource set is the input, so the top-level items of the tree are its resources.
		viewer.setInput(editingDomain.getResourceSet());
		viewer.expandToLevel(2);
		// Each tree change is re-sent with this editor as source and getSelection's unwrapped
		// objects, so listeners never see the tree's wrappers.
		viewer.addSelectionChangedListener(e -> {
			SelectionChangedEvent event = new SelectionChangedEvent(this, getSelection());
			selectionListeners.forEach(l -> l.selectionChanged(event));
		});
		viewer.addDoubleClickListener(e -> plot());
		MenuManager menu = new MenuManager("#PopUp");
		// The menu is emptied before each showing and rebuilt by the listener, so "Plot Variable"
		// appears only while the first selected element is a VariableType.
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(m -> {
			if (selectedVariable() != null) {
				m.add(new Action("Plot Variable") {
					@Override
					public void run() {
						plot();
					}
				});
			}
			// Contributions registered through registerContextMenu below are inserted at this
			// additions group.
			m.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		});
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menu, this);
		// With the editor as the site's provider, other views receive the unwrapped model objects.
		getSite().setSelectionProvider(this);
		viewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, new Transfer[] { LocalSelectionTransfer.getTransfer() },
				new DragSourceAdapter() {
					@Override
					public void dragStart(DragSourceEvent event) {
						// The transfer carries the unwrapped selection, taken when the drag
						// starts.
						LocalSelectionTransfer.getTransfer().setSelection(getSelection());
					}
				});
		setPageText(addPage(viewer.getControl()), "Tree");
	}

	private VariableType selectedVariable() {
		// Only the first element counts, so with several rows selected the plot uses the first one
		// if it is a variable.
		Object first = ((IStructuredSelection) getSelection()).getFirstElement();
		return first instanceof VariableType variable ? variable : null;
	}

	/**
	 * Opens the plot view of the selected variable: over the X and Y dimensions and the palette
	 * picked in a dialog, or as a series when it has one dimension.
	 */
	private void plot() {
		VariableType variable = selectedVariable();
		if (variable == null) {
			return;
		}
		// Default axes stay in use only for variables with fewer than two dimensions; those with
		// two or more go through the dialog, and a cancel plots nothing.
		List<DimensionType> axes = ThreddsUIUtils.defaultAxes(variable);
		String paletteId = "Spectral";
		if (NcmlUtils.instance.resolveDimensionsExt(variable).size() >= 2) {
			NetcdfVariableVizualisationConfigurationDialog dialog = new NetcdfVariableVizualisationConfigurationDialog(
					getSite().getShell(), SWT.NONE, variable, paletteId);
			if (dialog.open() != Window.OK) {
				return;
			}
			Object[] result = dialog.getResult();
			// The dialog result is read by position: X dimension, Y dimension, then palette id.
			axes = List.of((DimensionType) result[0], (DimensionType) result[1]);
			paletteId = (String) result[2];
		}
		// Only the default path can leave axes null, and then no plot opens.
		if (axes != null) {
			try {
				ThreddsUIUtils.openPlotView(variable, axes, paletteId);
			} catch (PartInitException e) {
				// A plot that cannot open is logged and not reported to the user.
				logger.error("Cannot open the plot of " + variable.getName(), e);
			}
		}
	}

	/** Switches the filter of that id (a filter command's id) on or off. */
	public void toggle(String predicateId) {
		// Every filter receives the id, and each filter's own toggle decides whether it reacts.
		filters.forEach(f -> f.toggle(predicateId));
	}

	public StructuredViewer getViewer() {
		return viewer;
	}

	/** The dataset shown. */
	public NetcdfType getNetCDFType() {
		// Returns null for an empty resource; otherwise NcmlUtils takes the dataset from the first
		// root.
		return resource.getContents().isEmpty() ? null : NcmlUtils.instance.getNetCDF(resource.getContents().get(0));
	}

	@Override
	public EditingDomain getEditingDomain() {
		return editingDomain;
	}

	/** Selects (and reveals) the given tree elements, or model objects (found under their container). */
	public void setSelectionToViewer(Collection<?> objects) {
		if (viewer != null && objects != null) {
			ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
			List<Object> elements = new ArrayList<>();
			for (Object object : objects) {
				Object element = object;
				// Model objects are swapped for the tree element that wraps them. The element is
				// found by scanning the container's children through the content provider and
				// comparing unwrapped identity. Objects without a container, or not found this
				// way, are selected as given.
				if (AdapterFactoryEditingDomain.unwrap(object) instanceof EObject eObject && eObject.eContainer() != null) {
					for (Object child : content.getChildren(eObject.eContainer())) {
						// There is no break, so if several children unwrap to the object, the last
						// one is used.
						if (AdapterFactoryEditingDomain.unwrap(child) == eObject) {
							element = child;
						}
					}
				}
				elements.add(element);
			}
			viewer.setSelection(new StructuredSelection(elements.toArray()), true);
		}
	}

	/** The selected model objects (the tree's wrappers taken off). */
	@Override
	public ISelection getSelection() {
		// Before createPages the viewer does not exist and the selection is empty.
		if (viewer == null) {
			return StructuredSelection.EMPTY;
		}
		return new StructuredSelection(((IStructuredSelection) viewer.getSelection()).toList().stream()
				.map(AdapterFactoryEditingDomain::unwrap).toArray());
	}

	@Override
	public void setSelection(ISelection selection) {
		if (selection instanceof IStructuredSelection structured) {
			setSelectionToViewer(structured.toList());
		}
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IPropertySheetPage.class) {
			// Each request gets a fresh page, which shows properties through the same adapter
			// factory as the tree.
			PropertySheetPage page = new PropertySheetPage();
			page.setPropertySourceProvider(new AdapterFactoryContentProvider(adapterFactory));
			return adapter.cast(page);
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		// read only: the dataset is not changed here
	}

	@Override
	public void doSaveAs() {
		// read only
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void dispose() {
		// The adapter factory created in init is released here before the part itself is disposed.
		adapterFactory.dispose();
		super.dispose();
	}
}
