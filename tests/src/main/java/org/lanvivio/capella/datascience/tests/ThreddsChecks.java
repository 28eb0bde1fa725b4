package org.lanvivio.capella.datascience.tests;

import static org.lanvivio.capella.datascience.tests.UiChecks.waitMillis;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.window.Window;
import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarkEntry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.threddsFactory;
import org.eclipse.polarsys.capella.datascience.thredds.presentation.threddsEditor;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSWMSCapabilities1_3_0;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.browser.BrowserManager;
import org.eclipse.ui.internal.browser.IBrowserDescriptorWorkingCopy;

import net.opengis.wms.OnlineResourceType;

/**
 * The THREDDS jobs, as a user runs them: a .thredds file with a server and its catalog URL (the
 * stand-in server of -Dstandin.url), opened in the THREDDS editor, elements selected, actions of the
 * context menu run, dialogs answered.
 */
class ThreddsChecks {
	private final UiChecks checks;
	private final IWorkbenchPage page;
	private final String thredds = System.getProperty("standin.url", "http://127.0.0.1:8080") + "/thredds/";
	private threddsEditor editor;
	private final List<String> dialogs = new ArrayList<>();
	private String answer;

	ThreddsChecks(UiChecks checks, IWorkbenchPage page) {
		this.checks = checks;
		this.page = page;
	}

	void run() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("thredds-check");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		TDSServersRegistry registry = threddsFactory.eINSTANCE.createTDSServersRegistry();
		TDSServer newServer = threddsFactory.eINSTANCE.createTDSServer();
		newServer.setName("stand-in");
		TDSCatalog newCatalog = threddsFactory.eINSTANCE.createTDSCatalog();
		newCatalog.setName("main");
		newCatalog.setCatlogXmlUrl(thredds + "catalog.xml");
		newServer.getCatalogs().add(newCatalog);
		registry.getServers().add(newServer);
		IFile file = project.getFile("servers.thredds");
		ThreddsUtils.saveThredds(registry, file.getLocation().toFile());
		project.refreshLocal(IResource.DEPTH_ONE, null);

		checks.check("a .thredds file opens in the THREDDS editor", IDE.openEditor(page, file) instanceof threddsEditor);
		editor = (threddsEditor) page.getActiveEditor();
		TDSServer server = ((TDSServersRegistry) editor.getEditingDomain().getResourceSet().getResources().get(0)
				.getContents().get(0)).getServers().get(0);
		TDSCatalog catalog = server.getCatalogs().get(0);

		run(catalog, "Refresh Catalog");
		TDSDataset sst = (TDSDataset) waitForElement(catalog, "sst.nc");
		checks.check("Refresh Catalog reads the catalog's datasets and the URLs of their services",
				sst != null && (thredds + "fileServer/sst.nc").equals(sst.getServiceUrls().get("HTTPServer")));
		run(catalog, "Copy Catalog Url To Clipboard");
		checks.check("Copy Catalog Url To Clipboard", (thredds + "catalog.xml").equals(clipboard()));
		if (sst == null) {
			return;
		}
		checks.check("the context menu of a dataset that holds others shows its actions", shows(sst.eContainer()));
		run(sst, "Copy Dataset http Server Url To Clipboard");
		checks.check("Copy Dataset http Server Url To Clipboard", (thredds + "fileServer/sst.nc").equals(clipboard()));

		run(sst, "Ncml GetCapabilities");
		checks.check("Ncml GetCapabilities adds the dataset's NcML", waitFor(() -> sst.getChildren().stream()
				.anyMatch(c -> c instanceof TDSNcmlCapabilities n && n.getNcmlCapabilities().getVariableExt("sst").isPresent())));
		run(sst, "WMS GetCapabilities");
		checks.check("WMS GetCapabilities adds the dataset's WMS layers", waitFor(() -> sst.getChildren().stream()
				.anyMatch(c -> c instanceof TDSWMSCapabilities1_3_0 w && w.getWmsCapabilities().getCapability() != null)));
		run(sst, "OpenDap To NetCDF Get capabilities");
		checks.check("OpenDap To NetCDF adds the NcML read through OPeNDAP", waitFor(() -> sst.getChildren().stream()
				.anyMatch(c -> c instanceof TDSNcmlCapabilities n && String.valueOf(n.getNcmlCapabilities().getLocation()).contains("/dodsC/"))));

