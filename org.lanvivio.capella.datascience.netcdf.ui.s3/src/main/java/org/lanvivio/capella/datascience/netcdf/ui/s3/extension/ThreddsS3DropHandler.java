/*
 * Copies THREDDS catalog content and server files into an S3 bucket when such an item is dropped.
 * handleDrop normalises the prefix and dispatches on the item's type to one handler per model: EMF
 * catalog elements, TDS wrapper objects, THREDDS client catalog objects, remote server files and
 * published resources. The handlers recurse through nested catalogs and datasets and build each
 * object key with combinePrefix and getDirectoryFromPath. Every file ends up in an
 * S3TransfertListenerJob that is scheduled rather than run, so uploads happen after handleDrop
 * returns. Content that must be fetched first is downloaded to a temporary file inside its own
 * Job, which then schedules the upload.
 */
package org.lanvivio.capella.datascience.netcdf.ui.s3.extension;

import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogRefType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogScanType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.CatalogType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetRootType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetScanType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DatasetType;
import edu.ucar.unidata.namespaces.thredds.inv.catalog.v1.DocumentRoot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.eclipse.aws.dploy.ui.s3.dnd.IS3DropHandler;
import org.eclipse.aws.dploy.ui.s3.utils.S3TransfertListenerJob;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.lanvivio.capella.datascience.thredds.server.model.IThreddsDockerFileBridge;
import org.lanvivio.capella.datascience.thredds.server.model.ServerType;
import org.lanvivio.capella.datascience.thredds.server.model.ThreddsPublishedResource;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsRemoteFile;
import org.lanvivio.capella.datascience.thredds.server.sftp.ThreddsSftpClient;

import thredds.client.catalog.Catalog;
import thredds.client.catalog.CatalogRef;
import thredds.client.catalog.Dataset;

/**
 * Defines handling logic for Thredds transfers to AWS S3.
 * It processes EMF catalog model elements, TDS wrappers, THREDDS client objects
 * and remote or published server resources.
 */
@SuppressWarnings("all")
public class ThreddsS3DropHandler implements IS3DropHandler {

	/**
	 * Verify if this handler can process Thredds elements.
	 */
	public boolean canHandle(Object item, String bucketName, String prefix) {
		// The prefix is not checked here, so a null prefix is accepted; handleDrop then treats it
		// as the bucket root.
		if (item == null || bucketName == null) {
			return false;
		}
		// These types match the branches of handleDrop one for one, so any item accepted here
		// reaches a handler.
		return (item instanceof CatalogType) ||
			   (item instanceof DatasetType) ||
			   (item instanceof CatalogRefType) ||
			   (item instanceof DatasetScanType) ||
			   (item instanceof CatalogScanType) ||
			   (item instanceof DocumentRoot) ||
			   (item instanceof TDSCatalog) ||
			   (item instanceof TDSDataset) ||
			   (item instanceof TDSCatalogRef) ||
			   (item instanceof Catalog) ||
			   (item instanceof Dataset) ||
			   (item instanceof CatalogRef) ||
			   (item instanceof ThreddsRemoteFile) ||
			   (item instanceof ThreddsPublishedResource);
	}

