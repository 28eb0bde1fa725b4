/*
 * Stand-in for netcdf-java 5's ucar.nc2.util.CancelTask (not on Maven Central): lets a long task be
 * cancelled; callers here pass null.
 */
package ucar.nc2.util;

public interface CancelTask {
	boolean isCancel();
}
