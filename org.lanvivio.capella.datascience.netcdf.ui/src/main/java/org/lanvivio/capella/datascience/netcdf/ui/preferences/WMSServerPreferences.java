/*
 * Keeps the WMS server list as a single java.util.Properties-formatted string under one preference
 * key. getServers decodes that string and falls back to the built-in defaults when it is blank or
 * decodes to no entries. addServer, updateServer and removeServer each read the current list,
 * change a copy and write the whole list back through setServers, so every edit rewrites the full
 * string. Listener registration goes to whatever store getPreferenceStore returns at the time of
 * the call.
 */
package org.lanvivio.capella.datascience.netcdf.ui.preferences;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.lanvivio.capella.datascience.netcdf.ui.Activator;

/**
 * Utility class for managing WMS server preferences.
 */
public class WMSServerPreferences {

    /**
     * Preference key under which the whole serialized list is kept; PreferenceInitializer
     * registers its default under this key as well.
     */
    public static final String P_WMS_SERVERS = "wmsServers"; //$NON-NLS-1$

    /** Singleton instance. */
    public static final WMSServerPreferences INSTANCE = new WMSServerPreferences();

    /**
     * Private, so INSTANCE is the only object; the serialization and default-list methods are
     * static and need no instance.
     */
    private WMSServerPreferences() {
        // Private constructor for singleton
    }

    /**
     * Gets the preference store.
     */
    public IPreferenceStore getPreferenceStore() {
        // Uses the activator's store when the plug-in has a default instance; otherwise each call
        // builds a new store object on the same node name.
        if (Activator.getDefault() != null) {
            return Activator.getDefault().getPreferenceStore();
        }
        // Fallback when the plug-in is not activated
        return new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.lanvivio.capella.datascience.netcdf.ui");
    }

    /**
     * Gets the default WMS servers.
     */
    public static List<WMSServerEntry> getDefaultServers() {
        // Returns a new list of four enabled entries, all at version 1.3.0, on each call, so
        // callers may modify it freely.
        List<WMSServerEntry> servers = new ArrayList<>();
        // Terrestris OpenStreetMap WMS (OpenStreetMap basemap tiles)
        servers.add(new WMSServerEntry(
            "Terrestris OpenStreetMap WMS",
            url("https://ows.terrestris.de/osm/service"),
            "Global OpenStreetMap basemap tiles provided by Terrestris OGC WMS",
            "1.3.0",
            true));
        // Terrestris OpenTopoMap
        servers.add(new WMSServerEntry(
            "Terrestris OpenTopoMap",
            url("https://ows.terrestris.de/osm-topo/service"),
            "Global topographic map tiles with shaded relief provided by Terrestris OGC WMS",
            "1.3.0",
            true));
        // NASA GIBS (Global Imagery Browse Services)
        servers.add(new WMSServerEntry(
            "NASA GIBS Global WMS",
            url("https://gibs.earthdata.nasa.gov/wms/epsg4326/best/wms.cgi"),
            "NASA Global Imagery Browse Services (GIBS) Earth science full-resolution imagery",
            "1.3.0",
            true));
        // NOAA nowCOAST
        servers.add(new WMSServerEntry(
            "NOAA nowCOAST WMS",
            url("https://nowcoast.noaa.gov/geoserver/wms"),
            "NOAA nowCOAST real-time coastal and marine meteorological and oceanographic observations",
            "1.3.0",
            true));
        return servers;
    }

    /** A default server's URL, or the WMS that the system property wms.server.url names instead of them all. */
    private static String url(String publicUrl) {
        // Returns the system property's value if it is set, otherwise the given URL; with the
        // property set, all four default entries point at that one address.
        return System.getProperty("wms.server.url", publicUrl);
    }

    /**
     * Gets the list of configured WMS servers from preferences.
     */
    public List<WMSServerEntry> getServers() {
        IPreferenceStore store = getPreferenceStore();
        // Either a null store or a blank stored string leads to the defaults.
        String serialized = store != null ? store.getString(P_WMS_SERVERS) : null;
        if (serialized == null || serialized.trim().isEmpty()) {
            return getDefaultServers();
        }
        List<WMSServerEntry> servers = deserializeServers(serialized);
        // A string that parses to nothing also gives the defaults, for example count 0 or every
        // entry having a blank URL. So writing an empty list, which serializes to "", reads back
        // as the defaults.
        if (servers.isEmpty()) {
            return getDefaultServers();
        }
        return servers;
    }

    /**
     * Sets the list of WMS servers in preferences.
     */
    public void setServers(List<WMSServerEntry> servers) {
        IPreferenceStore store = getPreferenceStore();
        if (store == null) return;
        // A null list is treated as empty and written as "".
        String serialized = serializeServers(servers != null ? servers : Collections.emptyList());
        store.setValue(P_WMS_SERVERS, serialized);
    }

    /**
     * Adds a new server to the preferences.
     */
    public void addServer(WMSServerEntry server) {
        if (server == null) return;
        // Copied into a new ArrayList so that add works whichever list getServers returned.
        List<WMSServerEntry> current = new ArrayList<>(getServers());
        current.add(server);
        setServers(current);
    }

