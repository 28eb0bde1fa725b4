/*
 * Stand-in for netcdf-java 5's ucar.nc2.NetcdfFiles (not on Maven Central), handing the work on to
 * edu.ucar:netcdf:4.3.22 (relocated under org.lanvivio.stubs.nj4).
 */
package ucar.nc2;

import java.io.IOException;

/** Opens NetCDF-3, NetCDF-4/HDF5 and the other formats netcdf-java reads. */
public class NetcdfFiles {

	private NetcdfFiles() {
	}

	public static NetcdfFile open(String location) throws IOException {
		return new NetcdfFile(org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile.open(location));
	}
}
