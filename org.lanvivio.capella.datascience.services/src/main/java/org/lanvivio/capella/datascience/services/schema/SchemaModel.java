package org.lanvivio.capella.datascience.services.schema;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * EMF models described by public XML schemas (THREDDS catalog, NcML, WMS capabilities). The build
 * turns the schemas into .ecore files of this bundle (model/*.ecore, with the schemas' extended
 * metadata); a model's package loads its part of them, and its typed interfaces read and write
 * features by name through this class.
 */
public final class SchemaModel {

	private SchemaModel() {
	}

	private static final Map<String, Map<String, EPackage>> LOADED = new HashMap<>();

	/** The packages of an .ecore file of this bundle, by namespace URI; loaded once. */
	public static synchronized Map<String, EPackage> load(String path) {
		return load(SchemaModel.class, path);
	}

	/** The packages of an .ecore file of the bundle of owner, by namespace URI; loaded once. */
	public static synchronized Map<String, EPackage> load(Class<?> owner, String path) {
		return LOADED.computeIfAbsent(path, p -> read(owner, p));
	}

	private static Map<String, EPackage> read(Class<?> owner, String path) {
		XMLTypePackage.eINSTANCE.getNsURI(); // the schemas' simple types
		Resource resource = new EcoreResourceFactoryImpl().createResource(URI.createURI(path));
		new ResourceSetImpl().getResources().add(resource);
		try (InputStream in = owner.getResourceAsStream(path)) {
			if (in == null) {
				throw new IllegalStateException("missing model " + path);
			}
			resource.load(in, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		EcoreUtil.resolveAll(resource);
		Map<String, EPackage> packages = new HashMap<>();
		for (EObject root : resource.getContents()) {
			packages.put(((EPackage) root).getNsURI(), (EPackage) root);
		}
		return packages;
	}

	/**
	 * Fills a typed package with the classifiers of a loaded one, gives it the factory and registers
	 * it under its namespace URI.
	 */
	public static <P extends EPackageImpl> P adopt(P typed, EPackage loaded, Factory factory) {
		typed.setName(loaded.getName());
		typed.setNsURI(loaded.getNsURI());
		typed.setNsPrefix(loaded.getNsPrefix());
		typed.getEAnnotations().addAll(loaded.getEAnnotations());
		typed.getEClassifiers().addAll(loaded.getEClassifiers());
		typed.setEFactoryInstance(factory);
		// like a generated package, it lives in a resource named after its namespace URI, so that
		// references to its classes by that URI resolve
		new XMIResourceImpl(URI.createURI(typed.getNsURI())).getContents().add(typed);
		EPackage.Registry.INSTANCE.put(typed.getNsURI(), typed);
		return typed;
	}

	/** A feature of a class of a package, for the Literals of its typed package. */
	public static EStructuralFeature feature(EPackage ePackage, String eClass, String feature) {
		return ((EClass) ePackage.getEClassifier(eClass)).getEStructuralFeature(feature);
	}

	/** A new object of a class of the factory's package. */
	public static EObject create(EFactory factory, String eClass) {
		return factory.create((EClass) factory.getEPackage().getEClassifier(eClass));
	}

	public static Object get(EObject object, String feature) {
		return object.eGet(feature(object, feature));
	}

	@SuppressWarnings("unchecked")
	public static <T> EList<T> list(EObject object, String feature) {
		return (EList<T>) get(object, feature);
	}

	public static String string(EObject object, String feature) {
		Object value = get(object, feature);
		return value == null ? null : value.toString();
	}

	public static void set(EObject object, String feature, Object value) {
		object.eSet(feature(object, feature), value);
	}

	public static boolean isSet(EObject object, String feature) {
		return object.eIsSet(feature(object, feature));
	}

	private static EStructuralFeature feature(EObject object, String name) {
		EStructuralFeature feature = object.eClass().getEStructuralFeature(name);
		if (feature == null) {
			throw new IllegalArgumentException(object.eClass().getName() + " has no feature " + name);
		}
		return feature;
	}

	/** An enumeration of a model whose literals are its constants' names. */
	public interface NamedEnumerator extends Enumerator {
		@Override
		default int getValue() {
			return ((Enum<?>) this).ordinal();
		}

		@Override
		default String getName() {
			return ((Enum<?>) this).name();
		}

		@Override
		default String getLiteral() {
			return getName();
		}
	}

	/** An object of a schema model; the typed interface it implements holds its accessors. */
	public static class Instance extends DynamicEObjectImpl {
	}

	/** Creates the objects of the classes that have a typed interface; others stay dynamic. */
	public static class Factory extends EFactoryImpl {
		private final Map<String, Supplier<? extends Instance>> typed;

		public Factory(Map<String, Supplier<? extends Instance>> typed) {
			this.typed = typed;
		}

		@Override
		public EObject create(EClass eClass) {
			Supplier<? extends Instance> supplier = typed.get(eClass.getName());
			if (supplier == null) {
				return super.create(eClass);
			}
			Instance instance = supplier.get();
			instance.eSetClass(eClass);
			return instance;
		}

		/** The instance of the literal an enumerated value names; a value that names none is refused. */
		protected Object createEnumInstance(EEnum eEnum, String value) {
			EEnumLiteral literal = eEnum.getEEnumLiteralByLiteral(value);
			if (literal == null) {
				throw new IllegalArgumentException("The value '" + value + "' is not a valid enumerator of '" + eEnum.getName() + "'");
			}
			return literal.getInstance();
		}
	}

	/** XML resources of a schema model: element and attribute names come from the schema. */
	public static class XmlResourceFactory extends ResourceFactoryImpl {
		@Override
		public Resource createResource(URI uri) {
			XMLResourceImpl resource = new XMLResourceImpl(uri);
			for (Map<Object, Object> options : List.of(resource.getDefaultLoadOptions(), resource.getDefaultSaveOptions())) {
				options.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
				options.put(XMLResource.OPTION_ENCODING, "UTF-8");
			}
			resource.getDefaultLoadOptions().put(XMLResource.OPTION_USE_LEXICAL_HANDLER, Boolean.TRUE);
			resource.getDefaultSaveOptions().put(XMLResource.OPTION_SCHEMA_LOCATION, Boolean.TRUE);
			resource.getDefaultSaveOptions().put(XMLResource.OPTION_KEEP_DEFAULT_CONTENT, Boolean.TRUE);
			return resource;
		}
	}
}
