package org.lanvivio.capella.datascience.thredds.server.harvester;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;

/**
 * THREDDS Harvester specific command stack extending the EMF BasicCommandStack
 * with synchronized execution and size queries.
 */
public class HarvesterCommandStack extends BasicCommandStack {

	/**
	 * execute and the size queries lock the same monitor, so a size read never interleaves with a
	 * command being executed through this method.
	 */
	@Override
	public synchronized void execute(Command command) {
		super.execute(command);
	}

	/**
	 * @return the number of commands in the command list.
	 */
	public synchronized int getSize() {
		// commandList is the list inherited from BasicCommandStack.
		return commandList.size();
	}

	/**
	 * @return true if the command list is empty; false otherwise.
	 */
	public synchronized boolean isEmpty() {
		return commandList.isEmpty();
	}
}
