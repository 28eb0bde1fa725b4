/*
 * Builds the IAction objects offered for a selection in a THREDDS catalog tree. Each public static
 * factory unwraps a selection given as a list of EMF CommandParameter objects. It keeps only
 * owners whose runtime class exactly matches the wanted implementation classes, and it returns
 * null when nothing matches, so no action is offered. createAnnotatedCustomActions uses reflection
 * to find the factories marked with @CustomAction, calls each one with the same selection and
 * gathers the non-null results. The returned anonymous actions decide enablement lazily in
 * isEnabled, mostly by checking that every selected element lists a given service type, and most
 * of them supply an icon from a plug-in bundle.
 */
package org.eclipse.polarsys.capella.datascience.thredds.presentation.custom;

import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.polarsys.capella.datascience.thredds.TDSBookmarkEntry;
import org.eclipse.polarsys.capella.datascience.thredds.TDSCatalogRef;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.impl.TDSBookmarkEntryImpl;
import org.eclipse.polarsys.capella.datascience.thredds.impl.TDSCatalogImpl;
import org.eclipse.polarsys.capella.datascience.thredds.impl.TDSCatalogRefImpl;
import org.eclipse.polarsys.capella.datascience.thredds.impl.TDSDatasetImpl;
import org.lanvivio.capella.datascience.services.Activator;

/**
 * Holds no state and every factory is static, so the instance built during reflective invocation
 * only serves as the receiver of Method.invoke.
 */
public class ThreddsCustomActionsManager {

    /**
     * Wraps the given object into a single command parameter descriptor
     * @param object
     */
    public List<Object> getNewChildDescriptors(Object object) {
        // Returns a one-element mutable list even when object is null; the CommandParameter gets
        // object as its owner, which is the value the unwrap helpers below read back through
        // getOwner().
        List<Object> descriptors = Lists.newArrayList();
	    CommandParameter param = new CommandParameter(object);
	    descriptors.add(param);

        return descriptors;
    }

    /**
     * Allows to gather all the annotated methods, invoking each of them and keeping the non null actions
     * @param param
     */
    public static List<IAction> createAnnotatedCustomActions(Object param) {
        List<IAction> actions = Lists.newArrayList();
        // getDeclaredMethods scans only methods declared on this class, in no specified order, so
        // callers must not rely on the order of the returned actions.
        for (Method method : ThreddsCustomActionsManager.class.getDeclaredMethods()) {
            // Factories without @CustomAction, such as createWCSGetCoverage1_3_0 or
            // createCDMRemoteRequest, yield null here and are skipped, as are the private unwrap
            // helpers.
            Annotation annotation = method.getAnnotation(CustomAction.class);
            CustomAction customActionAnnotation = (CustomAction)annotation;
            if (customActionAnnotation != null) {
                try {
                    // Each annotated method must take one parameter that param can be passed to
                    // and must return an IAction or null. A mismatched signature throws inside
                    // invoke and is caught below. A fresh instance is created for each call
                    // through the no-argument constructor, although the factories are static and
                    // ignore it.
                    IAction actionToAdd = (IAction) method.invoke(ThreddsCustomActionsManager.class.getDeclaredConstructor().newInstance(), param);
                    if (actionToAdd != null)
                        actions.add(actionToAdd);
                } catch (Throwable ex) {
                    // Any Throwable is printed and skipped, including an exception thrown by the
                    // factory itself (wrapped in InvocationTargetException) or a
                    // ClassCastException on its result, so one failing factory does not stop the
                    // remaining ones.
                    ex.printStackTrace();
                }
            }
        }

        // Empty when no factory matches the selection; never null.
        return actions;
    }
    
