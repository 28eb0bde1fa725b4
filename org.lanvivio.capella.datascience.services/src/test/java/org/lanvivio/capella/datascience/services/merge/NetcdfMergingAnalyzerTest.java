package org.lanvivio.capella.datascience.services.merge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvivio.capella.datascience.services.TestFiles;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;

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
			assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6 }, (float[]) file.getVariables().stream()
					.filter(v -> v.getName().equals("temp")).findFirst().get().read().copyTo1DJavaArray());
		}
	}
}
