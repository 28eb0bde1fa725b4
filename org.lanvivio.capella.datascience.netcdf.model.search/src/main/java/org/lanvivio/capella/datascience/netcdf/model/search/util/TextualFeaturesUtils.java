/*
 * Reads and writes the text-valued attributes of THREDDS and NetCDF model objects: element names,
 * catalog and element URLs, and variable, attribute, dimension and group names. Values pass
 * through EcoreUtil string conversion, and any Throwable is swallowed. A feature the object's
 * class does not own therefore yields null on read, and nothing on write. It also picks which of a
 * search query's features apply to an object, using a classifier-to-attribute mapping taken from
 * ModelSearchQuery.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.util;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.search.core.engine.IModelSearchQuery;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.lanvivio.capella.datascience.netcdf.model.search.engine.ModelSearchQuery;

public class TextualFeaturesUtils {

	static Logger logger = Logger.getLogger(ModelSearchQuery.class);

	public static TextualFeaturesUtils instance() {
		// The instance is created lazily and reused afterwards.
		return instance==null ? instance = new TextualFeaturesUtils() : instance ;
	}

	/**
	 * Loaded when the instance is built. Each classifier maps to candidate (classifier, attribute)
	 * pairs that getEStructuralFeaturesFromQueryAndEObject checks against the query.
	 */
	Map<EClassifier, List<Pair<EClassifier, EAttribute>>> naturalClassifierMapping = ModelSearchQuery.ThreddsSupportedElements.getClassifierRelationToAttribute();
	
	private static TextualFeaturesUtils instance ;

	public List<ETypedElement> getParticipantTextualTypedElement() {
		List<ETypedElement> list = new ArrayList<>() ;
		list.addAll(getthreddsPackageParticipantTextualTypedElement()) ;
		return list ;
	}
	
	public List<ETypedElement> getthreddsPackageParticipantTextualTypedElement() {
		// The order matters because getTextFromEStructuralFeatureIfAny uses the first readable
		// entry. For example, a TDS element's name is chosen ahead of its URL.
		List<ETypedElement> elements = Arrays.asList(
				threddsPackage.Literals.TDS_ELEMENT__NAME,
				threddsPackage.Literals.TDS_CATALOG__CATLOG_XML_URL,
				threddsPackage.Literals.TDS_ELEMENT__URL,
				NetCDFPackage.Literals.VARIABLE_TYPE__NAME,
				NetCDFPackage.Literals.ATTRIBUTE_TYPE__NAME,
				NetCDFPackage.Literals.DIMENSION_TYPE__NAME,
				NetCDFPackage.Literals.GROUP_TYPE__NAME
				);
		return elements ;
	}

	public List<ETypedElement> getOwnedETypedElementsFromEObject(EObject obj) {

		List<ETypedElement> list = new ArrayList<>() ;
		for (ETypedElement e : getParticipantTextualTypedElement()) {
			if(e instanceof EAttribute) {
				try {
					String val = getTextFromETypedElement(obj , e) ;
					// The instanceof check is false for null, so attributes whose read failed or
					// converted to null are dropped.
					if(val instanceof String) {
						list.add(e) ;
					}
				}catch (Throwable e1) {
				}
			}
		}
		return list ;
	}

	public String getTextFromETypedElement (EObject obj , ETypedElement elem) {
		if(elem instanceof EAttribute) {
			try {
				// eGet throws for a feature outside the object's class, and the catch turns that
				// into a null result.
				return EcoreUtil.convertToString(((EAttribute)elem).getEAttributeType(), obj.eGet((EStructuralFeature)elem)) ;
			}catch (Throwable e1) {
			}
		}
		return null ;
	}

	public String getTextFromEStructuralFeatureIfAny(EObject obj) {
		List<ETypedElement> lst = getOwnedETypedElementsFromEObject(obj);
		if(!lst.isEmpty()) {
			// Only the first readable attribute in list order is used.
			ETypedElement elem = lst.get(0) ;
			if(elem instanceof EAttribute) {
				try {
					return EcoreUtil.convertToString(((EAttribute)elem).getEAttributeType(), obj.eGet((EStructuralFeature)elem)) ;
				}catch (Throwable e1) {
				}
			}
		}
		return null ;
	}

	public void setTextForEStructuralFeatureIfAny(EObject obj , Object val) {
		// Unlike the single-feature variant, this writes the converted value into every listed
		// attribute the object accepts. Non-String values are ignored.
		for (ETypedElement e : getParticipantTextualTypedElement()) {
			if(e instanceof EAttribute) {
				try {
					if(val instanceof String) {
						Object valuation = EcoreUtil.createFromString(((EAttribute)e).getEAttributeType(), (String) val) ;
						if(valuation!=null) {
							obj.eSet((EStructuralFeature)e, valuation);
						}
					}
				}catch (Throwable e1) {
				}
			}
		}
	}
	
	public void setTextForETypedElement (EObject obj , ETypedElement e ,  Object val) {
		if(e instanceof EAttribute) {
			try {
				if(val instanceof String) {
					Object valuation = EcoreUtil.createFromString(((EAttribute)e).getEAttributeType(), (String) val) ;
					if(valuation!=null) {
						obj.eSet((EStructuralFeature)e, valuation);
					}
				}
			}catch (Throwable e1) {
			}
		}
	}
	

	/**
	 * Collects the query's structural features that match the attribute mapped
	 * to the class of eObj; falls back to the class's ID attribute.
	 * @param eObj the object to match
	 * @param query the search query
	 * @return the matching structural features
	 */
	public List<EStructuralFeature> getEStructuralFeaturesFromQueryAndEObject(EObject eObj, IModelSearchQuery query) {
		// A set removes duplicate query features, but the returned order follows the set, not the
		// query.
		Set<EStructuralFeature> lst = new HashSet<>() ;
		for(EStructuralFeature f : query.getModelSearchParameters().getEStructuralFeatures()) {
			if(eObj instanceof EObject) {
				// The object's class must be a key of the mapping. Otherwise get returns null and
				// stream() throws.
				Optional<Pair<EClassifier, EAttribute>> m = naturalClassifierMapping.get(eObj.eClass()).stream().filter(e -> e.getKey().equals(eObj.eClass())).findFirst() ;
				if(m.isPresent() && m.get().getValue().equals(f)) {
					lst.add(f) ; 
				}
			}
		}
		if(lst.isEmpty()) {
			// If nothing matched, the fallback is the ID attribute. EMF returns null when the
			// class has none, so the list may then hold a single null.
			lst.add(eObj.eClass().getEIDAttribute());
		}
		return new ArrayList<>(lst) ;
	}
}