   /**
    * Unwrap command parameters to fill a filtered list of element setup by <i>wanted</i> param. Intended to be used only by IAction creators
    * 
    * @param param
    * @param wanted
    * @return
    */
   private static List<?> unwrapCommandParameterGeneric(Object param, List<Class<?>> wanted) {
  
      // A raw list, so that a matched owner of any type can be added; callers cast the result
      // themselves.
      List elements = Lists.newArrayList();
      // Anything other than a List, including null, yields an empty result. Only CommandParameter
      // entries are read, and parameters whose owner is null are ignored.
      if (param instanceof List) {
         for (Object p : ((List) param)) {
            if (p instanceof CommandParameter) {
               Object owner = ((CommandParameter) p).getOwner();
               if (owner != null) {
                  if (!(owner instanceof Collection)) {
                     if (!(owner instanceof TDSElement)) {
                        // A single owner that is neither a Collection nor a TDSElement aborts the
                        // whole scan with an empty fixed-size list, discarding elements already
                        // gathered from earlier parameters.
                        return Arrays.asList();
                     } else {
                        // A lone TDSElement is wrapped so that single owners and collection owners
                        // go through the same filtering loop.
                        owner = Arrays.asList(owner);
                     }
                  }
                  ((List) owner).stream().forEach(ds -> {
                     // Exact class match, so a subclass of a wanted class is not kept. This
                     // variant has no catch, so a Collection owner that is not a List throws a
                     // ClassCastException at the cast above, straight to the caller.
                     if (wanted.contains(ds.getClass())) {
                        elements.add(ds);
                     }
                  });
               }
            }
         }
      }
      return elements;
   }

   /**
    * Unwrap command parameters to fill a filtered list of element setup by <i>wanted</i> param. Intended to be used only by IAction creators
    * 
    * @param param
    * @param wanted
    * @return
    */
   private static <T extends TDSElement> List<T> unwrapCommandParameter(Object param, List<Class<? extends TDSElement>> wanted) {
      
      // Follows the same unwrapping rules as unwrapCommandParameterGeneric, but typed: the caller
      // picks T and elements are cast without a check, so T must be a supertype of every class in
      // wanted.
      List<T> elements = Lists.newArrayList();
      // Any exception during the scan, for example a ClassCastException when an owner is a
      // Collection but not a List, returns the elements gathered so far instead of propagating.
      try {
         if (param instanceof List) {
            for (Object p : ((List) param)) {
               if (p instanceof CommandParameter) {
                  Object owner = ((CommandParameter) p).getOwner();
                  if (owner != null) {
                     if (!(owner instanceof Collection)) {
                        if (!(owner instanceof TDSElement)) {
                           return Arrays.asList();
                        } else {
                           owner = Arrays.asList(owner);
                        }
                     }
                     ((List) owner).stream().forEach(ds -> {
                        // Compares canonical class names, so only the exact implementation class
                        // counts. For example, with wanted = [TDSDatasetImpl.class] a
                        // TDSDatasetImpl owner is kept and a TDSCatalogRefImpl owner is dropped.
                        if (wanted.stream().anyMatch(w -> {
                           return w.getCanonicalName().equals(ds.getClass().getCanonicalName());
                        })) {
                           elements.add((T) ds);
                        }
                     });
                  }
               }
            }
         }
         return elements;
      } catch (Exception e) {
         return elements;
      }
   }
    
    public static IAction createWCSGetCoverage1_3_0(Object param) {
        // Only TDSDatasetImpl owners are kept; an empty result becomes a null action, which
        // createAnnotatedCustomActions drops.
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        // The anonymous subclass captures datasets and passes a display text, a command id string
        // and the matched elements to AbstractTDSDatasetCustomAction.
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("WCS GetCoverage", "org.lanvivio.capella.datascience.services.commands.WCSGetCoverage1_3_0", datasets) {
			@Override
			public boolean isEnabled() {
				// Enabled only when every selected dataset lists a wcs service. Keys are
				// lower-cased first, so a map keyed WCS and OPENDAP becomes {wcs, opendap} and
				// passes. The stream runs again on every call, so it reflects each dataset's
				// current service map.
				return datasets.stream()
					// extract map of services, per dataset
					.map(ds -> ds.getServiceUrls())
					// extract service types
					.map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
					// for each dataset, find if wcs service type exists
					.allMatch(types -> types.contains("wcs"));
            }
          
            @Override
            public ImageDescriptor getImageDescriptor() {
               // The icon is looked up by bundle id and bundle-relative path.
               return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/wcs_capabilities.png");
            }
        };
    }
    
