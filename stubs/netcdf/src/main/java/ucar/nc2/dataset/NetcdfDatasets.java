/*
 * Stand-in for netcdf-java 5's ucar.nc2.dataset.NetcdfDatasets (not on Maven Central). Files and HTTP
 * locations are handed on to edu.ucar:netcdf:4.3.22 (relocated under org.lanvivio.stubs.nj4); OPeNDAP
 * (DAP2), whose client that version keeps in a jar Maven Central lacks, is read by OpendapFiles.
 */
package ucar.nc2.dataset;

import java.io.IOException;

import thredds.client.catalog.ServiceType;
import ucar.nc2.util.CancelTask;

public class NetcdfDatasets {

	private NetcdfDatasets() {
	}

	public static NetcdfDataset acquireDataset(DatasetUrl url, CancelTask cancelTask) throws IOException {
		String location = url.getTrueurl();
		if (url.getServiceType() == ServiceType.OPENDAP || url.getServiceType() == ServiceType.DODS
				|| location.startsWith("dods:")) {
			return new NetcdfDataset(OpendapFiles.open(location.replaceFirst("^dods:", "http:")));
		}
		return new NetcdfDataset(org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile.open(location));
	}
}
