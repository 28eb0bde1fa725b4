/*
 * Supplies the tree of search participants. The root holds a fixed set of three THREDDS
 * metaclasses and four NetCDF metaclasses. Each class's children are the attributes listed for it
 * in ModelSearchQuery's supported-element mapping. An attribute's parent is resolved through its
 * containing class, and every other element is left to the base provider.
 */
package org.lanvivio.capella.datascience.netcdf.model.search.ui.providers;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.search.ui.providers.AbstractMetaModelParticipantsItemProvider;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.lanvivio.capella.datascience.netcdf.model.search.engine.ModelSearchQuery;

/**
 * Implementation of {@link AbstractMetaModelParticipantsItemProvider} listing the THREDDS and NetCDF metaclasses as
 * participants, with their searchable attributes as children.
 *
 */
public class MetaModelParticipantsItemProvider extends AbstractMetaModelParticipantsItemProvider {

	/**
	 * The target metamodel identifier(s)
	 */
	private Collection<String> nsURIs;

	public MetaModelParticipantsItemProvider(Collection<String> nsURIs) {
		this.nsURIs = nsURIs;
	}

	/**
	 * Lists the THREDDS and NetCDF metaclasses offered as participants.
	 * 
	 */
	public Object[] getElements(Object inputElement) {
		// The input element is not consulted, so any input yields the same seven classifiers in
		// this order; no services metaclasses are listed.
		List<EClassifier> eClassifierList = new ArrayList<>();

		eClassifierList.add(threddsPackage.eINSTANCE.getTDSCatalog());
		eClassifierList.add(threddsPackage.eINSTANCE.getTDSCatalogRef());
		eClassifierList.add(threddsPackage.eINSTANCE.getTDSDataset());
		
		eClassifierList.add(NetCDFPackage.eINSTANCE.getGroupType());
		eClassifierList.add(NetCDFPackage.eINSTANCE.getDimensionType());
		eClassifierList.add(NetCDFPackage.eINSTANCE.getVariableType());
		eClassifierList.add(NetCDFPackage.eINSTANCE.getAttributeType());
		
		
		return eClassifierList.toArray();
	}

	/**
	 * An element has children when {@link #getChildren(Object)} returns any.
	 */
	public boolean hasChildren(Object element) {
		// Builds the full child array just to test its length, so each call repeats getChildren's
		// map lookup and stream filter.
		if (getChildren(element).length > 0) {
			return true;
		}
		return false;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof EClass) {
			Map<EClassifier, List<Pair<EClassifier, EAttribute>>> mapping = ModelSearchQuery.ThreddsSupportedElements
					.getClassifierRelationToAttribute();
			// A class absent from the mapping gets an empty array and shows as a leaf. Within its
			// pair list, only pairs whose key equals that same class are kept, and their
			// attributes are returned.
			if (mapping.containsKey(parentElement)) {
				return mapping.get(parentElement).stream().filter(e -> e.getKey().equals(parentElement))
						.map(e -> e.getValue()).toArray();
			}
			return new Object[0];
		} else {
			return super.getChildren(parentElement);
		}
	}

	/**
	 * The parent of an {@link EAttribute} is its container.
	 */
	@Override
	public Object getParent(Object element) {
		// An EAttribute's container is the EClass that declares it.
		if (element instanceof EAttribute) {
			return ((EAttribute) element).eContainer();
		}
		return super.getParent(element);
	}
}
