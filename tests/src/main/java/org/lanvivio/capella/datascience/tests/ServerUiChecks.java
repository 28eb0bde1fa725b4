package org.lanvivio.capella.datascience.tests;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsServer;

/**
 * The jobs of the THREDDS server views, editors, launches and wizards (014_ui), as a user runs them
 * against the stand-ins of check.sh: the THREDDS perspective, its THREDDS Servers view (tree items
 * selected, context menu items chosen, dialogs answered), the server editor's pages, the wizards, the
 * launch configurations.
 */
class ServerUiChecks {
	static final String VIEW = "org.lanvivio.capella.datascience.thredds.server.ui.ThreddsServerView";
	private final UiChecks checks;
	private final IWorkbenchWindow window;
	private IViewPart view;

	/** Opens the THREDDS perspective, as the user does first (its bundle then starts). */
	ServerUiChecks(UiChecks checks, IWorkbenchWindow window) throws Exception {
		this.checks = checks;
		this.window = window;
		window.getWorkbench().showPerspective("org.lanvivio.capella.datascience.thredds.perspective", window);
		view = window.getActivePage().showView(VIEW);
		checks.check("the THREDDS perspective shows the THREDDS Servers view with the seeded servers",
				waitFor(() -> item("Local THREDDS Docker") != null && item("Remote TDS Cloud") != null, 10));
	}

	void run() throws Exception {
	}

	/** The tree of the THREDDS Servers view: the one listing the servers. */
	private Tree tree() {
		return find(window.getShell(), Tree.class).stream().filter(t -> t.getItemCount() > 0 && t.getItem(0).getData() instanceof ThreddsServer)
				.findFirst().orElseThrow();
	}

	/** The item of the view's tree whose label starts with that text (expanded items only). */
	private TreeItem item(String label) {
		return item(tree().getItems(), label);
	}

	private static TreeItem item(TreeItem[] items, String label) {
		for (TreeItem item : items) {
			if (item.getText().startsWith(label)) {
				return item;
			}
			TreeItem below = item(item.getItems(), label);
			if (below != null) {
				return below;
			}
		}
		return null;
	}

	/** Selects the item (as a click does) and chooses the entry of the tree's context menu. */
	private boolean menu(TreeItem item, String entry) {
		Tree tree = item.getParent();
		tree.setSelection(item);
		tree.notifyListeners(SWT.Selection, event(item));
		Menu menu = tree.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem menuItem : menu.getItems()) {
			if (menuItem.getText().replace("&", "").equals(entry) && menuItem.isEnabled()) {
				menuItem.notifyListeners(SWT.Selection, new Event());
				menu.notifyListeners(SWT.Hide, new Event());
				return true;
			}
		}
		menu.notifyListeners(SWT.Hide, new Event());
		checks.fail("the context menu of " + item.getText() + " has no " + entry);
		return false;
	}

	private static Event event(TreeItem item) {
		Event event = new Event();
		event.item = item;
		return event;
	}

	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite c) {
				found.addAll(find(c, type));
			}
		}
		return found;
	}

	/** Runs the event loop until the condition holds, some seconds at most. */
	static boolean waitFor(BooleanSupplier condition, int seconds) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			display.timerExec(100, () -> {
			});
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return true;
	}
}
