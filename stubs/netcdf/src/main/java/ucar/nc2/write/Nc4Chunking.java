/*
 * Stand-in for netcdf-java 5's ucar.nc2.write.Nc4Chunking (not on Maven Central): how a NetCDF-4 file
 * is chunked; handed on to edu.ucar:netcdf:4.3.22 (relocated under org.lanvivio.stubs.nj4).
 */
package ucar.nc2.write;

public interface Nc4Chunking {

	enum Strategy {
		standard, grib, none
	}

	/** The chunking of netcdf-java 4.3 this one hands on to. */
	org.lanvivio.stubs.nj4.ucar.nc2.jni.netcdf.Nc4Chunking getDelegate();
}
