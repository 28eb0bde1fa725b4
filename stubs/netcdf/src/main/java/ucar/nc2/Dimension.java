/*
 * Stand-in for netcdf-java 5's ucar.nc2.Dimension (not on Maven Central): a named length, as a file
 * being written declares it.
 */
package ucar.nc2;

public class Dimension {
	private final String name;
	private final int length;

	public Dimension(String name, int length) {
		this.name = name;
		this.length = length;
	}

	public String getName() {
		return name;
	}

	public int getLength() {
		return length;
	}
}
