/*
 * Stand-in for the viewpoint toolkit's Aspect type (the toolkit is not served by any registry).
 * Only what this project's callers use: the type itself.
 */
package org.lanvivio.kitalpha.ad.viewpoint.dsl.as.model.vpdesc;

/** An aspect of a viewpoint description. */
public interface Aspect {
}
