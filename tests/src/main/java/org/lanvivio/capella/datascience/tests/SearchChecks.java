/*
 * Builds a workspace project holding two .thredds files, one at the top and one in an archive
 * folder. It then drives the Model Search page of the Search dialog with SWT events and reads the
 * matches back from the Search view's tree, passing each outcome to UiChecks.check. Dialog steps
 * are queued with whenShown before the dialog is opened, so they run once it is on screen. The
 * checks depend on their order: the Replace step turns 2018 into 2017, and the later launcher
 * checks expect that change. The project is deleted at the end.
 */
package org.lanvivio.capella.datascience.tests;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.search.core.results.IModelSearchResult;
import org.eclipse.emf.search.core.results.ModelSearchResultOccurence;
import org.eclipse.emf.search.core.scope.IModelSearchScope;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.presentation.threddsEditor;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.navigator.CommonNavigator;
import org.lanvivio.capella.datascience.netcdf.model.search.engine.ModelSearchQuery;
import org.lanvivio.capella.datascience.netcdf.model.search.helper.launcher.ModelSearchQueryLauncherHelper;
import org.lanvivio.capella.datascience.netcdf.model.search.util.ModelSearchDirectoryScopeFactory;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

/**
 * The model search jobs, as a user runs them: .thredds files (one with the NcML of a dataset) in a
 * project, searched from the Model Search page of the Search dialog (text, kind, participants, scope
 * typed and clicked there), the matches read in the Search view, one opened in the THREDDS editor,
 * text replaced; and the same search through ModelSearchQueryLauncherHelper.
 */
class SearchChecks {
	/**
	 * XMI prologue shared by both files: a registry with one server and one catalog, left open so
	 * each file can put its dataset elements between HEADER and FOOTER.
	 */
	private static final String HEADER = "<?xml version='1.0' encoding='UTF-8'?>\n<thredds:TDSServersRegistry xmi:version='2.0'"
			+ " xmlns:xmi='http://www.omg.org/XMI' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
			+ " xmlns:services='http://www.eclipse.org.lanvivio/capella/datascience/thredds/0.1/services'"
			+ " xmlns:thredds='http://www.eclipse.org.lanvivio/capella/datascience/thredds/0.1'>\n<servers name='stand-in'>"
			+ "<catalogs name='main' catlogXmlUrl='http://127.0.0.1/thredds/catalog.xml'>\n";
	private static final String FOOTER = "</catalogs></servers></thredds:TDSServersRegistry>\n";

	private final UiChecks checks;
	private final IWorkbenchPage page;

	SearchChecks(UiChecks checks, IWorkbenchPage page) {
		this.checks = checks;
		this.page = page;
	}

	/**
	 * Steps share the files and the Search view, so each search's results are what the following
	 * openMatch and checks read.
	 */
	void run() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("search-check");
		project.create(null);
		project.open(null);
		IFolder archive = project.getFolder("archive");
		archive.create(true, true, null);
		// Only the SST dataset has NcML children, with two variables, so the variable search can
		// tell sea_surface_temperature from lat; the wind dataset matches "ocean" but not
		// "reanalysis".
		Files.writeString(project.getFile("servers.thredds").getLocation().toFile().toPath(), HEADER
				+ "<elements xsi:type='thredds:TDSDataset' name='Ocean reanalysis SST'><children xsi:type='services:TDSNcmlCapabilities' name='NcML'>"
				+ "<ncmlCapabilities><variable name='sea_surface_temperature'/><variable name='lat'/></ncmlCapabilities></children></elements>\n"
				+ "<elements xsi:type='thredds:TDSDataset' name='Ocean forecast wind'/>\n" + FOOTER);
		Files.writeString(archive.getFile("old.thredds").getLocation().toFile().toPath(), HEADER
				+ "<elements xsi:type='thredds:TDSDataset' name='Ocean reanalysis 2019'/><elements xsi:type='thredds:TDSDataset' name='Ocean Reanalysis 2018'/>\n"
				+ FOOTER);
		// The files were written through java.nio, past the workspace, so a refresh is needed
		// before the search scopes see them.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);

