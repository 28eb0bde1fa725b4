package org.lanvivio.capella.datascience.thredds.server.harvester;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.StreamSupport;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobGroup;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.command.CommandStackListener;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalog;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataLineage;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.TDSServersRegistry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSService;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AddThreddsCatalogElementsCommand;
import org.eclipse.polarsys.capella.datascience.thredds.impl.threddsPackageImpl;
import org.eclipse.polarsys.capella.datascience.thredds.provider.threddsItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsPersistenceUtils;
import org.eclipse.polarsys.capella.datascience.thredds.util.ThreddsUtils;
import org.lanvivio.capella.datascience.thredds.server.logging.ThreddsLogUtil;
import org.lanvivio.capella.datascience.thredds.utils.ThreddsCommandUtils;

/**
 * Harvesting session: copies a source THREDDS catalog into the default workspace project, runs one
 * job per catalog to rebuild its elements through the editing domain's command stack, chains
 * resolution commands on each change, and optionally saves the session every 10 s.
 */
public class ThreddsHarvester {
	
	/**
	 * The log source tag.
	 */
	private static final String THREDDS_HARVESTER_TAG = "ThreddsHarvester";
	
	/**
	 * The counter of held commands inside the command stack.
	 */
	private static int stackSize = 0;
	
	/**
	 * The flag specifying if harvested data should be automatically saved periodically.
	 */
	private boolean autoSave;
	
	/**
	 * The flag specifying if the program was interrupted.
	 */
	static volatile boolean interrupted = false;
	
	/**
	 * The number of threads used to run the harvesting jobs concurrently.
	 */
	private int nbThreads = Math.max(2, Runtime.getRuntime().availableProcessors());
	
	/**
	 * The TDS model editing domain manipulated in a transactional mode using atomic commands fired from a dispatcher.
	 */
	EditingDomain editingDomain;
	
	/**
	 * The URI of the harvested session resource to be automatically saved.
	 */
	private URI sessionURI;
	
	/**
	 * The saving job of the harvesting session. The saving task is isolated into a serial job of the harvesting session.
	 */
	private RepeatingJob saveJob;
	
	/**
	 * The harvesting jobs scheduled for the catalogs of the session.
	 */
	private final List<Job> harvesterJobs = new ArrayList<>();

	/**
	 * Lets catalog jobs modify the model together while keeping each save apart from them.
	 */
	private final ReentrantReadWriteLock modelLock = new ReentrantReadWriteLock();

	/**
	 * The listener tracking the command stack size, registered by start().
	 */
	private CommandStackListener stackSizeListener;

    /**
	 * The resolution mode list of URL paths to thredds resources.
	 */
	private List<String> resolutionsModes = new ArrayList<>();
	
	/**
	 * The harvested source Eclipse IFile.
	 */
	private IFile sourceIFile;

	/**
	 * The harvested source file.
	 */
	private File sourceFile;
	
	/**
	 * The file name of the target harvested session, or its workspace path.
	 */
	private String targetFileName;
	
	/**
	 * This constructor creates a new harvesting session with a specific save option.
	 * 
	 * @param doAutoSave specifies if the session should be automatically saved periodically during the harvesting sub-processes
	 */
	public ThreddsHarvester(boolean doAutoSave) {
		// The default concurrency is the processor count, but never fewer than 2 threads.
		this(doAutoSave, Math.max(2, Runtime.getRuntime().availableProcessors()));
	}
	
	/**
	 * This constructor creates a new harvesting session with a specific save option and a specific number of threads to execute the harvesting sub-processes.
	 * 
	 * @param doAutoSave specifies if the session should be automatically saved periodically during the harvesting sub-processes
	 * @param nbRunners the number of threads used for executing the commands, must be greater than zero
	 */
	public ThreddsHarvester(boolean doAutoSave, int nbRunners) {
		autoSave = doAutoSave;
		// A count of zero or less falls back to the processor count, with a floor of 2.
		nbThreads = nbRunners > 0 ? nbRunners : Math.max(2, Runtime.getRuntime().availableProcessors());
		// init must run after the fields are set, because it only falls back to system properties
		// for fields still null or empty.
		editingDomain = init();
	}
	
