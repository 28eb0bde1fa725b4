/*
 * Edits a catalog document as an EMF model on a form editor page. The constructor builds the
 * adapter factory, editing domain and resource set and loads a default catalog; createFormContent
 * then lays out an action bar, a model tree with a details pane beside it, and a collapsible XML
 * preview. Most edits run as commands on the editing domain's stack, whose listener marks the
 * owning editor dirty, selects the affected objects and refreshes button enablement. The details
 * pane is rebuilt on every tree selection. emfResource is the shared state: loading replaces it,
 * and the tree, preview and SFTP deploy read it, while fetch and deploy run as background jobs
 * that report back through asyncExec.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider.NetCDFItemProviderAdapterFactory;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetScanType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentRoot;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentationType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterSelectorType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterType1;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.MetadataType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.PropertyType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.ServiceType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Factory;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Package;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.provider.V1ItemProviderAdapterFactory;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.util.V1ResourceFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStackListener;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.emf.edit.command.CopyToClipboardCommand;
import org.eclipse.emf.edit.command.CutToClipboardCommand;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.eclipse.emf.edit.command.MoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.ItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.w3._1999.xlink.provider.XlinkItemProviderAdapterFactory;
import org.w3.xml._1998.namespace.provider.NamespaceItemProviderAdapterFactory;

/**
 * Form page editing the THREDDS server catalog.xml (InvCatalog v1) as an EMF model tree.
 */
public class ThreddsCatalogEmfEditorPage extends FormPage implements IEditingDomainProvider {
    /**
     * Page id handed to the FormPage super constructor together with the tab title.
     */
    public static final String ID = "threddsCatalogEmfEditor";

    /**
     * Server whose name titles the form and whose remote paths fetch and deploy use; it may be
     * null, in which case the title shows no name and both SFTP actions return at once.
     */
    private final ThreddsServer server;
    /**
     * Either borrowed from the owning ThreddsServerEditor or composed in initEmf; the tree's
     * content and label providers, the in-place cell editor, the details pane's property sources
     * and the editing domain all draw on this one factory.
     */
    private ComposedAdapterFactory adapterFactory;
    /**
     * Holds the command stack that undoable edits go through, the clipboard used by copy, cut and
     * paste, and the resource set; it is created in initEmf before anything else reads it.
     */
    private AdapterFactoryEditingDomain editingDomain;
    /**
     * The editing domain's own resource set, with V1 resource factories and the catalog package
     * registered before any load.
     */
    private ResourceSet resourceSet;
    /**
     * Current catalog resource at a fixed virtual URI; loadCatalogFromXml replaces it with a new
     * Resource object on each call, so the fetch path sets it as the tree input again after
     * loading.
     */
    private Resource emfResource;

    /**
     * Created in createMasterDetailsSection; it stays null until the form content exists, which is
     * why several helpers check it before use.
     */
    private TreeViewer treeViewer;
    /**
     * Scrolls the details container; its minimum size is recomputed after each rebuild so the
     * scrollbars match the new rows.
     */
    private ScrolledComposite detailsScrolledComp;
    /**
     * Two-column grid (label, editor) whose children are disposed and rebuilt on every selection
     * change; full-width items span both columns.
     */
    private Composite detailsContainer;
    /**
     * Read-only XML preview, rewritten from serializeEmfToXml only while xmlSourceSection is
     * expanded.
     */
    private Text xmlSourceText;
    private Section xmlSourceSection;
    /**
     * Kept as fields, unlike the other buttons, so updateActionEnablement can enable them from the
     * selection and clipboard.
     */
    private Button copyBtn;
    private Button pasteBtn;
    private Button deleteBtn;
    /**
     * EMF clipboard actions whose run methods are redirected to performCut, performCopy and
     * performPaste; they are also installed as the editor's global Cut, Copy and Paste handlers.
     */
    private org.eclipse.emf.edit.ui.action.CutAction cutAction;
    private org.eclipse.emf.edit.ui.action.CopyAction copyAction;
    private org.eclipse.emf.edit.ui.action.PasteAction pasteAction;
    /**
     * Wizard-backed action shared by the Add DatasetScan button and the first entry of the context
     * menu; it is created with the tree, so it is null before createFormContent.
     */
    private org.lanvivio.capella.datascience.thredds.server.ui.wizards.NewDatasetScanAction newDatasetScanAction;

    /**
     * Template loaded at construction and by Reset, and returned by serializeEmfToXml when there
     * is no resource or saving fails. It declares one compound service wrapping five services, and
     * one datasetScan whose inherited metadata names that compound service and whose filter
     * includes five wildcards.
     */
    private static final String DEFAULT_CATALOG_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\"\n" +
            "         xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n" +
            "         name=\"Capella Geoscience THREDDS Data Server\"\n" +
            "         version=\"1.2\">\n\n" +
            "  <service name=\"all\" serviceType=\"Compound\" base=\"\">\n" +
            "    <service name=\"odap\" serviceType=\"OpenDAP\" base=\"/thredds/dodsC/\" />\n" +
            "    <service name=\"dap4\" serviceType=\"DAP4\" base=\"/thredds/dap4/\" />\n" +
            "    <service name=\"http\" serviceType=\"HTTPServer\" base=\"/thredds/fileServer/\" />\n" +
            "    <service name=\"wms\" serviceType=\"WMS\" base=\"/thredds/wms/\" />\n" +
            "    <service name=\"ncss\" serviceType=\"NetcdfSubset\" base=\"/thredds/ncss/grid/\" />\n" +
            "  </service>\n\n" +
            "  <datasetScan name=\"Public Datasets\" ID=\"publicData\"\n" +
            "               path=\"testdata\" location=\"/usr/local/tomcat/content/thredds/public/testdata\">\n" +
            "    <metadata inherited=\"true\">\n" +
            "      <serviceName>all</serviceName>\n" +
            "      <dataType>Grid</dataType>\n" +
            "    </metadata>\n" +
            "    <filter>\n" +
            "      <include wildcard=\"*.nc\" />\n" +
            "      <include wildcard=\"*.ncml\" />\n" +
            "      <include wildcard=\"*.ncconfig\" />\n" +
            "      <include wildcard=\"*.grib2\" />\n" +
            "      <include wildcard=\"*.tif\" />\n" +
            "    </filter>\n" +
            "  </datasetScan>\n\n" +
            "</catalog>\n";

    /**
     * super(editor, ...) attaches the page to its editor first, so initEmf can already ask
     * getEditor() for a shared adapter factory; the default catalog is loaded here, before any
     * widget exists.
     */
    public ThreddsCatalogEmfEditorPage(FormEditor editor, ThreddsServer server) {
        super(editor, ID, "TDS Catalog (EMF)");
        this.server = server;
        initEmf();
    }

    /**
     * Lets EMF actions, drop adapters and other workbench parts find the domain through
     * IEditingDomainProvider.
     */
    @Override
    public EditingDomain getEditingDomain() {
        return editingDomain;
    }

    public ComposedAdapterFactory getAdapterFactory() {
        return adapterFactory;
    }

    /**
     * Order matters here: the factory feeds the domain, the domain supplies the resource set, and
     * the resource factories and package must be registered before loadCatalogFromXml runs.
     * Otherwise the virtual catalog.xml URI would get no V1 resource factory and the catalog
     * namespace would not resolve to V1Package.
     */
    private void initEmf() {
        // Reuse composed adapter factory from server editor if available, otherwise construct new
        if (this.getEditor() instanceof ThreddsServerEditor && ((ThreddsServerEditor) this.getEditor()).getAdapterFactory() != null) {
            this.adapterFactory = ((ThreddsServerEditor) this.getEditor()).getAdapterFactory();
        } else {
            // The registry descriptor lets the composed factory find factories for packages not
            // added explicitly; the explicit factories cover the resource, the V1 catalog, xlink,
            // NetCDF and namespace models, with the reflective factory added last as the general
            // fallback.
            adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
            adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
            adapterFactory.addAdapterFactory(new V1ItemProviderAdapterFactory());
            adapterFactory.addAdapterFactory(new XlinkItemProviderAdapterFactory());
            adapterFactory.addAdapterFactory(new NetCDFItemProviderAdapterFactory());
            adapterFactory.addAdapterFactory(new NamespaceItemProviderAdapterFactory());
            adapterFactory.addAdapterFactory(new EcoreItemProviderAdapterFactory());
            adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
        }

        // The third argument is the editing domain's per-resource read-only map, starting empty.
        BasicCommandStack commandStack = new BasicCommandStack();
        editingDomain = new AdapterFactoryEditingDomain(adapterFactory, commandStack, new HashMap<>());

        // Runs after each execute, undo and redo on this stack, clipboard copies included, so any
        // of them marks the editor dirty.
        commandStack.addCommandStackListener(new CommandStackListener() {
            @Override
            public void commandStackChanged(final java.util.EventObject event) {
                // With a live shell, the follow-up work is posted with asyncExec so it runs on the
                // UI thread after the command has finished; without one (no site yet, or a
                // disposed shell) only the dirty flag is set.
                if (ThreddsCatalogEmfEditorPage.this.getSite() != null && ThreddsCatalogEmfEditorPage.this.getSite().getShell() != null && !ThreddsCatalogEmfEditorPage.this.getSite().getShell().isDisposed()) {
                    ThreddsCatalogEmfEditorPage.this.getSite().getShell().getDisplay().asyncExec(() -> {
                        markEditorDirty();
                        org.eclipse.emf.common.command.Command mostRecent = commandStack.getMostRecentCommand();
                        if (mostRecent != null) {
                            // Affected objects are whatever the command reports, e.g. the new
                            // child after an AddCommand or the containers after the custom delete
                            // command, so the tree moves its selection to them and reveals them.
                            java.util.Collection<?> affected = mostRecent.getAffectedObjects();
                            if (affected != null && !affected.isEmpty() && treeViewer != null && !treeViewer.getControl().isDisposed()) {
                                treeViewer.setSelection(new StructuredSelection(affected.toArray()), true);
                            }
                        }
                        // Re-evaluated after the selection change because the clipboard or the
                        // first selected element may have changed.
                        updateActionEnablement();
                    });
                } else {
                    markEditorDirty();
                }
            }
        });

        // The virtual URI ends in .xml, so the "xml" entry is the one used for loading; the "*"
        // entry gives any other extension the same V1 factory.
        resourceSet = editingDomain.getResourceSet();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xml", new V1ResourceFactoryImpl());
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("catalog", new V1ResourceFactoryImpl());
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("v1", new V1ResourceFactoryImpl());
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new V1ResourceFactoryImpl());
        // Maps the catalog namespace to V1Package so the extended-metadata loader can turn catalog
        // elements into V1 objects.
        resourceSet.getPackageRegistry().put("http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0", V1Package.eINSTANCE);

