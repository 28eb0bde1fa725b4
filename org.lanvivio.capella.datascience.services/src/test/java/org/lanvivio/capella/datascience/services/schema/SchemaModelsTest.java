/*
 * Loads hand-written XML documents through the generated EMF resource factories of three schema
 * models: THREDDS catalogs, NcML and WMS capabilities. Each test checks the values the application
 * reads, saves the model back to XML and reloads it to check that those values survive. The
 * packages are registered in the global EPackage registry once, before any test runs. load and
 * save work together: save writes through the resource that load created for the root object. The
 * NcML tests also read data through the model's extension methods and derive a reference time from
 * a units attribute.
 */
package org.lanvivio.capella.datascience.services.schema;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.services.TestFiles;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.util.NetCDFResourceFactoryImpl;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogRefType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DataTypesMember1;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetScanType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterSelectorType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.FilterType1;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Factory;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.V1Package;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.util.V1ResourceFactoryImpl;
import net.opengis.wms.CapabilityType;
import net.opengis.wms.LayerType;
import net.opengis.wms.WMSCapabilitiesType;
import net.opengis.wms.WmsPackage;
import net.opengis.wms.util.WmsResourceFactoryImpl;

/** Real documents through the three schema models: read what the callers read, save, reload. */
class SchemaModelsTest {

	@BeforeAll
	static void registerPackages() { // what the bundle's plugin.xml does in the workbench
		// Keyed by namespace URI, so the XML loader can resolve each document's xmlns to its
		// generated package.
		List.of(V1Package.eINSTANCE, NetCDFPackage.eINSTANCE, WmsPackage.eINSTANCE).forEach(p -> EPackage.Registry.INSTANCE.put(p.getNsURI(), p));
	}

