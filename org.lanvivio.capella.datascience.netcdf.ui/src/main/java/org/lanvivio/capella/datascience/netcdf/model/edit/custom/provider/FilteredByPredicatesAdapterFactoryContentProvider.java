/*
 * Supplies tree content for NetCDF models: it lists the datasets found in a resource set as roots
 * and narrows each node's children by a set of switchable predicates. When at least one predicate
 * is activated, a child is shown if any activated predicate accepts it. That result is sorted and
 * de-duplicated by FilteredElementComparator, putting dimensions first, then variables, attributes
 * and other elements, each group ordered by name. With no predicate activated, the children come
 * back unfiltered and in their original order.
 */
package org.lanvivio.capella.datascience.netcdf.model.edit.custom.provider;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.lanvivio.capella.datascience.netcdf.ui.filters.AbstractDynamicFeatureFilterPredicate;

public class FilteredByPredicatesAdapterFactoryContentProvider extends AdapterFactoryContentProvider {
	
	/** Predicate list to be applied, the final sub-set is the union of all the selected predicates. (if no predicate is selected, all elements are returned) */
	private List<AbstractDynamicFeatureFilterPredicate> filterPredicates;

	public FilteredByPredicatesAdapterFactoryContentProvider(AdapterFactory adapterFactory, Collection<AbstractDynamicFeatureFilterPredicate> filterPredicates) {
		super(adapterFactory);
		// Held as a fixed-size list; each predicate's activation is read again on every
		// getChildren call, so toggling a predicate takes effect on the next refresh.
		this.filterPredicates = Arrays.asList(filterPredicates.toArray(new AbstractDynamicFeatureFilterPredicate[]{}));
	}

	@Override
	public Object[] getChildren(Object object) {
		List<Object> originalElements = Arrays.asList(super.getChildren(object));
		// Elements that compare equal, such as two variables with the same name, collapse into a
		// single entry here.
		Set<Object> filteredElements = new TreeSet<>(new FilteredElementComparator());
		
		// Check if filters are active
		Set<AbstractDynamicFeatureFilterPredicate> activePredicates = filterPredicates.stream().filter(p -> p.isActivated()).collect(Collectors.toSet());
		if (activePredicates.isEmpty()) return originalElements.toArray();

		// Filter
		filterPredicates.stream().filter(p -> p.isActivated()).forEach(p -> filteredElements.addAll(originalElements.stream().filter(e -> p.test(e)).collect(Collectors.toSet())));
		return filteredElements.toArray();
	}

	@Override
	public Object[] getElements(Object object) {
		if (object instanceof ResourceSet) {
			// Looks only at the direct contents of each resource's root objects, so datasets
			// nested deeper are not listed.
			List<EObject> netcdfs = ((ResourceSet)object).getResources().stream().map(r -> r.getContents())
					.flatMap(Collection::stream).map(d -> d.eContents()).flatMap(Collection::stream)
					.filter(e -> (e instanceof NetcdfType)).collect(Collectors.toList());
			return netcdfs.toArray();
		} else return super.getElements(object);
	}
}
