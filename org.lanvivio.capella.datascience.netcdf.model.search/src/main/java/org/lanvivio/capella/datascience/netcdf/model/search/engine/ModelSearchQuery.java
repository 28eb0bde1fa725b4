/*
 * Runs a text search over ThREDDS and NetCDF model resources for EMF Search. search opens the
 * resource and narrows the query's participant classifiers to a fixed supported set from
 * ThreddsSupportedElements. It stores that set in the inherited validParticipantMetaElements field
 * and then hands the query to the evaluator from getEvaluator. The monitor is checked for
 * cancellation between these steps, and any exception becomes an ERROR status.
 * ThreddsSupportedElements also exposes a map from each searchable classifier to the attribute
 * holding its text.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.engine;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.emf.search.core.eval.IModelSearchQueryEvaluator;
import org.eclipse.emf.search.core.parameters.IModelSearchQueryParameters;
import org.eclipse.emf.search.ecore.engine.EcoreMetaModelIntrospector;
import org.eclipse.emf.search.ecore.engine.EcoreModelSearchQuery;
import org.eclipse.emf.search.ecore.utils.EcoreModelLoaderUtil;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.lanvivio.capella.datascience.netcdf.model.search.Activator;
import org.lanvivio.capella.datascience.netcdf.model.search.evaluators.ModelTextualModelSearchQueryEvaluator;
import org.lanvivio.capella.datascience.netcdf.model.search.l10n.Messages;

/**
 * {@link IModelSearchQuery} for ThREDDS models
 *
 */
@SuppressWarnings("restriction")
public final class ModelSearchQuery extends EcoreModelSearchQuery {

  //utilitary for logging pupose
  static Logger logger = Logger.getLogger(ModelSearchQuery.class);

	public static final String Thredds_MODEL_SEARCH_IMAGE_PATH = "icons/esearch.gif"; //$NON-NLS-1$
	public static final String Thredds_MODEL_SEARCH_RESULT_IMAGE_PATH = "icons/esearch.gif"; //$NON-NLS-1$
	public static final String THREDDS_QUERY_ENGINE_ID = "search.ThreddsSearchEngine"; //$NON-NLS-1$

	/**
	 * Constructor with all parameters
	 * 
	 * @param queryExpression query expression
	 * @param searchParameters search parameters
	 */
  public ModelSearchQuery(String queryExpression,
      IModelSearchQueryParameters searchParameters) {
    super(queryExpression, searchParameters);
  }

  @Override
  public String getQueryImagePath() {
    return ModelSearchQuery.Thredds_MODEL_SEARCH_IMAGE_PATH;
  }

  @Override
  public String getResultImagePath() {
    return ModelSearchQuery.Thredds_MODEL_SEARCH_RESULT_IMAGE_PATH;
  }

  @Override
  public String getBundleSymbolicName() {
    return Activator.getDefault().getBundle().getSymbolicName();
  }

  @Override
  public IStatus search(Object modelResource, boolean selectWizardPage) {
    // Delegates with a NullProgressMonitor, so the cancellation checkpoints below do not stop the
    // search unless that monitor is set cancelled.
    return search(modelResource, selectWizardPage,
        new NullProgressMonitor());
  }

