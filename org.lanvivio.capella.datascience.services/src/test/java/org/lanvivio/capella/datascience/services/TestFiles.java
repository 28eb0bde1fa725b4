/*
 * Builds the fixture the tests share. It writes a small NetCDF-3 file with the netCDF-Java writer,
 * writes an NcML description of it with NcmlWriter, then loads that NcML through the EMF NetCDF
 * package and returns its netcdf element.
 */
package org.lanvivio.capella.datascience.services;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.util.NetCDFResourceFactoryImpl;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.nc2.write.NcmlWriter;
import ucar.nc2.write.NetcdfFormatWriter;

/** Files the tests make: a NetCDF file and the NcML model of it. */
public class TestFiles {

	/**
	 * Only static methods, so no instances.
	 */
	private TestFiles() {
	}

	/**
	 * Writes dir/ocean.nc (temp(time=2, lat=3) = 1..6) and its NcML beside it, as the NetCDF editor
	 * does, and loads the NcML.
	 */
	public static NetcdfType ncmlOfNewFile(Path dir) throws Exception {
		Path nc = dir.resolve("ocean.nc");
		// temp is declared over "time lat", so its shape is [2, 3] and time varies slowest.
		Group.Builder root = new Group.Builder().addDimension(new Dimension("time", 2)).addDimension(new Dimension("lat", 3));
		root.addVariable(Variable.builder().setName("temp").setDataType(DataType.FLOAT).setDimensionsByName("time lat"));
		try (NetcdfFormatWriter writer = NetcdfFormatWriter.createNewNetcdf3(nc.toString()).setRootGroup(root).build()) {
			// Values go in row-major order: time 0 holds 1, 2, 3 and time 1 holds 4, 5, 6. The
			// writer closes before the file is reopened below, so the data is on disk by then.
			writer.write("temp", Array.factory(DataType.FLOAT, new int[] { 2, 3 }, new float[] { 1, 2, 3, 4, 5, 6 }));
		}
		Path ncml = dir.resolve("ocean.ncml");
		try (NetcdfFile file = NetcdfFiles.open(nc.toString()); OutputStream out = new FileOutputStream(ncml.toFile())) {
			NcmlWriter writer = new NcmlWriter(null, null, NcmlWriter.writeMetadataVariablesPredicate);
			// The location is the absolute file: URI of ocean.nc, which NetcdfNativeRegistry opens
			// by turning it back into a path.
			writer.writeToStream(writer.makeNetcdfElement(file, nc.toUri().toString()), out);
		}
		ResourceSet set = new ResourceSetImpl();
		// The package and the "ncml" extension are registered on this resource set alone, so
		// loading does not depend on global registries.
		set.getPackageRegistry().put(NetCDFPackage.eNS_URI, NetCDFPackage.eINSTANCE);
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("ncml", new NetCDFResourceFactoryImpl());
		// The resource's first content is the DocumentRoot, whose netcdf is the document's root
		// element.
		return ((DocumentRoot) set.getResource(URI.createFileURI(ncml.toString()), true).getContents().get(0)).getNetcdf();
	}
}
