/*
 * Refreshes the selected THREDDS catalog references. It builds one
 * AddThreddsCatalogRefsSubElementsCommand per reference through the editing domain of the active
 * editor, which must be an IEditingDomainProvider. All of them then run together as a single
 * compound command on the UI thread. The commands are built inside execute, but running them is
 * deferred through asyncExec, so the handler returns before the model changes.
 */
package org.lanvivio.capella.datascience.services.handlers;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsCatalogRefsSubElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class RefreshCatalogRefRequestHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();

		List<TDSCatalogRef> ds = (List<TDSCatalogRef>) params.get("elements");
		
		IEditorPart activeEditorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
			.getActivePage().getActiveEditor();
		EditingDomain domain = ((IEditingDomainProvider) activeEditorPart).getEditingDomain();
		
		List<Command> createCatlogRefSubElementsCommand = Lists.newArrayList();
		
		for (TDSCatalogRef tdsCatalog:ds) {
			// The empty collection means the handler supplies no children itself; createCommand
			// chooses the command by its class and targets the reference's children feature.
			createCatlogRefSubElementsCommand.add(domain.createCommand(AddThreddsCatalogRefsSubElementsCommand.class,
				 		new CommandParameter(tdsCatalog, threddsPackage.eINSTANCE.getTDSElement_Children(), Collections.emptyList())));
		}
		
		 
		 Display.getDefault().asyncExec(new Runnable() {
			 public void run() {
					// Wrapping the list in one CompoundCommand puts the whole refresh on the
					// command stack as a single undoable entry.
					domain.getCommandStack().execute(new CompoundCommand(createCatlogRefSubElementsCommand));
				}
			});
		 return null;
	}

}
