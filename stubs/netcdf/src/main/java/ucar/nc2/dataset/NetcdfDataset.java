/*
 * Stand-in for netcdf-java 5's ucar.nc2.dataset.NetcdfDataset (not on Maven Central): a file or remote
 * dataset opened through NetcdfDatasets.
 */
package ucar.nc2.dataset;

import ucar.nc2.NetcdfFile;

public class NetcdfDataset extends NetcdfFile {

	NetcdfDataset(org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile file) {
		super(file);
	}
}
