package org.eclipse.polarsys.capella.datascience.thredds.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;

/**
 * XMI resources of .thredds and .wmsconfig files: the capabilities they hold (NcML, WMS) are read and
 * written with their schemas' extended metadata, so that their XML names, namespaces and links
 * (xlink:href) stay what the schemas say. Elements written without their namespace (files saved before) are still read.
 */
public class threddsResourceFactoryImpl extends XMIResourceFactoryImpl {

	@Override
	public Resource createResource(URI uri) {
		XMLResource resource = (XMLResource) super.createResource(uri);
		resource.getDefaultLoadOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		resource.getDefaultLoadOptions().put(XMLResource.OPTION_LAX_FEATURE_PROCESSING, Boolean.TRUE);
		resource.getDefaultSaveOptions().put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
		return resource;
	}
}
