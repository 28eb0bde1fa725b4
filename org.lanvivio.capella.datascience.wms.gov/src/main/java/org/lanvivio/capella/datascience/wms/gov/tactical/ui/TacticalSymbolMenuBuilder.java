/*
 * Builds the toolbar and menu entries that let a user pick a tactical symbol template from the
 * AAP-6 or MIL-STD-2525 catalogs, or open the full symbol dialog for either standard. Each
 * standard gets a drop-down action: clicking the button asks the listener to open the dialog, and
 * opening its arrow rebuilds a menu in which each catalog list becomes a cascading submenu of
 * templates. Every listener call and every contribution item's visibility first checks
 * TacticalActivityManager.isTacticalActivityEnabled(), so nothing reaches the listener while the
 * tactical activity is off. A null listener turns every selection into a no-op.
 */
package org.lanvivio.capella.datascience.wms.gov.tactical.ui;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.lanvivio.capella.datascience.wms.gov.tactical.AAP6SymbolCatalog;
import org.lanvivio.capella.datascience.wms.gov.tactical.MILSTD2525SymbolCatalog;
import org.lanvivio.capella.datascience.wms.gov.tactical.TacticalSymbolTemplate;

/**
 * Dynamic menu builder for tactical symbol templates (AAP-6 and MIL-STD-2525).
 * Can be used both as a Toolbar DropdownAction and as a Main Menu submenu.
 */
public class TacticalSymbolMenuBuilder {

    /**
     * Wraps an action so that its toolbar or menu entry is hidden while the tactical activity is
     * disabled; otherwise the usual action visibility applies.
     */
    public static class TacticalActionContributionItem extends ActionContributionItem {
        public TacticalActionContributionItem(IAction action) {
            super(action);
        }
        @Override
        public boolean isVisible() {
            // Evaluated on every call, so visibility follows the current activity state rather
            // than the state when the item was created.
            if (!TacticalActivityManager.isTacticalActivityEnabled()) return false;
            return super.isVisible();
        }
    }

    /**
     * Separator with the same activity-dependent visibility, so that a separator does not stay
     * behind when the tactical items around it are hidden.
     */
    public static class TacticalSeparator extends Separator {
        public TacticalSeparator() {
            super();
        }
        public TacticalSeparator(String groupName) {
            super(groupName);
        }
        @Override
        public boolean isVisible() {
            if (!TacticalActivityManager.isTacticalActivityEnabled()) return false;
            return super.isVisible();
        }
    }

    /**
     * Returned as a plain Separator, but the instance still hides itself with the tactical
     * activity.
     */
    public static Separator createTacticalSeparator() {
        return new TacticalSeparator();
    }

    /**
     * Wraps the AAP-6 drop-down action so that it can be added to a toolbar or menu manager and
     * hides with the tactical activity.
     */
    public static IContributionItem createAAP6ContributionItem(final ITacticalSymbolSelectionListener listener) {
        Action action = createAAP6ToolbarAction(listener);
        // Same id as the one set inside createAAP6ToolbarAction; keep the two values equal if
        // either changes.
        action.setId("org.lanvivio.capella.datascience.wms.gov.tactical.aap6");
        return new TacticalActionContributionItem(action);
    }

    public static IContributionItem createMILSTD2525ContributionItem(final ITacticalSymbolSelectionListener listener) {
        Action action = createMILSTD2525ToolbarAction(listener);
        // Same id as the one set inside createMILSTD2525ToolbarAction; keep the two values equal
        // if either changes.
        action.setId("org.lanvivio.capella.datascience.wms.gov.tactical.milstd2525");
        return new TacticalActionContributionItem(action);
    }

    /**
     * onSelectTemplate receives the catalog template picked from a submenu; onOpenSymbolDialog
     * receives the standard whose button or library item was clicked.
     */
    public interface ITacticalSymbolSelectionListener {
        void onSelectTemplate(TacticalSymbolTemplate template);
        void onOpenSymbolDialog(TacticalSymbolTemplate.Standard standard);
    }

    // ============================================================================
    // AAP-6 MENU & TOOLBAR ACTION
    // ============================================================================

