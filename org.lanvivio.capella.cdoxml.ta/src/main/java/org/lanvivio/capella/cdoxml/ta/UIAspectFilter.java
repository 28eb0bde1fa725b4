/*
 * Accepts a viewpoint aspect only when it is a UIDescription, so UI aspects pass and all other
 * aspects are rejected.
 */
package org.lanvivio.capella.cdoxml.ta;

import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpdesc.Aspect;
import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpui.UIDescription;
import org.lanvivio.kitalpha.ad.viewpoint.dsl.generation.core.extension.AbstractAspectExtensionFilter;

public class UIAspectFilter extends AbstractAspectExtensionFilter {

   @Override
   public boolean acceptAspect(Aspect aspect) {
      // instanceof yields false for null, so a null aspect is rejected rather than throwing.
      return aspect instanceof UIDescription;
   }


}
