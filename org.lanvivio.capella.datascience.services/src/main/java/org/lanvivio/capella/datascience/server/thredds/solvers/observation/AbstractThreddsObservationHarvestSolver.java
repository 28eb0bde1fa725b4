/*
 * Decides whether a THREDDS dataset holds observations of the one type that each subclass picks,
 * and builds the EMF command that adds matching capabilities under that dataset. The harvest first
 * applies matchesResolutionKind and the predicate from createMatchPredicate as cheap filters on
 * requested kinds, names and URLs. createCommand then reuses or fetches an NcML model through
 * findOrCreateNcml and classifies it. Only when the detected type equals getObservationType does
 * it ask ObservationCapabilitiesFactory for a typed capability and add it together with the NcML.
 * If that command cannot be built or run, it falls back to adding the NcML alone.
 * resolveServiceUrl supplies the location stored in the built models.
 */
package org.lanvivio.capella.datascience.server.thredds.solvers.observation;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsNcmlGetCapabilitiesElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsObservationGetCapabilitiesElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.services.ObservationCapabilitiesFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.ObservationType;
import org.eclipse.polarsys.capella.datascience.thredds.services.TDSNcmlCapabilities;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsServiceHarvestingSolver;
import org.lanvivio.capella.datascience.server.thredds.solvers.ThreddsSolverLogUtil;
import org.lanvivio.capella.datascience.services.wms.NcmlRequestHandler;
import org.lanvivio.capella.datascience.services.wms.Odap2NcmlRequestHandler;

/**
 * Base solver for observation-specific THREDDS harvesting.
 */
public abstract class AbstractThreddsObservationHarvestSolver extends ThreddsServiceHarvestingSolver {

    /**
     * Used only for per-URL fetch failures in findOrCreateNcml; all other messages go through
     * ThreddsSolverLogUtil.
     */
    private static final Logger logger = Logger.getLogger(AbstractThreddsObservationHarvestSolver.class);

    /**
     * Each subclass returns one fixed constant, which drives the resolution kind, the quick
     * rejection in the predicate, the idempotency check, the classification match and which typed
     * capability the factory builds.
     */
    public abstract ObservationType getObservationType();

    @Override
    public String getResolutionKind() {
        // Lower-cases the type code with the root locale so the result does not depend on the
        // default locale; a code "Abc" gives "abc", which is the form compared in
        // matchesResolutionKind.
        return getObservationType().getCode().toLowerCase(Locale.ROOT);
    }

    /**
     * Override to also accept the generic ncml, odap and opendap resolution kinds.
     */
    @Override
    public boolean matchesResolutionKind(List<String> requestedResolutions) {
        // No requested kinds means no filter, so every observation solver accepts; a request of
        // ["ncml"] is also accepted by every subclass, since the generic kinds below are shared.
        if (requestedResolutions == null || requestedResolutions.isEmpty()) {
            return true;
        }
        if (requestedResolutions.contains(getResolutionKind())) {
            return true;
        }
        if (requestedResolutions.contains("ncml")) {
            return true;
        }
        // Both spellings are compared as exact list entries, so only the lower-case strings match;
        // a mixed-case entry such as "OpenDAP" is not accepted here.
        if (requestedResolutions.contains("odap") || requestedResolutions.contains("opendap")) {
            return true;
        }
        return false;
    }

