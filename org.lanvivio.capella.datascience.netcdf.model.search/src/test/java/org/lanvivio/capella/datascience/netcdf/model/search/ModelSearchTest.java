/*
 * Writes three .thredds models into a temporary folder, one of them under a hidden subfolder, plus
 * a text file, then runs THREDDS search engine queries over directory scopes and compares the
 * values found. Each model is a server registry whose one catalog holds one dataset carrying one
 * NcML variable, so the dataset names, the catalog URL and the variable names are the texts a
 * query can match. Queries come from ModelSearchQueryBuilderHelper and are run directly by run;
 * the last test hands a regex query and its first match to a replace.
 */
package org.lanvivio.capella.datascience.netcdf.model.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.results.ModelSearchResultOccurence;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.emf.search.ecore.regex.ModelSearchQueryTextualExpressionEnum;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsPersistenceUtils;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lanvivio.capella.datascience.netcdf.model.search.engine.ModelSearchQuery;
import org.lanvivio.capella.datascience.netcdf.model.search.helper.builder.ModelSearchQueryBuilderHelper;
import org.lanvivio.capella.datascience.netcdf.model.search.replace.TextualReplaceTransformation;
import org.lanvivio.capella.datascience.netcdf.model.search.util.ModelSearchDirectoryScopeFactory;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

/** The THREDDS search engine on .thredds files of a folder: the kinds of text, participants, scope, replace. */
class ModelSearchTest {

	/**
	 * Static, so the single folder written in writeModels is shared by every test in the class.
	 */
	@TempDir
	static Path folder;

	@BeforeAll
	static void writeModels() throws Exception { // the packages and the .thredds parser, as the workbench registers them
		// The NcML package and the .thredds resource factories are registered before any save, so
		// the models can be written and later loaded outside the workbench.
		EPackage.Registry.INSTANCE.put(NetCDFPackage.eNS_URI, NetCDFPackage.eINSTANCE);
		ThreddsPersistenceUtils.registerPackagesAndFactories(Resource.Factory.Registry.INSTANCE);
		// Creating ocean/.hidden also creates ocean, so every file written below has an existing
		// parent.
		Files.createDirectories(folder.resolve("ocean/.hidden"));
		ThreddsUtils.saveThredds(registry("SST analysis", "sea_surface_temperature"), folder.resolve("ocean/servers.thredds").toFile());
		ThreddsUtils.saveThredds(registry("SST hidden", "sst"), folder.resolve("ocean/.hidden/old.thredds").toFile());
		ThreddsUtils.saveThredds(registry("Wind forecast", "wind_speed"), folder.resolve("wind.thredds").toFile());
		// Its content matches the first dataset's name, so a hit from it would show that
		// non-.thredds files were searched.
		Files.writeString(folder.resolve("ocean/SST notes.txt"), "SST analysis");
	}

	/** A server with a catalog holding one dataset and the NcML of that dataset with one variable. */
	private static TDSServersRegistry registry(String dataset, String variable) {
		TDSDataset tdsDataset = threddsFactory.eINSTANCE.createTDSDataset();
		tdsDataset.setName(dataset);
		TDSNcmlCapabilities capabilities = ServicesFactory.eINSTANCE.createTDSNcmlCapabilities();
		// The NcML root is created reflectively from the classifier named NetcdfType and the
		// variable from its EClass, and the variable name is set through the feature literal with
		// eSet.
		NetcdfType ncml = (NetcdfType) EcoreUtil.create((EClass) NetCDFPackage.eINSTANCE.getEClassifier("NetcdfType"));
		VariableType ncmlVariable = (VariableType) EcoreUtil.create(NetCDFPackage.eINSTANCE.getVariableType());
		ncmlVariable.eSet(NetCDFPackage.Literals.VARIABLE_TYPE__NAME, variable);
		ncml.getVariable().add(ncmlVariable);
		capabilities.setNcmlCapabilities(ncml);
		tdsDataset.getChildren().add(capabilities);
		TDSCatalog catalog = threddsFactory.eINSTANCE.createTDSCatalog();
		catalog.setName("main");
		// Every registry gets this same URL, which is why the catalog\.xml$ query finds exactly
		// one hit per visible model, two in all.
		catalog.setCatlogXmlUrl("http://127.0.0.1:8080/thredds/catalog.xml");
		catalog.getElements().add(tdsDataset);
		TDSServer server = threddsFactory.eINSTANCE.createTDSServer();
		server.getCatalogs().add(catalog);
		TDSServersRegistry registry = threddsFactory.eINSTANCE.createTDSServersRegistry();
		registry.getServers().add(server);
		return registry;
	}

