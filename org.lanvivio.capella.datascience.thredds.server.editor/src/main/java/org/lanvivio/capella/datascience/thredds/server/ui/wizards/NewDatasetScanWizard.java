/*
 * Builds a THREDDS datasetScan element from the values on one wizard page and inserts it into the
 * catalog model through an undoable command. performFinish reads the page and calls
 * createDatasetScan to build the scan with its metadata and include filter. It then climbs the
 * container chain from targetOwner to find a catalog or a plain dataset, falling back to a catalog
 * among the resource's root contents. The command appends the scan to that container's dataset
 * group, and undo removes it by identity. After the command runs, the tree viewer is refreshed
 * later on the UI thread and the new scan is selected.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DataTypesMember1;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetScanType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentRoot;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterSelectorType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterType1;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.MetadataType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Factory;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Package;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.command.AbstractCommand;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.Wizard;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * Wizard to create new THREDDS DatasetScan elements.
 */
public class NewDatasetScanWizard extends Wizard {

	/**
	 * May be null, in which case the command runs directly and is never pushed onto a command
	 * stack, so it cannot be undone from the editor.
	 */
	private final EditingDomain editingDomain;
	/**
	 * Starting point of the container search in performFinish; it may itself be the catalog or
	 * dataset that receives the scan.
	 */
	private final EObject targetOwner;
	private final ThreddsServer server;
	private final TreeViewer treeViewer;
	/**
	 * Assigned in addPages; performFinish refuses to finish while it is still null.
	 */
	private NewDatasetScanWizardPage page;

	/**
	 * Stays null until performFinish has run the insert command.
	 */
	private DatasetScanType createdDatasetScan;

	public NewDatasetScanWizard(EditingDomain editingDomain, EObject targetOwner, ThreddsServer server, TreeViewer treeViewer) {
		this.editingDomain = editingDomain;
		this.targetOwner = targetOwner;
		this.server = server;
		this.treeViewer = treeViewer;
		setWindowTitle("New THREDDS DatasetScan");
		setNeedsProgressMonitor(false);
	}

	@Override
	public void addPages() {
		page = new NewDatasetScanWizardPage(server);
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		if (page == null) {
			ThreddsLogUtil.warn("NewDatasetScanWizard", "performFinish aborted: page is null.");
			return false;
		}

		String name = page.getScanName();
		String id = page.getScanId();
		String path = page.getScanPath();
		String location = page.getScanLocation();
		String serviceName = page.getServiceName();
		String dataType = page.getDataType();
		boolean inherited = page.isInherited();
		List<String> wildcards = page.getWildcards();

		ThreddsLogUtil.info("NewDatasetScanWizard", "performFinish() executing. Parameters: [name='" + name + "', id='" + id + "', path='" + path + "', location='" + location + "', serviceName='" + serviceName + "', dataType='" + dataType + "', inherited=" + inherited + ", wildcards=" + wildcards + "]");

		// Build the fully populated DatasetScanType
		final DatasetScanType scan = createDatasetScan(name, id, path, location, serviceName, dataType, inherited, wildcards);

		// Determine target container (CatalogType or DatasetType)
		CatalogType targetCatalog = null;
		DatasetType targetDataset = null;

		// The first match wins while walking outward, so a dataset nested in a catalog receives
		// the scan rather than the catalog. Dataset scans are skipped, so the new scan is never
		// added inside another scan.
		EObject current = targetOwner;
		while (current != null) {
			if (current instanceof DocumentRoot && ((DocumentRoot) current).getCatalog() != null) {
				targetCatalog = ((DocumentRoot) current).getCatalog();
				break;
			} else if (current instanceof CatalogType) {
				targetCatalog = (CatalogType) current;
				break;
			} else if (current instanceof DatasetType && !(current instanceof DatasetScanType)) {
				targetDataset = (DatasetType) current;
				break;
			}
			current = current.eContainer();
		}

		// Reached when the owner has no catalog or dataset ancestor. The first catalog, direct or
		// wrapped in a DocumentRoot, among the resource's top-level objects is used.
		if (targetCatalog == null && targetDataset == null) {
			ThreddsLogUtil.warn("NewDatasetScanWizard", "targetOwner (" + (targetOwner != null ? targetOwner.getClass().getSimpleName() : "null") + ") not inside Catalog or Dataset container. Searching resource contents...");
			if (targetOwner != null && targetOwner.eResource() != null) {
				for (EObject root : targetOwner.eResource().getContents()) {
					if (root instanceof CatalogType) {
						targetCatalog = (CatalogType) root;
						break;
					} else if (root instanceof DocumentRoot && ((DocumentRoot) root).getCatalog() != null) {
						targetCatalog = ((DocumentRoot) root).getCatalog();
						break;
					}
				}
			}
		}

		if (targetCatalog == null && targetDataset == null) {
			ThreddsLogUtil.error("NewDatasetScanWizard", "Could not determine target container for DatasetScan.");
			MessageDialog.openError(getShell(), "Error", "Could not determine target container for DatasetScan.");
			// Returning false keeps the wizard dialog open.
			return false;
		}

		// Final copies let the anonymous command capture the chosen container.
		final CatalogType finalCat = targetCatalog;
		final DatasetType finalDs = targetDataset;

		Command cmd = new AbstractCommand("Add DatasetScan " + name) {
			@Override
			public boolean canExecute() {
				if (finalCat == null && finalDs == null) return false;
				if (scan == null) return false;
				return true;
			}
	
			@Override
			public void execute() {
				// Execute delegates to redo, so the first run and any later redo share one
				// insertion path.
				redo();
			}
	
			@Override
			public void redo() {
				if (finalCat != null) {
					// The scan is added to the group feature map under the datasetScan feature,
					// which appends it after the existing entries.
					finalCat.getDatasetGroup().add(V1Package.Literals.DOCUMENT_ROOT__DATASET_SCAN, scan);
				} else if (finalDs != null) {
					finalDs.getDatasetGroup().add(V1Package.Literals.DOCUMENT_ROOT__DATASET_SCAN, scan);
				}
			}
	
			@Override
			public boolean canUndo() {
				return true;
			}
	
			@Override
			public void undo() {
				if (finalCat != null) {
					// Removes only the entry holding this exact scan instance, leaving other
					// entries untouched.
					removeFromFeatureMap(finalCat.getDatasetGroup(), scan);
				} else if (finalDs != null) {
					removeFromFeatureMap(finalDs.getDatasetGroup(), scan);
				}
			}
	
			@Override
			public Collection<?> getAffectedObjects() {
				return Collections.singleton(scan);
			}
		};
	
		if (editingDomain != null) {
			ThreddsLogUtil.info("NewDatasetScanWizard", "Executing Add DatasetScan command on editingDomain CommandStack...");
			// Running through the command stack makes the insertion undoable and marks the editor
			// state as changed.
			editingDomain.getCommandStack().execute(cmd);
		} else {
			ThreddsLogUtil.warn("NewDatasetScanWizard", "editingDomain is null, executing command directly...");
			cmd.execute();
		}
		createdDatasetScan = scan;
		// The check above guarantees finalDs is non-null whenever finalCat is null, so the dataset
		// branch cannot dereference null.
		ThreddsLogUtil.info("NewDatasetScanWizard", "Successfully added DatasetScan '" + name + "' (id='" + id + "') to " + (finalCat != null ? "Catalog '" + finalCat.getName() + "'" : "Dataset '" + finalDs.getName() + "'"));

		if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
			// Refresh must come first so the new scan has a tree item before it is selected and
			// expanded. Errors are logged and kept inside the runnable.
			treeViewer.getControl().getDisplay().asyncExec(() -> {
				try {
					treeViewer.refresh();
					treeViewer.setSelection(new StructuredSelection(scan), true);
					treeViewer.expandToLevel(scan, 2);
					ThreddsLogUtil.info("NewDatasetScanWizard", "TreeViewer refreshed and selected new DatasetScan.");
				} catch (Throwable t) {
					ThreddsLogUtil.error("NewDatasetScanWizard", "Error refreshing tree viewer: " + t.getMessage(), t);
				}
			});
		}

