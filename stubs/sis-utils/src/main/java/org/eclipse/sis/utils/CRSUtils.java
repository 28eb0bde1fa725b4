/*
 * Stand-in for the maker's org.eclipse.sis.utils.CRSUtils (outside code no registry serves): the
 * coordinate reference systems Apache SIS knows by EPSG code (without the EPSG database: WGS 84 and
 * other geographic systems, UTM and polar stereographic zones).
 */
package org.eclipse.sis.utils;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.sis.referencing.CRS;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

public final class CRSUtils {
	private static Map<String, CoordinateReferenceSystem> all;

	private CRSUtils() {
	}

	/** Every CRS of the EPSG authority that can be made, by code ("EPSG:4326" ...). */
	public static synchronized Map<String, CoordinateReferenceSystem> getAllEpsgCRS() {
		if (all == null) {
			Map<String, CoordinateReferenceSystem> crs = new TreeMap<>();
			try {
				for (String code : CRS.getAuthorityFactory("EPSG").getAuthorityCodes(CoordinateReferenceSystem.class)) {
					try {
						crs.put("EPSG:" + code, CRS.forCode("EPSG:" + code));
					} catch (FactoryException | RuntimeException e) {
						// a code whose definition needs the EPSG database
					}
				}
			} catch (FactoryException e) {
				// no EPSG authority
			}
			all = Collections.unmodifiableMap(crs);
		}
		return all;
	}
}
