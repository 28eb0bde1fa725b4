package org.lanvivio.capella.datascience.netcdf.ui.meteorology;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureCatalog;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyFeatureTemplate;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolDefinition;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolRegistry;

/**
 * Builder class to construct a categorized Eclipse Action Menu featuring
 * meteorological symbols and their associated Datascience
 * templates loaded from the Meteorology Symbol Registry.
 * <p>
 * If the registry is empty or missing, it falls back to the
 * meteorology templates in the catalog.
 * </p>
 */
public class MeteorologyMenuBuilder {
    
    /**
     * Specialized ActionContributionItem that dynamically manages its own visibility,
     * hiding itself when the DatascienceActivity is disabled.
     */
    public static class MeteorologyActionContributionItem extends ActionContributionItem {
        public MeteorologyActionContributionItem(IAction action) {
            super(action);
        }
        /**
         * The activity state is evaluated each time the contribution manager asks, so the item
         * hides as soon as the activity is disabled.
         */
        @Override
        public boolean isVisible() {
            return DatascienceActivityManager.isDatascienceActivityEnabled() && super.isVisible();
        }
    }
    
    /**
     * Specialized Separator that dynamically manages its own visibility,
     * hiding itself when the DatascienceActivity is disabled.
     */
    public static class MeteorologySeparator extends Separator {
        public MeteorologySeparator() {
            super();
        }
        public MeteorologySeparator(String name) {
            super(name);
        }
        /**
         * Same rule as the action item: the separator shows only while the activity is enabled.
         */
        @Override
        public boolean isVisible() {
            return DatascienceActivityManager.isDatascienceActivityEnabled() && super.isVisible();
        }
    }
    
    /**
     * Create a standard Separator for use in toolbar managers.
     */
    public static Separator createMeteorologySeparator() {
        return new MeteorologySeparator();
    }
    
    /**
     * Create an IContributionItem that pops up a Meteorology feature
     * placement menu.
     */
    public static IContributionItem createMeteorologyContributionItem(final IMeteorologySelectionListener listener) {
        Action action = createMeteorologyToolbarAction(listener);
        action.setId("org.lanvivio.capella.datascience.netcdf.ui.meteorology.action");
        return new MeteorologyActionContributionItem(action);
    }
    
