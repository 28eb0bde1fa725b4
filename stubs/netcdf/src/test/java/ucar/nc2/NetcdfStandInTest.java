package ucar.nc2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.CatalogRef;
import thredds.client.catalog.Dataset;
import thredds.client.catalog.ServiceType;
import thredds.client.catalog.builder.CatalogBuilder;
import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.dataset.DatasetUrl;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.write.NcmlWriter;
import ucar.nc2.write.NetcdfFormatWriter;

/** The netcdf-java 5 calls the folders make, on files, catalogs and a DAP2 server made here. */
class NetcdfStandInTest {

	@Test
	void writesANetcdf3FileThenReadsItAndItsNcml(@TempDir Path dir) throws Exception {
		String path = dir.resolve("merged.nc").toString();
		// as the merge service declares and writes a file
		Group.Builder root = new Group.Builder();
		root.addDimension(new Dimension("time", 3));
		root.addVariable(Variable.builder().setParentGroupBuilder(root).setName("time").setDataType(DataType.INT)
				.setDimensionsByName("time").setCachedData(Array.factory(DataType.INT, new int[] { 3 }), false));
		root.addVariable(Variable.builder().setParentGroupBuilder(root).setName("temp").setDataType(DataType.FLOAT)
				.setDimensionsByName("time").setCachedData(Array.factory(DataType.FLOAT, new int[] { 3 }), false));
		try (NetcdfFormatWriter writer = NetcdfFormatWriter.createNewNetcdf3(path).setRootGroup(root).build()) {
			writer.write("time", Array.factory(DataType.INT, new int[] { 3 }, new int[] { 0, 6, 12 }));
			writer.write("temp", Array.factory(DataType.FLOAT, new int[] { 3 }, new float[] { 1.5f, 2.5f, 3.5f }));
		}
		// as the plot view reads an axis and writes the NcML beside the file
		try (NetcdfFile file = NetcdfFiles.open(path)) {
			Variable temp = file.getVariables().stream().filter(v -> v.getName().equals("temp")).findFirst().get();
			assertArrayEquals(new float[] { 1.5f, 2.5f, 3.5f }, (float[]) temp.read().copyTo1DJavaArray());
			NcmlWriter writer = new NcmlWriter(null, null, NcmlWriter.writeMetadataVariablesPredicate);
			Element netcdf = writer.makeNetcdfElement(file, "file:" + path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writer.writeToStream(netcdf, out);
			String ncml = out.toString(StandardCharsets.UTF_8);
			assertTrue(ncml.contains("location=\"file:" + path + "\""), ncml);
			assertTrue(ncml.contains("<values>0 6 12</values>"), ncml); // the coordinate variable's values
			assertFalse(ncml.contains("1.5"), ncml); // not those of the data variable
		}
	}

	@Test
	void readsACatalogWithServicesDatasetsAndACatalogRef() {
		String xml = "<catalog xmlns=\"http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0\""
				+ " xmlns:xlink=\"http://www.w3.org/1999/xlink\" name=\"Sample\" version=\"1.0.1\">"
				+ "<service name=\"all\" serviceType=\"Compound\" base=\"\">"
				+ "<service name=\"odap\" serviceType=\"OPENDAP\" base=\"/thredds/dodsC/\"/>"
				+ "<service name=\"http\" serviceType=\"HTTPServer\" base=\"/thredds/fileServer/\"/></service>"
				+ "<dataset name=\"Ocean\" ID=\"ocean\"><metadata inherited=\"true\"><serviceName>all</serviceName></metadata>"
				+ "<dataset name=\"sst.nc\" ID=\"ocean/sst.nc\" urlPath=\"ocean/sst.nc\"/></dataset>"
				+ "<catalogRef xlink:href=\"more/catalog.xml\" xlink:title=\"More\" name=\"\"/></catalog>";
		CatalogBuilder builder = new CatalogBuilder();
		Catalog catalog = builder.buildFromString(xml, URI.create("http://127.0.0.1:1/thredds/catalog.xml"));
		assertFalse(builder.hasFatalError(), builder.getErrorMessage());
		assertEquals(ServiceType.OPENDAP, catalog.getServices().get(0).getNestedServices().get(0).getType());
		assertEquals("/thredds/fileServer/", catalog.getServices().get(0).getNestedServices().get(1).getBase());
		Dataset sst = catalog.findDatasetByID("ocean/sst.nc");
		assertEquals("ocean/sst.nc", sst.getUrlPath());
		assertEquals(catalog, sst.getParentCatalog());
		CatalogRef ref = (CatalogRef) catalog.getDatasets().get(1);
		assertEquals(URI.create("http://127.0.0.1:1/thredds/more/catalog.xml"), ref.getURI());
	}

	@Test
	void opensAnOpendapDatasetAndReadsItsData() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String dds = "Dataset {\n  Float32 lat[lat = 2];\n  Grid {\n   ARRAY:\n    Float32 sst[lat = 2][lon = 3];\n"
				+ "   MAPS:\n    Float32 lat[lat = 2];\n    Float32 lon[lon = 3];\n  } sst;\n} ocean.nc;\n";
		String das = "Attributes {\n lat {\n  String units \"degrees_north\";\n }\n sst {\n  String units \"K\";\n"
				+ "  Float32 _FillValue -999.0;\n }\n NC_GLOBAL {\n  String title \"Ocean\";\n }\n}\n";
		server.createContext("/dodsC/ocean.nc", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] answer;
			if (path.endsWith(".dds")) {
				answer = dds.getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith(".das")) {
				answer = das.getBytes(StandardCharsets.UTF_8);
			} else { // .dods?sst[0:1:1][0:1:2]: the array of the grid, then its maps
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bytes.write((dds + "\nData:\n").getBytes(StandardCharsets.UTF_8));
				DataOutputStream xdr = new DataOutputStream(bytes);
				// DAP2 sends an array's element count twice before its XDR values, so 6 and 6
				// precede the six big-endian floats 280 to 285, which the test expects back as a 2
				// by 3 array.
				xdr.writeInt(6);
				xdr.writeInt(6);
				for (int i = 0; i < 6; i++) {
					xdr.writeFloat(280 + i);
				}
				answer = bytes.toByteArray();
			}
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dodsC/ocean.nc";
			// as the OPeNDAP to NcML request does
			NetcdfDataset dataset = NetcdfDatasets.acquireDataset(DatasetUrl.create(ServiceType.OPENDAP, url), null);
			String ncml = dataset.toNcml(url);
			assertTrue(ncml.contains("<variable name=\"sst\" shape=\"lat lon\" type=\"float\">"), ncml);
			assertTrue(ncml.contains("<attribute name=\"units\" value=\"K\" />"), ncml);
			assertTrue(ncml.contains("<attribute name=\"title\" value=\"Ocean\" />"), ncml);
			Variable sst = dataset.getVariables().stream().filter(v -> v.getName().equals("sst")).findFirst().get();
			Array data = sst.read();
			assertNotNull(data);
			assertArrayEquals(new float[] { 280, 281, 282, 283, 284, 285 }, (float[]) data.copyTo1DJavaArray());
			assertArrayEquals(new int[] { 2, 3 }, data.getShape());
		} finally {
			server.stop(0);
		}
	}
}