    public static Action createAAP6ToolbarAction(final ITacticalSymbolSelectionListener listener) {
        // Pre-load custom icons
        ImageDescriptor aap6Icon = AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.wms.gov", "icons/aap6_symbol.png");

        // AS_DROP_DOWN_MENU splits the control: the button body calls run(), and the arrow shows
        // the menu from the menu creator set below.
        Action action = new Action("AAP-6 NATO Symbology", Action.AS_DROP_DOWN_MENU) {
            @Override
            public void run() {
                // Checked at click time, because the button can remain on screen after the
                // activity is turned off.
                if (!TacticalActivityManager.isTacticalActivityEnabled()) return;
                if (listener != null) {
                    listener.onOpenSymbolDialog(TacticalSymbolTemplate.Standard.AAP_6);
                }
            }
        };
        action.setId("org.lanvivio.capella.datascience.wms.gov.tactical.aap6");
        action.setImageDescriptor(aap6Icon);
        action.setToolTipText("AAP-6 (NATO Military Symbology & Tactical Graphics) - Click to open library, or drop down for templates");

        // Add dropdown menu creator
        action.setMenuCreator(new IMenuCreator() {
            // The most recently built menu, kept so that it can be disposed when a new one is
            // built or when the creator itself is disposed; at most one is alive per creator.
            private Menu menu;

            @Override
            public void dispose() {
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                    // Reset so that a later getMenu finds no previous menu to dispose.
                    menu = null;
                }
            }

            @Override
            public Menu getMenu(Control parent) {
                // The menu is rebuilt from the catalog on every request rather than cached, so the
                // previous one is disposed first to avoid leaking widgets.
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                }
                menu = new Menu(parent);
                populateAAP6Menu(menu, listener);
                return menu;
            }

            // Overload used when the action appears as a cascading submenu inside another menu
            // (such as the main menu) instead of on a toolbar.
            @Override
            public Menu getMenu(Menu parent) {
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                }
                menu = new Menu(parent);
                populateAAP6Menu(menu, listener);
                return menu;
            }
        });

        return action;
    }

    // ============================================================================
    // MIL-STD-2525 MENU & TOOLBAR ACTION
    // ============================================================================

    public static Action createMILSTD2525ToolbarAction(final ITacticalSymbolSelectionListener listener) {
        // Pre-load custom icons
        ImageDescriptor milstdIcon = AbstractUIPlugin.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.wms.gov", "icons/milstd2525_symbol.png");

        // Mirrors the AAP-6 action but reports MIL_STD_2525 and fills its menu from
        // MILSTD2525SymbolCatalog.
        Action action = new Action("MIL-STD-2525 Symbology", Action.AS_DROP_DOWN_MENU) {
            @Override
            public void run() {
                if (!TacticalActivityManager.isTacticalActivityEnabled()) return;
                if (listener != null) {
                    listener.onOpenSymbolDialog(TacticalSymbolTemplate.Standard.MIL_STD_2525);
                }
            }
        };
        action.setId("org.lanvivio.capella.datascience.wms.gov.tactical.milstd2525");
        action.setImageDescriptor(milstdIcon);
        action.setToolTipText("MIL-STD-2525 (US DoD Joint Military Symbology) - Click to open library, or drop down for templates");

        // Add dropdown menu creator
        action.setMenuCreator(new IMenuCreator() {
            // Same lifecycle as the AAP-6 creator: holds one menu, which is disposed on rebuild or
            // on dispose.
            private Menu menu;

            @Override
            public void dispose() {
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                    menu = null;
                }
            }

            @Override
            public Menu getMenu(Control parent) {
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                }
                menu = new Menu(parent);
                populateMILSTD2525Menu(menu, listener);
                return menu;
            }

            @Override
            public Menu getMenu(Menu parent) {
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                }
                menu = new Menu(parent);
                populateMILSTD2525Menu(menu, listener);
                return menu;
            }
        });

        return action;
    }

    // ============================================================================
    // POPULATE MENUS
    // ============================================================================

    private static void populateAAP6Menu(Menu menu, final ITacticalSymbolSelectionListener listener) {
        // 1. Units & Formations
        createSubMenu(menu, "Units & Formations (Point / Timeseries)", AAP6SymbolCatalog.getLandUnits(), listener);
        // 2. Maritime & Subsurface
        createSubMenu(menu, "Maritime & Subsurface (Point / Sounding)", AAP6SymbolCatalog.getMaritimeSubsurface(), listener);
        // 3. Air Tracks
        createSubMenu(menu, "Air Tracks (Point / Altitude Profile)", AAP6SymbolCatalog.getAirTracks(), listener);

        // Separates the three point-type categories from the line and area categories.
        new MenuItem(menu, SWT.SEPARATOR);

        // 4. Control Lines & Barriers
        createSubMenu(menu, "Tactical Control Lines (Linestring / ncWMS Transect)", AAP6SymbolCatalog.getControlLines(), listener);
        // 5. Control Areas & ROIs
        createSubMenu(menu, "Tactical Areas & ROIs (Polygon / Overpass ROI)", AAP6SymbolCatalog.getControlAreas(), listener);

        new MenuItem(menu, SWT.SEPARATOR);

        // 6. Open Full Dialog Option
        MenuItem dialogItem = new MenuItem(menu, SWT.PUSH);
        // This last item opens the same dialog as clicking the toolbar button, so the library is
        // still reachable when the action appears only as a menu.
        dialogItem.setText("AAP-6 Symbol Library & Custom SIDC...");
        dialogItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The menu may have been built while the activity was enabled, so the state is
                // checked again when the item is selected.
                if (!TacticalActivityManager.isTacticalActivityEnabled()) return;
                if (listener != null) {
                    listener.onOpenSymbolDialog(TacticalSymbolTemplate.Standard.AAP_6);
                }
            }
        });
    }

    /**
     * Same order as populateAAP6Menu: three point categories, a separator, two line/area
     * categories, a separator, then the dialog item.
     */
    private static void populateMILSTD2525Menu(Menu menu, final ITacticalSymbolSelectionListener listener) {
        // 1. Warfighting Units
        createSubMenu(menu, "Warfighting Units (Point / Timeseries)", MILSTD2525SymbolCatalog.getWarfightingUnits(), listener);
        // 2. Maritime Operations
        createSubMenu(menu, "Maritime Operations (Point / Depth Profile)", MILSTD2525SymbolCatalog.getMaritimeOperations(), listener);
        // 3. Aviation & Space
        createSubMenu(menu, "Aviation & Space Sounding (Point / Profile)", MILSTD2525SymbolCatalog.getAviationSpace(), listener);

        new MenuItem(menu, SWT.SEPARATOR);

        // 4. Control Measures
        createSubMenu(menu, "Linear Control Measures (Linestring / ncWMS Transect)", MILSTD2525SymbolCatalog.getControlMeasures(), listener);
        // 5. Joint Areas & ROIs
        createSubMenu(menu, "Joint Areas & ROIs (Polygon / Overpass ROI)", MILSTD2525SymbolCatalog.getJointAreas(), listener);

        new MenuItem(menu, SWT.SEPARATOR);

        // 6. Open Full Dialog Option
        MenuItem dialogItem = new MenuItem(menu, SWT.PUSH);
        dialogItem.setText("MIL-STD-2525 Symbol Library & Custom SIDC...");
        dialogItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (!TacticalActivityManager.isTacticalActivityEnabled()) return;
                if (listener != null) {
                    listener.onOpenSymbolDialog(TacticalSymbolTemplate.Standard.MIL_STD_2525);
                }
            }
        });
    }

    /**
     * Adds one cascade item titled categoryTitle whose submenu has one push item per template, in
     * list order; an empty list gives a cascade with an empty submenu.
     */
    private static void createSubMenu(Menu parentMenu, String categoryTitle, List<TacticalSymbolTemplate> templates, final ITacticalSymbolSelectionListener listener) {
        MenuItem categoryItem = new MenuItem(parentMenu, SWT.CASCADE);
        categoryItem.setText(categoryTitle);
        // SWT requires a cascade item's menu to have DROP_DOWN style and to belong to the same
        // shell as the parent menu, which is why it is created on parentMenu.getShell().
        Menu subMenu = new Menu(parentMenu.getShell(), SWT.DROP_DOWN);
        categoryItem.setMenu(subMenu);

        for (TacticalSymbolTemplate t : templates) {
            MenuItem item = new MenuItem(subMenu, SWT.PUSH);
            String queryBadge = "[" + t.getDefaultQueryType().getRequestName() + "]";
            // For a template named N with SIDC S and a default query whose request name is R, the
            // label reads "N - S [R]".
            String itemText = String.format("%s - %s %s", t.getName(), t.getSidc(), queryBadge);
            item.setText(itemText);
            item.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (!TacticalActivityManager.isTacticalActivityEnabled()) return;
                    if (listener != null) {
                        // Each listener captures its own loop variable t, so every item reports
                        // the template it was built for.
                        listener.onSelectTemplate(t);
                    }
                }
            });
        }
    }
}
