/*
 * Builds merge configurations from NcML descriptions of NetCDF files made by TestFiles and checks
 * the NetCDF-3 file that NetcdfMergingAnalyzer writes. Each test maps every NcML to its chosen
 * variables in NetcdfMergeParticipants. It then adds one NetcdfMergeScope per file, carrying that
 * participant's dimensional coverage, calls dumpNc3File and reopens the output to read temp back.
 * The second test gives two files the same variable with different data, so the result shows which
 * file's data the merge keeps.
 */
package org.lanvivio.capella.datascience.services.merge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvivio.capella.datascience.services.TestFiles;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.write.NetcdfFormatWriter;

class NetcdfMergingAnalyzerTest {

	@Test
	void writesTheChosenVariablesOfAFileIntoANewNetcdf3File(@TempDir Path dir) throws Exception {
		NetcdfType netcdf = TestFiles.ncmlOfNewFile(dir);
		// as the merge handler does for the variables chosen in a file
		NetcdfMergeParticipants participants = new NetcdfMergeParticipants(Map.of(netcdf, List.of(netcdf.getVariableExt("temp").get())));
		NetcdfMergeConfiguration configuration = new NetcdfMergeConfiguration();
		configuration.addScope(new NetcdfMergeScope(netcdf, participants.getDimensionalCoverage(netcdf)));
		Path extract = dir.resolve("ocean_extract.nc");
		new NetcdfMergingAnalyzer(configuration).dumpNc3File(extract.toString());

		try (NetcdfFile file = NetcdfFiles.open(extract.toString())) {
			// The six values are read row-major from the 2 x 3 temp variable; they are the values
			// TestFiles writes, unchanged by the extract.
			assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6 }, (float[]) file.getVariables().stream()
					.filter(v -> v.getName().equals("temp")).findFirst().get().read().copyTo1DJavaArray());
		}
	}

	@Test
	void aVariableOfTwoFilesKeepsTheDataOfTheFirst(@TempDir Path dir) throws Exception {
		NetcdfType first = TestFiles.ncmlOfNewFile(Files.createDirectory(dir.resolve("first")));
		NetcdfType second = TestFiles.ncmlOfNewFile(Files.createDirectory(dir.resolve("second")));
		// Rewrites second/ocean.nc with the same time x lat shape but values 7 to 12, so the
		// assertion below can tell the two files' data apart.
		Group.Builder root = new Group.Builder().addDimension(new Dimension("time", 2)).addDimension(new Dimension("lat", 3));
		root.addVariable(Variable.builder().setName("temp").setDataType(DataType.FLOAT).setDimensionsByName("time lat"));
		try (NetcdfFormatWriter writer = NetcdfFormatWriter.createNewNetcdf3(dir.resolve("second/ocean.nc").toString()).setRootGroup(root).build()) {
			writer.write("temp", Array.factory(DataType.FLOAT, new int[] { 2, 3 }, new float[] { 7, 8, 9, 10, 11, 12 }));
		}
		NetcdfMergeParticipants participants = new NetcdfMergeParticipants(Map.of(first, List.of(first.getVariableExt("temp").get()),
				second, List.of(second.getVariableExt("temp").get())));
		NetcdfMergeConfiguration configuration = new NetcdfMergeConfiguration();
		// The first file's scope is added before the second's, and the result expected below is
		// the first file's values.
		configuration.addScope(new NetcdfMergeScope(first, participants.getDimensionalCoverage(first)));
		configuration.addScope(new NetcdfMergeScope(second, participants.getDimensionalCoverage(second)));
		Path merged = dir.resolve("merged.nc");
		new NetcdfMergingAnalyzer(configuration).dumpNc3File(merged.toString());

		try (NetcdfFile file = NetcdfFiles.open(merged.toString())) {
			// 1 to 6 rather than 7 to 12: where both files hold temp, the merged file keeps the
			// first file's data.
			assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6 }, (float[]) file.getVariables().stream()
					.filter(v -> v.getName().equals("temp")).findFirst().get().read().copyTo1DJavaArray());
		}
	}
}