    /**
     * Match predicate: dataset has an NcML/OpenDAP service or an NcML/XML service URL,
     * an NcML/XML or http/file URL, or an NcML/XML name.
     *
     * Datasets whose name/URL heuristics point to another observation type are rejected.
     */
    @Override
    protected java.util.function.Predicate<TDSDataset> createMatchPredicate() {
        // The predicate does no network access; a dataset passes if any of the service, URL or
        // name tests hits and the quick classification does not name a different type.
        return dataset -> {
            if (dataset == null) {
                return false;
            }
            boolean hasServiceMatch = false;
            if (dataset.getServiceUrls() != null && !dataset.getServiceUrls().isEmpty()) {
                // Service keys are matched by substring after upper-casing, so keys "OpenDAP" and
                // "NcML" both count; null values are filtered out before lower-casing.
                hasServiceMatch = dataset.getServiceUrls().keySet().stream().anyMatch(k ->
                        k.toUpperCase(Locale.ROOT).contains("NCML")
                        || k.toUpperCase(Locale.ROOT).contains("OPENDAP")
                        || k.toUpperCase(Locale.ROOT).contains("ODAP"))
                || dataset.getServiceUrls().values().stream().filter(Objects::nonNull).anyMatch(v -> {
                    String lower = v.toLowerCase(Locale.ROOT);
                    return lower.endsWith(".ncml") || lower.endsWith(".xml")
                            || lower.contains(".ncml") || lower.contains(".xml");
                });
            }
            boolean hasUrlMatch = false;
            if (dataset.getUrl() != null && !dataset.getUrl().trim().isEmpty()) {
                String lower = dataset.getUrl().toLowerCase(Locale.ROOT);
                // Any http, https or file URL counts here, so most datasets reach the classifier
                // check even without an NcML or XML extension.
                hasUrlMatch = lower.endsWith(".ncml") || lower.endsWith(".xml")
                        || lower.contains(".ncml") || lower.contains(".xml")
                        || lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file:");
            }
            boolean hasNameMatch = false;
            if (dataset.getName() != null && !dataset.getName().trim().isEmpty()) {
                String lower = dataset.getName().toLowerCase(Locale.ROOT);
                // Names count only by suffix, e.g. "obs.ncml" passes but "obs.ncml.gz" does not.
                hasNameMatch = lower.endsWith(".ncml") || lower.endsWith(".xml");
            }

            if (!hasServiceMatch && !hasUrlMatch && !hasNameMatch) {
                return false;
            }
            
            // Pre-check using string heuristics to avoid fetching NcML for obviously non-matching types
            org.eclipse.polarsys.capella.datascience.thredds.services.ObservationType quickType = 
                    ObservationNcmlClassifier.classify(null, dataset.getName(), dataset.getUrl());
            
            // A null quick type means name and URL were inconclusive, so the dataset still passes
            // and is classified again from its NcML in createCommand.
            if (quickType != null && quickType != getObservationType()) {
                return false;
            }
            return true;
        };
    }