	/**
	 * The scope is rooted at one folder and tagged with the THREDDS engine ID, so the engine's
	 * file visitor decides which files under it take part.
	 */
	private static IModelSearchScope<Object, Resource> scope(File root) {
		return ModelSearchDirectoryScopeFactory.getInstance().createModelSearchScope(List.of(root), ModelSearchQuery.THREDDS_QUERY_ENGINE_ID);
	}

	private static List<String> run(IModelSearchQuery query) {
		query.run(new NullProgressMonitor());
		// Occurrences are mapped to their matched values in the order the result lists them, which
		// the list assertions depend on.
		return query.getModelSearchResult().getOccurences().stream().map(ModelSearchResultOccurence::value).toList();
	}

	@Test
	void textKindsMatchTheNamesAndUrlsOfTheFolderModels() {
		ModelSearchQueryBuilderHelper builder = ModelSearchQueryBuilderHelper.getInstance();
		IModelSearchScope<Object, Resource> all = scope(folder.toFile());
		// the hidden folder and the text file are no part of the scope
		assertEquals(List.of("SST analysis"), run(builder.buildGlobalTextualthreddsModelSearchQuery("sst", all)));
		// With wildcard text, * spans any characters and case is ignored, so w*CAST matches Wind
		// forecast and no other visible text.
		assertEquals(List.of("Wind forecast"), run(builder.buildGlobalTextualthreddsModelSearchQuery("w*CAST", all)));
		// Case-sensitive sst finds nothing: the only lowercase sst is the variable of the hidden
		// model, and the visible texts spell it SST or sea_surface_temperature.
		assertEquals(List.of(), run(builder.buildGlobalCaseSensitivethreddsModelSearchQuery("sst", all)));
		assertEquals(List.of("SST analysis"), run(builder.buildGlobalCaseSensitivethreddsModelSearchQuery("SST", all)));
		// The anchors make the whole name match, so variable names with underscores and the URLs
		// drop out, leaving the two visible dataset names.
		assertEquals(List.of("SST analysis", "Wind forecast"), run(builder.buildGlobalRegexthreddsModelSearchQuery("^(SST|Wind) [a-z]+$", all)));
		assertEquals(2, run(builder.buildGlobalRegexthreddsModelSearchQuery("catalog\\.xml$", all)).size());
		// (SST is not a valid regular expression; the query yields an empty result instead of
		// failing.
		assertEquals(List.of(), run(builder.buildGlobalRegexthreddsModelSearchQuery("(SST", all)));
	}

	@Test
	void participantsChooseTheMetaclassesSearched() {
		// Only VariableType elements take part, and the scope is the ocean folder alone, so the
		// wind model is out and SST analysis, a dataset name, is not returned though it contains
		// s.
		IModelSearchQuery variables = ModelSearchQueryBuilderHelper.getInstance().buildTextualModelSearchQuery("s", List.of(NetCDFPackage.eINSTANCE.getVariableType()),
				ModelSearchQueryTextualExpressionEnum.NORMAL_TEXT, scope(folder.resolve("ocean").toFile()), threddsPackage.eNS_URI);
		assertEquals(List.of("sea_surface_temperature"), run(variables));
	}

	@Test
	void replaceRewritesTheMatchedText() {
		// Group 1 captures cast, so the replacement now$1 turns forecast into nowcast, giving Wind
		// nowcast.
		IModelSearchQuery query = ModelSearchQueryBuilderHelper.getInstance().buildGlobalRegexthreddsModelSearchQuery("fore(cast)", scope(folder.toFile()));
		run(query);
		// get(0) relies on the query having found at least one occurrence, here the wind dataset.
		EObject dataset = query.getModelSearchResult().getOccurences().get(0).element();
		TextualReplaceTransformation replace = new TextualReplaceTransformation(dataset, query, "now$1");
		assertEquals(true, replace.perform().isOK());
		assertEquals("Wind nowcast", replace.getResult());
	}
}
