package org.lanvivio.capella.examples;

import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpdesc.Aspect;
import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpui.UIDescription;
import org.lanvivio.kitalpha.ad.viewpoint.dsl.generation.core.extension.AbstractAspectExtensionFilter;

/** Asks both UI aspect filters, as the viewpoint generator does, about a UI aspect, another aspect and null. */
public class AspectFilterExample {

	public static void main(String[] args) {
		AbstractAspectExtensionFilter[] filters = { new org.lanvivio.capella.cdo.ta.ext.UIAspectFilter(),
				new org.lanvivio.capella.cdoxml.ta.UIAspectFilter() };
		Aspect ui = new UIDescription() {
		};
		Aspect other = new Aspect() {
		};
		for (AbstractAspectExtensionFilter filter : filters) {
			System.out.printf("%s: UI aspect %s, other aspect %s, null %s%n", filter.getClass().getName(),
					filter.acceptAspect(ui), filter.acceptAspect(other), filter.acceptAspect(null));
		}
	}
}
