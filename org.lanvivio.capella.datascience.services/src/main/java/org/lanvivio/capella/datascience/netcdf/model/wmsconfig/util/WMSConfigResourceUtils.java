package org.lanvivio.capella.datascience.netcdf.model.wmsconfig.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.polarsys.capella.datascience.thredds.util.threddsResourceFactoryImpl;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfigBook;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigPackage;
import org.osgi.framework.FrameworkUtil;

/**
 * Reads and writes .wmsconfig files (XMI): a WMS map configuration, or a book of them. The user's own
 * saved configurations are files of a folder of the services bundle's state location. The capabilities
 * of its layers are saved with the configuration, wherever they were read from, and read and written
 * as in .thredds files, with their schemas' extended metadata.
 */
public final class WMSConfigResourceUtils {
	private static final Map<Object, Object> SAVE = Map.of(XMLResource.OPTION_PROCESS_DANGLING_HREF,
			XMLResource.OPTION_PROCESS_DANGLING_HREF_DISCARD, XMLResource.OPTION_ENCODING, "UTF-8");

	private WMSConfigResourceUtils() {
	}

	/** The configuration of the file; of a book, its active (else first) one; null when it holds none. */
	public static ImageVisualizationConfig loadConfigFromFile(File file) throws IOException {
		EObject root = load(file);
		if (root instanceof ImageVisualizationConfigBook book) {
			return book.getActiveConfiguration() != null ? book.getActiveConfiguration()
					: book.getConfigurations().isEmpty() ? null : book.getConfigurations().get(0);
		}
		return root instanceof ImageVisualizationConfig config ? config : null;
	}

	/** The book of the file, null when the file holds a single configuration. */
	public static ImageVisualizationConfigBook loadConfigBook(File file) throws IOException {
		return load(file) instanceof ImageVisualizationConfigBook book ? book : null;
	}

	/** Writes a copy of the configuration, which stays where it is. */
	public static void saveConfigToFile(ImageVisualizationConfig config, File file) throws IOException {
		save(config, file);
	}

	public static void saveConfigBook(ImageVisualizationConfigBook book, File file) throws IOException {
		save(book, file);
	}

	/** Saves a copy of the configuration under that name among the user's configurations. */
	public static File saveUserConfig(ImageVisualizationConfig config, String name) throws IOException {
		ImageVisualizationConfig copy = copyConfig(config, name);
		File file = new File(userConfigFolder(), name.replaceAll("[^A-Za-z0-9._-]", "_") + ".wmsconfig");
		save(copy, file);
		return file;
	}

	/** The user's saved configurations, by file name, as one book; files that do not load are left out. */
	public static ImageVisualizationConfigBook loadAllUserConfigs() {
		ImageVisualizationConfigBook book = WmsconfigFactory.eINSTANCE.createImageVisualizationConfigBook();
		book.setName("User WMS Configurations");
		File[] files = userConfigFolder().listFiles((dir, name) -> name.endsWith(".wmsconfig"));
		Arrays.sort(files);
		for (File file : files) {
			try {
				ImageVisualizationConfig config = loadConfigFromFile(file);
				if (config != null) {
					book.getConfigurations().add(config);
				}
			} catch (IOException | RuntimeException e) {
				// not a configuration
			}
		}
		return book;
	}

	public static ImageVisualizationConfig copyConfig(ImageVisualizationConfig config, String newName) {
		ImageVisualizationConfig copy = EcoreUtil.copy(config);
		copy.setName(newName);
		return copy;
	}

	private static File userConfigFolder() {
		File folder = Platform.isRunning()
				? Platform.getStateLocation(FrameworkUtil.getBundle(WMSConfigResourceUtils.class)).append("wmsconfigs").toFile()
				: new File(System.getProperty("user.home"), ".wmsconfigs");
		folder.mkdirs();
		return folder;
	}

	private static EObject load(File file) throws IOException {
		WmsconfigPackage.eINSTANCE.getNsURI();
		Resource resource = new threddsResourceFactoryImpl().createResource(URI.createFileURI(file.getAbsolutePath()));
		new ResourceSetImpl().getResources().add(resource);
		try {
			resource.load(null);
		} catch (IOException e) { // a file saved before as plain XMI
			resource = new XMIResourceImpl(URI.createFileURI(file.getAbsolutePath()));
			new ResourceSetImpl().getResources().add(resource);
			resource.load(null);
		}
		return resource.getContents().isEmpty() ? null : resource.getContents().get(0);
	}

	/** Writes a copy of the root, with a copy of the capabilities it refers to (also those of another file). */
	private static void save(EObject root, File file) throws IOException {
		List<EObject> roots = new ArrayList<>(List.of(root));
		for (EObject target : EcoreUtil.ExternalCrossReferencer.find(root).keySet()) {
			EObject top = EcoreUtil.getRootContainer(target);
			if (!roots.contains(top)) {
				roots.add(top);
			}
		}
		EcoreUtil.Copier copier = new EcoreUtil.Copier();
		Collection<EObject> copies = copier.copyAll(roots);
		copier.copyReferences();
		Resource resource = new threddsResourceFactoryImpl().createResource(URI.createFileURI(file.getAbsolutePath()));
		new ResourceSetImpl().getResources().add(resource);
		for (EObject copy : copies) {
			resource.getContents().add(inDocumentRoot(copy));
		}
		resource.save(SAVE);
	}

	/** The copy in its schema's document root, if it has one: so it is written as the schema's element (WMS_Capabilities), which is read back. */
	private static EObject inDocumentRoot(EObject copy) {
		EClass documentRoot = ExtendedMetaData.INSTANCE.getDocumentRoot(copy.eClass().getEPackage());
		for (EReference element : documentRoot == null ? List.<EReference> of() : documentRoot.getEAllContainments()) {
			if (element.getEType() == copy.eClass()) {
				EObject root = EcoreUtil.create(documentRoot);
				root.eSet(element, copy);
				return root;
			}
		}
		return copy;
	}
}
