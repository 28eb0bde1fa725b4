/*
 * Creates .thredds model objects by class name, mapping each of the eight names to its Impl
 * constructor. It also converts attribute values to and from text for saving. Enum values are read
 * as literal instances, and a type named StringMap is saved as newline-separated key=value lines.
 * Every other type goes to SchemaModel.Factory.
 */
package org.eclipse.polarsys.capella.datascience.thredds.impl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarkEntry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarks;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSService;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;

/** Creates the objects of the .thredds model; service URL maps are saved as "name=url" lines. */
public class threddsFactoryImpl extends SchemaModel.Factory implements threddsFactory {

	public threddsFactoryImpl() {
		// Map.of throws on a duplicate key, so each class name maps to exactly one constructor.
		super(Map.of("TDSServersRegistry", TDSServersRegistryImpl::new, "TDSServer", TDSServerImpl::new,
				"TDSCatalog", TDSCatalogImpl::new, "TDSCatalogRef", TDSCatalogRefImpl::new, "TDSDataset",
				TDSDatasetImpl::new, "TDSService", TDSServiceImpl::new, "TDSBookmarks", TDSBookmarksImpl::new,
				"TDSBookmarkEntry", TDSBookmarkEntryImpl::new));
	}

	@Override
	public Object createFromString(EDataType eDataType, String value) {
		if (eDataType instanceof EEnum) { // the lineage is read as the TDSDataLineage it is set as
			return createEnumInstance((EEnum) eDataType, value);
		}
		if (!"StringMap".equals(eDataType.getName())) {
			return super.createFromString(eDataType, value);
		}
		// LinkedHashMap keeps the lines in their order, so saving the map again writes them in the
		// same order.
		Map<String, String> map = new LinkedHashMap<>();
		// Example: the text a=u1, newline, b=p=q yields {a: u1, b: p=q}. The limit of 2 keeps
		// later equals signs in the value, and a line without any equals sign is skipped.
		for (String line : value.split("\n")) {
			String[] entry = line.split("=", 2);
			if (entry.length == 2) {
				map.put(entry[0], entry[1]);
			}
		}
		return map;
	}

	@Override
	public String convertToString(EDataType eDataType, Object value) {
		if (!"StringMap".equals(eDataType.getName())) {
			return super.convertToString(eDataType, value);
		}
		// Each entry becomes one key=value line, joined by newlines. An empty map gives an empty
		// string, which reads back as an empty map because its single line has no equals sign.
		return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining("\n"));
	}

	@Override
	public TDSServersRegistry createTDSServersRegistry() {
		// Each create method resolves its class by name through SchemaModel and then casts. The
		// cast relies on that name resolving to the class whose constructor is registered under it
		// in the constructor map.
		return (TDSServersRegistry) SchemaModel.create(this, "TDSServersRegistry");
	}

	@Override
	public TDSServer createTDSServer() {
		return (TDSServer) SchemaModel.create(this, "TDSServer");
	}

	@Override
	public TDSCatalog createTDSCatalog() {
		return (TDSCatalog) SchemaModel.create(this, "TDSCatalog");
	}

	@Override
	public TDSCatalogRef createTDSCatalogRef() {
		return (TDSCatalogRef) SchemaModel.create(this, "TDSCatalogRef");
	}

	@Override
	public TDSDataset createTDSDataset() {
		return (TDSDataset) SchemaModel.create(this, "TDSDataset");
	}

	@Override
	public TDSService createTDSService() {
		return (TDSService) SchemaModel.create(this, "TDSService");
	}

	@Override
	public TDSBookmarks createTDSBookmarks() {
		return (TDSBookmarks) SchemaModel.create(this, "TDSBookmarks");
	}

	@Override
	public TDSBookmarkEntry createTDSBookmarkEntry() {
		return (TDSBookmarkEntry) SchemaModel.create(this, "TDSBookmarkEntry");
	}
}