		Path urls = useUrlRecorderAsBrowser();
		run(catalog, "Open Catalog Url In Browser");
		checkBrowserOpened(urls, thredds + "catalog.html", "<h1>Catalog THREDDS stand-in</h1>");
		run(sst, "Open Dataset services HTML Page in browser");
		checkBrowserOpened(urls, thredds + "catalog.html?dataset=sst.nc", "/thredds/dodsC/sst.nc.dds");
		run(sst, "Open Dataset WMS Get Capabilities HTML Page in browser");
		checkBrowserOpened(urls, thredds + "wms/sst.nc?service=WMS&version=1.3.0&request=GetCapabilities", "WMS_Capabilities");

		TDSCatalogRef ocean = (TDSCatalogRef) waitForElement(catalog, "ocean");
		run(ocean, "Refresh Catalog Reference");
		checks.check("Refresh Catalog Reference reads the referenced catalog", waitForElement(ocean, "temperature.nc") != null);

		answerDialogs("thredds-check");
		run(ocean, "Extract Sub Catalogs");
		checks.check("Extract Sub Catalogs writes a .thredds file of the sub-catalog", waitForExtracted(project.getFile("thredds-check.thredds")));
		IFolder folder = project.getFolder("extracted");
		folder.create(true, true, null);
		answerDialogs("extracted");
		// without a window manager, the workbench window is active again only when asked to be
		waitFor(() -> {
			page.getWorkbenchWindow().getShell().forceActive();
			return Display.getCurrent().getActiveShell() != null;
		});
		run(ocean, "Extract Sub Catalogs");
		checks.check("Extract Sub Catalogs writes into a folder chosen as destination", waitForExtracted(folder.getFile("extracted.thredds")));
		// a placeholder: its command (in Quick Access) shows a dialog
		PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("org.lanvivio.capella.datascience.services.commands.NetcdfSaveAsNcml", null);
		checks.check("a placeholder command shows its dialog", waitFor(() -> dialogs.contains("Lanvivio Capella Datascience Services")));

		run(sst, "Create Bookmark");
		checks.check("Create Bookmark bookmarks the dataset", waitFor(() -> server.getTDSServerBookmarks() != null
				&& !server.getTDSServerBookmarks().getBookmarks().isEmpty()));
		TDSBookmarkEntry bookmark = server.getTDSServerBookmarks().getBookmarks().get(0);
		editor.getEditingDomain().getCommandStack().execute(RemoveCommand.create(editor.getEditingDomain(), catalog));
		run(bookmark, "Resolve Bookmark");
		checks.check("Resolve Bookmark brings the bookmarked dataset's catalog back", waitFor(() -> server.getCatalogs().stream()
				.anyMatch(c -> find(c, "sst.nc") instanceof TDSDataset)));

		editor.doSave(null);
		checks.check("the editor saves the file with what was read",
				Files.readString(file.getLocation().toFile().toPath()).contains("sst.nc") && !editor.isDirty());

