/*
 * Stand-in for the viewpoint toolkit's UIDescription type (the toolkit is not served by any registry).
 * Only what this project's callers use: the type itself.
 */
package org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpui;

import org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpdesc.Aspect;

/** The user-interface aspect of a viewpoint description. */
public interface UIDescription extends Aspect {
}
