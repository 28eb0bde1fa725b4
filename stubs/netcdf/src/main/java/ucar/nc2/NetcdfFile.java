/*
 * Stand-in for netcdf-java 5's ucar.nc2.NetcdfFile (netcdf-java 5 is not on Maven Central): the members
 * this project calls, handing the work on to edu.ucar:netcdf:4.3.22 (relocated under org.lanvivio.stubs.nj4).
 */
package ucar.nc2;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.write.NcmlWriter;

/** An open NetCDF file (or a remote dataset), read only. */
public class NetcdfFile implements Closeable {
	final org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile file;

	protected NetcdfFile(org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile file) {
		this.file = file;
	}

	/** The file of netcdf-java 4.3 this one hands on to. */
	public org.lanvivio.stubs.nj4.ucar.nc2.NetcdfFile getDelegate() {
		return file;
	}

	/** All variables of the file, of every group. */
	public List<Variable> getVariables() {
		List<Variable> variables = new ArrayList<>();
		for (org.lanvivio.stubs.nj4.ucar.nc2.Variable v : file.getVariables()) {
			variables.add(new Variable(v));
		}
		return variables;
	}

	/** A section of a variable's data, as "name(0:2,:)" says. */
	public Array readSection(String variableSection) throws IOException, InvalidRangeException {
		return file.readSection(variableSection);
	}

	/** The NcML document of this file, with {@code url} as its location; no data values. */
	public String toNcml(String url) {
		NcmlWriter writer = new NcmlWriter(null, null, NcmlWriter.writeNoneVariablesPredicate);
		return writer.writeToString(writer.makeNetcdfElement(this, url));
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
