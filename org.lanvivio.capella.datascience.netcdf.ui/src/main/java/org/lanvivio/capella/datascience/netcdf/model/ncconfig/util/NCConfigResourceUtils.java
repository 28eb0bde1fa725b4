/*
 * Moves ncconfig models to and from XMI files. Both save methods go through one private save that
 * puts the root object into a fresh resource. Loading reads the first root and wraps a lone
 * configuration in a new book where it is marked active.
 */
package org.lanvivio.capella.datascience.netcdf.model.ncconfig.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NCVisualizationConfigBook;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NcconfigFactory;
import org.lanvivio.capella.datascience.netcdf.model.ncconfig.NcconfigPackage;

/** Reads and writes .ncconfig files (XMI): a book of plot configurations, or a single one. */
public final class NCConfigResourceUtils {

	private NCConfigResourceUtils() {
	}

	public static void saveConfigBook(NCVisualizationConfigBook book, File file) throws IOException {
		save(book, file);
	}

	public static void saveConfigToFile(NCVisualizationConfig config, File file) throws IOException {
		save(config, file);
	}

	/** The book of the file; a file holding a single configuration gives a book of it, active. */
	public static NCVisualizationConfigBook loadConfigBook(File file) throws IOException {
		// Reading eINSTANCE sets up the ncconfig package before the XMI that refers to it is
		// parsed.
		NcconfigPackage.eINSTANCE.getNsURI();
		Resource resource = new XMIResourceImpl(URI.createFileURI(file.getAbsolutePath()));
		new ResourceSetImpl().getResources().add(resource);
		resource.load(Collections.emptyMap());
		// An empty file gives a null root, and the method then returns null because the cast below
		// lets null through; a root of any other type throws ClassCastException.
		EObject root = resource.getContents().isEmpty() ? null : resource.getContents().get(0);
		if (root instanceof NCVisualizationConfig config) {
			NCVisualizationConfigBook book = NcconfigFactory.eINSTANCE.createNCVisualizationConfigBook();
			book.setName(config.getName());
			book.getConfigurations().add(config);
			book.setActiveConfiguration(config);
			return book;
		}
		return (NCVisualizationConfigBook) root;
	}

	private static void save(EObject root, File file) throws IOException {
		Resource resource = new XMIResourceImpl(URI.createFileURI(file.getAbsolutePath()));
		new ResourceSetImpl().getResources().add(resource);
		// Adding the root to this new resource takes it out of any resource or container it was in
		// before, since EMF keeps an object in one place at a time.
		resource.getContents().add(root);
		resource.save(Collections.emptyMap());
	}
}
