/*
 * Holds the settings for drawing a WMS layer image (pixel size, depth, palette id, bounding box,
 * selection rectangle, CRS, mouse state, zoom, scale and offsets) and offers itself to JFace as a
 * selection provider. refresh loads the size and CRS from a layer and then sends every registered
 * listener a selection that wraps this object. The plain setters change state without notifying
 * anyone. getTranformedBboxToBounds maps a selection rectangle, given in pixels of some drawing
 * bounds, onto the coordinate range of the bounding box.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms;

import com.google.common.collect.Lists;

import java.util.List;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.LayerType;

import org.apache.sis.referencing.CRS;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

public class ImageVisualizationConfigEx implements ISelectionProvider {

	/**
	 * Listeners that notifyListeners and setSelection call in insertion order;
	 * addSelectionChangedListener keeps them free of duplicates.
	 */
	private List<ISelectionChangedListener> selectionChangedListeners = Lists.newArrayList();

	public List<ISelectionChangedListener> getSelectionChangedListeners() {
		return selectionChangedListeners;
	}

	public void setSelectionChangedListeners(List<ISelectionChangedListener> selectionChangedListeners) {
		this.selectionChangedListeners = selectionChangedListeners;
	}

	private int mouseState;
	private List<CrossLayerInfo> crossLayerInfo = Lists.newArrayList();
	private int width;
	private int height;
	private int depth;
	private String paletteId;
	private PaletteData paletttData;
	private float rotation;
	private Rectangle bbox;
	private float scale;
	private int offsetX;
	private int offsetY;
	private String crs;
	private ZoomDirection zoomDirection;
	private Rectangle bboxSelection;

	/**
	 * Starts from the resetConfig defaults, and no listeners are notified at this point.
	 */
	public ImageVisualizationConfigEx() {
		resetConfig();
	}

	public static enum ZoomDirection {
		ZOOM_IN, ZOOM_OUT
	}

	/**
	 * Leaves mouse state, zoom direction, rotation, scale, offsets and palette data as they are,
	 * and does not notify listeners.
	 */
	public void resetConfig() {
		setDepth(8);
		setWidth(600);
		setHeight(400);
		setPaletteId("Spectral");
		setBbox(new Rectangle(-180, -90, 360, 180));
		setBboxSelection(new Rectangle(0, 0, 1, 1));
		setCrs("EPSG:4326");
	}

	public void refresh(CapabilityType capability, LayerType layer) {
		setDepth(8);
		// Uses the layer's fixed pixel size when it declares one, otherwise 600 by 400.
		setWidth(layer.getFixedWidth() != null ? layer.getFixedWidth().intValue() : 600);
		setHeight(layer.getFixedHeight() != null ? layer.getFixedHeight().intValue() : 400);
		setPaletteId("Spectral");
		setBbox(new Rectangle(-180, -90, 180, 90));
		try {
			// Takes the second CRS entry (index 1) of the layer two EMF containers up. A missing
			// container, a failed cast or a list shorter than two is printed, and the CRS then
			// keeps its earlier value.
			setCrs(((LayerType) layer.eContainer().eContainer()).getCRS().get(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a CRS failure, so listeners always see the new size.
		notifyListeners();

	}

	public int getMouseState() {
		return mouseState;
	}

	public void setMouseState(int mouseState) {
		this.mouseState = mouseState;
	}

	public void setBboxSelection(Rectangle bboxSelection) {
		this.bboxSelection = bboxSelection;
	}

	public Rectangle getBboxSelection() {
		return bboxSelection;
	}

	public void setCrs(String crs) {
		this.crs = crs;
	}

	public String getCrs() {
		return crs;
	}

	public void setZoomDirection(ZoomDirection zoomDirection) {
		this.zoomDirection = zoomDirection;
	}

	public ZoomDirection getZoomDirection() {
		return zoomDirection;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getPaletteId() {
		return paletteId;
	}

	public void setPaletteId(String paletteId) {
		this.paletteId = paletteId;
	}

	public PaletteData getPaletttData() {
		return paletttData;
	}

	public void setPaletttData(PaletteData paletttData) {
		this.paletttData = paletttData;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public Rectangle getBbox() {
		return bbox;
	}

	public void setBbox(Rectangle bbox) {
		this.bbox = bbox;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public Rectangle getTranformedBboxToBounds(final Rectangle bounds) {
		Rectangle bboxSelection = getBboxSelection();
		Rectangle bbox = getBbox();

		// While the recorded mouse state equals SWT.MouseDown, the stored bbox object is returned
		// untransformed.
		if (getMouseState() == SWT.MouseDown)
			return bbox;

		if (bounds.width > 0 && bounds.height > 0) {
			// Selection x 60 over bounds width 600 gives 0.1, which is scaled by bbox width and added to bbox.x.
			double rx = ((double) bboxSelection.x) / bounds.width;
			double ry = ((double) bboxSelection.y) / bounds.height;

			double newX = rx * bbox.width + bbox.x;
			double newY = ry * bbox.height + bbox.y;

			// These ratios give the far edge of the selection, so newW and newH are end
			// coordinates, not widths.
			double rw = (((double) bboxSelection.x) + bboxSelection.width) / bounds.width;
			double rh = (((double) bboxSelection.y) + bboxSelection.height) / bounds.height;

			double newW = rw * bbox.width + bbox.x;
			double newH = rh * bbox.height + bbox.y;

			// Bounds 600x400, bbox (-180,-90,360,180) and selection (60,40,120,80) give newX -144,
			// newY -72, newW -72 and newH -36. The result is (-144,-72,216,108), because the width
			// is |-144 + -72|. intValue truncates toward zero.
			return new Rectangle(Double.valueOf(newX).intValue(), Double.valueOf(newY).intValue(),
					Math.abs(Double.valueOf(newX + newW).intValue()),
					Math.abs(Double.valueOf(newY + newH).intValue()));
		} else {
			// Zero or negative bounds would divide by zero, so a fixed rectangle is returned
			// instead.
			return new Rectangle(-180, -90, 180, 90);
		}
	}

	public Rectangle getTranformedBboxSelection() {
		String crsId = getCrs();
		try {
			CoordinateReferenceSystem crs = CRS.forCode(crsId);
			getBboxSelection();
			
			crs.getCoordinateSystem();

		} catch (FactoryException e) {
			e.printStackTrace();
		}
		return new Rectangle(-180, -90, 180, 90);

	}

	/**
	 * Uses equals through contains, so adding a listener twice has no effect.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		if (!selectionChangedListeners.contains(listener)) {
			selectionChangedListeners.add(listener);
		}
	}

	/**
	 * Each call builds a new selection whose single element is this config.
	 */
	@Override
	public ISelection getSelection() {
		return new StructuredSelection(this);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}

	/**
	 * The argument is ignored. Each listener gets an event whose selection wraps this config.
	 */
	@Override
	public void setSelection(ISelection selection) {
		selectionChangedListeners.forEach(l -> l
				.selectionChanged(new SelectionChangedEvent(this, new StructuredSelection(ImageVisualizationConfigEx.this))));
	}

	/**
	 * Passing null is enough because setSelection never reads its argument.
	 */
	public void notifyListeners() {
		setSelection(null);
	}
}
