/*
 * Acts as the Common Navigator drop assistant for NetCDF variables. It accepts every drop and
 * every transfer type. In handleDrop it reads the dragged items from the local selection transfer
 * rather than from the drop event, and opens a plot view for each variable that has default axes.
 * The plugin-transfer and adapter methods only defer to the superclass.
 */
package org.lanvivio.capella.datascience.netcdf.ui.dnd;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.ui.navigator.CommonDropAdapter;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.navigator.CommonDropAdapterAssistant;
import org.lanvivio.capella.datascience.netcdf.ui.utils.ThreddsUIUtils;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

public class NetcdfVariablesCommonDropAdapterAssistant extends CommonDropAdapterAssistant {

	@Override
	public IStatus validateDrop(Object target, int operation, TransferData transferType) {
	        // Any target and operation is accepted here, so the real filtering happens later, in
	        // handleDrop.
	        return Status.OK_STATUS;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public IStatus validatePluginTransferDrop(IStructuredSelection aDragSelection, Object aDropTarget) {
		return super.validatePluginTransferDrop(aDragSelection, aDropTarget);
	}

	@Override
	public IStatus handlePluginTransferDrop(IStructuredSelection aDragSelection, Object aDropTarget) {
		return super.handlePluginTransferDrop(aDragSelection, aDropTarget);
	}

	/** Plots the variables dragged from the NcML tree editor, each in its plot view. */
	@Override
	public IStatus handleDrop(CommonDropAdapter aDropAdapter, DropTargetEvent aDropTargetEvent, Object aTarget) {
		// The items come from LocalSelectionTransfer, so a drag whose selection is not structured
		// plots nothing and still returns OK.
		if (LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection dragged) {
			for (Object element : dragged.toList()) {
				// Variables without default axes, and elements that are not variables, are skipped
				// without any status.
				if (element instanceof VariableType variable && ThreddsUIUtils.defaultAxes(variable) != null) {
					try {
						ThreddsUIUtils.openPlotView(variable, ThreddsUIUtils.defaultAxes(variable), "Spectral");
					} catch (PartInitException e) {
						// The first view that fails to open ends the loop, so variables after it
						// in the selection are not plotted.
						return Status.error("Cannot plot " + variable.getName(), e);
					}
				}
			}
		}
	        return Status.OK_STATUS;
	}

	@Override
	public boolean isSupportedType(TransferData aTransferType) {
		return true;
	}

	@Override
	public void setCommonDropAdapter(CommonDropAdapter dropAdapter) {
		super.setCommonDropAdapter(dropAdapter);
	}
	
	
}
