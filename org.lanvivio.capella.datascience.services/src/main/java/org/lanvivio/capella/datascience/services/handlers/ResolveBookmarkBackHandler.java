/*
 * Resolves selected bookmark entries against their parent THREDDS servers. If the server already
 * holds a catalog whose XML URL equals the bookmark's catalog URL, the handler checks that the
 * bookmarked element ID exists there and, if so, queues a refresh of that catalog's elements. If
 * no such catalog exists, it creates one from the URL and queues adding it to the server. All
 * queued commands run together as one compound command on the UI thread after execute returns.
 */
package org.lanvivio.capella.datascience.services.handlers;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarkEntry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsCatalogElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.impl.threddsPackageImpl;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.Dataset;

public class ResolveBookmarkBackHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();

		List<TDSBookmarkEntry> bookmarks = (List<TDSBookmarkEntry>) params.get("elements");
		
		IEditorPart activeEditorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor();
		EditingDomain domain = ((IEditingDomainProvider) activeEditorPart).getEditingDomain();
		
		List<Command> defaultBookmarsToCreateCommands = Lists.newArrayList();
		
		for (TDSBookmarkEntry bookmark: bookmarks) {
			TDSServer server = bookmark.getParentServer();
			// reuse the server's catalog with the bookmarked URL, if already loaded
			Optional<TDSCatalog> existingCatalog= server.getCatalogs().stream().filter(c -> c.getCatlogXmlUrl().equals(bookmark.getCatalog())).findFirst();
			if (existingCatalog.isPresent()) {
				// The loaded catalog object is cast to the THREDDS client Catalog so the
				// bookmarked ID can be searched in it.
				Catalog tdsCatalog = (Catalog) existingCatalog.get().getCatalog();
				// A null result means the ID is not in the loaded catalog, and no command is added
				// for this bookmark.
				Dataset ds = tdsCatalog.findDatasetByID(bookmark.getTdsElementId());
				if (ds != null) {
					defaultBookmarsToCreateCommands.add(domain.createCommand(AddThreddsCatalogElementsCommand.class,
							new CommandParameter(existingCatalog.get(), threddsPackage.eINSTANCE.getTDSCatalog_Elements(), Collections.emptyList())));
					
				}
				
			} else {
				// The new catalog is built from the bookmark's URL and attached under the server's
				// catalogs feature with a plain EMF AddCommand.
				TDSCatalog catalog = ThreddsUtils.createTDSCatalog(bookmark.getCatalog());
				defaultBookmarsToCreateCommands.add(AddCommand.create(domain, server, 
						threddsPackageImpl.eINSTANCE.getTDSServer_Catalogs(), catalog));
			}
		}
		
		Display.getDefault().asyncExec(new Runnable() {
			 public void run() {
					// One compound command makes the whole resolution a single undo step; if
					// several bookmarks match the same loaded catalog, its refresh command appears
					// once per bookmark.
					domain.getCommandStack().execute(new CompoundCommand(defaultBookmarsToCreateCommands));
				}
			});
		
		return null;
	}

}