	/**
	 * Handles dropping/copying Thredds artifacts/models directly to S3.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void handleDrop(Object item, String bucketName, String prefix) throws Exception {
		if (item == null || bucketName == null) {
			return;
		}

		// A non-empty prefix gets a trailing slash, so "data" becomes "data/". A null or empty
		// prefix stays empty, and keys then start at the bucket root.
		String cleanPrefix = prefix != null ? prefix : "";
		if (!cleanPrefix.isEmpty() && !cleanPrefix.endsWith("/")) {
			cleanPrefix += "/";
		}

		// The first matching branch wins, so an object that is both a CatalogRefType and a
		// DatasetType, or both a CatalogRef and a Dataset, goes to the reference handler. A
		// DocumentRoot without a catalog is ignored.
		if (item instanceof DocumentRoot) {
			CatalogType cat = ((DocumentRoot) item).getCatalog();
			if (cat != null) {
				handleCatalogType(cat, bucketName, cleanPrefix);
			}
		} else if (item instanceof CatalogRefType) {
			handleCatalogRefType((CatalogRefType) item, bucketName, cleanPrefix);
		} else if (item instanceof CatalogScanType) {
			handleCatalogScanType((CatalogScanType) item, bucketName, cleanPrefix);
		} else if (item instanceof DatasetScanType) {
			handleDatasetScanType((DatasetScanType) item, bucketName, cleanPrefix);
		} else if (item instanceof DatasetType) {
			handleDatasetType((DatasetType) item, bucketName, cleanPrefix);
		} else if (item instanceof CatalogType) {
			handleCatalogType((CatalogType) item, bucketName, cleanPrefix);
		} else if (item instanceof TDSCatalogRef) {
			handleTDSCatalogRef((TDSCatalogRef) item, bucketName, cleanPrefix);
		} else if (item instanceof TDSDataset) {
			handleTDSDataset((TDSDataset) item, bucketName, cleanPrefix);
		} else if (item instanceof TDSCatalog) {
			handleTDSCatalog((TDSCatalog) item, bucketName, cleanPrefix);
		} else if (item instanceof CatalogRef) {
			handleClientCatalogRef((CatalogRef) item, bucketName, cleanPrefix);
		} else if (item instanceof Dataset) {
			handleClientDataset((Dataset) item, bucketName, cleanPrefix);
		} else if (item instanceof Catalog) {
			handleClientCatalog((Catalog) item, bucketName, cleanPrefix);
		} else if (item instanceof ThreddsRemoteFile) {
			handleRemoteFile((ThreddsRemoteFile) item, bucketName, cleanPrefix);
		} else if (item instanceof ThreddsPublishedResource) {
			handlePublishedResource((ThreddsPublishedResource) item, bucketName, cleanPrefix);
		}
	}

	/**
	 * Uploads the catalog file, its datasets and its catalog scans under a prefix
	 * derived from the catalog location.
	 */
	private void handleCatalogType(CatalogType catalog, String bucketName, String prefix) {
		// The catalog's folder becomes a sub-prefix. With prefix "data/" and a workspace catalog
		// at /Proj/cats/a.xml, the catalog file and everything below it land under "data/cats/".
		String catalogRelativeDir = getCatalogRelativeDirectory(catalog);
		String catalogPrefix = combinePrefix(prefix, catalogRelativeDir);

		// Upload the actual catalog XML definition file
		uploadCatalogResourceFile(catalog, bucketName, catalogPrefix);

		// Upload datasets
		for (DatasetType ds : catalog.getDataset()) {
			// References go to their own handler, so their href folder is added to the prefix and
			// the referenced catalog file is uploaded too.
			if (ds instanceof CatalogRefType) {
				handleCatalogRefType((CatalogRefType) ds, bucketName, catalogPrefix);
			} else {
				handleDatasetType(ds, bucketName, catalogPrefix);
			}
		}

		// Scan elements
		for (CatalogScanType scan : catalog.getCatalogScan()) {
			handleCatalogScanType(scan, bucketName, catalogPrefix);
		}
	}