    /**
     * Attempt to resolve the NcML content and run observation classification.
     * If classification matches, creates observation-specific capabilities.
     */
    @Override
    public List<Command> createCommand(EditingDomain editingDomain, Object ds) {
        // Non-dataset input, any skip and any caught exception all end in a one-element list
        // holding UnexecutableCommand, never an empty list.
        if (ds instanceof TDSDataset dataset) {
            // Check if dataset already has observation capabilities of this type
            // (idempotency: avoid adding duplicates)
            boolean alreadySpecialized = dataset.getChildren().stream()
                    .anyMatch(c -> c instanceof TDSNcmlCapabilities ncmlCap
                            && getObservationType().getCode().equalsIgnoreCase(ncmlCap.getName()));
            // The match compares the child's name with the type code ignoring case, so a generic
            // NcML child with another name does not block specialization.
            if (alreadySpecialized) {
                return List.of(UnexecutableCommand.INSTANCE);
            }

            try {
                // May reuse NcML from an existing child or fetch it over the network; a null
                // result is the controlled skip and ends here without a command.
                NetcdfType ncml = findOrCreateNcml(dataset);
                if (ncml == null) {
                    ThreddsSolverLogUtil.info(String.format("  [%s] No NcML/XML content could be resolved for dataset '%s'",
                            getClass().getSimpleName(), dataset.getName()));
                    return List.of(UnexecutableCommand.INSTANCE);
                }

                // Unlike the quick check in the predicate, this call passes the resolved NcML, so
                // content as well as name and URL is available to the classifier.
                org.eclipse.polarsys.capella.datascience.thredds.services.ObservationType detectedType = 
                        ObservationNcmlClassifier.classify(ncml, dataset.getName(), dataset.getUrl());
                
                ThreddsSolverLogUtil.logClassification(dataset.getName(), dataset.getUrl(),
                        ncml.getLocation() != null ? ncml.getLocation() : "", "", null, detectedType,
                        "Evaluated by " + getClass().getSimpleName());

                // A null or different detection only logs the skip; control then falls through to
                // the final unexecutable return.
                if (detectedType != getObservationType()) {
                    ThreddsSolverLogUtil.info(String.format("  [%s] Dataset '%s' classified as %s (expected %s) -> skipping",
                            getClass().getSimpleName(), dataset.getName(),
                            detectedType != null ? detectedType.getCode() : "null", getObservationType().getCode()));
                } else {
                    ThreddsSolverLogUtil.info(String.format("  [%s] Specializing dataset '%s' into %s capability subnode",
                            getClass().getSimpleName(), dataset.getName(), detectedType.getCode()));

                    // Computed once and handed to the factory as the service location of the typed
                    // capability.
                    String serviceUrl = resolveServiceUrl(dataset);
                    TDSNcmlCapabilities specializedCapability = null;
                    // A factory failure is contained here so the generic NcML path below can still
                    // run; specializedCapability then stays null.
                    try {
                        specializedCapability = ObservationCapabilitiesFactory.createObservationCapabilities(getObservationType(), ncml, serviceUrl);
                    } catch (Exception e) {
                        ThreddsSolverLogUtil.warn(String.format("  [%s] Failed creating %s capability, will fallback to generic NcML: %s",
                                getClass().getSimpleName(), getObservationType().getCode(), e.getMessage()));
                    }

                    Object o = null;
                    
                    // The typed command adds both the capability and the NcML model as children,
                    // in that order.
                    if (specializedCapability != null) {
                        if (editingDomain != null) {
                            o = editingDomain.createCommand(AddThreddsObservationGetCapabilitiesElementsCommand.class,
                                    new org.eclipse.emf.edit.command.CommandParameter(dataset,
                                            org.eclipse.polarsys.capella.datascience.thredds.threddsPackage.eINSTANCE.getTDSElement_Children(),
                                            Arrays.asList(specializedCapability, ncml)));
                        }

                        // When the editing domain is null or yields a command that cannot execute,
                        // the command is built directly with the same owner, feature and values.
                        if (o == null || !((Command) o).canExecute()) {
                            o = new AddThreddsObservationGetCapabilitiesElementsCommand(editingDomain, dataset,
                                    org.eclipse.polarsys.capella.datascience.thredds.threddsPackage.eINSTANCE.getTDSElement_Children(),
                                    Arrays.asList(specializedCapability, ncml));
                        }
                    }

                    // Reached when the factory failed or neither typed command could execute; only
                    // the NcML model is added on this path.
                    if (o == null || !((Command) o).canExecute()) {
                        // Fall back to the generic NcML command
                        ThreddsSolverLogUtil.info(String.format("  [%s] Observation command cannot execute; falling back to generic NcML command for dataset '%s'",
                                getClass().getSimpleName(), dataset.getName()));
                        if (editingDomain != null) {
                            o = editingDomain.createCommand(AddThreddsNcmlGetCapabilitiesElementsCommand.class,
                                    new org.eclipse.emf.edit.command.CommandParameter(dataset,
                                            org.eclipse.polarsys.capella.datascience.thredds.threddsPackage.eINSTANCE.getTDSElement_Children(),
                                            Arrays.asList(ncml)));
                        }
                        if (o == null || !((Command) o).canExecute()) {
                            o = new AddThreddsNcmlGetCapabilitiesElementsCommand(editingDomain, dataset,
                                    org.eclipse.polarsys.capella.datascience.thredds.threddsPackage.eINSTANCE.getTDSElement_Children(),
                                    Arrays.asList(ncml));
                        }
                    }

                    // If even the directly built generic command cannot execute, nothing is
                    // returned here and the method ends with the unexecutable command.
                    if (o != null && ((Command) o).canExecute()) {
                        ThreddsSolverLogUtil.logCommandCreated(getClass().getSimpleName(), (Command) o, dataset);
                        return List.of((Command) o);
                    }
                }
            } catch (Exception e) {
                // Catches failures not handled above, such as network or classification errors,
                // and logs them with the type code before the unexecutable result is returned.
                ThreddsSolverLogUtil.error(String.format("Error during observation specialization (%s): %s",
                        getObservationType().getCode(), e.getMessage()), e);
            }
        }
        return List.of(UnexecutableCommand.INSTANCE);
    }

