package edu.ucar.unidata.namespaces.netcdf.ncml.netdcf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EObject;
import org.lanvivio.capella.datascience.netcdf.ncml.utils.NcmlUtils;
import org.lanvivio.capella.datascience.services.schema.SchemaModel;
import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;

/**
 * A variable: its name, type, shape (names of its dimensions) and attributes; its data is read from the file the NcML describes.
 */
public interface VariableType extends EObject {
	default String getName() {
		return SchemaModel.string(this, "name");
	}

	default String getShape() {
		return SchemaModel.string(this, "shape");
	}

	default Enumerator getType() {
		return (Enumerator) SchemaModel.get(this, "type");
	}

	default EList<AttributeType> getAttribute() {
		return SchemaModel.list(this, "attribute");
	}

	default ValuesType getValues() {
		return (ValuesType) SchemaModel.get(this, "values");
	}

	/** Its dimensions, in the order of its shape. */
	default List<DimensionType> getDimensions() {
		return NcmlUtils.instance.resolveDimensionsExt(this);
	}

	default Optional<DimensionType> getDimension(String name) {
		return getDimensions().stream().filter(d -> name.equals(d.getName())).findFirst();
	}

	/** The lengths of its dimensions, in the order of its shape. */
	default int[] getShapeValuesExt() {
		return getDimensions().stream().mapToInt(d -> Integer.parseInt(d.getLength())).toArray();
	}

	/** All of its data, read from the file. */
	default Array getDataAsArrayExt() {
		try {
			return NcmlUtils.instance.findNativeVariable(this).read();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A section of its data, as "name(0:2,:)" says, read from the file. */
	default Array getDataAsArrayNDimExt(String sectionSpec) {
		try {
			return NcmlUtils.instance.getNetcdfNative(this).readSection(sectionSpec);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InvalidRangeException e) {
			throw new IllegalArgumentException(sectionSpec, e);
		}
	}
}