        // Parse failures are logged inside loadCatalogFromXml and not thrown, so construction
        // still succeeds with an empty or partial resource.
        loadCatalogFromXml(DEFAULT_CATALOG_XML);
    }

    /**
     * Builds the page from top to bottom. The actions bar comes first so its Copy, Paste and
     * Delete buttons exist when createMasterDetailsSection calls updateActionEnablement at its
     * end. The global handlers are registered last because the clipboard actions they install are
     * created in that section.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        FormToolkit toolkit = managedForm.getToolkit();
        ScrolledForm form = managedForm.getForm();
        form.setText("THREDDS Catalog EMF Model: " + (server != null ? server.getName() : ""));
        toolkit.decorateFormHeading(form.getForm());

        Composite body = form.getBody();
        body.setLayout(new GridLayout(1, false));

        // Header actions bar
        createActionsBar(body, toolkit);

        // Main content area
        createMasterDetailsSection(body, toolkit);

        // XML Source viewer
        createXmlSourceSection(body, toolkit);

        registerGlobalActionHandlers();
    }

    private void createActionsBar(Composite parent, FormToolkit toolkit) {
        Composite bar = toolkit.createComposite(parent);
        // Eleven columns, one per button created below, keep all the buttons on a single row.
        bar.setLayout(new GridLayout(11, false));
        bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Fetch and Deploy only schedule background jobs, so the buttons return at once.
        Button fetchBtn = toolkit.createButton(bar, "Fetch from Server (SFTP)", SWT.PUSH);
        fetchBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_FORWARD));
        fetchBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fetchRemoteCatalog();
            }
        });

        Button deployBtn = toolkit.createButton(bar, "Deploy to Server (SFTP)", SWT.PUSH);
        deployBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_UP));
        deployBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deployCatalog();
            }
        });

        // Move Up and Move Down act on the first selected element only, within the list that
        // contains it.
        Button moveUpBtn = toolkit.createButton(bar, "Move Up", SWT.PUSH);
        moveUpBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_UP));
        moveUpBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                moveUp();
            }
        });

        Button moveDownBtn = toolkit.createButton(bar, "Move Down", SWT.PUSH);
        moveDownBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_FORWARD));
        moveDownBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                moveDown();
            }
        });

        Button addServiceBtn = toolkit.createButton(bar, "Add Service", SWT.PUSH);
        addServiceBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ADD));
        addServiceBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addService();
            }
        });

        Button addScanBtn = toolkit.createButton(bar, "Add DatasetScan", SWT.PUSH);
        addScanBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ADD));
        addScanBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addDatasetScan();
            }
        });

        Button addDatasetBtn = toolkit.createButton(bar, "Add Dataset", SWT.PUSH);
        addDatasetBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ADD));
        addDatasetBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addDataset();
            }
        });

        copyBtn = toolkit.createButton(bar, "Copy", SWT.PUSH);
        copyBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_COPY));
        copyBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                performCopy();
            }
        });

        pasteBtn = toolkit.createButton(bar, "Paste", SWT.PUSH);
        pasteBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_PASTE));
        pasteBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                performPaste();
            }
        });

        deleteBtn = toolkit.createButton(bar, "Delete", SWT.PUSH);
        deleteBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE));
        deleteBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                deleteSelected();
            }
        });

        // Reset replaces the whole resource outside the command stack, so no undo entry is created
        // for it.
        Button resetBtn = toolkit.createButton(bar, "Reset to Default", SWT.PUSH);
        resetBtn.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_UNDO));
        resetBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The template is reloaded only on confirmation; refreshTree also rewrites the
                // preview when it is expanded.
                if (MessageDialog.openConfirm(getSite().getShell(), "Reset Catalog", "Reset catalog model to default template?")) {
                    loadCatalogFromXml(DEFAULT_CATALOG_XML);
                    refreshTree();
                    markEditorDirty();
                }
            }
        });
    }

    /**
     * Builds the left tree and the right details pane inside a horizontal sash. It wires drag and
     * drop, clipboard actions, key bindings and the context menu to the tree, and finally fills
     * the details pane for the initial selection.
     */
    private void createMasterDetailsSection(Composite parent, FormToolkit toolkit) {
        Section section = toolkit.createSection(parent, Section.EXPANDED | Section.TITLE_BAR);
        section.setText("InvCatalog v1 EMF Model Hierarchy & Properties");
        section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout(1, false));
        client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        section.setClient(client);

        SashForm sash = new SashForm(client, SWT.HORIZONTAL | SWT.SMOOTH);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Left: Tree hierarchy
        Composite leftComp = toolkit.createComposite(sash);
        leftComp.setLayout(new GridLayout(1, false));

        // SWT.MULTI allows several elements to be selected: delete, copy and cut act on all of
        // them, while paste and move use only the first.
        Tree tree = toolkit.createTree(leftComp, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        treeViewer = new TreeViewer(tree);
        // With the Resource as input, the resource item provider lists its contents, so the
        // top-level node is the DocumentRoot or catalog loaded from XML.
        treeViewer.setContentProvider(new AdapterFactoryContentProvider(adapterFactory));
        treeViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));

        // In-place cell editing of tree items
        new org.eclipse.emf.edit.ui.celleditor.AdapterFactoryTreeEditor(tree, adapterFactory);

        // Drag and drop support for moving and copying elements
        int dndOperations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
        // LocalTransfer carries EMF objects within this process, LocalSelectionTransfer carries a
        // JFace selection, and FileTransfer accepts files from outside.
        org.eclipse.swt.dnd.Transfer[] transfers = new org.eclipse.swt.dnd.Transfer[] {
            org.eclipse.emf.edit.ui.dnd.LocalTransfer.getInstance(),
            org.eclipse.jface.util.LocalSelectionTransfer.getTransfer(),
            org.eclipse.swt.dnd.FileTransfer.getInstance()
        };
        treeViewer.addDragSupport(dndOperations, transfers, new org.eclipse.emf.edit.ui.dnd.ViewerDragAdapter(treeViewer));
        // The editing-domain drop adapter turns drops into commands on this domain's stack, so
        // drag-and-drop moves and copies can be undone like other edits.
        treeViewer.addDropSupport(dndOperations, transfers, new org.eclipse.emf.edit.ui.dnd.EditingDomainViewerDropAdapter(editingDomain, treeViewer));

        // emfResource is null only when creating the resource in loadCatalogFromXml failed. Three
        // levels reach below the catalog, and selecting the catalog root here shows its attributes
        // once the details pane is filled further down.
        if (emfResource != null) {
            treeViewer.setInput(emfResource);
            treeViewer.expandToLevel(3);
            Object root = getCatalogRoot();
            if (root != null) {
                StructuredSelection selection = new StructuredSelection(root);
                treeViewer.setSelection(selection, true);
            }
        }

        // Initialize custom actions
        cutAction = new org.eclipse.emf.edit.ui.action.CutAction(editingDomain) {
            // Each EMF action keeps its own enablement logic but runs this page's method, so
            // buttons, shortcuts, menu items and global handlers share one code path.
            @Override
            public void run() {
                performCut();
            }
        };
        copyAction = new org.eclipse.emf.edit.ui.action.CopyAction(editingDomain) {
            @Override
            public void run() {
                performCopy();
            }
        };
        pasteAction = new org.eclipse.emf.edit.ui.action.PasteAction(editingDomain) {
            @Override
            public void run() {
                performPaste();
            }
            // Enabled from the clipboard alone, unlike the stock paste action, because
            // performPaste falls back to the catalog root when nothing fitting is selected.
            @Override
            public boolean isEnabled() {
                return editingDomain != null && editingDomain.getClipboard() != null && !editingDomain.getClipboard().isEmpty();
            }
        };
        // The catalog root is passed as a method reference so the action looks it up when run,
        // after a fetch may have replaced the resource.
        newDatasetScanAction = new org.lanvivio.capella.datascience.thredds.server.ui.wizards.NewDatasetScanAction(
                getSite().getShell(), editingDomain, this::getCatalogRoot, server, treeViewer);

        // The EMF actions update their own enablement from the selection; updateActionEnablement,
        // called in the selection listener added later, then sets it again.
        treeViewer.addSelectionChangedListener(cutAction);
        treeViewer.addSelectionChangedListener(copyAction);
        treeViewer.addSelectionChangedListener(pasteAction);

        // Keyboard bindings
        tree.addKeyListener(new org.eclipse.swt.events.KeyAdapter() {
            // Shortcuts are handled directly on the tree; setting doit to false stops the key from
            // being processed further once a branch has acted.
            @Override
            public void keyPressed(org.eclipse.swt.events.KeyEvent e) {
                // Cocoa and Carbon are the Mac SWT platforms, where the Command key plays the role
                // of Ctrl.
                boolean isMac = org.eclipse.swt.SWT.getPlatform().equals("cocoa") || org.eclipse.swt.SWT.getPlatform().equals("carbon");
                boolean isCtrlOrCmd = isMac ? (e.stateMask & org.eclipse.swt.SWT.COMMAND) != 0 : (e.stateMask & org.eclipse.swt.SWT.CTRL) != 0;

                if (isCtrlOrCmd && (e.keyCode == 'c' || e.keyCode == 'C')) {
                    ThreddsCatalogEmfEditorPage.this.performCopy();
                    e.doit = false;
                } else if (isCtrlOrCmd && (e.keyCode == 'v' || e.keyCode == 'V')) {
                    ThreddsCatalogEmfEditorPage.this.performPaste();
                    e.doit = false;
                } else if (isCtrlOrCmd && (e.keyCode == 'x' || e.keyCode == 'X')) {
                    ThreddsCatalogEmfEditorPage.this.performCut();
                    e.doit = false;
                } else if (isCtrlOrCmd && (e.keyCode == 'z' || e.keyCode == 'Z')) {
                    // Undo and redo consume the key only when the stack can act; otherwise the
                    // event passes on. Both refresh the tree and preview after the stack change.
                    if (ThreddsCatalogEmfEditorPage.this.editingDomain != null && ThreddsCatalogEmfEditorPage.this.editingDomain.getCommandStack().canUndo()) {
                        ThreddsLogUtil.info("ThreddsServerEditor", "Undoing command: " + ThreddsCatalogEmfEditorPage.this.editingDomain.getCommandStack().getUndoCommand().getLabel());
                        ThreddsCatalogEmfEditorPage.this.editingDomain.getCommandStack().undo();
                        ThreddsCatalogEmfEditorPage.this.refreshTree();
                        ThreddsCatalogEmfEditorPage.this.markEditorDirty();
                        e.doit = false;
                    }
                } else if (isCtrlOrCmd && (e.keyCode == 'y' || e.keyCode == 'Y')) {
                    if (ThreddsCatalogEmfEditorPage.this.editingDomain != null && ThreddsCatalogEmfEditorPage.this.editingDomain.getCommandStack().canRedo()) {
                        ThreddsLogUtil.info("ThreddsServerEditor", "Redoing command: " + ThreddsCatalogEmfEditorPage.this.editingDomain.getCommandStack().getRedoCommand().getLabel());
                        ThreddsCatalogEmfEditorPage.this.editingDomain.getCommandStack().redo();
                        ThreddsCatalogEmfEditorPage.this.refreshTree();
                        ThreddsCatalogEmfEditorPage.this.markEditorDirty();
                        e.doit = false;
                    }
                } else if (e.keyCode == org.eclipse.swt.SWT.DEL || e.keyCode == org.eclipse.swt.SWT.BS) {
                    // Backspace is treated like Delete, so both keys delete the selection;
                    // deleteSelected skips the catalog and document roots.
                    ThreddsCatalogEmfEditorPage.this.deleteSelected();
                    e.doit = false;
                }
            }
        });

        // Built after the actions above, since the menu listener adds newDatasetScanAction when
        // the menu is shown.
        createContextMenu();

        // Right: Details container
        Composite rightComp = toolkit.createComposite(sash);
        rightComp.setLayout(new GridLayout(1, false));

        Label detailsHeader = toolkit.createLabel(rightComp, "EMF Element Details & Attributes", SWT.NONE);
        detailsHeader.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        detailsHeader.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Horizontal and vertical expansion make the content fill the viewport; the minimum size
        // set after each rebuild decides when scrollbars appear.
        detailsScrolledComp = new ScrolledComposite(rightComp, SWT.V_SCROLL | SWT.H_SCROLL);
        detailsScrolledComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        detailsScrolledComp.setExpandHorizontal(true);
        detailsScrolledComp.setExpandVertical(true);
        toolkit.adapt(detailsScrolledComp);

        detailsContainer = toolkit.createComposite(detailsScrolledComp);
        detailsContainer.setLayout(new GridLayout(2, false));
        detailsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        detailsScrolledComp.setContent(detailsContainer);

        // Tree and details start with equal widths.
        sash.setWeights(new int[] { 50, 50 });

        // Hook selection listener for tree
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            // On each selection change the details pane is rebuilt, the selection is handed to the
            // owning editor when it is a ThreddsServerEditor, and button enablement follows.
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection sel = (IStructuredSelection) event.getSelection();
                updateDetailsPane(sel, toolkit);

                if (ThreddsCatalogEmfEditorPage.this.getEditor() instanceof ThreddsServerEditor) {
                    ((ThreddsServerEditor) ThreddsCatalogEmfEditorPage.this.getEditor()).setSelection(sel);
                }

                updateActionEnablement();
            }
        });

        // Trigger initial details display
        ISelection currentTreeSel = treeViewer.getSelection();
        // The root was selected earlier, before this listener existed, so that first selection
        // raised no event and the pane is filled here by hand.
        if (currentTreeSel instanceof IStructuredSelection && !currentTreeSel.isEmpty()) {
            updateDetailsPane((IStructuredSelection) currentTreeSel, toolkit);
            if (getEditor() instanceof ThreddsServerEditor) {
                ((ThreddsServerEditor) getEditor()).setSelection(currentTreeSel);
            }
        }
        updateActionEnablement();
    }

    /**
     * Returns null until createFormContent has run.
     */
    public org.eclipse.jface.viewers.TreeViewer getTreeViewer() {
        return treeViewer;
    }

    /**
     * The section has no EXPANDED style, so it starts collapsed. Its text is serialized once at
     * creation and again on each expand, and the edit paths refresh it only while it is expanded,
     * which avoids serializing the model for a hidden preview.
     */
    private void createXmlSourceSection(Composite parent, FormToolkit toolkit) {
        xmlSourceSection = toolkit.createSection(parent, Section.TWISTIE | Section.TITLE_BAR);
        xmlSourceSection.setText("Synchronized catalog.xml Source Preview");
        xmlSourceSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite client = toolkit.createComposite(xmlSourceSection);
        client.setLayout(new GridLayout(1, false));
        client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        xmlSourceSection.setClient(client);

        xmlSourceText = toolkit.createText(client, serializeEmfToXml(), SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 200;
        xmlSourceText.setLayoutData(gd);
        xmlSourceText.setEditable(false); // read-only for sync preview

        xmlSourceSection.addExpansionListener(new org.eclipse.ui.forms.events.ExpansionAdapter() {
            @Override
            public void expansionStateChanged(org.eclipse.ui.forms.events.ExpansionEvent e) {
                if (e.getState()) {
                    xmlSourceText.setText(serializeEmfToXml());
                }
            }
        });
    }

    /**
     * setRemoveAllWhenShown makes the menu rebuild on every opening, so its entries follow the
     * current selection, clipboard and command stack: the dataset-scan action, the New Child and
     * New Sibling submenus, moves, clipboard items, undo and redo, then expand and collapse.
     */
    private void createContextMenu() {
        MenuManager menuMgr = new MenuManager("#CatalogPopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                if (newDatasetScanAction != null) {
                    manager.add(newDatasetScanAction);
                    manager.add(new Separator());
                }

                ISelection selection = treeViewer.getSelection();
                if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
                    Object object = ((IStructuredSelection) selection).getFirstElement();

                    // Add menus for New Child and New Sibling based on EMF model descriptors
                    Collection<?> newChildDescriptors = editingDomain.getNewChildDescriptors(object, null);
                    // Passing the object as the owner asks its item provider for the children it
                    // may hold.
                    if (newChildDescriptors != null && !newChildDescriptors.isEmpty()) {
                        MenuManager newChildMenu = new MenuManager("New Child");
                        for (Object descriptor : newChildDescriptors) {
                            org.eclipse.emf.edit.ui.action.CreateChildAction childAction = new org.eclipse.emf.edit.ui.action.CreateChildAction(editingDomain, selection, descriptor);
                            childAction.setText(childAction.getText());
                            childAction.setImageDescriptor(childAction.getImageDescriptor());
                            newChildMenu.add(childAction);
                        }
                        manager.add(newChildMenu);
                    }

                    // Passing the object as the sibling argument asks for what may be created
                    // beside it under its parent.
                    Collection<?> newSiblingDescriptors = editingDomain.getNewChildDescriptors(null, object);
                    if (newSiblingDescriptors != null && !newSiblingDescriptors.isEmpty()) {
                        MenuManager newSiblingMenu = new MenuManager("New Sibling");
                        for (Object descriptor : newSiblingDescriptors) {
                            org.eclipse.emf.edit.ui.action.CreateSiblingAction siblingAction = new org.eclipse.emf.edit.ui.action.CreateSiblingAction(editingDomain, selection, descriptor);
                            siblingAction.setText(siblingAction.getText());
                            siblingAction.setImageDescriptor(siblingAction.getImageDescriptor());
                            newSiblingMenu.add(siblingAction);
                        }
                        manager.add(newSiblingMenu);
                    }

                    manager.add(new Separator());
                }

                manager.add(new Action("Move Up", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_UP)) {
                    @Override
                    public void run() {
                        moveUp();
                    }
                });
                manager.add(new Action("Move Down", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD)) {
                    @Override
                    public void run() {
                        moveDown();
                    }
                });
                manager.add(new Separator());

                // Cut and Delete are greyed out when the first selected element is the catalog
                // itself; Paste depends only on the clipboard.
                boolean hasSelection = selection != null && !selection.isEmpty();
                boolean hasClipboard = editingDomain != null && editingDomain.getClipboard() != null && !editingDomain.getClipboard().isEmpty();
                Object firstSel = (selection instanceof IStructuredSelection && !selection.isEmpty()) ? ((IStructuredSelection) selection).getFirstElement() : null;

                Action copyAct = new Action("Copy", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY)) {
                    @Override
                    public void run() {
                        performCopy();
                    }
                };
                copyAct.setEnabled(hasSelection);
                manager.add(copyAct);

                Action pasteAct = new Action("Paste", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_PASTE)) {
                    @Override
                    public void run() {
                        performPaste();
                    }
                };
                pasteAct.setEnabled(hasClipboard);
                manager.add(pasteAct);

                Action cutAct = new Action("Cut", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_CUT)) {
                    @Override
                    public void run() {
                        performCut();
                    }
                };
                cutAct.setEnabled(hasSelection && !(firstSel instanceof CatalogType));
                manager.add(cutAct);

                Action delAct = new Action("Delete", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE)) {
                    @Override
                    public void run() {
                        deleteSelected();
                    }
                };
                delAct.setEnabled(hasSelection && !(firstSel instanceof CatalogType));
                manager.add(delAct);

                // Undo and Redo appear only when the stack can act, labelled with the command's
                // own label, e.g. "Undo Delete" after the custom delete command.
                if (editingDomain.getCommandStack().canUndo()) {
                    manager.add(new Action("Undo " + editingDomain.getCommandStack().getUndoCommand().getLabel(),
                            PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_UNDO)) {
                        @Override
                        public void run() {
                            editingDomain.getCommandStack().undo();
                            refreshTree();
                        }
                    });
                }
                if (editingDomain.getCommandStack().canRedo()) {
                    manager.add(new Action("Redo " + editingDomain.getCommandStack().getRedoCommand().getLabel(),
                            PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_REDO)) {
                        @Override
                        public void run() {
                            editingDomain.getCommandStack().redo();
                            refreshTree();
                        }
                    });
                }

                manager.add(new Separator());
                manager.add(new Action("Expand All") {
                    @Override
                    public void run() {
                        treeViewer.expandAll();
                    }
                });
                manager.add(new Action("Collapse All") {
                    @Override
                    public void run() {
                        treeViewer.collapseAll();
                    }
                });
            }
        });
        Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
        treeViewer.getControl().setMenu(menu);
        // Registering the menu with the site lets workbench contributions be added to it for this
        // tree's selection.
        getSite().registerContextMenu(menuMgr, treeViewer);
    }

    /**
     * Moves the first selected element one place earlier within the many-valued feature that
     * contains it, through an undoable MoveCommand. Single-valued features, elements without a
     * container and the first item are left alone; for [A, B, C] with B selected, index 1 gives
     * target 0 and the list becomes [B, A, C].
     */
    private void moveUp() {
        ISelection selection = treeViewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (AdapterFactoryEditingDomain.unwrap(obj) instanceof EObject eObj) { // the element a wrapper of the tree holds
                EObject container = eObj.eContainer();
                EStructuralFeature feature = eObj.eContainingFeature();
                if (container != null && feature != null && feature.isMany()) {
                    List<?> list = (List<?>) container.eGet(feature);
                    int index = list.stream().map(AdapterFactoryEditingDomain::unwrap).toList().indexOf(eObj); // a feature map holds entries
                    // Index 0 is already first, and -1 (not found) also stops here.
                    if (index > 0) {
                        org.eclipse.emf.common.command.Command moveCmd = MoveCommand.create(editingDomain, editingDomain.getParent(obj), feature, obj, index - 1); // the tree's parent: the moved wrapper stays selected
                        // When the command cannot execute, the method does nothing and shows no
                        // message.
                        if (moveCmd.canExecute()) {
                            editingDomain.getCommandStack().execute(moveCmd);
                            treeViewer.setSelection(new StructuredSelection(obj), true);
                            markEditorDirty();
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirror of moveUp: for [A, B, C] with B selected, index 1 moves to 2, giving [A, C, B]; the
     * last item, at index size - 1, stays where it is.
     */
    private void moveDown() {
        ISelection selection = treeViewer.getSelection();
        if (selection instanceof IStructuredSelection) {
            Object obj = ((IStructuredSelection) selection).getFirstElement();
            if (AdapterFactoryEditingDomain.unwrap(obj) instanceof EObject eObj) { // the element a wrapper of the tree holds
                EObject container = eObj.eContainer();
                EStructuralFeature feature = eObj.eContainingFeature();
                if (container != null && feature != null && feature.isMany()) {
                    List<?> list = (List<?>) container.eGet(feature);
                    int index = list.stream().map(AdapterFactoryEditingDomain::unwrap).toList().indexOf(eObj); // a feature map holds entries
                    if (index >= 0 && index < list.size() - 1) {
                        org.eclipse.emf.common.command.Command moveCmd = MoveCommand.create(editingDomain, editingDomain.getParent(obj), feature, obj, index + 1); // the tree's parent: the moved wrapper stays selected
                        if (moveCmd.canExecute()) {
                            editingDomain.getCommandStack().execute(moveCmd);
                            treeViewer.setSelection(new StructuredSelection(obj), true);
                            markEditorDirty();
                        }
                    }
                }
            }
        }
    }

    /**
     * Disposes the previous rows and builds a new view for the first selected element. An empty
     * selection gets a hint; a non-EMF element goes through IPropertySource when it has one and
     * otherwise shows its toString. An EMF object gets an icon and title header, a row per
     * property descriptor, rows for the remaining changeable attributes, a documentation text box
     * where it applies, and a fallback message if nothing was added. Each path ends by relaying
     * out and resetting the scroll minimum size.
     */
    private void updateDetailsPane(IStructuredSelection selection, FormToolkit toolkit) {
        // Clear container
        for (Control c : detailsContainer.getChildren()) {
            c.dispose();
        }

        if (selection == null || selection.isEmpty()) {
            Label emptyLbl = toolkit.createLabel(detailsContainer, "Select an element in the catalog tree to view and edit its properties.");
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gd.horizontalSpan = 2;
            emptyLbl.setLayoutData(gd);
            detailsContainer.layout(true);
            if (detailsScrolledComp != null && !detailsScrolledComp.isDisposed()) {
                detailsScrolledComp.setMinSize(detailsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
            return;
        }

        Object selected = AdapterFactoryEditingDomain.unwrap(selection.getFirstElement()); // the element of a feature-map wrapper
        if (!(selected instanceof EObject)) {
            IPropertySource propSource = null;
            // A selected object may be a property source itself or provide one as an adapter;
            // either way the generic renderer is used.
            if (selected instanceof IPropertySource) {
                propSource = (IPropertySource) selected;
            } else if (selected instanceof IAdaptable) {
                propSource = ((IAdaptable) selected).getAdapter(IPropertySource.class);
            }

            if (propSource != null) {
                renderPropertySourceDetails(selected, propSource, toolkit);
                return;
            }

            Label nonEmfLbl = toolkit.createLabel(detailsContainer, selected != null ? selected.toString() : "");
            GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            gd.horizontalSpan = 2;
            nonEmfLbl.setLayoutData(gd);
            detailsContainer.layout(true);
            if (detailsScrolledComp != null && !detailsScrolledComp.isDisposed()) {
                detailsScrolledComp.setMinSize(detailsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
            return;
        }

        EObject eObj = (EObject) selected;

        // Title header
        Composite headerComp = toolkit.createComposite(detailsContainer);
        headerComp.setLayout(new GridLayout(2, false));
        GridData headerGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        headerGd.horizontalSpan = 2;
        headerComp.setLayoutData(headerGd);

        // Icon
        Label iconLbl = toolkit.createLabel(headerComp, "");
        Image elementImage = null;
        if (adapterFactory != null) {
            // A throwaway label provider is used only to fetch the icon and is disposed right
            // after; the shared element image is the fallback when it returns none.
            AdapterFactoryLabelProvider labelProvider = new AdapterFactoryLabelProvider(adapterFactory);
            elementImage = labelProvider.getImage(eObj);
            labelProvider.dispose();
        }

        if (elementImage != null) {
            iconLbl.setImage(elementImage);
        } else {
            iconLbl.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
        }

        // Type header and name
        Label titleLbl = toolkit.createLabel(headerComp, formatElementHeader(eObj), SWT.NONE);
        // The title comes from formatElementHeader, e.g. a service named odap shows Service:
        // "odap".
        titleLbl.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        titleLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Horizontal separator
        Label sep = toolkit.createSeparator(detailsContainer, SWT.HORIZONTAL);
        GridData sepGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        sepGd.horizontalSpan = 2;
        sep.setLayoutData(sepGd);

        // FilterType1: special helper message for EList of selectors
        if (eObj instanceof FilterType1) {
            // Selectors are lists, which get no editor row, so a count summary is shown instead,
            // e.g. "Filter Selectors: 5 included, 0 excluded" for the default template's filter.
            FilterType1 ft = (FilterType1) eObj;
            Label filterInfo = toolkit.createLabel(detailsContainer, "Filter Selectors: " + ft.getInclude().size() + " included, " + ft.getExclude().size() + " excluded (add/remove via tree context menu)");
            GridData fiGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            fiGd.horizontalSpan = 2;
            filterInfo.setLayoutData(fiGd);
        }

        // Dynamically get property descriptors from Ecore item property source
        IItemPropertySource propertySource = (IItemPropertySource) adapterFactory.adapt(eObj, IItemPropertySource.class);
        // adapt returns null when no provider offers IItemPropertySource, which leaves the
        // descriptor list empty so the attribute pass below does all the work.
        List<IItemPropertyDescriptor> descriptors = propertySource != null ? propertySource.getPropertyDescriptors(eObj) : java.util.Collections.emptyList();

        // Records each feature already given a row so the second pass does not add a duplicate;
        // count tracks all rows to decide on the empty message.
        Set<EStructuralFeature> visitedFeatures = new HashSet<>();
        int count = 0;

        if (descriptors != null && !descriptors.isEmpty()) {
            for (IItemPropertyDescriptor descriptor : descriptors) {
                Object featureObj = descriptor.getFeature(eObj);
                EStructuralFeature feature = featureObj instanceof EStructuralFeature ? (EStructuralFeature) featureObj : null;
                if (feature != null) {
                    visitedFeatures.add(feature);
                }
                String displayName = descriptor.getDisplayName(eObj);
                String description = descriptor.getDescription(eObj);
                Object propValue = descriptor.getPropertyValue(eObj);
                // Item descriptors may wrap values for the property sheet; getEditableValue yields
                // the raw value that the widgets compare and display.
                if (propValue instanceof ItemPropertyDescriptor.PropertyValueWrapper) {
                    propValue = ((ItemPropertyDescriptor.PropertyValueWrapper) propValue).getEditableValue(eObj);
                }

                // Choices may contain null or be null; createAttributeEditorRow filters them and
                // falls back to enum literals.
                Collection<?> choices = descriptor.getChoiceOfValues(eObj);
                createAttributeEditorRow(eObj, feature, descriptor, displayName, description, propValue, choices, toolkit);
                count++;
            }
        }

        // Add rows for changeable attributes not covered by the property descriptors
        for (EAttribute attr : eObj.eClass().getEAllAttributes()) {
            // Second pass, for attributes the item provider does not describe. Derived,
            // unchangeable and already-shown attributes are skipped, as are names beginning with
            // ":" or containing "Group" or "mixed", which filters out feature-map attributes such
            // as the dataset group or mixed content that a text field cannot edit.
            if (attr.isChangeable() && !attr.isDerived() && !visitedFeatures.contains(attr)) {
                String attrName = attr.getName();
                if (attrName == null || attrName.startsWith(":") || attrName.contains("Group") || attrName.contains("mixed")) {
                    continue;
                }
                visitedFeatures.add(attr);

                String displayName = formatFeatureName(attrName);
                Object propValue = eObj.eGet(attr);

                Collection<?> choices = null;
                // Enum choices are the literal instances, so the combo writes the enum value and
                // not its string.
                if (attr.getEType() instanceof EEnum) {
                    choices = ((EEnum) attr.getEType()).getELiterals().stream().map(EEnumLiteral::getInstance).toList();
                }

                // No descriptor is passed, so executeSetCommand uses a SetCommand or, failing
                // that, a direct eSet.
                createAttributeEditorRow(eObj, attr, null, displayName, "EMF attribute: " + attrName, propValue, choices, toolkit);
                count++;
            }
        }

        // Special handling for DocumentationType (mixed text nodes are not standard properties)
        if (eObj instanceof DocumentationType) {
            // Documentation text lives in the mixed feature map, which was skipped above, so it
            // gets its own multi-line editor.
            createDocumentationTextEditor((DocumentationType) eObj, toolkit);
            count++;
        }

        if (count == 0) {
            Label noProps = toolkit.createLabel(detailsContainer, "No editable attributes available for this element.");
            GridData npGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            npGd.horizontalSpan = 2;
            noProps.setLayoutData(npGd);
        }

        detailsContainer.layout(true);
        if (detailsScrolledComp != null && !detailsScrolledComp.isDisposed()) {
            detailsScrolledComp.setMinSize(detailsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        }
    }

    /**
     * Renders an IPropertySource (a non-EMF selection) as a header plus one row per descriptor,
     * grouped by category in first-seen order. Combo cell editors become read-only combos that
     * write the chosen index, missing editors become read-only text, and any other cell editor
     * becomes a Text committed on focus loss or Enter.
     */
    private void renderPropertySourceDetails(Object selected, IPropertySource propSource, FormToolkit toolkit) {
        Composite headerComp = toolkit.createComposite(detailsContainer);
        headerComp.setLayout(new GridLayout(2, false));
        GridData headerGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        headerGd.horizontalSpan = 2;
        headerComp.setLayoutData(headerGd);

        Label iconLbl = toolkit.createLabel(headerComp, "");
        // A label provider built on the adapter factory gives the icon and title; the shared
        // element image is the fallback icon.
        ThreddsServerEditorLabelProvider labelProvider = new ThreddsServerEditorLabelProvider(adapterFactory);
        Image elementImage = labelProvider.getImage(selected);
        if (elementImage != null) {
            iconLbl.setImage(elementImage);
        } else {
            iconLbl.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
        }

        Label titleLbl = toolkit.createLabel(headerComp, labelProvider.getText(selected), SWT.NONE);
        labelProvider.dispose();
        titleLbl.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        titleLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label sep = toolkit.createSeparator(detailsContainer, SWT.HORIZONTAL);
        GridData sepGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        sepGd.horizontalSpan = 2;
        sep.setLayoutData(sepGd);

        IPropertyDescriptor[] descriptors = propSource.getPropertyDescriptors();
        if (descriptors == null || descriptors.length == 0) {
            Label noProps = toolkit.createLabel(detailsContainer, "No editable attributes available for this element.");
            GridData npGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            npGd.horizontalSpan = 2;
            noProps.setLayoutData(npGd);
        } else {
            // LinkedHashMap keeps the categories in the order their first descriptor appears;
            // blank or null categories share the key "".
            java.util.Map<String, java.util.List<IPropertyDescriptor>> categorized = new java.util.LinkedHashMap<>();
            for (IPropertyDescriptor d : descriptors) {
                String cat = d.getCategory();
                if (cat == null || cat.trim().isEmpty()) {
                    cat = "";
                }
                categorized.computeIfAbsent(cat, k -> new ArrayList<>()).add(d);
            }

            for (java.util.Map.Entry<String, java.util.List<IPropertyDescriptor>> entry : categorized.entrySet()) {
                String category = entry.getKey();
                java.util.List<IPropertyDescriptor> list = entry.getValue();

                // Headings appear only for named categories when there is more than one group;
                // e.g. groups "Connection" and "" show a heading for Connection only, and a single
                // group shows none.
                if (!category.isEmpty() && categorized.size() > 1) {
                    Label catLbl = toolkit.createLabel(detailsContainer, category, SWT.NONE);
                    catLbl.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
                    GridData catGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
                    catGd.horizontalSpan = 2;
                    catGd.verticalIndent = 8;
                    catLbl.setLayoutData(catGd);
                    catLbl.setForeground(detailsContainer.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
                }

                for (IPropertyDescriptor d : list) {
                    Object id = d.getId();
                    String displayName = d.getDisplayName();
                    String description = d.getDescription();
                    Object propValue = propSource.getPropertyValue(id);

                    Label lbl = toolkit.createLabel(detailsContainer, (displayName != null ? displayName : id.toString()) + ":");
                    lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
                    if (description != null && !description.isEmpty()) {
                        lbl.setToolTipText(description);
                    }

                    org.eclipse.jface.viewers.CellEditor editor = null;
                    // Cell editors are created only to learn their kind and items; a failure is
                    // treated like no editor, which yields a read-only field.
                    try {
                        editor = d.createPropertyEditor(detailsContainer);
                    } catch (Throwable t) {
                        // ignore
                    }

                    // The cell editor's items are copied and the editor is disposed, then a plain
                    // read-only Combo takes its place in the form.
                    if (editor instanceof org.eclipse.jface.viewers.ComboBoxCellEditor) {
                        String[] items = ((org.eclipse.jface.viewers.ComboBoxCellEditor) editor).getItems();
                        editor.dispose(); // Don't need the custom editor instance, we will create our own native/toolkit widgets
                        org.eclipse.swt.widgets.Combo combo = new org.eclipse.swt.widgets.Combo(detailsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
                        toolkit.adapt(combo, true, true);
                        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                        if (items != null) {
                            for (String item : items) {
                                combo.add(item != null ? item : "");
                            }
                            int selectedIdx = -1;
                            // A Number value is taken as the item index, the way combo-box cell
                            // editors store values; any other value is matched case-insensitively
                            // against the item strings, e.g. Boolean.FALSE with items ["true",
                            // "false"] selects index 1. An index outside the items leaves the
                            // combo empty.
                            if (propValue instanceof Number) {
                                selectedIdx = ((Number) propValue).intValue();
                            } else if (propValue != null) {
                                for (int k = 0; k < items.length; k++) {
                                    if (items[k].equalsIgnoreCase(propValue.toString())) {
                                        selectedIdx = k;
                                        break;
                                    }
                                }
                            }
                            if (selectedIdx >= 0 && selectedIdx < combo.getItemCount()) {
                                combo.select(selectedIdx);
                            }
                        }
                        combo.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
                            @Override
                            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                                int sel = combo.getSelectionIndex();
                                if (sel >= 0) {
                                    // Writes back the selected index as an Integer, matching the
                                    // index form read above.
                                    propSource.setPropertyValue(id, sel);
                                    markEditorDirty();
                                }
                            }
                        });
                    } else if (editor == null) {
                        // No cell editor: show the value read-only
                        String valStr = propValue != null ? propValue.toString() : "";
                        // The descriptor's label provider, when present, turns the raw value into
                        // its display text.
                        if (d.getLabelProvider() != null) {
                            String lblText = d.getLabelProvider().getText(propValue);
                            if (lblText != null) valStr = lblText;
                        }
                        Text roText = toolkit.createText(detailsContainer, valStr, SWT.BORDER | SWT.READ_ONLY);
                        roText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                        if (description != null && !description.isEmpty()) {
                            roText.setToolTipText(description);
                        }
                    } else if (editor != null) {
                        // Any other editor is replaced by a plain Text, and only string values are
                        // written back.
                        editor.dispose();
                        String valStr = propValue != null ? propValue.toString() : "";
                        Text text = toolkit.createText(detailsContainer, valStr, SWT.BORDER);
                        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
                        if (description != null && !description.isEmpty()) {
                            text.setToolTipText(description);
                        }
                        // Edits compare against the value shown when the pane was built; focus
                        // loss and Enter both write when the text differs.
                        final String originalValue = valStr;
                        text.addFocusListener(new org.eclipse.swt.events.FocusAdapter() {
                            @Override
                            public void focusLost(org.eclipse.swt.events.FocusEvent e) {
                                String newText = text.getText();
                                if (!newText.equals(originalValue)) {
                                    propSource.setPropertyValue(id, newText);
                                    markEditorDirty();
                                }
                            }
                        });
                        text.addTraverseListener(e -> {
                            if (e.detail == org.eclipse.swt.SWT.TRAVERSE_RETURN) {
                                String newText = text.getText();
                                if (!newText.equals(originalValue)) {
                                    propSource.setPropertyValue(id, newText);
                                    markEditorDirty();
                                }
                            }
                        });
                    }
                }
            }
        }

        labelProvider.dispose();
        detailsContainer.layout(true);
        if (detailsScrolledComp != null && !detailsScrolledComp.isDisposed()) {
            detailsScrolledComp.setMinSize(detailsContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        }
    }

    /**
     * Chooses one editor widget for a single feature: a read-only Combo when the value is not
     * boolean and choices exist, a check box for booleans, otherwise a Text. The Text holds
     * comma-joined values for many-valued features, e.g. ["a", "b"] shows "a, b". Each widget
     * writes back through executeSetCommand, directly or via commitFieldEdit.
     */
    private void createAttributeEditorRow(final EObject eObj, final EStructuralFeature feature, final IItemPropertyDescriptor descriptor,
                                          String displayName, String description, Object propValue, Collection<?> choices, FormToolkit toolkit) {
        // Label
        Label lbl = toolkit.createLabel(detailsContainer, (displayName != null && !displayName.isEmpty() ? displayName : "Attribute") + ":");
        lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        if (description != null && !description.isEmpty()) {
            lbl.setToolTipText(description);
        }

        // A row without a feature still counts as boolean when its value is a Boolean, so
        // descriptor-only rows get a check box too.
        boolean isBool = (feature != null && (feature.getEType().getInstanceClass() == boolean.class || feature.getEType().getInstanceClass() == Boolean.class))
                || propValue instanceof Boolean;

        // Filter null choices
        List<Object> choiceList = new ArrayList<>();
        // Null entries are dropped so each combo item has a value and the combo indices line up
        // with choiceList.
        if (choices != null) {
            for (Object c : choices) {
                if (c != null) {
                    choiceList.add(c);
                }
            }
        }

        // Auto-populate if it's an enum and no choices provided
        if (choiceList.isEmpty() && feature != null && feature.getEType() instanceof EEnum) {
            // When the descriptor gives no choices, an enum-typed feature still gets its literals.
            for (EEnumLiteral lit : ((EEnum) feature.getEType()).getELiterals()) {
                choiceList.add(lit.getInstance());
            }
        }

        if (!isBool && !choiceList.isEmpty()) {
            final Combo combo = new Combo(detailsContainer, SWT.DROP_DOWN | SWT.READ_ONLY);
            toolkit.adapt(combo, true, true);
            combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            int selectedIdx = -1;
            int idx = 0;
            for (Object c : choiceList) {
                // Enum literals show their literal string and other choices show toString. The
                // value matches a choice by equality or by equal string, and a later match
                // overrides an earlier one.
                String str = c instanceof EEnumLiteral ? ((EEnumLiteral) c).getLiteral() : c.toString();
                combo.add(str);
                if (propValue != null && (propValue.equals(c) || str.equals(propValue.toString()))) {
                    selectedIdx = idx;
                }
                idx++;
            }

            // No match leaves the combo without a selection.
            if (selectedIdx >= 0) {
                combo.select(selectedIdx);
            }

            combo.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    int sel = combo.getSelectionIndex();
                    // The index is checked against choiceList, since the combo and the list were
                    // filled together.
                    if (sel >= 0 && sel < choiceList.size()) {
                        executeSetCommand(eObj, feature, descriptor, choiceList.get(sel));
                    }
                }
            });
        } else if (isBool) {
            final Button checkBtn = toolkit.createButton(detailsContainer, "", SWT.CHECK);
            checkBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // A null value shows as unchecked.
            checkBtn.setSelection(Boolean.TRUE.equals(propValue));
            checkBtn.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    executeSetCommand(eObj, feature, descriptor, checkBtn.getSelection());
                }
            });
        } else {
            // Check for multiple features/lists (is many feature or property value is a list)
            boolean isMany = (feature != null && feature.isMany()) || (propValue instanceof List);
            String valStr;
            if (isMany && propValue instanceof List) {
                List<?> list = (List<?>) propValue;
                List<String> strList = new ArrayList<>();
                for (Object item : list) {
                    if (item != null) {
                        strList.add(item.toString());
                    }
                }
                // Null list items are skipped.
                valStr = String.join(", ", strList);
            } else {
                valStr = propValue != null ? propValue.toString() : "";
            }

            final Text text = toolkit.createText(detailsContainer, valStr, SWT.BORDER);
            text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Many-valued fields get the comma format hint instead of the feature description.
            if (isMany) {
                text.setToolTipText("Comma-separated values (e.g. val1, val2)");
            } else if (description != null && !description.isEmpty()) {
                text.setToolTipText(description);
            }

            // Both listeners pass the text shown at build time as the baseline; commitFieldEdit
            // does nothing when the text still equals it.
            final String originalValue = valStr;
            text.addFocusListener(new org.eclipse.swt.events.FocusAdapter() {
                @Override
                public void focusLost(org.eclipse.swt.events.FocusEvent e) {
                    commitFieldEdit(eObj, feature, descriptor, text.getText(), originalValue, isMany);
                }
            });
            text.addTraverseListener(e -> {
                if (e.detail == org.eclipse.swt.SWT.TRAVERSE_RETURN) {
                    commitFieldEdit(eObj, feature, descriptor, text.getText(), originalValue, isMany);
                }
            });
        }
    }

    /**
     * Final step for Text edits: null is treated as empty text and an unchanged text is ignored;
     * otherwise the text is converted to the feature's type and set through executeSetCommand.
     */
    private void commitFieldEdit(EObject eObj, EStructuralFeature feature, IItemPropertyDescriptor descriptor, String newText, String originalText, boolean isMany) {
        if (newText == null) {
            newText = "";
        }

        if (newText.equals(originalText)) {
            return; // no change
        }

        Object convertedValue = convertStringToFeatureValue(eObj, feature, descriptor, newText, isMany);
        executeSetCommand(eObj, feature, descriptor, convertedValue);
    }

    /**
     * Turns field text into a value for the feature. Many-valued text is split on commas, each
     * trimmed token is converted on its own and empty tokens are dropped, so "a, ,b" gives [a, b].
     * Single values resolve enums by name then literal, parse int, long and double (unparsable
     * text gives 0, 0L or 0.0), read booleans with Boolean.valueOf, and use the EDataType factory
     * for other data types. Anything that cannot be converted is returned as the text itself.
     */
    private Object convertStringToFeatureValue(EObject eObj, EStructuralFeature feature, IItemPropertyDescriptor descriptor,
                                               String newText, boolean isMany) {
        if (isMany) {
            String[] tokens = newText.split(",");
            List<Object> list = new ArrayList<>();
            for (String token : tokens) {
                String trimmed = token.trim();
                if (!trimmed.isEmpty()) {
                    if (feature != null && feature.getEType() instanceof EEnum) {
                        EEnum eenum = (EEnum) feature.getEType();
                        // Enum tokens are looked up by literal name first, then by literal string;
                        // an unknown token stays a plain string.
                        EEnumLiteral lit = eenum.getEEnumLiteral(trimmed);
                        if (lit == null) {
                            lit = eenum.getEEnumLiteralByLiteral(trimmed);
                        }
                        if (lit != null) {
                            list.add(lit.getInstance());
                        } else {
                            list.add(trimmed);
                        }
                    } else if (feature != null && feature.getEType() instanceof EDataType) {
                        try {
                            // createFromString uses the data type's own factory; a null result or
                            // any exception keeps the raw token.
                            Object val = org.eclipse.emf.ecore.util.EcoreUtil.createFromString((EDataType) feature.getEType(), trimmed);
                            list.add(val != null ? val : trimmed);
                        } catch (Throwable t) {
                            list.add(trimmed);
                        }
                    } else {
                        list.add(trimmed);
                    }
                }
            }
            return list;
        } else {
            // With no feature there is no type to convert to, so the text is returned as is.
            if (feature == null) {
                return newText;
            }
            if (feature.getEType() instanceof EEnum) {
                EEnum eenum = (EEnum) feature.getEType();
                EEnumLiteral lit = eenum.getEEnumLiteral(newText.trim());
                if (lit == null) {
                    lit = eenum.getEEnumLiteralByLiteral(newText.trim());
                }
                if (lit != null) {
                    return lit.getInstance();
                }
                return newText;
            } else {
                Class<?> instanceClass = feature.getEType().getInstanceClass();
                // Numbers are parsed from trimmed text, so " 42 " gives 42 while "4x" gives 0.
                if (instanceClass == int.class || instanceClass == Integer.class) {
                    try {
                        return Integer.valueOf(newText.trim());
                    } catch (NumberFormatException ex) {
                        return 0;
                    }
                } else if (instanceClass == long.class || instanceClass == Long.class) {
                    try {
                        return Long.valueOf(newText.trim());
                    } catch (NumberFormatException ex) {
                        return 0L;
                    }
                } else if (instanceClass == double.class || instanceClass == Double.class) {
                    try {
                        return Double.valueOf(newText.trim());
                    } catch (NumberFormatException ex) {
                        return 0.0d;
                    }
                } else if (instanceClass == boolean.class || instanceClass == Boolean.class) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text gives false.
                    return Boolean.valueOf(newText.trim());
                } else if (feature.getEType() instanceof EDataType) {
                    try {
                        // Unlike the branches above, this passes the untrimmed text to the
                        // factory.
                        Object val = org.eclipse.emf.ecore.util.EcoreUtil.createFromString((EDataType) feature.getEType(), newText);
                        return val != null ? val : newText;
                    } catch (Throwable t) {
                        return newText;
                    }
                } else {
                    return newText;
                }
            }
        }
    }

    /**
     * Applies a new value by the first route that works: an executable SetCommand on the editing
     * domain, which goes on the undo stack and triggers the stack listener (dirty flag, selection,
     * enablement); else the item descriptor's setPropertyValue; else a direct eSet. The last two
     * routes mark the editor dirty and refresh the element's tree item themselves. The preview is
     * then rewritten when expanded, and any exception is logged and not rethrown.
     */
    private void executeSetCommand(EObject eObj, EStructuralFeature feature, IItemPropertyDescriptor descriptor, Object newValue) {
        try {
            org.eclipse.emf.common.command.Command cmd = null;
            if (editingDomain != null && feature != null) {
                // SetCommand.create asks the domain, so the resulting command may be unexecutable,
                // e.g. for an unchangeable feature or a value of the wrong type.
                cmd = SetCommand.create(editingDomain, eObj, feature, newValue);
            }

            if (cmd != null && cmd.canExecute()) {
                editingDomain.getCommandStack().execute(cmd);
            } else if (descriptor != null) {
                descriptor.setPropertyValue(eObj, newValue);
                markEditorDirty();
                if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
                    treeViewer.refresh(eObj, true);
                }
            } else if (feature != null) {
                eObj.eSet(feature, newValue);
                markEditorDirty();
                if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
                    treeViewer.refresh(eObj, true);
                }
            }

            // Refresh XML sync text immediately if expanded
            if (xmlSourceSection != null && xmlSourceSection.isExpanded() && xmlSourceText != null && !xmlSourceText.isDisposed()) {
                // Rewritten here because the command path does not call refreshTree.
                xmlSourceText.setText(serializeEmfToXml());
            }
        } catch (Throwable t) {
            ThreddsLogUtil.error("ThreddsCatalogEmfEditorPage", "Failed to set property value", t);
        }
    }

    /**
     * Shows and edits the text content of a documentation element. Only the TEXT entries of its
     * mixed feature map are concatenated for display, e.g. entries "Hello " and "world" show
     * "Hello world". On focus loss with changed text, an undoable command replaces the whole mixed
     * map with one text entry.
     */
    private void createDocumentationTextEditor(DocumentationType doc, FormToolkit toolkit) {
        Label lbl = toolkit.createLabel(detailsContainer, "Content Text:");
        lbl.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        lbl.setToolTipText("Inline documentation text body");

        StringBuilder sb = new StringBuilder();
        for (FeatureMap.Entry entry : doc.getMixed()) {
            if (entry.getEStructuralFeature() == XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT) {
                sb.append(entry.getValue());
            }
        }

        String currentText = sb.toString();
        final Text docText = toolkit.createText(detailsContainer, currentText, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.heightHint = 70;
        docText.setLayoutData(gd);

        final String originalDocText = currentText;
        docText.addFocusListener(new org.eclipse.swt.events.FocusAdapter() {
            @Override
            public void focusLost(org.eclipse.swt.events.FocusEvent e) {
                String newText = docText.getText();
                if (!newText.equals(originalDocText)) {
                    // Use FeatureMapUtil to create the correct text entry with the right feature instance
                    FeatureMap.Entry textEntry = org.eclipse.emf.ecore.util.FeatureMapUtil.createTextEntry(newText);
                    
                    // A hand-written command replaces the mixed feature map as a whole; prepare
                    // returning true makes it executable.
                    org.eclipse.emf.common.command.AbstractCommand docCmd = new org.eclipse.emf.common.command.AbstractCommand("Set Documentation Text") {
                        private List<FeatureMap.Entry> oldEntries;
                        @Override
                        protected boolean prepare() { return true; }
                        @Override
                        public void execute() {
                            // Snapshots all mixed entries, not only text ones, so undo puts back
                            // everything that execute clears.
                            oldEntries = new ArrayList<>(doc.getMixed());
                            doc.getMixed().clear();
                            doc.getMixed().add(textEntry);
                        }
                        @Override
                        public void redo() {
                            doc.getMixed().clear();
                            doc.getMixed().add(textEntry);
                        }
                        @Override
                        public void undo() {
                            doc.getMixed().clear();
                            doc.getMixed().addAll(oldEntries);
                        }
                        @Override
                        public boolean canUndo() { return true; }
                    };

                    // Running through the stack keeps the change undoable; without a domain it is
                    // applied directly.
                    if (editingDomain != null) {
                        editingDomain.getCommandStack().execute(docCmd);
                    } else {
                        docCmd.execute();
                    }

                    markEditorDirty();
                    refreshTree();
                    if (xmlSourceSection != null && xmlSourceSection.isExpanded() && xmlSourceText != null && !xmlSourceText.isDisposed()) {
                        xmlSourceText.setText(serializeEmfToXml());
                    }
                }
            }
        });
    }

    /**
     * Builds the details title. Type names lose a trailing "Type1" (5 characters) or "Type" (4),
     * so FilterType1 becomes Filter and ServiceType becomes Service. The first of name, ID, id,
     * path, serviceName, wildcard and value with a non-blank value (or a non-empty list, using its
     * first item) is quoted after it; with none, the result is e.g. "Filter Element".
     */
    private String formatElementHeader(EObject eObj) {
        String typeName = eObj.eClass().getName();
        if (typeName.endsWith("Type1")) {
            typeName = typeName.substring(0, typeName.length() - 5);
        } else if (typeName.endsWith("Type")) {
            typeName = typeName.substring(0, typeName.length() - 4);
        }

        // Look for identity attributes
        String idOrName = null;
        for (String attrName : new String[]{ "name", "ID", "id", "path", "serviceName", "wildcard", "value" }) {
            EStructuralFeature f = eObj.eClass().getEStructuralFeature(attrName);
            if (f != null) {
                Object val = eObj.eGet(f);
                if (val != null) {
                    if (val instanceof java.util.List && !((java.util.List<?>) val).isEmpty()) {
                        idOrName = String.valueOf(((java.util.List<?>) val).get(0));
                    } else if (!(val instanceof java.util.List) && !val.toString().trim().isEmpty()) {
                        idOrName = val.toString().trim();
                    }
                    if (idOrName != null) {
                        break;
                    }
                }
            }
        }

        if (idOrName != null && !idOrName.trim().isEmpty()) {
            return typeName + ": \"" + idOrName.trim() + "\"";
        }
        return typeName + " Element";
    }

    /**
     * Turns a camelCase attribute name into a spaced title: the first letter is upper-cased and a
     * space goes before each later capital, so serviceName gives "Service Name" and ID gives "I
     * D".
     */
    private String formatFeatureName(String rawName) {
        if (rawName == null) return "";
        if (rawName.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rawName.length(); i++) {
            char c = rawName.charAt(i);
            if (i == 0) {
                sb.append(Character.toUpperCase(c));
            } else {
                if (Character.isUpperCase(c)) {
                    sb.append(' ').append(c);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Looks at the resource's top-level objects in order and returns the catalog of the first
     * DocumentRoot or the first CatalogType, whichever comes first. It returns null with no
     * resource, with empty contents, or when that DocumentRoot holds no catalog.
     */
    public CatalogType getCatalogRoot() {
        if (emfResource == null || emfResource.getContents().isEmpty()) {
            return null;
        }
        for (EObject eo : emfResource.getContents()) {
            if (eo instanceof DocumentRoot) {
                return ((DocumentRoot) eo).getCatalog();
            } else if (eo instanceof CatalogType) {
                return (CatalogType) eo;
            }
        }
        return null;
    }

    /**
     * Asks for a name (default "wms"), trims it and builds a service whose base is derived from
     * it, e.g. " ncss " gives name ncss and base /thredds/ncss/. The service is added through an
     * AddCommand when it can execute; otherwise it is added directly, which marks the editor dirty
     * but creates no undo entry. A cancelled or blank dialog does nothing.
     */
    private void addService() {
        CatalogType cat = getCatalogRoot();
        if (cat == null) return;
        org.eclipse.jface.dialogs.InputDialog dlg = new org.eclipse.jface.dialogs.InputDialog(
                getSite().getShell(), "Add THREDDS Service", "Service Name:", "wms", null);
        if (dlg.open() == org.eclipse.jface.window.Window.OK && !dlg.getValue().trim().isEmpty()) {
            ServiceType svc = V1Factory.eINSTANCE.createServiceType();
            svc.setName(dlg.getValue().trim());
            svc.setBase("/thredds/" + dlg.getValue().trim() + "/");
            org.eclipse.emf.common.command.Command addCmd = org.eclipse.emf.edit.command.AddCommand.create(
                    editingDomain, cat, V1Package.Literals.CATALOG_TYPE__SERVICE, svc);
            if (addCmd != null && addCmd.canExecute()) {
                editingDomain.getCommandStack().execute(addCmd);
            } else {
                cat.getService().add(svc);
                markEditorDirty();
            }
            // The new service is selected on either path so the details pane shows it.
            treeViewer.setSelection(new StructuredSelection(svc), true);
        }
    }

    private void addDatasetScan() {
        if (newDatasetScanAction != null) {
            newDatasetScanAction.run();
        }
    }

    /**
     * Asks for a name (default "sample.nc") and creates a dataset whose ID is ds_ followed by the
     * current time in milliseconds, with service name all, which matches the compound service in
     * the default template. Cancelled or blank input does nothing.
     */
    private void addDataset() {
        CatalogType cat = getCatalogRoot();
        if (cat == null) return;
        org.eclipse.jface.dialogs.InputDialog dlg = new org.eclipse.jface.dialogs.InputDialog(
                getSite().getShell(), "Add Dataset", "Dataset Name:", "sample.nc", null);
        if (dlg.open() == org.eclipse.jface.window.Window.OK && !dlg.getValue().trim().isEmpty()) {
            DatasetType ds = V1Factory.eINSTANCE.createDatasetType();
            ds.setName(dlg.getValue().trim());
            ds.setID("ds_" + System.currentTimeMillis());
            ds.setServiceName1("all");
            
            // Add through the dataset feature-map group, falling back to the plain dataset feature
            org.eclipse.emf.common.command.Command addCmd = org.eclipse.emf.edit.command.AddCommand.create(
                    editingDomain, cat, V1Package.Literals.CATALOG_TYPE__DATASET_GROUP,
                    org.eclipse.emf.ecore.util.FeatureMapUtil.createEntry(V1Package.Literals.CATALOG_TYPE__DATASET, ds));
            if (addCmd == null || !addCmd.canExecute()) {
                addCmd = org.eclipse.emf.edit.command.AddCommand.create(editingDomain, cat, V1Package.Literals.CATALOG_TYPE__DATASET, ds);
            }
            // The direct-add fallback bypasses the stack and leaves no undo entry, so the dirty
            // flag is set here.
            if (addCmd != null && addCmd.canExecute()) {
                editingDomain.getCommandStack().execute(addCmd);
            } else {
                cat.getDataset().add(ds);
                markEditorDirty();
            }
            treeViewer.setSelection(new StructuredSelection(ds), true);
        }
    }

    /**
     * Deletes each selected element except the catalog and document roots, unwrapping wrappers to
     * their EObjects first. EMF's DeleteCommand is tried first; when it cannot execute,
     * createSafeDeleteCommand builds a removal command that still goes on the undo stack. If only
     * roots were selected, a warning is logged and nothing happens.
     */
    private void deleteSelected() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        if (sel == null || sel.isEmpty()) return;

        java.util.List<EObject> toDelete = new ArrayList<>();
        for (Object obj : sel.toList()) {
            obj = AdapterFactoryEditingDomain.unwrap(obj);
            if (obj instanceof EObject) {
                if (obj instanceof CatalogType || obj instanceof DocumentRoot) {
                    continue;
                }
                toDelete.add((EObject) obj);
            }
        }

        if (toDelete.isEmpty()) {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Delete requested but selected element cannot be deleted (e.g. root catalog).");
            return;
        }

        org.eclipse.emf.common.command.Command delCmd = DeleteCommand.create(editingDomain, toDelete);
        if (delCmd != null && delCmd.canExecute()) {
            editingDomain.getCommandStack().execute(delCmd);
        } else {
            // Fallback to custom structural-feature-aware deletion
            org.eclipse.emf.common.command.Command customDel = createSafeDeleteCommand(toDelete);
            if (customDel != null && customDel.canExecute()) {
                editingDomain.getCommandStack().execute(customDel);
            }
        }

        ThreddsLogUtil.info("ThreddsServerEditor", "Deleted " + toDelete.size() + " element(s) from catalog model.");
        updateActionEnablement();
    }

    /**
     * Builds an undoable removal for when DeleteCommand is unusable. Before anything is removed,
     * it records each object's container and position: for catalogs and datasets, the entry
     * feature and index within the dataset-group feature map; otherwise the index within a
     * many-valued containing feature. Objects without a container are skipped, and null is
     * returned if none remain.
     */
    private org.eclipse.emf.common.command.Command createSafeDeleteCommand(java.util.List<EObject> toDelete) {
        // Snapshot of one removal; entryFeature is set only when the object was found in a dataset
        // group, which selects the feature-map path in redo and undo.
        class RemovalRecord {
            EObject object;
            EObject container;
            EStructuralFeature containingFeature;
            int index;
            EStructuralFeature entryFeature;
        }
        java.util.List<RemovalRecord> records = new ArrayList<>();

        for (EObject eo : toDelete) {
            EObject container = eo.eContainer();
            if (container == null) {
                continue;
            }

            RemovalRecord r = new RemovalRecord();
            r.object = eo;
            r.container = container;
            r.containingFeature = eo.eContainingFeature();

            // Children of catalogs and datasets are looked up by identity in the dataset group, so
            // undo can reinsert them with their original feature and index.
            if (r.container instanceof CatalogType) {
                CatalogType cat = (CatalogType) r.container;
                for (int i = 0; i < cat.getDatasetGroup().size(); i++) {
                    FeatureMap.Entry entry = cat.getDatasetGroup().get(i);
                    if (entry.getValue() == eo) {
                        r.entryFeature = entry.getEStructuralFeature();
                        r.index = i;
                        break;
                    }
                }
            } else if (r.container instanceof DatasetType) {
                DatasetType ds = (DatasetType) r.container;
                for (int i = 0; i < ds.getDatasetGroup().size(); i++) {
                    FeatureMap.Entry entry = ds.getDatasetGroup().get(i);
                    if (entry.getValue() == eo) {
                        r.entryFeature = entry.getEStructuralFeature();
                        r.index = i;
                        break;
                    }
                }
            }

            // Elements not found in a dataset group fall back to their containing feature; for a
            // single-valued feature the index stays 0 and is unused.
            if (r.entryFeature == null) {
                if (r.containingFeature != null && r.containingFeature.isMany()) {
                    java.util.List<?> list = (java.util.List<?>) r.container.eGet(r.containingFeature);
                    r.index = list.indexOf(eo);
                }
            }

            records.add(r);
        }

        if (records.isEmpty()) {
            return null;
        }

        // execute delegates to redo so both remove the same way, and canExecute returns true, so
        // the stack accepts the command.
        return new org.eclipse.emf.common.command.AbstractCommand("Delete") {
            @Override
            public boolean canExecute() {
                return true;
            }

            @Override
            public void execute() {
                redo();
            }

            @Override
            public void redo() {
                // Removals run in record order; single-valued features are cleared by setting
                // null.
                for (RemovalRecord r : records) {
                    if (r.entryFeature != null) {
                        if (r.container instanceof CatalogType) {
                            removeFromFeatureMap(((CatalogType) r.container).getDatasetGroup(), r.object);
                        } else if (r.container instanceof DatasetType) {
                            removeFromFeatureMap(((DatasetType) r.container).getDatasetGroup(), r.object);
                        }
                    } else if (r.containingFeature != null && r.containingFeature.isMany()) {
                        java.util.List<Object> list = (java.util.List<Object>) r.container.eGet(r.containingFeature);
                        list.remove(r.object);
                    } else if (r.containingFeature != null) {
                        r.container.eSet(r.containingFeature, null);
                    }
                }
            }

            @Override
            public boolean canUndo() {
                return true;
            }

            @Override
            public void undo() {
                // Reinserts in record order at the saved index, appending when that index is now
                // out of range. For [A, B, C] with A and C deleted, redo leaves [B]; undo puts A
                // at 0, giving [A, B], and C at 2, giving [A, B, C].
                for (RemovalRecord r : records) {
                    if (r.entryFeature != null) {
                        FeatureMap fm = null;
                        if (r.container instanceof CatalogType) {
                            fm = ((CatalogType) r.container).getDatasetGroup();
                        } else if (r.container instanceof DatasetType) {
                            fm = ((DatasetType) r.container).getDatasetGroup();
                        }
                        if (fm != null) {
                            if (r.index >= 0 && r.index <= fm.size()) {
                                fm.add(r.index, r.entryFeature, r.object);
                            } else {
                                fm.add(r.entryFeature, r.object);
                            }
                        }
                    } else if (r.containingFeature != null && r.containingFeature.isMany()) {
                        java.util.List<Object> list = (java.util.List<Object>) r.container.eGet(r.containingFeature);
                        if (r.index >= 0 && r.index <= list.size()) {
                            list.add(r.index, r.object);
                        } else {
                            list.add(r.object);
                        }
                    } else if (r.containingFeature != null) {
                        r.container.eSet(r.containingFeature, r.object);
                    }
                }
            }

            @Override
            public java.util.Collection<?> getAffectedObjects() {
                java.util.List<EObject> affected = new ArrayList<>();
                for (RemovalRecord r : records) {
                    if (r.container != null && !affected.contains(r.container)) {
                        affected.add(r.container);
                    }
                }
                return affected;
            }
        };
    }

    /**
     * Copies the unwrapped EMF objects of the selection to the domain clipboard with
     * CopyToClipboardCommand. The command runs on the stack, so the stack listener fires as it
     * does for any edit. A log line names each copy, e.g. "ServiceType [name='odap']"; empty or
     * non-EMF selections only log a warning.
     */
    public void performCopy() {
        ISelection sel = treeViewer != null ? treeViewer.getSelection() : null;
        if (!(sel instanceof IStructuredSelection) || sel.isEmpty()) {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Copy requested but no valid EMF element is selected.");
            return;
        }
        IStructuredSelection structured = (IStructuredSelection) sel;

        List<EObject> eObjects = new ArrayList<>();
        for (Object o : structured.toList()) {
            o = AdapterFactoryEditingDomain.unwrap(o);
            if (o instanceof EObject) {
                eObjects.add((EObject) o);
            }
        }
        if (eObjects.isEmpty()) {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Copy requested but no valid EMF element is selected.");
            return;
        }

        Command copyCmd = CopyToClipboardCommand.create(editingDomain, eObjects);
        if (copyCmd != null && copyCmd.canExecute()) {
            editingDomain.getCommandStack().execute(copyCmd);
            StringBuilder sb = new StringBuilder();
            for (EObject eo : eObjects) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(eo.eClass().getName());
                if (eo instanceof DatasetType) {
                    sb.append(" [name='").append(((DatasetType) eo).getName()).append("']");
                } else if (eo instanceof ServiceType) {
                    sb.append(" [name='").append(((ServiceType) eo).getName()).append("']");
                } else if (eo instanceof PropertyType) {
                    sb.append(" [name='").append(((PropertyType) eo).getName()).append("']");
                }
            }
            ThreddsLogUtil.info("ThreddsServerEditor", "Copied " + eObjects.size() + " element(s) to clipboard: " + sb.toString());
            updateActionEnablement();
        } else {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Copy requested but no valid EMF element is selected.");
        }
    }

    /**
     * Removes the selected elements, except the catalog itself, and puts them on the domain
     * clipboard with one undoable CutToClipboardCommand; afterwards the tree and preview are
     * refreshed and the editor is marked dirty.
     */
    public void performCut() {
        ISelection sel = treeViewer != null ? treeViewer.getSelection() : null;
        if (!(sel instanceof IStructuredSelection) || sel.isEmpty()) {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Cut requested but selection cannot be cut (e.g. root catalog or empty).");
            return;
        }
        IStructuredSelection structured = (IStructuredSelection) sel;

        List<Object> toCut = new ArrayList<>();
        for (Object o : structured.toList()) {
            Object element = AdapterFactoryEditingDomain.unwrap(o);
            if (element instanceof EObject) {
                if (element instanceof CatalogType) {
                    continue;
                }
                toCut.add(o); // as selected: EMF removes a feature-map entry through its wrapper (the clipboard then holds it)
            }
        }
        if (toCut.isEmpty()) {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Cut requested but selection cannot be cut (e.g. root catalog or empty).");
            return;
        }

        Command cutCmd = CutToClipboardCommand.create(editingDomain, toCut);
        if (cutCmd != null && cutCmd.canExecute()) {
            editingDomain.getCommandStack().execute(cutCmd);
            ThreddsLogUtil.info("ThreddsServerEditor", "Cut " + toCut.size() + " element(s) to clipboard.");
            refreshTree();
            markEditorDirty();
            updateActionEnablement();
        } else {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Cut requested but selection cannot be cut (e.g. root catalog or empty).");
        }
    }

    /**
     * Pastes each clipboard item as a fresh deep copy, so the clipboard stays intact and can be
     * pasted again. Copies get new names or IDs, then executePasteForElement places each one
     * relative to the first selected element as its own command, so one undo removes one pasted
     * element. The last pasted element is then selected and expanded two levels.
     */
    public void performPaste() {
        Collection<Object> clipboard = editingDomain != null ? editingDomain.getClipboard() : null;
        if (clipboard == null || clipboard.isEmpty()) {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Paste requested but clipboard is empty.");
            return;
        }

        ISelection sel = treeViewer != null ? treeViewer.getSelection() : null;
        // The target is read once, so all clipboard items go to the same place.
        Object selectedElement = (sel instanceof IStructuredSelection && !sel.isEmpty()) ? AdapterFactoryEditingDomain.unwrap(((IStructuredSelection) sel).getFirstElement()) : null;

        ThreddsLogUtil.info("ThreddsServerEditor", "Paste requested with " + clipboard.size() + " clipboard item(s). Current selection: " + (selectedElement != null ? selectedElement.getClass().getSimpleName() : "none"));

        List<EObject> pastedObjects = new ArrayList<>();
        for (Object clipItem : clipboard) {
            // Clipboard items may be feature-map wrappers after a cut; anything that is not an
            // EObject is skipped.
            if (!(AdapterFactoryEditingDomain.unwrap(clipItem) instanceof EObject original)) {
                ThreddsLogUtil.warn("ThreddsServerEditor", "Skipping non-EMF clipboard item: " + clipItem);
                continue;
            }

            EObject copy = EcoreUtil.copy(original);

            // Mark names/IDs of copied elements so they do not clash with the originals
            if (copy instanceof DatasetType ds) {
                // A dataset named sample.nc with ID ds_1 is copied as "sample.nc (Copy)", with an
                // ID ending in _copy_ and the current time in milliseconds modulo 10000, a number
                // from 0 to 9999; services and properties get "_copy" appended.
                if (ds.getName() != null) ds.setName(ds.getName() + " (Copy)");
                if (ds.getID() != null) ds.setID(ds.getID() + "_copy_" + (System.currentTimeMillis() % 10000));
            } else if (copy instanceof ServiceType svc) {
                if (svc.getName() != null) svc.setName(svc.getName() + "_copy");
            } else if (copy instanceof PropertyType prop) {
                if (prop.getName() != null) prop.setName(prop.getName() + "_copy");
            }

            // Resolve the appropriate paste container and create an undoable command
            boolean ok = executePasteForElement(copy, selectedElement);
            if (ok) {
                pastedObjects.add(copy);
            }
        }

        if (!pastedObjects.isEmpty()) {
            refreshTree();
            markEditorDirty();
            if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
                EObject last = pastedObjects.get(pastedObjects.size() - 1);
                treeViewer.setSelection(new StructuredSelection(last), true);
                treeViewer.expandToLevel(last, 2);
            }
            updateActionEnablement();
            ThreddsLogUtil.info("ThreddsServerEditor", "Successfully pasted " + pastedObjects.size() + " element(s).");
        } else {
            ThreddsLogUtil.warn("ThreddsServerEditor", "Paste could not find a suitable container for clipboard element(s).");
        }
    }

    /**
     * Finds a container for one pasted copy by its type and adds it with a command on the stack,
     * returning true on success. Datasets and scans go to the nearest catalog or dataset, falling
     * back to the catalog root; services go to the selected catalog or the root; properties to a
     * selected catalog or dataset, else the root; metadata to the nearest dataset; filter
     * selectors to the nearest filter. When a branch finds no target, a generic AddCommand on the
     * selected element is tried before returning false.
     */
    private boolean executePasteForElement(EObject copy, Object selectedElement) {
        if (copy instanceof DatasetScanType scan) {
            CatalogType cat = null;
            DatasetType ds = null;
            if (selectedElement instanceof CatalogType) {
                cat = (CatalogType) selectedElement;
            } else if (selectedElement instanceof DatasetType && !(selectedElement instanceof DatasetScanType)) {
                // A selected scan is not used as a container; the search moves to its ancestors
                // instead.
                ds = (DatasetType) selectedElement;
            } else if (selectedElement instanceof EObject) {
                // The walk starts at the selection's container, so with a scan or a service
                // selected, its enclosing catalog or dataset is found.
                EObject cur = ((EObject) selectedElement).eContainer();
                while (cur != null) {
                    if (cur instanceof CatalogType) {
                        cat = (CatalogType) cur;
                        break;
                    } else if (cur instanceof DatasetType && !(cur instanceof DatasetScanType)) {
                        ds = (DatasetType) cur;
                        break;
                    }
                    cur = cur.eContainer();
                }
            }
            if (cat == null && ds == null) {
                cat = getCatalogRoot();
            }
            final CatalogType finalCat = cat;
            final DatasetType finalDs = ds;
            if (finalCat == null && finalDs == null) {
                ThreddsLogUtil.error("ThreddsServerEditor", "Cannot paste DatasetScan: No Catalog or Dataset container found.");
                return false;
            }

            Command cmd = new org.eclipse.emf.common.command.AbstractCommand("Paste DatasetScan " + scan.getName()) {
                @Override public boolean canExecute() { return (finalCat != null || finalDs != null) && scan != null; }
                @Override public void execute() { redo(); }
                @Override public void redo() {
                    if (finalCat != null) {
                        // The scan is added as an entry of the dataset-group feature map, and undo
                        // removes that entry by identity.
                        finalCat.getDatasetGroup().add(V1Package.Literals.DOCUMENT_ROOT__DATASET_SCAN, scan);
                    } else if (finalDs != null) {
                        finalDs.getDatasetGroup().add(V1Package.Literals.DOCUMENT_ROOT__DATASET_SCAN, scan);
                    }
                }
                @Override public boolean canUndo() { return true; }
                @Override public void undo() {
                    if (finalCat != null) {
                        removeFromFeatureMap(finalCat.getDatasetGroup(), scan);
                    } else if (finalDs != null) {
                        removeFromFeatureMap(finalDs.getDatasetGroup(), scan);
                    }
                }
            };
            editingDomain.getCommandStack().execute(cmd);
            ThreddsLogUtil.info("ThreddsServerEditor", "Pasted DatasetScan '" + scan.getName() + "' into " + (finalCat != null ? "Catalog" : "Dataset"));
            return true;
        } else if (copy instanceof DatasetType ds) {
            CatalogType cat = null;
            DatasetType parentDs = null;
            // Unlike the scan branch, any selected DatasetType becomes the parent here without a
            // scan check, and the dataset is added to the plain dataset list.
            if (selectedElement instanceof CatalogType) {
                cat = (CatalogType) selectedElement;
            } else if (selectedElement instanceof DatasetType) {
                parentDs = (DatasetType) selectedElement;
            } else if (selectedElement instanceof EObject) {
                EObject cur = ((EObject) selectedElement).eContainer();
                while (cur != null) {
                    if (cur instanceof CatalogType) {
                        cat = (CatalogType) cur;
                        break;
                    } else if (cur instanceof DatasetType) {
                        parentDs = (DatasetType) cur;
                        break;
                    }
                    cur = cur.eContainer();
                }
            }
            if (cat == null && parentDs == null) {
                cat = getCatalogRoot();
            }
            final CatalogType finalCat = cat;
            final DatasetType finalParentDs = parentDs;

            Command cmd = new org.eclipse.emf.common.command.AbstractCommand("Paste Dataset " + ds.getName()) {
                @Override public boolean canExecute() { return (finalCat != null || finalParentDs != null) && ds != null; }
                @Override public void execute() { redo(); }
                @Override public void redo() {
                    if (finalCat != null) {
                        finalCat.getDataset().add(ds);
                    } else if (finalParentDs != null) {
                        finalParentDs.getDataset().add(ds);
                    }
                }
                @Override public boolean canUndo() { return true; }
                @Override public void undo() {
                    if (finalCat != null) {
                        finalCat.getDataset().remove(ds);
                    } else if (finalParentDs != null) {
                        finalParentDs.getDataset().remove(ds);
                    }
                }
            };
            editingDomain.getCommandStack().execute(cmd);
            ThreddsLogUtil.info("ThreddsServerEditor", "Pasted Dataset '" + ds.getName() + "' into " + (finalCat != null ? "Catalog" : "Dataset"));
            return true;
        } else if (copy instanceof ServiceType svc) {
            // Services are placed only in a catalog: the selected catalog, or else the root,
            // whatever else is selected.
            CatalogType cat = (selectedElement instanceof CatalogType) ? (CatalogType) selectedElement : getCatalogRoot();
            if (cat != null) {
                final CatalogType finalCat = cat;
                Command cmd = new org.eclipse.emf.common.command.AbstractCommand("Paste Service " + svc.getName()) {
                    @Override public boolean canExecute() { return finalCat != null && svc != null; }
                    @Override public void execute() { redo(); }
                    @Override public void redo() { finalCat.getService().add(svc); }
                    @Override public boolean canUndo() { return true; }
                    @Override public void undo() { finalCat.getService().remove(svc); }
                };
                editingDomain.getCommandStack().execute(cmd);
                ThreddsLogUtil.info("ThreddsServerEditor", "Pasted Service '" + svc.getName() + "' into Catalog");
                return true;
            }
        } else if (copy instanceof PropertyType prop) {
            // A catalog or dataset selected directly gets the property; any other selection sends
            // it to the catalog root.
            if (selectedElement instanceof CatalogType cat) {
                Command cmd = new org.eclipse.emf.common.command.AbstractCommand("Paste Property " + prop.getName()) {
                    @Override public boolean canExecute() { return cat != null && prop != null; }
                    @Override public void execute() { redo(); }
                    @Override public void redo() { cat.getProperty().add(prop); }
                    @Override public boolean canUndo() { return true; }
                    @Override public void undo() { cat.getProperty().remove(prop); }
                };
                editingDomain.getCommandStack().execute(cmd);
                ThreddsLogUtil.info("ThreddsServerEditor", "Pasted Property '" + prop.getName() + "' into Catalog");
                return true;
            } else if (selectedElement instanceof DatasetType ds1) {
                Command cmd = new org.eclipse.emf.common.command.AbstractCommand("Paste Property " + prop.getName()) {
                    @Override public boolean canExecute() { return ds1 != null && prop != null; }
                    @Override public void execute() { redo(); }
                    @Override public void redo() { ds1.getProperty().add(prop); }
                    @Override public boolean canUndo() { return true; }
                    @Override public void undo() { ds1.getProperty().remove(prop); }
                };
                editingDomain.getCommandStack().execute(cmd);
                ThreddsLogUtil.info("ThreddsServerEditor", "Pasted Property '" + prop.getName() + "' into Dataset");
                return true;
            } else {
                CatalogType cat1 = getCatalogRoot();
                if (cat1 != null) {
                    Command cmd = new org.eclipse.emf.common.command.AbstractCommand("Paste Property " + prop.getName()) {
                        @Override public boolean canExecute() { return cat1 != null && prop != null; }
                        @Override public void execute() { redo(); }
                        @Override public void redo() { cat1.getProperty().add(prop); }
                        @Override public boolean canUndo() { return true; }
                        @Override public void undo() { cat1.getProperty().remove(prop); }
                    };
                    editingDomain.getCommandStack().execute(cmd);
                    ThreddsLogUtil.info("ThreddsServerEditor", "Pasted Property '" + prop.getName() + "' into Catalog");
                    return true;
                }
            }
        } else if (copy instanceof MetadataType meta) {
            DatasetType ds1 = null;
            if (selectedElement instanceof DatasetType) {
                ds1 = (DatasetType) selectedElement;
            } else if (selectedElement instanceof EObject) {
                // This walk starts at the selection itself, so a selected dataset or any element
                // inside one finds it; when no dataset is found, the generic fallback below is
                // tried.
                EObject cur = (EObject) selectedElement;
                while (cur != null) {
                    if (cur instanceof DatasetType) {
                        ds1 = (DatasetType) cur;
                        break;
                    }
                    cur = cur.eContainer();
                }
            }
            if (ds1 != null) {
                final DatasetType finalDs = ds1;
                Command cmd = new org.eclipse.emf.common.command.AbstractCommand("Paste Metadata") {
                    @Override public boolean canExecute() { return finalDs != null && meta != null; }
                    @Override public void execute() { redo(); }
                    @Override public void redo() { finalDs.getMetadata().add(meta); }
                    @Override public boolean canUndo() { return true; }
                    @Override public void undo() { finalDs.getMetadata().remove(meta); }
                };
                editingDomain.getCommandStack().execute(cmd);
                ThreddsLogUtil.info("ThreddsServerEditor", "Pasted Metadata into Dataset '" + ds1.getName() + "'");
                return true;
            }
        } else if (copy instanceof FilterSelectorType filterSel) {
            FilterType1 filter = null;
            // A selected scan yields its own filter, and the walk up accepts a scan only when it
            // has one.
            if (selectedElement instanceof FilterType1) {
                filter = (FilterType1) selectedElement;
            } else if (selectedElement instanceof DatasetScanType) {
                filter = ((DatasetScanType) selectedElement).getFilter();
            } else if (selectedElement instanceof EObject) {
                EObject cur = (EObject) selectedElement;
                while (cur != null) {
                    if (cur instanceof FilterType1) {
                        filter = (FilterType1) cur;
                        break;
                    } else if (cur instanceof DatasetScanType && ((DatasetScanType) cur).getFilter() != null) {
                        filter = ((DatasetScanType) cur).getFilter();
                        break;
                    }
                    cur = cur.eContainer();
                }
            }
            if (filter != null) {
                final FilterType1 finalFilter = filter;
                Command cmd = new org.eclipse.emf.common.command.AbstractCommand("Paste Filter Selector") {
                    @Override public boolean canExecute() { return finalFilter != null && filterSel != null; }
                    @Override public void execute() { redo(); }
                    // Pasted selectors always join the include list, whichever list the original
                    // came from.
                    @Override public void redo() { finalFilter.getInclude().add(filterSel); }
                    @Override public boolean canUndo() { return true; }
                    @Override public void undo() { finalFilter.getInclude().remove(filterSel); }
                };
                editingDomain.getCommandStack().execute(cmd);
                ThreddsLogUtil.info("ThreddsServerEditor", "Pasted FilterSelector '" + filterSel.getWildcard() + "' into Filter");
                return true;
            }
        }

        // Generic fallback: use native EMF AddCommand on parent selected element
        if (selectedElement instanceof EObject) {
            // Generic fallback, used for types without a dedicated branch or when a dedicated
            // branch found no target. The renamed copy passed to this method is added to the
            // selected element, with the feature chosen by its item provider.
            Command pasteCmd = org.eclipse.emf.edit.command.AddCommand.create(editingDomain, selectedElement, null, java.util.Collections.singletonList(copy));
            // An unexecutable AddCommand falls through to the warning and false, so performPaste
            // reports that no container was found.
            if (pasteCmd != null && pasteCmd.canExecute()) {
                editingDomain.getCommandStack().execute(pasteCmd);
                ThreddsLogUtil.info("ThreddsServerEditor", "Pasted element via EMF AddCommand into " + selectedElement.getClass().getSimpleName());
                return true;
            }
        }

        ThreddsLogUtil.warn("ThreddsServerEditor", "Could not find a valid container for element " + copy.eClass().getName() + " with selection: " + selectedElement);
        return false;
    }

    /**
     * Removes the first entry whose value is the given object, compared by identity, through the
     * iterator; null arguments or no match leave the map unchanged.
     */
    private void removeFromFeatureMap(org.eclipse.emf.ecore.util.FeatureMap featureMap, Object value) {
        if (featureMap == null || value == null) return;
        java.util.Iterator<FeatureMap.Entry> it = featureMap.iterator();
        while (it.hasNext()) {
            FeatureMap.Entry entry = it.next();
            if (entry.getValue() == value) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Recomputes the enablement of the Copy, Paste and Delete buttons and of the cut, copy and
     * paste actions from the selection and the domain clipboard; cut and delete need a selection
     * whose first element is not the catalog. It is called after selection changes, stack changes
     * and clipboard operations, and it skips disposed or missing widgets.
     */
    private void updateActionEnablement() {
        ISelection sel = treeViewer != null ? treeViewer.getSelection() : null;
        boolean hasSelection = sel instanceof IStructuredSelection && !sel.isEmpty();
        Object first = hasSelection ? ((IStructuredSelection) sel).getFirstElement() : null;
        boolean canDeleteOrCut = hasSelection && !(first instanceof CatalogType);
        boolean hasClipboard = editingDomain != null && editingDomain.getClipboard() != null && !editingDomain.getClipboard().isEmpty();

        if (copyBtn != null && !copyBtn.isDisposed()) {
            copyBtn.setEnabled(hasSelection);
        }
        if (pasteBtn != null && !pasteBtn.isDisposed()) {
            pasteBtn.setEnabled(hasClipboard);
        }
        if (deleteBtn != null && !deleteBtn.isDisposed()) {
            deleteBtn.setEnabled(canDeleteOrCut);
        }

        if (cutAction != null) {
            cutAction.setEnabled(canDeleteOrCut);
        }
        if (copyAction != null) {
            copyAction.setEnabled(hasSelection);
        }
        if (pasteAction != null) {
            pasteAction.setEnabled(hasClipboard);
        }
    }

    /**
     * Replaces the catalog resource with one parsed from the given XML. Because the URI is fixed,
     * the previous resource at it is removed first, and createResource picks the V1 factory
     * through the .xml extension. Extended metadata maps XML element and attribute names to the
     * schema-derived features, and the lexical handler lets the parser report lexical events such
     * as CDATA. On failure the error is logged and emfResource still points at the new, possibly
     * empty resource, which is why the fetch path checks getCatalogRoot afterwards.
     */
    public void loadCatalogFromXml(String xmlContent) {
        try {
            URI uri = URI.createURI("thredds://virtual/catalog.xml");
            Resource old = resourceSet.getResource(uri, false);
            if (old != null) {
                resourceSet.getResources().remove(old);
            }
            // createResource adds the new resource to the set under this URI, so the next load
            // finds it with getResource and removes it.
            emfResource = resourceSet.createResource(uri);

            Map<Object, Object> loadOptions = new HashMap<>();
            loadOptions.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
            loadOptions.put(XMLResource.OPTION_USE_LEXICAL_HANDLER, Boolean.TRUE);

            // The string is encoded as UTF-8 bytes, and try-with-resources closes the stream even
            // when load throws.
            try (InputStream in = new ByteArrayInputStream(xmlContent.getBytes(StandardCharsets.UTF_8))) {
                emfResource.load(in, loadOptions);
            }
            ThreddsLogUtil.info("ThreddsCatalogEmfEditorPage", "Loaded catalog EMF resource with " + emfResource.getContents().size() + " root element(s)");
        } catch (Throwable t) {
            ThreddsLogUtil.error("ThreddsCatalogEmfEditorPage", "Failed to parse catalog XML into EMF resource: " + t.getMessage(), t);
        }
    }

    /**
     * Saves the resource into memory as UTF-8 with extended metadata and a schema location. It
     * returns the default template when there is no resource or saving throws, so callers get XML
     * text either way, though not necessarily the model's.
     */
    public String serializeEmfToXml() {
        if (emfResource == null) {
            return DEFAULT_CATALOG_XML;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Map<Object, Object> saveOptions = new HashMap<>();
            saveOptions.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
            saveOptions.put(XMLResource.OPTION_ENCODING, "UTF-8");
            saveOptions.put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);
            emfResource.save(out, saveOptions);
            return out.toString(StandardCharsets.UTF_8);
        } catch (Throwable t) {
            ThreddsLogUtil.error("ThreddsCatalogEmfEditorPage", "Failed to serialize EMF catalog to XML: " + t.getMessage(), t);
            return DEFAULT_CATALOG_XML;
        }
    }

    /**
     * Refreshes the whole tree, then the preview when it is expanded; it does nothing once the
     * tree is gone.
     */
    private void refreshTree() {
        if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
            treeViewer.refresh();
            if (xmlSourceSection != null && xmlSourceSection.isExpanded() && xmlSourceText != null && !xmlSourceText.isDisposed()) {
                xmlSourceText.setText(serializeEmfToXml());
            }
        }
    }

    /**
     * Reads the remote catalog over SFTP in a user job, off the UI thread. The path joins the
     * server's content path and catalog path with a slash, e.g. /data and catalog.xml give
     * /data/catalog.xml. The UI update is posted back with asyncExec; a read failure is logged,
     * reported in a warning dialog, and ends the job with CANCEL_STATUS.
     */
    private void fetchRemoteCatalog() {
        if (server == null) return;
        org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Fetching catalog.xml from " + server.getName()) {
            @Override
            protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
                try {
                    ThreddsLogUtil.info("ThreddsCatalogEmfEditorPage", "Fetching remote catalog.xml from server '" + server.getName() + "' via SFTP...");
                    String remotePath = server.getRemoteContentPath() + "/" + server.getCatalogXmlPath();
                    String content = ThreddsSftpClient.getInstance().readFileContent(server, remotePath);
                    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                        // The page may have closed while the job ran.
                        if (treeViewer.getControl().isDisposed()) {
                            return;
                        }
                        // Kept so that a failed parse can be undone: loadCatalogFromXml removes
                        // the old resource from the set, so it has to be added back and
                        // reassigned.
                        Resource previous = emfResource;
                        loadCatalogFromXml(content);
                        if (getCatalogRoot() == null) {
                            // The fetched text did not load; the previous resource is put back.
                            if (emfResource != previous) {
                                resourceSet.getResources().remove(emfResource);
                            }
                            if (previous != null && !resourceSet.getResources().contains(previous)) {
                                resourceSet.getResources().add(previous);
                            }
                            emfResource = previous;
                            MessageDialog.openWarning(getSite().getShell(), "Warning",
                                    "Could not parse remote catalog.xml; the current model was kept.");
                            return;
                        }
                        // A successful load creates a new Resource object, so the tree input is
                        // reset before refreshing, and the result counts as an unsaved change.
                        treeViewer.setInput(emfResource);
                        treeViewer.expandToLevel(3);
                        refreshTree();
                        markEditorDirty();
                    });
                    return org.eclipse.core.runtime.Status.OK_STATUS;
                } catch (Exception e) {
                    ThreddsLogUtil.error("ThreddsCatalogEmfEditorPage", "Could not fetch remote catalog.xml from '" + server.getName() + "': " + e.getMessage(), e);
                    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                        if (treeViewer.getControl().isDisposed()) {
                            return;
                        }
                        org.eclipse.jface.dialogs.MessageDialog.openWarning(getSite().getShell(), "Warning", 
                                "Could not fetch remote catalog.xml: " + e.getMessage());
                    });
                    return org.eclipse.core.runtime.Status.CANCEL_STATUS;
                }
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Validates and uploads the current model. On the UI thread the catalog model is validated
     * first, then its serialized XML; the first failure shows an error dialog and stops. The same
     * serialized string that passed validation is uploaded in a background job, and the success
     * dialog lists any timestamped backup the SFTP client reports.
     */
    private void deployCatalog() {
        if (server == null) return;
        
        // Step 1: Validate catalog model
        org.lanvivio.capella.datascience.thredds.server.ui.validation.ThreddsConfigurationValidator.ValidationResult result = 
                org.lanvivio.capella.datascience.thredds.server.ui.validation.ThreddsConfigurationValidator.validateCatalog(getCatalogRoot());
        if (!result.isValid()) {
            org.eclipse.jface.dialogs.MessageDialog.openError(
                getSite().getShell(),
                "Catalog Validation Error",
                result.getFormattedErrorMessage()
            );
            return;
        }
        
        // Step 2: Validate XML document
        String content = serializeEmfToXml();
        result = org.lanvivio.capella.datascience.thredds.server.ui.validation.ThreddsConfigurationValidator.validateCatalogXml(content);
        if (!result.isValid()) {
            org.eclipse.jface.dialogs.MessageDialog.openError(
                getSite().getShell(),
                "Catalog Validation Error",
                result.getFormattedErrorMessage()
            );
            return;
        }
        
        org.eclipse.core.runtime.jobs.Job job = new org.eclipse.core.runtime.jobs.Job("Deploying catalog.xml to " + server.getName()) {
            @Override
            protected org.eclipse.core.runtime.IStatus run(org.eclipse.core.runtime.IProgressMonitor monitor) {
                try {
                    ThreddsLogUtil.info("ThreddsCatalogEmfEditorPage", "Deploying EMF catalog.xml to server '" + server.getName() + "' (" + content.length() + " chars)...");
                    String remotePath = server.getRemoteContentPath() + "/" + server.getCatalogXmlPath();
                    // The SFTP client performs the upload; its result tells whether a backup was
                    // made and where.
                    ThreddsSftpClient.DeploymentResult deployResult = ThreddsSftpClient.getInstance().deployConfigurationFile(server, remotePath, content);
                    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                        if (treeViewer.getControl().isDisposed()) {
                            return;
                        }
                        String msg = "EMF catalog.xml deployed successfully to " + server.getName() + ".";
                        if (deployResult.hasBackup()) {
                            msg += "\n\nTimestamped backup created:\n" + deployResult.getBackupPath();
                        }
                        org.eclipse.jface.dialogs.MessageDialog.openInformation(getSite().getShell(), "Deployment Success", msg);
                    });
                    return org.eclipse.core.runtime.Status.OK_STATUS;
                } catch (Exception e) {
                    ThreddsLogUtil.error("ThreddsCatalogEmfEditorPage", "Failed to deploy catalog.xml to '" + server.getName() + "': " + e.getMessage(), e);
                    PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
                        if (treeViewer.getControl().isDisposed()) {
                            return;
                        }
                        org.eclipse.jface.dialogs.MessageDialog.openError(getSite().getShell(), "Error", "Failed to deploy catalog.xml: " + e.getMessage());
                    });
                    // An ERROR status, unlike the fetch path's CANCEL_STATUS, records the failure
                    // with its exception in the job result.
                    return new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, "org.lanvivio.capella.datascience.thredds.server.editor", e.getMessage(), e);
                }
            }
        };
        job.setUser(true);
        job.schedule();
    }

    /**
     * Only a ThreddsServerEditor is marked; for any other editor this does nothing.
     */
    private void markEditorDirty() {
        if (getEditor() instanceof ThreddsServerEditor) {
            ((ThreddsServerEditor) getEditor()).setDirty(true);
        }
    }

    /**
     * The handlers sit on the editor site's action bars, which this page does not own, so they are
     * installed again each time the page becomes active.
     */
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (active) {
            registerGlobalActionHandlers();
        }
    }

    /**
     * Points the workbench Copy, Cut, Paste, Delete, Undo and Redo commands at this page. Copy,
     * Cut and Paste use the EMF actions once they exist, while Delete, Undo and Redo get new
     * actions on every call. Undo and Redo refresh the tree after the stack changes. Nothing
     * happens without an editor site or action bars.
     */
    public void registerGlobalActionHandlers() {
        if (getEditorSite() == null || getEditorSite().getActionBars() == null) {
            return;
        }
        IActionBars actionBars = getEditorSite().getActionBars();

        if (copyAction != null) {
            actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), copyAction);
        }
        if (cutAction != null) {
            actionBars.setGlobalActionHandler(ActionFactory.CUT.getId(), cutAction);
        }
        if (pasteAction != null) {
            actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), pasteAction);
        }

        actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), new Action() {
            @Override
            public void run() {
                deleteSelected();
            }
        });

        actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), new Action() {
            @Override
            public void run() {
                if (editingDomain != null && editingDomain.getCommandStack().canUndo()) {
                    editingDomain.getCommandStack().undo();
                    refreshTree();
                }
            }
        });

        actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), new Action() {
            @Override
            public void run() {
                if (editingDomain != null && editingDomain.getCommandStack().canRedo()) {
                    editingDomain.getCommandStack().redo();
                    refreshTree();
                }
            }
        });

        // Pushes the new handlers to the workbench so menus and key bindings use them.
        actionBars.updateActionBars();
    }

    /**
     * Disposes the adapter factory field before disposing the page itself.
     */
    @Override
    public void dispose() {
        if (adapterFactory != null) {
            adapterFactory.dispose();
        }
        super.dispose();
    }
}