    /**
     * Updates an existing server in the preferences.
     */
    public void updateServer(WMSServerEntry updatedServer) {
        if (updatedServer == null) return;
        List<WMSServerEntry> current = new ArrayList<>(getServers());
        for (int i = 0; i < current.size(); i++) {
            // Matches on id with equals, and only the first matching entry is replaced before the
            // list is written and the method returns.
            if (current.get(i).getId().equals(updatedServer.getId())) {
                current.set(i, updatedServer);
                setServers(current);
                return;
            }
        }
        // If not found, add as new
        current.add(updatedServer);
        // No match means the entry is appended, so updateServer also adds unknown servers.
        setServers(current);
    }

    /**
     * Removes a server from the preferences by ID.
     */
    public void removeServer(String serverId) {
        if (serverId == null) return;
        List<WMSServerEntry> current = new ArrayList<>(getServers());
        // Drops every entry whose id equals serverId; if none match, the unchanged list is still
        // written back.
        current.removeIf(s -> serverId.equals(s.getId()));
        setServers(current);
    }

    /**
     * Restores default WMS servers.
     */
    public void restoreDefaults() {
        // Writes the defaults explicitly, so they are stored as a user value rather than relying
        // on the registered default.
        setServers(getDefaultServers());
    }

    /**
     * Adds a property change listener for WMS preferences.
     */
    public void addPreferenceChangeListener(IPropertyChangeListener listener) {
        IPreferenceStore store = getPreferenceStore();
        // Null listeners and a missing store are ignored without error.
        if (store != null && listener != null) {
            store.addPropertyChangeListener(listener);
        }
    }

    /**
     * Removes a property change listener.
     */
    public void removePreferenceChangeListener(IPropertyChangeListener listener) {
        IPreferenceStore store = getPreferenceStore();
        if (store != null && listener != null) {
            store.removePropertyChangeListener(listener);
        }
    }

    /**
     * Serializes a list of WMS server entries to a string format.
     */
    public static String serializeServers(List<WMSServerEntry> servers) {
        // An empty string is what getServers reads as "use the defaults".
        if (servers == null || servers.isEmpty()) {
            return "";
        }
        Properties props = new Properties();
        // The count tells deserializeServers which indices to read; two servers give keys
        // server.0.* and server.1.* with count 2.
        props.setProperty("count", String.valueOf(servers.size()));
        for (int i = 0; i < servers.size(); i++) {
            WMSServerEntry s = servers.get(i);
            props.setProperty("server." + i + ".id", s.getId() != null ? s.getId() : "");
            props.setProperty("server." + i + ".name", s.getName() != null ? s.getName() : "");
            props.setProperty("server." + i + ".url", s.getUrl() != null ? s.getUrl() : "");
            props.setProperty("server." + i + ".desc", s.getDescription() != null ? s.getDescription() : "");
            // A null version is written as "1.3.0", the same value deserializeServers assumes when
            // the key is missing.
            props.setProperty("server." + i + ".ver", s.getVersion() != null ? s.getVersion() : "1.3.0");
            props.setProperty("server." + i + ".enabled", String.valueOf(s.isEnabled()));
        }
        StringWriter writer = new StringWriter();
        try {
            // Properties.store escapes special characters and writes comment lines ahead of the
            // entries; props.load skips those comment lines again.
            props.store(writer, "WMS Servers Preferences");
            return writer.toString();
        } catch (Exception e) {
            // A write failure yields "", which readers treat like an empty list.
            return "";
        }
    }

    /**
     * Deserializes a string to a list of WMS server entries.
     */
    public static List<WMSServerEntry> deserializeServers(String serialized) {
        List<WMSServerEntry> servers = new ArrayList<>();
        if (serialized == null || serialized.trim().isEmpty()) {
            return servers;
        }
        Properties props = new Properties();
        try {
            props.load(new StringReader(serialized));
            // A missing count gives 0 and so an empty list; a non-numeric count throws
            // NumberFormatException, which the catch below absorbs, returning the empty list.
            int count = Integer.parseInt(props.getProperty("count", "0"));
            for (int i = 0; i < count; i++) {
                String id = props.getProperty("server." + i + ".id", "");
                String name = props.getProperty("server." + i + ".name", "");
                String url = props.getProperty("server." + i + ".url", "");
                String desc = props.getProperty("server." + i + ".desc", "");
                String ver = props.getProperty("server." + i + ".ver", "1.3.0");
                // A missing flag means enabled; any text other than "true", ignoring case, means
                // disabled.
                boolean enabled = Boolean.parseBoolean(props.getProperty("server." + i + ".enabled", "true"));
                // Entries with a blank URL are skipped, so count 3 with a blank server.1.url
                // yields two entries.
                if (!url.isBlank()) {
                    servers.add(new WMSServerEntry(id, name, url, desc, ver, enabled));
                }
            }
        } catch (Exception e) {
            // Return the entries parsed so far on error
        }
        // On a parse error this holds whatever entries were added before the failure.
        return servers;
    }
}
