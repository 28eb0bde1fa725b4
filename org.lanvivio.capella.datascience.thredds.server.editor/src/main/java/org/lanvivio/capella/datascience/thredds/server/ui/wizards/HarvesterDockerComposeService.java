/*
 * Holds the harvester and THREDDS server container settings: first hard-coded defaults, then
 * overwritten by whatever a line-based scan of a docker-compose file finds. Both constructors run
 * initDefaults before loadComposeFile, so values missing from the file keep their defaults. A
 * ports, volumes or environment section that is present replaces the whole default list or map.
 * The getters return read-only views of this state. buildDockerRunCommandSnippet combines the
 * state with caller overrides into a multi-line docker run command whose host volumes are moved
 * under /opt/thredds/.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.wizards;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;

/**
 * Reads the thredds-harvester and thredds-server definitions from a
 * docker-compose.yml at runtime, falling back to built-in defaults, and
 * builds the equivalent docker run command for the harvester container.
 */
public class HarvesterDockerComposeService {

    /**
     * Shared instance, built when the class loads, so the path lookup and compose read happen at
     * that moment; the public constructors still let callers build separate instances.
     */
    private static final HarvesterDockerComposeService INSTANCE = new HarvesterDockerComposeService();
    /**
     * First location tried by resolveComposePath, and also what it returns when no candidate
     * exists; loadComposeFile then logs a warning and keeps the defaults.
     */
    public static final String DEFAULT_COMPOSE_PATH = "/Users/devuser/git/capella-netcdf/docker-compose.yml";

    /**
     * Changes only after a successful load, when it takes the absolute path of the file that was
     * read.
     */
    private String composeFilePath = DEFAULT_COMPOSE_PATH;

    // thredds-harvester definitions from compose file
    private String harvesterImage = "harvester-registry.example/thredds-harvester:latest";
    private String harvesterPlatform = "linux/amd64";
    private String harvesterContainerName = "thredds-harvester";
    /**
     * Wrapped in ArrayList because parseLines clears and refills these lists; a bare List.of
     * result cannot be modified.
     */
    private final List<String> harvesterPorts = new ArrayList<>(List.of("21:21", "20:20", "21100-21110:21100-21110"));
    private final List<String> harvesterVolumes = new ArrayList<>(List.of(
            "./data:/usr/local/data",
            "./logs:/usr/local/logs",
            "./workspace:/usr/local/workspace"
    ));
    /**
     * LinkedHashMap keeps insertion order, so the generated -e flags follow the compose file's
     * order, or the default order when nothing was loaded.
     */
    private final Map<String, String> harvesterEnvironment = new LinkedHashMap<>();

    // thredds-server definitions
    private String threddsServerImage = "unidata/thredds-docker:5.9";
    private final List<String> threddsServerPorts = new ArrayList<>(List.of("8080:8080", "8443:8443"));

    public static HarvesterDockerComposeService getInstance() {
        return INSTANCE;
    }

    public HarvesterDockerComposeService() {
        initDefaults();
        // Loads from whatever path resolveComposePath returns; a missing or unreadable file leaves
        // every default in place.
        loadComposeFile(resolveComposePath());
    }

    public HarvesterDockerComposeService(String customPath) {
        initDefaults();
        // A null path returns false at once and keeps the defaults.
        loadComposeFile(customPath);
    }

    /**
     * Fills only the environment map; image, platform, container name, ports and volumes take
     * their defaults from the field initializers.
     */
    private void initDefaults() {
        // Fallback defaults used when no docker-compose.yml can be read
        harvesterEnvironment.put("PRODUCT_HOME", "/usr/local/GeoAICloudware");
        harvesterEnvironment.put("WORKSPACE_DIR", "/usr/local/workspace");
        harvesterEnvironment.put("APPLICATION_ID", "org.lanvivio.capella.datascience.thredds.server.core.uimodel.threddsSynchronizationServer");
        harvesterEnvironment.put("ORIGINAL_THREDDS_FILE", "");
        harvesterEnvironment.put("HARVEST_DEST_FILE", "/usr/local/data/harvested_catalog.thredds");
        harvesterEnvironment.put("HARVEST_TARGET_URL", "https://thredds.ucar.edu/thredds/catalog/idd/forecastModels.xml");
        harvesterEnvironment.put("HARVEST_RESOLUTIONS", "odap,ncml,wms");
        harvesterEnvironment.put("HARVEST_NB_THREADS", "4");
        harvesterEnvironment.put("HARVEST_CONTINUOUS", "true");
        harvesterEnvironment.put("HARVEST_INTERVAL_SECONDS", "3600");
        harvesterEnvironment.put("LOG_DIR", "/usr/local/logs");
        harvesterEnvironment.put("JAVA_OPTS", "-Xms1g -Xmx4g -XX:+UseG1GC -Djava.awt.headless=true -Dosgi.ws=gtk -Dosgi.os=linux -Dosgi.arch=x86_64");
    }

