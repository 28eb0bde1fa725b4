/*
 * Wraps an Eclipse command as a JFace action over a list of TDS elements. The constructor stores
 * the label, the list and the command ID. run looks up the command and executes it, passing the
 * list both as the "elements" parameter and as the event trigger, along with the handler service's
 * current evaluation state as the application context. The action reports itself enabled only
 * while the list holds at least one element.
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
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.services.IServiceLocator;

/**
 * 
 * Abstract custom action for TDS Dataset
 *
 */
public class AbstractTDSDatasetCustomAction<T extends TDSElement> extends Action {

	/**
	 * Static, so each construction replaces one service reference shared by every instance of this
	 * class, and run uses the one fetched last.
	 */
	private static ICommandService commandService;
	private String commandID;
	private List<T> elements;

	public AbstractTDSDatasetCustomAction(String text, String commandID, List<T> datasets) {
		super();
		this.setText(text);
		this.setElements(datasets);
		this.commandID = commandID;
		commandService = ((IServiceLocator) PlatformUI.getWorkbench()).getService(ICommandService.class);
	}


	public void setElements(List<T> datasets) {
		this.elements = datasets;
	}
	
	public List<T> getElements() {
		return this.elements;
	}


	@Override
	public boolean isEnabled() {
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
			// Handlers read the list back under this key, as the save handlers in this document do
			// with params.get("elements").
			parameters.put("elements", this.getElements());
			// executeWithChecks throws NotDefinedException, NotEnabledException or
			// NotHandledException when the ID has no defined command, its handler is disabled, or
			// no handler is bound; these and ExecutionException are only printed and do not reach
			// the caller.
			cmd.executeWithChecks(new ExecutionEvent(cmd, parameters, this.getElements(),
					PlatformUI.getWorkbench().getService(IHandlerService.class).getCurrentState()));
		} catch (ExecutionException | NotDefinedException | NotEnabledException
				| NotHandledException e) {
			e.printStackTrace();
		}
	}
}
