/*
 * Serves one shared ReflectiveItemProvider subclass for every notifier, so properties and children
 * come from EMF's reflective item provider. Commands whose class extends
 * AbstractThreddsElementsCommand are built by reflection from the command parameter; any other
 * command goes to the reflective default. A TDSElement's label is its EClass name followed by its
 * name, or by its URL when the name is blank. Among EPackages, only threddsPackage's instance is
 * claimed.
 */
package org.eclipse.polarsys.capella.datascience.thredds.provider;

import java.util.Collection;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.UnexecutableCommand;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.edit.command.CommandParameter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.ReflectiveItemProvider;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.polarsys.capella.datascience.thredds.TDSElement;
import org.eclipse.polarsys.capella.datascience.thredds.threddsPackage;
import org.eclipse.polarsys.capella.datascience.thredds.commands.AbstractThreddsElementsCommand;

/**
 * Labels, children and properties of .thredds elements for trees and property sheets. The editing
 * domain asks it for the THREDDS commands (refresh, add capabilities): they are made here.
 */
public class threddsItemProviderAdapterFactory extends ReflectiveItemProviderAdapterFactory {
	/**
	 * A single provider serves every target: createAdapter returns this same instance whatever the
	 * notifier.
	 */
	private final ThreddsItemProvider provider = new ThreddsItemProvider(this);

	@Override
	public Adapter createAdapter(Notifier target) {
		return provider;
	}

	@Override
	public boolean isFactoryForType(Object type) {
		// Any EPackage other than threddsPackage.eINSTANCE, ServicesPackage's included, gives
		// false here; types that are not packages go to the reflective factory's check.
		return type instanceof EPackage ? type == threddsPackage.eINSTANCE : super.isFactoryForType(type);
	}

	private static class ThreddsItemProvider extends ReflectiveItemProvider {

		ThreddsItemProvider(threddsItemProviderAdapterFactory factory) {
			super(factory);
		}

		@Override
		public Command createCommand(Object object, EditingDomain domain, Class<? extends Command> commandClass,
				CommandParameter parameter) {
			if (!AbstractThreddsElementsCommand.class.isAssignableFrom(commandClass)) {
				return super.createCommand(object, domain, commandClass, parameter);
			}
			try {
				// getConstructor finds only a public constructor taking (EditingDomain, Object,
				// EStructuralFeature, Collection), and it is given the parameter's owner, feature
				// and collection.
				return commandClass.getConstructor(EditingDomain.class, Object.class, EStructuralFeature.class, Collection.class)
						.newInstance(domain, parameter.getOwner(), parameter.getEStructuralFeature(), parameter.getCollection());
			} catch (ReflectiveOperationException e) {
				// A missing constructor, or one that throws (InvocationTargetException is a
				// ReflectiveOperationException), yields a command that cannot execute instead of
				// an exception.
				return UnexecutableCommand.INSTANCE;
			}
		}

		@Override
		public String getText(Object object) {
			if (object instanceof TDSElement) {
				TDSElement element = (TDSElement) object;
				// isBlank treats an all-whitespace name as absent. Example: a TDSDataset named "
				// " with url "a.nc" is labelled "TDSDataset a.nc"; with both null it is
				// "TDSDataset " with a trailing space.
				String name = element.getName() != null && !element.getName().isBlank() ? element.getName() : element.getUrl();
				return element.eClass().getName() + " " + (name == null ? "" : name);
			}
			return super.getText(object);
		}
	}
}
