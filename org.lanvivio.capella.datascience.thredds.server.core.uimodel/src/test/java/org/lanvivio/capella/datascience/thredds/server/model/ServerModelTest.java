/*
 * Unit tests on the model: the registry singleton's listener events, and how it matches discovered
 * Docker containers to registered servers. They also cover the URLs built from host and port,
 * de-duplication of published resources, subspaces read from published catalogs, and the XML round
 * trip of a harvesting configuration. The registry is shared by every test, so the registry tests
 * remove the servers they add.
 */
package org.lanvivio.capella.datascience.thredds.server.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server registry, a server's service URLs, its datasetScan subspaces and harvesting configurations. */
class ServerModelTest {

	@Test
	void registryKeepsServersAndNotifiesListeners() {
		ThreddsServerRegistry registry = ThreddsServerRegistry.getInstance();
		List<String> events = new ArrayList<>();
		ThreddsServerRegistry.IThreddsServerListener listener = new ThreddsServerRegistry.IThreddsServerListener() {
			public void serverAdded(ThreddsServer s) { events.add("added " + s.getName()); }
			public void serverRemoved(ThreddsServer s) { events.add("removed " + s.getName()); }
			public void serverChanged(ThreddsServer s) { events.add("changed " + s.getName()); }
		};
		// The listener stays registered until after the removal, so the removal event is recorded
		// too. It is then removed because other tests reuse the same singleton.
		registry.addListener(listener);
		ThreddsServer server = new ThreddsServer("mine", ServerType.DOCKER);
		server.setDockerContainerName("mine");
		registry.addServer(server);
		ThreddsServer discovered = new ThreddsServer("THREDDS (mine)", ServerType.DOCKER);
		discovered.setDockerContainerName("mine");
		discovered.setDockerContainerId("c0ffee");
		discovered.setServerStatus(ServerStatus.RUNNING);
		// The discovered server has the same container name as the registered one, and the sync
		// updates the registered server in place. It keeps its id, takes the container id, and its
		// name becomes "THREDDS (mine)", as the changed and removed events show. No added event
		// appears for the discovered one.
		registry.syncDiscoveredDockerServers(List.of(discovered));
		assertEquals("c0ffee", registry.findServerById(server.getId()).getDockerContainerId());
		registry.removeServer(server);
		registry.removeListener(listener);
		assertEquals(List.of("added mine", "changed THREDDS (mine)", "removed THREDDS (mine)"), events);
		assertTrue(!registry.getServers().contains(server));
	}

	@Test
	void aDiscoveredContainerUpdatesTheServerOfItsNameBeforeAServerWithoutContainer() {
		ThreddsServerRegistry registry = ThreddsServerRegistry.getInstance();
		ThreddsServer earlier = new ThreddsServer("earlier", ServerType.DOCKER);
		ThreddsServer server = new ThreddsServer("mine", ServerType.DOCKER);
		server.setDockerContainerName("mine");
		registry.addServer(earlier);
		registry.addServer(server);
		ThreddsServer discovered = new ThreddsServer("THREDDS (mine)", ServerType.DOCKER);
		discovered.setDockerContainerName("mine");
		discovered.setDockerContainerId("c0ffee");
		discovered.setServerStatus(ServerStatus.RUNNING);
		registry.syncDiscoveredDockerServers(List.of(discovered));
		registry.removeServer(earlier);
		registry.removeServer(server);
		// The server whose container name matches gets the container id. The earlier server,
		// registered first but with no container name, keeps its name.
		assertEquals("c0ffee", server.getDockerContainerId());
		assertEquals("earlier", earlier.getName());
	}

	@Test
	void serviceUrls() {
		ThreddsServer server = new ThreddsServer("s", ServerType.REMOTE_SFTP);
		server.setHost("127.0.0.1");
		server.setHttpPort(18080);
		assertEquals("http://127.0.0.1:18080/thredds/catalog/catalog.xml", server.getCatalogXmlUrl());
		assertEquals("http://127.0.0.1:18080/thredds/catalog/catalog.html", server.getCatalogUrl());
		assertEquals("http://127.0.0.1:18080/thredds/wms?service=WMS&version=1.3.0&request=GetCapabilities", server.getWmsCapabilitiesUrl());
	}