	/**
	 * This constructor creates a new harvesting session with a specific source file, resolutions, and automatic concurrency detection.
	 * 
	 * @param sourceFile The eclipse file resource of the source THREDDS catalog to harvest
	 * @param resolutionsModes the list comprising the resolution modes suffixes which should resolve URL paths of the thredds resources
	 */
	public ThreddsHarvester(IFile sourceFile, List<String> resolutionsModes) {
		this(sourceFile, resolutionsModes, Math.max(2, Runtime.getRuntime().availableProcessors()));
	}

	/**
	 * This constructor creates a new harvesting session with a specific source file, resolutions, and concurrency level.
	 * 
	 * @param sourceFile The eclipse file resource of the source THREDDS catalog to harvest
	 * @param resolutionsModes the list comprising the resolution modes suffixes which should resolve URL paths of the thredds resources
	 * @param nbRunners the number of threads used for executing the commands, must be greater than zero
	 */
	public ThreddsHarvester(IFile sourceFile, List<String> resolutionsModes, int nbRunners) {
		autoSave = true;
		nbThreads = nbRunners > 0 ? nbRunners : Math.max(2, Runtime.getRuntime().availableProcessors());
		this.sourceIFile = sourceFile;
		if (sourceFile != null && sourceFile.getLocation() != null) {
			this.sourceFile = sourceFile.getLocation().toFile();
		}
		if (sourceFile != null) {
			// The suffix replaces every ".thredds" occurrence, e.g. "ocean.thredds" becomes
			// "ocean_harvested.thredds".
			targetFileName = sourceFile.getName().replace(".thredds", "") + "_harvested.thredds";
		}
		this.resolutionsModes = resolutionsModes != null ? resolutionsModes : Collections.emptyList();
		editingDomain = init();
	}
	
	/**
	 * This constructor creates a new harvesting session with a specific source file, custom target file name, resolutions, and automatic concurrency detection.
	 * 
	 * @param sourceFile The java.io.File of the source THREDDS catalog to harvest
	 * @param suffixFileName The file name of the harvested session which will be saved to 
	 * @param resolutionsModes the list comprising the resolution modes suffixes which should resolve URL paths of the thredds resources
	 */
	public ThreddsHarvester(File sourceFile, String suffixFileName, List<String> resolutionsModes) {
		this(sourceFile, suffixFileName, resolutionsModes, Math.max(2, Runtime.getRuntime().availableProcessors()));
	}
	
	/**
	 * This constructor creates a new harvesting session with a specific source file, custom target file name, resolutions, and concurrency level.
	 * 
	 * @param sourceFile The java.io.File of the source THREDDS catalog to harvest
	 * @param suffixFileName The file name of the harvested session which will be saved to 
	 * @param resolutionsModes the list comprising the resolution modes suffixes which should resolve URL paths of the thredds resources
	 * @param nbRunners the number of threads used for executing the commands, must be greater than zero
	 */
	public ThreddsHarvester(File sourceFile, String suffixFileName, List<String> resolutionsModes, int nbRunners) {
		autoSave = true;
		nbThreads = nbRunners > 0 ? nbRunners : Math.max(2, Runtime.getRuntime().availableProcessors());
		this.sourceFile = sourceFile;
		this.targetFileName = suffixFileName;
		this.resolutionsModes = resolutionsModes != null ? resolutionsModes : Collections.emptyList();
		editingDomain = init();
	}

	/**
	 * Accessor to retrieve the count of threads used by the harvester engine.
	 * 
	 * @return the active thread pool size.
	 */
	public int getNbThreads() {
		return nbThreads;
	}

	/**
	 * Mutator to dynamically adjust the number of threads used by this harvester engine.
	 * 
	 * @param newNbThreads the new count of threads. Must be strictly positive to take effect.
	 */
	public void setNbThreads(int newNbThreads) {
		// Zero or negative values are ignored. Changing the count only affects job groups created
		// by later start or trigger calls.
		if (newNbThreads > 0) {
			this.nbThreads = newNbThreads;
		}
	}

	/**
	 * Returns the EditingDomain instance that manages this harvester's transactional workspace and resource models.
	 * 
	 * @return the modeling editing domain
	 */
	public EditingDomain getEditingDomain() {
		return editingDomain;
	}
	
