/*
 * Turns a drop on the server tree into one background upload job. validateDrop and performDrop
 * both resolve the target to its server first. performDrop then fixes the remote folder and
 * flattens the dropped data into a list of sources before scheduling the job. The job uploads each
 * source through the ThreddsSftpClient singleton, marks the folder dropped on as not loaded and
 * notifies the registry.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.dnd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResourcesNode;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpMountNode;
import org.lanvivio.capella.datascience.thredds.server.ui.Activator;

/**
 * Drops onto the THREDDS server tree upload what is dropped: workspace resources (resource or local
 * selection transfer), files and folders of the file system (file transfer), S3 URIs, catalog URLs or
 * file paths (text, one a line). The target folder is the remote folder dropped on (the parent folder
 * of a remote file), or the server's data folder when dropped on a server or its published resources.
 */
public class ThreddsResourceDropAdapter extends ViewerDropAdapter {

	public ThreddsResourceDropAdapter(TreeViewer viewer) {
		super(viewer);
	}

	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// A target outside a server's subtree, including no target at all, refuses the drop.
		return server(target) != null;
	}

	@Override
	public boolean performDrop(Object data) {
		Object target = getCurrentTarget();
		ThreddsServer server = server(target);
		if (server == null || data == null) {
			return false;
		}
		// The folder and the sources are worked out before the job starts, so the job only reads
		// these captured values.
		String folder = folder(target, server);
		List<Object> sources = new ArrayList<>();
		if (data instanceof Object[] items) { // IResource[] or the paths of a file transfer
			sources.addAll(List.of(items));
		} else if (data instanceof IStructuredSelection selection) {
			sources.addAll(selection.toList());
		} else if (data instanceof String text) {
			for (String line : text.split("\\R")) {
				if (!line.isBlank()) {
					sources.add(line.trim());
				}
			}
		}
		Job job = new Job("Uploading to " + server.getName() + ": " + folder) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// Each upload's status is added as a child, so the job's result reports all of
				// them and takes the worst severity.
				MultiStatus result = new MultiStatus(Activator.PLUGIN_ID, 0, "Upload to " + server.getName(), null);
				ThreddsSftpClient sftp = ThreddsSftpClient.getInstance();
				for (Object source : sources) {
					// Items that adapt to a workspace resource go first. Text is then tested in
					// order: S3 prefix, existing local path, then a URL ending in .xml. Because
					// matches needs the whole string, ".../catalog.xml" uploads but
					// ".../catalog.html" does not, and text that matches no test is skipped with
					// no status.
					IResource resource = Adapters.adapt(source, IResource.class);
					if (resource != null) {
						result.add(sftp.uploadResource(server, resource, folder, monitor));
					} else if (source instanceof String text && (text.startsWith("s3://") || text.startsWith("cdms3://"))) {
						result.add(sftp.uploadS3Resource(server, text, folder, monitor));
					} else if (source instanceof String text && new File(text).exists()) {
						result.add(sftp.uploadExternalFile(server, new File(text), folder, monitor));
					} else if (source instanceof String text && text.matches("(?i)https?://.*\\.xml")) {
						result.add(sftp.uploadCatalogResource(server, text, folder, monitor));
					}
				}
				// the folder dropped on is listed again
				Object listed = target instanceof ThreddsRemoteFile file && !file.isDirectory() ? file.getParent() : target;
				if (listed instanceof ThreddsSftpMountNode mount) {
					mount.setLoaded(false);
				} else if (listed instanceof ThreddsRemoteFile directory) {
					directory.setLoaded(false);
				}
				// Sent last, after the loaded flag has been reset.
				ThreddsServerRegistry.getInstance().notifyServerChanged(server);
				return result;
			}
		};
		// setUser(true) shows the job and its progress to the user.
		job.setUser(true);
		job.schedule();
		// True as soon as the job is scheduled, whatever the uploads turn out to be.
		return true;
	}

	private static ThreddsServer server(Object target) {
		if (target instanceof ThreddsServer server) {
			return server;
		} else if (target instanceof ThreddsSftpMountNode mount) {
			return mount.getServer();
		} else if (target instanceof ThreddsRemoteFile file) {
			return file.getServer();
		} else if (target instanceof ThreddsPublishedResourcesNode node) {
			return node.getServer();
		} else if (target instanceof ThreddsPublishedResource) {
			// A published resource does not name its server, so the registry is searched for the
			// first server whose list holds an equal entry (same source and remote path).
			return ThreddsServerRegistry.getInstance().getServers().stream().filter(s -> s.getPublishedResources().contains(target))
					.findFirst().orElse(null);
		}
		return null;
	}

	private static String folder(Object target, ThreddsServer server) {
		if (target instanceof ThreddsSftpMountNode mount) {
			return mount.getMountPath();
		} else if (target instanceof ThreddsRemoteFile file) {
			String path = file.getFullPath();
			// A file gives its parent folder: "/data/a.nc" gives "/data". For "/a.nc" the slash is
			// at 0, and Math.max raises the end to 1, giving "/".
			return file.isDirectory() ? path : path.substring(0, Math.max(path.lastIndexOf('/'), 1));
		}
		// Servers and published resource nodes use the server's data folder.
		return server.getRemoteDataPath();
	}
}
