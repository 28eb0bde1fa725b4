/*
 * For each dataset in the event's "elements" parameter the handler takes the URL of its HTTPServer
 * service, asks for a target file in a save dialog and copies the URL's content into it. A dataset
 * without that URL gets a warning, a cancelled dialog skips the dataset, and a failed download
 * shows an error, and in every case the loop moves on to the next dataset.
 */
package org.lanvivio.capella.datascience.services.handlers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

import thredds.client.catalog.ServiceType;

/** Downloads each selected dataset from the server's file service (HTTPServer) to a file the user picks. */
public class DownloadDatasetFromFileServerHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The cast is unchecked, so a list holding anything but TDSDataset fails only inside the
		// loop, and a missing parameter throws at the loop.
		@SuppressWarnings("unchecked")
		List<TDSDataset> datasets = (List<TDSDataset>) event.getParameters().get("elements");
		Shell shell = HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell();
		for (TDSDataset dataset : datasets) {
			// Service URLs are keyed by service type name; a null map counts as no file service.
			String url = dataset.getServiceUrls() == null ? null : dataset.getServiceUrls().get(ServiceType.HTTPServer.name());
			if (url == null) {
				MessageDialog.openWarning(shell, "Download Dataset", dataset.getName() + " has no file service.");
				continue;
			}
			FileDialog dialog = new FileDialog(shell, SWT.SAVE);
			// The suggested name is the text after the last slash, for example
			// ".../fileServer/a/ocean.nc" gives "ocean.nc".
			dialog.setFileName(url.substring(url.lastIndexOf('/') + 1));
			// The dialog confirms overwriting, and REPLACE_EXISTING lets the copy replace the
			// file; without it Files.copy would throw FileAlreadyExistsException.
			dialog.setOverwrite(true);
			String target = dialog.open();
			if (target == null) {
				continue;
			}
			// A malformed URL throws an IOException here too, so it ends in the error dialog.
			try (InputStream in = new URL(url).openStream()) {
				Files.copy(in, Path.of(target), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				MessageDialog.openError(shell, "Download Dataset", "Cannot download " + url + ": " + e.getMessage());
			}
		}
		return null;
	}
}