	/**
	 * This constructor creates a new harvesting session.
	 */
	public ThreddsHarvester() {
		this(true);
	}
	
	/**
	 * Initializes the harvesting session: copies the source catalog into the workspace and builds the editing domain.
	 * 
	 * @return the initialized TDS model editing domain used to execute transactional commands, or null on failure
	 */
	public EditingDomain init() {
		try {
			// The flag is static and shared by every harvester instance, so creating a new session
			// also clears a stop requested on any other one.
			interrupted = false;
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "Initializing Harvesting engine...");
			
			// A. Resolve parameters (Default to System Properties if not explicitly provided via constructor)
			if (sourceFile == null) {
				final String originalthreddsFilePath = System.getProperty("original.thredds.file");
				if (originalthreddsFilePath != null && !originalthreddsFilePath.isEmpty()) {
					sourceFile = new File(originalthreddsFilePath);
				}
			}
			
			if (targetFileName == null || targetFileName.isEmpty()) {
				final String harvesterthreddsFilePath = System.getProperty("harvester.thredds.file");
				if (harvesterthreddsFilePath != null && !harvesterthreddsFilePath.isEmpty()) {
					// Only the last segment of the property path is kept; the file always lands at
					// the top of the default project.
					targetFileName = new Path(harvesterthreddsFilePath).lastSegment();
				} else if (sourceFile != null) {
					targetFileName = sourceFile.getName().replace(".thredds", "") + "_harvested.thredds";
				} else {
					targetFileName = "harvested.thredds";
				}
			}
			
			if (resolutionsModes == null || resolutionsModes.isEmpty()) {
				final String threddsResolutionsModes = System.getProperty("harvester.thredds.resolutions", "");
				// Values are split on commas without trimming, so "a,b" gives ["a", "b"] but "a,
				// b" gives ["a", " b"]. The property is read only when no modes were passed in.
				resolutionsModes = !threddsResolutionsModes.isEmpty() ? 
						(threddsResolutionsModes.contains(",") ? Arrays.asList(threddsResolutionsModes.split(",")) : List.of(threddsResolutionsModes)) : 
						Collections.emptyList();
			}

			// Read the concurrency level from the harvester.threads (or harvester.nb.threads) system property
			String threadsProp = System.getProperty("harvester.threads", 
					System.getProperty("harvester.nb.threads", ""));
			if (!threadsProp.isEmpty()) {
				try {
					int parsed = Integer.parseInt(threadsProp.trim());
					if (parsed > 0) {
						this.nbThreads = parsed;
					}
				} catch (NumberFormatException ignored) {
					// Invalid number, keep current value
				}
			}
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "Harvesting concurrency: " + nbThreads + " worker threads/jobs");
			
			// B. Initialize or get default project in Eclipse Workspace
			ThreddsHarvesterUtils.initOrGetDefaultProject();
			final IFile destinationThredds;
			
			// Without a source file init returns null, which turns start() and
			// triggerHarvestCycle() into no-ops and makes isRunning() false.
			if (sourceFile == null || !sourceFile.exists()) {
				ThreddsLogUtil.warn(THREDDS_HARVESTER_TAG, "Source THREDDS file does not exist: " + (sourceFile != null ? sourceFile.getAbsolutePath() : "null"));
				return null;
			}
			
