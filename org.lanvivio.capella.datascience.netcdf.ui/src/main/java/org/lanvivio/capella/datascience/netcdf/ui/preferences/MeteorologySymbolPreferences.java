/*
 * Keeps the user's meteorology symbol list in the plugin preference store as a single JSON string
 * and mirrors it into the shared symbol registry. The singleton's constructor loads any saved JSON
 * into the registry and registers one listener, which pushes later changes to the key into the
 * registry. saveSymbols writes the JSON and updates the registry directly. An empty or cleared
 * value means the registry falls back to its default symbols.
 */
package org.lanvivio.capella.datascience.netcdf.ui.preferences;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.lanvivio.capella.datascience.netcdf.ui.Activator;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolDefinition;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolRegistry;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolSerializer;

public class MeteorologySymbolPreferences {
    public static final String P_METEOROLOGY_SYMBOLS_JSON = "meteorologySymbolsJson";

    /**
     * Created eagerly, so loading and listener registration happen when the class is first used.
     */
    public static final MeteorologySymbolPreferences INSTANCE = new MeteorologySymbolPreferences();

    private boolean listening = false;

    private MeteorologySymbolPreferences() {
        initSyncWithRegistry();
    }

    /**
     * Falls back to a store for the same plugin id when the plugin activator is not available;
     * that fallback builds a new store object on every call.
     */
    public IPreferenceStore getPreferenceStore() {
        if (Activator.getDefault() != null) {
            return Activator.getDefault().getPreferenceStore();
        }
        return new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.lanvivio.capella.datascience.netcdf.ui");
    }

    public synchronized void initSyncWithRegistry() {
        try {
            IPreferenceStore store = getPreferenceStore();
            if (store == null) {
                return;
            }

            String rawJson = store.getString(P_METEOROLOGY_SYMBOLS_JSON);
            // A blank value, or one that deserializes to an empty list, leaves the registry as it
            // is at startup.
            if (rawJson != null && !rawJson.trim().isEmpty()) {
                List<MeteorologySymbolDefinition> list = MeteorologySymbolSerializer.deserializeList(rawJson);
                if (list != null && !list.isEmpty()) {
                    MeteorologySymbolRegistry.getInstance().setUserSymbols(list);
                }
            }

            // The flag, together with synchronized, keeps repeated calls to initSyncWithRegistry
            // from adding more than one listener.
            if (!listening) {
                store.addPropertyChangeListener(new IPropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        if (P_METEOROLOGY_SYMBOLS_JSON.equals(event.getProperty())) {
                            String newJson = (String) event.getNewValue();
                            try {
                                if (newJson != null && !newJson.trim().isEmpty()) {
                                    List<MeteorologySymbolDefinition> list = MeteorologySymbolSerializer.deserializeList(newJson);
                                    MeteorologySymbolRegistry.getInstance().setUserSymbols(list);
                                } else {
                                    // If cleared, reset to factory defaults
                                    MeteorologySymbolRegistry.getInstance().restoreDefaults();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
                listening = true;
            }
        } catch (Exception ignored) {
        }
    }

    public void saveSymbols(List<MeteorologySymbolDefinition> symbols) {
        IPreferenceStore store = getPreferenceStore();
        if (store == null) {
            return;
        }
        try {
            // A null or empty list is stored as "" and the registry is reset, so no empty JSON
            // array is ever saved.
            if (symbols == null || symbols.isEmpty()) {
                store.setValue(P_METEOROLOGY_SYMBOLS_JSON, "");
                MeteorologySymbolRegistry.getInstance().restoreDefaults();
            } else {
                String json = MeteorologySymbolSerializer.serialize(symbols);
                store.setValue(P_METEOROLOGY_SYMBOLS_JSON, json);
                MeteorologySymbolRegistry.getInstance().setUserSymbols(symbols);
            }
        } catch (Exception ignored) {
        }
    }

    public List<MeteorologySymbolDefinition> getActiveSymbols() {
        return MeteorologySymbolRegistry.getInstance().getAllSymbols();
    }

    public void restoreDefaults() {
        // Both the stored key and the registry end up in their default state through the
        // empty-list branch of saveSymbols.
        saveSymbols(Collections.emptyList()); // Saving empty list resets to defaults
    }
}