		return true;
	}

	public DatasetScanType getCreatedDatasetScan() {
		return createdDatasetScan;
	}

	/**
	 * Static, so the scan can be built without the wizard. Metadata is always attached, even when
	 * both service name and data type are blank. A data type such as " Grid " is trimmed and
	 * stored as the enum value if getByName finds one; otherwise the raw string is stored. A null
	 * wildcard list still yields an empty filter.
	 */
	public static DatasetScanType createDatasetScan(String name, String id, String path, String location, String serviceName, String dataType, boolean inherited, List<String> wildcards) {
		DatasetScanType scan = V1Factory.eINSTANCE.createDatasetScanType();
		scan.setName(name);
		scan.setID(id);
		scan.setPath(path);
		scan.setLocation(location);

		// 1. Add Metadata
		MetadataType metadata = V1Factory.eINSTANCE.createMetadataType();
		metadata.setInherited(inherited);
		if (serviceName != null && !serviceName.trim().isEmpty()) {
			metadata.getServiceName().add(serviceName.trim());
		}
		if (dataType != null && !dataType.trim().isEmpty()) {
			DataTypesMember1 val = DataTypesMember1.getByName(dataType.trim());
			if (val != null) {
				metadata.getDataType().add(val);
			} else {
				metadata.getDataType().add(dataType.trim());
			}
		}
		scan.getMetadata().add(metadata);

		// 2. Add Filter
		FilterType1 filter = V1Factory.eINSTANCE.createFilterType1();
		if (wildcards != null) {
			for (String wc : wildcards) {
				if (wc != null && !wc.trim().isEmpty()) {
					FilterSelectorType inc = V1Factory.eINSTANCE.createFilterSelectorType();
					inc.setWildcard(wc.trim());
					filter.getInclude().add(inc);
				}
			}
		}
		scan.setFilter(filter);

		return scan;
	}

	/**
	 * Does nothing on null arguments or when no entry holds the value. It matches the value by
	 * identity whatever its feature is and removes at most one entry.
	 */
	private static void removeFromFeatureMap(FeatureMap featureMap, Object value) {
		if (featureMap == null || value == null) return;
		Iterator<FeatureMap.Entry> it = featureMap.iterator();
		while (it.hasNext()) {
			FeatureMap.Entry entry = it.next();
			if (entry.getValue() == value) {
				it.remove();
				break;
			}
		}
	}
}
