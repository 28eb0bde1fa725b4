package org.lanvivio.capella.datascience.netcdf.model.edit.custom.provider;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.DimensionType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

import java.util.Comparator;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;

/**
 * Compare the elements in order to display them grouped by type, then by name
 */
public class FilteredElementComparator implements Comparator<Object>{
	
	@Override
	public int compare(Object o1, Object o2) {
		return ponderate(o1, o2);
	}
	
	public Object unwrap(Object object) {
		return AdapterFactoryEditingDomain.unwrap(object);
	}
	
	/**
	 * Compare elements by their type weight, then by their name
	 */
	private int ponderate(Object o1, Object o2) {
		Object e1 = unwrap(o1);
		Object e2 = unwrap(o2);
		Pair<Integer,String> p1 = ponderateElement(e1);
		Pair<Integer,String> p2 = ponderateElement(e2);
		
		// Higher weight sorts first. Example: a dimension against a variable gives 200000 - 300000
		// = -100000 plus the name comparison, so the dimension comes first.
		return  p2.getLeft() - p1.getLeft() +
				p1.getRight().compareTo(p2.getRight());
	}
	
	/**
	 * Ponderate elements, sort first by the type:
	 * 1. DimensionType
	 * 2. VariableType
	 * 3. Attribute Type
	 * 4. Other
	 */
	private Pair<Integer,String> ponderateElement(Object element) {
		// Unknown elements weigh 0, so they sort after attributes.
		if (element instanceof VariableType) {
			return Pair.of(200000, ((VariableType)element).getName());
		} else if (element instanceof DimensionType) {
			return Pair.of(300000, ((DimensionType)element).getName());
		} else if (element instanceof AttributeType) {
			return Pair.of(100000, ((AttributeType)element).getName());
		} else return Pair.of(0, element != null ? element.toString(): "");
	}
	
}