	@Test
	void publishingTheSameResourceAgainUpdatesIt() {
		ThreddsServer server = new ThreddsServer("s", ServerType.REMOTE_SFTP);
		server.addPublishedResource(new ThreddsPublishedResource("/p/a.nc", "/data/a.nc"));
		ThreddsPublishedResource again = new ThreddsPublishedResource("/p/a.nc", "/data/a.nc");
		again.setFileSize(42);
		// The second entry equals the first (same source and remote path), so the list keeps one
		// element, and the element left has the new size 42.
		server.addPublishedResource(again);
		assertEquals(1, server.getPublishedResources().size());
		assertEquals(42, server.getPublishedResources().get(0).getFileSize());
	}

	@Test
	void datasetScanSubspacesOfPublishedCatalogs(@TempDir Path dir) throws Exception {
		ThreddsServer server = new ThreddsServer("s", ServerType.REMOTE_SFTP);
		server.setRemoteContentPath("/srv/thredds");
		Path catalog = Files.writeString(dir.resolve("catalog.xml"), "<catalog><datasetScan name=\"Model runs\" ID=\"runs\""
				+ " path=\"model/runs\" location=\"content/thredds/public/model_runs\"/></catalog>");
		server.addPublishedResource(new ThreddsPublishedResource(catalog.toString(), "/srv/thredds/catalog.xml",
				ThreddsPublishedResource.ResourceKind.THREDDS_CATALOG));
		List<String> names = new ArrayList<>();
		DatasetScanSubspace.extractSubspaces(server).forEach(s -> names.add(s.getName() + " " + s.getRemoteDestinationPath()));
		// The catalog's datasetScan comes third, named "Model Runs". Its location
		// "content/thredds/public/model_runs" is placed under the server's content path as
		// /srv/thredds/public/model_runs, while the other three keep /usr/local/tomcat paths.
		assertEquals(List.of("Testdata /usr/local/tomcat/content/thredds/public/testdata",
				"Reanalysis /usr/local/tomcat/content/thredds/public/reanalysis", "Model Runs /srv/thredds/public/model_runs",
				"Data /usr/local/tomcat/content/thredds/public/data"), names);
		// With a null subspace, "/x" resolves under the public folder of the content path.
		assertEquals("/srv/thredds/public/x", DatasetScanSubspace.resolveRemoteDestination(server, null, "/x"));
	}

	@Test
	void harvestingConfigurationStoredAndRead() throws Exception {
		HarvestingConfiguration config = new HarvestingConfiguration();
		config.setName("ocean");
		config.setTargetUrl("http://127.0.0.1/thredds/catalog.xml");
		config.setEnableWms(false);
		config.setContinuous(true);
		config.setIntervalSeconds(5);
		config.setExecutionMode(HarvestingConfiguration.ExecutionMode.DISTANT_DOCKER);
		config.getPublishMappings().add(new HarvestingPublishMapping("/tmp/ocean_harvested.thredds", "Testdata", "ocean.thredds", true));
		// The configuration is written with toXml and parsed back with fromXml, and the publish
		// mappings are compared with equals.
		HarvestingConfiguration read = HarvestingConfiguration.fromXml(config.toXml());
		assertEquals("ocean", read.getName());
		assertEquals("http://127.0.0.1/thredds/catalog.xml", read.getTargetUrl());
		assertEquals("odap,ncml", read.getResolutionsString());
		assertTrue(read.isContinuous());
		assertEquals(3600, read.getIntervalSeconds());
		assertEquals(HarvestingConfiguration.ExecutionMode.DISTANT_DOCKER, read.getExecutionMode());
		assertEquals(config.getPublishMappings(), read.getPublishMappings());
	}
}