    /**
     * Create a ready-to-use Action that features an icon and pops up a
     * categorized menu of meteorology symbols.
     */
    public static Action createMeteorologyToolbarAction(final IMeteorologySelectionListener listener) {
        // Load the icon from the plugin resources
        ImageDescriptor icon = AbstractUIPlugin.imageDescriptorFromPlugin(
            "org.lanvivio.capella.datascience.netcdf.ui",
            "icons/meteo_features.png"
        );
        
        // Use Action.AS_DROP_DOWN_MENU so it renders as a toolbar button with a dropdown arrow
        Action action = new Action("Meteorology Features", Action.AS_DROP_DOWN_MENU) {
            @Override
            public void run() {
                // A click on the button body never acts. Templates are chosen only from the
                // dropdown.
                if (!DatascienceActivityManager.isDatascienceActivityEnabled()) return;
                // Do nothing on base click, rely on dropdown
            }
        };
        
        action.setId("org.lanvivio.capella.datascience.netcdf.ui.meteorology.action");
        
        action.setImageDescriptor(icon);
        action.setToolTipText("Meteorology Features (Fronts, Centers, Soundings, Hazard Areas) - Drop down to hand-draw specialized WKT / ncWMS features");
        
        // Attach the dropdown menu creator to populate the categorized Meteorology Menu on click
        action.setMenuCreator(new IMenuCreator() {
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
                // Only one dropdown menu is kept alive. The previous one is disposed before a
                // fresh menu is built, so the content reflects the registry at the time of each
                // click.
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                }
                menu = new Menu(parent);
                populateMeteorologyMenu(menu, listener);
                return menu;
            }
            
            @Override
            public Menu getMenu(Menu parent) {
                if (menu != null && !menu.isDisposed()) {
                    menu.dispose();
                }
                menu = new Menu(parent);
                populateMeteorologyMenu(menu, listener);
                return menu;
            }
        });
        
        return action;
    }

    /**
     * Callback to handle selection of a meteorology menu item.
     */
    public interface IMeteorologySelectionListener {
        /**
         * Called when a user selects a meteorology feature template from the menu.
         * @param template The selected feature template.
         */
        void onSelectTemplate(MeteorologyFeatureTemplate template);
    }

    /**
     * Populate the given menu with categorized meteorology symbols.
     *
     * @param menu the parent SWT menu
     * @param listener callback for feature selection
     */
    private static void populateMeteorologyMenu(Menu menu, final IMeteorologySelectionListener listener) {
        List<MeteorologySymbolDefinition> allSymbols = MeteorologySymbolRegistry.getInstance().getAllSymbols();
        
        // With a null or empty registry, the three fixed catalog groups are shown instead.
        if (allSymbols == null || allSymbols.isEmpty()) {
            // Fall back to MeteorologyFeatureCatalog if registry is empty/missing
            createSubMenu(menu, "Weather Fronts & Dynamic Boundaries (LINESTRING / GetTransect)", MeteorologyFeatureCatalog.getFrontsAndBoundaries(), listener);
            createSubMenu(menu, "Synoptic Centers & Soundings (POINT / Profile & Timeseries)", MeteorologyFeatureCatalog.getPressureAndSoundings(), listener);
            new MenuItem(menu, SWT.SEPARATOR);
            createSubMenu(menu, "Hazard Areas & Warning ROIs (POLYGON / Overpass ROI)", MeteorologyFeatureCatalog.getHazardsAndROIs(), listener);
            return;
        }
        
        // Group the symbols by category, keeping registry order
        Map<String, List<MeteorologyFeatureTemplate>> byCategory = new LinkedHashMap<>();
        for (MeteorologySymbolDefinition def : allSymbols) {
            // A symbol without a category is grouped with the fronts and boundaries.
            String cat = def.getCategory() != null ? def.getCategory() : "FRONTS_AND_BOUNDARIES";
            byCategory.computeIfAbsent(cat, k -> new ArrayList<>()).add(def.toTemplate());
        }
        
        boolean first = true;
        for (Map.Entry<String, List<MeteorologyFeatureTemplate>> entry : byCategory.entrySet()) {
            // Add a separator between main operational categories
            if (!first && ("HAZARDS_AND_ROIS".equals(entry.getKey()) || "UPPER_AIR".equals(entry.getKey()) || "SURFACE_OBSERVATIONS".equals(entry.getKey()))) {
                new MenuItem(menu, SWT.SEPARATOR);
            }
            first = false;
            
            String catLabel = formatCategoryLabel(entry.getKey());
            createSubMenu(menu, catLabel, entry.getValue(), listener);
        }
    }
    
    /**
     * Known keys match regardless of case. Any other key only has underscores replaced, e.g.
     * "SEVERE_CONVECTION" becomes "SEVERE CONVECTION".
     */
    private static String formatCategoryLabel(String category) {
        // Convert FRONTS_AND_BOUNDARIES to a pretty string
        if ("FRONTS_AND_BOUNDARIES".equalsIgnoreCase(category)) return "Weather Fronts & Dynamic Boundaries (LINESTRING / GetTransect)";
        if ("PRESSURE_AND_SOUNDINGS".equalsIgnoreCase(category)) return "Synoptic Centers & Soundings (POINT / Profile & Timeseries)";
        if ("HAZARDS_AND_ROIS".equalsIgnoreCase(category)) return "Hazard Areas & Warning ROIs (POLYGON / Overpass ROI)";
        if ("SURFACE_OBSERVATIONS".equalsIgnoreCase(category)) return "Surface Weather Observations (SYNOP / METAR)";
        if ("UPPER_AIR".equalsIgnoreCase(category)) return "Upper Air & Aviation SIGWX (ICAO Annex 3)";
        return category.replace('_', ' ');
    }
    
    private static void createSubMenu(Menu parentMenu, String categoryTitle, List<MeteorologyFeatureTemplate> templates, 
                                      final IMeteorologySelectionListener listener) {
        MenuItem categoryItem = new MenuItem(parentMenu, SWT.CASCADE);
        categoryItem.setText(categoryTitle);
        
        // The submenu is parented on the shell with SWT.DROP_DOWN, which SWT requires for a
        // cascade item's menu.
        Menu subMenu = new Menu(parentMenu.getShell(), SWT.DROP_DOWN);
        categoryItem.setMenu(subMenu);
        
        for (final MeteorologyFeatureTemplate t : templates) {
            MenuItem item = new MenuItem(subMenu, SWT.PUSH);
            
            // Display text includes symbol glyph, name, and badge of operational query type
            String queryBadge = "[" + t.getDefaultQueryType().getRequestName() + "]";
            String glyphPrefix = t.getSymbolGlyph().isEmpty() ? "" : t.getSymbolGlyph() + " ";
            // Example: glyph "X", name "Cold Front" and request "GetTransect" give "X Cold Front
            // [GetTransect]". An empty glyph drops the prefix and its space.
            String itemText = String.format("%s%s %s", glyphPrefix, t.getName(), queryBadge);
            item.setText(itemText);
            
            item.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // With a null listener, the items are still shown, but selecting them does
                    // nothing.
                    if (listener != null) {
                        listener.onSelectTemplate(t);
                    }
                }
            });
        }
    }
}