			// C. Copy/Initialize destination .thredds file in Eclipse Workspace: the target's workspace path
			// (a file of a project there), else its name in the default project
			destinationThredds = ThreddsHarvesterUtils.targetFile(targetFileName);
			sessionURI = URI.createFileURI(destinationThredds.getLocation().toString());
			
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "Source catalog: " + sourceFile.getCanonicalPath());
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "Harvesting destination: " + destinationThredds.getFullPath());
			
			try {
				// A source that loads as a model is re-serialized through the model; otherwise its
				// raw bytes are copied. Either failure is only logged and initialization goes on
				// with whatever the destination file holds.
				final TDSServersRegistry srcRegistry = ThreddsUtils.loadThredds(sourceFile);
				if (srcRegistry != null) {
					ThreddsUtils.saveThredds(srcRegistry, destinationThredds.getLocation().toFile());
					destinationThredds.refreshLocal(IResource.DEPTH_INFINITE, null);
				} else {
					final InputStream inputStream = new ByteArrayInputStream(Files.readAllBytes(sourceFile.toPath()));
					if (destinationThredds.exists()) {
						destinationThredds.setContents(inputStream, true, true, null);
					} else {
						destinationThredds.create(inputStream, true, null);
					}
				}
			} catch (Exception e) {
				ThreddsLogUtil.error(THREDDS_HARVESTER_TAG, "Failed to load/copy source catalog: " + e.getMessage(), e);
			}

			// D. Initialize EditingDomain
			final ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
			adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
			adapterFactory.addAdapterFactory(new threddsItemProviderAdapterFactory());
			adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());

			final HarvesterCommandStack commandStack = new HarvesterCommandStack();
			final AdapterFactoryEditingDomain domain = new AdapterFactoryEditingDomain(adapterFactory, commandStack, new HashMap<>()); 
			
			// Register packages and factories
			ThreddsPersistenceUtils.registerPackagesAndFactories(domain.getResourceSet().getResourceFactoryRegistry());
			
			// Listener chaining the resolution commands for the elements affected by each executed command
			domain.getCommandStack().addCommandStackListener(new CommandStackListener() {
				// Each command executed inside this listener fires it again on the same stack, so
				// the objects a resolution command affects are resolved in their turn, walking the
				// harvested tree depth-first until a step affects nothing.
				public void commandStackChanged(final EventObject event) {
					final Command mostRecentCommand = ((CommandStack)event.getSource()).getMostRecentCommand();
					if (mostRecentCommand != null) {
						Collection<?> affectedObjects = mostRecentCommand.getAffectedObjects();

						// The previously executed command modified the model and stored a list of affected nodes. These new nodes are resolved using the resolution modes.
						if (!affectedObjects.isEmpty()) {
							affectedObjects.forEach(element -> {
								final String message = ThreddsUtils.getTDSElementTypedURL(element);
								ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[HARVESTING ELEMENT] " + message);
								logHarvestedElement(element);
								// This return leaves only the current lambda: after a stop, the
								// remaining affected objects are still logged but no longer
								// resolved.
								if (interrupted) {
									return;
								}
								final List<Command> cmd = ThreddsCommandUtils.resolveCommand(domain, element, resolutionsModes);
								cmd.forEach(c -> {
									ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "  -> Executing resolution command: " + c.getLabel());
									domain.getCommandStack().execute(c);
								});
							});
						}
					}
					if (commandStack.isEmpty()) {
						ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "THREDDS Harvesting tasks queue completed.");
					}
				}
			});

			// Preload the resource (which should already be present in the resource set if loaded previously)
			Resource resource = null;
			// Loading with true throws when the file is missing or unreadable; the retry with
			// false then returns the resource only if it is already in the resource set, otherwise
			// null.
			try {
				resource = domain.getResourceSet().getResource(sessionURI, true);
			} catch (Exception e) {
				resource = domain.getResourceSet().getResource(sessionURI, false);
			}
			
			// Resolve all URI proxies to convert them to actual referenced objects
			if (resource != null && !resource.getContents().isEmpty()) {
				// Only the first root object is used for proxy resolution.
				EObject root = resource.getContents().get(0);
				if (root instanceof TDSServersRegistry) {
					ThreddsPersistenceUtils.resolveAllProxies((TDSServersRegistry) root, domain.getResourceSet());
				} else if (root instanceof TDSCatalog) {
					ThreddsPersistenceUtils.resolveAllProxies((TDSCatalog) root, domain.getResourceSet());
				}
			}

			if (resource != null && resource.getURI() != null) {
				ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "Successfully loaded resource: " + resource.getURI().toFileString());
			}
			return domain;
		} catch (Exception e) {
			ThreddsLogUtil.error(THREDDS_HARVESTER_TAG, "Error initializing harvesting: " + e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * This method starts the harvesting saving and executing threads.
	 */
	public void start() {
		interrupted = false;
		if (editingDomain == null) {
			return;
		}

		final HarvesterCommandStack commandStack = (HarvesterCommandStack) editingDomain.getCommandStack();
		if (saveJob != null) {
			saveJob.cancel();
		}
		if (stackSizeListener != null) {
			commandStack.removeCommandStackListener(stackSizeListener);
		}

		// Tracks the size of the command stack
		commandStack.addCommandStackListener(stackSizeListener = new CommandStackListener() {
			@Override
			public void commandStackChanged(EventObject event) {
				// The counter is static, so with several harvesters the last stack to change wins
				// and isIdle of every instance reads that value.
				stackSize = ((HarvesterCommandStack)editingDomain.getCommandStack()).getSize();
				ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "Harvester command stack size: " + stackSize);
			}
		});
		
		/*
		 * Periodic job saving the harvesting session
		 */
		saveJob = new RepeatingJob("THREDDS Harvester Auto-Save", 10000) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (interrupted) {
					return Status.CANCEL_STATUS;
				}
				schedule(repeatDelay);
				doSave(editingDomain);
				if (interrupted) {
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;
			}
		};

		// The save job is created even without auto-save so stop() can always cancel it; the first
		// save runs 1 s after start.
		if (autoSave) {
			saveJob.schedule(1000);
		}
		
		AtomicInteger serverIndex = new AtomicInteger(1);
		
		// Insertion of catalog nodes structure into the command queue.
		JobGroup jobGroup = new JobGroup("THREDDS Harvester Pool", nbThreads, 1);
		// Only the resource loaded by init is used; if loading failed there, no catalog job is
		// scheduled.
		Resource resource = editingDomain.getResourceSet().getResource(sessionURI, false);
		if (resource != null) {
			resource.getContents().forEach(threddsRegistry -> {
				if (threddsRegistry instanceof TDSServersRegistry) {
					// Proxies are resolved again so catalogs and servers are real objects before
					// the jobs read them.
					ThreddsPersistenceUtils.resolveAllProxies((TDSServersRegistry) threddsRegistry, editingDomain.getResourceSet());
					((TDSServersRegistry) threddsRegistry).getServers().forEach(server -> {
						ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "Processing Server #" + serverIndex.getAndIncrement() + ": " + server);
						server.getCatalogs().forEach(catalog -> {
							// Catalogs without an XML URL get no harvesting job in this pass.
							if (catalog.getCatlogXmlUrl() == null) {
								return;
							}
							Job job = new Job("THREDDS Catalog Harvesting: " + catalog.getCatlogXmlUrl()) {
								@Override
								protected IStatus run(IProgressMonitor monitor) {
									if (interrupted) {
										return Status.CANCEL_STATUS;
									}
									ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[START HARVESTING CATALOG] URL: " + catalog.getCatlogXmlUrl());
									// Deleting the old elements and adding the fresh ones in one
									// compound command lets the listener see a single execution
									// whose affected objects start the resolution chain.
									CompoundCommand ccmd = new CompoundCommand();
									if (catalog.getElements() != null && !catalog.getElements().isEmpty()) {
										ccmd.append(DeleteCommand.create(editingDomain, catalog.getElements()));
									}
									ccmd.append(editingDomain.createCommand(AddThreddsCatalogElementsCommand.class, 
											new CommandParameter(catalog, threddsPackage.eINSTANCE.getTDSCatalog_Elements(), Collections.emptyList())));

									modelLock.readLock().lock();
									try {
										editingDomain.getCommandStack().execute(ccmd);
									} finally {
										modelLock.readLock().unlock();
									}
									ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[COMPLETED HARVESTING CATALOG] URL: " + catalog.getCatlogXmlUrl() + " (elements: " + (catalog.getElements() != null ? catalog.getElements().size() : 0) + ")");
									return Status.OK_STATUS;
								}
							};
							job.setJobGroup(jobGroup);
							// Jobs from every cycle stay in this list, so stop() cancels and
							// isIdle() waits on all of them, including finished ones.
							harvesterJobs.add(job);
							job.schedule();
						});
					});
				}
			});
		}
	}
	
	/**
	 * This method stops the harvesting saving and executing threads.
	 */
	public void stop() {
		// Setting the static flag stops every instance; a catalog job already executing its
		// command finishes it, and only jobs not yet started see the flag and cancel themselves.
		interrupted = true;
		if (saveJob != null) {
			saveJob.cancel();
		}
		harvesterJobs.forEach(Job::cancel);
	}
	
	/**
	 * This method returns true only if the harvesting job is running.
	 * 
	 * @return true if the harvesting job is running
	 */
	public boolean isRunning() {
		// True as soon as initialization succeeded, even before start() was called.
		return !interrupted && editingDomain != null;
	}

	/**
	 * This method returns true only if all harvesting jobs and commands are completed.
	 * 
	 * @return true if all harvesting tasks finished executing and command stack is empty
	 */
	public boolean isIdle() {
		// With no job ever scheduled the stream is empty and allMatch yields true, so a harvester
		// that was never started reports idle.
		// The stack is asked now: the size its listener last recorded was taken while a command ran.
		return (editingDomain == null || ((HarvesterCommandStack) editingDomain.getCommandStack()).isEmpty())
				&& harvesterJobs.stream().allMatch(j -> j.getState() == Job.NONE);
	}

	/**
	 * Blocks the current thread execution until all harvester jobs are completed or the timeout elapses.
	 * 
	 * @param timeoutMillis the timeout in milliseconds to wait. Set to -1 to wait indefinitely.
	 * @return true if harvesting completed normally, false if interrupted or timed out.
	 */
	public boolean awaitCompletion(long timeoutMillis) {
		long start = System.currentTimeMillis();
		try {
			// The grace period counts against the timeout. A timeout of zero or less waits without
			// limit, and leaving the loop because stop() was called also returns true.
			Thread.sleep(1000); // Startup grace period to allow Eclipse Jobs to initialize
			while (!interrupted && !isIdle()) {
				if (timeoutMillis > 0 && (System.currentTimeMillis() - start) > timeoutMillis) {
					ThreddsLogUtil.warn(THREDDS_HARVESTER_TAG, "Timed out waiting for harvesting completion (" + timeoutMillis + " ms)");
					return false;
				}
				Thread.sleep(500);
			}
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Manually triggers a new harvesting cycle.
	 */
	public void triggerHarvestCycle() {
		// Does nothing once stop() was called; start() has to clear the flag first.
		if (editingDomain == null || interrupted) {
			return;
		}
		AtomicInteger serverIndex = new AtomicInteger(1);
		JobGroup jobGroup = new JobGroup("THREDDS Harvester Pool", nbThreads, 1);
		Resource resource = editingDomain.getResourceSet().getResource(sessionURI, false);
		if (resource != null) {
			resource.getContents().forEach(threddsRegistry -> {
				if (threddsRegistry instanceof TDSServersRegistry) {
					((TDSServersRegistry) threddsRegistry).getServers().forEach(server -> {
						ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "Triggering harvest cycle on Server #" + serverIndex.getAndIncrement() + ": " + server);
						server.getCatalogs().forEach(catalog -> {
							Job job = new Job("THREDDS Catalog Harvesting: " + catalog.getCatlogXmlUrl()) {
								@Override
								protected IStatus run(IProgressMonitor monitor) {
									if (interrupted) {
										return Status.CANCEL_STATUS;
									}
									ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[START HARVESTING CATALOG] URL: " + catalog.getCatlogXmlUrl());
									CompoundCommand ccmd = new CompoundCommand();
									if (catalog.getElements() != null && !catalog.getElements().isEmpty()) {
										ccmd.append(DeleteCommand.create(editingDomain, catalog.getElements()));
									}
									ccmd.append(editingDomain.createCommand(AddThreddsCatalogElementsCommand.class, 
											new CommandParameter(catalog, threddsPackage.eINSTANCE.getTDSCatalog_Elements(), Collections.emptyList())));

									modelLock.readLock().lock();
									try {
										editingDomain.getCommandStack().execute(ccmd);
									} finally {
										modelLock.readLock().unlock();
									}
									ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[COMPLETED HARVESTING CATALOG] URL: " + catalog.getCatlogXmlUrl() + " (elements: " + (catalog.getElements() != null ? catalog.getElements().size() : 0) + ")");
									return Status.OK_STATUS;
								}
							};
							job.setJobGroup(jobGroup);
							harvesterJobs.add(job);
							job.schedule();
						});
					});
				}
			});
		}
	}
	
	/**
	 * This method saves the session harvested datas handled by the specified EditingDomain.
	 * 
	 * @param editingDomain the harvested session editing domain
	 */
	public void doSave(EditingDomain editingDomain) {
		if (editingDomain == null) { 
			return; 
		}
		
		final Map<Object, Object> saveOptions = new HashMap<>();
		// The resource is serialized to memory and compared with the file, so unchanged resources
		// are not rewritten.
		saveOptions.put(Resource.OPTION_SAVE_ONLY_IF_CHANGED, Resource.OPTION_SAVE_ONLY_IF_CHANGED_MEMORY_BUFFER);
		saveOptions.put(XMLResource.OPTION_LINE_DELIMITER, "");
		
		modelLock.writeLock().lock();
		try {
			// Running inside a workspace runnable batches the resource change notifications of all
			// saves into one.
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					List<Resource> resources = editingDomain.getResourceSet().getResources();
					for (Resource resource : resources) {
						if (!resource.getContents().isEmpty() && !editingDomain.isReadOnly(resource)) {
							try {
								// Log all the fragments (catalogs, datasets) currently modified or loaded inside the session
								List<TDSCatalog> catalogs = new ArrayList<>(EcoreUtil.getObjectsByType(StreamSupport.stream(Spliterators.spliteratorUnknownSize(resource.getAllContents(), 0), false).toList(), threddsPackageImpl.eINSTANCE.getTDSCatalog()));
								catalogs.forEach(catalog -> {
									// Every catalog is marked as harvested on each save pass,
									// including catalogs whose content did not change.
									catalog.setDataLineage(TDSDataLineage.HARVESTED);
									ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[AUTO-SAVE PERSISTED] Catalog URL: " + catalog.getCatlogXmlUrl() + " with lineage HARVESTED");
								});
								
								List<TDSDataset> datasets = new ArrayList<>(EcoreUtil.getObjectsByType(StreamSupport.stream(Spliterators.spliteratorUnknownSize(resource.getAllContents(), 0), false).toList(), threddsPackage.Literals.TDS_DATASET));
								ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[AUTO-SAVE SUMMARY] Resource " + resource.getURI() + " saved with fragments: " + catalogs.size() + " catalog(s), " + datasets.size() + " dataset(s) harvested.");

								// Resources with no contents were skipped above, so index 0 is
								// always present here.
								EObject rootObject = resource.getContents().get(0);
								// The session resource goes through the THREDDS save helpers; any
								// other resource in the set uses the plain EMF save with the
								// options above.
								if (sessionURI != null && sessionURI.equals(resource.getURI())) {
									if (rootObject instanceof TDSServersRegistry) {
										ThreddsUtils.saveThredds((TDSServersRegistry) rootObject, resource.getURI());
									} else if (rootObject instanceof TDSCatalog) {
										ThreddsUtils.saveThreddsCatalog((TDSCatalog) rootObject, resource.getURI());
									} else {
										resource.save(saveOptions);
									}
								} else {
									resource.save(saveOptions);
								}
							} catch (Exception exception) {
								ThreddsLogUtil.error(THREDDS_HARVESTER_TAG, "Error saving harvested resource: " + exception.getMessage(), exception);
							}
						}
					}
					// Forcing workspace refresh to have latest content on disk
					try {
						// A failed refresh is ignored; the files were already written.
						ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, monitor);
					} catch (CoreException e) {
						// Ignore
					}
				}
			}, new NullProgressMonitor());
			((BasicCommandStack)editingDomain.getCommandStack()).saveIsDone();
		} catch (Exception exception) {
			ThreddsLogUtil.error(THREDDS_HARVESTER_TAG, "Failed to complete save operation: " + exception.getMessage(), exception);
		} finally {
			modelLock.writeLock().unlock();
		}
	}

	/**
	 * Logs discovery results and resolved (absolute) URLs for each node type.
	 */
	private void logHarvestedElement(final Object element) {
		// Unknown types and null are ignored; this only logs.
		if (element == null) return;
		if (element instanceof TDSCatalog) {
			final TDSCatalog catalog = (TDSCatalog) element;
			final String xmlUrl = catalog.getCatlogXmlUrl();
			final String name = ThreddsUtils.getTDSElementName(catalog);
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[HARVESTED CATALOG] URL: " + xmlUrl + (name != null && !name.isEmpty() ? " (Name: " + name + ")" : ""));
			
			// Log all the top-level elements of this catalog
			if (catalog.getElements() != null && !catalog.getElements().isEmpty()) {
				ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "  Catalog contains " + catalog.getElements().size() + " top-level element(s):");
				catalog.getElements().forEach(this::logResolvedUrlEntry);
			}
		} else if (element instanceof TDSCatalogRef) {
			final TDSCatalogRef ref = (TDSCatalogRef) element;
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[HARVESTED CATALOG-REF URL] " + ref.getName() + " -> " + ref.getUrl());
		} else if (element instanceof TDSDataset) {
			final TDSDataset ds = (TDSDataset) element;
			logResolvedDataset(ds);
		} else if (element instanceof TDSService) {
			final TDSService service = (TDSService) element;
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[HARVESTED SERVICE URL] Service: " + service.getName() + " [Type: " + service.getType() + "] Base: " + service.getBase() + (service.getUrl() != null ? " (URL: " + service.getUrl() + ")" : ""));
		} else if (element instanceof TDSElement) {
			final TDSElement te = (TDSElement) element;
			if (te.getUrl() != null && !te.getUrl().isEmpty()) {
				ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[HARVESTED ELEMENT URL] " + te.getName() + " -> " + te.getUrl());
			}
		}
	}
	
	/**
	 * Logs a dataset with its service URLs, or its plain URL when it has none, then one line per
	 * direct child.
	 */
	private void logResolvedDataset(final TDSDataset ds) {
		if (ds == null) return;
		final String dsName = ds.getName() != null ? ds.getName() : "Unnamed Dataset";
		final String elemId = ds.getTdsElementId() != null ? " [ID: " + ds.getTdsElementId() + "]" : "";
		ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "[HARVESTED DATASET] " + dsName + elemId);
		if (ds.getServiceUrls() != null && !ds.getServiceUrls().isEmpty()) {
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "  Resolved " + ds.getServiceUrls().size() + " Service URL Entry(s) for '" + dsName + "':");
			ds.getServiceUrls().forEach((serviceKey, serviceUrl) -> {
				ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "    * [" + serviceKey + "] -> " + serviceUrl);
			});
		} else if (ds.getUrl() != null && !ds.getUrl().isEmpty()) {
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "    * [URL] -> " + ds.getUrl());
		}
		
		// Log any nested child elements of this dataset
		if (ds.getChildren() != null && !ds.getChildren().isEmpty()) {
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "  Child element(s): " + ds.getChildren().size());
			ds.getChildren().forEach(this::logResolvedUrlEntry);
		}
	}
	
	/**
	 * Logs one indented line per entry; a dataset with service URLs gets one line per service and
	 * its plain URL is then not logged.
	 */
	private void logResolvedUrlEntry(final Object obj) {
		if (obj instanceof TDSCatalogRef) {
			final TDSCatalogRef ref = (TDSCatalogRef) obj;
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "    * [CatalogRef URL] " + ref.getName() + " -> " + ref.getUrl());
		} else if (obj instanceof TDSDataset) {
			final TDSDataset childDs = (TDSDataset) obj;
			if (childDs.getServiceUrls() != null && !childDs.getServiceUrls().isEmpty()) {
				childDs.getServiceUrls().forEach((k, v) -> {
					ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "    * [Dataset Service URL: " + k + " (" + childDs.getName() + ")] -> " + v);
				});
			} else if (childDs.getUrl() != null && !childDs.getUrl().isEmpty()) {
				ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "    * [Dataset URL: " + childDs.getName() + "] -> " + childDs.getUrl());
			}
		} else if (obj instanceof TDSService) {
			final TDSService s = (TDSService) obj;
			ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "    * [Service Base URL: " + s.getName() + " (" + s.getType() + ")] -> " + s.getBase());
		} else if (obj instanceof TDSElement) {
			final TDSElement te = (TDSElement) obj;
			if (te.getUrl() != null && !te.getUrl().isEmpty()) {
				ThreddsLogUtil.info(THREDDS_HARVESTER_TAG, "    * [Element URL: " + te.getName() + "] -> " + te.getUrl());
			}
		}
	}
}
