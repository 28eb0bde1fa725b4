/*
 * Holds the rendering state for one NetCDF variable drawn over two chosen axis dimensions, and
 * exposes that state to JFace listeners as a selection. The constructor derives an id, a source
 * location, an EPSG-style projection code (by scanning grid-mapping and CRS attributes), an
 * aspect-fitted map size and cursors for the non-axis dimensions. It then builds seven settings
 * sections and hooks them to the plugin's instance preferences. Preference changes arrive as
 * key/value pairs, are parsed leniently into typed values and written into the matching section,
 * and each one with a non-null key ends by notifying the registered selection listeners. The
 * setters for the map rectangle, the extra-dimension cursors and the selected dimension also
 * notify, so listeners re-read the whole object.
 */
package org.lanvivio.capella.datascience.netcdf.ui.views;

import com.google.common.collect.Maps;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.netcdf.ui.editors.AxisVarRange;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.AbstractVarVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.BasemapVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.GridVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.LabelsVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.LayoutVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.MapProjectionVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.OverlaysVisualizationConfiguration;
import org.lanvivio.capella.datascience.netcdf.ui.views.config.ScaleVisualizationConfiguration;

/**
 * Acts as its own ISelectionProvider: getSelection wraps this object, so listeners receive the
 * configuration itself and read whatever values they need from it.
 */
public class VariableVisualizationConfiguration implements ISelectionProvider, IEclipsePreferences.IPreferenceChangeListener, IPropertyChangeListener {

    static Logger logger = Logger.getLogger(VariableVisualizationConfiguration.class);

    /**
     * The store and both listener references are kept so that dispose can unregister exactly the
     * instances that initializePreferences added.
     */
    private ScopedPreferenceStore preferenceStore;
    private IPropertyChangeListener propertyChangeListener;
    private IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener;

    /**
     * Keys under which initializePreferences registers each section in the configurations map;
     * callers look sections up by these strings.
     */
    public static String CONFIG_GRID_ID = "GridConfiguration";
    public static String CONFIG_LAYOUT_ID = "LayoutConfiguration";
    public static String CONFIG_LABEL_ID = "LabelConfiguration";
    public static String CONFIG_PROJECTION_ID = "ProjectionConfiguration";
    public static String CONFIG_OVERLAY_ID = "OverlayConfiguration";
    public static String CONFIG_SCALE_ID = "ScaleConfiguration";
    public static String CONFIG_BASEMAP_ID = "BasemapConfiguration";

    /**
     * Filled by initializePreferences with one entry per CONFIG_*_ID key, and null until that
     * method runs; the constructor calls it as its last step.
     */
    private Map<String, AbstractVarVisualizationConfiguration> configurations;

    /**
     * The same instances are stored in configurations and receive the writes from
     * handlePreferenceChange, so a section reached by getter or by map key shows the same updates.
     */
    private GridVisualizationConfiguration gridVisualizationConfiSections;
    private LayoutVisualizationConfiguration layoutVisualizationConfiSections;
    private LabelsVisualizationConfiguration labelVisualizationConfiSections;
    private MapProjectionVisualizationConfiguration projectionsVisualizationConfiSections;
    private OverlaysVisualizationConfiguration overlayVisualizationConfiSections;
    private ScaleVisualizationConfiguration scaleVisualizationConfiSections;
    private BasemapVisualizationConfiguration basemapVisualizationConfiSections;