    /**
     * Obtain the NcML model: either from an already-existing TDSNcmlCapabilities child,
     * or by fetching from the service URLs or as a last resort building from ODAP.
     *
     * Safety: if no usable URL found → return null (controlled skip).
     */
    protected NetcdfType findOrCreateNcml(TDSDataset dataset) {
        // 1) Check if NcML was already added
        for (Object child : dataset.getChildren()) {
            // The first NcML child with a non-null model is returned as is, with no network access
            // and its location left unchanged.
            if (child instanceof TDSNcmlCapabilities ncmlCap) {
                if (ncmlCap.getNcmlCapabilities() != null) {
                    return ncmlCap.getNcmlCapabilities();
                }
            }
        }

        // 2) Build a list of candidate URLs, NcML-looking ones first.
        List<String> candidates = new ArrayList<>();
        Map<String, String> services = dataset.getServiceUrls();
        
        if (services != null) {
            for (Map.Entry<String, String> e : services.entrySet()) {
                // Pass one takes every non-null value whose key contains NCML, in map iteration
                // order.
                if (e.getKey().toUpperCase(Locale.ROOT).contains("NCML") && e.getValue() != null) {
                    candidates.add(e.getValue());
                }
            }
            // Pass two adds values that look like NcML or XML files by extension substring,
            // skipping ones already listed.
            for (Map.Entry<String, String> e : services.entrySet()) {
                String val = e.getValue();
                if (val != null) {
                    String lower = val.toLowerCase(Locale.ROOT);
                    if ((lower.endsWith(".ncml") || lower.endsWith(".xml")
                            || lower.contains(".ncml") || lower.contains(".xml")) && !candidates.contains(val)) {
                        candidates.add(val);
                    }
                }
            }
        }
        
        // The dataset URL goes in this early only if it looks like NcML or XML; otherwise it is
        // appended after the HTTPServer and file services.
        if (dataset.getUrl() != null && !dataset.getUrl().trim().isEmpty()) {
            String lower = dataset.getUrl().toLowerCase(Locale.ROOT);
            if (lower.endsWith(".ncml") || lower.endsWith(".xml") || lower.contains(".ncml") || lower.contains(".xml")) {
                if (!candidates.contains(dataset.getUrl())) {
                    candidates.add(dataset.getUrl());
                }
            }
        }
        
        if (services != null) {
            for (Map.Entry<String, String> e : services.entrySet()) {
                String key = e.getKey().toUpperCase(Locale.ROOT);
                // HTTPServer and FILE entries are kept as late candidates, and their fileServer
                // paths feed the NcML derivation below.
                if (key.contains("HTTPSERVER") || key.contains("FILE")) {
                    if (e.getValue() != null && !candidates.contains(e.getValue())) {
                        candidates.add(e.getValue());
                    }
                }
            }
        }
        
        // Appends the dataset URL if still absent, so a non-blank dataset URL is always among the
        // candidates.
        if (dataset.getUrl() != null && !dataset.getUrl().trim().isEmpty() && !candidates.contains(dataset.getUrl())) {
            candidates.add(dataset.getUrl());
        }
        
        // Add NcML equivalents for fileServer/dodsC URLs to be tried first
        List<String> derivedNcmlUrls = new ArrayList<>();
        // Each fileServer or dodsC path is rewritten to the ncml endpoint; for example, candidates
        // [x/a.ncml, host/thredds/fileServer/obs/a.nc] are tried as [host/thredds/ncml/obs/a.nc,
        // x/a.ncml, host/thredds/fileServer/obs/a.nc].
        for (String cand : candidates) {
            if (cand.contains("/thredds/fileServer/")) {
                String derived = cand.replace("/thredds/fileServer/", "/thredds/ncml/");
                if (!candidates.contains(derived) && !derivedNcmlUrls.contains(derived)) {
                    derivedNcmlUrls.add(derived);
                }
            }
            if (cand.contains("/thredds/dodsC/")) {
                String derived = cand.replace("/thredds/dodsC/", "/thredds/ncml/");
                if (!candidates.contains(derived) && !derivedNcmlUrls.contains(derived)) {
                    derivedNcmlUrls.add(derived);
                }
            }
        }
        // Put derivedNcmlUrls at the beginning of candidates so they are fetched first
        candidates.addAll(0, derivedNcmlUrls);

        // Process candidates
        for (String url : candidates) {
            // Candidates are tried in order and the first non-null model wins; a failing URL is
            // only logged, and the next one is tried.
            try {
                NcmlRequestHandler handler = new NcmlRequestHandler(url); // Use URL directly, no name normalization
                NetcdfType type = handler.getCapabilitiesAsNetcdfType();
                if (type != null) {
                    // The model's location is set to the URL chosen by resolveServiceUrl, not to
                    // the URL it was fetched from.
                    type.setLocation(resolveServiceUrl(dataset));
                    return type;
                }
            } catch (Exception e) {
                logger.warn("Could not fetch NcML from " + url + ": " + e.getMessage());
            }
        }

        // 3) ODAP fallback: only if no NcML could be found
        if (services != null) {
            // Only the first key containing OPENDAP or ODAP in map iteration order is tried; any
            // other OpenDAP entries are ignored.
            Optional<Map.Entry<String, String>> odapOpt = services.entrySet().stream()
                    .filter(s -> s.getKey().toUpperCase(Locale.ROOT).contains("OPENDAP")
                              || s.getKey().toUpperCase(Locale.ROOT).contains("ODAP"))
                    .findFirst();
            
            if (odapOpt.isPresent()) {
                try {
                    String odapUrl = odapOpt.get().getValue();
                    Odap2NcmlRequestHandler handler = new Odap2NcmlRequestHandler(odapUrl);
                    NetcdfType type = handler.getOdapCapabilitiesAsNetcdfType();
                    if (type != null) {
                        // Here the location is the OpenDAP URL itself, unlike on the NcML path
                        // above.
                        type.setLocation(odapUrl);
                        return type;
                    }
                } catch (Exception e) {
                    logger.warn("Could not fetch OpenDAP NcML from " + odapOpt.get().getValue() + ": " + e.getMessage());
                }
            }
        }

        // Null makes createCommand log that no content was resolved and return the unexecutable
        // command.
        return null; // controlled skip
    }

