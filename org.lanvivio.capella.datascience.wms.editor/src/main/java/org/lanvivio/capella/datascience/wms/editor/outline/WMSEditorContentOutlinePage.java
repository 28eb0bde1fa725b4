/*
 * Builds the WMS editor's outline as two tabs. The first is a checkable, reorderable table of the
 * configuration's layer items, with a form of the selected layer's properties; the second is a
 * checkable table of geometry queries. User actions write directly into the editor's
 * ImageVisualizationConfig, then ask the editor to mark itself dirty and either schedule an image
 * rebuild (layers) or redraw the canvas (geometries). refresh and refreshGeometries copy the model
 * back into the widgets. They, and other code that writes to widgets, raise the shared
 * isUpdatingControls flag so that the listeners skip those events. selectedItem links the table
 * selection to the property form.
 */
package org.lanvivio.capella.datascience.wms.editor.outline;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.opengis.wms.LayerType;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.LayerSelectionItem;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSConfigHelper;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.wms.editor.WMSEditor;

/**
 * Implements IAdaptable only so that a property sheet request made to the page is passed on to the
 * editor.
 */
public class WMSEditorContentOutlinePage extends ContentOutlinePage implements IAdaptable {

	/**
	 * Editor whose configuration model this page reads and edits; it also receives dirty marks,
	 * rebuild and redraw requests, and selections.
	 */
	private final WMSEditor editor;
	/**
	 * Registered with the workbench page in init and removed in dispose; null once removed.
	 */
	private IPartListener partListener;
	private CTabFolder tabFolder;
	private CTabItem layersTab;
	private CTabItem geometriesTab;
	private CheckboxTableViewer layerViewer;
	private Composite container;
	private Group detailsGroup;
	private Label layerNameLabel;
	private Label abstractLabel;
	private Button visibleCheckBox;
	private ComboViewer natureComboViewer;
	private Button backgroundCheckBox;
	private ComboViewer versionComboViewer;
	private ComboViewer formatComboViewer;
	private ComboViewer styleComboViewer;
	private ComboViewer crsComboViewer;
	private Text timeText;
	private Text elevationText;
	private Scale transparencyScale;
	private Spinner transparencySpinner;
	private Text wmsUrlText;
	private Button selectAllButton;
	private Button deselectAllButton;
	private Button upButton;
	private Button downButton;
	private Button removeButton;
	private CheckboxTableViewer geometryViewer;
	private Button selectAllGeometriesBtn;
	private Button deselectAllGeometriesBtn;
	private Button removeGeometryBtn;
	private Button clearGeometriesBtn;
	/**
	 * Layer whose values fill the detail form and which the Up, Down and Remove actions act on;
	 * set by updateDetailsForLayer and by refresh, and null when no layer is selected.
	 */
	private LayerSelectionItem selectedItem;

	/**
	 * Re-entrancy guard: it is true while this class writes to widgets or the table, and every
	 * listener returns early while it is set, so programmatic updates never mark the editor dirty,
	 * schedule a rebuild or push a selection back to the editor.
	 */
	private boolean isUpdatingControls = false;

	/**
	 * Only stores the editor; widgets are built later in createControl, so methods called before
	 * that must cope with null viewers.
	 */
	public WMSEditorContentOutlinePage(WMSEditor editor) {
		this.editor = editor;
	}

	@Override
	public void init(IPageSite pageSite) {
		super.init(pageSite);

		// The toolbar actions call the same selectAllLayers as the Select All and Deselect All
		// buttons built in createControl, so both entry points behave identically.
		IToolBarManager toolBarManager = pageSite.getActionBars().getToolBarManager();

		Action selectAllAction = new Action("Select All", IAction.AS_PUSH_BUTTON) { //$NON-NLS-1$
			@Override
			public void run() {
				selectAllLayers(true);
			}
		};
		selectAllAction.setToolTipText("Select and show all layers"); //$NON-NLS-1$
		selectAllAction.setImageDescriptor(
				AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", "$nl$/icons/full/etool16/select_all.png")); //$NON-NLS-1$ //$NON-NLS-2$

		Action deselectAllAction = new Action("Deselect All", IAction.AS_PUSH_BUTTON) { //$NON-NLS-1$
			@Override
			public void run() {
				selectAllLayers(false);
			}
		};
		deselectAllAction.setToolTipText("Deselect and hide all layers"); //$NON-NLS-1$
		deselectAllAction.setImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin("org.eclipse.ui", //$NON-NLS-1$
				"$nl$/icons/full/etool16/deselect_all.png")); //$NON-NLS-1$

		toolBarManager.add(selectAllAction);
		toolBarManager.add(deselectAllAction);

		// Brings the outline back in line with the model whenever its own editor is activated or
		// brought to top; events for other parts are ignored. refresh returns at once if
		// createControl has not yet run.
		partListener = new IPartListener() {
			@Override
			public void partActivated(IWorkbenchPart part) {
				if (part == editor) {
					refresh();
				}
			}

			@Override
			public void partBroughtToTop(IWorkbenchPart part) {
				if (part == editor) {
					refresh();
				}
			}

			@Override
			public void partClosed(IWorkbenchPart part) {
			}

			@Override
			public void partDeactivated(IWorkbenchPart part) {
			}

			@Override
			public void partOpened(IWorkbenchPart part) {
			}
		};
		// Registration is skipped when the site has no workbench page; dispose checks for the page
		// again before removing the listener.
		if (pageSite.getPage() != null) {
			pageSite.getPage().addPartListener(partListener);
		}
	}

