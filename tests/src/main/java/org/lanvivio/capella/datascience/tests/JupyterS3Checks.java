/*
 * Drives the JupyterLab view's embedded page, the S3 drop example view and the grid file
 * extensions preference page, and records each outcome through UiChecks.check. run fixes the
 * order: every check that calls the page's scripts comes before serverUrl, because serverUrl
 * navigates the view's browser away from that page. netcdfSelection saves and opens
 * servers.thredds, and drops later drags items from the editor it opens. Page scripts are started
 * asynchronously with press and their effects are polled with waitFor on element texts. Dialogs
 * are answered by opens, which watches the display's shells on a timer started before the action
 * that opens them.
 */
package org.lanvivio.capella.datascience.tests;

import static org.lanvivio.capella.datascience.tests.UiChecks.find;
import static org.lanvivio.capella.datascience.tests.ThreddsChecks.waitFor;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.aws.deploy.controller.s3.AWSS3BucketsManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.presentation.threddsEditor;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.lanvivio.capella.datascience.services.jupyter.views.JupyterLabView;
import org.lanvivio.capella.datascience.thredds.server.lifecycle.ThreddsDockerLifecycleManager;
import org.lanvivio.capella.datascience.thredds.server.model.ServerStatus;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServerRegistry;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditor;
import org.lanvivio.capella.datascience.thredds.server.ui.editors.ThreddsServerEditorInput;
import org.lanvivio.capella.examples.s3drop.S3DropExampleView;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.util.V1ResourceFactoryImpl;

/**
 * The JupyterLab view (org.lanvivio.capella.datascience.services.jupyter) with its built-in page, the S3 drop handler through the example
 * S3 view, and the grid file extensions preference page (org.lanvivio.capella.datascience.netcdf.ui.s3), against the stand-ins of
 * check.sh (the THREDDS stand-in, S3 with its bucket "datasets", the Docker server of ServerChecks).
 */
class JupyterS3Checks {
	private final UiChecks checks;
	private final IWorkbenchPage page;
	private final String thredds = System.getProperty("standin.url", "http://127.0.0.1:8080") + "/thredds/";
	/**
	 * Display.getCurrent is null off the UI thread, so the object must be built on the display
	 * thread; timerExec and Clipboard in opens and clipboard need it.
	 */
	private final Display display = Display.getCurrent();
	/**
	 * Label of the datasetScan item that drops looks up, with ServerUiChecks.item, in the server
	 * editor's TDS Catalog tree.
	 */
	private static final String SCAN = "<datasetScan> Dataset Scan Type testdata";
	private JupyterLabView view;
	/**
	 * Set by netcdfSelection; shown, shownItem and drops depend on it, so netcdfSelection must run
	 * before them.
	 */
	private threddsEditor editor;
	private Browser browser;

	JupyterS3Checks(UiChecks checks, IWorkbenchPage page) {
		this.checks = checks;
		this.page = page;
	}

	void run() throws Exception {
		view = (JupyterLabView) page.showView(JupyterLabView.ID);
		// Takes the first Browser under the workbench window's shell as the view's browser; press,
		// text and bodyText all go through it.
		browser = find(page.getWorkbenchWindow().getShell(), Browser.class).get(0);
		// SWT's Browser.evaluate returns JavaScript numbers as Double, hence the comparison with
		// Double.valueOf(3); the script gives 0 while the select is absent, so waitFor keeps
		// polling until the page has built it.
		checks.check("JupyterLab view: the built-in bridge page, its agents read from the view",
				waitFor(() -> Double.valueOf(3).equals(browser.evaluate("var s = document.getElementById('aiAgentSelect'); return s ? s.options.length : 0;"))));
		s3Assist();
		netcdfSelection();
		// Window::close shuts the preference dialog as soon as it is found, so the run does not
		// stay blocked in it.
		checks.check("JupyterLab view: the page opens the workbench preferences", opens(PreferenceDialog.class, Window::close,
				"openEclipsePreferences()"));
		press("setAIPromptText('plot sst'); submitAIPrompt()");
		checks.check("JupyterLab view: the AI agent prompt answered by the code's rules", waitFor(() -> text("aiResponseContainer")
				.contains("### NetCDF Variable Visualization") && text("aiResponseContainer").contains("ds['sst'].plot(cmap='viridis')")));
		// From here on the browser leaves the page, so no later step calls press or text on it.
		serverUrl();
		gridExtensions();
		drops();
	}

