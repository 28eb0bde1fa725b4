/*
 * Round-trips a drawn geometry query through the .wmsconfig item model twice. The first trip
 * writes a query and reads it back. The read copy's label and label flag are then edited, and the
 * second trip checks that the edits are written while the custom parameters set before the first
 * trip are still kept.
 */
package org.lanvivio.capella.datascience.services.wms.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.WMSQueryType;

/** A drawn geometry kept in a .wmsconfig item and read back, as the map and its editor do. */
class WMSGeometryQueryTest {

	@Test
	void editsOfAReadGeometryAreWrittenAndOtherParametersKept() {
		WMSGeometryQuery drawn = new WMSGeometryQuery("probe", GeometryType.POINT, WMSQueryType.GET_TIMESERIES);
		drawn.addCoordinate(5, 45);
		drawn.setLabel("first");
		drawn.setShowLabel(true);
		drawn.setCustomParameters("COLORSCALERANGE=0,30");
		// The factory passed in is the one the query uses to build the item it fills.
		GeometryQueryItem saved = drawn.toGeometryQueryItem(WmsconfigFactory.eINSTANCE);

		WMSGeometryQuery read = WMSGeometryQuery.fromGeometryQueryItem(saved);
		read.setLabel("second");
		read.setShowLabel(false);
		// "first" and true, read back, become "second" and false before this second trip, so stale
		// values read from the first item must not win.
		WMSGeometryQuery again = WMSGeometryQuery.fromGeometryQueryItem(read.toGeometryQueryItem(WmsconfigFactory.eINSTANCE));

		assertEquals("second", again.getLabel());
		assertFalse(again.isShowLabel());
		assertEquals("COLORSCALERANGE=0,30", again.getCustomParameters());
	}
}
