package org.lanvivio.capella.datascience.netcdf.model.search.ui.areas;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetCDFPackage;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.provider.NetCDFItemProviderAdapterFactory;

import java.net.URL;
import java.util.Collection;
import java.util.List;

import net.opengis.wms.provider.Capabilities_1_3_0EditPlugin;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.provider.EcoreItemProviderAdapterFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.emf.search.ui.areas.AbstractModelSearchParticipantArea;
import org.eclipse.emf.search.ui.pages.AbstractModelSearchPage;
import org.eclipse.emf.search.ui.providers.AbstractMetaModelParticipantsItemProvider;
import org.eclipse.emf.search.utils.ModelSearchImagesUtil;
import org.eclipse.polarsys.capella.datascience.thredds.provider.threddsItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.services.ServicesPackage;
import org.eclipse.polarsys.capella.datascience.thredds.services.provider.ServicesItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.lanvivio.capella.datascience.netcdf.model.search.ui.providers.MetaModelParticipantsItemProvider;

/**
 * Implementation of {@link AbstractModelSearchParticipantArea} offering the THREDDS, services and NetCDF metaclasses as
 * search participants, provided by a {@link AbstractMetaModelParticipantsItemProvider}.
 *
 */
public final class ModelSearchParticipantArea extends AbstractModelSearchParticipantArea {

	/**
	 * Adapter factory used to generate the label of the Participant Item
	 */
	private AdapterFactoryLabelProvider participantsAdapterFactoryLabelProvider;

	/**
	 * Builds the area content once the base area is set up.
	 */
	public ModelSearchParticipantArea(Composite parent, AbstractModelSearchPage page, int style) {
		super(parent, page, style);
		createContent();
	}

	/**
	 * The nsURI argument is not stored or used, so this builds the same area as the three-argument
	 * constructor.
	 */
	public ModelSearchParticipantArea(Composite parent, AbstractModelSearchPage page, int style, String nsURI) {
		super(parent, page, style);
		createContent();
	}

	/**
	 * The label provider is assigned before super.createContent() so that it is already set if the
	 * base content asks for element texts or images.
	 */
	@Override
	protected void createContent() {
		// Set the providers of the adapter factory used to generate the
		// participant item label
		participantsAdapterFactoryLabelProvider = new AdapterFactoryLabelProvider(
				new ComposedAdapterFactory(getMetaElementComposeableAdapterFactories()));
		List<AdapterFactory> metaElementComposeableAdapterFactories = getMetaElementComposeableAdapterFactories();
		super.createContent();
	}

	public List<EClassifier> getSelectedParticipants() {
		return super.getSelectedParticipants();
	}

	/**
	 * The participants control starts disabled.
	 */
	protected boolean getDefaultParticpantsControlEnabling() {
		return false;
	}

	/**
	 * 
	 * @param nsURI
	 *            ignored, the same factories are returned for every namespace.
	 * @return the adapter factories of {@link #getMetaElementComposeableAdapterFactories()}
	 */
	public List<AdapterFactory> getMetaElementComposeableAdapterFactories(String nsURI) {
		return getMetaElementComposeableAdapterFactories();
	}

	/**
	 * The {@link List} of {@link AdapterFactory} used to generate the label of the {@link EClass} @
	 * {@link ModelSearchParticipantArea}
	 * 
	 * @return the list by default formed by {@link ItemProviderAdapter}s
	 */
	public List<AdapterFactory> getMetaElementComposeableAdapterFactories() {
		// Each call returns an unmodifiable list of new factory instances, so nothing is shared
		// between callers.
		return List.of(new EcoreItemProviderAdapterFactory(), new threddsItemProviderAdapterFactory(),
				new ServicesItemProviderAdapterFactory(), new NetCDFItemProviderAdapterFactory());
	}

	/**
	 * Get the {@link AbstractMetaModelParticipantsItemProvider} listing the participants of the target metamodels.
	 */
	public AbstractMetaModelParticipantsItemProvider getMetaModelParticipantsItemProvider() {
		// A new item provider is built on every call from the current target metamodel
		// identifiers.
		return new MetaModelParticipantsItemProvider(getTargetMetaModelIDs());
	}

	/**
	 * The {@link EPackage}s enabled to be routed through {@link ModelSearchParticipantArea}.
	 */
	protected Collection<EPackage> getTargetModelPackages() {
		return List.of(threddsPackage.eINSTANCE, ServicesPackage.eINSTANCE, NetCDFPackage.eINSTANCE);
	}

	/**
	 * The target metamodel identifiers passed to the participants item provider.
	 */
	public Collection<String> getTargetMetaModelIDs() {
		// Kept in the same order as the packages of getTargetModelPackages().
		return List.of(threddsPackage.eNS_URI, ServicesPackage.eNS_URI, NetCDFPackage.eNS_URI);
	}

	/**
	 * Labels a classifier through its item provider, falling back to its name when no usable label is produced.
	 */
	protected String getTargetModelElementText(Object object) {
		if (object instanceof EClassifier) {
			// Item providers label instances, not classes, so a throwaway instance of the class is
			// created only to obtain its label.
			String name = participantsAdapterFactoryLabelProvider.getText(EcoreUtil.create((EClass) object));
			// A label containing "null", as when the provider prints an unset value, is replaced
			// by the plain classifier name.
			if (name == null || name.contains("null")) {
				name = ((EClassifier) object).getName();
			}
			return name;
		} else if (object instanceof ENamedElement) {
			return ((ENamedElement) object).getName();
		}

		// A null object gets an empty label.
		return object != null ? object.toString() : "";//$NON-NLS-1$
	}

	private static final String ICONS_FULL_OBJ16 = "/icons/full/obj16/"; //$NON-NLS-1$

	/**
	 * Images a classifier through its item provider; other named elements use the icon bearing their name, if any.
	 */
	protected Image getTargetModelElementImage(Object object) {
		if (object instanceof EClassifier) {
			return participantsAdapterFactoryLabelProvider.getImage(EcoreUtil.create((EClass) object));
		} else if (object instanceof ENamedElement) {
			// For example, an element named "Layer" is looked up as "/icons/full/obj16/Layer.gif"
			// in the Capabilities edit plugin bundle.
			String imagePath = ICONS_FULL_OBJ16 + ((ENamedElement) object).getName() + ".gif"; //$NON-NLS-1$
			URL url = FileLocator.find(Capabilities_1_3_0EditPlugin.getPlugin().getBundle(), new Path(imagePath));
			if (url != null) {
				return ModelSearchImagesUtil.getImage(url);
			}
		}
		// Also reached when no icon file is found for a named element.
		return participantsAdapterFactoryLabelProvider.getImage(object);
	}

}