	private void s3Assist() {
		press("document.getElementById('s3Input').value = 's3://da'; queryS3Proposals()");
		boolean buckets = waitFor(() -> text("s3ProposalsList").startsWith("s3://datasets/"));
		// Clicking the first proposal, the bucket, is what makes the list show that bucket's
		// objects, checked next.
		press("document.getElementById('s3ProposalsList').firstChild.click()");
		boolean objects = waitFor(() -> text("s3ProposalsList").contains("s3://datasets/sst.nc"));
		checks.check("JupyterLab view: S3 content assist proposes the stand-in's buckets, then their objects", buckets && objects);
		press("document.getElementById('s3Input').value = 's3://nosuch/'; queryS3Proposals()");
		// textContent joins the entries with no separator, so the two sample URIs are compared as
		// one concatenated string.
		checks.check("JupyterLab view: S3 content assist on an unknown bucket answers the sample URIs",
				waitFor(() -> text("s3ProposalsList").equals("s3://netcdf-datasets/sample.nc" + "s3://climate-data-store/geospatial.nc")));
	}

	/**
	 * The NcML of the stand-in's sst.nc under its dataset (as Ncml GetCapabilities adds it) in a .thredds
	 * file: the NcML, then a variable of it, selected in the THREDDS editor.
	 */
	private void netcdfSelection() throws Exception {
		Path ncml = Files.createTempFile("sst", ".ncml");
		// An NcML document with one dimension lat of length 26 and variables lat and sst, whose
		// location is the dodsC URL of sst.nc on the THREDDS server.
		Files.writeString(ncml, "<netcdf xmlns='http://www.unidata.ucar.edu/namespaces/netcdf/ncml-2.2' location='" + thredds
				+ "dodsC/sst.nc'><dimension name='lat' length='26'/><variable name='lat' shape='lat' type='float'/>"
				+ "<variable name='sst' shape='lat' type='float'/></netcdf>");
		NetcdfType netcdf = ((edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DocumentRoot) new ResourceSetImpl()
				.getResource(URI.createFileURI(ncml.toString()), true).getContents().get(0)).getNetcdf();
		String location = netcdf.getLocation();
		TDSCatalog catalog = ThreddsUtils.createTDSCatalog(thredds + "catalog.xml");
		TDSNcmlCapabilities capabilities = ServicesFactory.eINSTANCE.createTDSNcmlCapabilities();
		capabilities.setNcmlCapabilities(netcdf);
		// The catalog must hold a dataset named sst.nc, since the capabilities are hung under the
		// one dataset returns.
		dataset(catalog).getChildren().add(capabilities);
		TDSServer server = threddsFactory.eINSTANCE.createTDSServer();
		server.getCatalogs().add(catalog);
		TDSServersRegistry registry = threddsFactory.eINSTANCE.createTDSServersRegistry();
		registry.getServers().add(server);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("jupyter-check");
		// IProject.create fails when the project already exists, so this expects a workspace
		// without "jupyter-check".
		project.create(null);
		project.open(null);
		// The file is written straight to disk, outside the workspace API, so the refresh on the
		// next line is needed before the editor can open it in sync.
		ThreddsUtils.saveThredds(registry, project.getFile("servers.thredds").getLocation().toFile());
		project.refreshLocal(IResource.DEPTH_ONE, null);
		editor = (threddsEditor) IDE.openEditor(page, project.getFile("servers.thredds"));
		// The editor loads its own copy of the model, so the selection must use objects found
		// through shown(), not the ones built above; the capabilities are read back as the
		// dataset's first child.
		NetcdfType opened = ((TDSNcmlCapabilities) dataset(shown()).getChildren().get(0)).getNcmlCapabilities();
		editor.setSelectionToViewer(List.of(opened));
		// With the NcML selected, the page is expected to show the location with the variable lat,
		// and the variable list reads "lat", "sst" and then "lat = 26", joined without separators.
		boolean dataset = waitFor(() -> text("netcdfLocationText").equals(location + " : lat")
				&& text("netcdfVariablesContainer").equals("latsstlat = 26"));
		// Tree children may be wrappers, so each is unwrapped and compared by identity with the
		// sst variable of the editor's model.
		editor.setSelectionToViewer(editor.getEditingDomain().getChildren(opened).stream()
				.filter(c -> AdapterFactoryEditingDomain.unwrap(c) == opened.getVariableExt("sst").get()).toList());
		checks.check("JupyterLab view: the selected dataset, then variable, handed to the page", dataset
				&& waitFor(() -> text("netcdfLocationText").equals(location + " : sst") && text("netcdfSnippetCode").contains("data = ds['sst']")));
		List<String> copied = new ArrayList<>();
		for (String format : new String[] { "url", "variable", "netcdf4", "xarray" }) {
			// Seeding "-" lets the wait tell when the page has replaced the clipboard; without it
			// the previous snippet would be read again. On a timeout "-" itself is recorded and
			// the comparison fails.
			clipboard("-");
			press("pasteNetcdfResource('" + format + "')");
			waitFor(() -> !clipboard().equals("-"));
			copied.add(clipboard());
		}
		checks.check("JupyterLab view: the four clipboard snippets", copied.equals(List.of(location, "sst",
				"import netCDF4 as nc\nds = nc.Dataset('" + location + "')\nvar = ds.variables['sst']",
				"import xarray as xr\nds = xr.open_dataset('" + location + "')\nsst = ds['sst']")));
	}

