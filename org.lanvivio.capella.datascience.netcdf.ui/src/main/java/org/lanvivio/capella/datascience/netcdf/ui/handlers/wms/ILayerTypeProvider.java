/*
 * Declares one accessor through which an object exposes its WMS LayerType.
 */
package org.lanvivio.capella.datascience.netcdf.ui.handlers.wms;

import net.opengis.wms.LayerType;

public interface ILayerTypeProvider {

    public LayerType getLayer();

}
