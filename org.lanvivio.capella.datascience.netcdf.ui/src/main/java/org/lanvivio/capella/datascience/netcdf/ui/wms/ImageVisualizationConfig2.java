/*
 * Declares an empty class with no fields or methods.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms;

public class ImageVisualizationConfig2 {

}
