package org.lanvivio.capella.datascience.thredds.server.harvester;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;

/**
 * THREDDS Harvester specific command stack extending the EMF BasicCommandStack
 * with synchronized execution and size queries.
 */
public class HarvesterCommandStack extends BasicCommandStack {

	/**
	 * The commands being executed now: the one executed and those that its listeners execute while
	 * it runs (the harvester's resolution chain).
	 */
	private int executing;

	/**
	 * execute and the size queries lock the same monitor, so a size read never interleaves with a
	 * command being executed through this method.
	 */
	@Override
	public synchronized void execute(Command command) {
		executing++;
		try {
			super.execute(command);
		} finally {
			executing--;
		}
	}

	/**
	 * @return the number of commands being executed (0 once the queue is done).
	 */
	public synchronized int getSize() {
		return executing;
	}

	/**
	 * @return true if no command is being executed; false otherwise.
	 */
	public synchronized boolean isEmpty() {
		return executing == 0;
	}
}
