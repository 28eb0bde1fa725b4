/*
 * Checks that the CDO UIAspectFilter accepts an aspect only when it is a UIDescription, and
 * rejects both a plain Aspect and null.
 */
package org.lanvivio.capella.cdo.ta.ext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpdesc.Aspect;
import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpui.UIDescription;

class UIAspectFilterTest {

	@Test
	void acceptsUserInterfaceAspectsOnly() {
		UIAspectFilter filter = new UIAspectFilter();
		// Empty anonymous subclasses carry no state, so the type alone decides the answer.
		assertTrue(filter.acceptAspect(new UIDescription() {
		}));
		assertFalse(filter.acceptAspect(new Aspect() {
		}));
		assertFalse(filter.acceptAspect(null));
	}
}
