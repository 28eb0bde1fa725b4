/*
 * Resolves proxy references in a THREDDS server, catalog and dataset model that is split across a
 * main file and separate fragment files, and tracks which tree nodes have been loaded.
 * loadFragmentAsync is the main entry point. It claims a node in the shared loading set and runs
 * resolveChildrenInPlace in a background job while holding the ResourceSet's monitor. It then
 * marks the node loaded and hands off to scheduleViewerRefresh on the UI thread.
 * resolveChildrenInPlace swaps each proxy child for what resolveProxy loads, and resolveProxy
 * falls back through workspace, alternate-project and host filesystem locations when a fragment
 * file is missing. The two static sets are shared by every caller in the JVM, so a node stays
 * marked until clearLoaded or clearAllLoaded removes it.
 */
package org.lanvivio.capella.datascience.thredds.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServer;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.ui.progress.UIJob;

/**
 * Utility class to manage the lifecycle of TDS fragments and their proxies.
 * Consolidates logic for resolution, asynchronous loading, and tracking loaded states.
 */
public class ThreddsFragmentUtils {
    
    private static final Logger logger = Logger.getLogger(ThreddsFragmentUtils.class);
    
    /**
     * These three extensions are the names isFragmentFileName accepts; registerResourceFactories
     * maps each of them, plus xmi, to the XMI parser.
     */
    public static final String THREDDS_EXTENSION = "thredds";
    public static final String THREDDS_FRAGMENT_EXTENSION = "thredds_fragment";
    public static final String LEGACY_FRAGMENT_EXTENSION = "fragment";
    /**
     * Appended to a main file's base name to find its fragment folder; for example, cat.thredds
     * keeps its fragments in cat_fragments beside it.
     */
    public static final String DEFAULT_FRAGMENTS_SUBDIR_SUFFIX = "_fragments";
    
    // Track loading state per node
    private static final Set<Object> loadingNodes = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Track whether the node has been initialized
    private static final Set<Object> loadedNodes = Collections.newSetFromMap(new ConcurrentHashMap<>());

    
    /**
     * Can be called repeatedly: each call puts a fresh XMI factory under the same keys,
     * overwriting the previous entries, and registers the model package again. A null set is
     * ignored, so callers need not check.
     */
    public static void registerResourceFactories(ResourceSet resourceSet) {
        if (resourceSet == null) return;
        
        XMIResourceFactoryImpl xmiFactory = new XMIResourceFactoryImpl();
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(THREDDS_EXTENSION, xmiFactory);
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(THREDDS_FRAGMENT_EXTENSION, xmiFactory);
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(LEGACY_FRAGMENT_EXTENSION, xmiFactory);
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xmi", xmiFactory);

        // Registering the package under its namespace URI in the set's own registry lets the
        // loader map that namespace in model and fragment files to the generated thredds classes,
        // even if the global registry does not hold it.
        resourceSet.getPackageRegistry().put(
            "http://www.eclipse.org.lanvivio/capella/datascience/thredds/0.1", 
            threddsPackage.eINSTANCE);
    }
    