	/**
	 * Uploads one dataset and then its nested datasets. The key is the prefix plus urlPath,
	 * falling back to the name and then the ID when a value is blank. The content comes from the
	 * first source that exists: a local file reached through the catalog's dataset roots or
	 * folder, then a workspace file next to the catalog, then a download from the local THREDDS
	 * server.
	 */
	private void handleDatasetType(DatasetType ds, String bucketName, String prefix) {
		String remotePath = ds.getUrlPath();
		if (remotePath == null || remotePath.trim().isEmpty()) {
			remotePath = ds.getName();
		}
		if (remotePath == null || remotePath.trim().isEmpty()) {
			remotePath = ds.getID();
		}

		String targetKey = combinePrefix(prefix, remotePath);
		// The disk lookup runs before the workspace lookup, so a file found on disk wins even when
		// the catalog lives in the workspace.
		File localFile = resolveDatasetLocalFile(ds, remotePath);

		if (localFile != null && localFile.exists() && localFile.isFile()) {
			// A file found on disk is uploaded from where it is, with no temporary copy.
			S3TransfertListenerJob job = new S3TransfertListenerJob(bucketName, localFile.getAbsolutePath(), targetKey);
			job.schedule();
		} else {
			IFile wsFile = resolveDatasetWorkspaceFile(ds, remotePath);
			if (wsFile != null && wsFile.exists()) {
				S3TransfertListenerJob job = new S3TransfertListenerJob(bucketName, wsFile.getLocation().toOSString(), targetKey);
				job.schedule();
			} else {
				// Download from the local Thredds server
				downloadAndUploadDataset(ds, bucketName, targetKey);
			}
		}

		// Datasets nested
		for (DatasetType nested : ds.getDataset()) {
			// Nested datasets reuse this dataset's prefix, not its key, so a child's urlPath is
			// placed beside the parent rather than beneath it.
			if (nested instanceof CatalogRefType) {
				handleCatalogRefType((CatalogRefType) nested, bucketName, prefix);
			} else {
				handleDatasetType(nested, bucketName, prefix);
			}
		}
	}

	private void handleCatalogRefType(CatalogRefType catRef, String bucketName, String prefix) {
		// The href, or the name when the href is blank, gives both the key's sub-folder and the
		// path of the referenced catalog file relative to the referencing one.
		String href = catRef.getHref();
		if (href == null || href.trim().isEmpty()) {
			href = catRef.getName();
		}

		String subDir = getDirectoryFromPath(href);
		String subPrefix = combinePrefix(prefix, subDir);

		File refFile = resolveCatalogRefFile(catRef, href);
		// Only the referenced catalog file is uploaded; it is not parsed, and only the datasets
		// already held in catRef are walked. For example, href "sub/b.xml" under prefix "data/"
		// gives key "data/sub/b.xml".
		if (refFile != null && refFile.exists() && refFile.isFile()) {
			String catKey = combinePrefix(subPrefix, refFile.getName());
			new S3TransfertListenerJob(bucketName, refFile.getAbsolutePath(), catKey).schedule();
		}

		// Scan datasets inside
		for (DatasetType child : catRef.getDataset()) {
			handleDatasetType(child, bucketName, subPrefix);
		}
	}

	/**
	 * The scan's path, or its name when the path is null, becomes the key folder. Every file under
	 * the location directory is uploaded with its relative path kept. A null location, or one that
	 * is not a directory, uploads nothing.
	 */
	private void handleCatalogScanType(CatalogScanType scan, String bucketName, String prefix) {
		String scanPath = scan.getPath();
		String scanLoc = scan.getLocation();

		String targetPrefix = combinePrefix(prefix, scanPath != null ? scanPath : scan.getName());
		if (scanLoc != null) {
			File locDir = new File(scanLoc);
			if (locDir.exists() && locDir.isDirectory()) {
				// The trailing slash is needed because uploadLocalDirectoryRecursively appends
				// file names straight onto the prefix.
				uploadLocalDirectoryRecursively(locDir, bucketName, targetPrefix.endsWith("/") ? targetPrefix : targetPrefix + "/");
			}
		}
	}

	/**
	 * Follows the same steps as handleCatalogScanType, using a dataset scan's path and location.
	 */
	private void handleDatasetScanType(DatasetScanType scan, String bucketName, String prefix) {
		String scanPath = scan.getPath();
		String scanLoc = scan.getLocation();

		String targetPrefix = combinePrefix(prefix, scanPath != null ? scanPath : scan.getName());
		if (scanLoc != null) {
			File locDir = new File(scanLoc);
			if (locDir.exists() && locDir.isDirectory()) {
				uploadLocalDirectoryRecursively(locDir, bucketName, targetPrefix.endsWith("/") ? targetPrefix : targetPrefix + "/");
			}
		}
	}

