/*
 * Stand-in for netcdf-java 5's ucar.nc2.write.NetcdfFileFormat (not on Maven Central): the formats a
 * NetcdfFormatWriter writes.
 */
package ucar.nc2.write;

public enum NetcdfFileFormat {
	NETCDF3, NETCDF4, NETCDF4_CLASSIC, NETCDF3_64BIT_OFFSET
}