    /**
     * Returns the absolute path of the first existing regular file among the fixed path and three
     * relative names: the working directory, its parent and its grandparent. When none exists it
     * still returns the fixed path, so callers cannot assume the result exists.
     */
    public static String resolveComposePath() {
        // Try direct local path first
        File direct = new File(DEFAULT_COMPOSE_PATH);
        if (direct.exists() && direct.isFile()) {
            return direct.getAbsolutePath();
        }
        // Search locations relative to the working directory
        String[] candidates = {
            "docker-compose.yml",
            "../docker-compose.yml",
            "../../docker-compose.yml"
        };
        for (String c : candidates) {
            File f = new File(c);
            if (f.exists() && f.isFile()) {
                return f.getAbsolutePath();
            }
        }
        return DEFAULT_COMPOSE_PATH; // fallback
    }

    /**
     * Returns true only when the file was read. Results merge into the current state, so keys and
     * sections the file does not mention keep their earlier values. Synchronized against
     * concurrent reloads only; the getters take no lock.
     */
    public synchronized boolean loadComposeFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            ThreddsLogUtil.warn("HarvesterDockerComposeService", "Compose file not found at " + filePath + ", using built-in defaults.");
            return false;
        }
        try {
            // readAllLines throws before parseLines runs, so a failed read leaves all fields
            // untouched.
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            parseLines(lines);
            // Set only after parsing, so the path always names the last file actually applied.
            this.composeFilePath = file.getAbsolutePath();
            ThreddsLogUtil.info("HarvesterDockerComposeService",
                    "Successfully loaded docker-compose definitions from " + file.getAbsolutePath());
            return true;
        } catch (IOException e) {
            ThreddsLogUtil.warn("HarvesterDockerComposeService", "Failed to read docker-compose file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Indentation-driven scan of a fixed layout: service names at exactly two spaces, service keys
     * and section headers at four, list items at six. Lines at any other depth are ignored.
     * Example: "  thredds-harvester:" selects the service, "    ports:" clears the port list, and
     * "      - \"21:21\"" then adds 21:21.
     */
    private void parseLines(List<String> lines) {
        String currentService = null;
        String currentSection = null;

        for (String rawLine : lines) {
            // Remove trailing comments
            String line = rawLine;
            // Everything from the first '#' onward is dropped, wherever it appears on the line.
            int commentIdx = line.indexOf('#');
            if (commentIdx >= 0) {
                line = line.substring(0, commentIdx);
            }
            if (line.trim().isEmpty()) {
                continue;
            }

            int indent = getLeadingIndent(line);
            String trimmed = line.trim();

            // Detect top-level services (indent = 2)
            if (indent == 2 && trimmed.endsWith(":")) {
                // A new service resets the section, so list items cannot be filed under the
                // previous service's section.
                currentService = trimmed.substring(0, trimmed.length() - 1).trim();
                currentSection = null;
                continue;
            }

            // Skips lines before the first two-space key, including the top-level services: line
            // at indent 0.
            if (currentService == null) {
                continue;
            }

            // Detect sections under service (indent = 4)
            if (indent == 4 && trimmed.endsWith(":")) {
                // The header clears the matching collection before its items arrive, so the file's
                // list replaces the defaults rather than extending them; an empty section leaves
                // the collection empty.
                currentSection = trimmed.substring(0, trimmed.length() - 1).trim();
                // Special lists (ports, volumes, environment) under thredds-harvester
                if ("thredds-harvester".equals(currentService)) {
                    if ("ports".equals(currentSection)) {
                        harvesterPorts.clear();
                    } else if ("volumes".equals(currentSection)) {
                        harvesterVolumes.clear();
                    } else if ("environment".equals(currentSection)) {
                        harvesterEnvironment.clear();
                    }
                } else if ("thredds-server".equals(currentService)) {
                    if ("ports".equals(currentSection)) {
                        threddsServerPorts.clear();
                    }
                }
                continue;
            }

            // Parse properties and list items based on current service
            if ("thredds-harvester".equals(currentService)) {
                // A four-space line that contains a colon but does not end with one is a scalar
                // key. The value is everything after the first colon, so "image: repo:tag" keeps
                // its tag.
                if (indent == 4 && trimmed.contains(":")) {
                    String key = trimmed.substring(0, trimmed.indexOf(':')).trim();
                    String val = trimmed.substring(trimmed.indexOf(':') + 1).trim();
                    val = stripQuotes(val);
                    if ("image".equals(key)) {
                        harvesterImage = val;
                    } else if ("platform".equals(key)) {
                        harvesterPlatform = val;
                    } else if ("container_name".equals(key)) {
                        harvesterContainerName = val;
                    }
                } else if (indent == 6 && trimmed.startsWith("-")) {
                    // Drops the dash, so - "8080:8080" becomes 8080:8080 after stripQuotes.
                    String item = trimmed.substring(1).trim();
                    item = stripQuotes(item);
                    if ("ports".equals(currentSection)) {
                        harvesterPorts.add(item);
                    } else if ("volumes".equals(currentSection)) {
                        harvesterVolumes.add(item);
                    } else if ("environment".equals(currentSection)) {
                        // Splits at the first '=', so - JAVA_OPTS=-Dx=y stores key JAVA_OPTS and
                        // value -Dx=y; a bare - KEY stores an empty value. Mapping-style lines at
                        // this depth (KEY: value) do not start with a dash and are ignored.
                        int eqIdx = item.indexOf('=');
                        if (eqIdx >= 0) {
                            String k = item.substring(0, eqIdx).trim();
                            String v = item.substring(eqIdx + 1).trim();
                            harvesterEnvironment.put(k, stripQuotes(v));
                        } else {
                            harvesterEnvironment.put(item, "");
                        }
                    }
                }
            } else if ("thredds-server".equals(currentService)) {
                // Only image is read for the server; its other scalar keys are skipped.
                if (indent == 4 && trimmed.contains(":")) {
                    String key = trimmed.substring(0, trimmed.indexOf(':')).trim();
                    String val = trimmed.substring(trimmed.indexOf(':') + 1).trim();
                    val = stripQuotes(val);
                    if ("image".equals(key)) {
                        threddsServerImage = val;
                    }
                } else if (indent == 6 && trimmed.startsWith("-")) {
                    // Server list items outside ports, such as volumes, are skipped.
                    if ("ports".equals(currentSection)) {
                        String item = trimmed.substring(1).trim();
                        threddsServerPorts.add(stripQuotes(item));
                    }
                }
            }
        }
    }

    /**
     * Counts only space characters, so a tab-indented line reports 0 and matches no level.
     */
    private int getLeadingIndent(String line) {
        int count = 0;
        while (count < line.length() && line.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    /**
     * Trims, then removes one pair of matching outer quotes; inner quotes and escapes stay as
     * written, and null becomes an empty string.
     */
    private String stripQuotes(String str) {
        if (str == null) {
            return "";
        }
        String s = str.trim();
        if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    // Getters
    public String getComposeFilePath() {
        return composeFilePath;
    }

    public String getHarvesterImage() {
        return harvesterImage;
    }

    public String getHarvesterPlatform() {
        return harvesterPlatform;
    }

    public String getHarvesterContainerName() {
        return harvesterContainerName;
    }

    public List<String> getHarvesterPorts() {
        // These are views over the live collections, so a later loadComposeFile shows through a
        // view obtained earlier.
        return Collections.unmodifiableList(harvesterPorts);
    }

    public List<String> getHarvesterVolumes() {
        return Collections.unmodifiableList(harvesterVolumes);
    }

    public Map<String, String> getHarvesterEnvironment() {
        return Collections.unmodifiableMap(harvesterEnvironment);
    }

    public String getHarvesterEnv(String key, String defaultValue) {
        // The default applies only when the key is absent, not when its value is an empty string.
        return harvesterEnvironment.getOrDefault(key, defaultValue);
    }

    public String getThreddsServerImage() {
        return threddsServerImage;
    }

    public List<String> getThreddsServerPorts() {
        return Collections.unmodifiableList(threddsServerPorts);
    }

    // EC2 Helpers
    public List<String> getEc2HostVolumeMappings() {
        // Moves each host side under /opt/thredds/, so ./logs:/usr/local/logs becomes
        // /opt/thredds/logs:/usr/local/logs. Split limit 2 keeps a suffix such as :ro with the
        // container path. Entries without a colon are skipped, and if none remain the three
        // standard mappings are returned.
        List<String> mappings = new ArrayList<>();
        for (String vol : harvesterVolumes) {
            // "./data:/usr/local/data" -> Host: "/opt/thredds/data:/usr/local/data"
            if (vol.contains(":")) {
                String[] parts = vol.split(":", 2);
                String containerPath = parts[1];
                String hostRelPath = parts[0];
                // Clean leading ./
                String hostSubdir = hostRelPath.replaceAll("^\\./", "");
                mappings.add("/opt/thredds/" + hostSubdir + ":" + containerPath);
            }
        }
        if (mappings.isEmpty()) {
            mappings.add("/opt/thredds/data:/usr/local/data");
            mappings.add("/opt/thredds/logs:/usr/local/logs");
            mappings.add("/opt/thredds/workspace:/usr/local/workspace");
        }
        return mappings;
    }

    /**
     * Uses the same host-side rule as the mappings but keeps only the directory, so
     * ./data:/usr/local/data gives /opt/thredds/data; the same three-directory fallback applies.
     */
    public List<String> getEc2HostDirectoriesToCreate() {
        List<String> dirs = new ArrayList<>();
        for (String vol : harvesterVolumes) {
            if (vol.contains(":")) {
                String hostRelPath = vol.split(":")[0];
                String hostSubdir = hostRelPath.replaceAll("^\\./", "");
                dirs.add("/opt/thredds/" + hostSubdir);
            }
        }
        if (dirs.isEmpty()) {
            dirs.add("/opt/thredds/data");
            dirs.add("/opt/thredds/logs");
            dirs.add("/opt/thredds/workspace");
        }
        return dirs;
    }

    /**
     * Emits one flag per line, joined by backslash-newline continuations and ending with the
     * image. String overrides apply only when non-blank and are trimmed; numeric overrides apply
     * only when positive; HARVEST_CONTINUOUS is always set from the boolean. Name, platform, port
     * and volume values are written unquoted.
     */
    public String buildDockerRunCommandSnippet(String overrideImage, String overrideTargetUrl, String overrideResolutions, int overrideNbThreads, int overrideIntervalSeconds, boolean overrideContinuous) {
        StringBuilder sb = new StringBuilder();
        // A blank or null override falls back to the compose image.
        String img = (overrideImage != null && !overrideImage.trim().isEmpty()) ? overrideImage.trim() : harvesterImage;

        sb.append("/usr/bin/docker run --name ").append(harvesterContainerName).append(" \\\n");
        if (harvesterPlatform != null && !harvesterPlatform.isEmpty()) {
            sb.append("  --platform ").append(harvesterPlatform).append(" \\\n");
        }

        // Port binds
        boolean has8080 = false;
        // Passes every compose port through. If none contains the text 8080, -p 8080:8080 is
        // appended, so the three default ports produce four -p flags.
        for (String port : harvesterPorts) {
            if (port.contains("8080")) {
                has8080 = true;
            }
            sb.append("  -p ").append(port).append(" \\\n");
        }
        if (!has8080) {
            sb.append("  -p 8080:8080 \\\n");
        }

        // Volume mounts
        for (String vol : getEc2HostVolumeMappings()) {
            sb.append("  -v ").append(vol).append(" \\\n");
        }

        // Environment variables
        Map<String, String> env = new LinkedHashMap<>(harvesterEnvironment);
        // Overrides go into a copy, so the stored environment is unchanged; replacing an existing
        // key keeps its original position.
        if (overrideTargetUrl != null && !overrideTargetUrl.trim().isEmpty()) {
            env.put("HARVEST_TARGET_URL", overrideTargetUrl.trim());
        }
        if (overrideResolutions != null && !overrideResolutions.trim().isEmpty()) {
            env.put("HARVEST_RESOLUTIONS", overrideResolutions.trim());
        }
        if (overrideNbThreads > 0) {
            env.put("HARVEST_NB_THREADS", String.valueOf(overrideNbThreads));
        }
        if (overrideIntervalSeconds > 0) {
            env.put("HARVEST_INTERVAL_SECONDS", String.valueOf(overrideIntervalSeconds));
        }
        env.put("HARVEST_CONTINUOUS", String.valueOf(overrideContinuous));

        for (Map.Entry<String, String> e : env.entrySet()) {
            // Each value is wrapped in double quotes, and every backslash, double quote, backtick
            // and dollar inside it gets a preceding backslash, so 5$ is written as 5\$. Keys are
            // written as they are.
            sb.append("  -e ").append(e.getKey()).append("=\"").append(e.getValue().replaceAll("([\\\\\"`$])", "\\\\$1")).append("\" \\\n");
        }

        sb.append("  ").append(img).append("\n");
        return sb.toString();
    }
}
