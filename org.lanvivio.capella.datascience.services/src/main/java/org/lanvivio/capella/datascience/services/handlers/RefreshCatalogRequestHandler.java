/*
 * Refreshes the selected THREDDS catalogs. It builds one AddThreddsCatalogElementsCommand per
 * catalog through the editing domain of the active editor, which must be an
 * IEditingDomainProvider. All of them then run as a single compound command on the UI thread. The
 * commands are built inside execute, but asyncExec defers running them, so the handler returns
 * before the model changes.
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
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsCatalogElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class RefreshCatalogRequestHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Map params = event.getParameters();

		List<TDSCatalog> ds = (List<TDSCatalog>) params.get("elements");

		IEditorPart activeEditorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor();
		EditingDomain domain = ((IEditingDomainProvider) activeEditorPart).getEditingDomain();

		List<Command> createCatlogSubElementsCommand = Lists.newArrayList();

		for (TDSCatalog tdsCatalog:ds) {
			// The target is the catalog's elements feature rather than the children feature used
			// for datasets, and the empty collection means the handler supplies no elements
			// itself.
			createCatlogSubElementsCommand.add(domain.createCommand(AddThreddsCatalogElementsCommand.class,
			 		new CommandParameter(tdsCatalog, threddsPackage.eINSTANCE.getTDSCatalog_Elements(), Collections.emptyList())));
		}
		
		 Display.getDefault().asyncExec(new Runnable() {
			 public void run() {
					// One CompoundCommand makes refreshing all selected catalogs a single entry on
					// the command stack, undone in one step.
					domain.getCommandStack().execute(new CompoundCommand(createCatlogSubElementsCommand));
				}
			});
		return null;
	}

}
