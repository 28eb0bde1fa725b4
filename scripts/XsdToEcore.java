// Build step of org.lanvivio.capella.datascience.services: turns public XML schemas into one .ecore file (the EPackages that
// org.eclipse.xsd's XSDEcoreBuilder makes, with the schemas' extended metadata), which the models of
// the bundle load at run time.
// Run as a single-file program:
//   java -cp <class path with org.eclipse.xsd> XsdToEcore.java OUT.ecore [REMOTE_URL=LOCAL.xsd ...] IN.xsd ...
// REMOTE_URL=LOCAL.xsd maps a schemaLocation that names a web address to a copy on this machine.
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.xsd.ecore.XSDEcoreBuilder;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;

public class XsdToEcore {
	public static void main(String[] args) throws Exception {
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
		List<URI> schemas = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			String[] mapping = args[i].split("=", 2);
			if (mapping.length == 2) {
				URIConverter.URI_MAP.put(URI.createURI(mapping[0]), fileUri(mapping[1]));
			} else {
				schemas.add(fileUri(args[i]));
			}
		}
		List<EPackage> packages = new ArrayList<>();
		boolean failed = false;
		for (Object generated : new XSDEcoreBuilder().generate(schemas)) {
			if (generated instanceof EPackage) {
				packages.add((EPackage) generated);
			} else if (generated instanceof List) { // diagnostics
				for (Object diagnostic : (List<?>) generated) {
					System.err.println(diagnostic);
					failed |= diagnostic.toString().contains("error");
				}
			}
		}
		if (failed) {
			System.exit(1);
		}
		Resource ecore = new EcoreResourceFactoryImpl().createResource(fileUri(args[0]));
		new ResourceSetImpl().getResources().add(ecore);
		ecore.getContents().addAll(packages);
		ecore.save(null);
	}

	private static URI fileUri(String path) {
		return URI.createFileURI(new File(path).getAbsolutePath());
	}
}