    /**
     * Resolve service URL for the dataset — prefer OPENDAP, then NcML, then NcML/XML service URLs, then URL.
     */
    protected String resolveServiceUrl(TDSDataset dataset) {
        // The exact keys below are checked case-sensitively in this order, so a key spelled
        // "Opendap" misses them all and reaches the value scan.
        Map<String, String> services = dataset.getServiceUrls();
        if (services != null) {
            if (services.containsKey("OpenDAP")) {
                return services.get("OpenDAP");
            }
            if (services.containsKey("OPENDAP")) {
                return services.get("OPENDAP");
            }
            if (services.containsKey("NCML")) {
                return services.get("NCML");
            }
            if (services.containsKey("NcML")) {
                return services.get("NcML");
            }
            if (services.containsKey("ncml")) {
                return services.get("ncml");
            }
            // Returns the first value ending in .ncml or .xml in map iteration order; unlike the
            // predicate, a match in the middle of a URL does not count here.
            for (Map.Entry<String, String> e : services.entrySet()) {
                if (e.getValue() != null) {
                    String lower = e.getValue().toLowerCase(Locale.ROOT);
                    if (lower.endsWith(".ncml") || lower.endsWith(".xml")) {
                        return e.getValue();
                    }
                }
            }
        }
        // A missing dataset URL gives the empty string instead of null.
        return dataset.getUrl() != null ? dataset.getUrl() : "";
    }
}