    /**
     * Builds fresh section objects, registers them, and subscribes to two sources of change for
     * the plugin's preference qualifier: the JFace ScopedPreferenceStore and the raw
     * instance-scope preference node. Both listeners forward to handlePreferenceChange. It must
     * run after paletteId is set, because the scale section takes its palette from that field
     * here. Calling it again replaces every section object.
     */
    public void initializePreferences() {
        configurations = Maps.newHashMap();
        gridVisualizationConfiSections = new GridVisualizationConfiguration();
        layoutVisualizationConfiSections = new LayoutVisualizationConfiguration();
        labelVisualizationConfiSections = new LabelsVisualizationConfiguration();
        projectionsVisualizationConfiSections = new MapProjectionVisualizationConfiguration();
        overlayVisualizationConfiSections = new OverlaysVisualizationConfiguration();
        scaleVisualizationConfiSections = new ScaleVisualizationConfiguration();
        // A null or empty palette leaves the scale section with the palette it was constructed
        // with.
        if (this.paletteId != null && !this.paletteId.isEmpty()) {
            scaleVisualizationConfiSections.setColorBarPaletteId(this.paletteId);
        }

        basemapVisualizationConfiSections = new BasemapVisualizationConfiguration();

        // Map.of rejects null values and duplicate keys, so each section must already be
        // constructed here and the seven IDs must stay distinct.
        configurations.putAll(Map.of(
            CONFIG_GRID_ID, gridVisualizationConfiSections,
            CONFIG_LAYOUT_ID, layoutVisualizationConfiSections,
            CONFIG_LABEL_ID, labelVisualizationConfiSections,
            CONFIG_PROJECTION_ID, projectionsVisualizationConfiSections,
            CONFIG_OVERLAY_ID, overlayVisualizationConfiSections,
            CONFIG_SCALE_ID, scaleVisualizationConfiSections,
            CONFIG_BASEMAP_ID, basemapVisualizationConfiSections
        ));

        // The qualifier passed here and to InstanceScope.getNode below is the same string, so both
        // listeners observe the same preference node.
        preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.lanvivio.capella.datascience.netcdf.ui");
        propertyChangeListener = new IPropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                handlePreferenceChange(event.getProperty(), event.getNewValue());
            }
        };
        preferenceStore.addPropertyChangeListener(propertyChangeListener);

        preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
            @Override
            public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
                handlePreferenceChange(event.getKey(), event.getNewValue());
            }
        };
        // If obtaining the node or registering on it throws, the exception is dropped and only the
        // store listener remains active.
        try {
            InstanceScope.INSTANCE.getNode("org.lanvivio.capella.datascience.netcdf.ui")
                    .addPreferenceChangeListener(preferenceChangeListener);
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters the two listeners added by initializePreferences. The null checks let dispose
     * run on an instance whose listeners were never created.
     */
    public void dispose() {
        if (preferenceStore != null && propertyChangeListener != null) {
            preferenceStore.removePropertyChangeListener(propertyChangeListener);
        }
        if (preferenceChangeListener != null) {
            try {
                InstanceScope.INSTANCE.getNode("org.lanvivio.capella.datascience.netcdf.ui")
                        .removePreferenceChangeListener(preferenceChangeListener);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes affect this object's lookups.
     */
    public Map<String, AbstractVarVisualizationConfiguration> getConfigurations() {
        return configurations;
    }

    /**
     * Base map size in pixels. The constructor shrinks one side to match the axis aspect ratio,
     * while setZoomFactor and resetVisualizationSettings scale or restore from these unadjusted
     * values.
     */
    private static int DEFAULT_MAP_WIDTH = 400;
    private static int DEFAULT_MAP_HEIGHT = 300;

    private VariableType var;
    private List<DimensionType> axis;
    /**
     * Keyed by dimension name; an entry's direction feeds xDirection or yDirection in the
     * constructor.
     */
    private Map<String, AxisVarRange> ranges;
    private Rectangle mapDimensions;

    private String paletteId;

    /**
     * Kept in the "epsg::NNNN" form that formatEpsgCode produces; the constructor overwrites this
     * default with the code detected from the dataset metadata.
     */
    private String epsgProjection = "epsg::4326";
    private float zoomFactor = 1;
    private float rotationFactor = 0F;

    /**
     * Axis direction signs: +1 for x and -1 for y, unless a range entry for that axis supplies
     * another value.
     */
    private int xDirection = 1;
    private int yDirection = -1;
    private String partId;
    /**
     * Positive level count; setDepth turns zero or negative input back into 256.
     */
    private int depth = 256;

    /**
     * Cursor index for each non-axis dimension of the variable, all starting at 0;
     * selectedExtraDim names which of them is currently being stepped.
     */
    private Map<DimensionType, Integer> currentExtraDimsMap;
    private DimensionType selectedExtraDim;

    /**
     * viewId and secondaryId are set only through their setters. originUrl is the dataset
     * location, and stays null when none is found.
     */
    private String viewId;
    private String secondaryId;
    private String originUrl;

    /**
     * Kept free of duplicates by addSelectionChangedListener and notified in insertion order.
     */
    private List<ISelectionChangedListener> selectionChangedListeners;

    /**
     * Expects axis to hold at least two dimensions, x first and then y. The steps run in a fixed
     * order: identifiers and maps first, then directions, origin, projection, map size, the
     * listener list, the extra-dimension cursors and finally the preferences.
     */
    public VariableVisualizationConfiguration(VariableType var, List<DimensionType> axis, String paletteId) {
        this.var = var;
        this.axis = axis;
        this.paletteId = paletteId;
        // For example, variable "temp" over the axes "lon" and "lat" gives the partId
        // "temp_lon-lat".
        this.partId = var.getName() + "_" + axis.get(0).getName() + "-" + axis.get(1).getName();
        this.currentExtraDimsMap = Maps.newHashMap();
        this.ranges = Maps.newHashMap();

        boolean xAxisDirectionPresent = getRanges().containsKey(getAxis().get(0).getName());
        boolean yAxisDirectionPresent = getRanges().containsKey(getAxis().get(1).getName());

        // Without a range entry for the axis, x keeps +1 and y keeps -1.
        this.xDirection = xAxisDirectionPresent ? getRanges().get(getAxis().get(0).getName()).getDirection() : 1;
        this.yDirection = yAxisDirectionPresent ? getRanges().get(getAxis().get(1).getName()).getDirection() : -1;

        // Prefers the variable's direct EMF container and otherwise asks NcmlUtils to locate the
        // enclosing dataset.
        NetcdfType netcdf = var.eContainer() instanceof NetcdfType ? (NetcdfType) var.eContainer()
                : NcmlUtils.instance.getNetCDF(var);

        if (netcdf != null && netcdf.getLocation() != null) {
            this.originUrl = netcdf.getLocation();
        } else if (var.eContainer() instanceof NetcdfType) {
            this.originUrl = ((NetcdfType) var.eContainer()).getLocation();
        }

        // Detection looks at the variable first and then the whole dataset; see
        // resolveProjectionFromNetcdf for the order.
        String detectedProj = resolveProjectionFromNetcdf(var, netcdf);
        if (detectedProj != null && !detectedProj.isEmpty()) {
            this.epsgProjection = detectedProj;
        }

        // Aspect fit: wide grids keep the width of 400 and shrink the height, tall grids keep the
        // height of 300 and shrink the width, each clamped. For example 720×360 gives aspect 2.0
        // and height round(400/2)=200, so the map is 400×200. 100×400 gives aspect 0.25 and width
        // round(300×0.25)=75, raised to the 150 minimum, so the map is 150×300.
        int mapW = DEFAULT_MAP_WIDTH;
        int mapH = DEFAULT_MAP_HEIGHT;
        if (axis != null && axis.size() >= 2) {
            try {
                // Lengths are strings in the NcML model; a non-numeric or missing length throws
                // here, and the default 400×300 is kept.
                int lenX = Integer.parseInt(axis.get(0).getLength());
                int lenY = Integer.parseInt(axis.get(1).getLength());
                if (lenX > 0 && lenY > 0) {
                    float aspect = (float) lenX / lenY;
                    if (aspect >= 1f) {
                        // Height is clamped to 150..600 and width below to 150..800. For example
                        // aspect 4 gives 400/4=100, which is raised to 150.
                        mapH = Math.max(150, Math.min(600, Math.round(mapW / aspect)));
                    } else {
                        mapW = Math.max(150, Math.min(800, Math.round(mapH * aspect)));
                    }
                }
            } catch (Exception e) {
            }
        }
        this.mapDimensions = new Rectangle(0, 0, mapW, mapH);
        // Must be created before initializeExtraDims, because the setters it calls run
        // notifyAllListeners, which iterates this list. The list is still empty at this point, so
        // those notifications reach no one.
        this.selectionChangedListeners = new ArrayList<ISelectionChangedListener>();

        initializeExtraDims(var, axis);

        this.depth = 256;

        // Runs last, so paletteId is already known when the scale section is built.
        initializePreferences();
    }

    /**
     * Public and static, so it can be used without an instance. It tries, in order, the variable's
     * grid_mapping attribute pointing at a grid-mapping variable, projection attributes on the
     * variable itself, a dataset-level grid_mapping attribute, the dataset attributes, and finally
     * "epsg::4326". The first non-null answer wins. The variable's grid_mapping is followed only
     * when netcdf is non-null, since the target variable is looked up in the dataset.
     */
    public static String resolveProjectionFromNetcdf(VariableType var, NetcdfType netcdf) {
        if (var == null && netcdf == null)
            return "epsg::4326";

        if (var != null) {
            java.util.Optional<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType> gmAttr =
                NcmlUtils.instance.getAttributeExt(var, "grid_mapping");
            if (gmAttr.isPresent() && netcdf != null) {
                String gmVarName = gmAttr.get().getValue();
                java.util.Optional<VariableType> gmVar = NcmlUtils.instance.getVariableExt(netcdf, gmVarName);
                if (gmVar.isPresent()) {
                    String proj = resolveProjectionFromGridMappingVar(gmVar.get());
                    if (proj != null)
                        return proj;
                }
            }
            // Reached when the variable has no grid_mapping, netcdf is null, or the mapping
            // variable gave no code.
            String proj = extractProjectionFromAttributes(var.getAttribute());
            if (proj != null)
                return proj;
        }

        if (netcdf != null) {
            // The dataset-level attribute name matches case-insensitively, and the first match is
            // used.
            java.util.Optional<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType> gmAttr =
                netcdf.getAttribute().stream()
                    .filter(a -> "grid_mapping".equalsIgnoreCase(a.getName()))
                    .findFirst();
            if (gmAttr.isPresent()) {
                java.util.Optional<VariableType> gmVar =
                    NcmlUtils.instance.getVariableExt(netcdf, gmAttr.get().getValue());
                if (gmVar.isPresent()) {
                    String proj = resolveProjectionFromGridMappingVar(gmVar.get());
                    if (proj != null)
                        return proj;
                }
            }
            String proj = extractProjectionFromAttributes(netcdf.getAttribute());
            if (proj != null)
                return proj;
        }

        return "epsg::4326";
    }

    /**
     * Priority is an explicit EPSG attribute, then rules keyed on grid_mapping_name, then a
     * general attribute scan that may return null. Mapping names that no rule handles fall through
     * to that scan.
     */
    private static String resolveProjectionFromGridMappingVar(VariableType gmVar) {
        if (gmVar == null)
            return null;

        // The first attribute named epsg_code or epsg (in any case) with a non-blank value
        // decides; for example epsg_code="3413" gives "epsg::3413".
        for (edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType attr : gmVar.getAttribute()) {
            String name = attr.getName();
            String val = attr.getValue();
            if (name != null && val != null && !val.trim().isEmpty()) {
                if ("epsg_code".equalsIgnoreCase(name) || "epsg".equalsIgnoreCase(name)
                        || "EPSG_CODE".equalsIgnoreCase(name)) {
                    return formatEpsgCode(val.trim());
                }
            }
        }

        java.util.Optional<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType> gmnAttr =
            NcmlUtils.instance.getAttributeExt(gmVar, "grid_mapping_name");
        if (gmnAttr.isPresent()) {
            String gmn = gmnAttr.get().getValue();
            if (gmn != null) {
                // The name is trimmed and lower-cased before matching, so " Polar_Stereographic "
                // matches the stereographic rule. The lat/lon names use exact equality, so
                // "rotated_latitude_longitude" matches no rule here and ends in the final
                // attribute scan.
                gmn = gmn.trim().toLowerCase();
                if (gmn.equals("latitude_longitude") || gmn.equals("lat_lon")) {
                    return "epsg::4326";
                }
                // The hemisphere picks the code. A latitude_of_projection_origin (or, if it is
                // absent, a standard_parallel) of -90 gives "epsg::3031", while 90 or 0 gives
                // "epsg::3413". An unparsable value, or no such attribute at all, also gives
                // "epsg::3413".
                if (gmn.contains("polar_stereographic") || gmn.contains("stereographic")) {
                    java.util.Optional<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType> latOrigin =
                        NcmlUtils.instance.getAttributeExt(gmVar, "latitude_of_projection_origin");
                    if (!latOrigin.isPresent()) {
                        latOrigin = NcmlUtils.instance.getAttributeExt(gmVar, "standard_parallel");
                    }
                    if (latOrigin.isPresent()) {
                        try {
                            double lat = Double.parseDouble(latOrigin.get().getValue());
                            return (lat < 0) ? "epsg::3031" : "epsg::3413";
                        } catch (Exception e) {
                            return "epsg::3413";
                        }
                    }
                    return "epsg::3413";
                }
                // The exclusion keeps "transverse_mercator" out of this branch; any other name
                // containing "mercator" maps to "epsg::3857".
                if (gmn.contains("mercator") && !gmn.contains("transverse_mercator")) {
                    return "epsg::3857";
                }
                // The zone number is added to 32600, so utm_zone_number 33 gives "epsg::32633". A
                // non-integer zone, or no zone attribute, yields "epsg::3857".
                if (gmn.contains("transverse_mercator") || gmn.contains("utm")) {
                    java.util.Optional<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType> utmZone =
                        NcmlUtils.instance.getAttributeExt(gmVar, "utm_zone_number");
                    if (utmZone.isPresent()) {
                        try {
                            int zone = Integer.parseInt(utmZone.get().getValue());
                            return "epsg::" + (32600 + zone);
                        } catch (Exception e) {
                            return "epsg::3857";
                        }
                    }
                    return "epsg::3857";
                }
                // Lambert mappings take a code only from explicit attributes, and otherwise get
                // "epsg::4326".
                if (gmn.contains("lambert")) {
                    String fromAttr = extractProjectionFromAttributes(gmVar.getAttribute());
                    if (fromAttr != null)
                        return fromAttr;
                    return "epsg::4326";
                }
            }
        }

        // May return null, which lets resolveProjectionFromNetcdf move on to its next source.
        return extractProjectionFromAttributes(gmVar.getAttribute());
    }

    /**
     * Scans the attributes in list order and returns the first code found, or null. Three families
     * are read: EPSG or crs names, WKT-style strings and proj strings. For example
     * crs="EPSG:32633" gives "epsg::32633", crs="WGS84" is skipped, and proj4="+proj=stere
     * +init=epsg:3031" gives "epsg::3031".
     */
    private static String extractProjectionFromAttributes(List<edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType> attributes) {
        if (attributes == null)
            return null;
        for (edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType attr : attributes) {
            String name = attr.getName();
            String val = attr.getValue();
            if (name == null || val == null || val.trim().isEmpty())
                continue;

            if (("epsg_code".equalsIgnoreCase(name) || "epsg".equalsIgnoreCase(name)
                    || "EPSG_CODE".equalsIgnoreCase(name) || "crs".equalsIgnoreCase(name))
                    && (val.toLowerCase().contains("epsg") || val.matches("\\d+"))) {
                return formatEpsgCode(val.trim());
            }

            if ("spatial_ref".equalsIgnoreCase(name) || "crs_wkt".equalsIgnoreCase(name)
                    || "esri_pe_string".equalsIgnoreCase(name) || "WKT".equalsIgnoreCase(name)) {
                // The first EPSG authority in the text is used, with or without quotes around the
                // digits; for example AUTHORITY["EPSG","3857"] gives "epsg::3857".
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("AUTHORITY\\[\"EPSG\",\\s*\"?(\\d+)\"?\\]", java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(val);
                if (m.find())
                    return "epsg::" + m.group(1);
                // Fallback for WKT-like text that carries a bare token; "EPSG:3857" or "epsg_3857"
                // gives "epsg::3857".
                m = java.util.regex.Pattern.compile("EPSG[:_](\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(val);
                if (m.find())
                    return "epsg::" + m.group(1);
            }

            if ("proj4".equalsIgnoreCase(name) || "proj".equalsIgnoreCase(name)) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\+init=epsg:(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE)
                    .matcher(val);
                if (m.find())
                    return "epsg::" + m.group(1);
            }
        }
        return null;
    }

    /**
     * Normalises codes to the "epsg::" prefix. "EPSG:3413" gives "epsg::3413" and "4326" gives
     * "epsg::4326". A value already starting with "epsg::" in any case is returned as given, and
     * other text is returned unchanged. Null maps to "epsg::4326".
     */
    private static String formatEpsgCode(String code) {
        if (code == null)
            return "epsg::4326";
        code = code.trim();
        if (code.toLowerCase().startsWith("epsg::"))
            return code;
        if (code.toLowerCase().startsWith("epsg:")) {
            return "epsg::" + code.substring(5);
        }
        if (code.matches("\\d+"))
            return "epsg::" + code;
        return code;
    }

    /**
     * Every dimension of var that is not in axis gets cursor 0. A dimension named exactly "time"
     * becomes the selected one; otherwise the first remaining dimension in the variable's order is
     * selected. With no extra dimensions neither setter runs, leaving the constructor's empty map
     * and no selection. Collectors.toMap throws IllegalStateException if the same dimension
     * appears twice.
     */
    private void initializeExtraDims(VariableType var, List<DimensionType> axis) {
        List<DimensionType> otherDims = var.getDimensions().stream().filter(d -> !axis.contains(d))
                .collect(Collectors.toList());
        Map<DimensionType, Integer> extraDimsMap = otherDims.stream().collect(Collectors.toMap(e -> e, e -> 0));

        Optional<DimensionType> timeDim = otherDims.stream().filter(d -> d.getName().equals("time")).findFirst();
        if (timeDim.isPresent()) {
            setCurreExtraDims(extraDimsMap);
            setSelectedExtraDim(timeDim.get());
        } else if (otherDims.size() > 0) {
            setCurreExtraDims(extraDimsMap);
            setSelectedExtraDim(otherDims.get(0));
        }
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getPartId() {
        return partId;
    }

    /**
     * Recomputed on each call from NcmlUtils' resolved dimensions rather than from the cursor map,
     * so its order follows that list.
     */
    public List<DimensionType> getComplementaryDims() {
        return NcmlUtils.instance.resolveDimensionsExt(getVariable()).stream().filter(d -> !getAxis().contains(d))
                .collect(Collectors.toList());
    }

    /**
     * Stores the given map itself and notifies listeners. Later edits the caller makes to that
     * same map show up here without any notification.
     */
    public void setCurreExtraDims(Map<DimensionType, Integer> curreExtraDimsMap) {
        this.currentExtraDimsMap = curreExtraDimsMap;
        notifyAllListeners();
    }

    /**
     * Returns the selected dimension together with its cursor. As a side effect, a selected
     * dimension missing from the map is added with cursor 0. When nothing can be selected the
     * result is (null, 0).
     */
    public Pair<DimensionType, Integer> getSelectedExtraDimInfo() {
        DimensionType dim = getSelectedExtraDim();
        if (dim == null)
            return Pair.of(null, 0);

        Integer cursor = currentExtraDimsMap != null ? currentExtraDimsMap.get(dim) : null;
        if (cursor == null) {
            cursor = 0;
            if (currentExtraDimsMap != null) {
                currentExtraDimsMap.put(dim, 0);
            }
        }
        return Pair.of(dim, cursor);
    }

    /**
     * Falls back to the first complementary dimension and caches it; unlike setSelectedExtraDim,
     * it does not notify listeners.
     */
    public DimensionType getSelectedExtraDim() {
        if (selectedExtraDim == null) {
            List<DimensionType> compDims = getComplementaryDims();
            if (compDims != null && !compDims.isEmpty()) {
                selectedExtraDim = compDims.get(0);
            }
        }
        return selectedExtraDim;
    }

    public void setSelectedExtraDim(DimensionType selectedExtraDim) {
        this.selectedExtraDim = selectedExtraDim;
        notifyAllListeners();
    }

    /**
     * Builds a new list on each call; its order follows the HashMap and is not stable.
     */
    public List<DimensionType> getCurreExtraDims() {
        return new ArrayList<>(currentExtraDimsMap.keySet());
    }

    public Map<DimensionType, Integer> getCurreExtraDimsMap() {
        return currentExtraDimsMap;
    }

    /**
     * Returns the live rectangle. setMapX, setMapY, setMapWidth and setMapHeight change it in
     * place without notifying listeners, while setMapDimensions replaces it and notifies.
     */
    public Rectangle getMapDimensions() {
        return mapDimensions;
    }

    public void setMapDimensions(Rectangle mapDimensions) {
        this.mapDimensions = mapDimensions;
        notifyAllListeners();
    }

    public int getMapX() {
        return mapDimensions != null ? mapDimensions.x : 0;
    }

    public int getMapY() {
        return mapDimensions != null ? mapDimensions.y : 0;
    }

    public void setMapX(int x) {
        if (mapDimensions != null)
            this.mapDimensions.x = x;
    }

    public void setMapY(int y) {
        if (mapDimensions != null)
            this.mapDimensions.y = y;
    }

    /**
     * Requires a non-null rectangle; the constructor always sets one.
     */
    public int getMapWidth() {
        return mapDimensions.width;
    }

    public int getMapHeight() {
        return mapDimensions.height;
    }

    public void setMapWidth(int width) {
        this.mapDimensions.width = width;
    }

    public void setMapHeight(int height) {
        this.mapDimensions.height = height;
    }

    /**
     * Presents the stored axis list as an EList for EMF-style callers.
     */
    public EList<DimensionType> getAxis() {
        return ECollections.asEList(axis);
    }

    /**
     * Index 0 is x and index 1 is y, the same convention that partId and the aspect calculation
     * use.
     */
    public DimensionType getXAxis() {
        return axis.get(0);
    }

    public DimensionType getYAxis() {
        return axis.get(1);
    }

    public VariableType getVariable() {
        return var;
    }

    public String getPaletteId() {
        return paletteId;
    }

    /**
     * Also updates the scale section's palette, but only once initializePreferences has created
     * that section.
     */
    public void setPaletteId(String paletteId) {
        this.paletteId = paletteId;
        if (scaleVisualizationConfiSections != null) {
            scaleVisualizationConfiSections.setColorBarPaletteId(paletteId);
        }
    }

    public Map<String, AxisVarRange> getRanges() {
        return ranges;
    }

    public void setRanges(Map<String, AxisVarRange> ranges) {
        this.ranges = ranges;
    }

    public int getxDirection() {
        return xDirection;
    }

    public int getyDirection() {
        return yDirection;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Sizes are taken from the 400×300 base, not from the aspect-fitted size, and truncated: zoom
     * 1.5 gives 600×450, and zoom 0.333 gives 133×99. The position is unchanged and listeners are
     * not notified.
     */
    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
        setMapWidth(Float.valueOf(DEFAULT_MAP_WIDTH * zoomFactor).intValue());
        setMapHeight(Float.valueOf(DEFAULT_MAP_HEIGHT * zoomFactor).intValue());
    }

    public float getRotationFactor() {
        return rotationFactor;
    }

    public void setRotationFactor(float rotationFactor) {
        this.rotationFactor = rotationFactor;
    }

    public String getEpsgProjection() {
        return epsgProjection;
    }

    public void setEpsgProjection(String epsgProjection) {
        this.epsgProjection = epsgProjection;
    }

    public void setxDirection(int xDirection) {
        this.xDirection = xDirection;
    }

    public void setyDirection(int yDirection) {
        this.yDirection = yDirection;
    }

    /**
     * Returns the index of dim in the variable's shape string, or 0 when the shape is empty or
     * does not list it, so 0 means both first position and not found.
     */
    public int getExtraDimPositionInShape(DimensionType dim) {
        Integer pos = getExtraDimPositionInShape().get(dim);
        return pos != null ? pos : 0;
    }

    /**
     * Same lookup for the currently selected extra dimension, giving 0 when nothing is selected.
     */
    public int getSelectedDimPositionInShape() {
        DimensionType selected = getSelectedExtraDim();
        if (selected == null)
            return 0;
        Integer pos = getExtraDimPositionInShape().get(selected);
        return pos != null ? pos : 0;
    }

    /**
     * Maps each dimension named in the whitespace-separated shape string to its index; for example
     * shape "time lat lon" gives time→0, lat→1, lon→2. Names that getDimension does not resolve
     * are left out but still use up an index. The map is rebuilt on every call.
     */
    public Map<DimensionType, Integer> getExtraDimPositionInShape() {
        if (getVariable() == null || getVariable().getShape() == null || getVariable().getShape().trim().isEmpty()) {
            return Maps.newHashMap();
        }
        List<String> shapeNames = Arrays.stream(getVariable().getShape().trim().split("\\s+"))
                .filter(s -> !s.isEmpty())
                .toList();

        Map<DimensionType, Integer> posMap = Maps.newHashMap();
        for (int i = 0; i < shapeNames.size(); i++) {
            String name = shapeNames.get(i);
            Optional<DimensionType> dimOpt = getVariable().getDimension(name);
            if (dimOpt.isPresent()) {
                posMap.put(dimOpt.get(), i);
            }
        }
        return posMap;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    public String getViewId() {
        return viewId;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    /**
     * Restores the directions, palette, projection, zoom, rotation and the 400×300 base rectangle
     * at origin 0,0. The rectangle is written in place, so the constructor's aspect-fitted size is
     * not restored. This method does not call notifyAllListeners.
     */
    public void resetVisualizationSettings() {
        this.xDirection = 1;
        this.yDirection = -1;
        setPaletteId("Spectral");
        this.epsgProjection = "EPSG:4326";
        this.zoomFactor = 1.0f;
        this.rotationFactor = 0.0f;
        setMapX(0);
        setMapY(0);
        setMapWidth(DEFAULT_MAP_WIDTH);
        setMapHeight(DEFAULT_MAP_HEIGHT);
    }

    /**
     * Adding a listener that is already present has no effect.
     */
    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        if (!selectionChangedListeners.contains(listener))
            selectionChangedListeners.add(listener);
    }

    @Override
    public ISelection getSelection() {
        // Wraps this configuration itself, so each event hands listeners the live object.
        return new StructuredSelection(this);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        if (selectionChangedListeners.contains(listener))
            selectionChangedListeners.remove(listener);
    }

    /**
     * The given selection is ignored; the call only triggers a notification.
     */
    @Override
    public void setSelection(ISelection selection) {
        notifyAllListeners();
    }

    /**
     * Each listener gets its own event built from getSelection. The try covers the whole loop, so
     * an exception from one listener stops delivery to the listeners after it, and the exception
     * is printed rather than thrown.
     */
    public void notifyAllListeners() {
        try {
            for (ISelectionChangedListener l : selectionChangedListeners)
                l.selectionChanged(new SelectionChangedEvent(this, getSelection()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getDepth() {
        return depth;
    }

    /**
     * For example setDepth(0) or setDepth(-5) stores 256, while setDepth(16) stores 16.
     */
    public void setDepth(int depth) {
        this.depth = depth > 0 ? depth : 256;
    }

    public OverlaysVisualizationConfiguration getOverlayVisualizationConfiSections() {
        return overlayVisualizationConfiSections;
    }

    public GridVisualizationConfiguration getGridVisualizationConfiSections() {
        return gridVisualizationConfiSections;
    }

    public ScaleVisualizationConfiguration getScaleVisualizationConfiSections() {
        return scaleVisualizationConfiSections;
    }

    public LabelsVisualizationConfiguration getLabelVisualizationConfiSections() {
        return labelVisualizationConfiSections;
    }

    public LayoutVisualizationConfiguration getLayoutVisualizationConfiSections() {
        return layoutVisualizationConfiSections;
    }

    public MapProjectionVisualizationConfiguration getProjectionsVisualizationConfiSections() {
        return projectionsVisualizationConfiSections;
    }

    public BasemapVisualizationConfiguration getBasemapVisualizationConfiSections() {
        return basemapVisualizationConfiSections;
    }

    /**
     * Same routing as the anonymous listeners in initializePreferences, guarded against a null
     * event; called when this object itself is registered as a listener.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (event != null) {
            handlePreferenceChange(event.getProperty(), event.getNewValue());
        }
    }

    @Override
    public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
        if (event != null) {
            handlePreferenceChange(event.getKey(), event.getNewValue());
        }
    }

    /**
     * Lenient parsing: a Boolean passes through, and any non-zero number is true. The strings
     * true/yes/on/1 and false/no/off/0 are recognised after trimming and ignoring case. Anything
     * else, such as "maybe", returns defaultVal.
     */
    private boolean parseBoolean(Object value, boolean defaultVal) {
        if (value == null)
            return defaultVal;
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.intValue() != 0;
        String s = value.toString().trim();
        if ("true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s))
            return true;
        if ("false".equalsIgnoreCase(s) || "0".equals(s) || "no".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s))
            return false;
        return defaultVal;
    }

    /**
     * Numbers are truncated, so 2.9 gives 2. Strings are trimmed, so " 12 " gives 12, and
     * unparsable text gives defaultVal.
     */
    private int parseInt(Object value, int defaultVal) {
        if (value == null) return defaultVal;
        if (value instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Same rules as parseInt, keeping fractions: " 6.5" gives 6.5f.
     */
    private float parseFloat(Object value, float defaultVal) {
        if (value == null) return defaultVal;
        if (value instanceof Number n) return n.floatValue();
        try {
            return Float.parseFloat(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * A value of the form "label|value" yields the text after the first bar: "Title|Main" gives
     * "Main" and "a|b|c" gives "b". When that part is missing or empty, as in "Main|" or "a||b",
     * the whole string is returned unchanged.
     */
    private String parseString(Object value, String defaultVal) {
        if (value == null)
            return defaultVal;
        String str = value.toString();
        if (str.contains("|")) {
            String[] parts = str.split("\\|");
            if (parts.length > 1 && !parts[1].isEmpty()) {
                return parts[1];
            }
        }
        return str;
    }

    /**
     * A ready Color is returned as it is. An RGB value, or anything parseRGB can read, becomes a
     * new SWT Color on the default display. Anything else returns defaultColor.
     */
    private org.eclipse.swt.graphics.Color parseColor(Object value, org.eclipse.swt.graphics.Color defaultColor) {
        if (value == null)
            return defaultColor;

        if (value instanceof org.eclipse.swt.graphics.Color c)
            return c;
        if (value instanceof org.eclipse.swt.graphics.RGB rgb) {
            return Display.getDefault() != null
                    ? new org.eclipse.swt.graphics.Color(Display.getDefault(), rgb)
                    : defaultColor;
        }

        org.eclipse.swt.graphics.RGB parsedRGB = parseRGB(value, null);
        if (parsedRGB != null && Display.getDefault() != null) {
            return new org.eclipse.swt.graphics.Color(Display.getDefault(), parsedRGB);
        }
        return defaultColor;
    }

    /**
     * Accepts an RGB, a Color's RGB, a number taken as an SWT system-colour constant, "r,g,b"
     * text, or integer text that is also taken as a system-colour constant. Fields after the third
     * are ignored, so "255, 128, 0, 9" gives RGB 255,128,0. A component such as 300 makes the RGB
     * constructor throw, and the result is then defaultRGB.
     */
    private org.eclipse.swt.graphics.RGB parseRGB(Object value, org.eclipse.swt.graphics.RGB defaultRGB) {
        if (value == null)
            return defaultRGB;

        if (value instanceof org.eclipse.swt.graphics.RGB rgb)
            return rgb;
        if (value instanceof org.eclipse.swt.graphics.Color c)
            return c.getRGB();

        if (value instanceof Number n) {
            if (Display.getDefault() != null) {
                try {
                    return Display.getDefault().getSystemColor(n.intValue()).getRGB();
                } catch (Exception e) {
                    return defaultRGB;
                }
            }
            return defaultRGB;
        }

        String s = value.toString().trim();
        if (s.contains(",")) {
            String[] parts = s.split(",");
            if (parts.length >= 3) {
                try {
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    return new org.eclipse.swt.graphics.RGB(r, g, b);
                } catch (Exception e) {
                }
            }
        }

        try {
            int intVal = Integer.parseInt(s);
            if (Display.getDefault() != null) {
                return Display.getDefault().getSystemColor(intVal).getRGB();
            }
        } catch (Exception e) {
        }
        return defaultRGB;
    }

    /**
     * Names are matched after trimming and upper-casing, so "dash" gives SWT.LINE_DASH. Numbers
     * and integer text pass through unchecked, and other text gives defaultStyle.
     */
    private int parseStrokeStyle(Object value, int defaultStyle) {
        if (value == null)
            return defaultStyle;
        if (value instanceof Number n)
            return n.intValue();
        String s = value.toString().trim().toUpperCase();
        switch (s) {
        case "SOLID":
            return org.eclipse.swt.SWT.LINE_SOLID;
        case "DASH":
            return org.eclipse.swt.SWT.LINE_DASH;
        case "DOT":
            return org.eclipse.swt.SWT.LINE_DOT;
        case "DASHDOT":
            return org.eclipse.swt.SWT.LINE_DASHDOT;
        case "DASHDOTDOT":
            return org.eclipse.swt.SWT.LINE_DASHDOTDOT;
        default:
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return defaultStyle;
            }
        }
    }

    /**
     * Dispatches on the exact key string to one section setter, parsing the value with the default
     * shown in each case. Unknown keys and "shapesMapId" change nothing but still notify listeners
     * at the end; only a null key returns without notifying.
     */
    public void handlePreferenceChange(String key, Object newValue) {
        if (key == null)
            return;

        switch (key) {
        case "labelsTitle":
            labelVisualizationConfiSections.setTitle(parseString(newValue, ""));
            break;
        case "labelsTitleFontSize":
            labelVisualizationConfiSections.setTitleFontSize(parseInt(newValue, 8));
            break;
        case "labelsSubTile":
            labelVisualizationConfiSections.setSubTitle(parseString(newValue, ""));
            break;
        case "labelsSubTitleFontSize":
            labelVisualizationConfiSections.setSubTitleFontSize(parseInt(newValue, 6));
            break;
        case "labelsTextFormat":
            labelVisualizationConfiSections.setTextformat(parseString(newValue, "%.1f"));
            break;
        case "labelsFootnote":
            labelVisualizationConfiSections.setFootNote(parseString(newValue, ""));
            break;
        case "labelsFootNoteFontSize":
            labelVisualizationConfiSections.setFootnoteFontSize(parseInt(newValue, 5));
            break;
        case "labelsFontName":
            labelVisualizationConfiSections.setFontName(parseString(newValue, "SansSerif"));
            break;
        case "labelsShowDate":
            labelVisualizationConfiSections.setShowDate(parseBoolean(newValue, true));
            break;
        case "labelsShowMinMax":
            labelVisualizationConfiSections.setShowMinMax(parseBoolean(newValue, true));
            break;

        case "layoutBorderWeight":
            layoutVisualizationConfiSections.setBorderWeight(parseFloat(newValue, 150.0f));
            break;
        // The default colour is a system colour of the default display, or null when no display is
        // available; the same pattern applies to the overlay and colour-bar fill colours.
        case "layoutBackgroundColor":
            layoutVisualizationConfiSections.setBackground(
                    parseColor(newValue, Display.getDefault() != null ? Display.getDefault().getSystemColor(org.eclipse.swt.SWT.COLOR_WIDGET_BACKGROUND) : null));
            break;
        case "layoutInclude":
            layoutVisualizationConfiSections.setInclude(parseBoolean(newValue, true));
            break;
        case "layoutIncludeTitle":
            layoutVisualizationConfiSections.setIncludeTitle(parseBoolean(newValue, true));
            break;
        case "layoutIncludeAxesInfo":
            layoutVisualizationConfiSections.setIncludeAxesInfo(parseBoolean(newValue, true));
            break;
        case "layoutIncludeScaleColorBar":
            layoutVisualizationConfiSections.setIncludeScaleColorBar(parseBoolean(newValue, true));
            break;
        case "layoutIncludeStandardMargin":
            layoutVisualizationConfiSections.setIncludeStandardMargin(parseBoolean(newValue, true));
            break;
        case "layoutIncludeStrokeInfo":
            layoutVisualizationConfiSections.setIncludeStrokeInfo(parseBoolean(newValue, true));
            break;
        case "layoutIncludeFootnotes":
            layoutVisualizationConfiSections.setIncludeFootnotes(parseBoolean(newValue, true));
            break;

        case "overlayVisible":
            overlayVisualizationConfiSections.setVisible(parseBoolean(newValue, false));
            break;
        case "overlayStyle":
            overlayVisualizationConfiSections.setStyle(parseStrokeStyle(newValue, org.eclipse.swt.SWT.LINE_SOLID));
            break;
        case "overlayColor":
            overlayVisualizationConfiSections.setColor(
                    parseColor(newValue, Display.getDefault() != null ? Display.getDefault().getSystemColor(org.eclipse.swt.SWT.COLOR_BLACK) : null));
            break;
        case "overlayWeight":
            overlayVisualizationConfiSections.setWeight(parseFloat(newValue, 1.0f));
            break;

        // The CRS goes to the projection section and also replaces epsgProjection, in the form it
        // arrives in and without passing through formatEpsgCode.
        case "projectionCrs":
            projectionsVisualizationConfiSections.setProjectionCrs(parseString(newValue, "EPSG:4326"));
            setEpsgProjection(parseString(newValue, "EPSG:4326"));
            break;
        case "projectionStdParallelNorth":
            projectionsVisualizationConfiSections.setStdParallelNorth(parseFloat(newValue, 0f));
            break;
        case "projectionCentrerLatNorth":
            projectionsVisualizationConfiSections.setCentrerLatNorth(parseFloat(newValue, 0f));
            break;
        case "projectionCenterLonEast":
            projectionsVisualizationConfiSections.setCenterLonEast(parseFloat(newValue, 0f));
            break;

        case "gridSizeVisible":
            gridVisualizationConfiSections.setVisible(parseBoolean(newValue, false));
            break;
        case "gridOffsetParrallelToEquator":
            gridVisualizationConfiSections.setOffsetParrallelToEquator(parseBoolean(newValue, false));
            break;
        case "gridLabelFont":
            gridVisualizationConfiSections.setLabelFont(parseString(newValue, "SansSerif"));
            break;
        case "gridSizeFont":
            gridVisualizationConfiSections.setSizeFont(parseFloat(newValue, 6.5f));
            break;
        case "gridSpacingNS":
            gridVisualizationConfiSections.setSpacingNS(parseFloat(newValue, 15.0f));
            break;
        case "gridSpacingEW":
            gridVisualizationConfiSections.setSpacingEW(parseFloat(newValue, 15.0f));
            break;
        case "gridStrokeStyle":
            gridVisualizationConfiSections.setStrokeStyle(parseStrokeStyle(newValue, org.eclipse.swt.SWT.LINE_SOLID));
            break;
        case "gridStrokeWeight":
            gridVisualizationConfiSections.setWeight(parseFloat(newValue, 50.0f));
            break;
        // The grid colour is stored as an RGB, while overlay, layout and colour-bar fill colours
        // are stored as Color objects.
        case "gridStrokeColor":
            gridVisualizationConfiSections.setColor(parseRGB(newValue, new org.eclipse.swt.graphics.RGB(0, 0, 0)));
            break;

        case "basemapVisible":
            basemapVisualizationConfiSections.setVisible(parseBoolean(newValue, true));
            break;
        case "basemapOpacity":
            basemapVisualizationConfiSections.setOpacity(parseInt(newValue, 85));
            break;
        case "shapesMapId":
            break;
        case "basemapType":
            basemapVisualizationConfiSections.setBasemapType(parseString(newValue, "RASTER_SHADED_RELIEF"));
            break;

        case "colorBarLength":
            scaleVisualizationConfiSections.setLength(parseFloat(newValue, 60.0f));
            break;
        case "colorbarGap":
            scaleVisualizationConfiSections.setGap(parseInt(newValue, 0));
            break;
        case "colorbarFillColor":
            scaleVisualizationConfiSections.setFillColor(
                    parseColor(newValue, Display.getDefault() != null ? Display.getDefault().getSystemColor(org.eclipse.swt.SWT.COLOR_GRAY) : null));
            break;
        case "colorbarBorderweight":
            scaleVisualizationConfiSections.setBorderweight(parseInt(newValue, 100));
            break;
        case "colorbarOutliersStatus":
            scaleVisualizationConfiSections.setOutliersOn(parseInt(newValue, 0));
            break;
        // setPaletteId writes the palette to the scale section as well, so the section receives
        // the value twice and the paletteId field stays in step.
        case "colorBarPaletteId":
            String newPal = parseString(newValue, "Spectral");
            scaleVisualizationConfiSections.setColorBarPaletteId(newPal);
            setPaletteId(newPal);
            break;
        case "reverseColorBar":
            scaleVisualizationConfiSections.setReverseColorBar(parseBoolean(newValue, false));
            break;
        case "colorbarLocation":
            scaleVisualizationConfiSections.setLocation(parseInt(newValue, 0));
            break;
        case "customScaleCaption":
            scaleVisualizationConfiSections.setCustomCaption(parseString(newValue, "Scale Caption"));
            break;
        case "rangeAlwaysFit":
            scaleVisualizationConfiSections.setAlwaysFit(parseBoolean(newValue, false));
            break;
        case "rangeFitToData":
            scaleVisualizationConfiSections.setFitToData(parseBoolean(newValue, false));
            break;
        case "rangeBarVisible":
            scaleVisualizationConfiSections.setRangeBarVisible(parseBoolean(newValue, true));
            break;
        case "axisBarsVisible":
            scaleVisualizationConfiSections.setAxisBarsVisible(parseBoolean(newValue, true));
            break;
        case "shapeKind":
            scaleVisualizationConfiSections.setShape(parseInt(newValue, 0));
            break;
        case "ticksMajorDivisions":
            scaleVisualizationConfiSections.setMajorDivisions(parseInt(newValue, 5));
            break;
        case "ticksMinorDivisions":
            scaleVisualizationConfiSections.setMinorDivisions(parseInt(newValue, 2));
            break;
        case "ticksCaptionMode":
            scaleVisualizationConfiSections.setCaptionMode(parseInt(newValue, 0));
            break;
        case "ticksCaptionLocation":
            scaleVisualizationConfiSections.setCaptionLocation(parseInt(newValue, 0));
            break;
        case "majorTickLength":
            scaleVisualizationConfiSections.setMajorTickLength(parseInt(newValue, 0));
            break;
        case "tickFontSize":
            scaleVisualizationConfiSections.setTickFontSize(parseFloat(newValue, 11.0f));
            break;
        case "ticksCaptionFontSize":
            scaleVisualizationConfiSections.setCaptionFontSize(parseFloat(newValue, 11.0f));
            break;
        case "ticksLabelFormat":
            scaleVisualizationConfiSections.setLabelFormat(parseString(newValue, "%.1f"));
            break;
        case "unitMode":
            scaleVisualizationConfiSections.setUnitStyle(parseInt(newValue, 0));
            break;
        case "unitExponent":
            scaleVisualizationConfiSections.setUnitExponent(parseInt(newValue, 1));
            break;
        case "unitMult":
            scaleVisualizationConfiSections.setUnitMult(parseInt(newValue, 1));
            break;
        case "unitOfScale":
            scaleVisualizationConfiSections.setUnitOf(parseInt(newValue, 1));
            break;
        default:
            break;
        }
        // Runs for every non-null key, so each preference event produces one selection event per
        // listener.
        notifyAllListeners();
    }
}
