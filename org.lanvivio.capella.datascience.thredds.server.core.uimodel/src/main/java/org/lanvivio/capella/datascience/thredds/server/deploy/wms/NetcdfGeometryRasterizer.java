package org.lanvivio.capella.datascience.thredds.server.deploy.wms;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.List;

import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.GeometryQueryItem;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeoCoordinate;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery.GeometryType;

/**
 * Draws drawn geometries (WKT-WMS layers) as a transparent image of an extent, the way a WMS
 * GetMap answers: points as dots, lines with their stroke width, polygons filled with their fill
 * alpha and outlined, each in its colour. Also rasterises the geometries of a deployed dataset.
 */
public final class NetcdfGeometryRasterizer {

	private NetcdfGeometryRasterizer() {
	}

	/** The visible geometries over minX..maxX, minY..maxY (the geometries' coordinates), width x height pixels. */
	public static BufferedImage renderGeometriesToImage(List<GeometryQueryItem> items, double minX, double minY, double maxX,
			double maxY, int width, int height) {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double sx = width / (maxX - minX);
		double sy = height / (maxY - minY);
		for (GeometryQueryItem item : items) {
			WMSGeometryQuery query = item.isVisible() ? WMSGeometryQuery.fromGeometryQueryItem(item) : null;
			if (query == null || query.getCoordinates().isEmpty()) {
				continue;
			}
			Color color = color(item.getColor());
			float stroke = Math.max(1, item.getStrokeWidth());
			g.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			Path2D path = new Path2D.Double();
			for (GeoCoordinate c : query.getCoordinates()) {
				double x = (c.getLon() - minX) * sx;
				double y = (maxY - c.getLat()) * sy;
				if (path.getCurrentPoint() == null) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			GeometryType type = query.getGeometryType();
			if (type == GeometryType.POINT || query.getCoordinates().size() == 1) {
				double r = 2 + stroke;
				g.setColor(color);
				g.fill(new Ellipse2D.Double(path.getCurrentPoint().getX() - r, path.getCurrentPoint().getY() - r, 2 * r, 2 * r));
				continue;
			}
			if (type == GeometryType.POLYGON || type == GeometryType.BBOX) {
				path.closePath();
				g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, item.getFillAlpha()))));
				g.fill(path);
			}
			g.setColor(color);
			g.draw(path);
		}
		g.dispose();
		return image;
	}

	/** #RRGGBB, else the default orange-red of the drawn geometries. */
	private static Color color(String hex) {
		try {
			return Color.decode(hex);
		} catch (RuntimeException e) {
			return new Color(255, 87, 34);
		}
	}
}