    /**
     * Offered through the reflective scan whenever at least one TDSDatasetImpl is selected.
     */
    @CustomAction
    public static IAction createWMSGetCapabilities1_3_0(Object param) {
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("WMS GetCapabilities", "org.lanvivio.capella.datascience.services.commands.WMSGetCapabilities1_3_0", datasets) {
			@Override
			public boolean isEnabled() {
				// Same test as the WCS action but for wms: a dataset keyed Wms and HTTPServer
				// passes, while one keyed only OPENDAP disables the action.
				return datasets.stream()
					// extract map of services, per dataset
					.map(ds -> ds.getServiceUrls())
					// extract service types
					.map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
					// for each dataset, find if wms service type exists
					.allMatch(types -> types.contains("wms"));
            }
            
            @Override
            public ImageDescriptor getImageDescriptor() {
               return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/wms_capabilities.png");
            }
        };
    }
    
    /**
     * Not annotated, so createAnnotatedCustomActions skips it.
     */
    public static IAction createNetcdfSaveAsNcml(Object param) {
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Save As Ncml", "org.lanvivio.capella.datascience.services.commands.NetcdfSaveAsNcml", datasets) {
        
        	@Override
        	public boolean isEnabled() {
        		// Every selected dataset must list an ncml service key, compared
        		// case-insensitively.
        		return datasets.stream()
	                // extract map of services, per dataset
	                .map(ds -> ds.getServiceUrls())
	                // extract service types
	                .map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
	                // for each dataset, find if ncml service type exists
	                .allMatch(types -> types.contains("ncml"));
            }
                
            @Override
            public ImageDescriptor getImageDescriptor() {
               return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/ncml_capabilities.gif");
            }
        };
    }
    
    /**
     * Not annotated either, and getImageDescriptor is not overridden in the action it builds.
     */
    public static IAction createNetcdfOPenASOpenDap(Object param) {
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Odap Aggregation", "org.lanvivio.capella.datascience.services.commands.OdapAggregation", datasets) {
			@Override
			public boolean isEnabled() {
				// Both conditions are computed over the whole selection: every dataset must offer
				// odap and every dataset must offer ncml. Example: with two datasets keyed {ODAP,
				// NCML} and {odap}, the odap check passes and the ncml check fails, so the action
				// is disabled.
				boolean odapCompatible = datasets.stream()
	                // extract map of services, per dataset
	                .map(ds -> ds.getServiceUrls())
	                // extract service types
	                .map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
	                // for each dataset, find if odap service type exists
	                .allMatch(types -> types.contains("odap"));
				// check if all providing ncml
				boolean ncmlCompatible = datasets.stream()
	                // extract map of services, per dataset
	                .map(ds -> ds.getServiceUrls())
	                // extract service types
	                .map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
	                // for each dataset, find if ncml service type exists
	                .allMatch(types -> types.contains("ncml"));
				if (odapCompatible && ncmlCompatible) {
					return true;
				}
				return false;
            }
        };
    }
    
    /**
     * Uses the same case-insensitive ncml test as createNetcdfSaveAsNcml, but is annotated and
     * bound to a different command id.
     */
    @CustomAction
    public static IAction createNcmlGetCapabilities(Object param) {
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Ncml GetCapabilities", "org.lanvivio.capella.datascience.services.commands.NcmlGetCapabilities", datasets) {
			@Override
			public boolean isEnabled() {
				return datasets.stream()
					// extract map of services, per dataset
					.map(ds -> ds.getServiceUrls())
					// extract service types
					.map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
					// for each dataset, find if ncml service type exists
					.allMatch(types -> types.contains("ncml"));
            }
            
            @Override
            public ImageDescriptor getImageDescriptor() {
               return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/ncml_capabilities.gif");
            }
        };
    }
    
   /**
    * Unlike the dataset-only factories, keeps both catalog references and datasets, typed as their
    * common TDSElement interface.
    */
   @CustomAction
   public static IAction extractsubCatalogs(Object param) {
      List<TDSElement> datasets = unwrapCommandParameter(param, Arrays.asList(TDSCatalogRefImpl.class, TDSDatasetImpl.class));
      return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSElement>("Extract Sub Catalogs", "org.lanvivio.capella.datascience.services.commands.ExtractSubCatalog", datasets) {
         @Override
         public boolean isEnabled() {
            // The factory builds this action only for a non-empty list, so this check returns true
            // for the list as captured.
            if (datasets.size() > 0) {
               return true;
            }
            return false;

         }

         @Override
         public ImageDescriptor getImageDescriptor() {
            return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/extract_subset.png");
         }
      };
   }
    
    @CustomAction
    public static IAction createOpenDap2NcmlGetCapabilities(Object param) {
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("OpenDap To NetCDF Get capabilities", "org.lanvivio.capella.datascience.services.commands.Odap2NcmlGetCapabilities", datasets) {
            @Override
            public boolean isEnabled() {
            		// Datasets without a service map are skipped and count as eligible. The first
            		// dataset that fails a check disables the action; if none fails, it is
            		// enabled.
            		isDatasetEligible: for (TDSDataset ds : datasets) {
	            		// The suffix test is case-sensitive: a URL ending in file.nc matches, but
	            		// FILE.NC does not.
	            		boolean hasAnNetcdfFileExt = Arrays.asList(".nc", ".netcdf", ".nc3", ".nc4", ".cdf", ".hdf", ".hdf5")
	            				.stream()
	            				.anyMatch(ex -> ds.getUrl().endsWith(ex));
	            		if (ds.getServiceUrls() == null) {
	            			continue isDatasetEligible;
            			}
	            		// content does not match netcdf url cases...
	            		if (!hasAnNetcdfFileExt && ds.getServiceUrls().keySet()
							.stream()
							.anyMatch(k-> "odap".equals(k.toLowerCase()) || "OpenDAP".equals(k))
						) {
	            			// A dataset that offers OPeNDAP (key odap in any case, or exactly
	            			// OpenDAP) while its URL lacks a NetCDF-style suffix disables the
	            			// action. For example, data/run.grib with key ODAP returns false,
	            			// while data/run.nc4 with the same key moves on.
	            			return false;
	            		}
	            		// content not compatible with ncml service
	            		if (ds.getServiceUrls().keySet()
							.stream()
							.anyMatch(k-> "NCML".equals(k.toLowerCase()))
						) {
	            			return false;
	            		}
            		}
            		return true;
            }
                    
            @Override
            public ImageDescriptor getImageDescriptor() {
               return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/ncml_capabilities.gif");
            }
        };
    }

    /** Sub-selects variables of the datasets (read through their NcML service) and extracts them over OPeNDAP. */
    @CustomAction
    public static IAction createOdapExtractSubset(Object param) {
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Odap Extract Subset", "org.lanvivio.capella.datascience.netcdf.ui.commands.OdapExtractSubset", datasets) {
            @Override
            public boolean isEnabled() {
                // Unlike the lower-cased checks elsewhere, this compares the exact key NCML, so a
                // map keyed ncml disables the action. A null service map also disables it instead
                // of throwing.
                return datasets.stream().allMatch(ds -> ds.getServiceUrls() != null && ds.getServiceUrls().containsKey("NCML"));
            }
        };
    }

    /**
     * Not annotated. Its eligibility loop repeats the suffix and OPeNDAP checks of
     * createOpenDap2NcmlGetCapabilities without the NCML key test.
     */
    public static IAction createOpenDapRegridding4Netcdf(Object param) {
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("NetCDF Reggriding over OPenDAP", "org.lanvivio.capella.datascience.services.commands.OdapRegridding", datasets) {
            @Override
            public boolean isEnabled() {
	    		isDatasetEligible: for (TDSDataset ds : datasets) {
            		boolean hasAnNetcdfFileExt = Arrays.asList(".nc", ".netcdf", ".nc3", ".nc4", ".cdf", ".hdf", ".hdf5")
            				.stream()
            				.anyMatch(ex -> ds.getUrl().endsWith(ex));
            		if (ds.getServiceUrls() == null) {
            			continue isDatasetEligible;
        			}
            		// content does not match netcdf url cases...
            		if (!hasAnNetcdfFileExt && ds.getServiceUrls().keySet()
						.stream()
						.anyMatch(k-> "odap".equals(k.toLowerCase()) || "OpenDAP".equals(k))
					) {
            			return false;
            		}
            	}
        		return true;
            }
        };
    }
    
   /**
    * Not annotated; enabled when every selected dataset lists a cdmremote service, matched
    * case-insensitively.
    */
   public static IAction createCDMRemoteRequest(Object param) {
      List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
      return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("CDM Remote Request", "org.lanvivio.capella.datascience.services.commands.CdmRemoteRequest", datasets) {
         @Override
         public boolean isEnabled() {
            return datasets.stream()
            // extract map of services, per dataset
            .map(ds -> ds.getServiceUrls())
            // extract service types
            .map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
            // for each dataset, find if cdmremote service type exists
            .allMatch(types -> types.contains("cdmremote"));
         }
      };
   }
    
   /**
    * Offered for any non-empty dataset selection; enablement does no service check.
    */
   @CustomAction
   public static IAction createDownloadDatasetFromFileServer(Object param) {
      List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
      return datasets.isEmpty() ? null
            : new AbstractTDSDatasetCustomAction<TDSDataset>("Download Dataset", "org.lanvivio.capella.datascience.services.commands.DownloadDatasetFromFileServer", datasets) {
         @Override
         public boolean isEnabled() {
            if (datasets.size() > 0) {
               return true;
            }
            return false;

         }

         @Override
         public ImageDescriptor getImageDescriptor() {
            return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/download_dataset.png");
         }
      };
   }
    
    /**
     * The icon for this action comes from the model edit bundle rather than from this services
     * bundle.
     */
    @CustomAction
    public static IAction createBookmark(Object param) {
        List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
        return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Create Bookmark", "org.lanvivio.capella.datascience.services.commands.CreateBookmark", datasets) {
            @Override
            public boolean isEnabled() {
    				if (datasets.size() > 0) {
    					return true;
    				}
    				return false;
    				
            }
                    
            @Override
            public ImageDescriptor getImageDescriptor() {
               return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.model.edit", "icons/full/obj16/TDSBookmarks.gif");
            }
        };
    }
    
    @CustomAction
    public static IAction resolveBookmark(Object param) {
        // Selects bookmark entries only; they are handed to the same
        // AbstractTDSDatasetCustomAction base that the dataset actions use.
        List<TDSBookmarkEntry> bookmarks = unwrapCommandParameter(param, Arrays.asList(TDSBookmarkEntryImpl.class));
        return bookmarks.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSBookmarkEntry>("Resolve Bookmark", "org.lanvivio.capella.datascience.services.commands.ResolveBookmark", bookmarks) {
            @Override
            public boolean isEnabled() {
				if (bookmarks.size() > 0) {
					return true;
				}
				return false;
				
            }
        	  
            @Override
            public ImageDescriptor getImageDescriptor() {
               return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/link_to_editor.png");
            }
        };
    }
    
   @CustomAction
   public static IAction refreshCatalogRef(Object param) {
      // Catalog references only, through the typed unwrapper.
      List<TDSCatalogRef> catalogRefs = unwrapCommandParameter(param, Arrays.asList(TDSCatalogRefImpl.class));
      return catalogRefs.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSCatalogRef>("Refresh Catalog Reference", "org.lanvivio.capella.datascience.services.commands.RefreshCatalogRef", catalogRefs) {
         @Override
         public boolean isEnabled() {
            // True whenever the action exists, since an empty list makes the factory return null
            // instead.
            return !catalogRefs.isEmpty();
         }

         @Override
         public ImageDescriptor getImageDescriptor() {
            return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/reload.png");
         }
      };
   }

   @CustomAction
   public static IAction refreshDatasetf(Object param) {
      List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
      return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Refresh Dataset", "org.lanvivio.capella.datascience.services.commands.RefreshDataset", datasets) {
         @Override
         public boolean isEnabled() {
            return !datasets.isEmpty();
         }

         @Override
         public ImageDescriptor getImageDescriptor() {
            return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/reload.png");
         }
      };
   }
   
   @CustomAction
   public static IAction refreshCatalog(Object param) {
      // Catalogs go through the raw, untyped unwrapper and into a dedicated
      // RefreshTDSCatalogCustomAction subclass instead of the dataset base class.
      List catalogs = unwrapCommandParameterGeneric(param, Arrays.asList(
              TDSCatalogImpl.class
          ));
      return catalogs.isEmpty() ? null : new RefreshTDSCatalogCustomAction("Refresh Catalog", "org.lanvivio.capella.datascience.services.commands.RefreshCatalog", catalogs) {
         @Override
         public boolean isEnabled() {
            return !catalogs.isEmpty();
         }
      
         @Override
         public ImageDescriptor getImageDescriptor() {
           return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.ui", "icons/reload.png");
         }
      };
   }

   @CustomAction
   public static IAction copyCatalogUrlToClipboard(Object param) {
      List catalogs = unwrapCommandParameterGeneric(param, Arrays.asList(
              TDSCatalogImpl.class
          ));
      return catalogs.isEmpty() ? null : new CopyTDSCatalogUrlToClipbaordCustomAction("Copy Catalog Url To Clipboard", "org.lanvivio.capella.datascience.services.commands.CopyCatalogUrlToClipboard", catalogs) {
         @Override
         public boolean isEnabled() {
            // Enabled only for a single catalog: selecting two catalogs still shows the action but
            // disables it.
            if (catalogs.size() == 1) {
               return true;
            }
            return false;
         }
         
         @Override
         public ImageDescriptor getImageDescriptor() {
        	 return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.netcdf.model.edit", "icons/full/obj16/TDSCatalog.gif");
         }

      };
   }

   @CustomAction
   public static IAction openCatalogUrlInBrowser(Object param) {
      List catalogs = unwrapCommandParameterGeneric(param, Arrays.asList(
              TDSCatalogImpl.class
          ));
      return catalogs.isEmpty() ? null: new OpenTDSCatalogUrlInBrowserCustomAction("Open Catalog Url In Browser", "org.lanvivio.capella.datascience.services.commands.OpenTDSCatalogUrlInBrowser", catalogs) {
         @Override
         public boolean isEnabled() {
            // As with the clipboard action, exactly one catalog must be selected.
            if (catalogs.size() == 1) {
               return true;
            }
            return false;
         }
         
         @Override
         public ImageDescriptor getImageDescriptor() {
            return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/catalog_html_page.png");
         }

      };
   }
    
   @CustomAction
   public static IAction copyDatasetHttpServerUrlToClipboard(Object param) {
      List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
      return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Copy Dataset http Server Url To Clipboard", "org.lanvivio.capella.datascience.services.commands.CopyDatasetHttpServerUrlToClipboard", datasets) {
         @Override
         public boolean isEnabled() {
        	 // Needs an httpserver service and a selection of exactly one dataset. The service
        	 // check runs over the whole list first, so with two datasets it is still evaluated,
        	 // but the size test disables the action.
        	 boolean httpserverService = datasets.stream()
	            // extract map of services, per dataset
	            .map(ds -> ds.getServiceUrls())
	            // extract service types
	            .map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
	            // for each dataset, find if httpserver service type exists
	            .allMatch(types -> types.contains("httpserver"));
 			if (httpserverService && datasets.size()==1) {
 				return true;
 			}
 			return false;
 				
         }
         
         @Override
         public ImageDescriptor getImageDescriptor() {
            return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/copy_dataset_url.png");
         }
      };
   }
   
   @CustomAction
   public static IAction copyOdapUrlToClipboard(Object param) {
      List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
      return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Copy Odap Url To Clipboard", "org.lanvivio.capella.datascience.services.commands.CopyOdapUrlToClipboard", datasets) {
         @Override
         public boolean isEnabled() {
        	 // Same enablement rule as copyDatasetHttpServerUrlToClipboard, bound to a different
        	 // command id.
        	 boolean httpserverService = datasets.stream()
	            // extract map of services, per dataset
	            .map(ds -> ds.getServiceUrls())
	            // extract service types
	            .map(urlsMap -> urlsMap.keySet().stream().map(k->k.toLowerCase()).collect(Collectors.<String>toSet()))
	            // for each dataset, find if httpserver service type exists
	            .allMatch(types -> types.contains("httpserver"));
 			if (httpserverService && datasets.size() == 1) {
 				return true;
 			}
 			return false;
 				
         }
         
         @Override
         public ImageDescriptor getImageDescriptor() {
            return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/copy_dataset_url.png");
         }
      };
   }
   
	@CustomAction
	public static IAction openDatasetServicesPageHtmlUrlInBrowser(Object param) {
		List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
		return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Open Dataset services HTML Page in browser", "org.lanvivio.capella.datascience.services.commands.OpenDatasetServicesPageInBrowser", datasets) {
			@Override
			public boolean isEnabled() {
				// No service check: any single selected dataset enables it.
				if (datasets.size() == 1) {
					return true;
				}
				return false;
			}

			@Override
			public ImageDescriptor getImageDescriptor() {
				return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/catalog_html_page.png");
			}
		};
	}
    
	@CustomAction
	public static IAction openDatasetWMSGetCapabilitiesHtmlUrlInBrowser(Object param) {
		List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
		return datasets.isEmpty() ? null : new AbstractTDSDatasetCustomAction<TDSDataset>("Open Dataset WMS Get Capabilities HTML Page in browser", "org.lanvivio.capella.datascience.services.handlers.OpenDatasetWMSGetCapabilitiesInPageInBrowser", datasets) {
			@Override
			public boolean isEnabled() {
				// Requires exactly one selected dataset, and it must list wms, compared
				// case-insensitively.
				boolean wmsService = datasets.stream()
					// extract map of services, per dataset
					.map(ds -> ds.getServiceUrls())
					// extract service types
					.map(urlsMap -> urlsMap.keySet().stream().map(k -> k.toLowerCase()).collect(Collectors.<String>toSet()))
					// for each dataset, find if wms service type exists
					.allMatch(types -> types.contains("wms"));
				if (wmsService && datasets.size() == 1) {
					return true;
				}
				return false;
			}

			@Override
			public ImageDescriptor getImageDescriptor() {
				return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/wcs_capabilities.png");
			}

		};
	}

	@CustomAction
	public static IAction copyDatasetWMSGetCapabilitiesUrlToClipboard(Object param) {
		List<TDSDataset> datasets = unwrapCommandParameter(param, Arrays.asList(TDSDatasetImpl.class));
		return datasets.isEmpty() ? null
				: new AbstractTDSDatasetCustomAction<TDSDataset>("Copy Dataset WMS Get Capabilities Url To Clipboard",
						"org.lanvivio.capella.datascience.services.handlers.CopyDatasetWMSGetCapabilitiesToClipboard", datasets) {
					@Override
					public boolean isEnabled() {
						// Same single-dataset wms test as the browser variant above, so both WMS
						// capability actions are enabled or disabled together.
						boolean wmsService = datasets.stream()
								// extract map of services, per dataset
								.map(ds -> ds.getServiceUrls())
								// extract service types, then check wms service type exists for each dataset
								.map(urlsMap -> urlsMap.keySet().stream().map(k -> k.toLowerCase()).collect(Collectors.<String>toSet())).allMatch(types -> types.contains("wms"));
						if (wmsService && datasets.size() == 1) {
							return true;
						}
						return false;
					}

					@Override
					public ImageDescriptor getImageDescriptor() {
						return Activator.imageDescriptorFromPlugin("org.lanvivio.capella.datascience.services", "icons/obj16/copy_dataset_url.png");
					}

				};
	}
}