	private void handleTDSCatalog(TDSCatalog catalog, String bucketName, String prefix) {
		// The folder of the catalog XML URL becomes the sub-prefix. The upload itself is done by
		// handleClientCatalog on the wrapped client catalog, and nothing happens when that object
		// is not a Catalog.
		String catUrl = catalog.getCatlogXmlUrl();
		String catDir = getDirectoryFromPath(catUrl);
		String catPrefix = combinePrefix(prefix, catDir);

		if (catalog.getCatalog() instanceof Catalog) {
			handleClientCatalog((Catalog) catalog.getCatalog(), bucketName, catPrefix);
		}
	}

	private void handleTDSDataset(TDSDataset tdsDataset, String bucketName, String prefix) {
		String name = tdsDataset.getName();
		String elementId = tdsDataset.getTdsElementId();
		// A non-empty TDS element id is preferred to the display name for the object key.
		String remotePath = (elementId != null && !elementId.isEmpty()) ? elementId : name;

		String targetKey = combinePrefix(prefix, remotePath);

		// Prefer the HTTPServer service URL, then OPENDAP, then any other service
		Map<String, String> serviceUrls = tdsDataset.getServiceUrls();
		String downloadUrl = null;
		if (serviceUrls != null) {
			if (serviceUrls.containsKey("HTTPServer")) {
				downloadUrl = serviceUrls.get("HTTPServer");
			} else if (serviceUrls.containsKey("OPENDAP")) {
				downloadUrl = serviceUrls.get("OPENDAP");
			} else if (!serviceUrls.isEmpty()) {
				// When neither preferred service is present, the first value the map's iterator
				// yields is used, so the choice depends on the map's ordering.
				downloadUrl = serviceUrls.values().iterator().next();
			}
		}

		// Only http and https URLs are downloaded. Otherwise the wrapped client dataset is handled
		// with the original prefix, and nothing happens when it is not a Dataset.
		if (downloadUrl != null && (downloadUrl.startsWith("http://") || downloadUrl.startsWith("https://"))) {
			downloadAndUploadUrl(downloadUrl, bucketName, targetKey);
		} else if (tdsDataset.getTdsDataset() instanceof Dataset) {
			handleClientDataset((Dataset) tdsDataset.getTdsDataset(), bucketName, prefix);
		}
	}

	private void handleTDSCatalogRef(TDSCatalogRef catRef, String bucketName, String prefix) {
		// Mirrors handleCatalogRefType: the URL, or the name when the URL is empty, gives the
		// sub-folder, and the wrapped client reference does the work.
		String href = catRef.getUrl();
		if (href == null || href.isEmpty()) {
			href = catRef.getName();
		}
		String subDir = getDirectoryFromPath(href);
		String subPrefix = combinePrefix(prefix, subDir);

		if (catRef.getTdsCatalogRef() instanceof CatalogRef) {
			handleClientCatalogRef((CatalogRef) catRef.getTdsCatalogRef(), bucketName, subPrefix);
		}
	}

	private void handleClientCatalog(Catalog cat, String bucketName, String prefix) {
		// The directory of the catalog URI is appended to the prefix; for example, prefix "data/"
		// with URI string "cats/main.xml" gives "data/cats".
		String uriStr = cat.getUriString();
		String catDir = getDirectoryFromPath(uriStr);
		String catPrefix = combinePrefix(prefix, catDir);

		for (Dataset ds : cat.getDatasets()) {
			if (ds instanceof CatalogRef) {
				handleClientCatalogRef((CatalogRef) ds, bucketName, catPrefix);
			} else {
				handleClientDataset(ds, bucketName, catPrefix);
			}
		}
	}

