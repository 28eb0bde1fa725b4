package org.lanvivio.capella.datascience.thredds.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.eclipse.polarsys.capella.datascience.thredds.provider.threddsItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsPersistenceUtils;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvivio.stubs.servers.SampleData;
import org.lanvivio.stubs.servers.StandInServers;

/** The harvest solvers, as the harvester runs them, on a catalog of the THREDDS stand-in. */
class ThreddsCommandUtilsTest {

	@Test
	void theMetarSolverSpecialisesAMetarDataset(@TempDir Path content) throws Exception {
		SampleData.main(new String[] { content.toString() });
		// The copy carries sst.nc's content, so the NcML of metar_obs.nc must hold sst, as the
		// last assertion checks.
		Files.copy(content.resolve("sst.nc"), content.resolve("metar_obs.nc"));
		int port;
		// A free port is found by binding port 0 and releasing it before the servers start.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		StandInServers.main(new String[] { "--port", String.valueOf(port), "--content", content.toString() });

		// Thredds item providers, with reflective providers for any other objects the domain
		// meets.
		ComposedAdapterFactory factory = new ComposedAdapterFactory();
		factory.addAdapterFactory(new threddsItemProviderAdapterFactory());
		factory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		// The empty map marks no resource as read-only.
		AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(factory, new BasicCommandStack(), new HashMap<>());
		ThreddsPersistenceUtils.registerPackagesAndFactories(domain.getResourceSet().getResourceFactoryRegistry());
		TDSServersRegistry registry = threddsFactory.eINSTANCE.createTDSServersRegistry();
		TDSServer server = threddsFactory.eINSTANCE.createTDSServer();
		TDSCatalog catalog = ThreddsUtils.createTDSCatalog("http://127.0.0.1:" + port + "/thredds/catalog.xml");
		server.getCatalogs().add(catalog);
		registry.getServers().add(server);
		// Puts the registry, and with it the catalog, in the domain's resource set, where the
		// domain's commands act on it.
		domain.getResourceSet().createResource(URI.createURI("harvest.thredds")).getContents().add(registry);
		TDSDataset metar = null;
		// Walks the catalog tree at every depth; if no dataset matches, metar stays null and the
		// command step fails.
		for (Iterator<EObject> it = catalog.eAllContents(); it.hasNext();) {
			if (it.next() instanceof TDSDataset d && "metar_obs.nc".equals(d.getName())) {
				metar = d;
			}
		}

		// resolveCommand's commands are wrapped in one compound command and run through the stack,
		// as an editor would run them.
		domain.getCommandStack().execute(new CompoundCommand(ThreddsCommandUtils.resolveCommand(domain, metar, List.of("metar"))));

		// The solver's result is added among the dataset's children.
		TDSNcmlCapabilities capabilities = (TDSNcmlCapabilities) metar.getChildren().stream()
				.filter(c -> c instanceof TDSNcmlCapabilities).findFirst().get();
		assertEquals("metar", capabilities.getName());
		assertTrue(capabilities.getNcmlCapabilities().getVariableExt("sst").isPresent());
	}
}