    /**
     * An object counts as a proxy if EMF reports eIsProxy or if it still carries a proxy URI. Null
     * and non-EObject values are never proxies.
     */
    public static boolean isProxy(Object object) {
        if (object == null) return false;
        if (object instanceof EObject) {
            EObject eObj = (EObject) object;
            if (eObj.eIsProxy()) return true;
            if (eObj instanceof InternalEObject) {
                if (((InternalEObject) eObj).eProxyURI() != null) return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the raw, possibly relative proxy URI, or null when the object is null, is not an
     * InternalEObject, or is not a proxy.
     */
    public static URI getProxyURI(EObject object) {
        if (object instanceof InternalEObject) {
            return ((InternalEObject) object).eProxyURI();
        }
        return null;
    }
    
    /**
     * Recursively checks if the object hierarchy contains any unresolved proxies.
     */
    public static boolean hasUnresolvedProxies(Object parent) {
        // Depth-first search that stops at the first proxy found. The node itself is checked
        // before its children, so a proxy parent is reported without touching its contents. Each
        // model type walks its own list (servers, catalogs, elements or children), and any type
        // not matched below counts as having no proxies.
        if (parent == null) return false;
        
        if (isProxy(parent)) return true;

        if (parent instanceof TDSServersRegistry) {
            for (TDSServer server : ((TDSServersRegistry) parent).getServers()) {
                if (hasUnresolvedProxies(server)) return true;
            }
            return false;
        }
        
        if (parent instanceof TDSServer) {
            for (TDSCatalog cat : ((TDSServer) parent).getCatalogs()) {
                if (hasUnresolvedProxies(cat)) return true;
            }
            return false;
        }
        
        if (parent instanceof TDSCatalog) {
            for (TDSElement elem : ((TDSCatalog) parent).getElements()) {
                if (hasUnresolvedProxies(elem)) return true;
            }
            return false;
        }
        
        if (parent instanceof TDSCatalogRef) {
            for (TDSElement child : ((TDSCatalogRef) parent).getChildren()) {
                if (hasUnresolvedProxies(child)) return true;
            }
            return false;
        }
        
        if (parent instanceof TDSDataset) {
            for (TDSElement child : ((TDSDataset) parent).getChildren()) {
                if (hasUnresolvedProxies(child)) return true;
            }
            return false;
        }
        
        if (parent instanceof TDSElement) {
            for (TDSElement child : ((TDSElement) parent).getChildren()) {
                if (hasUnresolvedProxies(child)) return true;
            }
            return false;
        }
        
        // Lets a caller pass a plain list of nodes and get one answer for all of them; nested
        // lists are walked the same way.
        if (parent instanceof List) {
            for (Object item : (List<?>) parent) {
                if (hasUnresolvedProxies(item)) return true;
            }
            return false;
        }
        
        return false;
    }
    
    /**
     * Resolves a single proxy reference using EcoreUtil and manual resource resolution if needed.
     */
    public static EObject resolveProxy(EObject proxy, EObject context, ResourceSet resourceSet) {
        // The result is the loaded target; or the proxy itself when it is not an InternalEObject
        // or has no proxy URI; or whatever EcoreUtil.resolve returns when manual loading yields no
        // content. Manual loading runs only when a ResourceSet is given. With only a context
        // object, resolution goes straight to EcoreUtil.
        if (proxy == null) return null;
        
        if (proxy instanceof InternalEObject) {
            InternalEObject internal = (InternalEObject) proxy;
            URI proxyURI = internal.eProxyURI();
            if (proxyURI == null) return proxy;
            
            URI resolvedURI = proxyURI;
            // A relative proxy URI is resolved against the context's own resource, or failing that
            // against the first resource in the set that has a URI and content. Example:
            // part/a.thredds_fragment#//@elements.0 against platform:/resource/P/main.thredds
            // gives platform:/resource/P/part/a.thredds_fragment#//@elements.0. If no base is
            // found, the URI stays relative.
            if (proxyURI.isRelative()) {
                URI baseURI = null;
                if (context != null && context.eResource() != null && context.eResource().getURI() != null) {
                    baseURI = context.eResource().getURI();
                } else if (resourceSet != null && !resourceSet.getResources().isEmpty()) {
                    for (Resource r : resourceSet.getResources()) {
                        if (r.getURI() != null && !r.getContents().isEmpty()) {
                            baseURI = r.getURI();
                            break;
                        }
                    }
                }
                if (baseURI != null) {
                    resolvedURI = proxyURI.resolve(baseURI);
                }
            }
            
            // Manual resolution via ResourceSet
            if (resourceSet != null) {
                registerResourceFactories(resourceSet);
                Resource res = null;
                // Trimming the fragment leaves the file URI used to find or load the resource; the
                // fragment is applied later against the loaded content.
                URI targetURI = resolvedURI.trimFragment();
                
                // Self-heal: if the expected workspace file is missing, try to locate the
                // file under a host "workspace" folder on the filesystem and copy it into the workspace.
                if (targetURI.isPlatformResource()) {
                    // toPlatformString(true) decodes the path. Any remaining encoded '#' sequences
                    // and a trailing '#' are then removed so the workspace lookup sees a plain
                    // file path; for example, /P/dir/f.thredds_fragment# becomes
                    // /P/dir/f.thredds_fragment.
                    String platformPath = targetURI.toPlatformString(true);
                    if (platformPath != null && platformPath.contains("%23")) {
                        platformPath = platformPath.replace("%23", "");
                    }
                    if (platformPath != null && platformPath.endsWith("#")) {
                        platformPath = platformPath.substring(0, platformPath.length() - 1);
                    }
                    try {
                        // getFile returns a handle whether or not the file exists, so exists() can
                        // test it. The copy happens only when the workspace file is missing and a
                        // matching regular file is found on the host disk. The project and parent
                        // folders are created first because IFile.create fails when its parent
                        // does not exist.
                        IFile expectedFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(platformPath));
                        if (!expectedFile.exists()) {
                            File hostFile = findHostFragmentFile(platformPath);
                            if (hostFile != null && hostFile.exists() && hostFile.isFile()) {
                                // Ensure containers exist
                                if (expectedFile.getProject() != null) {
                                    ensureProjectExists(expectedFile.getProject());
                                }
                                if (expectedFile.getParent() instanceof IFolder) {
                                    ensureFolderExists((IFolder) expectedFile.getParent());
                                }
                                try (InputStream is = new FileInputStream(hostFile)) {
                                    // Passing true forces the create even if the workspace and the
                                    // disk are out of sync; try-with-resources closes the host
                                    // stream.
                                    expectedFile.create(is, true, new NullProgressMonitor());
                                }
                            }
                        }
                    } catch (Throwable t) {
                        // Any failure here, including errors that are not exceptions, is only
                        // logged at debug level, so the normal load below still runs.
                        logger.debug("Auto-heal from host failed for " + platformPath + ": " + t.getMessage());
                    }
                }
                try {
                    // A resource already registered in the set is reused; if it never loaded or
                    // came back empty, it is unloaded and loaded again with the set's options, so
                    // an earlier failed attempt does not stick. An unknown URI is demand-loaded
                    // instead. getResource with true throws on a missing or unreadable file, which
                    // sends control into the fallbacks below.
                    res = resourceSet.getResource(targetURI, false);
                    if (res != null) {
                        if (!res.isLoaded() || res.getContents().isEmpty()) {
                            res.unload();
                            res.load(resourceSet.getLoadOptions());
                        }
                    } else {
                        res = resourceSet.getResource(targetURI, true);
                    }
                } catch (Exception e) {
                    // Secondary fallback: try alternate workspace location and host file path
                    if (targetURI.isPlatformResource()) {
                        String platformPath = targetURI.toPlatformString(true);
                        if (platformPath != null && platformPath.contains("%23")) {
                            platformPath = platformPath.replace("%23", "");
                        }
                        if (platformPath != null && platformPath.endsWith("#")) {
                            platformPath = platformPath.substring(0, platformPath.length() - 1);
                        }
                        try {
                            IFile altFile = findAlternateWorkspaceFile(platformPath);
                            if (altFile != null && altFile.exists()) {
                                URI altURI = URI.createPlatformResourceURI(altFile.getFullPath().toString(), true);
                                res = resourceSet.getResource(altURI, false);
                                if (res != null) {
                                    if (!res.isLoaded() || res.getContents().isEmpty()) {
                                        res.unload();
                                        res.load(resourceSet.getLoadOptions());
                                    }
                                } else {
                                    res = resourceSet.getResource(altURI, true);
                                }
                            }
                        } catch (Throwable t2) {
                            logger.debug("Alternate workspace resolution failed: " + t2.getMessage());
                        }
                        
                        // Tertiary fallback: try loading by file URI directly from host file location
                        if (res == null || res.getContents().isEmpty()) {
                            try {
                                File hostFile = findHostFragmentFile(platformPath);
                                if (hostFile != null && hostFile.exists() && hostFile.isFile()) {
                                    URI fileURI = URI.createFileURI(hostFile.getAbsolutePath());
                                    res = resourceSet.getResource(fileURI, false);
                                    if (res != null) {
                                        if (!res.isLoaded() || res.getContents().isEmpty()) {
                                            res.unload();
                                            res.load(resourceSet.getLoadOptions());
                                        }
                                    } else {
                                        res = resourceSet.getResource(fileURI, true);
                                    }
                                }
                            } catch (Throwable t3) {
                                logger.debug("Host file URI resolution failed: " + t3.getMessage());
                            }
                        }
                    }
                    // This warning is logged only when every attempt left no usable content;
                    // resolution then falls through to EcoreUtil below.
                    if (res == null || res.getContents().isEmpty()) {
                        logger.warn("Could not load fragment resource from URI " + resolvedURI + ": " + e.getMessage());
                    }
                }

                // A fragment that is empty, '/' or '#/' selects the first root object. Any other
                // fragment is looked up in the loaded resource; if it names nothing, the first
                // root object is returned instead, so the caller gets the file's root rather than
                // the proxy.
                if (res != null && !res.getContents().isEmpty()) {
                    String fragment = resolvedURI.fragment();
                    if (fragment != null && !fragment.isEmpty() && !"/".equals(fragment) && !"#/".equals(fragment)) {
                        EObject target = res.getEObject(fragment);
                        return target != null ? target : res.getContents().get(0);
                    } else {
                        // If fragment is just root, return the first content
                        return res.getContents().get(0);
                    }
                }
            }

            // Reached when no content could be loaded. EcoreUtil.resolve returns the proxy itself
            // when it cannot resolve it, which is why callers compare identity to tell whether
            // anything changed.
            if (resourceSet != null) return EcoreUtil.resolve(proxy, resourceSet);
            if (context != null) return EcoreUtil.resolve(proxy, context);
        }
        return proxy;
    }
    
    /**
     * Iterates over the children of a parent object and resolves any proxies in-place.
     */
    public static boolean resolveChildrenInPlace(Object parent, ResourceSet resourceSet) {
        // Resolves only the direct children of the given node, one level deep; the exception is a
        // registry, whose servers are each processed in turn. Returns true when at least one child
        // was replaced. A null parent or set returns false without doing any work.
        if (parent == null || resourceSet == null) return false;
        
        registerResourceFactories(resourceSet);
        boolean changed = false;
        
        if (parent instanceof TDSServersRegistry) {
            for (TDSServer server : ((TDSServersRegistry) parent).getServers()) {
                changed |= resolveChildrenInPlace(server, resourceSet);
            }
            return changed;
        }

        if (parent instanceof TDSServer) {
            TDSServer server = (TDSServer) parent;
            // Iterating over a copy keeps the loop stable while set writes the resolved object
            // into the live list. Because only set is used, never add or remove, index i names the
            // same slot in the copy and in the live list.
            List<TDSCatalog> catalogs = new ArrayList<>(server.getCatalogs());
            for (int i = 0; i < catalogs.size(); i++) {
                TDSCatalog cat = catalogs.get(i);
                if (isProxy(cat)) {
                    EObject resolved = resolveProxy(cat, server, resourceSet);
                    if (resolved instanceof TDSCatalog && resolved != cat) {
                        server.getCatalogs().set(i, (TDSCatalog) resolved);
                        changed = true;
                    }
                }
            }
            return changed;
        }
        
        if (parent instanceof TDSCatalog) {
            TDSCatalog catalog = (TDSCatalog) parent;
            // Same copy-then-set pattern as for servers. A proxy is replaced only when the result
            // has the expected type and is a different object, so a child that could not be
            // resolved stays a proxy and is tried again on the next call.
            List<TDSElement> elements = new ArrayList<>(catalog.getElements());
            for (int i = 0; i < elements.size(); i++) {
                TDSElement elem = elements.get(i);
                if (isProxy(elem)) {
                    EObject resolved = resolveProxy(elem, catalog, resourceSet);
                    if (resolved instanceof TDSElement && resolved != elem) {
                        catalog.getElements().set(i, (TDSElement) resolved);
                        changed = true;
                    }
                }
            }
            return changed;
        }
        
        if (parent instanceof TDSCatalogRef) {
            TDSCatalogRef catRef = (TDSCatalogRef) parent;
            List<TDSElement> children = new ArrayList<>(catRef.getChildren());
            for (int i = 0; i < children.size(); i++) {
                TDSElement child = children.get(i);
                if (isProxy(child)) {
                    EObject resolved = resolveProxy(child, catRef, resourceSet);
                    if (resolved instanceof TDSElement && resolved != child) {
                        catRef.getChildren().set(i, (TDSElement) resolved);
                        changed = true;
                    }
                }
            }
            return changed;
        }
        
        if (parent instanceof TDSDataset) {
            TDSDataset dataset = (TDSDataset) parent;
            List<TDSElement> children = new ArrayList<>(dataset.getChildren());
            for (int i = 0; i < children.size(); i++) {
                TDSElement child = children.get(i);
                if (isProxy(child)) {
                    EObject resolved = resolveProxy(child, dataset, resourceSet);
                    if (resolved instanceof TDSElement && resolved != child) {
                        dataset.getChildren().set(i, (TDSElement) resolved);
                        changed = true;
                    }
                }
            }
            return changed;
        }
        
        // Any TDSElement not matched by the branches above is handled here with the same pattern,
        // using the element itself as the base for relative URIs.
        if (parent instanceof TDSElement) {
            TDSElement elem = (TDSElement) parent;
            List<TDSElement> children = new ArrayList<>(elem.getChildren());
            for (int i = 0; i < children.size(); i++) {
                TDSElement child = children.get(i);
                if (isProxy(child)) {
                    EObject resolved = resolveProxy(child, elem, resourceSet);
                    if (resolved instanceof TDSElement && resolved != child) {
                        elem.getChildren().set(i, (TDSElement) resolved);
                        changed = true;
                    }
                }
            }
            return changed;
        }
        
        // Types outside the model, including List, are left alone and report no change.
        return changed;
    }

    // --- State Management ---

    public static boolean isLoading(Object node) {
        // A node counts as loading from a successful startLoading until finishLoading or a clear
        // call removes it. Set membership follows the node's equals and hashCode.
        return node != null && loadingNodes.contains(node);
    }

    /**
     * The add on the concurrent set is atomic, so when two threads race for the same node only one
     * gets true. loadFragmentAsync relies on this to avoid scheduling a second job for a node
     * already in progress. A null node never claims.
     */
    public static boolean startLoading(Object node) {
        if (node != null && loadingNodes.add(node)) {
            return true;
        }
        return false;
    }

    /**
     * Removes only the loading mark; the loaded mark is set separately through markLoaded.
     */
    public static void finishLoading(Object node) {
        if (node != null) {
            loadingNodes.remove(node);
        }
    }

    public static boolean isLoaded(Object node) {
        return node != null && loadedNodes.contains(node);
    }

    /**
     * Nothing removes these entries automatically, so the set keeps a reference to each marked
     * node until clearLoaded or clearAllLoaded.
     */
    public static void markLoaded(Object node) {
        if (node != null) {
            loadedNodes.add(node);
        }
    }
    
    /**
     * Removes the node from both sets, so isLoaded turns false and startLoading can claim the node
     * again.
     */
    public static void clearLoaded(Object node) {
        if (node != null) {
            loadedNodes.remove(node);
            loadingNodes.remove(node);
        }
    }

    /**
     * Resets both marks for every node at once.
     */
    public static void clearAllLoaded() {
        loadedNodes.clear();
        loadingNodes.clear();
    }

    /**
     * Safely schedules a viewer refresh on the UI thread.
     */
    public static void scheduleViewerRefresh(Viewer viewer, Object node, Runnable onComplete) {
        // With no viewer, onComplete runs at once on the calling thread. Otherwise the refresh and
        // onComplete run later inside a UIJob, and onComplete runs even if the control has been
        // disposed by then.
        if (viewer == null) {
            if (onComplete != null) onComplete.run();
            return;
        }

        UIJob refreshJob = new UIJob("Refresh THREDDS Viewer") {
            @Override
            public IStatus runInUIThread(IProgressMonitor uiMonitor) {
                // The disposed check avoids touching a widget that was closed while the job
                // waited. A TreeViewer given a node refreshes only that subtree, with labels
                // updated; without a node, or for any other viewer, the whole viewer is refreshed.
                if (!viewer.getControl().isDisposed()) {
                    if (viewer instanceof TreeViewer) {
                        TreeViewer treeViewer = (TreeViewer) viewer;
                        if (node != null) {
                            treeViewer.refresh(node, true);
                        } else {
                            treeViewer.refresh();
                        }
                    } else {
                        viewer.refresh();
                    }
                }
                
                if (onComplete != null) onComplete.run();
                return Status.OK_STATUS;
            }
        };
        refreshJob.schedule();
    }

    /**
     * Reusable asynchronous loader that resolves proxies off the UI thread,
     * then schedules a refresh of the viewer.
     */
    public static void loadFragmentAsync(Object parentNode, ResourceSet resourceSet, Viewer viewer, Runnable onComplete) {
        // A null node or set skips loading but still runs onComplete synchronously. When the node
        // is already loading, the call returns without scheduling anything and without running
        // onComplete.
        if (parentNode == null || resourceSet == null) {
            if (onComplete != null) onComplete.run();
            return;
        }

        if (!startLoading(parentNode)) {
            return; 
        }

        Job loadJob = new Job("Loading THREDDS fragment: " + getNodeLabel(parentNode)) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // Locking on the ResourceSet makes concurrent load jobs that share the set
                    // resolve one at a time.
                    synchronized (resourceSet) {
                        registerResourceFactories(resourceSet);
                        resolveChildrenInPlace(parentNode, resourceSet);
                    }
                } catch (Exception e) {
                    logger.warn("Error loading THREDDS fragment for " + parentNode + ": " + e.getMessage(), e);
                } finally {
                    finishLoading(parentNode);
                    markLoaded(parentNode);
                }
                
                // The refresh is queued only after both marks are updated, so providers that check
                // isLoading or isLoaded during the refresh see the finished state.
                scheduleViewerRefresh(viewer, parentNode, onComplete);
                return Status.OK_STATUS;
            }
        };
        loadJob.schedule();
    }
    
    // Filesystem Helpers

    public static boolean isFragmentFileName(String name) {
        // The comparison is case-insensitive, so A.THREDDS_FRAGMENT matches. Main .thredds files
        // also pass, so the discovery below loads sibling .thredds files as well as fragments.
        if (name == null) return false;
        String lower = name.toLowerCase();
        return lower.endsWith("." + THREDDS_FRAGMENT_EXTENSION) ||
               lower.endsWith("." + LEGACY_FRAGMENT_EXTENSION) ||
               lower.endsWith("." + THREDDS_EXTENSION);
    }

    /**
     * For a main file /P/models/cat.thredds, this loads each fragment-named file in
     * /P/models/cat_fragments, then each fragment-named file in /P/models except cat.thredds
     * itself. The fragments folder is not searched recursively. The base name drops only the last
     * extension, so a.b.thredds looks in a.b_fragments. Errors in the lookup end discovery
     * silently, while per-file load errors are swallowed so one bad file does not stop the rest.
     */
    public static void discoverAndLoadNearbyFragments(URI mainResourceURI, ResourceSet resourceSet) {
        if (mainResourceURI == null || resourceSet == null) return;
        registerResourceFactories(resourceSet);

        if (mainResourceURI.isPlatformResource()) {
            try {
                String platformString = mainResourceURI.toPlatformString(true);
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                IResource mainRes = root.findMember(platformString);

                if (mainRes instanceof IFile) {
                    IFile mainFile = (IFile) mainRes;
                    IContainer parent = mainFile.getParent();
                    if (parent != null && parent.exists()) {
                        String baseName = mainFile.getName();
                        if (baseName.contains(".")) baseName = baseName.substring(0, baseName.lastIndexOf('.'));

                        IResource fragDirRes = parent.findMember(baseName + DEFAULT_FRAGMENTS_SUBDIR_SUFFIX);
                        if (fragDirRes instanceof IContainer && fragDirRes.exists()) {
                            for (IResource m : ((IContainer) fragDirRes).members()) {
                                if (m instanceof IFile && isFragmentFileName(((IFile) m).getName())) {
                                    loadPlatformFile((IFile) m, resourceSet);
                                }
                            }
                        }

                        for (IResource m : parent.members()) {
                            if (m instanceof IFile && isFragmentFileName(((IFile) m).getName()) && !((IFile) m).equals(mainFile)) {
                                loadPlatformFile((IFile) m, resourceSet);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        } else if (mainResourceURI.isFile()) {
            // The same two-step search for file: URIs, done with java.io instead of the workspace
            // API.
            try {
                File mainFile = new File(mainResourceURI.toFileString());
                File parentDir = mainFile.getParentFile();
                if (parentDir != null && parentDir.exists() && parentDir.isDirectory()) {
                    String baseName = mainFile.getName();
                    if (baseName.contains(".")) baseName = baseName.substring(0, baseName.lastIndexOf('.'));

                    File fragmentsDir = new File(parentDir, baseName + DEFAULT_FRAGMENTS_SUBDIR_SUFFIX);
                    if (fragmentsDir.exists() && fragmentsDir.isDirectory()) {
                        loadDirectoryFragments(fragmentsDir, resourceSet);
                    }

                    // listFiles returns null on an I/O error, hence the check. Each match shares
                    // mainFile's parent directory, so equals on the paths finds and skips the main
                    // file.
                    File[] adjacentFragments = parentDir.listFiles((dir, name) -> ThreddsFragmentUtils.isFragmentFileName(name));
                    if (adjacentFragments != null) {
                        for (File frag : adjacentFragments) {
                            if (!frag.equals(mainFile)) loadFragmentFile(frag, resourceSet);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Demand-loads the file into the set through its platform URI; a file already in the set is
     * returned as is, and load errors are ignored.
     */
    private static void loadPlatformFile(IFile file, ResourceSet resourceSet) {
        try {
            URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
            resourceSet.getResource(uri, true);
        } catch (Exception ignored) {}
    }

    /**
     * Loads matching files directly in dir only. A null from listFiles, as for an unreadable
     * directory, means nothing is loaded.
     */
    private static void loadDirectoryFragments(File dir, ResourceSet resourceSet) {
        File[] files = dir.listFiles((d, name) -> ThreddsFragmentUtils.isFragmentFileName(name));
        if (files != null) {
            for (File f : files) {
                loadFragmentFile(f, resourceSet);
            }
        }
    }

    /**
     * Uses the absolute path, so the file: URI does not depend on the working directory.
     */
    private static void loadFragmentFile(File file, ResourceSet resourceSet) {
        try {
            URI uri = URI.createFileURI(file.getAbsolutePath());
            resourceSet.getResource(uri, true);
        } catch (Exception ignored) {}
    }
    
    /**
     * Builds the job name for a load. Catalogs use their catalog XML URL, and refs and datasets
     * use their name, each with a fixed fallback when the value is null. Servers get a fixed
     * label, and any other object gets its simple class name.
     */
    private static String getNodeLabel(Object object) {
        if (object instanceof TDSCatalog) {
            return ((TDSCatalog) object).getCatlogXmlUrl() != null ? ((TDSCatalog) object).getCatlogXmlUrl() : "Catalog";
        }
        if (object instanceof TDSCatalogRef) {
            return ((TDSCatalogRef) object).getName() != null ? ((TDSCatalogRef) object).getName() : "CatalogRef";
        }
        if (object instanceof TDSDataset) {
            return ((TDSDataset) object).getName() != null ? ((TDSDataset) object).getName() : "Dataset";
        }
        if (object instanceof TDSServer) {
            return "Server";
        }
        return object != null ? object.getClass().getSimpleName() : "Node";
    }

    /**
     * Given a platform resource path (e.g. /projectName/folder/file.thredds_fragment),
     * attempt to locate the same relative path under a host 'workspace' directory on the filesystem.
     * Search strategy:
     *   - Try the path with and without its project segment under 'workspace' in the current directory,
     *     under user.dir and its parent, and under the platform workspace root location and its parent.
     *   - If at least 2 segments exist, take the LAST two as [folder]/[file] and search
     *     [base]/[folder]/[file] and [base]/[child]/[folder]/[file] for each 'workspace' base.
     * Returns null if nothing is found.
     */
    private static File findHostFragmentFile(String platformPath) {
        if (platformPath == null || platformPath.isEmpty()) return null;
        
        IPath p = new Path(platformPath);
        // Strip project name if it is the first segment (e.g. /PROJECT/folder/file)
        String withoutPrj = p.segmentCount() > 1 ? p.removeFirstSegments(1).toString() : p.toString();

        // For /P/dir/f.thredds_fragment, withoutPrj is dir/f.thredds_fragment and withPrj is
        // P/dir/f.thredds_fragment. For a single segment such as /f.thredds, both forms name
        // f.thredds under each base.
        String withPrj = p.toString().startsWith("/") ? p.toString().substring(1) : p.toString();
        List<File> candidates = new ArrayList<>();

        // 1. Try relative to 'workspace' in the current working directory
        candidates.add(new File("workspace", withoutPrj));
        candidates.add(new File("workspace", withPrj));

        // 2. Try relative to user.dir
        String userDir = System.getProperty("user.dir");
        if (userDir != null) {
            candidates.add(new File(new File(userDir, "workspace"), withoutPrj));
            candidates.add(new File(new File(userDir, "workspace"), withPrj));
            // Also try a 'workspace' sibling of user.dir
            if (new File(userDir).getParentFile() != null) {
                candidates.add(new File(new File(new File(userDir).getParentFile(), "workspace"), withoutPrj));
                candidates.add(new File(new File(new File(userDir).getParentFile(), "workspace"), withPrj));
            }
        }

        // 3. Try relative to platform workspace root location
        try {
            if (ResourcesPlugin.getWorkspace() != null && ResourcesPlugin.getWorkspace().getRoot() != null) {
                IPath rootLoc = ResourcesPlugin.getWorkspace().getRoot().getLocation();
                if (rootLoc != null) {
                    File wsFile = rootLoc.toFile();
                    if (wsFile != null) {
                        // Under the workspace root the withPrj form is tried first; everywhere
                        // else withoutPrj comes first. Candidates are tested in the order added,
                        // and the first existing regular file wins.
                        candidates.add(new File(wsFile, withPrj));
                        candidates.add(new File(wsFile, withoutPrj));
                        // Also try a 'workspace' sibling of the workspace root
                        if (wsFile.getParentFile() != null) {
                            candidates.add(new File(new File(wsFile.getParentFile(), "workspace"), withoutPrj));
                            candidates.add(new File(new File(wsFile.getParentFile(), "workspace"), withPrj));
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}

        for (File f : candidates) {
            if (f.exists() && f.isFile()) return f;
        }

        // Shallow search as a last resort
        String fileName = p.lastSegment();
        String folderName = p.segmentCount() > 1 ? p.segment(p.segmentCount() - 2) : null;

        if (folderName != null && fileName != null) {
            // Check the folders we already know about
            List<File> searchBases = new ArrayList<>();
            searchBases.add(new File("workspace"));
            if (userDir != null) {
                searchBases.add(new File(userDir, "workspace"));
                if (new File(userDir).getParentFile() != null) {
                    searchBases.add(new File(new File(userDir).getParentFile(), "workspace"));
                }
            }

            for (File base : searchBases) {
                if (base.exists() && base.isDirectory()) {
                    File direct = searchFragmentUnder(base, folderName, fileName);
                    if (direct != null) return direct;
                }
            }
        }
        return null;
    }

    /**
     * Checks dir/folder/file, then child/folder/file for each immediate subdirectory. When several
     * match, the first in listFiles order wins, and the JDK does not define that order.
     */
    private static File searchFragmentUnder(File dir, String folderName, String fileName) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return null;
        // Check dir/[folderName]/[fileName]
        File targetFolder = new File(dir, folderName);
        if (targetFolder.exists() && targetFolder.isDirectory()) {
            File f = new File(targetFolder, fileName);
            if (f.exists() && f.isFile()) return f;
        }
        // Check one level deeper (e.g. workspace/PROJECT/folderName/fileName)
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory()) {
                    File target = new File(c, folderName);
                    if (target.exists() && target.isDirectory()) {
                        File f = new File(target, fileName);
                        if (f.exists() && f.isFile()) return f;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Workspace-specific fallback that tries alternate platform resource locations:
     * 1) harvest_<sessionId> project containing the folder/file
     * 2) generic search of open projects for [folder]/[file] possibly under subfolders
     * Returns a real IFile if found, otherwise null.
     */
    private static IFile findAlternateWorkspaceFile(String platformPath) {
        // For /P/<id>/dir/f.thredds_fragment, where <id> has the UUID shape, this looks in project
        // harvest_<id> for <id>/dir/f.thredds_fragment and then for dir/f.thredds_fragment. It
        // goes on to the project-wide search if the project is missing, closed or lacks both
        // files.
        if (platformPath == null || platformPath.isEmpty()) return null;
        IPath p = new Path(platformPath);
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        
        // Try harvest_<sessionId> pattern
        Pattern uuidPattern = Pattern.compile("([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");
        Matcher m = uuidPattern.matcher(platformPath);
        if (m.find()) {
            String sessionId = m.group(1);
            IProject harvestPrj = root.getProject("harvest_" + sessionId);
            if (harvestPrj.exists() && harvestPrj.isOpen()) {
                // Strip optional project part
                IPath withoutPrj = p.segmentCount() > 1 ? p.removeFirstSegments(1) : p;
                IFile f = harvestPrj.getFile(withoutPrj);
                if (f.exists()) return f;
                if (withoutPrj.segmentCount() > 1) {
                    IFile f2 = harvestPrj.getFile(withoutPrj.removeFirstSegments(1));
                    if (f2.exists()) return f2;
                }
            }
        }
        
        // Generic search across projects: look for folder/file anywhere
        String fileName = p.lastSegment();
        String folderName = p.segmentCount() > 1 ? p.segment(p.segmentCount() - 2) : null;
        if (fileName == null || folderName == null) return null;

        // Projects are visited in the order getProjects returns them, and closed ones are skipped.
        // In each project, folder/file is tried directly, then under threddsDeployments and
        // thredds, and the first existing file is returned.
        for (IProject prj : root.getProjects()) {
            if (!prj.isOpen()) continue;

            // Direct [folderName]/[fileName] under project
            IPath candidateRel = new Path(folderName).append(fileName);
            IFile f = prj.getFile(candidateRel);
            if (f.exists()) return f;
            // Try standard thredds roots [folder]/[file]
            for (String sub : new String[]{"threddsDeployments", "thredds"}) {
                IFile fSub = prj.getFile(new Path(sub).append(candidateRel));
                if (fSub.exists()) return fSub;
            }
        }
        return null;
    }
    
    /**
     * Creates missing ancestor folders from the top down through recursion, stopping at the
     * project, which this method does not create. Passing true for local creates each folder on
     * disk as well as in the workspace.
     */
    private static void ensureFolderExists(IFolder folder) throws CoreException {
        if (folder == null) return;
        if (!folder.exists()) {
            if (folder.getParent() instanceof IFolder) {
                ensureFolderExists((IFolder) folder.getParent());
            }
            if (!folder.exists()) {
                folder.create(true, true, new NullProgressMonitor());
            }
        }
    }

    /**
     * A project created here is not yet open, so open runs both for a new project and for an
     * existing closed one. create uses the default project description.
     */
    private static void ensureProjectExists(IProject project) throws CoreException {
        if (project == null) return;
        if (!project.exists()) {
            project.create(new NullProgressMonitor());
        }
        if (!project.isOpen()) {
            project.open(new NullProgressMonitor());
        }
    }
}