	/** Set Server URL (its dialog answered) to a served page, then the URL field to an address where nothing listens. */
	private void serverUrl() throws Exception {
		String served = thredds + "catalog.html";
		// The dialog is answered and its default button pressed from opens' timer while the menu
		// action still blocks in the dialog's event loop.
		boolean asked = opens(InputDialog.class, dialog -> {
			answer(dialog, served);
			dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
		}, () -> viewMenu("Set Server URL"));
		checks.check("JupyterLab view: Set Server URL shows the server's page", asked && served.equals(view.getUrl())
				&& waitFor(() -> served.equals(browser.getUrl()) && bodyText().contains("THREDDS stand-in")));
		String dead;
		// Port 0 makes the OS choose a free port; the socket is closed when the try ends, so
		// nothing listens there when the URL is opened.
		try (ServerSocket socket = new ServerSocket(0)) {
			dead = "http://127.0.0.1:" + socket.getLocalPort() + "/lab";
		}
		// The first Text under the browser's parent is taken as the view's URL field.
		Text url = find(browser.getParent(), Text.class).get(0);
		url.setText(dead);
		// DefaultSelection is the event Enter raises in a Text, which submits the typed URL.
		url.notifyListeners(SWT.DefaultSelection, new Event());
		checks.check("JupyterLab view: a URL where nothing listens, typed in the URL field", dead.equals(view.getUrl())
				&& waitFor(() -> bodyText().contains("Could not connect")));
	}

