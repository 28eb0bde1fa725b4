/*
 * Stand-in for netcdf-java 5's ucar.nc2.write.Nc4ChunkingStrategy (not on Maven Central), handing on to
 * edu.ucar:netcdf:4.3.22's strategies (relocated under org.lanvivio.stubs.nj4).
 */
package ucar.nc2.write;

import org.lanvivio.stubs.nj4.ucar.nc2.jni.netcdf.Nc4ChunkingStrategyImpl;

public class Nc4ChunkingStrategy {

	private Nc4ChunkingStrategy() {
	}

	public static Nc4Chunking factory(Nc4Chunking.Strategy type, int deflateLevel, boolean shuffle) {
		org.lanvivio.stubs.nj4.ucar.nc2.jni.netcdf.Nc4Chunking chunking = type == Nc4Chunking.Strategy.none
				? new Nc4ChunkingStrategyImpl(deflateLevel, shuffle)
				: Nc4ChunkingStrategyImpl.factory(
						org.lanvivio.stubs.nj4.ucar.nc2.jni.netcdf.Nc4Chunking.Strategy.valueOf(type.name()),
						deflateLevel, shuffle);
		return () -> chunking;
	}
}
