/*
 * For each selected element it derives a catalog URL: from the HTTPServer URL for datasets whose
 * name ends in "/", or from the catalog reference itself. Each URL is stored under a name with
 * slashes replaced. If at least one URL was found, the user picks a project or folder and names
 * the sub-catalog. A new in-memory registry then gets one server holding one catalog per URL and
 * is saved there as a ".thredds" resource.
 */
package org.lanvivio.capella.datascience.services.handlers;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.provider.threddsItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog;

/**
 * Writes the catalogs behind the selected folder-like datasets and catalog references into a new
 * ".thredds" file in a project or folder the user chooses.
 */
public class ExtractSubCatalogHandler extends AbstractHandler {

    /**
     * Used only to report a failed save of the new resource.
     */
    Logger logger = Logger.getLogger(ExtractSubCatalogHandler.class);

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

	Map params = event.getParameters();

	List<TDSElement> elements = (List) params.get("elements");

	Map<String, String> urls = Maps.newHashMap();

	// Elements that are neither folder-like datasets nor catalog references leave url null and are
	// skipped.
	for (TDSElement elem : elements) {
	    String url = null;
	    // We are a dataset with catalog sub-elements.
	    if (elem instanceof TDSDataset) {
		TDSDataset ds = (TDSDataset) elem;
		if (ds.getName().endsWith("/")) {
		    String httpServerUrl = ds.getServiceUrls().get("HTTPServer");
		    // Everything before the last "fileServer" is kept. For "S/thredds/fileServer/a.nc" and
		    // dataset "D/" this gives "S/thredds/catalog/Datasets/D/catalog.xml". A URL without
		    // "fileServer" makes substring throw StringIndexOutOfBoundsException, and a missing
		    // HTTPServer entry throws NullPointerException.
		    String baseName = httpServerUrl.substring(0, httpServerUrl.lastIndexOf("fileServer"));
		    url = baseName + "catalog/Datasets/" + ds.getName() + "catalog.xml";
		} else {
		    // The dataset element alone cannot be used to generate an
		    // ".xml" (well, not directly, need opendap
		    // parsing).
		}
	    } else if (elem instanceof TDSCatalogRef) {
		TDSCatalogRef cRef = (TDSCatalogRef) elem;
		url = cRef.getUrl();
	    }
	    // Slashes become underscores, so "D/" is stored as "D_". Two names that map to the same
	    // key keep only the later URL.
	    if (url != null)
		urls.put(elem.getName().replace("/", "_"), url);
	}

	// Only ask for a destination project when there is something to extract
	if (!urls.isEmpty()) {
	    // The dialog gets the active shell, so it is modal to the window the command came from.
	    IContainer project = selectIProjectFromDialog(Display.getDefault().getActiveShell());
	    if (project != null) {
		createNewThreddsResource(urls, project);
	    }
	}

	return null;
    }

    /**
     * Create a Resource Selection Dialog box, with prefilled text, based on
     * ECLIPSE "org.eclipse.ui.dialogs.FilteredResourcesSelectionDialog"
     *
     * @param shell
     * @return null No Project selected or Project Selection Canceled else
     *         the selected IProject or IFolder
     */
    public static IContainer selectIProjectFromDialog(Shell shell) {
	IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
	// The dialog searches the whole workspace in single-selection mode, listing only folders and
	// projects.
	FilteredResourcesSelectionDialog ddlg = new FilteredResourcesSelectionDialog(shell, false, workspaceRoot,
		IResource.FOLDER | IResource.PROJECT);
	// The wildcard "?" matches any one character, so resources are listed without the user typing.
	ddlg.setInitialPattern("?");
	int status = ddlg.open();
	// getResult remains readable after close, so the selection is read afterwards.
	ddlg.close();
	if (status == Window.OK) {
	    Object[] res = ddlg.getResult();
	    // Single selection yields at most one result; anything else, including a cancel, returns
	    // null.
	    if (res.length == 1)
		return (IContainer) res[0];
	}
	return null;
    }

    private IFile createNewThreddsResource(Map<String, String> urls, IContainer destinationProject) {

	// The editing domain supplies the ResourceSet used below; the adapter factories provide item
	// providers for resources, thredds objects and any other EMF object.
	ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(
		ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
	adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
	adapterFactory.addAdapterFactory(new threddsItemProviderAdapterFactory());
	adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
	AdapterFactoryEditingDomain editingDomain = new AdapterFactoryEditingDomain(adapterFactory,
		new BasicCommandStack(), new HashMap<Resource, Boolean>());

	TDSServersRegistry registry = threddsFactory.eINSTANCE.createTDSServersRegistry();

	// Create a server whose parent will be set implicitly.
	TDSServer services = threddsFactory.eINSTANCE.createTDSServer();
	registry.getServers().add(services);

	for (Map.Entry<String, String> url : urls.entrySet()) {
	    // One catalog is created per URL, in the HashMap's iteration order.
	    services.getCatalogs().add(ThreddsUtils.createTDSCatalog(url.getValue()));
	}

	// The proposed name is the first key in HashMap order, not necessarily the first selected
	// element.
	String subCatalogNAme = getSubcatalogNameFromDialog(new ArrayList<String>(urls.keySet()).get(0));
	String threddsFilename = subCatalogNAme + ".thredds";
	// For example, folder "F" of project "P" with the name "sub_" gives platform:/resource/P/F/sub_.thredds.
	URI deployedThreddsCatalogURI = URI
		.createPlatformResourceURI(destinationProject.getFullPath() + "/" + threddsFilename);
	// createResource picks a resource factory for this URI from the resource set's registries; the
	// registry becomes the resource's root content.
	Resource resource = editingDomain.getResourceSet().createResource(deployedThreddsCatalogURI);
	resource.getContents().add(registry);
	try {
	    // A failed save is only logged; the method still returns the file handle.
	    resource.save(Maps.newHashMap());
	} catch (IOException e) {
	    logger.error(e.getMessage());
	}

	// getFile returns a handle for the path whether or not the file was actually written.
	return destinationProject.getFile(new Path(threddsFilename));
    }

    private String getSubcatalogNameFromDialog(String initialName) {
	InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(), "Subcatalog name",
		"Choose a name", initialName, new IInputValidator() {
		    // The validator accepts any text, so the OK button is never disabled.
		    @Override
		    public String isValid(String value) {
			return null;
		    }
		});
	dialog.setBlockOnOpen(true);
	dialog.open();
	// On cancel a random name is generated, so the extraction still completes under a unique file
	// name instead of stopping.
	if (dialog.getReturnCode() == InputDialog.CANCEL) {
	    return "sub_catalogs_" + UUID.randomUUID();
	}

	return dialog.getValue();
    }

}