	private void handleClientDataset(Dataset ds, String bucketName, String prefix) {
		String urlPath = ds.getUrlPath();
		if (urlPath == null || urlPath.isEmpty()) {
			urlPath = ds.getName();
		}

		String targetKey = combinePrefix(prefix, urlPath);

		// Resolve true downloading URL from Catalog access services map
		String httpUrl = null;
		// A download URL can only be built when the dataset knows its parent catalog, because the
		// HTTPServer base comes from that catalog's services.
		if (ds.getParentCatalog() != null) {
			Map<String, String> accessUrls = ThreddsUtils.buildDatasetServiceAccessUrls(ds.getParentCatalog());
			if (accessUrls != null && accessUrls.containsKey("HTTPServer")) {
				// The service base and urlPath are concatenated as they are, with no separator
				// inserted between them.
				httpUrl = accessUrls.get("HTTPServer") + (urlPath != null ? urlPath : "");
			}
		}

		// Without an HTTPServer service the dataset itself is not transferred, but its nested
		// datasets are still walked below.
		if (httpUrl != null && (httpUrl.startsWith("http://") || httpUrl.startsWith("https://"))) {
			downloadAndUploadUrl(httpUrl, bucketName, targetKey);
		}

		// Datasets Nested
		for (Dataset nested : ds.getDatasets()) {
			if (nested instanceof CatalogRef) {
				handleClientCatalogRef((CatalogRef) nested, bucketName, prefix);
			} else {
				handleClientDataset(nested, bucketName, prefix);
			}
		}
	}

	private void handleClientCatalogRef(CatalogRef catRef, String bucketName, String prefix) {
		// The reference URI is preferred, and the name is used only when the URI is null. All of
		// the reference's datasets are handled as plain datasets under the reference's folder.
		String href = catRef.getURI() != null ? catRef.getURI().toString() : catRef.getName();
		String subDir = getDirectoryFromPath(href);
		String subPrefix = combinePrefix(prefix, subDir);

		for (Dataset nested : catRef.getDatasets()) {
			handleClientDataset(nested, bucketName, subPrefix);
		}
	}