	/** The page from its registration; New... answered first without the leading dot, then with it. */
	private void gridExtensions() throws Exception {
		IPreferenceNode node = PlatformUI.getWorkbench().getPreferenceManager()
				.find("org.lanvivio.capella.datascience.services.aws.preferences.AwsS3FileExtensionsPreferencePage");
		// The page is created from its registered node and hosted in a plain shell, without
		// opening the preferences dialog.
		node.createPage();
		PreferencePage preferencePage = (PreferencePage) node.getPage();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		preferencePage.createControl(shell);
		String[] refusal = { null };
		// The "&" of the button's mnemonic is removed before comparing its label.
		Button add = find(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").equals("New...")).findFirst().get();
		boolean asked = opens(InputDialog.class, dialog -> {
			answer(dialog, "nc");
			// The dialog's second Text is expected to hold the error message; the default button's
			// enabled state is appended, so a refusal reads as the message followed by " false".
			refusal[0] = find(dialog.getShell(), Text.class).get(1).getText() + " " + dialog.getShell().getDefaultButton().isEnabled();
			answer(dialog, ".nc");
			dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
		}, () -> add.notifyListeners(SWT.Selection, new Event()));
		// performOk writes the page's list into the preferences read back below; only ".nc" is
		// expected there.
		preferencePage.performOk();
		shell.dispose();
		// The node is named by the bundle's numeric id as a string, and the key is used exactly as
		// written.
		String stored = InstanceScope.INSTANCE.getNode(String.valueOf(Platform.getBundle("org.lanvivio.capella.datascience.netcdf.ui.s3")
				.getBundleId())).get("gridFileleExtensionsPreference", null);
		checks.check("Grid file extensions: an entry without its leading dot is refused, \".nc\" is stored", asked
				&& String.valueOf(refusal[0]).equals("The input must start with a '.', have at list one character and cannot have spaces false")
				&& ".nc".equals(stored));
	}

	/** A workspace catalog with its dataset, a dataset of the stand-in's catalog and a file of the Docker server, dropped on the example's buckets. */
	private void drops() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("s3-drop");
		project.create(null);
		project.open(null);
		// The local sst.nc is a copy of the server's bytes, fetched through fileServer.
		try (InputStream sst = new URL(thredds + "fileServer/sst.nc").openStream()) {
			project.getFile("sst.nc").create(sst, true, null);
		}
		IFile catalogFile = project.getFile("catalog.xml");
		catalogFile.create(new java.io.ByteArrayInputStream(("<catalog xmlns='http://www.unidata.ucar.edu/namespaces/thredds/InvCatalog/v1.0'"
				+ " name='local'><dataset name='sst' urlPath='sst.nc'/></catalog>").getBytes(StandardCharsets.UTF_8)), true, null);
		ResourceSet resourceSet = new ResourceSetImpl();
		// The V1 THREDDS catalog factory is registered for ".xml" in this resource set only, so
		// catalog.xml is parsed as a THREDDS catalog.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xml", new V1ResourceFactoryImpl());
		Object catalog = resourceSet.getResource(URI.createPlatformResourceURI("/s3-drop/catalog.xml", true), true).getContents().get(0);
		TDSDataset dataset = dataset(shown());
		// shownItem selects each element in the THREDDS editor's tree in turn, so the later
		// selection replaces the earlier one; drag re-selects its own item.
		TreeItem shownDataset = shownItem(dataset);
		TreeItem shownCatalog = shownItem(((TDSServersRegistry) shown()).getServers().get(0).getCatalogs().get(0));
		ThreddsServer sftp = ThreddsServerRegistry.getInstance().getServers().stream().filter(s -> s.getServerType() == ServerType.REMOTE_SFTP)
				.findFirst().get();
		ThreddsServerEditor serverEditor = (ThreddsServerEditor) page.openEditor(new ThreddsServerEditorInput(sftp), ThreddsServerEditor.ID);
		Composite form = ServerUiChecks.formPage(serverEditor, "threddsCatalogEmfEditor");
		// Fetching over SFTP fills the TDS Catalog page's tree, which the next lines wait on
		// before the datasetScan item is dragged.
		find(form, Button.class).stream().filter(b -> b.getText().equals("Fetch from Server (SFTP)")).findFirst().get()
				.notifyListeners(SWT.Selection, new Event());
		Tree catalogPage = find(form, Tree.class).get(0);
		waitFor(() -> ServerUiChecks.item(catalogPage.getItems(), SCAN) != null);
		ThreddsServer docker = ThreddsServerRegistry.getInstance().getServers().stream().filter(s -> s.getServerType() == ServerType.DOCKER)
				.findFirst().get();
		// The Docker server must be running before its files are listed over SFTP.
		if (docker.getServerStatus() != ServerStatus.RUNNING) {
			ThreddsDockerLifecycleManager.getInstance().startServer(docker, null);
		}
		ThreddsRemoteFile remote = ThreddsSftpClient.getInstance().listFiles(docker, docker.getRemoteDataPath()).stream()
				.filter(f -> f.getName().equals("sst.nc")).findFirst().get();

		S3DropExampleView example = (S3DropExampleView) page.showView("org.lanvivio.capella.examples.s3drop.S3DropExampleView");
		// Each drop pairs a selection with a target path in the example's buckets; the workspace
		// catalog is dropped as a plain selection, and the editor items through a simulated drag.
		example.drop(new StructuredSelection(catalog), "datasets/ocean/temperature.nc");
		example.drop(drag(shownDataset), "datasets/ocean/forecast/wind.nc");
		example.drop(drag(shownCatalog), "datasets/ocean/temperature.nc");
		example.drop(drag(ServerUiChecks.item(catalogPage.getItems(), SCAN)), "datasets/ocean/temperature.nc");
		example.drop(new StructuredSelection(remote), "datasets");
		byte[] served;
		try (InputStream sst = new URL(thredds + "fileServer/sst.nc").openStream()) {
			served = sst.readAllBytes();
		}
		checks.check("S3 drop: a catalog, a dataset and a catalog dragged from the THREDDS editor, a datasetScan dragged from the server"
				+ " editor's TDS Catalog page and a remote file dropped on the example's buckets are in S3, the catalog's sst.nc with the"
				+ " server's bytes", waitFor(() -> {
			try {
				AWSS3BucketsManager s3 = new AWSS3BucketsManager(null);
				List<String> keys = s3.gettBucketS3Objects("datasets").stream().map(o -> o.key()).toList();
				// the handler's keys: the directory of the catalog's URL, then that of the catalog it read, then the urlPath
				return keys.containsAll(List.of("ocean/catalog.xml", "ocean/sst.nc", "ocean/forecast/sst.nc", "ocean/testdata/upload/b.txt",
						remote.getFullPath().substring(1))) && Arrays.equals(served, s3.getS3Client().getObjectAsBytes(r -> r.bucket("datasets")
								.key("ocean/" + thredds + thredds + "sst.nc")).asByteArray());
			} catch (RuntimeException e) { // not uploaded yet
				// Fetching a key that is not there throws, so this keeps waitFor polling until the
				// uploads arrive.
				return false;
			}
		}));
		// false closes the server editor without saving it.
		page.closeEditor(serverEditor, false);
	}

