/*
 * Lets only UI description aspects pass the inherited aspect extension filter.
 */
package org.lanvivio.capella.cdo.ta.ext;

import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpdesc.Aspect;
import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpui.UIDescription;
import org.lanvivio.kitalpha.ad.viewpoint.dsl.generation.core.extension.AbstractAspectExtensionFilter;

public class UIAspectFilter extends AbstractAspectExtensionFilter {

	@Override
	public boolean acceptAspect(Aspect aspect) {
		
		// A null aspect is rejected, since instanceof is false for null.
		return aspect instanceof UIDescription;
	}

}