	/**
	 * Processes remote server files or folders.
	 */
	private void handleRemoteFile(ThreddsRemoteFile rf, String bucketName, String prefix) {
		// One leading slash is dropped so the server path becomes a relative key; for example,
		// "/data/a.nc" under prefix "up/" gives "up/data/a.nc".
		String relPath = rf.getFullPath();
		if (relPath != null && relPath.startsWith("/")) {
			relPath = relPath.substring(1);
		}
		String targetKey = combinePrefix(prefix, relPath);

		if (rf.isDirectory()) {
			// Children are listed through the SFTP client singleton and each is handled with the
			// original prefix. Because their keys come from their full paths, the server's folder
			// layout is kept. A null listing uploads nothing.
			List<ThreddsRemoteFile> children = ThreddsSftpClient.getInstance().listFiles(rf.getServer(), rf.getFullPath());
			if (children != null) {
				for (ThreddsRemoteFile child : children) {
					handleRemoteFile(child, bucketName, prefix);
				}
			}
		} else {
			// Download remote file to temp storage then queue for S3 upload
			Job job = new Job("Transfer remote file to S3: " + rf.getName()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// The temp file name ends with the remote file name, so the extension is
						// kept. deleteOnExit removes the file only when the JVM exits, so it still
						// exists when the scheduled upload reads it.
						File tempFile = File.createTempFile("s3_thredds_upload_", "_" + rf.getName());
						tempFile.deleteOnExit();

						// Only Docker servers are read, through the file bridge
						IThreddsDockerFileBridge bridge = ThreddsSftpClient.getDockerFileBridge();
						// Files on servers of any other type, or read when no bridge is
						// registered, are not read. The temp file then stays empty.
						if (bridge != null && rf.getServer() != null && rf.getServer().getServerType() == ServerType.DOCKER) {
							byte[] data = bridge.readFile(rf.getServer(), rf.getFullPath());
							if (data != null) {
								try (FileOutputStream fos = new FileOutputStream(tempFile)) {
									fos.write(data);
								}
							}
						}

						// Verify download success and pass to regular S3TransfertListenerJob upload tracker
						if (tempFile.length() > 0) {
							// Reached only for a non-empty temp file, so a skipped or empty read
							// uploads nothing and still returns OK.
							S3TransfertListenerJob s3Job = new S3TransfertListenerJob(bucketName, tempFile.getAbsolutePath(), targetKey);
							s3Job.schedule();
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception is printed and also attached to the returned status, whose
						// message names the file.
						return new Status(IStatus.ERROR, ThreddsS3DropHandler.class.getName(), "Transfer of " + rf.getName() + " failed", e);
					}
					// A failure returns an error status.
					return Status.OK_STATUS;
				}
			};
			// setUser marks the job as user-initiated, so the Eclipse progress UI shows it to the
			// user.
			job.setUser(true);
			job.schedule();
		}
	}

	private void handlePublishedResource(ThreddsPublishedResource pub, String bucketName, String prefix) {
		// The key comes from the remote relative path with one leading slash removed. The content
		// is read from the workspace copy at the local path.
		String remotePath = pub.getRemoteRelativePath();
		if (remotePath != null && remotePath.startsWith("/")) {
			remotePath = remotePath.substring(1);
		}
		String targetKey = combinePrefix(prefix, remotePath);

		String wsPath = pub.getLocalWorkspacePath();
		if (wsPath != null && !wsPath.isEmpty()) {
			// findMember returns null for a path not in the workspace, so neither branch runs. An
			// empty or null local path likewise uploads nothing.
			IResource wsRes = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(wsPath));
			if (wsRes instanceof IFile && wsRes.exists()) {
				new S3TransfertListenerJob(bucketName, wsRes.getLocation().toOSString(), targetKey).schedule();
			} else if (wsRes instanceof IFolder && wsRes.exists()) {
				// A folder is uploaded file by file beneath the key. The key gets a trailing slash
				// because the recursive upload appends names directly.
				uploadWorkspaceFolderRecursively((IFolder) wsRes, bucketName, targetKey.endsWith("/") ? targetKey : targetKey + "/");
			}
		}
	}

	/**
	 * Joins a prefix and a relative path into an S3 key. Backslashes become slashes, one leading
	 * slash is removed from the relative part, and one slash is placed between the parts; for
	 * example, "data" and "\sub\a.nc" give "data/sub/a.nc". A blank relative path returns the
	 * prefix unchanged, or "" when the prefix is null.
	 */
	private String combinePrefix(String prefix, String relativePath) {
		if (relativePath == null || relativePath.trim().isEmpty()) {
			return prefix != null ? prefix : "";
		}
		String normRel = relativePath.trim().replace('\\', '/');
		if (normRel.startsWith("/")) {
			normRel = normRel.substring(1);
		}
		String normPrefix = prefix != null ? prefix.trim().replace('\\', '/') : "";
		if (normPrefix.isEmpty()) {
			return normRel;
		}
		if (!normPrefix.endsWith("/")) {
			normPrefix += "/";
		}
		return normPrefix + normRel;
	}

	/**
	 * Returns everything before the last slash or backslash, so "cats/sub/b.xml" gives "cats/sub".
	 * A path with no separator, or a null or empty one, gives "".
	 */
	private String getDirectoryFromPath(String path) {
		if (path == null || path.isEmpty()) return "";
		String norm = path.replace('\\', '/');
		int slash = norm.lastIndexOf('/');
		if (slash >= 0) {
			return norm.substring(0, slash);
		}
		return "";
	}

	/**
	 * Works out the folder to mirror for a catalog. A workspace URI such as /Proj/cats/a.xml loses
	 * the file name and the project segment, giving "cats". A file URI gives only the name of its
	 * parent folder. Otherwise the catalog's base attribute is split with getDirectoryFromPath,
	 * and "" is returned when nothing applies.
	 */
	private String getCatalogRelativeDirectory(CatalogType catalog) {
		Resource res = catalog.eResource();
		if (res != null && res.getURI() != null) {
			URI uri = res.getURI();
			if (uri.isPlatformResource()) {
				String platformPath = uri.toPlatformString(true); // e.g., "/ProjectName/network.catalog.xml"
				IPath ipath = new Path(platformPath);
				// Folder of the catalog inside its project, without the project segment
				return ipath.removeLastSegments(1).removeFirstSegments(1).toOSString();
			} else if (uri.isFile()) {
				File f = new File(uri.toFileString());
				if (f.getParentFile() != null) {
					return f.getParentFile().getName();
				}
			}
		}
		String base = catalog.getBase();
		if (base != null && !base.isEmpty()) {
			return getDirectoryFromPath(base);
		}
		return "";
	}

	/**
	 * Uploads the XML file the catalog was loaded from under the given prefix. A catalog with no
	 * workspace or file URI uploads nothing.
	 */
	private void uploadCatalogResourceFile(CatalogType catalog, String bucketName, String prefix) {
		Resource res = catalog.eResource();
		if (res != null && res.getURI() != null) {
			URI uri = res.getURI();
			if (uri.isPlatformResource()) {
				IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
				if (file.exists()) {
					String key = combinePrefix(prefix, file.getName());
					new S3TransfertListenerJob(bucketName, file.getLocation().toOSString(), key).schedule();
				}
			} else if (uri.isFile()) {
				File file = new File(uri.toFileString());
				if (file.exists() && file.isFile()) {
					String key = combinePrefix(prefix, file.getName());
					new S3TransfertListenerJob(bucketName, file.getAbsolutePath(), key).schedule();
				}
			}
		}
	}

	private File resolveDatasetLocalFile(DatasetType ds, String remotePath) {
		// Walks up the EMF containment to the enclosing CatalogType, whose dataset roots and
		// resource location anchor the lookup.
		EObject root = ds.eContainer();
		while (root != null && !(root instanceof CatalogType)) {
			root = root.eContainer();
		}
		if (root instanceof CatalogType) {
			CatalogType cat = (CatalogType) root;
			for (DatasetRootType dRoot : cat.getDatasetRoot()) {
				// Each dataset root whose path starts remotePath maps the remainder onto its
				// location; for example, root path "obs" at "/srv/obs" turns "obs/x/a.nc" into
				// /srv/obs/x/a.nc. The first existing file wins.
				if (dRoot.getPath() != null && remotePath.startsWith(dRoot.getPath())) {
					String relSub = remotePath.substring(dRoot.getPath().length());
					if (relSub.startsWith("/")) relSub = relSub.substring(1);
					File f = new File(dRoot.getLocation(), relSub);
					if (f.exists()) return f;
				}
			}
			// Try paths relative to the catalog file
			Resource res = cat.eResource();
			if (res != null && res.getURI() != null && res.getURI().isFile()) {
				File catFile = new File(res.getURI().toFileString());
				File f = new File(catFile.getParentFile(), remotePath);
				if (f.exists()) return f;
			}
		}
		// As a last resort, remotePath is used as a file path on its own, either absolute or
		// relative to the working directory.
		File direct = new File(remotePath);
		if (direct.exists()) return direct;
		return null;
	}

	private IFile resolveDatasetWorkspaceFile(DatasetType ds, String remotePath) {
		EObject root = ds.eContainer();
		while (root != null && !(root instanceof CatalogType)) {
			root = root.eContainer();
		}
		if (root instanceof CatalogType) {
			Resource res = root.eResource();
			if (res != null && res.getURI() != null && res.getURI().isPlatformResource()) {
				IFile catFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(res.getURI().toPlatformString(true)));
				if (catFile.exists()) {
					// remotePath is resolved against the catalog's workspace folder. Only an IFile
					// is returned, so folders and missing members give null.
					IResource target = catFile.getParent().findMember(remotePath);
					if (target instanceof IFile) return (IFile) target;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves href against the folder of the referencing catalog, through the file system for
	 * file URIs or the workspace for platform URIs. Returns null when no file is found.
	 */
	private File resolveCatalogRefFile(CatalogRefType catRef, String href) {
		Resource res = catRef.eResource();
		if (res != null && res.getURI() != null) {
			if (res.getURI().isFile()) {
				File parent = new File(res.getURI().toFileString()).getParentFile();
				File target = new File(parent, href);
				if (target.exists()) return target;
			} else if (res.getURI().isPlatformResource()) {
				IFile catFile = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(res.getURI().toPlatformString(true)));
				IResource target = catFile.getParent().findMember(href);
				if (target instanceof IFile) return target.getLocation().toFile();
			}
		}
		return null;
	}

	private void downloadAndUploadDataset(DatasetType ds, String bucketName, String targetKey) {
		// Attempt download from the local Thredds fileServer
		String urlPath = ds.getUrlPath();
		// A dataset without urlPath cannot be fetched from the server and is skipped.
		if (urlPath == null) return;

		Job job = new Job("Stream dataset to S3: " + targetKey) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// The temp file suffix comes from the last segment of the key; for example,
					// key "data/sub/a.nc" gives suffix "_a.nc".
					File tempFile = File.createTempFile("s3_upload_", "_" + new Path(targetKey).lastSegment());
					tempFile.deleteOnExit();

					// Local Thredds fileServer endpoint
					String httpEndpoint = "http://localhost:8080/thredds/fileServer/" + urlPath;
					URL url = new URL(httpEndpoint);
					URLConnection conn = url.openConnection();
					conn.setConnectTimeout(3000);
					conn.setReadTimeout(10000);

					try (InputStream in = conn.getInputStream();
						 FileOutputStream out = new FileOutputStream(tempFile)) {
						byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = in.read(buffer)) != -1) {
							out.write(buffer, 0, bytesRead);
						}
					}

					if (tempFile.length() > 0) {
						S3TransfertListenerJob s3Job = new S3TransfertListenerJob(bucketName, tempFile.getAbsolutePath(), targetKey);
						s3Job.schedule();
					}
				} catch (Exception e) {
					// Local server unreachable: the dataset is skipped
				}
				// The job returns OK even when the download failed, so a skipped dataset produces
				// no error status.
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}

	private void downloadAndUploadUrl(String downloadUrl, String bucketName, String targetKey) {
		// Follows the same steps as downloadAndUploadDataset for any given URL, with longer
		// timeouts. Failures are printed, but the job still returns OK.
		Job job = new Job("Download and upload to S3: " + targetKey) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					File tempFile = File.createTempFile("s3_thredds_dl_", "_" + new Path(targetKey).lastSegment());
					tempFile.deleteOnExit();

					URL url = new URL(downloadUrl);
					URLConnection conn = url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(15000);

					try (InputStream in = conn.getInputStream();
						 FileOutputStream out = new FileOutputStream(tempFile)) {
						byte[] buffer = new byte[8192];
						int bytesRead;
						while ((bytesRead = in.read(buffer)) != -1) {
							out.write(buffer, 0, bytesRead);
						}
					}

					if (tempFile.length() > 0) {
						S3TransfertListenerJob s3Job = new S3TransfertListenerJob(bucketName, tempFile.getAbsolutePath(), targetKey);
						s3Job.schedule();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}

	private void uploadLocalDirectoryRecursively(File dir, String bucketName, String currentPrefix) {
		// listFiles returns null when the directory cannot be read, and then nothing under it is
		// uploaded.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Sub-folder names are appended with a slash so keys mirror the tree; for
					// example, prefix "scan/" and file sub/b.nc give key "scan/sub/b.nc".
					uploadLocalDirectoryRecursively(f, bucketName, currentPrefix + f.getName() + "/");
				} else {
					new S3TransfertListenerJob(bucketName, f.getAbsolutePath(), currentPrefix + f.getName()).schedule();
				}
			}
		}
	}

	private void uploadWorkspaceFolderRecursively(IFolder folder, String bucketName, String currentPrefix) {
		try {
			// members() throws when the folder is missing or closed. The catch then prints the
			// error and skips the rest of that folder, while uploads already scheduled keep
			// running.
			for (IResource res : folder.members()) {
				if (res instanceof IFile) {
					new S3TransfertListenerJob(bucketName, res.getLocation().toOSString(), currentPrefix + res.getName()).schedule();
				} else if (res instanceof IFolder) {
					uploadWorkspaceFolderRecursively((IFolder) res, bucketName, currentPrefix + res.getName() + "/");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
