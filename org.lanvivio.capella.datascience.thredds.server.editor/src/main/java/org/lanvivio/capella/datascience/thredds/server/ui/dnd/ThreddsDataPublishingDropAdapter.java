package org.lanvivio.capella.datascience.thredds.server.ui.dnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;
import org.lanvivio.capella.datascience.thredds.server.model.DatasetScanSubspace;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsDataPublishingPage;

/**
 * Drops onto the data publishing page (its tree of subspaces, its table of deployed WMS
 * configurations, or their sections) add what is dropped to the server's published resources:
 * workspace resources, files and folders, S3 URIs and catalog paths or URLs (text, one a line), in
 * the subspace dropped on (the subspace of the resource dropped on, else the page's selected one).
 * A .wmsconfig file, or any file dropped on the deployed WMS table, opens the page's deploy wizard.
 */
public class ThreddsDataPublishingDropAdapter extends ViewerDropAdapter {

	private final ThreddsDataPublishingPage page;
	private final ThreddsServer server;
	private final boolean wmsTable;

	public ThreddsDataPublishingDropAdapter(ThreddsDataPublishingPage page, ThreddsServer server, StructuredViewer viewer) {
		super(viewer);
		this.page = page;
		this.server = server;
		this.wmsTable = viewer == page.getDeployedWmsViewer();
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		return true;
	}

	@Override
	public boolean performDrop(Object data) {
		DatasetScanSubspace subspace = subspace(getCurrentTarget());
		List<Object> items = new ArrayList<>();
		if (data instanceof Object[] array) { // IResource[] or the paths of a file transfer
			items.addAll(List.of(array));
		} else if (data instanceof IStructuredSelection selection) {
			items.addAll(selection.toList());
		} else if (data instanceof String text) {
			for (String line : text.split("\\R")) {
				if (!line.isBlank()) {
					items.add(line.trim());
				}
			}
		}
		boolean added = false;
		for (Object item : items) {
			IResource resource = Adapters.adapt(item, IResource.class);
			String path = item instanceof String text ? text : null;
			if (resource instanceof IFile file && (wmsTable || file.getName().endsWith(".wmsconfig"))) {
				page.launchDeployWizard(file, null);
			} else if (resource != null) {
				page.addResource(resource, subspace);
				added = true;
			} else if (path == null) {
				continue;
			} else if (path.startsWith("s3://") || path.startsWith("cdms3://")) {
				page.addS3Uri(path, subspace);
				added = true;
			} else if (new File(path).exists() && (wmsTable || path.endsWith(".wmsconfig"))) {
				page.launchDeployWizard(null, new File(path));
			} else if (new File(path).exists()) {
				page.addExternalFile(new File(path), subspace);
				added = true;
			} else if (path.matches("(?i)(https?|file)://.*") || path.endsWith(".xml") || path.endsWith(".thredds")) {
				page.addCatalog(path, subspace);
				added = true;
			}
		}
		if (added) {
			page.refresh();
			page.markEditorDirty();
			ThreddsServerRegistry.getInstance().notifyServerChanged(server);
		}
		return !items.isEmpty();
	}

	/** The subspace dropped on, or that of the resource dropped on; null: the page's selected one. */
	private DatasetScanSubspace subspace(Object target) {
		if (target instanceof DatasetScanSubspace subspace) {
			return subspace;
		}
		if (target instanceof ThreddsPublishedResource resource) {
			return DatasetScanSubspace.extractSubspaces(server).stream().filter(s -> page.isResourceInSubspace(resource, s))
					.findFirst().orElse(null);
		}
		return null;
	}
}