		// Plain text ignores case, so both spellings of "reanalysis" match and the wind dataset
		// does not; the expected order is the archive file's rows and then servers.thredds.
		search("ocean reanalysis", "Normal text", null, "Search");
		checks.check("Model Search of plain text over the workspace finds the datasets of every .thredds file", shows(
				List.of("Ocean reanalysis 2019", "Ocean Reanalysis 2018", "Ocean reanalysis SST")));
		// The trailing $ drops "Ocean reanalysis SST", and [Rr] keeps both years.
		search("[Rr]eanalysis 20\\d\\d$", "Regular expression", null, "Search");
		checks.check("Model Search of a regular expression", shows(List.of("Ocean reanalysis 2019", "Ocean Reanalysis 2018")));
		// Case-sensitive text drops "Ocean reanalysis 2019", leaving only the 2018 dataset.
		search("Ocean Reanalysis", "Case sensitive", null, "Search");
		checks.check("Model Search of case-sensitive text", shows(List.of("Ocean Reanalysis 2018")));

		openMatch("Ocean Reanalysis 2018");
		checks.check("opening a match shows it selected in the THREDDS editor", ThreddsChecks.waitFor(() -> page.getActiveEditor() instanceof threddsEditor e
				&& ((IStructuredSelection) e.getSite().getSelectionProvider().getSelection()).getFirstElement() instanceof TDSElement t
				&& "Ocean Reanalysis 2018".equals(t.getName())));
		// The participants step leaves only Variable Type checked, so "sea_*" matches one variable
		// and neither the datasets nor lat.
		search("sea_*", "Normal text", this::searchOnlyVariables, "Search");
		checks.check("the checked participants choose the metaclasses searched: NcML variables", shows(List.of("sea_surface_temperature")));
		openMatch("sea_surface_temperature");
		// unwrap strips any editing-domain wrapper from the selected object before its type is
		// tested.
		checks.check("opening an NcML match shows it in the THREDDS editor", ThreddsChecks.waitFor(() -> page.getActiveEditor() instanceof threddsEditor e
				&& AdapterFactoryEditingDomain.unwrap(((IStructuredSelection) e.getSite().getSelectionProvider().getSelection()).getFirstElement())
						instanceof VariableType));

		CommonNavigator explorer = (CommonNavigator) page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		IDE.registerAdapters(); // what the IDE application does at start: the explorer's adapters and input
		explorer.getCommonViewer().setInput(ResourcesPlugin.getWorkspace().getRoot());
		// Activating and revealing are repeated on every poll until the workbench selection
		// service reports the archive folder, because the explorer may not show the project yet.
		ThreddsChecks.waitFor(() -> { // the folder selected in the explorer, once it shows the project
			page.activate(explorer);
			explorer.selectReveal(new StructuredSelection(archive));
			return page.getWorkbenchWindow().getSelectionService().getSelection() instanceof IStructuredSelection s && archive.equals(s.getFirstElement());
		});
		// The "Selected resource" scope follows the workbench selection set above, so only
		// old.thredds is searched and the SST dataset is left out.
		search("ocean", "Normal text", shell -> press(shell, "Selected resource"), "Search");
		checks.check("Model Search over the folder selected in the Project Explorer", shows(List.of("Ocean reanalysis 2019", "Ocean Reanalysis 2018")));
		search("no such dataset", "Normal text", null, "Search");
		// resultLabel is empty while no result page exists, so the wait simply retries.
		checks.check("a text that matches nothing gives 0 matches", ThreddsChecks.waitFor(() -> resultLabel().endsWith("'no such dataset' - 0 matches")));

		// The lambda cannot assign locals, so it records two flags as strings: whether the error
		// label is shown and whether Search is enabled. Cancel then closes the dialog.
		List<String> invalid = new ArrayList<>();
		search("(ocean", "Regular expression", shell -> {
			invalid.add(String.valueOf(controls(shell, Label.class).stream().anyMatch(l -> l.getText().startsWith("Invalid regular expression"))));
			invalid.add(String.valueOf(controls(shell, Button.class).stream().anyMatch(b -> b.getText().replace("&", "").equals("Search") && b.isEnabled())));
		}, "Cancel");
		checks.check("an invalid regular expression is shown and cannot be searched", invalid.equals(List.of("true", "false")));