	/**
	 * Builds both tabs, wires every listener to the model, opens the Layers tab and runs a first
	 * refresh. Each detail control's listener changes the model only when the new value differs
	 * from the current one, so reselecting the same value leaves the editor clean.
	 */
	@Override
	@SuppressWarnings("nls")
	public void createControl(Composite parent) {
		// The tab folder is the page's root control; getControl returns it through the container
		// field in place of the default outline tree.
		tabFolder = new CTabFolder(parent, SWT.BOTTOM | SWT.FLAT);
		container = tabFolder;

		// 1. Layers Tab containing a ScrolledComposite wrapping a SashForm
		layersTab = new CTabItem(tabFolder, SWT.NONE);
		layersTab.setText("Layers");

		// The scrolled wrapper lets the table and the property form keep a usable height in a
		// short outline view instead of being squeezed.
		ScrolledComposite sc = new ScrolledComposite(tabFolder, SWT.H_SCROLL | SWT.V_SCROLL);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		layersTab.setControl(sc);

		SashForm sash = new SashForm(sc, SWT.VERTICAL);
		sc.setContent(sash);
		// -1 is SWT.DEFAULT, so the width comes from the content, while the minimum height is
		// fixed at 600; a Layers tab 400 high therefore scrolls vertically over 200.
		sc.setMinSize(sash.computeSize(-1, 600));

		// On each resize the minimum size is recomputed for the current client width, so the
		// content wraps to the visible width and scrolls horizontally only when its controls need
		// more room than that.
		sc.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				sc.setMinSize(sash.computeSize(sc.getClientArea().width, 600));
			}
		});

		// 2. Top Panel: Layer List Selector & Visibility Checkboxes
		Composite topComposite = new Composite(sash, SWT.NONE);
		GridLayout topLayout = new GridLayout(1, false);
		topLayout.marginWidth = 5;
		topLayout.marginHeight = 5;
		topComposite.setLayout(topLayout);

		Label listHeaderLabel = new Label(topComposite, SWT.NONE);
		listHeaderLabel.setText("Configured Layers (ncWMS & OGC WMS)");

		Composite tableAndButtonsComp = new Composite(topComposite, SWT.NONE);
		tableAndButtonsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout tabLayout = new GridLayout(2, false);
		tabLayout.marginWidth = 0;
		tabLayout.marginHeight = 0;
		tableAndButtonsComp.setLayout(tabLayout);

		layerViewer = CheckboxTableViewer.newCheckList(tableAndButtonsComp,
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		layerViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layerViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Prefixes each row with a tag taken from the layer's nature so that mixed sources can be
		// told apart in one list.
		layerViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Nature matching ignores case. The Background tag appears only when the nature is
				// neither wkt_wms nor ncwms, so an ncwms background layer still shows [ncWMS].
				// Example: nature ogc_wms, background true, blank title, name sst gives
				// "[Background] sst".
				if (element instanceof LayerSelectionItem item) {
					// Any nature other than the two checked below, including null, falls back to
					// the OGC WMS tag.
					String tag = "[OGC WMS] ";
					if ("wkt_wms".equalsIgnoreCase(item.getNature())) {
						tag = "[WKT-WMS] ";
					} else if ("ncwms".equalsIgnoreCase(item.getNature())) {
						tag = "[ncWMS] ";
					} else if (item.isBackground()) {
						tag = "[Background] ";
					}
					// A blank or null title falls back to the layer name, and if both are null the
					// row reads "Layer".
					String title = item.getLayerTitle();
					if (title == null || title.isBlank()) {
						title = item.getLayerName();
					}
					return tag + (title != null ? title : "Layer");
				}
				return super.getText(element);
			}
		});

		// Action buttons column
		Composite btnComp = new Composite(tableAndButtonsComp, SWT.NONE);
		btnComp.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		GridLayout btnLayout = new GridLayout(1, false);
		btnLayout.marginWidth = 2;
		btnLayout.marginHeight = 0;
		btnLayout.verticalSpacing = 4;
		btnComp.setLayout(btnLayout);

		selectAllButton = new Button(btnComp, SWT.PUSH);
		selectAllButton.setText("Select All");
		selectAllButton.setToolTipText("Select and show all layers");
		selectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectAllLayers(true);
			}
		});

		deselectAllButton = new Button(btnComp, SWT.PUSH);
		deselectAllButton.setText("Deselect All");
		deselectAllButton.setToolTipText("Deselect and hide all layers");
		deselectAllButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectAllLayers(false);
			}
		});

		upButton = new Button(btnComp, SWT.PUSH);
		upButton.setText("▲ Up");
		upButton.setToolTipText("Move selected layer up (renders beneath layers above it)");
		upButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		upButton.setEnabled(false);
		upButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveLayerUp();
			}
		});

		downButton = new Button(btnComp, SWT.PUSH);
		downButton.setText("▼ Down");
		downButton.setToolTipText("Move selected layer down (renders on top of layers below it)");
		downButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		downButton.setEnabled(false);
		downButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				moveLayerDown();
			}
		});

		removeButton = new Button(btnComp, SWT.PUSH);
		removeButton.setText("✕ Remove");
		removeButton.setToolTipText("Remove selected layer from configuration");
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		removeButton.setEnabled(false);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeLayer();
			}
		});

		// Listeners for dynamic layer management
		layerViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (isUpdatingControls) {
					return;
				}
				Object element = event.getElement();
				if (element instanceof LayerSelectionItem item) {
					boolean checked = event.getChecked();
					// Acts only on a real change, so a repeated event for the same state does not
					// dirty the editor.
					if (item.isVisible() != checked) {
						item.setVisible(checked);

						// Synchronize visibleCheckBox if item is currently selected
						if (item == selectedItem && visibleCheckBox != null && !visibleCheckBox.isDisposed()) {
							isUpdatingControls = true;
							try {
								visibleCheckBox.setSelection(checked);
							} finally {
								isUpdatingControls = false;
							}
						}

						editor.markDirty(true);
						editor.scheduleDebouncedBuildImage(150);
					}
				}
			}
		});

		// Selecting a row fills the detail form, updates the button states and passes the same
		// selection to the editor. An empty or foreign selection clears the form and sends an
		// empty selection instead. Only the first element of a multi-row selection is used.
		layerViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (isUpdatingControls) {
					return;
				}
				ISelection sel = event.getSelection();
				if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
					Object element = ((IStructuredSelection) sel).getFirstElement();
					if (element instanceof LayerSelectionItem item) {
						updateDetailsForLayer(item);
						updateButtonStates();
						if (editor != null) {
							editor.setSelection(sel);
						}
						return;
					}
				}
				// Reached for an empty selection and for a first element that is not a layer item.
				updateDetailsForLayer(null);
				updateButtonStates();
				if (editor != null) {
					editor.setSelection(StructuredSelection.EMPTY);
				}
			}
		});

		// Drag Source
		int dndOps = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };

		// A drag starts only when the first selected element is a layer item. The selection is
		// stored in the transfer for drop to read and is cleared again in dragFinished.
		layerViewer.addDragSupport(dndOps, transfers, new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				IStructuredSelection sel = (IStructuredSelection) layerViewer.getSelection();
				if (!sel.isEmpty() && sel.getFirstElement() instanceof LayerSelectionItem) {
					LocalSelectionTransfer.getTransfer().setSelection(sel);
					event.doit = true;
				} else {
					event.doit = false;
				}
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				if (LocalSelectionTransfer.getTransfer().isSupportedType(event.dataType)) {
					event.data = layerViewer.getSelection();
				}
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				LocalSelectionTransfer.getTransfer().setSelection(null);
			}
		});

		// Drop Target
		layerViewer.addDropSupport(dndOps, transfers, new DropTargetAdapter() {
			// Both dragEnter and dragOver force DROP_MOVE, so a copy modifier key held during the
			// drag does not change the drop.
			@Override
			public void dragEnter(DropTargetEvent event) {
				event.detail = DND.DROP_MOVE;
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
				event.detail = DND.DROP_MOVE;
			}

			// Reads the dragged selection from LocalSelectionTransfer and not from event.data, and
			// then acts only on its first element.
			@Override
			public void drop(DropTargetEvent event) {
				ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
				if (!(selection instanceof IStructuredSelection structured)) {
					return;
				}

				// Nothing happens without a configuration, because both indexes and insertions
				// depend on its layer list.
				ImageVisualizationConfig config = editor != null ? editor.getImageVisualizationConfig() : null;
				if (config == null) {
					return;
				}

				// Determine target index
				int targetIndex = config.getLayerSelectionItems().size() - 1;
				if (event.item instanceof TableItem) {
					Object targetObj = ((TableItem) event.item).getData();
					if (targetObj instanceof LayerSelectionItem) {
						targetIndex = config.getLayerSelectionItems().indexOf(targetObj);
						if (targetIndex < 0) {
							targetIndex = config.getLayerSelectionItems().size() - 1;
						}
					}
				}

				Object firstElem = structured.getFirstElement();
				if (firstElem instanceof LayerSelectionItem item) {
					// Within-viewer reordering (moving an existing layer)
					int oldIndex = config.getLayerSelectionItems().indexOf(item);
					// With [A,B,C,D], dragging A onto C gives oldIndex 0 and targetIndex 2, and
					// move(2, 0) yields [B,C,A,D]. Dropping a layer on itself does nothing.
					if (oldIndex >= 0 && targetIndex >= 0 && oldIndex != targetIndex) {
						config.getLayerSelectionItems().move(targetIndex, oldIndex);
						editor.markDirty(true);
						refresh();
						layerViewer.setSelection(new StructuredSelection(item));
						updateButtonStates();
						editor.scheduleDebouncedBuildImage(50);
					} else if (oldIndex < 0) {
						// Item not part of this configuration: insert a copy
						LayerSelectionItem copy = EcoreUtil.copy(item);
						// Inserts after the target row: a drop on the second of three rows (index
						// 1) inserts at 2. Dropping on empty space appends, and with an empty list
						// targetIndex is -1, so the copy goes in at 0.
						int insertPos = (targetIndex >= 0 && targetIndex < config.getLayerSelectionItems().size())
								? targetIndex + 1
								: config.getLayerSelectionItems().size();
						config.getLayerSelectionItems().add(insertPos, copy);
						editor.markDirty(true);
						refresh();
						layerViewer.setSelection(new StructuredSelection(copy));
						updateButtonStates();
						editor.scheduleDebouncedBuildImage(50);
					}
				} else if (firstElem instanceof LayerType) {
					// Dragged WMS capabilities layer
					editor.handleDropSelection(structured);
				}
			}
		});

		// 3. Detail Panel: Layer Properties Area
		detailsGroup = new Group(sash, SWT.NONE);
		detailsGroup.setText("Selected Layer Properties");
		GridLayout detailsLayout = new GridLayout(2, false);
		detailsLayout.marginWidth = 8;
		detailsLayout.marginHeight = 8;
		detailsLayout.verticalSpacing = 6;
		detailsGroup.setLayout(detailsLayout);

		Label layerHeader = new Label(detailsGroup, SWT.NONE);
		layerHeader.setText("Title / Name:");
		layerNameLabel = new Label(detailsGroup, SWT.NONE);
		layerNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label abstractHeader = new Label(detailsGroup, SWT.NONE);
		abstractHeader.setText("Abstract:");
		abstractLabel = new Label(detailsGroup, SWT.WRAP);
		abstractLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label natureHeader = new Label(detailsGroup, SWT.NONE);
		natureHeader.setText("Layer Nature:");
		natureComboViewer = new ComboViewer(detailsGroup, SWT.BORDER | SWT.READ_ONLY);
		natureComboViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		natureComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Fixed set of natures accepted by the form; the label provider checks only ncwms and
		// wkt_wms explicitly.
		natureComboViewer.setInput(new String[] { "ogc_wms", "ncwms", "wkt_wms" });
		// Changing the nature also refreshes the table, because the row tag shown by the label
		// provider depends on it.
		natureComboViewer.addSelectionChangedListener(event -> {
			if (!isUpdatingControls && selectedItem != null) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					String newNature = (String) sel.getFirstElement();
					if (!Objects.equals(selectedItem.getNature(), newNature)) {
						selectedItem.setNature(newNature);
						editor.markDirty(true);
						layerViewer.refresh();
						editor.scheduleDebouncedBuildImage(150);
					}
				}
			}
		});

		Label visHeader = new Label(detailsGroup, SWT.NONE);
		visHeader.setText("Layer Status:");
		Composite statusComp = new Composite(detailsGroup, SWT.NONE);
		GridLayout statusLayout = new GridLayout(2, false);
		statusLayout.marginWidth = 0;
		statusLayout.marginHeight = 0;
		statusComp.setLayout(statusLayout);

		visibleCheckBox = new Button(statusComp, SWT.CHECK);
		visibleCheckBox.setText("Visible");
		// Keeps the form checkbox and the table's row checkbox in step from this side, mirroring
		// the table's check listener.
		visibleCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isUpdatingControls || selectedItem == null) {
					return;
				}
				boolean checked = visibleCheckBox.getSelection();
				if (selectedItem.isVisible() != checked) {
					selectedItem.setVisible(checked);

					// Synchronize layerViewer table checkbox immediately
					if (layerViewer != null && !layerViewer.getControl().isDisposed()) {
						isUpdatingControls = true;
						try {
							layerViewer.setChecked(selectedItem, checked);
						} finally {
							isUpdatingControls = false;
						}
					}

					editor.markDirty(true);
					editor.scheduleDebouncedBuildImage(150);
				}
			}
		});

		backgroundCheckBox = new Button(statusComp, SWT.CHECK);
		backgroundCheckBox.setText("Background Layer");
		backgroundCheckBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isUpdatingControls || selectedItem == null) {
					return;
				}
				boolean bg = backgroundCheckBox.getSelection();
				if (selectedItem.isBackground() != bg) {
					selectedItem.setIsBackground(bg);
					editor.markDirty(true);
					// As with the nature, the table is refreshed because the Background tag
					// depends on this flag.
					layerViewer.refresh();
					editor.scheduleDebouncedBuildImage(150);
				}
			}
		});

		Label versionHeader = new Label(detailsGroup, SWT.NONE);
		versionHeader.setText("WMS Version:");
		versionComboViewer = new ComboViewer(detailsGroup, SWT.BORDER | SWT.READ_ONLY);
		versionComboViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		versionComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Fixed version choices; updateDetailsForLayer shows 1.3.0 when the item has no version.
		versionComboViewer.setInput(new String[] { "1.3.0", "1.1.1" });
		versionComboViewer.addSelectionChangedListener(event -> {
			if (!isUpdatingControls && selectedItem != null) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					String newVer = (String) sel.getFirstElement();
					if (!Objects.equals(selectedItem.getVersion(), newVer)) {
						selectedItem.setVersion(newVer);
						editor.markDirty(true);
						editor.scheduleDebouncedBuildImage(150);
					}
				}
			}
		});

		Label formatHeader = new Label(detailsGroup, SWT.NONE);
		formatHeader.setText("Image Format:");
		formatComboViewer = new ComboViewer(detailsGroup, SWT.BORDER | SWT.READ_ONLY);
		formatComboViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		formatComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		formatComboViewer
				.setInput(new String[] { "image/png", "image/jpeg", "image/png;mode=8bit", "image/gif" });
		formatComboViewer.addSelectionChangedListener(event -> {
			if (!isUpdatingControls && selectedItem != null) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					String newFmt = (String) sel.getFirstElement();
					if (!Objects.equals(selectedItem.getFormat(), newFmt)) {
						selectedItem.setFormat(newFmt);
						editor.markDirty(true);
						editor.scheduleDebouncedBuildImage(150);
					}
				}
			}
		});

		Label styleHeader = new Label(detailsGroup, SWT.NONE);
		styleHeader.setText("Style:");
		styleComboViewer = new ComboViewer(detailsGroup, SWT.BORDER | SWT.READ_ONLY);
		styleComboViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		styleComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Style and CRS have no fixed input; updateDetailsForLayer fills them for each layer from
		// WMSConfigHelper.
		styleComboViewer.addSelectionChangedListener(event -> {
			if (!isUpdatingControls && selectedItem != null) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					String newStyle = (String) sel.getFirstElement();
					if (!Objects.equals(selectedItem.getStyleName(), newStyle)) {
						selectedItem.setStyleName(newStyle);
						editor.markDirty(true);
						editor.scheduleDebouncedBuildImage(150);
					}
				}
			}
		});

		Label crsHeader = new Label(detailsGroup, SWT.NONE);
		crsHeader.setText("CRS / Projection:");
		crsComboViewer = new ComboViewer(detailsGroup, SWT.BORDER | SWT.READ_ONLY);
		crsComboViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		crsComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		crsComboViewer.addSelectionChangedListener(event -> {
			if (!isUpdatingControls && selectedItem != null) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					String newCrs = (String) sel.getFirstElement();
					if (!Objects.equals(selectedItem.getCrs(), newCrs)) {
						selectedItem.setCrs(newCrs);
						editor.markDirty(true);
						editor.scheduleDebouncedBuildImage(150);
					}
				}
			}
		});

		// Time and elevation text is stored trimmed on every modification, so the model receives
		// each edit and not only the final value.
		Label timeHeader = new Label(detailsGroup, SWT.NONE);
		timeHeader.setText("Time (ISO-8601):");
		timeText = new Text(detailsGroup, SWT.BORDER);
		timeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		timeText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (isUpdatingControls || selectedItem == null) {
					return;
				}
				// An item with no time (null) differs from the empty string, so the first edit
				// stores "" even when the user clears a field that was already empty.
				String t = timeText.getText().trim();
				if (!Objects.equals(selectedItem.getTime(), t)) {
					selectedItem.setTime(t);
					editor.markDirty(true);
					// This delay of 300 is longer than the 150 used by the combo and checkbox
					// handlers.
					editor.scheduleDebouncedBuildImage(300);
				}
			}
		});

		Label elevHeader = new Label(detailsGroup, SWT.NONE);
		elevHeader.setText("Elevation:");
		elevationText = new Text(detailsGroup, SWT.BORDER);
		elevationText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		elevationText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (isUpdatingControls || selectedItem == null) {
					return;
				}
				String el = elevationText.getText().trim();
				if (!Objects.equals(selectedItem.getElevation(), el)) {
					selectedItem.setElevation(el);
					editor.markDirty(true);
					editor.scheduleDebouncedBuildImage(300);
				}
			}
		});

		Label transHeader = new Label(detailsGroup, SWT.NONE);
		transHeader.setText("Transparency (%):");

		Composite transComp = new Composite(detailsGroup, SWT.NONE);
		GridLayout transLayout = new GridLayout(2, false);
		transLayout.marginWidth = 0;
		transLayout.marginHeight = 0;
		transComp.setLayout(transLayout);
		transComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Scale and spinner both cover 0 to 100 and mirror each other; a change from either side
		// updates the other and the model.
		transparencyScale = new Scale(transComp, SWT.HORIZONTAL);
		transparencyScale.setMinimum(0);
		transparencyScale.setMaximum(100);
		transparencyScale.setIncrement(5);
		transparencyScale.setPageIncrement(10);
		transparencyScale.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		transparencySpinner = new Spinner(transComp, SWT.BORDER);
		transparencySpinner.setMinimum(0);
		transparencySpinner.setMaximum(100);
		transparencySpinner.setIncrement(1);
		transparencySpinner.setPageIncrement(10);

		// The other control is updated under the flag so that any event it raises is ignored; the
		// model and the editor are then updated only when the value changed.
		transparencyScale.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isUpdatingControls || selectedItem == null) {
					return;
				}
				int val = transparencyScale.getSelection();
				isUpdatingControls = true;
				try {
					transparencySpinner.setSelection(val);
				} finally {
					isUpdatingControls = false;
				}
				if (selectedItem.getTransparency() != val) {
					selectedItem.setTransparency(val);
					editor.markDirty(true);
					editor.scheduleDebouncedBuildImage(100);
				}
			}
		});
		transparencySpinner.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isUpdatingControls || selectedItem == null) {
					return;
				}
				int val = transparencySpinner.getSelection();
				isUpdatingControls = true;
				try {
					transparencyScale.setSelection(val);
				} finally {
					isUpdatingControls = false;
				}
				if (selectedItem.getTransparency() != val) {
					selectedItem.setTransparency(val);
					editor.markDirty(true);
					editor.scheduleDebouncedBuildImage(100);
				}
			}
		});

		Label urlHeader = new Label(detailsGroup, SWT.NONE);
		urlHeader.setText("Server URL:");
		wmsUrlText = new Text(detailsGroup, SWT.BORDER | SWT.READ_ONLY);
		wmsUrlText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Gives the layer table 40 percent and the property form 60 percent of the sash height.
		sash.setWeights(new int[] { 40, 60 });

		// Geometries tab containing the list of geometry queries
		geometriesTab = new CTabItem(tabFolder, SWT.NONE);
		geometriesTab.setText("Geometries");

		// The Geometries tab has no scrolled wrapper; its table fills the tab next to a column of
		// buttons.
		Composite geomContainer = new Composite(tabFolder, SWT.NONE);
		GridLayout geomLayout = new GridLayout(1, false);
		geomLayout.marginWidth = 5;
		geomLayout.marginHeight = 5;
		geomContainer.setLayout(geomLayout);
		geometriesTab.setControl(geomContainer);

		Label geomHeaderLabel = new Label(geomContainer, SWT.NONE);
		geomHeaderLabel.setText("WKT & Tactical Geometries");

		Composite geomTableAndBtnsComp = new Composite(geomContainer, SWT.NONE);
		geomTableAndBtnsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout geomTableAndBtnsLayout = new GridLayout(2, false);
		geomTableAndBtnsLayout.marginWidth = 0;
		geomTableAndBtnsLayout.marginHeight = 0;
		geomTableAndBtnsComp.setLayout(geomTableAndBtnsLayout);

		geometryViewer = CheckboxTableViewer.newCheckList(geomTableAndBtnsComp,
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		geometryViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		geometryViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Labels both config GeometryQueryItem elements and WMSGeometryQuery objects. Example:
		// name Route, type LINESTRING gives "Route (LINESTRING)"; a blank name with no type gives
		// "Geometry".
		geometryViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof GeometryQueryItem item) {
					String name = (item.getName() != null && !item.getName().isBlank()) ? item.getName()
							: "Geometry";
					String type = item.getGeometryType() != null ? item.getGeometryType() : "";
					return new StringBuilder()
							.append(name)
							.append(type.isBlank() ? "" : " (" + type + ")")
							.toString();
				}
				// This branch prints whatever the query returns, including null, without
				// fallbacks.
				if (element instanceof WMSGeometryQuery q) {
					return q.getName() + " (" + q.getGeometryType() + ")";
				}
				return super.getText(element);
			}
		});

		Composite geomBtnComp = new Composite(geomTableAndBtnsComp, SWT.NONE);
		geomBtnComp.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false));
		GridLayout geomBtnLayout = new GridLayout(1, false);
		geomBtnLayout.marginWidth = 2;
		geomBtnLayout.marginHeight = 0;
		geomBtnLayout.verticalSpacing = 4;
		geomBtnComp.setLayout(geomBtnLayout);

		selectAllGeometriesBtn = new Button(geomBtnComp, SWT.PUSH);
		selectAllGeometriesBtn.setText("Select All");
		selectAllGeometriesBtn.setToolTipText("Show all geometries");
		selectAllGeometriesBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		selectAllGeometriesBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectAllGeometries(true);
			}
		});

		deselectAllGeometriesBtn = new Button(geomBtnComp, SWT.PUSH);
		deselectAllGeometriesBtn.setText("Deselect All");
		deselectAllGeometriesBtn.setToolTipText("Hide all geometries");
		deselectAllGeometriesBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		deselectAllGeometriesBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectAllGeometries(false);
			}
		});

		removeGeometryBtn = new Button(geomBtnComp, SWT.PUSH);
		removeGeometryBtn.setText("✕ Remove");
		removeGeometryBtn.setToolTipText("Remove selected geometry");
		removeGeometryBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		removeGeometryBtn.setEnabled(false);
		removeGeometryBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeSelectedGeometry();
			}
		});

		clearGeometriesBtn = new Button(geomBtnComp, SWT.PUSH);
		clearGeometriesBtn.setText("Clear All");
		clearGeometriesBtn.setToolTipText("Remove all geometries");
		clearGeometriesBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		clearGeometriesBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (editor != null) {
					editor.clearGeometryQueries();
				}
			}
		});

		// Geometry visibility changes only redraw the canvas and do not schedule an image rebuild,
		// unlike layer changes.
		geometryViewer.addCheckStateListener(new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				if (isUpdatingControls) {
					return;
				}
				Object element = event.getElement();
				boolean checked = event.getChecked();
				if (element instanceof GeometryQueryItem item) {
					item.setVisible(checked);
					if (editor != null) {
						// Keep the actual query in sync
						WMSGeometryQuery q = editor.getWMSGeometryQuery(item);
						if (q != null) {
							q.setVisible(checked);
						}
						editor.markDirty(true);
						editor.redrawCanvas();
					}
				}
			}
		});

		// Forwards a geometry selection to the editor and enables Remove; any other selection only
		// disables Remove. Selections made by selectGeometry or refreshGeometries are skipped by
		// the flag, so they are not sent back to the editor.
		geometryViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (isUpdatingControls) {
					return;
				}
				ISelection sel = event.getSelection();
				if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
					Object element = ((IStructuredSelection) sel).getFirstElement();
					if (element instanceof GeometryQueryItem item) {
						if (removeGeometryBtn != null && !removeGeometryBtn.isDisposed()) {
							removeGeometryBtn.setEnabled(true);
						}
						if (editor != null) {
							editor.setSelectedGeometry(item, true);
						}
						return;
					}
				}
				if (removeGeometryBtn != null && !removeGeometryBtn.isDisposed()) {
					removeGeometryBtn.setEnabled(false);
				}
			}
		});

		// The Layers tab is shown first, and the initial refresh fills both tables from the
		// current configuration.
		tabFolder.setSelection(layersTab);
		refresh();
	}

	/**
	 * Moves the selected layer one place toward the top of the list. Example: at index 2, move(1,
	 * 2) puts it at index 1; at index 0 nothing happens.
	 */
	private void moveLayerUp() {
		if (selectedItem == null || editor == null) {
			return;
		}
		ImageVisualizationConfig config = editor.getImageVisualizationConfig();
		if (config == null) {
			return;
		}
		int idx = config.getLayerSelectionItems().indexOf(selectedItem);
		// indexOf returns -1 for an item not in the list, which this check also rejects.
		if (idx > 0) {
			config.getLayerSelectionItems().move(idx - 1, idx);
			editor.markDirty(true);
			// refresh rebuilds the table from the reordered list; the explicit selection
			// afterwards keeps the moved layer highlighted.
			refresh();
			layerViewer.setSelection(new StructuredSelection(selectedItem));
			updateButtonStates();
			editor.scheduleDebouncedBuildImage(50);
		}
	}

	/**
	 * Moves the selected layer one place toward the end. Example: in a list of 4 a layer at index
	 * 3 stays put, while one at index 1 moves to 2.
	 */
	private void moveLayerDown() {
		if (selectedItem == null || editor == null) {
			return;
		}
		ImageVisualizationConfig config = editor.getImageVisualizationConfig();
		if (config == null) {
			return;
		}
		int idx = config.getLayerSelectionItems().indexOf(selectedItem);
		if (idx >= 0 && idx < config.getLayerSelectionItems().size() - 1) {
			config.getLayerSelectionItems().move(idx + 1, idx);
			editor.markDirty(true);
			refresh();
			layerViewer.setSelection(new StructuredSelection(selectedItem));
			updateButtonStates();
			editor.scheduleDebouncedBuildImage(50);
		}
	}

	/**
	 * Removes the selected layer and selects its neighbour so the form never shows a removed item.
	 */
	private void removeLayer() {
		if (selectedItem == null || editor == null) {
			return;
		}
		ImageVisualizationConfig config = editor.getImageVisualizationConfig();
		if (config == null) {
			return;
		}
		int idx = config.getLayerSelectionItems().indexOf(selectedItem);
		if (idx >= 0) {
			config.getLayerSelectionItems().remove(idx);
			editor.markDirty(true);
			refresh();
			// After removal, the item that followed takes the old index. Example: removing index 2
			// of 3 leaves 2 items, min(2, 1) = 1 selects the new last item; removing index 0
			// selects the former second item.
			List<LayerSelectionItem> remaining = config.getLayerSelectionItems();
			if (!remaining.isEmpty()) {
				int nextIdx = Math.min(idx, remaining.size() - 1);
				LayerSelectionItem nextSel = remaining.get(nextIdx);
				layerViewer.setSelection(new StructuredSelection(nextSel));
				updateDetailsForLayer(nextSel);
			} else {
				layerViewer.setSelection(StructuredSelection.EMPTY);
				updateDetailsForLayer(null);
			}
			updateButtonStates();
			editor.scheduleDebouncedBuildImage(50);
		}
	}

	/**
	 * Shows or hides every layer at once. Model and row checkboxes are written under the flag so
	 * the check listener does not fire once per row, and the editor is marked dirty and asked to
	 * rebuild only once at the end.
	 */
	private void selectAllLayers(boolean selectAll) {
		if (editor == null) {
			return;
		}
		ImageVisualizationConfig config = editor.getImageVisualizationConfig();
		if (config == null || config.getLayerSelectionItems() == null) {
			return;
		}
		isUpdatingControls = true;
		try {
			for (LayerSelectionItem item : config.getLayerSelectionItems()) {
				item.setVisible(selectAll);
				if (layerViewer != null && !layerViewer.getControl().isDisposed()) {
					layerViewer.setChecked(item, selectAll);
				}
			}
			// Synchronize visibleCheckBox for currently selected item
			if (visibleCheckBox != null && !visibleCheckBox.isDisposed() && selectedItem != null) {
				visibleCheckBox.setSelection(selectedItem.isVisible());
			}
		} finally {
			isUpdatingControls = false;
		}
		editor.markDirty(true);
		editor.scheduleDebouncedBuildImage(50);
	}

	/**
	 * Select All and Deselect All are enabled whenever there is at least one layer. Up, Down and
	 * Remove depend on where the selected layer sits. Example: with 3 layers and the selection at
	 * index 0, Up is off and Down and Remove are on; at index 2, Down is off.
	 */
	private void updateButtonStates() {
		// Returns before createControl has built the buttons and after they are disposed.
		if (upButton == null || upButton.isDisposed() || downButton == null || downButton.isDisposed()) {
			return;
		}
		ImageVisualizationConfig config = editor != null ? editor.getImageVisualizationConfig() : null;
		boolean hasItems = config != null && config.getLayerSelectionItems() != null
				&& !config.getLayerSelectionItems().isEmpty();

		if (selectAllButton != null && !selectAllButton.isDisposed()) {
			selectAllButton.setEnabled(hasItems);
		}
		if (deselectAllButton != null && !deselectAllButton.isDisposed()) {
			deselectAllButton.setEnabled(hasItems);
		}

		// A selected item that is no longer in the list gives index -1, which disables all three
		// position buttons.
		if (config != null && selectedItem != null && hasItems) {
			int idx = config.getLayerSelectionItems().indexOf(selectedItem);
			int size = config.getLayerSelectionItems().size();
			upButton.setEnabled(idx > 0);
			downButton.setEnabled(idx >= 0 && idx < size - 1);
			if (removeButton != null && !removeButton.isDisposed()) {
				removeButton.setEnabled(idx >= 0);
			}
		} else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
			if (removeButton != null && !removeButton.isDisposed()) {
				removeButton.setEnabled(false);
			}
		}
	}

	/**
	 * Returns the tab folder built in createControl, or null before then.
	 */
	@Override
	public Control getControl() {
		return container;
	}

	/** The page has its own tabs, not the tree of a content outline page. */
	@Override
	public void setFocus() {
		tabFolder.setFocus();
	}

	/**
	 * Copies the model into the layer table and the detail form, then refreshes the geometry tab.
	 * It is called by the part listener, after each structural change here, and from outside
	 * through refreshInput. Everything runs under the flag, so the selection it sets is not sent
	 * to the editor and does not mark it dirty.
	 */
	public void refresh() {
		if (layerViewer == null || layerViewer.getControl().isDisposed()) {
			return;
		}
		isUpdatingControls = true;
		try {
			ImageVisualizationConfig config = editor.getImageVisualizationConfig();
			if (config != null && config.getLayerSelectionItems() != null) {
				List<LayerSelectionItem> items = config.getLayerSelectionItems();
				// A new list instance resets the viewer input; the same list only needs a refresh,
				// which keeps the viewer state.
				if (layerViewer.getInput() != items) {
					layerViewer.setInput(items);
				} else {
					layerViewer.refresh();
				}
				// sync check states
				for (LayerSelectionItem item : items) {
					layerViewer.setChecked(item, item.isVisible());
				}

				if (!items.isEmpty()) {
					// A layer that disappeared, or no previous selection, falls back to the first
					// layer, so a non-empty list always has a layer selected after refresh.
					if (selectedItem == null || !items.contains(selectedItem)) {
						selectedItem = items.get(0);
					}
					layerViewer.setSelection(new StructuredSelection(selectedItem));
					updateDetailsForLayer(selectedItem);
				} else {
					updateDetailsForLayer(null);
				}
				// With no configuration or no layer list, the table and form are left as they
				// were; only the geometry tab is refreshed.
				updateButtonStates();
			}
			refreshGeometries();
		} finally {
			isUpdatingControls = false;
		}
	}

	/**
	 * Public alias that does the same work as refresh.
	 */
	public void refreshInput() {
		refresh();
	}

	/**
	 * Sets visibility on each config geometry and on its matching live query, then redraws once
	 * and refreshes the table so the checkboxes follow.
	 */
	private void selectAllGeometries(boolean visible) {
		if (editor == null) {
			return;
		}
		ImageVisualizationConfig config = editor.getImageVisualizationConfig();
		if (config == null || config.getGeometryQueries() == null) {
			return;
		}
		for (GeometryQueryItem item : config.getGeometryQueries()) {
			item.setVisible(visible);
			WMSGeometryQuery q = editor.getWMSGeometryQuery(item);
			if (q != null) {
				q.setVisible(visible);
			}
		}
		editor.markDirty(true);
		editor.redrawCanvas();
		refreshGeometries();
	}

	/**
	 * Removes the first selected geometry. When the editor has a live query for it, removal goes
	 * through the editor; otherwise only the config entry is removed here, followed by a redraw
	 * and a table refresh.
	 */
	private void removeSelectedGeometry() {
		if (editor == null || geometryViewer == null) {
			return;
		}
		IStructuredSelection sel = (IStructuredSelection) geometryViewer.getSelection();
		if (sel.isEmpty() || !(sel.getFirstElement() instanceof GeometryQueryItem)) {
			return;
		}
		GeometryQueryItem item = (GeometryQueryItem) sel.getFirstElement();
		WMSGeometryQuery q = editor.getWMSGeometryQuery(item);
		if (q != null) {
			editor.removeGeometryQuery(q);
		} else {
			ImageVisualizationConfig config = editor.getImageVisualizationConfig();
			if (config != null && config.getGeometryQueries() != null) {
				config.getGeometryQueries().remove(item);
				editor.markDirty(true);
				editor.redrawCanvas();
				refreshGeometries();
			}
		}
	}

	/**
	 * Rebuilds the geometry table from the configuration each time, sets the checkboxes from the
	 * items' visible flags and restores the previous selection where it still applies. Without a
	 * configuration the table is emptied.
	 */
	public void refreshGeometries() {
		if (geometryViewer == null || geometryViewer.getControl().isDisposed()) {
			return;
		}
		isUpdatingControls = true;
		try {
			ImageVisualizationConfig config = editor != null ? editor.getImageVisualizationConfig() : null;
			if (config != null && config.getGeometryQueries() != null) {
				List<GeometryQueryItem> items = config.getGeometryQueries();
				ISelection prevSel = geometryViewer.getSelection();
				geometryViewer.setInput(items);
				for (GeometryQueryItem item : items) {
					geometryViewer.setChecked(item, item.isVisible());
				}
				// Restoring the selection and revealing it happens under the flag, so the editor
				// is not told about a selection it already has.
				if (prevSel != null && !prevSel.isEmpty()) {
					geometryViewer.setSelection(prevSel, true);
				}
				// Remove follows whatever part of the old selection survived in the new input.
				if (removeGeometryBtn != null && !removeGeometryBtn.isDisposed()) {
					removeGeometryBtn.setEnabled(!geometryViewer.getSelection().isEmpty());
				}
			} else {
				geometryViewer.setInput(new ArrayList<>());
			}
		} finally {
			isUpdatingControls = false;
		}
	}

	/**
	 * Entry point for the editor to mirror a geometry selected elsewhere into the table. It
	 * accepts a GeometryQueryItem, a WMSGeometryQuery, which is looked up through the editor, or
	 * null to clear. Because it runs under the flag, the selection listener does not call
	 * setSelectedGeometry back.
	 */
	public void selectGeometry(Object geom) {
		if (geometryViewer == null || geometryViewer.getControl().isDisposed()) {
			return;
		}
		isUpdatingControls = true;
		try {
			if (geom == null) {
				geometryViewer.setSelection(StructuredSelection.EMPTY);
				if (removeGeometryBtn != null && !removeGeometryBtn.isDisposed()) {
					removeGeometryBtn.setEnabled(false);
				}
				return;
			}
			GeometryQueryItem targetItem = null;
			// Any other object type, or a query the editor cannot map, clears the selection as
			// null does.
			if (geom instanceof GeometryQueryItem) {
				targetItem = (GeometryQueryItem) geom;
			} else if (geom instanceof WMSGeometryQuery && editor != null) {
				targetItem = editor.getGeometryQueryItem((WMSGeometryQuery) geom);
			}

			if (targetItem != null) {
				geometryViewer.setSelection(new StructuredSelection(targetItem), true);
				if (removeGeometryBtn != null && !removeGeometryBtn.isDisposed()) {
					removeGeometryBtn.setEnabled(true);
				}
			} else {
				geometryViewer.setSelection(StructuredSelection.EMPTY);
				if (removeGeometryBtn != null && !removeGeometryBtn.isDisposed()) {
					removeGeometryBtn.setEnabled(false);
				}
			}
		} finally {
			isUpdatingControls = false;
		}
	}

	/**
	 * Stores item as selectedItem and fills every detail control from it; null resets the form to
	 * defaults. Runs under the flag, so filling the controls never writes back to the model. The
	 * widgets must already exist, so it is only called after createControl.
	 */
	private void updateDetailsForLayer(LayerSelectionItem item) {
		this.selectedItem = item;
		isUpdatingControls = true;
		try {
			if (item == null) {
				layerNameLabel.setText("-"); //$NON-NLS-1$
				abstractLabel.setText("-"); //$NON-NLS-1$
				visibleCheckBox.setSelection(false);
				backgroundCheckBox.setSelection(false);
				// These defaults match the fallbacks used for an item with unset values below.
				natureComboViewer.setSelection(new StructuredSelection("ogc_wms")); //$NON-NLS-1$
				versionComboViewer.setSelection(new StructuredSelection("1.3.0")); //$NON-NLS-1$
				formatComboViewer.setSelection(new StructuredSelection("image/png")); //$NON-NLS-1$
				styleComboViewer.setInput(new ArrayList<>());
				crsComboViewer.setInput(new ArrayList<>());
				timeText.setText(""); //$NON-NLS-1$
				elevationText.setText(""); //$NON-NLS-1$
				transparencyScale.setSelection(0);
				transparencySpinner.setSelection(0);
				wmsUrlText.setText(""); //$NON-NLS-1$
				return;
			}

			String name = item.getLayerName() != null ? item.getLayerName() : ""; //$NON-NLS-1$
			String title = item.getLayerTitle() != null ? item.getLayerTitle() : name;
			// Example: title "Sea temperature" and name "sst" show "Sea temperature (sst)"; a null
			// title shows just "sst", because title then equals name.
			layerNameLabel.setText(title + (!name.isEmpty() && !name.equals(title) ? (" (" + name + ")") : "")); //$NON-NLS-1$ //$NON-NLS-2$

			LayerType layer = item.getLayer();
			String abs = (layer != null && layer.getAbstract() != null) ? layer.getAbstract() : "-"; //$NON-NLS-1$
			abstractLabel.setText(abs);

			String nature = item.getNature() != null ? item.getNature() : "ogc_wms"; //$NON-NLS-1$
			natureComboViewer.setSelection(new StructuredSelection(nature));

			visibleCheckBox.setSelection(item.isVisible());
			backgroundCheckBox.setSelection(item.isBackground());

			String version = item.getVersion() != null ? item.getVersion() : "1.3.0"; //$NON-NLS-1$
			versionComboViewer.setSelection(new StructuredSelection(version));

			String format = item.getFormat() != null ? item.getFormat() : "image/png"; //$NON-NLS-1$
			formatComboViewer.setSelection(new StructuredSelection(format));

			ImageVisualizationConfig config = editor != null ? editor.getImageVisualizationConfig() : null;
			// Styles are resolved from both the configuration and the item, so the list can change
			// from layer to layer.
			List<String> styles = WMSConfigHelper.getResolvedAvailableStyles(config, item);
			styleComboViewer.setInput(styles);
			String selectedStyle = item.getStyleName();
			// A missing, blank or unlisted style shows the first available one, or "default" when
			// none are known. Because the flag is set, the fallback is only displayed and is not
			// written to the item.
			if (selectedStyle == null || selectedStyle.isBlank()
					|| !styles.contains(selectedStyle)) {
				selectedStyle = styles.isEmpty() ? "default" : styles.get(0);
			}
			styleComboViewer.setSelection(new StructuredSelection(selectedStyle));

			// Same rule as for styles: an unlisted CRS shows the first available one, or CRS:84
			// when the list is empty, without changing the item.
			List<String> crsList = WMSConfigHelper.getResolvedAvailableCrs(config, item);
			crsComboViewer.setInput(crsList);
			String selectedCrs = item.getCrs();
			if (selectedCrs == null || selectedCrs.isBlank() || !crsList.contains(selectedCrs)) {
				selectedCrs = crsList.isEmpty() ? "CRS:84" : crsList.get(0);
			}
			crsComboViewer.setSelection(new StructuredSelection(selectedCrs));

			timeText.setText(item.getTime() != null ? item.getTime() : ""); //$NON-NLS-1$
			elevationText.setText(item.getElevation() != null ? item.getElevation() : ""); //$NON-NLS-1$

			// The same value goes to both transparency controls, since their mirroring listeners
			// are suppressed here.
			int transparency = item.getTransparency();
			transparencyScale.setSelection(transparency);
			transparencySpinner.setSelection(transparency);

			wmsUrlText.setText(item.getWmsUrl() != null ? item.getWmsUrl() : ""); //$NON-NLS-1$
		} finally {
			isUpdatingControls = false;
		}
	}

	/**
	 * Unregisters the part listener added in init so that it stops refreshing this page after
	 * disposal.
	 */
	@Override
	public void dispose() {
		if (partListener != null && getSite() != null && getSite().getPage() != null) {
			getSite().getPage().removePartListener(partListener);
			partListener = null;
		}
		super.dispose();
	}

	/**
	 * Only the property sheet page is delegated to the editor; every other adapter request, and
	 * all requests when there is no editor, return null.
	 */
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (IPropertySheetPage.class.equals(adapter)) {
			return editor != null ? editor.getAdapter(adapter) : null;
		}
		return null;
	}
}