	/**
	 * Each call uses a fresh ResourceSet. The "test.<extension>" URI only selects the factory just
	 * registered and is never read. The text is loaded from its UTF-8 bytes with no options, and
	 * the first root object is returned, which callers cast to their model's DocumentRoot.
	 */
	private static EObject load(Resource.Factory factory, String extension, String text) throws Exception {
		ResourceSet set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put(extension, factory);
		Resource resource = set.createResource(URI.createURI("test." + extension));
		resource.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null);
		return resource.getContents().get(0);
	}

	/**
	 * The root must sit in a resource, as objects returned by load do. The resource is written to
	 * memory and decoded as UTF-8.
	 */
	private static String save(EObject root) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		root.eResource().save(out, null);
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void threddsCatalog() throws Exception {
		// The catalog covers a compound service with a nested service, a datasetRoot, a
		// catalogScan, a dataset with inherited metadata and a child, a catalogRef and a
		// datasetScan with a filter.
		String xml = "<catalog xmlns='" + V1Package.eNS_URI + "' xmlns:xlink='http://www.w3.org/1999/xlink' name='Sample'>"
				+ "<service name='all' serviceType='Compound' base=''><service name='odap' serviceType='OPENDAP' base='/thredds/dodsC/'/></service>"
				+ "<datasetRoot path='data' location='/srv/data'/><catalogScan name='More' path='more' location='/srv/more'/>"
				+ "<dataset name='Ocean' ID='ocean'><metadata inherited='true'><serviceName>all</serviceName><dataType>Grid</dataType></metadata>"
				+ "<dataset name='sst.nc' ID='ocean/sst.nc' urlPath='ocean/sst.nc'/></dataset>"
				+ "<catalogRef xlink:href='sub/catalog.xml' xlink:title='Sub' name=''/>"
				+ "<datasetScan name='Scan' ID='scan' path='scan' location='/srv/scan'><filter><include wildcard='*.nc'/></filter></datasetScan>"
				+ "</catalog>";
		// The fully qualified name is needed because each of the three models has its own
		// DocumentRoot.
		CatalogType catalog = ((edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentRoot) load(new V1ResourceFactoryImpl(), "xml", xml)).getCatalog();
		assertEquals("odap", catalog.getService().get(0).getService().get(0).getName());
		assertEquals("/srv/more", catalog.getCatalogScan().get(0).getLocation());
		assertEquals("data", catalog.getDatasetRoot().get(0).getPath());
		DatasetType ocean = catalog.getDataset().get(0);
		assertEquals("ocean/sst.nc", ocean.getDataset().get(0).getUrlPath());
		// The data type comes back as a value whose text is compared with the Grid literal.
		assertEquals(DataTypesMember1.GRID.getLiteral(), String.valueOf(ocean.getMetadata().get(0).getDataType().get(0)));
		// getDataset holds the dataset, the catalogRef and the datasetScan in document order, at
		// indices 0, 1 and 2.
		assertEquals("sub/catalog.xml", ((CatalogRefType) catalog.getDataset().get(1)).getHref());
		DatasetScanType scan = (DatasetScanType) catalog.getDataset().get(2);
		assertEquals("*.nc", scan.getFilter().getInclude().get(0).getWildcard());

		// as the dataset scan wizard adds a scan, then the catalog goes back to XML and is read again
		DatasetScanType added = V1Factory.eINSTANCE.createDatasetScanType();
		added.setName("Added");
		added.setPath("added");
		added.setLocation("/srv/added");
		FilterType1 filter = V1Factory.eINSTANCE.createFilterType1();
		FilterSelectorType include = V1Factory.eINSTANCE.createFilterSelectorType();
		include.setWildcard("*.nc4");
		filter.getInclude().add(include);
		added.setFilter(filter);
		// Added through the group's feature map with the datasetScan feature, so it is saved as a
		// datasetScan element and, after reloading, appears as the fourth entry of getDataset.
		catalog.getDatasetGroup().add(V1Package.Literals.DOCUMENT_ROOT__DATASET_SCAN, added);
		String saved = save(catalog);
		assertTrue(saved.contains("<datasetScan name=\"Added\""), saved);
		CatalogType reloaded = ((edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentRoot) load(new V1ResourceFactoryImpl(), "xml", saved)).getCatalog();
		assertEquals(4, reloaded.getDataset().size());
		assertEquals("*.nc4", ((DatasetScanType) reloaded.getDataset().get(3)).getFilter().getInclude().get(0).getWildcard());
		// The catalogScan, written outside the dataset group, survives the round trip too.
		assertEquals("more", reloaded.getCatalogScan().get(0).getPath());
	}

	@Test
	void ncmlOfANetcdfFileReadsTheFilesData(@TempDir Path dir) throws Exception {
		NetcdfType netcdf = TestFiles.ncmlOfNewFile(dir);
		VariableType temp = netcdf.getVariableExt("temp").get();
		assertEquals("time lat", temp.getShape());
		assertEquals("float", temp.getType().getName());
		assertArrayEquals(new int[] { 2, 3 }, temp.getShapeValuesExt());
		assertArrayEquals(new float[] { 1, 2, 3, 4, 5, 6 }, (float[]) temp.getDataAsArrayExt().copyTo1DJavaArray());
		// The section "temp(1:1,:)" takes time index 1 and every lat. That is the second row of
		// the 2 x 3 row-major values 1 to 6, so 4, 5, 6.
		assertArrayEquals(new float[] { 4, 5, 6 }, (float[]) temp.getDataAsArrayNDimExt("temp(1:1,:)").copyTo1DJavaArray());
		String saved = save(netcdf);
		NetcdfType reloaded = ((edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot) load(new NetCDFResourceFactoryImpl(), "ncml", saved)).getNetcdf();
		// Dimension lengths are strings in the NcML model; dimension 1 is lat, of length 3.
		assertEquals("3", reloaded.getDimension().get(1).getLength());
		assertEquals(netcdf.getLocation(), reloaded.getLocation());
	}

	@Test
	void timeUnitsWithAZoneGiveTheReferenceDate() throws Exception {
		// A scalar time variable whose units name a time zone after the reference date.
		String ncml = "<netcdf xmlns='" + NetCDFPackage.eNS_URI + "'><variable name='time' shape='' type='double'>"
				+ "<attribute name='units' value='hours since 2020-01-01 06:00:00 UTC'/></variable></netcdf>";
		NetcdfType netcdf = ((edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot) load(new NetCDFResourceFactoryImpl(), "ncml", ncml)).getNetcdf();
		Pair<Duration, Date> reference = NcmlUtils.instance.getReferenceTime(netcdf.getVariableExt("time").get());
		// The key is the unit step: "hours since" gives one hour.
		assertEquals(Duration.ofHours(1), reference.getKey());
		// The value is the reference date in UTC, taken from the units text.
		assertEquals(Instant.parse("2020-01-01T06:00:00Z"), reference.getValue().toInstant());
	}

	@Test
	void wmsCapabilities() throws Exception {
		// A WMS 1.3.0 document with a nameless root layer that holds one named, queryable child
		// layer carrying CRS, both bounding boxes and a style with a legend.
		String xml = "<WMS_Capabilities xmlns='http://www.opengis.net/wms' xmlns:xlink='http://www.w3.org/1999/xlink' version='1.3.0'>"
				+ "<Service><Name>WMS</Name><Title>Sample WMS</Title><OnlineResource xlink:href='http://127.0.0.1/wms'/></Service>"
				+ "<Capability><Request><GetCapabilities><Format>text/xml</Format><DCPType><HTTP><Get><OnlineResource xlink:href='http://127.0.0.1/wms?'/></Get></HTTP></DCPType></GetCapabilities>"
				+ "<GetMap><Format>image/png</Format><DCPType><HTTP><Get><OnlineResource xlink:href='http://127.0.0.1/wms?'/></Get></HTTP></DCPType></GetMap></Request>"
				+ "<Exception><Format>XML</Format></Exception>"
				+ "<Layer><Title>Root</Title><CRS>CRS:84</CRS><Layer queryable='1' fixedWidth='256'><Name>sst</Name><Title>Sea temperature</Title><CRS>EPSG:4326</CRS>"
				+ "<EX_GeographicBoundingBox><westBoundLongitude>-10</westBoundLongitude><eastBoundLongitude>10</eastBoundLongitude>"
				+ "<southBoundLatitude>40</southBoundLatitude><northBoundLatitude>50</northBoundLatitude></EX_GeographicBoundingBox>"
				+ "<BoundingBox CRS='EPSG:4326' minx='40' miny='-10' maxx='50' maxy='10'/>"
				+ "<Style><Name>boxfill/rainbow</Name><Title>Rainbow</Title><LegendURL width='20' height='100'><Format>image/png</Format>"
				+ "<OnlineResource xlink:href='http://127.0.0.1/wms?REQUEST=GetLegendGraphic'/></LegendURL></Style></Layer></Layer></Capability></WMS_Capabilities>";
		// The "wms" extension only selects the WMS factory in load.
		WMSCapabilitiesType capabilities = ((net.opengis.wms.DocumentRoot) load(new WmsResourceFactoryImpl(), "wms", xml)).getWMSCapabilities();
		CapabilityType capability = capabilities.getCapability();
		assertEquals("http://127.0.0.1/wms?", capability.getRequest().getGetMap().getDCPType().get(0).getHTTP().getGet().getOnlineResource().getHref());
		// getCapability().getLayer() is the root layer; its first child is sst.
		LayerType sst = capability.getLayer().getLayer().get(0);
		assertEquals("sst", sst.getName());
		assertTrue(sst.isQueryable());
		// fixedWidth is held as a BigInteger.
		assertEquals(BigInteger.valueOf(256), sst.getFixedWidth());
		assertEquals(List.of("EPSG:4326"), sst.getCRS());
		assertEquals(-10, sst.getEXGeographicBoundingBox().getWestBoundLongitude());
		assertEquals(50, sst.getBoundingBox().get(0).getMaxx());
		assertEquals("http://127.0.0.1/wms?REQUEST=GetLegendGraphic", sst.getStyle().get(0).getLegendURL().get(0).getOnlineResource().getHref());
		// The reloaded model is read from the text that save wrote.
		WMSCapabilitiesType reloaded = ((net.opengis.wms.DocumentRoot) load(new WmsResourceFactoryImpl(), "wms", save(capabilities))).getWMSCapabilities();
		assertEquals("Rainbow", reloaded.getCapability().getLayer().getLayer().get(0).getStyle().get(0).getTitle());
		assertEquals("Sample WMS", reloaded.getService().getTitle());
	}
}
