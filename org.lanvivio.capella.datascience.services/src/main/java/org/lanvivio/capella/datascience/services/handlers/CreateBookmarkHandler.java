/*
 * Builds one compound EMF command that adds a bookmark entry for each selected dataset to its
 * parent server's bookmarks, then runs it on the active editor's command stack. A server without
 * bookmarks first gets a SetCommand that installs a generated TDSBookmarks object. That object is
 * recorded per server so later datasets of the same server reuse it. The loop only collects
 * commands, and the model stays unchanged until they run on the UI thread.
 */
package org.lanvivio.capella.datascience.services.handlers;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarkEntry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarks;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.impl.threddsFactoryImpl;
import org.eclipse.polarsys.capella.datascience.thredds.impl.threddsPackageImpl;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Creates bookmark entries for the selected datasets in their parent server.
 */
public class CreateBookmarkHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
	Map params = event.getParameters();
	List<TDSDataset> datasets = (List) params.get("elements");

	// Active Editor is ok but may be wrong. Compute the current editor from
	// the datasets instead ?
	IEditorPart activeEditorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
		.getActiveEditor();
	// The active editor must implement IEditingDomainProvider, otherwise this cast throws
	// ClassCastException.
	EditingDomain domain = ((IEditingDomainProvider) activeEditorPart).getEditingDomain();
	List<Command> defaultBookmarsToCreateCommands = Lists.newArrayList();
	// Remembers the object generated for each server in this run, because the model is not updated
	// until the commands execute.
	Map<TDSServer, TDSBookmarks> generatedBookmarks = Maps.newHashMap();

	for (TDSDataset ds : datasets) {

	    // Ensure we have default Bookmark file
	    TDSServer parentServer = ds.getParentServer();
	    TDSBookmarks bookmarks = parentServer.getTDSServerBookmarks();
	    // For a server already handled earlier in the loop, getTDSServerBookmarks still returns
	    // null, so the generated object is fetched from the map.
	    if (bookmarks == null) {
		bookmarks = generatedBookmarks.get(parentServer);
	    }

	    TDSBookmarks defaultBookMaBookmarks = threddsFactoryImpl.eINSTANCE.createTDSBookmarks();
	    defaultBookMaBookmarks.setName("generated");
	    defaultBookMaBookmarks.setDescription("Generated Default Bookmark");

	    // The SetCommand is queued before the AddCommand that uses it, so the bookmarks object is
	    // attached to the server before entries are added to it.
	    if (bookmarks == null) {
		defaultBookmarsToCreateCommands
			.add(SetCommand.create(domain, parentServer,
				threddsPackageImpl.eINSTANCE.getTDSServer_TDSServerBookmarks(),
				defaultBookMaBookmarks));
		generatedBookmarks.put(parentServer, defaultBookMaBookmarks);
		bookmarks = defaultBookMaBookmarks;
	    }

	    // Add entries
	    TDSBookmarkEntry bookmarkEntry = ThreddsUtils.createTDSBookmarkEntry(ds);
	    // Nothing has been executed yet, so for a server that had no bookmarks the entry is
	    // added to the default object generated for that server.
	    defaultBookmarsToCreateCommands
		    .add(AddCommand.create(domain,
			    bookmarks,
			    threddsPackageImpl.eINSTANCE.getTDSBookmarks_Bookmarks(), bookmarkEntry));

	}

	// asyncExec queues the work on the UI thread and returns at once, so execute returns before
	// any command has run. With an empty selection the compound command cannot execute, and the
	// stack runs nothing.
	Display.getDefault().asyncExec(new Runnable() {

	    @Override
	    public void run() {
		// Running all collected commands as one CompoundCommand makes the whole batch a single
		// undoable step.
		domain.getCommandStack().execute(new CompoundCommand(defaultBookmarsToCreateCommands));
	    }
	});

	return null;
    }

}