  @Override
  public IStatus search(Object modelResource, boolean selectWizardPage,
      IProgressMonitor monitor) {
    IStatus resultStatus = Status.OK_STATUS;
    // The try covers opening, narrowing and evaluation, so any of them failing ends in the catch.
    // A cancelled monitor returns CANCEL_STATUS at the next checkpoint, and none of the later
    // steps run.
    try {
      // cancellation 1st checkpoint
      if (monitor.isCanceled()) {
        return Status.CANCEL_STATUS;
      } else {
        // create / open resource
        EObject fileRoot =
            EcoreModelLoaderUtil.openFile(modelResource, false);
        // 2nd checkpoint
        if (monitor.isCanceled()) {
          // Past this check, the participant list is first filtered by getSupportedElements, so
          // only classifiers from its fixed list of ten reach discriminateValidMetaElements. The
          // result goes into the inherited validParticipantMetaElements field before the evaluator
          // runs.
          return Status.CANCEL_STATUS;
        } else {
            // compute valid elements for introspection
            validParticipantMetaElements =
                EcoreMetaModelIntrospector.discriminateValidMetaElements(
                    fileRoot,
                    ThreddsSupportedElements
                        .getSupportedElements(participantElements));
            // 3rd checkpoint
            if (monitor.isCanceled()) { return Status.CANCEL_STATUS; }
            else {
              // proceed with actual introspection
              ((IModelSearchQueryEvaluator<IModelSearchQuery, Object>) getEvaluator())
                  .eval(this, modelResource, selectWizardPage, monitor);
              // Updating progress monitor
              monitor.setTaskName(getLabel());
              // final checkpoint
              if (monitor.isCanceled()) {
                // The list returned by eval is not kept here, so a cancel noticed after evaluation
                // changes only the returned status.
                resultStatus = Status.CANCEL_STATUS;
              }
              else {
                resultStatus = Status.OK_STATUS;
              }
            }
        }
      }
    } catch (Exception e) {
      // Load and evaluation failures end here with an ERROR status that carries the cause.
      logger.error(e.getMessage(), e);
      // The Status keeps the exception as its cause, even when e.getMessage() is null.
      resultStatus = new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.netcdf.model.search", e.getMessage(), e); //$NON-NLS-1$
    }
    return resultStatus;
  }

  @Override
  public IModelSearchQueryParameters getModelSearchParameters() {
    return super.getModelSearchParameters();
  }

  @Override
  public IModelSearchQueryEvaluator<IModelSearchQuery, ?> getEvaluator() {
    IModelSearchQueryEvaluator<IModelSearchQuery, ?> result = null;
    // first, look at if user set a specific one
    evaluator = getModelSearchParameters().getEvaluator();
    // The inherited evaluator field is overwritten on every call. An evaluator from the parameters
    // always wins; without one, a new textual evaluator is created on each call rather than
    // reused.
    if (evaluator != null) {
      result = evaluator;
    } else {
      // none set by the user, fall back to the textual evaluator
      evaluator = new ModelTextualModelSearchQueryEvaluator<IModelSearchQuery, EObject>();
      result = evaluator;
    }
    return result;
  }

  @Override
  public String getName() {
    // Maps the query kind to a localized label, and any kind other than the three listed gets the
    // default message.
    switch (getKind()) {
    case CASE_SENSITIVE:
      return Messages
          .getString("ThreddsModelSearchQuery.CaseSensitiveMessage"); //$NON-NLS-1$
    case REGULAR_EXPRESSION:
      return Messages.getString(
          "ThreddsModelSearchQuery.RegularExpressionMessage"); //$NON-NLS-1$
    case NORMAL_TEXT:
      return Messages.getString(
          "ThreddsModelSearchQuery.NormalTextMessage"); //$NON-NLS-1$
    default:
      return Messages.getString(
          "ThreddsModelSearchQuery.DefaultSearchKindMessage"); //$NON-NLS-1$
    }
  }
	
	public static final class ThreddsSupportedElements {
		