	/** The model the THREDDS editor shows. */
	private EObject shown() {
		// The root of the editor's first resource; drops casts it to TDSServersRegistry.
		return editor.getEditingDomain().getResourceSet().getResources().get(0).getContents().get(0);
	}

	/** The stand-in's dataset sst.nc below the element. */
	private static TDSDataset dataset(EObject below) {
		// Depth-first over all contents; the first TDSDataset named sst.nc wins, and null comes
		// back when there is none.
		for (TreeIterator<EObject> it = below.eAllContents(); it.hasNext();) {
			if (it.next() instanceof TDSDataset d && "sst.nc".equals(d.getName())) {
				return d;
			}
		}
		return null;
	}

	/** The item of the THREDDS editor's tree that shows the element, selected there. */
	private TreeItem shownItem(EObject element) {
		editor.setSelectionToViewer(List.of(element));
		// All trees of the window are searched for a selected item whose data is the element
		// itself, compared by identity.
		return find(page.getWorkbenchWindow().getShell(), Tree.class).stream().flatMap(t -> Arrays.stream(t.getSelection()))
				.filter(i -> i.getData() == element).findFirst().get();
	}

	/** Presses on the tree's item and starts a drag, as a user does; what a drop then receives. */
	private static IStructuredSelection drag(TreeItem item) throws Exception {
		item.getParent().setSelection(item);
		// Clearing the transfer keeps the selection of an earlier drag from being returned when no
		// listener sets a new one.
		LocalSelectionTransfer.getTransfer().setSelection(null);
		// SWT stores a control's DragSource in its data under DND.DRAG_SOURCE_KEY; without one no
		// drag is simulated and EMPTY is returned.
		DragSource source = (DragSource) item.getParent().getData(DND.DRAG_SOURCE_KEY);
		if (source != null) {
			Event event = ServerUiChecks.dndEvent(source);
			// doit true lets the listeners treat the drag as allowed.
			event.doit = true;
			for (DragSourceListener listener : source.getDragListeners()) {
				// DragSourceEvent is built by reflection from the event through its constructor
				// taking the event's class.
				listener.dragStart(DragSourceEvent.class.getConstructor(event.getClass()).newInstance(event));
			}
		}
		// Listeners that use LocalSelectionTransfer put the dragged selection there in dragStart;
		// if none did, an empty selection is returned.
		return LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection s ? s : StructuredSelection.EMPTY;
	}

