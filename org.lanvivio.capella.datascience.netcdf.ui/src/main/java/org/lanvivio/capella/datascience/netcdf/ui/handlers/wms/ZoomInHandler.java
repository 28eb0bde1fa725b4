/*
 * Calls the view's zoomIn when the zoom-in command runs with the WMS view as the active part. With
 * any other active part the command does nothing and returns null.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.lanvivio.capella.datascience.netcdf.ui.wms.WMSView;

public class ZoomInHandler extends AbstractHandler {


	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		if (part instanceof WMSView view) {
			view.zoomIn();
		}
		return null;
	}
}