		// the file closed and opened again, its bookmark resolved, a bookmark undone and redone from the
		// Edit menu, WMS capabilities saved, the file saved again and opened once more
		TDSServer reopened = reopen(file);
		TDSCatalog read = reopened.getCatalogs().get(0);
		run(reopened.getTDSServerBookmarks().getBookmarks().get(0), "Resolve Bookmark");
		checks.check("Resolve Bookmark in a reopened file reads the bookmarked dataset's catalog again", waitFor(() -> editor.isDirty()
				&& find(read, "sst.nc") instanceof TDSDataset d && d.getTdsDataset() != null));
		TDSDataset again = (TDSDataset) find(read, "sst.nc");
		List<TDSBookmarkEntry> bookmarks = reopened.getTDSServerBookmarks().getBookmarks();
		int count = bookmarks.size();
		IEditorPart other = IDE.openEditor(page, project.getFile("thredds-check.thredds")); // a second THREDDS editor, opened last
		page.activate(editor);
		run(again, "Create Bookmark");
		waitFor(() -> bookmarks.size() == count + 1);
		checks.check("Edit > Undo takes a bookmark back in the active one of two THREDDS editors", waitFor(() -> edit(ActionFactory.UNDO))
				&& bookmarks.size() == count && !other.isDirty());
		page.closeEditor(other, false);
		checks.check("Edit > Redo makes it again once the other editor is closed", waitFor(() -> edit(ActionFactory.REDO))
				&& bookmarks.size() == count + 1);
		run(again, "WMS GetCapabilities");
		waitFor(() -> again.getChildren().stream().anyMatch(c -> c instanceof TDSWMSCapabilities1_3_0));
		editor.doSave(null);
		reopen(file);
		editor.doSave(null);
		TDSServer third = reopen(file);
		checks.check("a file with WMS capabilities, saved twice, opens again with their legend links", third != null
				&& hasLink(third, "/thredds/wms/sst.nc?REQUEST=GetLegendGraphic&LAYER=sst&"));
		answer = null; // the dialogs that open from now on are not these checks'
	}

	/** Closes the editor and opens the file again, as a user does; its first server, null when it does not open. */
	private TDSServer reopen(IFile file) throws PartInitException {
		page.closeEditor(editor, false);
		if (!(IDE.openEditor(page, file) instanceof threddsEditor opened)) {
			return null;
		}
		editor = opened;
		return ((TDSServersRegistry) editor.getEditingDomain().getResourceSet().getResources().get(0).getContents().get(0)).getServers().get(0);
	}

	/** Whether a WMS link below the element holds that text. */
	private static boolean hasLink(EObject element, String text) {
		for (TreeIterator<EObject> it = element.eAllContents(); it.hasNext();) {
			if (it.next() instanceof OnlineResourceType link && String.valueOf(link.getHref()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Runs Edit > Undo or Redo: the menu's action, told of the active editor, runs that editor's; false while it is disabled. */
	private boolean edit(ActionFactory factory) {
		RetargetAction action = (RetargetAction) factory.create(page.getWorkbenchWindow());
		action.partActivated(editor);
		boolean enabled = action.isEnabled();
		if (enabled) {
			action.run();
		}
		action.dispose();
		return enabled;
	}

	/** Whether the element's context menu shows: each action tells whether it is enabled, as a shown menu asks. */
	private boolean shows(Object element) {
		editor.setSelectionToViewer(List.of(element));
		MenuManager menu = new MenuManager();
		editor.menuAboutToShow(menu);
		try {
			return Arrays.stream(menu.getItems()).filter(IContributionItem::isEnabled).count() > 0;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Waits for the file that Extract Sub Catalogs writes, with the dataset of the sub-catalog. */
	private static boolean waitForExtracted(IFile extracted) {
		return waitFor(() -> {
			try {
				extracted.getParent().refreshLocal(IResource.DEPTH_ONE, null);
				return extracted.exists() && Files.readString(extracted.getLocation().toFile().toPath()).contains("temperature.nc");
			} catch (Exception e) {
				return false;
			}
		});
	}

	/**
	 * As a user does in Preferences > General > Web Browser ("New...", then checked): makes the
	 * external web browser a small program that appends the URL it is given to the returned file.
	 */
	static Path useUrlRecorderAsBrowser() throws Exception {
		Path program = Files.createTempFile("url-recorder", ".sh");
		Files.writeString(program, "#!/bin/sh\necho \"$1\" >> \"$0.urls\"\n");
		program.toFile().setExecutable(true);
		IBrowserDescriptorWorkingCopy browser = BrowserManager.getInstance().createExternalWebBrowser();
		browser.setName("URL recorder");
		browser.setLocation(program.toString());
		browser.setParameters("%URL%");
		BrowserManager.getInstance().setCurrentWebBrowser(browser.save());
		return Path.of(program + ".urls");
	}

	/** The browser was handed that URL last, and the stand-in serves a page there with that text. */
	private void checkBrowserOpened(Path urls, String url, String text) {
		boolean opened = waitFor(() -> {
			try {
				List<String> lines = Files.exists(urls) ? Files.readAllLines(urls) : List.of();
				return !lines.isEmpty() && lines.get(lines.size() - 1).equals(url);
			} catch (Exception e) {
				return false;
			}
		});
		String page = "";
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			System.out.println(e);
		}
		checks.check("the external browser opens " + url + " and the stand-in serves that page", opened && page.contains(text));
	}

	/** Selects the element in the editor and runs the action of its context menu with that text. */
	private void run(TDSElement element, String text) {
		if (element == null) {
			checks.fail("nothing to run " + text + " on");
			return;
		}
		editor.setSelectionToViewer(List.of(element));
		MenuManager menu = new MenuManager();
		editor.menuAboutToShow(menu);
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof ActionContributionItem a && text.equals(a.getAction().getText()) && a.getAction().isEnabled()) {
				a.getAction().run();
				return;
			}
		}
		checks.fail("the context menu of " + element.getName() + " has no enabled " + text);
	}

	/** The element of that name below the given one, once it is there. */
	private static TDSElement waitForElement(TDSElement below, String name) {
		waitFor(() -> find(below, name) != null);
		return find(below, name);
	}

	private static TDSElement find(TDSElement below, String name) {
		for (TreeIterator<EObject> it = below.eAllContents(); it.hasNext();) {
			if (it.next() instanceof TDSElement e && name.equals(e.getName())) {
				return e;
			}
		}
		return null;
	}

	/** Runs the event loop until the condition holds, 20 s at most. */
	static boolean waitFor(BooleanSupplier condition) {
		return waitMillis(condition, 20000);
	}

	private static String clipboard() {
		Clipboard clipboard = new Clipboard(Display.getCurrent());
		try {
			return (String) clipboard.getContents(TextTransfer.getInstance());
		} finally {
			clipboard.dispose();
		}
	}

	/**
	 * From now on answers the dialogs that open, as a user would: types the text into their text
	 * fields, picks the row of a list that is that text (else the first) and presses the default button.
	 * Their titles go to {@link #dialogs}; a later call changes the text.
	 */
	private void answerDialogs(String text) {
		boolean started = answer != null;
		answer = text;
		if (started) {
			return;
		}
		Map<Shell, Integer> ticks = new HashMap<>();
		Display display = Display.getCurrent();
		display.timerExec(300, new Runnable() {
			@Override
			public void run() {
				if (answer == null) {
					return;
				}
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof Window) {
						int tick = ticks.merge(shell, 1, Integer::sum);
						if (tick == 1) {
							dialogs.add(shell.getText());
							UiChecks.find(shell, Text.class).stream().filter(t -> (t.getStyle() & SWT.READ_ONLY) == 0).forEach(t -> t.setText(answer));
							continue; // a list shows what matches the typed text a moment later
						}
						List<Table> tables = UiChecks.find(shell, Table.class);
						if (!tables.isEmpty()) {
							Table table = tables.get(0);
							int row = -1;
							for (int i = 0; i < table.getItemCount(); i++) {
								if (answer.equals(table.getItem(i).getText())) {
									row = i;
								}
							}
							if (row < 0 && tick < 20) {
								continue;
							}
							table.setSelection(Math.max(row, 0));
							table.notifyListeners(SWT.Selection, new Event());
						}
						Button ok = shell.getDefaultButton();
						if (ok != null && ok.isEnabled()) {
							ok.notifyListeners(SWT.Selection, new Event());
						}
					}
				}
				display.timerExec(300, this);
			}
		});
	}
}