	/** Runs the page's script as a click would, after the current call returns (the view's functions it calls answer then). */
	private void press(String script) {
		// execute returns at once, so callers learn the outcome only by polling, as with waitFor.
		browser.execute("setTimeout(function () { " + script + "; }, 0);");
	}

	private String text(String id) {
		// An absent element gives '' rather than an error, and String.valueOf turns a null result
		// into "null", so callers can always compare strings.
		Object text = browser.evaluate("var e = document.getElementById('" + id + "'); return e ? e.textContent : '';");
		return String.valueOf(text);
	}

	private String bodyText() {
		return String.valueOf(browser.evaluate("return document.body ? document.body.innerText : '';"));
	}

	private void viewMenu(String text) {
		// Every menu action with exactly that text is run; if none matches nothing happens, and
		// opens then reports no dialog after its wait.
		for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems()) {
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText())) {
				a.getAction().run();
			}
		}
	}

	/** Types the text into the dialog's field. */
	private static void answer(InputDialog dialog, String text) {
		// The first Text of an InputDialog's shell is its input field; the error message sits in
		// the second.
		find(dialog.getShell(), Text.class).get(0).setText(text);
	}

	/** Whether a dialog of that type opened after the page's script ran; it is handed to the answer. */
	private <T extends Window> boolean opens(Class<T> type, Consumer<T> answer, String script) {
		return opens(type, answer, () -> press(script));
	}

	/** Whether a dialog of that type opened (within 20 s) after the action; it is handed to the answer at once. */
	private <T extends Window> boolean opens(Class<T> type, Consumer<T> answer, Runnable action) {
		// The timer is started before the action because the action may open a modal dialog whose
		// event loop blocks action.run until it closes; the timer fires inside that loop. JFace's
		// Window sets itself as its shell's data, which type.isInstance tests. The answer must
		// close the dialog, or action.run never returns.
		boolean[] opened = { false };
		long end = System.currentTimeMillis() + 20000;
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && type.isInstance(shell.getData())) {
						opened[0] = true;
						answer.accept(type.cast(shell.getData()));
						return;
					}
				}
				// Rescheduled every 50 ms until the first matching shell is found or the 20 s run
				// out.
				if (System.currentTimeMillis() < end) {
					display.timerExec(50, this);
				}
			}
		});
		action.run();
		return waitFor(() -> opened[0]);
	}

	private String clipboard() {
		Clipboard clipboard = new Clipboard(display);
		try {
			// getContents gives null when no text is on the clipboard, which String.valueOf turns
			// into "null"; the SWT Clipboard is disposed in every case.
			return String.valueOf(clipboard.getContents(TextTransfer.getInstance()));
		} finally {
			clipboard.dispose();
		}
	}

	private void clipboard(String text) {
		Clipboard clipboard = new Clipboard(display);
		clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
	}
}
