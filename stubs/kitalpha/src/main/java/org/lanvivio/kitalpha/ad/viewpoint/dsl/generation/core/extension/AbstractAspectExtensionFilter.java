/*
 * Stand-in for the viewpoint toolkit's generation filter base class (the toolkit is not served by any
 * registry). Only what this project's filters override.
 */
package org.lanvivio.kitalpha.ad.viewpoint.dsl.generation.core.extension;

import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpdesc.Aspect;

/** Decides which aspects a generation extension handles; the generator asks it about each aspect. */
public abstract class AbstractAspectExtensionFilter {

	public abstract boolean acceptAspect(Aspect aspect);
}