		/**
		 * Builds a new map on every call, with seven entries, each mapping a classifier to a
		 * single pair of itself and the attribute that holds its searchable text. The three
		 * service capability classifiers in getThreddsEClassifiersLiterals have no entry here.
		 */
		public static Map<EClassifier, List<Pair<EClassifier,EAttribute>>> getClassifierRelationToAttribute() {
			var mapping = new HashMap<EClassifier, List<Pair<EClassifier,EAttribute>>>();
			//advised to use the current EClassifier as key when only rellated feature is an EAttribute 
			mapping.put(threddsPackage.eINSTANCE.getTDSDataset(), List.of(Pair.of(threddsPackage.eINSTANCE.getTDSDataset(), threddsPackage.eINSTANCE.getTDSElement_Name())));
			mapping.put(threddsPackage.eINSTANCE.getTDSCatalogRef(), List.of(Pair.of(threddsPackage.eINSTANCE.getTDSCatalogRef(), threddsPackage.eINSTANCE.getTDSElement_Name())));
			// Catalogs are matched on their catalog XML URL, whereas every other entry uses a name
			// attribute.
			mapping.put(threddsPackage.eINSTANCE.getTDSCatalog(), List.of(Pair.of(threddsPackage.eINSTANCE.getTDSCatalog(), threddsPackage.eINSTANCE.getTDSCatalog_CatlogXmlUrl())));
			mapping.put(NetCDFPackage.eINSTANCE.getAttributeType(), List.of(Pair.of(NetCDFPackage.eINSTANCE.getAttributeType(), NetCDFPackage.eINSTANCE.getAttributeType_Name())));
			mapping.put(NetCDFPackage.eINSTANCE.getVariableType(),  List.of(Pair.of(NetCDFPackage.eINSTANCE.getVariableType(), NetCDFPackage.eINSTANCE.getVariableType_Name())));
			mapping.put(NetCDFPackage.eINSTANCE.getGroupType(), List.of(Pair.of(NetCDFPackage.eINSTANCE.getGroupType(), NetCDFPackage.eINSTANCE.getGroupType_Name())));
			mapping.put(NetCDFPackage.eINSTANCE.getDimensionType(), List.of(Pair.of(NetCDFPackage.eINSTANCE.getDimensionType(), NetCDFPackage.eINSTANCE.getDimensionType_Name())));
			return mapping;
		}
		
		/**
		 * 
		 * @return static set of classes to be used for searching, or an empty list
		 *         if they could not be resolved
		 */
		private static List<EClassifier> getThreddsEClassifiersLiterals() {
			// Any Throwable raised while the packages resolve these classifiers is logged to the
			// plug-in log. The method then falls through to the empty list, so
			// getSupportedElements returns nothing and no element is searched.
			try {
			return List.of(
							threddsPackage.eINSTANCE.getTDSDataset(), 
							threddsPackage.eINSTANCE.getTDSCatalogRef(),
							threddsPackage.eINSTANCE.getTDSCatalog(),
							org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage.eINSTANCE.getTDSNcmlCapabilities(),
							org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage.eINSTANCE.getTDSWMSCapabilities1_3_0(),
							org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage.eINSTANCE.getTDSOpenDAPCapabilities(),
							NetCDFPackage.eINSTANCE.getAttributeType(),
							NetCDFPackage.eINSTANCE.getVariableType(),
							NetCDFPackage.eINSTANCE.getGroupType(),
							NetCDFPackage.eINSTANCE.getDimensionType());
			}catch (Throwable t) {
				Activator.getDefault().getLog().log(
						new Status(IStatus.ERROR, "org.lanvivio.capella.datascience.netcdf.model.search", 0, Messages.getString("ModelSearchQuery.ThreddsClassifiersWalkErrorMessage"), t));
			}
			// Reached only when the catch ran, because the try returns on success.
			return List.of();
		}
		
		/**
		 * This method returns the supported meta elements, among the given participants,
		 * that have to be introspected for searching process.
		 * 
		 * @param participantQueryMetaElements
		 *          list of Meta Elements participants
		 * @return supported meta elements found in the participants
		 */
		public static List<EClassifier> getSupportedElements(List<?> participantQueryMetaElements) {
			// The output follows the order of the fixed literal list, not the order of the
			// participants, and holds each classifier at most once. For example, participants
			// [VariableType, TDSCatalog, VariableType, an unrelated class] give [TDSCatalog,
			// VariableType]. An empty participant list gives an empty result.
			List<EClassifier> definitiveMetaElementParticipantList = new ArrayList<>();
			for (final EClassifier eClass : getThreddsEClassifiersLiterals()) {
				if (participantQueryMetaElements.contains(eClass)) {
					definitiveMetaElementParticipantList.add(eClass);
				}
			}
			return definitiveMetaElementParticipantList;
		}
	}
}
