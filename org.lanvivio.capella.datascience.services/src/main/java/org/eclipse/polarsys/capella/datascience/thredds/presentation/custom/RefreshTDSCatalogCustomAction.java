/*
 * Exposes the command named by the ID given at construction as a JFace action over a list of
 * catalog elements. The action is enabled only while that list is non-empty. run resolves the
 * command through the workbench command service and executes it with the list as both the
 * "elements" parameter and the trigger, supplying no application context.
 */
package org.eclipse.polarsys.capella.datascience.thredds.presentation.custom;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.services.IServiceLocator;

/**
 * 
 * Action that executes the command with the given ID on its elements
 *
 */
public class RefreshTDSCatalogCustomAction extends Action {

	/**
	 * Static: every construction re-fetches the service into this one field, which all instances
	 * of this class share.
	 */
	private static ICommandService commandService;
	private String commandID;
	private List<?> elements;

	public RefreshTDSCatalogCustomAction(String text, String commandID, List<?> catalogs) {
		super();
		this.setText(text);
		this.setElements(catalogs);
		this.commandID = commandID;
		commandService = ((IServiceLocator) PlatformUI.getWorkbench()).getService(ICommandService.class);
	}


	public void setElements(List<?> datasets) {
		this.elements = datasets;
	}
	
	public List<?> getElements() {
		return this.elements;
	}


	@Override
	public boolean isEnabled() {
		// Checked on each call, so a later setElements with an empty list disables the action.
		if( this.getElements().size() > 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public void run() {
		try {
			Command cmd = commandService.getCommand(commandID);
			Map parameters = Maps.newHashMap();
			parameters.put("elements", this.getElements());
			// A missing definition, a disabled handler, no handler, or a failing handler ends here
			// and is only printed.
			cmd.executeWithChecks(new ExecutionEvent(cmd, parameters, this.getElements(), null));
		} catch (ExecutionException | NotDefinedException | NotEnabledException
				| NotHandledException e) {
			e.printStackTrace();
		}
	}
}