		// Queued before the search, because pressing "Replace..." opens the Replace dialog that
		// this step answers.
		replaceWith("2017");
		// "20(1)8" matches only the "2018" in "Ocean Reanalysis 2018", and the whole match becomes
		// "2017".
		search("20(1)8", "Regular expression", null, "Replace...");
		// A failed read counts as not yet, so the wait retries until the save reaches the disk.
		checks.check("Replace rewrites the matched text and saves the file", ThreddsChecks.waitFor(() -> {
			try {
				return Files.readString(archive.getFile("old.thredds").getLocation().toFile().toPath()).contains("Ocean Reanalysis 2017");
			} catch (Exception e) {
				return false;
			}
		}));

		// These scopes are built from file system directories, not workspace resources: the
		// archive folder alone, and the whole workspace root.
		IModelSearchScope<Object, Resource> folder = ModelSearchDirectoryScopeFactory.getInstance()
				.createModelSearchScope(List.of(archive.getLocation().toFile()), ModelSearchQuery.THREDDS_QUERY_ENGINE_ID);
		IModelSearchScope<Object, Resource> workspace = ModelSearchDirectoryScopeFactory.getInstance()
				.createModelSearchScope(List.of(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile()), ModelSearchQuery.THREDDS_QUERY_ENGINE_ID);
		ModelSearchQueryLauncherHelper launcher = ModelSearchQueryLauncherHelper.getInstance();
		// Case-insensitive "OCEAN forecast" finds only the wind dataset. "20(19|17)" and
		// case-sensitive "Reanalysis" both rely on the 2017 text written by the Replace step
		// above.
		checks.check("ModelSearchQueryLauncherHelper searches text, regular expressions and case-sensitive text",
				values(launcher.launchGlobalTextualthreddsModelSearchQuery("OCEAN forecast", workspace)).equals(List.of("Ocean forecast wind"))
						&& values(launcher.launchGlobalRegexthreddsModelSearchQuery("20(19|17)", folder)).equals(List.of("Ocean reanalysis 2019", "Ocean Reanalysis 2017"))
						&& values(launcher.launchGlobalCaseSensitivethreddsModelSearchQuery("Reanalysis", folder)).equals(List.of("Ocean Reanalysis 2017")));
		// Editors are closed without saving before the project they show is deleted.
		page.closeAllEditors(false);
		project.delete(true, true, null);
		page.getWorkbenchWindow().getShell().forceActive(); // as a click on the window after the dialogs
		ThreddsChecks.waitFor(() -> Display.getCurrent().getActiveShell() != null);
	}

	/**
	 * Values come out in the order of the result's occurrences, so comparisons against lists
	 * depend on that order.
	 */
	private static List<String> values(IModelSearchResult result) {
		return result.getOccurences().stream().map(ModelSearchResultOccurence::value).toList();
	}

	/**
	 * press flips the check box, and every top-level item of the first visible tree is set, so all
	 * participants other than "Variable Type" end up unchecked.
	 */
	private void searchOnlyVariables(Shell shell) {
		press(shell, "Search only the checked participants");
		for (TreeItem item : controls(shell, Tree.class).get(0).getItems()) {
			item.setChecked(item.getText().equals("Variable Type"));
		}
	}

	/** Opens the Search dialog on the Model Search page, types the text, picks the kind, does the rest and presses the button. */
	private void search(String text, String kind, Consumer<Shell> rest, String button) {
		whenShown("Search", shell -> {
			// The first text field that is not read-only is taken as the search text; get throws
			// if there is none.
			controls(shell, Text.class).stream().filter(t -> (t.getStyle() & SWT.READ_ONLY) == 0).findFirst().get().setText(text);
			press(shell, kind);
			if (rest != null) {
				rest.accept(shell);
			}
			press(shell, button);
		});
		NewSearchUI.openSearchDialog(page.getWorkbenchWindow(), "org.lanvivio.stubs.emf.search.modelSearchPage");
	}

	/** Answers the next Replace dialog with the text. */
	private void replaceWith(String text) {
		whenShown("Replace", shell -> {
			// The first visible text field of the Replace dialog takes the replacement.
			controls(shell, Text.class).get(0).setText(text);
			press(shell, "OK");
		});
	}

	/** Once a dialog with that title shows (and has text fields), does the step in it. */
	private static void whenShown(String title, Consumer<Shell> step) {
		// Display.getCurrent only works on the UI thread. The timer re-arms itself every 300 ms
		// with no limit until a matching shell appears.
		Display display = Display.getCurrent();
		display.timerExec(300, new Runnable() {
			@Override
			public void run() {
				// A shell with the right title is skipped until it is visible and has a visible
				// text field, so a dialog still being built is not used.
				Shell shell = Arrays.stream(display.getShells()).filter(s -> s.isVisible() && s.getText().equals(title)
						&& !controls(s, Text.class).isEmpty()).findFirst().orElse(null);
				if (shell == null) {
					display.timerExec(300, this);
				} else {
					step.accept(shell);
				}
			}
		});
	}

	/** Clicks the button (a radio, a check box or a push button) with that text, else the one whose text starts so. */
	private static void press(Shell shell, String text) {
		List<Button> buttons = controls(shell, Button.class);
		// Mnemonic ampersands are removed before comparing. An exact label wins over a prefix
		// match, and get throws if neither is found.
		Button button = buttons.stream().filter(b -> b.getText().replace("&", "").equals(text)).findFirst()
				.orElseGet(() -> buttons.stream().filter(b -> b.getText().replace("&", "").startsWith(text)).findFirst().get());
		// Setting a radio button's selection in code neither clears its siblings nor sends events.
		// So the siblings in the same parent are cleared by hand, and listeners are notified
		// explicitly below.
		if ((button.getStyle() & SWT.RADIO) != 0) {
			controls(button.getParent(), Button.class).forEach(b -> b.setSelection(b == button));
		} else if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	private static String resultLabel() {
		ISearchResultPage result = NewSearchUI.getSearchResultView().getActivePage();
		return result == null ? "" : result.getLabel();
	}

	/** Whether the Search view shows those matched values, waiting for them. */
	private static boolean shows(List<String> values) {
		// The comparison is exact and ordered, so an extra, missing or reordered row keeps the
		// wait going until it gives up.
		return ThreddsChecks.waitFor(() -> matches().equals(values));
	}

	/** The matched values of the rows of the Search view (each row ends with its value). */
	private static List<String> matches() {
		ISearchResultPage result = NewSearchUI.getSearchResultView().getActivePage();
		List<String> rows = new ArrayList<>();
		if (result == null) {
			return rows;
		}
		// Rows sit two levels deep: file items, then their match items.
		for (TreeItem file : ((Tree) result.getControl()).getItems()) {
			for (TreeItem match : file.getItems()) {
				// Keeps the text after the last ": ", for example "old.thredds …: Ocean Reanalysis
				// 2018" gives "Ocean Reanalysis 2018".
				rows.add(match.getText().substring(match.getText().lastIndexOf(": ") + 2));
			}
		}
		return rows;
	}

	/** Opens the match row of that value in the Search view, as a double click does. */
	private static void openMatch(String value) {
		Tree tree = (Tree) NewSearchUI.getSearchResultView().getActivePage().getControl();
		for (TreeItem file : tree.getItems()) {
			for (TreeItem match : file.getItems()) {
				// The loop does not stop at the first hit, so every row ending with that value is
				// opened.
				if (match.getText().endsWith(": " + value)) {
					tree.setSelection(match);
					Event event = new Event();
					event.item = match;
					// DefaultSelection is the event a double click sends; the item is set so
					// listeners know which row it was.
					tree.notifyListeners(SWT.DefaultSelection, event);
				}
			}
		}
	}

	/**
	 * Depth-first walk of every descendant. isVisible is false inside a hidden parent too, so such
	 * controls are walked but not collected.
	 */
	private static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && child.isVisible()) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite c) {
				found.addAll(controls(c, type));
			}
		}
		return found;
	}
}
