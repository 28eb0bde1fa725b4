/*
 * Stand-in for netcdf-java 5's ucar.nc2.write.NcmlWriter (not on Maven Central): the NcML comes from
 * edu.ucar:netcdf:4.3.22's writer (relocated under org.lanvivio.stubs.nj4); which variables carry their
 * values is chosen here, by the predicate.
 */
package ucar.nc2.write;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import ucar.ma2.Array;
import ucar.ma2.IndexIterator;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/** Writes the NcML (XML) description of a file. */
public class NcmlWriter {
	public static final Namespace ncmlDefaultNamespace = Namespace
			.getNamespace("http://www.unidata.ucar.edu/namespaces/netcdf/ncml-2.2");

	/** Values of the coordinate variables (the metadata of the others) are written. */
	public static final Predicate<Variable> writeMetadataVariablesPredicate = Variable::isCoordinateVariable;
	public static final Predicate<Variable> writeNoneVariablesPredicate = v -> false;

	private final Namespace namespace;
	private final Format format;
	private final Predicate<? super Variable> writeValues;

	public NcmlWriter(Namespace namespace, Format format, Predicate<? super Variable> writeValues) {
		this.namespace = namespace == null ? ncmlDefaultNamespace : namespace;
		this.format = format == null ? Format.getPrettyFormat() : format;
		this.writeValues = writeValues == null ? writeNoneVariablesPredicate : writeValues;
	}

	/** The netcdf element of the file, with {@code location} as its location attribute. */
	public Element makeNetcdfElement(NetcdfFile file, String location) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new org.lanvivio.stubs.nj4.ucar.nc2.ncml.NcMLWriter().writeXML(file.getDelegate(), out, location);
			Element netcdf = new SAXBuilder().build(new StringReader(out.toString("UTF-8"))).detachRootElement();
			Map<String, Variable> byName = new HashMap<>();
			for (Variable v : file.getVariables()) {
				byName.put(v.getName(), v);
			}
			setValues(netcdf, "", byName);
			if (!namespace.equals(netcdf.getNamespace())) {
				renamespace(netcdf);
			}
			return netcdf;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JDOMException e) {
			throw new IllegalStateException("NcML of " + location, e);
		}
	}

	private void setValues(Element parent, String groupPath, Map<String, Variable> byName) throws IOException {
		for (Element child : new ArrayList<>(parent.getChildren())) {
			if ("group".equals(child.getName())) {
				setValues(child, groupPath + child.getAttributeValue("name") + "/", byName);
			} else if ("variable".equals(child.getName())) {
				// Any values the 4.3 writer put under a variable element are removed first, so the
				// predicate alone decides which variables carry values; a variable is looked up by
				// its group path plus its name, so a variable t inside group g is found under
				// "g/t".
				child.removeChildren("values", child.getNamespace());
				Variable variable = byName.get(groupPath + child.getAttributeValue("name"));
				if (variable != null && writeValues.test(variable)) {
					Element values = new Element("values", child.getNamespace());
					values.setText(valuesText(variable.read()));
					child.addContent(values);
				}
			}
		}
	}

	private static String valuesText(Array data) {
		if (data.getElementType() == char.class) {
			return data.toString().trim();
		}
		List<String> values = new ArrayList<>();
		for (IndexIterator it = data.getIndexIterator(); it.hasNext();) {
			values.add(String.valueOf(it.next()));
		}
		return String.join(" ", values);
	}

	private void renamespace(Element element) {
		element.setNamespace(namespace);
		for (Element child : element.getChildren()) {
			renamespace(child);
		}
	}

	public void writeToStream(Element element, OutputStream out) throws IOException {
		new XMLOutputter(format).output(element, out);
	}

	public String writeToString(Element element) {
		return new XMLOutputter(format).outputString(element);
	}
}
