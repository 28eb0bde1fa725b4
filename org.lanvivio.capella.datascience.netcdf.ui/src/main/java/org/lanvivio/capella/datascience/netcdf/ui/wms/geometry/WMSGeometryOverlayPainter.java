/*
 * Draws a list of stored geometry queries, and optionally a shape the user is still drawing, onto
 * an SWT GC whose pixel space is mapped from a WMS bounding box. The three public overloads all
 * end in the full paintOverlays, which saves the GC state, sets a bold badge font, and calls
 * paintQuery for each visible query in list order. It then paints the in-progress shape on top.
 * paintQuery creates the colours for one query and picks a painter by geometry type; polygons with
 * fewer than three vertices fall back to the line painter, and one-vertex lines fall back to the
 * point painter. Every painter shares the same GC and sets alpha, colours, line width and style
 * before it draws, so none of them relies on settings left behind by an earlier call. drawBadge is
 * the shared label helper and sizes its box from the GC's current font.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSBezierCurveUtil;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSCoordinateTransform;
import org.lanvivio.capella.datascience.services.wms.geometry.WMSGeometryQuery;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologyStyle;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolDefinition;
import org.lanvivio.capella.datascience.services.wms.geometry.meteorology.MeteorologySymbolRegistry;

/**
 * Geometric overlay painter for SWT Canvas backends.
 * <p>
 * Renders vector structures (Markers, LineStrings, Polygons, BBoxes) onto a {@link GC} graphics context,
 * using geographic coordinates projected to pixel space via {@link WMSCoordinateTransform} under the active WMS bounding box.
 */
public class WMSGeometryOverlayPainter {

    /**
     * Paints all visible overlay geometric queries onto the SWT Canvas.
     * @param gc            Graphics Context
     * @param display       SWT Display
     * @param queries       Collection of queries
     * @param bbox          Current WMS Bounding Box (minX, minY, maxX, maxY)
     * @param canvasWidth   Width of the canvas in pixels
     * @param canvasHeight  Height of the canvas in pixels
     * @param activeDrawType Current drawing type (if drawing is active)
     * @param activeClickCoordinates Coordinates clicked so far for multi-vertex drawing (LineString/Polygon)
     * @param currentCursorPos  Live mouse cursor position in screen coordinates for interactive rubber-banding (nullable)
     */
    public static void paintOverlays(GC gc, Display display, List<WMSGeometryQuery> queries, double[] bbox,
                                     int canvasWidth, int canvasHeight, WMSGeometryQuery.GeometryType activeDrawType,
                                     List<WMSGeometryQuery.GeoCoordinate> activeClickCoordinates, Point currentCursorPos) {
        // Passes null for the active and hovered query and -1 for the handle index. With
        // isSelected false for every query, -1 matches no vertex and is not the 0 that point
        // painters test, so no handle or selection halo is drawn.
        paintOverlays(gc, display, queries, bbox, canvasWidth, canvasHeight, activeDrawType,
                activeClickCoordinates, currentCursorPos, null, null, -1, false);
    }

    /**
     * Paints all visible overlay geometric queries onto the SWT Canvas with hover highlighting and handle selection.
     * @param gc            Graphics Context
     * @param display       SWT Display
     * @param queries       Collection of queries
     * @param bbox          Current WMS Bounding Box (minX, minY, maxX, maxY)
     * @param canvasWidth   Width of the canvas in pixels
     * @param canvasHeight  Height of the canvas in pixels
     * @param activeDrawType Current drawing type (if drawing is active)
     * @param activeClickCoordinates Coordinates clicked so far for multi-vertex drawing (LineString/Polygon)
     * @param currentCursorPos  Live mouse cursor position in screen coordinates for interactive rubber-banding (nullable)
     * @param activeQuery   Currently selected query (nullable)
     * @param hoverQuery    Currently hovered query (nullable)
     * @param activeHandleIndex Index of currently hover/selected vertex handle
     * @param isDraggingOrResizing Whether a drag or resize is in progress (not used for painting)
     */
    public static void paintOverlays(GC gc, Display display, List<WMSGeometryQuery> queries, double[] bbox,
                                     int canvasWidth, int canvasHeight, WMSGeometryQuery.GeometryType activeDrawType,
                                     List<WMSGeometryQuery.GeoCoordinate> activeClickCoordinates, Point currentCursorPos,
                                     WMSGeometryQuery activeQuery, WMSGeometryQuery hoverQuery, int activeHandleIndex,
                                     boolean isDraggingOrResizing) {
        // Passes false for Bézier draw mode, so an in-progress LineString or Polygon from this
        // overload is always previewed as a straight dashed rubber band, never as a smoothed
        // spline.
        paintOverlays(gc, display, queries, bbox, canvasWidth, canvasHeight, activeDrawType, false,
                activeClickCoordinates, currentCursorPos, activeQuery, hoverQuery, activeHandleIndex, isDraggingOrResizing);
    }

    /**
     * Paints all visible overlay geometric queries onto the SWT Canvas with hover highlighting, handle selection, and Bezier curves support.
     * @param gc            Graphics Context
     * @param display       SWT Display
     * @param queries       Collection of queries
     * @param bbox          Current WMS Bounding Box (minX, minY, maxX, maxY)
     * @param canvasWidth   Width of the canvas in pixels
     * @param canvasHeight  Height of the canvas in pixels
     * @param activeDrawType Current drawing type (if drawing is active)
     * @param isBezierDrawMode Whether user is actively drawing a Bezier spline mode
     * @param activeClickCoordinates Coordinates clicked so far for multi-vertex drawing (LineString/Polygon)
     * @param currentCursorPos  Live mouse cursor position in screen coordinates for interactive rubber-banding (nullable)
     * @param activeQuery   Currently selected query (nullable)
     * @param hoverQuery    Currently hovered query (nullable)
     * @param activeHandleIndex Index of currently hover/selected vertex handle
     * @param isDraggingOrResizing Whether a drag or resize is in progress (not used for painting)
     */
    public static void paintOverlays(GC gc, Display display, List<WMSGeometryQuery> queries, double[] bbox,
                                     int canvasWidth, int canvasHeight, WMSGeometryQuery.GeometryType activeDrawType,
                                     boolean isBezierDrawMode, List<WMSGeometryQuery.GeoCoordinate> activeClickCoordinates, Point currentCursorPos,
                                     WMSGeometryQuery activeQuery, WMSGeometryQuery hoverQuery, int activeHandleIndex,
                                     boolean isDraggingOrResizing) {
        // Returns before touching the GC when a required argument is missing, the bbox has fewer
        // than the four values the projection reads, or either canvas dimension is zero or
        // negative. The GC state is then left exactly as the caller had it.
        if (gc == null || display == null || bbox == null || bbox.length < 4 || canvasWidth <= 0 || canvasHeight <= 0) {
            return;
        }

        // Save graphics context state to prevent corruption of WMS layer
        int origAlpha = gc.getAlpha();
        // These values are captured so the finally block can put them back. Each painter below
        // changes them freely, and any later drawing by the caller on the same GC would otherwise
        // inherit them.
        int origLineWidth = gc.getLineWidth();
        int origLineStyle = gc.getLineStyle();
        Color origFg = gc.getForeground();
        Color origBg = gc.getBackground();
        Font origFont = gc.getFont();

        // Declared outside the try so that finally can dispose it. If the Font constructor throws,
        // the variable stays null and the null check in finally skips disposal.
        Font badgeFont = null;
        try {
            // Antialiasing smooths the diagonal strokes, arcs and badge text drawn by the
            // painters. Neither setting is among the values captured above.
            gc.setAntialias(SWT.ON);
            gc.setTextAntialias(SWT.ON);

            // Bold font for labels
            badgeFont = new Font(display, new FontData("Arial", 9, SWT.BOLD));
            // A new font is allocated on every paint call. The caller's font is set back in
            // `finally`, and this font is disposed there afterwards.
            gc.setFont(badgeFont);

            // 1. Paint Persisted Queries
            if (queries != null) {
                // List order is paint order. A later query is drawn over an earlier one where they
                // overlap.
                for (WMSGeometryQuery query : queries) {
                    // Null entries and queries whose visibility flag is off are skipped, so they
                    // get no painting, no selection halo and no handles.
                    if (query == null || !query.isVisible()) {
                        continue;
                    }
                    // Selection and hover use identity (==), not equals. An equal but distinct
                    // instance of the selected query is therefore painted as unselected.
                    boolean isSelected = (query == activeQuery);
                    boolean isHovered = (query == hoverQuery);
                    // Only the selected or hovered query receives the caller's handle index; every
                    // other query gets -1. Example: with activeHandleIndex 2 and query A selected,
                    // A is painted with handle 2 enlarged, and B is painted with -1, which matches
                    // no vertex.
                    int handleIdx = (isSelected || isHovered) ? activeHandleIndex : -1;
                    // An exception from one query ends the loop and is caught below. The remaining
                    // queries and the in-progress drawing are then not painted in this pass.
                    paintQuery(gc, display, query, bbox, canvasWidth, canvasHeight, isSelected, isHovered, handleIdx);
                }
            }

            // 2. Paint Active In-Progress Drawing or Guidelines
            if (activeDrawType != null) {
                // Runs after the persisted queries so the live shape and cursor sit on top. It is
                // entered whenever a draw type is set, even with no clicks yet, because the cursor
                // crosshair and prompt still need drawing.
                paintInProgressDrawing(gc, display, activeDrawType, isBezierDrawMode, activeClickCoordinates, currentCursorPos, bbox, canvasWidth, canvasHeight);
            }
        } catch (Throwable e) {
            // Drawing errors must not break the surrounding canvas paint
        } finally {
            // Restore graphics context
            gc.setAlpha(origAlpha);
            // Restoring in finally means the caller's GC returns to its prior alpha, line width,
            // line style, colours and font even if a painter threw partway through.
            gc.setLineWidth(origLineWidth);
            gc.setLineStyle(origLineStyle);
            gc.setForeground(origFg);
            gc.setBackground(origBg);
            gc.setFont(origFont);
            // Disposal comes after setFont(origFont), so the GC no longer refers to badgeFont when
            // it is released.
            if (badgeFont != null) {
                badgeFont.dispose();
            }
        }
    }

    /** The query's line width: a highlighted or selected query gets 2 extra pixels. */
    private static int strokeWidth(WMSGeometryQuery query, boolean isSelected) {
        // Example: a query with stroke width 3 is drawn at 5 when it is highlighted, selected, or
        // both, and at 3 otherwise. Hovering alone does not widen the line.
        return query.getStrokeWidth() + (query.isHighlighted() || isSelected ? 2 : 0);
    }

    /**
     * Creates six colours per query and disposes all of them in finally, including when the method
     * returns early for empty coordinates. The selected/hovered flags and the handle index are
     * passed unchanged to the chosen painter.
     */
    private static void paintQuery(GC gc, Display display, WMSGeometryQuery query, double[] bbox, int w, int h,
                                   boolean isSelected, boolean isHovered, int activeHandleIndex) {
        // SWT's Color constructor rejects RGB components outside 0 to 255 with
        // IllegalArgumentException. Such a value ends the paint pass through the catch in
        // paintOverlays.
        Color queryColor = new Color(display, query.getRed(), query.getGreen(), query.getBlue());
        Color queryBgColor = new Color(display, query.getBgRed(), query.getBgGreen(), query.getBgBlue());
        Color darkBg = new Color(display, 30, 30, 35); // dark background for tags
        Color whiteColor = new Color(display, 255, 255, 255);
        Color selectColor = new Color(display, 0, 220, 255); // cyan highlight color
        Color activeHandleColor = new Color(display, 255, 190, 0); // yellow/orange active handle

        try {
            gc.setForeground(queryColor);
            gc.setBackground(queryBgColor);
            
            // Sets a default line width for the query before type dispatch. Each painter later
            // sets its own width for each element it draws.
            gc.setLineWidth(strokeWidth(query, isSelected));

            List<WMSGeometryQuery.GeoCoordinate> coords = query.getCoordinates();
            // A query with null or empty coordinates draws nothing; the finally block still
            // disposes its colours.
            if (coords == null || coords.isEmpty()) {
                return;
            }

            WMSGeometryQuery.GeometryType type = query.getGeometryType();
            // The switch needs a non-null geometry type. A null type raises NullPointerException,
            // which the catch in paintOverlays absorbs.
            switch (type) {
                case POINT:
                    // The meteorology flag is tested before the tactical flag, so a point marked
                    // as both is drawn as a weather marker.
                    if (query.isMeteorologyFeature()) {
                        paintMeteorologyPoint(gc, display, coords.get(0), query, queryColor, queryBgColor, darkBg, whiteColor, selectColor, activeHandleColor, bbox, w, h, isSelected, isHovered, activeHandleIndex);
                    } else if (query.isTacticalSymbol()) {
                        paintTacticalPoint(gc, display, coords.get(0), query, queryColor, queryBgColor, darkBg, whiteColor, selectColor, activeHandleColor, bbox, w, h, isSelected, isHovered, activeHandleIndex);
                    } else {
                        // Point geometries use only the first coordinate; any further coordinates
                        // are ignored by all three point painters.
                        paintPoint(gc, display, coords.get(0), query, queryColor, queryBgColor, darkBg, whiteColor, selectColor, activeHandleColor, bbox, w, h, isSelected, isHovered, activeHandleIndex);
                    }
                    break;
                case LINESTRING:
                    paintLineString(gc, display, coords, query.getName(), query, queryColor, queryBgColor, darkBg, whiteColor, selectColor, activeHandleColor, bbox, w, h, isSelected, isHovered, activeHandleIndex);
                    break;
                case POLYGON:
                // BBOX queries share the polygon path, so their stored coordinates are drawn as a
                // closed vertex ring with the same fill, border and handles.
                case BBOX:
                    paintPolygon(gc, display, coords, query.getName(), query, queryColor, queryBgColor, darkBg, whiteColor, selectColor, activeHandleColor, bbox, w, h, isSelected, isHovered, activeHandleIndex);
                    break;
                default:
                    break;
            }
        } finally {
            // Disposal runs whichever branch was taken. Painters must not keep these colours
            // beyond the call, because they are freed here.
            queryColor.dispose();
            queryBgColor.dispose();
            darkBg.dispose();
            whiteColor.dispose();
            selectColor.dispose();
            activeHandleColor.dispose();
        }
    }

    /**
     * Draws a framed unit symbol at the query's first coordinate in four layers: an optional
     * selection halo, a frame chosen by affiliation, a white glyph chosen by code, and an optional
     * anchor ring and badge. All shape offsets are derived from size or fixed pixel values, so the
     * symbol stays the same on-screen size at any zoom.
     */
    private static void paintTacticalPoint(GC gc, Display display, WMSGeometryQuery.GeoCoordinate pt, WMSGeometryQuery query, Color color, Color bgColor, Color darkBg, Color whiteColor, Color selectColor, Color activeHandleColor, double[] bbox, int w, int h, boolean isSelected, boolean isHovered, int activeHandleIndex) {
        Point p = WMSCoordinateTransform.geoToPixel(pt.getLon(), pt.getLat(), bbox, w, h);

        // A null affiliation becomes FRIENDLY. Upper-casing with Locale.US makes the matches below
        // case-insensitive and independent of the default locale. An affiliation not listed below
        // also lands in the rounded-rectangle branch.
        String aff = query.getAffiliation() != null ? query.getAffiliation().toUpperCase(Locale.US) : "FRIENDLY";
        // A null glyph becomes empty. An empty glyph reaches the final text branch, where the
        // blank check draws nothing inside the frame.
        String glyph = query.getIconGlyph() != null ? query.getIconGlyph().toUpperCase(Locale.US) : "";

        // All frame and halo dimensions below derive from this pixel size, so changing it rescales
        // the frames and halo but not the fixed-offset glyph strokes.
        int size = 28;
        if (isSelected || isHovered) {
            // Selected halos are denser than hovered ones (alpha 90 against 50). With size 28 the
            // halo disc is 56 px across, and the dashed box spans from 18 px left of the centre
            // for 36 px.
            gc.setAlpha(isSelected ? 90 : 50);
            gc.setBackground(selectColor);
            gc.fillOval(p.x - size, p.y - size, size * 2, size * 2);
            gc.setAlpha(255);
            gc.setForeground(selectColor);
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_DASH);
            gc.drawRectangle(p.x - size / 2 - 4, p.y - size / 2 - 4, size + 8, size + 8);
            gc.setLineStyle(SWT.LINE_SOLID);
        }

        // 1. Draw frame shape per affiliation
        gc.setLineWidth(query.getStrokeWidth() > 0 ? query.getStrokeWidth() : 2);
        // A fill alpha of zero or less falls back to 120. A configured zero therefore yields a
        // partly opaque frame rather than an invisible one.
        gc.setAlpha(query.getFillAlpha() > 0 ? query.getFillAlpha() : 120);
        gc.setBackground(bgColor);

        // Exact string matches on the upper-cased affiliation pick the frame shape. Example:
        // "hostile" becomes "HOSTILE" and draws the diamond.
        if ("HOSTILE".equals(aff)) {
            // Diamond
            int half = size / 2 + 2;
            int[] diamond = new int[] {
                p.x, p.y - half,
                p.x + half, p.y,
                p.x, p.y + half,
                p.x - half, p.y
            };
            // The frame is filled at the translucent alpha set above, then alpha is raised to 255
            // so the outline is drawn fully opaque.
            gc.fillPolygon(diamond);
            gc.setAlpha(255);
            gc.setForeground(color);
            gc.drawPolygon(diamond);
        } else if ("NEUTRAL".equals(aff)) {
            // Square
            int half = size / 2;
            gc.fillRectangle(p.x - half, p.y - half, size, size);
            gc.setAlpha(255);
            gc.setForeground(color);
            gc.drawRectangle(p.x - half, p.y - half, size, size);
        } else if ("UNKNOWN".equals(aff)) {
            // Circle
            int rad = size / 2;
            gc.fillOval(p.x - rad, p.y - rad, size, size);
            gc.setAlpha(255);
            gc.setForeground(color);
            gc.drawOval(p.x - rad, p.y - rad, size, size);
        } else {
            // Rounded Rectangle (Friendly default)
            int rw = size + 6;
            int rh = size - 6;
            gc.fillRoundRectangle(p.x - rw / 2, p.y - rh / 2, rw, rh, 4, 4);
            gc.setAlpha(255);
            gc.setForeground(color);
            gc.drawRoundRectangle(p.x - rw / 2, p.y - rh / 2, rw, rh, 4, 4);
        }

        // 2. Draw white symbol vector glyph inside the frame
        gc.setAlpha(255);
        gc.setForeground(whiteColor);
        gc.setLineWidth(1);

        // Codes are compared exactly after upper-casing, and several codes share one drawing.
        // Example: "opfor" becomes "OPFOR" and draws the same cross as "INF".
        if ("INF".equals(glyph) || "UNIT".equals(glyph) || "OPFOR".equals(glyph)) {
            // Cross X
            int off = 6;
            gc.drawLine(p.x - off, p.y - off, p.x + off, p.y + off);
            gc.drawLine(p.x - off, p.y + off, p.x + off, p.y - off);
        } else if ("ARM".equals(glyph)) {
            // Tank track oval
            gc.drawOval(p.x - 8, p.y - 4, 16, 8);
        } else if ("HQ".equals(glyph) || "JTF".equals(glyph)) {
            // Flag
            gc.drawLine(p.x - 6, p.y - 8, p.x - 6, p.y + 8);
            gc.drawLine(p.x - 6, p.y - 8, p.x + 4, p.y - 4);
            gc.drawLine(p.x + 4, p.y - 4, p.x - 6, p.y);
        } else if ("AIR".equals(glyph) || "FTR".equals(glyph) || "HELI".equals(glyph) || "ISR".equals(glyph) || "UAS".equals(glyph)) {
            // Aircraft / Arc icon
            gc.drawArc(p.x - 8, p.y - 4, 16, 10, 0, 180);
            gc.drawLine(p.x, p.y - 6, p.x, p.y + 4);
        } else if ("SURF".equals(glyph) || "CSG".equals(glyph)) {
            // Surface warship
            gc.drawLine(p.x - 8, p.y + 2, p.x + 8, p.y + 2);
            gc.drawLine(p.x - 8, p.y + 2, p.x - 4, p.y - 4);
            gc.drawLine(p.x + 8, p.y + 2, p.x + 4, p.y - 4);
            gc.drawLine(p.x - 4, p.y - 4, p.x + 4, p.y - 4);
        } else if ("SUB".equals(glyph) || "SSN".equals(glyph)) {
            // Submarine
            gc.drawOval(p.x - 8, p.y - 2, 16, 6);
            gc.drawLine(p.x, p.y - 2, p.x, p.y - 6);
            gc.drawLine(p.x, p.y - 6, p.x + 2, p.y - 6);
        } else if ("SONO".equals(glyph) || "BUOY".equals(glyph) || "SONDE".equals(glyph)) {
            // Ping circle
            gc.drawOval(p.x - 3, p.y - 3, 6, 6);
            gc.drawArc(p.x - 7, p.y - 7, 14, 14, 45, 90);
            gc.drawArc(p.x - 7, p.y - 7, 14, 14, 225, 90);
        } else if ("SAM".equals(glyph)) {
            // SAM Missile launch circle
            gc.drawArc(p.x - 6, p.y - 2, 12, 8, 0, 180);
            gc.drawLine(p.x, p.y + 2, p.x, p.y - 6);
            gc.drawLine(p.x, p.y - 6, p.x - 2, p.y - 4);
            gc.drawLine(p.x, p.y - 6, p.x + 2, p.y - 4);
        } else {
            // Render text initials glyph for all other types
            if (!glyph.isBlank()) {
                Point ext = gc.textExtent(glyph);
                gc.drawString(glyph, p.x - ext.x / 2, p.y - ext.y / 2, true);
            }
        }

        // 3. Highlight active/hover selected anchor point handle
        if (activeHandleIndex == 0 || isSelected) {
            gc.setAlpha(255);
            gc.setForeground(activeHandleColor);
            gc.setLineWidth(2);
            gc.drawOval(p.x - 14, p.y - 14, 28, 28);
        }

        // 4. Draw standard / designation / SIDC badge text
        if (query != null && query.isShowLabel()) {
            String std = query.getStandard() != null ? query.getStandard() : "";
            String sidc = query.getSidc() != null ? query.getSidc() : "";
            String desig = query.getEffectiveLabel();
            // Locale.US keeps the format independent of the default locale. Example: blank
            // standard, label "Alpha", blank SIDC and glyph "INF" give "[MIL] Alpha (INF)".
            String badgeText = String.format(Locale.US, "[%s] %s (%s)",
                    std.isBlank() ? "MIL" : std,
                    desig,
                    sidc.isBlank() ? glyph : sidc);
            
            // The badge starts 20 px right of the centre (half of 28, plus 6) and 10 px above it,
            // so it clears the frame.
            drawBadge(gc, p.x + size / 2 + 6, p.y - 10, badgeText, color, bgColor != null ? bgColor : darkBg, whiteColor);
        }
    }

    /**
     * Draws a weather marker at the query's first coordinate. The meteorological feature type,
     * matched case-insensitively, picks one of five fixed pictograms, and any other type gets a
     * disc with the optional symbol text. Selection halo, anchor ring and badge follow the same
     * pattern as the other point painters.
     */
    private static void paintMeteorologyPoint(GC gc, Display display, WMSGeometryQuery.GeoCoordinate pt,
                                              WMSGeometryQuery query, Color color, Color bgColor,
                                              Color darkBg, Color whiteColor, Color selectColor,
                                              Color activeHandleColor, double[] bbox, int w, int h,
                                              boolean isSelected, boolean isHovered, int activeHandleIndex) {
        Point p = WMSCoordinateTransform.geoToPixel(pt.getLon(), pt.getLat(), bbox, w, h);
        
        // A null feature type becomes empty, which matches no named branch and draws the default
        // disc.
        String meteoType = query.getMeteoFeatureType() != null ? query.getMeteoFeatureType() : "";
        String glyph = query.getMeteoSymbol() != null ? query.getMeteoSymbol() : "";
        
        // With size 26 the halo disc is 52 px across and the dashed ring is 34 px across.
        int size = 26;
        
        if (isSelected || isHovered) {
            gc.setAlpha(isSelected ? 90 : 50);
            gc.setBackground(selectColor);
            gc.fillOval(p.x - size, p.y - size, size * 2, size * 2);
            gc.setAlpha(255);
            gc.setForeground(selectColor);
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_DASH);
            gc.drawOval(p.x - size / 2 - 4, p.y - size / 2 - 4, size + 8, size + 8);
            gc.setLineStyle(SWT.LINE_SOLID);
        }
        
        // Render marker shapes for pressure centres, station models, and cyclones
        if ("HIGH_PRESSURE".equalsIgnoreCase(meteoType)) {
            // High pressure: filled circle with "H"
            gc.setAlpha(100);
            gc.setForeground(color);
            gc.setLineWidth(1);
            gc.drawOval(p.x - 16, p.y - 16, 32, 32);
            gc.drawOval(p.x - 22, p.y - 22, 44, 44); // Concentric atmospheric area
            
            gc.setAlpha(230);
            // Falls back to the query's foreground colour for the disc if no background colour is
            // supplied.
            gc.setBackground(bgColor != null ? bgColor : color);
            gc.fillOval(p.x - 11, p.y - 11, 22, 22);
            gc.setAlpha(255);
            gc.setForeground(whiteColor);
            gc.setLineWidth(2);
            gc.drawOval(p.x - 11, p.y - 11, 22, 22);
            // Letter "H" shape inside
            gc.setLineWidth(2);
            // The H is built from two 12 px vertical strokes 8 px apart joined at the centre
            // height.
            gc.drawLine(p.x - 4, p.y - 6, p.x - 4, p.y + 6);
            gc.drawLine(p.x + 4, p.y - 6, p.x + 4, p.y + 6);
            gc.drawLine(p.x - 4, p.y, p.x + 4, p.y);

        } else if ("LOW_PRESSURE".equalsIgnoreCase(meteoType)) {
            // Low pressure: filled circle with "L" and dashed rings
            gc.setAlpha(120);
            gc.setForeground(color);
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_DASH);
            gc.drawOval(p.x - 16, p.y - 16, 32, 32);
            gc.drawOval(p.x - 22, p.y - 22, 44, 44);
            gc.setLineStyle(SWT.LINE_SOLID);
            
            gc.setAlpha(230);
            gc.setBackground(bgColor != null ? bgColor : color);
            gc.fillOval(p.x - 11, p.y - 11, 22, 22);
            gc.setAlpha(255);
            gc.setForeground(whiteColor);
            gc.setLineWidth(2);
            gc.drawOval(p.x - 11, p.y - 11, 22, 22);
            // Letter "L" shape inside
            gc.setLineWidth(2);
            // The L is a 12 px vertical stroke plus a foot along its bottom end.
            gc.drawLine(p.x - 4, p.y - 6, p.x - 4, p.y + 6);
            gc.drawLine(p.x - 4, p.y + 6, p.x + 4, p.y + 6);

        } else if ("CYCLONE_EYE".equalsIgnoreCase(meteoType)) {
            // Cyclone eye: Spiral iconography
            gc.setAlpha(180);
            gc.setForeground(color);
            gc.setLineWidth(2);
            // Draw tropical cyclone spiral
            gc.drawArc(p.x - 14, p.y - 14, 28, 28, 45, 180);
            gc.drawArc(p.x - 14, p.y - 14, 28, 28, 225, 180);
            gc.setAlpha(255);
            gc.setBackground(whiteColor);
            gc.fillOval(p.x - 5, p.y - 5, 10, 10);
            gc.setForeground(color);
            gc.setLineWidth(2);
            gc.drawOval(p.x - 5, p.y - 5, 10, 10);
            gc.setBackground(bgColor != null ? bgColor : color);
            // A 4 px dot in the background colour sits at the centre of the white eye.
            gc.fillOval(p.x - 2, p.y - 2, 4, 4); // core eye dot

        } else if ("RADIOSONDE_PROFILE".equalsIgnoreCase(meteoType)) {
            // Radiosonde / weather balloon profile station
            gc.setAlpha(230);
            gc.setBackground(bgColor != null ? bgColor : color);
            gc.fillOval(p.x - 8, p.y - 14, 16, 16); // Balloon envelope
            gc.setAlpha(255);
            gc.setForeground(whiteColor);
            gc.setLineWidth(1);
            gc.drawOval(p.x - 8, p.y - 14, 16, 16);
            // Balloon string/tether
            gc.setForeground(color);
            gc.drawLine(p.x, p.y + 2, p.x, p.y + 8);
            // Sensor package box
            gc.setBackground(whiteColor);
            gc.fillRectangle(p.x - 4, p.y + 8, 8, 6);
            // Outlined in the query colour, which is still the foreground set for the tether, over
            // a white fill.
            gc.drawRectangle(p.x - 4, p.y + 8, 8, 6);

        } else if ("SURFACE_STATION".equalsIgnoreCase(meteoType)) {
            // Surface Weather Station model (station circle with wind barb)
            gc.setAlpha(255);
            gc.setBackground(whiteColor);
            gc.fillOval(p.x - 6, p.y - 6, 12, 12);
            gc.setForeground(color);
            gc.setLineWidth(2);
            gc.drawOval(p.x - 6, p.y - 6, 12, 12);
            // Wind barb flag tail
            gc.drawLine(p.x, p.y - 6, p.x - 10, p.y - 16);
            gc.drawLine(p.x - 10, p.y - 16, p.x - 6, p.y - 18);

        } else {
            // Default weather feature point marker (glyph letters / standard circle)
            gc.setAlpha(230);
            gc.setBackground(bgColor != null ? bgColor : color);
            gc.fillOval(p.x - 9, p.y - 9, 18, 18);
            gc.setAlpha(255);
            gc.setForeground(whiteColor);
            gc.setLineWidth(2);
            gc.drawOval(p.x - 9, p.y - 9, 18, 18);
            
            if (glyph != null && !glyph.isBlank()) {
                Point ext = gc.textExtent(glyph);
                gc.drawString(glyph, p.x - ext.x / 2, p.y - ext.y / 2, true);
            }
        }
        
        // Handle selection anchor handle highlight
        if (activeHandleIndex == 0 || isSelected) {
            gc.setAlpha(255);
            gc.setForeground(activeHandleColor);
            gc.setLineWidth(2);
            gc.drawOval(p.x - 14, p.y - 14, 28, 28);
        }
        
        // Draw label tag badge
        if (query != null && query.isShowLabel()) {
            String title = query.getEffectiveLabel();
            // Example: label "Storm" with a null query type gives "Storm [WMS]". Otherwise the
            // query type's request name is shown in the brackets.
            String badgeText = String.format("%s [%s]", title, query.getQueryType() != null ? query.getQueryType().getRequestName() : "WMS");
            // The badge starts 16 px right of the point and 10 px above it.
            drawBadge(gc, p.x + 16, p.y - 10, badgeText, color, bgColor != null ? bgColor : darkBg, whiteColor);
        }
    }

    /**
     * Decorates a projected front or line with repeated pips along each segment. The pip shape,
     * spacing and size come from the registry style when it has them, and otherwise from built-in
     * defaults keyed by feature type. Temporary front colours are created here and disposed in
     * finally.
     */
    private static void paintMeteorologicalFrontDecorations(GC gc, Display display, Point[] projected,
                                                            WMSGeometryQuery query, Color color) {
        String meteoType = query.getMeteoFeatureType();
        // Nothing is drawn without a feature type or with fewer than two projected points, since
        // at least one segment is needed.
        if (meteoType == null || meteoType.isBlank() || projected.length < 2) {
            return;
        }

        // The registry may return no definition. Every use of s below checks it for null and falls
        // back to defaults.
        MeteorologySymbolDefinition def = MeteorologySymbolRegistry.getInstance().findSymbol(meteoType);
        MeteorologyStyle s = def != null ? def.getStyle() : null;

        Color blueCold = new Color(display, 0, 85, 212);
        Color redWarm = new Color(display, 212, 0, 34);
        Color purpleOccluded = new Color(display, 136, 0, 204);

        try {
            MeteorologyStyle.PipStyle pipStyle = s != null ? s.getPipStyle() : MeteorologyStyle.PipStyle.NONE;
            // A missing style, or one whose pip style is NONE, triggers the name-based fallback.
            // Names not listed here stay NONE, and the pip switch then draws nothing for them.
            if (pipStyle == MeteorologyStyle.PipStyle.NONE) {
                // Determine pip style from meteoType if not fully set
                if ("COLD_FRONT".equalsIgnoreCase(meteoType)
                        || "FRONTOGENESIS".equalsIgnoreCase(meteoType)
                        || "FRONTOLYSIS".equalsIgnoreCase(meteoType)) {
                    pipStyle = MeteorologyStyle.PipStyle.TRIANGLE;
                } else if ("WARM_FRONT".equalsIgnoreCase(meteoType)) {
                    pipStyle = MeteorologyStyle.PipStyle.SEMICIRCLE;
                } else if ("OCCLUDED_FRONT".equalsIgnoreCase(meteoType)) {
                    pipStyle = MeteorologyStyle.PipStyle.ALTERNATING_SAME_SIDE;
                } else if ("STATIONARY_FRONT".equalsIgnoreCase(meteoType)) {
                    pipStyle = MeteorologyStyle.PipStyle.ALTERNATING_OPPOSITE_SIDES;
                } else if ("TROUGH_LINE".equalsIgnoreCase(meteoType)) {
                    pipStyle = MeteorologyStyle.PipStyle.CROSS_TICKS;
                } else if ("JET_STREAM".equalsIgnoreCase(meteoType)) {
                    pipStyle = MeteorologyStyle.PipStyle.ARROW;
                } else if ("DRY_LINE".equalsIgnoreCase(meteoType)) {
                    pipStyle = MeteorologyStyle.PipStyle.SCALLOP;
                } else if ("RIDGE_LINE".equalsIgnoreCase(meteoType)) {
                    pipStyle = MeteorologyStyle.PipStyle.SAWTOOTH_RIDGE;
                }
            }

            // Spacing defaults to 32 px and pip size to 8 px when there is no style or its value
            // is zero or negative.
            int step = s != null && s.getPipSpacing() > 0 ? s.getPipSpacing() : 32;
            int pipSz = s != null && s.getPipSize() > 0 ? s.getPipSize() : 8;

            // The counter runs over all pips of the whole line and is not reset per segment.
            // Alternating patterns therefore continue across vertices instead of restarting with a
            // triangle on every segment.
            int patternIdx = 0;

            for (int i = 0; i < projected.length - 1; i++) {
                Point p1 = projected[i];
                Point p2 = projected[i + 1];

                double dx = p2.x - p1.x;
                double dy = p2.y - p1.y;
                double segLen = Math.sqrt(dx * dx + dy * dy);
                // Segments shorter than 15 px get no pips. This also keeps segLen well away from
                // zero before the divisions below.
                if (segLen < 15.0) {
                    continue;
                }

                // Unit tangent vector
                double ux = dx / segLen;
                double uy = dy / segLen;

                // Default normal is +90 deg rotation: (-uy, ux)
                double nx = -uy;
                double ny = ux;

                // Pips are spread evenly and never placed on the endpoints. Example: segLen 100
                // and step 32 give 3 pips at spacing 25, so they fall at 25, 50 and 75 px along
                // the segment. segLen 20 gives max(1, 0) = 1 pip at the midpoint.
                int numPips = Math.max(1, (int) (segLen / step));
                double pipSpacing = segLen / (numPips + 1);

                for (int pIdx = 1; pIdx <= numPips; pIdx++) {
                    double cx = p1.x + ux * (pIdx * pipSpacing);
                    double cy = p1.y + uy * (pIdx * pipSpacing);

                    switch (pipStyle) {
                        case TRIANGLE:
                            // Frontogenesis and frontolysis use the query's own colour for their
                            // triangles; every other triangle front uses the fixed cold-front
                            // blue.
                            Color tColor = ("FRONTOGENESIS".equalsIgnoreCase(meteoType) ||
                                            "FRONTOLYSIS".equalsIgnoreCase(meteoType))
                                            ? color : blueCold;
                            // With the default size 8, triangles have a 10 px base along the line
                            // and an 8 px height along the normal.
                            drawFrontTriangle(gc, cx, cy, ux, uy, nx, ny, pipSz * 1.25, pipSz, tColor);
                            break;
                        case SEMICIRCLE:
                            // The semicircle radius is 0.65 times the pip size, or 5.2 px with the
                            // default size.
                            drawFrontSemicircle(gc, cx, cy, ux, uy, nx, ny, pipSz * 0.65, redWarm);
                            break;
                        case ALTERNATING_SAME_SIDE:
                            if (patternIdx % 2 == 0) {
                                drawFrontTriangle(gc, cx, cy, ux, uy, nx, ny, pipSz * 1.25, pipSz, purpleOccluded);
                            } else {
                                drawFrontSemicircle(gc, cx, cy, ux, uy, nx, ny, pipSz * 0.65, purpleOccluded);
                            }
                            break;
                        case ALTERNATING_OPPOSITE_SIDES:
                            // Semicircles go on the opposite side of the triangles
                            if (patternIdx % 2 == 0) {
                                drawFrontTriangle(gc, cx, cy, ux, uy, nx, ny, pipSz * 1.25, pipSz, blueCold);
                            } else {
                                // Negating the normal puts warm semicircles on the opposite side
                                // of the line from the cold triangles.
                                drawFrontSemicircle(gc, cx, cy, ux, uy, -nx, -ny, pipSz * 0.65, redWarm);
                            }
                            break;
                        case CROSS_TICKS:
                            gc.setAlpha(255);
                            gc.setForeground(color);
                            gc.setLineWidth(2);
                            // The tick is centred on the line and runs along the normal, so its
                            // length is 1.4 times the pip size, or 11.2 px with the default size.
                            gc.drawLine((int) Math.round(cx - nx * (pipSz * 0.7)), (int) Math.round(cy - ny * (pipSz * 0.7)),
                                    (int) Math.round(cx + nx * (pipSz * 0.7)), (int) Math.round(cy + ny * (pipSz * 0.7)));
                            break;
                        case ARROW:
                            drawJetArrow(gc, cx, cy, ux, uy, nx, ny, (double) pipSz, color);
                            break;
                        case SCALLOP:
                            drawScallop(gc, cx, cy, ux, uy, nx, ny, pipSz * 0.7, color);
                            break;
                        case SAWTOOTH_RIDGE:
                            drawSawtooth(gc, cx, cy, ux, uy, nx, ny, pipSz * 1.2, pipSz, color);
                            break;
                        default:
                            break;
                    }
                    // Increments once per pip position, including for styles that draw nothing, so
                    // the alternation stays in step with pip positions.
                    patternIdx++;
                }
            }
        } finally {
            // Disposed even if drawing throws, since these colours are only used inside this call.
            blueCold.dispose();
            redWarm.dispose();
            purpleOccluded.dispose();
        }
    }

    /**
     * The two base corners lie on the line, half the base width either side of the centre, and the
     * apex lies height px along the normal. Example: centre (50, 0), u (1, 0), n (0, 1), base 10,
     * height 8 give corners (45, 0) and (55, 0) and apex (50, 8).
     */
    private static void drawFrontTriangle(GC gc, double cx, double cy, double ux, double uy, double nx, double ny,
                                          double baseW, double height, Color color) {
        double halfW = baseW / 2.0;
        int x1 = (int) Math.round(cx - ux * halfW);
        int y1 = (int) Math.round(cy - uy * halfW);
        int x2 = (int) Math.round(cx + ux * halfW);
        int y2 = (int) Math.round(cy + uy * halfW);
        int xApex = (int) Math.round(cx + nx * height);
        int yApex = (int) Math.round(cy + ny * height);

        int[] triangle = new int[]{x1, y1, xApex, yApex, x2, y2};
        gc.setAlpha(255);
        gc.setBackground(color);
        gc.fillPolygon(triangle);
        gc.setForeground(color);
        gc.setLineWidth(1);
        gc.drawPolygon(triangle);
    }

    /**
     * Samples a half circle at seven angles from 0 to pi. At 0 the point is r behind the centre
     * along the line, at pi/2 it is r out along the normal, and at pi it is r ahead. fillPolygon
     * closes the shape along the chord that lies on the front line.
     */
    private static void drawFrontSemicircle(GC gc, double cx, double cy, double ux, double uy, double nx, double ny,
                                            double r, Color color) {
        int steps = 6;
        int[] pts = new int[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            double theta = Math.PI * i / (double) steps;
            double cosT = Math.cos(theta);
            double sinT = Math.sin(theta);
            double px = cx - r * cosT * ux + r * sinT * nx;
            double py = cy - r * cosT * uy + r * sinT * ny;
            pts[i * 2] = (int) Math.round(px);
            pts[i * 2 + 1] = (int) Math.round(py);
        }
        gc.setAlpha(255);
        gc.setBackground(color);
        gc.fillPolygon(pts);
        gc.setForeground(color);
        gc.setLineWidth(1);
        gc.drawPolygon(pts);
    }

    /**
     * Uses the same seven-point half-circle sampling as the semicircle pip, but strokes it as an
     * open 2 px polyline with no fill.
     */
    private static void drawScallop(GC gc, double cx, double cy, double ux, double uy, double nx, double ny,
                                    double r, Color color) {
        int steps = 6;
        int[] pts = new int[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            double theta = Math.PI * i / (double) steps;
            double cosT = Math.cos(theta);
            double sinT = Math.sin(theta);
            double px = cx - r * cosT * ux + r * sinT * nx;
            double py = cy - r * cosT * uy + r * sinT * ny;
            pts[i * 2] = (int) Math.round(px);
            pts[i * 2 + 1] = (int) Math.round(py);
        }
        gc.setAlpha(255);
        gc.setForeground(color);
        gc.setLineWidth(2);
        gc.drawPolyline(pts);
    }

    /**
     * Two 2 px strokes from the base corners to an apex on the normal form an open tooth. Unlike
     * the front triangle, the base is not drawn.
     */
    private static void drawSawtooth(GC gc, double cx, double cy, double ux, double uy, double nx, double ny,
                                     double baseW, double height, Color color) {
        double halfW = baseW / 2.0;
        int x1 = (int) Math.round(cx - ux * halfW);
        int y1 = (int) Math.round(cy - uy * halfW);
        int xApex = (int) Math.round(cx + nx * height);
        int yApex = (int) Math.round(cy + ny * height);
        int x2 = (int) Math.round(cx + ux * halfW);
        int y2 = (int) Math.round(cy + uy * halfW);

        gc.setAlpha(255);
        gc.setForeground(color);
        gc.setLineWidth(2);
        gc.drawLine(x1, y1, xApex, yApex);
        gc.drawLine(xApex, yApex, x2, y2);
    }

    /**
     * Draws a chevron pointing along the segment direction. Example: size 8, u (1, 0), n (0, 1)
     * give a tip at (cx+8, cy) and back points at (cx-8, cy+6) and (cx-8, cy-6), after rounding
     * 5.6 to 6.
     */
    private static void drawJetArrow(GC gc, double cx, double cy, double ux, double uy, double nx, double ny,
                                     double size, Color color) {
        int tipX = (int) Math.round(cx + ux * size);
        int tipY = (int) Math.round(cy + uy * size);
        int leftX = (int) Math.round(cx - ux * size + nx * (size * 0.7));
        int leftY = (int) Math.round(cy - uy * size + ny * (size * 0.7));
        int rightX = (int) Math.round(cx - ux * size - nx * (size * 0.7));
        int rightY = (int) Math.round(cy - uy * size - ny * (size * 0.7));

        gc.setAlpha(255);
        gc.setForeground(color);
        gc.setLineWidth(2);
        gc.drawLine(tipX, tipY, leftX, leftY);
        gc.drawLine(tipX, tipY, rightX, rightY);
    }

    /**
     * Draws a plain point marker in layers: an optional halo, a translucent 20 px backing disc, an
     * opaque ring, an 8 px inner dot, and a 30 px crosshair, then the optional anchor ring and
     * badge.
     */
    private static void paintPoint(GC gc, Display display, WMSGeometryQuery.GeoCoordinate pt, WMSGeometryQuery query, Color color, Color bgColor, Color darkBg, Color whiteColor, Color selectColor, Color activeHandleColor, double[] bbox, int w, int h, boolean isSelected, boolean isHovered, int activeHandleIndex) {
        // Project coordinates to screen pixel space
        Point p = WMSCoordinateTransform.geoToPixel(pt.getLon(), pt.getLat(), bbox, w, h);

        // The halo disc and its dashed ring are both 36 px across. Selection draws the disc denser
        // than hover.
        if (isSelected || isHovered) {
            gc.setAlpha(isSelected ? 90 : 50);
            gc.setBackground(selectColor);
            gc.fillOval(p.x - 18, p.y - 18, 36, 36);
            gc.setAlpha(255);
            gc.setForeground(selectColor);
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_DASH);
            gc.drawOval(p.x - 18, p.y - 18, 36, 36);
            gc.setLineStyle(SWT.LINE_SOLID);
        }
        
        // Translucent circle backing
        gc.setAlpha(90);
        gc.setBackground(bgColor != null ? bgColor : color);
        gc.fillOval(p.x - 10, p.y - 10, 20, 20);
        
        // Colored outline ring
        gc.setAlpha(255);
        gc.setForeground(color);
        gc.setLineWidth(2);
        gc.drawOval(p.x - 10, p.y - 10, 20, 20);
        
        // Inner dot circle
        gc.setBackground(bgColor != null ? bgColor : whiteColor);
        gc.fillOval(p.x - 4, p.y - 4, 8, 8);
        gc.setForeground(color);
        gc.drawOval(p.x - 4, p.y - 4, 8, 8);
        
        // Crosshair accent
        gc.setLineWidth(1);
        // The crosshair arms reach 15 px from the centre, past the 10 px ring, at the 1 px width
        // set just above.
        gc.drawLine(p.x - 15, p.y, p.x + 15, p.y);
        gc.drawLine(p.x, p.y - 15, p.x, p.y + 15);
        
        // Highlight active anchor point handle
        if (activeHandleIndex == 0 || isSelected) {
            gc.setAlpha(255);
            gc.setForeground(activeHandleColor);
            gc.setLineWidth(2);
            gc.drawOval(p.x - 14, p.y - 14, 28, 28);
        }

        // Draw text badge with effective label
        if (query != null && query.isShowLabel()) {
            String label = query.getEffectiveLabel();
            // Without a usable label the badge shows the coordinate to four decimals with a
            // Locale.US decimal point. Example: lon 12.5 and lat -3.25 give "Pt: 12.5000,
            // -3.2500".
            String text = (label != null && !label.isBlank()) ? label : String.format(Locale.US, "Pt: %.4f, %.4f", pt.getLon(), pt.getLat());
            drawBadge(gc, p.x + 14, p.y - 10, text, color, bgColor != null ? bgColor : darkBg, whiteColor);
        }
    }

    /**
     * Strokes a line from the query's effective coordinates, which may be a smoothed curve, but
     * places vertex handles at the raw stored coordinates. Layers go bottom to top: Bézier control
     * cage, selection halo, translucent underlay, patterned core line, meteorological pips,
     * handles, and the length badge. A single-vertex line is drawn as a point instead.
     */
    private static void paintLineString(GC gc, Display display, List<WMSGeometryQuery.GeoCoordinate> coords, String label, WMSGeometryQuery query, Color color, Color bgColor, Color darkBg, Color whiteColor, Color selectColor, Color activeHandleColor, double[] bbox, int w, int h, boolean isSelected, boolean isHovered, int activeHandleIndex) {
        if (coords.size() == 1) {
            paintPoint(gc, display, coords.get(0), query, color, bgColor, darkBg, whiteColor, selectColor, activeHandleColor, bbox, w, h, isSelected, isHovered, activeHandleIndex);
            return;
        }

        // Coordinates to render (Bézier-interpolated or raw polyline)
        List<WMSGeometryQuery.GeoCoordinate> renderCoords = query != null ? query.getEffectiveCoordinates() : coords;
        int[] points = new int[renderCoords.size() * 2];
        Point[] renderProjected = new Point[renderCoords.size()];
        
        for (int i = 0; i < renderCoords.size(); i++) {
            WMSGeometryQuery.GeoCoordinate c = renderCoords.get(i);
            Point pt = WMSCoordinateTransform.geoToPixel(c.getLon(), c.getLat(), bbox, w, h);
            renderProjected[i] = pt;
            points[i * 2] = pt.x;
            points[i * 2 + 1] = pt.y;
        }
        
        // Anchor coordinates for interactive handle rendering (raw control vertices)
        Point[] anchorProjected = new Point[coords.size()];
        for (int i = 0; i < coords.size(); i++) {
            WMSGeometryQuery.GeoCoordinate c = coords.get(i);
            anchorProjected[i] = WMSCoordinateTransform.geoToPixel(c.getLon(), c.getLat(), bbox, w, h);
        }

        // When in Bézier mode and selected, draw a subtle dotted control handles connector
        if (query != null && query.isBezierCurveMode() && (isSelected || isHovered) && anchorProjected.length >= 2) {
            gc.setAlpha(90);
            gc.setForeground(selectColor);
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_DOT);
            int[] cagePoints = new int[anchorProjected.length * 2];
            for (int i = 0; i < anchorProjected.length; i++) {
                cagePoints[i * 2] = anchorProjected[i].x;
                cagePoints[i * 2 + 1] = anchorProjected[i].y;
            }
            gc.drawPolyline(cagePoints);
            gc.setLineStyle(SWT.LINE_SOLID);
        }
        
        // Draw hover/selection outer guide curve
        if (isSelected || isHovered) {
            gc.setAlpha(isSelected ? 90 : 50);
            gc.setForeground(selectColor);
            // The halo is 6 px wider than the query's base stroke width, not the widened width
            // from strokeWidth, and sits under everything drawn after it.
            gc.setLineWidth(query.getStrokeWidth() + 6);
            gc.setLineStyle(SWT.LINE_SOLID);
            gc.drawPolyline(points);
        }
        
        // Draw wider underlay stroke (acting as translucent outline)
        gc.setAlpha(query != null && query.getFillAlpha() > 0 ? query.getFillAlpha() : 120);
        gc.setForeground(bgColor != null ? bgColor : darkBg);
        gc.setLineWidth(query != null ? (query.getStrokeWidth() + 3) : 5);
        gc.setLineStyle(SWT.LINE_SOLID);
        gc.drawPolyline(points);
        
        // Draw primary core line
        gc.setAlpha(255);
        gc.setForeground(color);
        gc.setLineWidth(strokeWidth(query, isSelected));

        // Apply stroke pattern from meteorology definition
        MeteorologySymbolDefinition lineDef = query.isMeteorologyFeature() ? MeteorologySymbolRegistry.getInstance().findSymbol(query.getMeteoFeatureType()) : null;
        MeteorologyStyle lineStyle = lineDef != null ? lineDef.getStyle() : null;
        
        if (lineStyle != null && lineStyle.getStrokePattern() != null) {
            // DASHED, DOTTED and DASH_DOT map to SWT dash styles; any other pattern value is drawn
            // solid.
            switch (lineStyle.getStrokePattern()) {
                case DASHED:
                    gc.setLineStyle(SWT.LINE_DASH);
                    break;
                case DOTTED:
                    gc.setLineStyle(SWT.LINE_DOT);
                    break;
                case DASH_DOT:
                    gc.setLineStyle(SWT.LINE_DASHDOT);
                    break;
                default:
                    gc.setLineStyle(SWT.LINE_SOLID);
                    break;
            }
        } else if (query.isMeteorologyFeature() && "TROUGH_LINE".equalsIgnoreCase(query.getMeteoFeatureType())) {
            gc.setLineStyle(SWT.LINE_DASH);
        } else {
            gc.setLineStyle(SWT.LINE_SOLID);
        }
        
        gc.drawPolyline(points);
        // Resetting to solid matters for the handle shapes below, which set colour and width but
        // not line style.
        gc.setLineStyle(SWT.LINE_SOLID);

        // Draw meteorological decorations (pips, ticks, markers)
        if (query.isMeteorologyFeature()) {
            // Pips follow the projected render points, so on a smoothed curve they sit along the
            // curve rather than along the straight spans between the raw vertices.
            paintMeteorologicalFrontDecorations(gc, display, renderProjected, query, color);
        }
        
        // Draw vertex points (anchor vertices handles)
        for (int i = 0; i < anchorProjected.length; i++) {
            Point p = anchorProjected[i];
            // The active index is compared with raw vertex positions, so handle numbers refer to
            // stored coordinates and not to interpolated points.
            boolean isThisHandleActive = (i == activeHandleIndex);

            // An unselected, unhovered line still shows its vertices: a green start, a red end,
            // and small white dots between them.
            if (!isSelected && !isHovered) {
                // Minimal display: start/end markers and small vertex dots
                if (i == 0) {
                    // Green starting point marker
                    Color green = new Color(display, 76, 175, 80);
                    gc.setBackground(green);
                    gc.fillOval(p.x - 5, p.y - 5, 10, 10);
                    gc.setForeground(whiteColor);
                    gc.drawOval(p.x - 5, p.y - 5, 10, 10);
                    green.dispose();
                } else if (i == anchorProjected.length - 1) {
                    // Red ending point marker
                    Color red = new Color(display, 244, 67, 54);
                    gc.setBackground(red);
                    gc.fillOval(p.x - 5, p.y - 5, 10, 10);
                    gc.setForeground(whiteColor);
                    gc.drawOval(p.x - 5, p.y - 5, 10, 10);
                    red.dispose();
                } else {
                    // White tiny circle handle node
                    gc.setBackground(whiteColor);
                    gc.fillOval(p.x - 3, p.y - 3, 6, 6);
                    gc.setForeground(color);
                    gc.drawOval(p.x - 3, p.y - 3, 6, 6);
                }
            } else {
                // Square handles when selected/hovered, larger for the active one
                int hSize = isThisHandleActive ? 12 : 8;
                int hHalf = hSize / 2;
                
                gc.setAlpha(255);
                gc.setBackground(isThisHandleActive ? activeHandleColor : whiteColor);
                gc.fillRectangle(p.x - hHalf, p.y - hHalf, hSize, hSize);
                gc.setForeground(isThisHandleActive ? darkBg : color);
                gc.setLineWidth(isThisHandleActive ? 2 : 1);
                gc.drawRectangle(p.x - hHalf, p.y - hHalf, hSize, hSize);
                
                // Add specific highlighting for the draggable handle spot
                if (isThisHandleActive) {
                    gc.setAlpha(180);
                    gc.setForeground(activeHandleColor);
                    gc.setLineWidth(2);
                    gc.drawOval(p.x - 12, p.y - 12, 24, 24);
                }
            }
        }

        // Draw badge label displaying total transect length & Bezier tag
        if (query != null && query.isShowLabel()) {
            // The badge anchors at the middle render point. Example: 25 render points give index
            // 12, and the badge starts 8 px right of and below it.
            int midIdx = renderProjected.length / 2;
            Point midPt = renderProjected[midIdx];
            
            // The length comes from the query itself and is independent of the projected points.
            // formatDistance turns it into display text.
            double totalDistanceKm = query.calculateLengthKm();
            String distStr = WMSCoordinateTransform.formatDistance(totalDistanceKm);
            String modeBadge = query.isBezierCurveMode() ? " [Bézier]" : "";
            String effectiveLabel = query.getEffectiveLabel();
            // Example: with a blank label in Bézier mode the text is "Transect [Bézier]: "
            // followed by the distance.
            String badgeText = (effectiveLabel != null && !effectiveLabel.isBlank())
                    ? (effectiveLabel + modeBadge + " (" + distStr + ")")
                    : "Transect" + modeBadge + ": " + distStr;
            
            drawBadge(gc, midPt.x + 8, midPt.y + 8, badgeText, color, bgColor != null ? bgColor : darkBg, whiteColor);
        }
    }

    /**
     * Fills and outlines a closed ring from the effective coordinates, with handles at the raw
     * vertices and a label at the top-left of the projected shape. Fewer than three raw vertices
     * fall back to the line painter, which in turn draws one vertex as a point.
     */
    private static void paintPolygon(GC gc, Display display, List<WMSGeometryQuery.GeoCoordinate> coords, String label, WMSGeometryQuery query, Color color, Color bgColor, Color darkBg, Color whiteColor, Color selectColor, Color activeHandleColor, double[] bbox, int w, int h, boolean isSelected, boolean isHovered, int activeHandleIndex) {
        if (coords.size() < 3) {
            paintLineString(gc, display, coords, label, query, color, bgColor, darkBg, whiteColor, selectColor, activeHandleColor, bbox, w, h, isSelected, isHovered, activeHandleIndex);
            return;
        }

        // Coordinates to render (Bézier-interpolated or raw polygon)
        List<WMSGeometryQuery.GeoCoordinate> renderCoords = query != null ? query.getEffectiveCoordinates() : coords;
        int[] points = new int[renderCoords.size() * 2];
        Point[] renderProjected = new Point[renderCoords.size()];
        // Starting at MAX_VALUE guarantees that the first projected point replaces both values.
        // The minimum x and minimum y may come from different vertices, so the label sits at the
        // bounding box's top-left corner, which need not be a vertex.
        int minPx = Integer.MAX_VALUE;
        int minPy = Integer.MAX_VALUE;
        
        for (int i = 0; i < renderCoords.size(); i++) {
            WMSGeometryQuery.GeoCoordinate c = renderCoords.get(i);
            Point pt = WMSCoordinateTransform.geoToPixel(c.getLon(), c.getLat(), bbox, w, h);
            renderProjected[i] = pt;
            points[i * 2] = pt.x;
            points[i * 2 + 1] = pt.y;
            
            if (pt.x < minPx) minPx = pt.x;
            if (pt.y < minPy) minPy = pt.y;
        }
        
        // Anchor coordinates for interactive handle rendering
        Point[] anchorProjected = new Point[coords.size()];
        for (int i = 0; i < coords.size(); i++) {
            WMSGeometryQuery.GeoCoordinate c = coords.get(i);
            anchorProjected[i] = WMSCoordinateTransform.geoToPixel(c.getLon(), c.getLat(), bbox, w, h);
        }

        // When in Bézier mode and selected, draw a subtle polygon control grid
        if (query != null && query.isBezierCurveMode() && (isSelected || isHovered) && anchorProjected.length >= 3) {
            gc.setAlpha(90);
            gc.setForeground(selectColor);
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_DOT);
            int[] cagePoints = new int[anchorProjected.length * 2];
            for (int i = 0; i < anchorProjected.length; i++) {
                cagePoints[i * 2] = anchorProjected[i].x;
                cagePoints[i * 2 + 1] = anchorProjected[i].y;
            }
            gc.drawPolygon(cagePoints);
            gc.setLineStyle(SWT.LINE_SOLID);
        }
        
        // Draw highlighted fill hover region
        if (isSelected || isHovered) {
            // The highlight fill goes under the normal fill, with alpha 70 when selected and 40
            // when hovered.
            gc.setAlpha(isSelected ? 70 : 40);
            gc.setBackground(selectColor);
            gc.fillPolygon(points);
        }
        
        // Apply fill alpha from meteorology definition
        MeteorologySymbolDefinition polyDef = query.isMeteorologyFeature() ? MeteorologySymbolRegistry.getInstance().findSymbol(query.getMeteoFeatureType()) : null;
        // The query's own alpha wins when positive; otherwise the registry style's alpha is used;
        // if that is also not positive, 50 applies below. Example: query 0 and registry 80 give
        // 80, while query 0 and no definition give 50.
        int fillAlpha = query.getFillAlpha();
        if (polyDef != null && polyDef.getStyle() != null && fillAlpha <= 0) {
            fillAlpha = polyDef.getStyle().getFillAlpha();
        }
        
        // Draw translucent polygon fill layer
        gc.setAlpha(fillAlpha > 0 ? fillAlpha : 50);
        gc.setBackground(bgColor != null ? bgColor : color);
        gc.fillPolygon(points);
        
        // Draw line border
        gc.setAlpha(255);
        gc.setForeground(color);
        // Selection thickens the border by 1 px more than the query's line width.
        gc.setLineWidth(strokeWidth(query, isSelected) + (isSelected ? 1 : 0));
        
        // Apply stroke pattern from meteorology definition
        if (polyDef != null && polyDef.getStyle() != null && polyDef.getStyle().getStrokePattern() != null) {
            switch (polyDef.getStyle().getStrokePattern()) {
                case DASHED:
                    gc.setLineStyle(SWT.LINE_DASH);
                    break;
                case DOTTED:
                    gc.setLineStyle(SWT.LINE_DOT);
                    break;
                case DASH_DOT:
                    gc.setLineStyle(SWT.LINE_DASHDOT);
                    break;
                default:
                    gc.setLineStyle(SWT.LINE_SOLID);
                    break;
            }
        } else {
            gc.setLineStyle(SWT.LINE_SOLID);
        }
        
        gc.drawPolygon(points);
        // Reset to solid so that the handle squares and rings below are not dashed.
        gc.setLineStyle(SWT.LINE_SOLID);
        
        // Draw control handles vertices if active
        if (isSelected || isHovered) {
            for (int i = 0; i < anchorProjected.length; i++) {
                Point p = anchorProjected[i];
                boolean isThisHandleActive = (i == activeHandleIndex);
                int hSize = isThisHandleActive ? 12 : 8;
                int hHalf = hSize / 2;

                gc.setAlpha(255);
                gc.setBackground(isThisHandleActive ? activeHandleColor : whiteColor);
                gc.fillRectangle(p.x - hHalf, p.y - hHalf, hSize, hSize);
                gc.setForeground(isThisHandleActive ? darkBg : color);
                gc.setLineWidth(isThisHandleActive ? 2 : 1);
                gc.drawRectangle(p.x - hHalf, p.y - hHalf, hSize, hSize);
                
                if (isThisHandleActive) {
                    gc.setAlpha(180);
                    gc.setForeground(activeHandleColor);
                    gc.setLineWidth(2);
                    gc.drawOval(p.x - 12, p.y - 12, 24, 24);
                }
            }
        }

        if (query != null && query.isShowLabel()) {
            // A non-blank meteorology symbol is prefixed with a trailing space. Example: symbol
            // "T" and label "Zone" in Bézier mode give "T Zone [Bézier]".
            String glyph = (query.getMeteoSymbol() != null && !query.getMeteoSymbol().isBlank()) ? (query.getMeteoSymbol() + " ") : "";
            String modeBadge = query.isBezierCurveMode() ? " [Bézier]" : "";
            String effectiveLabel = query.getEffectiveLabel();
            String text = (effectiveLabel != null && !effectiveLabel.isBlank()) ? (glyph + effectiveLabel + modeBadge) : (glyph + "ROI Polygon" + modeBadge);
            // Drawn 4 px inside the top-left corner of the projected bounding box computed in the
            // first loop.
            drawBadge(gc, minPx + 4, minPy + 4, text, color, bgColor != null ? bgColor : darkBg, whiteColor);
        }
    }

    /**
     * Previews the shape being drawn from the clicked geographic points plus the live cursor. It
     * draws white vertex dots, then either a smoothed spline with a dotted guide or a straight
     * dashed rubber band, and then a cursor crosshair with a coordinate prompt. Its three colours
     * are disposed in finally.
     */
    private static void paintInProgressDrawing(GC gc, Display display, WMSGeometryQuery.GeometryType drawType, boolean isBezierMode, List<WMSGeometryQuery.GeoCoordinate> coords, Point cursorPt, double[] bbox, int w, int h) {
        Color drawColor = new Color(display, 0, 230, 255);
        Color darkBg = new Color(display, 20, 20, 20);
        Color whiteColor = new Color(display, 255, 255, 255);

        try {
            gc.setForeground(drawColor);
            gc.setBackground(drawColor);
            gc.setLineWidth(2);

            if (coords != null && !coords.isEmpty()) {
                // The cursor, when present, takes one extra slot at the end of the array. Example:
                // 3 clicks plus a cursor give 4 points, which is 8 ints.
                int totalPts = coords.size() + (cursorPt != null ? 1 : 0);
                int[] points = new int[totalPts * 2];
                
                // Render already-clicked points (handles)
                for (int i = 0; i < coords.size(); i++) {
                    WMSGeometryQuery.GeoCoordinate c = coords.get(i);
                    Point p = WMSCoordinateTransform.geoToPixel(c.getLon(), c.getLat(), bbox, w, h);
                    points[i * 2] = p.x;
                    points[i * 2 + 1] = p.y;
                    
                    // Fill guide point
                    gc.setAlpha(255);
                    gc.setBackground(whiteColor);
                    gc.fillOval(p.x - 4, p.y - 4, 8, 8);
                    gc.setForeground(drawColor);
                    gc.drawOval(p.x - 4, p.y - 4, 8, 8);
                }
                
                // Add cursor follower point
                if (cursorPt != null) {
                    // The cursor is already in pixels, so it goes straight into the last pair
                    // without projection.
                    points[points.length - 2] = cursorPt.x;
                    points[points.length - 1] = cursorPt.y;
                }

                // Draw smooth or angled spans connecting vertices
                if (isBezierMode && totalPts >= 2 && 
                    (drawType == WMSGeometryQuery.GeometryType.LINESTRING || drawType == WMSGeometryQuery.GeometryType.POLYGON)) {
                    
                    List<WMSGeometryQuery.GeoCoordinate> previewGeo = new ArrayList<>(coords);
                    if (cursorPt != null) {
                        // The cursor is converted back to geographic coordinates so the spline is
                        // computed in the same space as the clicks and then projected again below.
                        previewGeo.add(WMSCoordinateTransform.pixelToGeo(cursorPt.x, cursorPt.y, bbox, w, h));
                    }
                    
                    boolean isClosed = (drawType == WMSGeometryQuery.GeometryType.POLYGON);
                    // The closed flag is set for polygons only.
                    List<WMSGeometryQuery.GeoCoordinate> smoothGeo = WMSBezierCurveUtil.computeBezierSpline(previewGeo, isClosed, 0.5, 12);
                    
                    int[] smoothPoints = new int[smoothGeo.size() * 2];
                    for (int i = 0; i < smoothGeo.size(); i++) {
                        Point sp = WMSCoordinateTransform.geoToPixel(smoothGeo.get(i).getLon(), smoothGeo.get(i).getLat(), bbox, w, h);
                        smoothPoints[i * 2] = sp.x;
                        smoothPoints[i * 2 + 1] = sp.y;
                    }
                    
                    gc.setAlpha(240);
                    gc.setForeground(drawColor);
                    gc.setLineStyle(SWT.LINE_SOLID);
                    gc.setLineWidth(2);
                    
                    // A polygon preview is filled and closed only from three points on. With two
                    // points it is drawn as an open curve like a line.
                    if (isClosed && previewGeo.size() >= 3) {
                        // Close/fill polygon outline loop
                        gc.setAlpha(40);
                        gc.setBackground(drawColor);
                        gc.fillPolygon(smoothPoints);
                        gc.setAlpha(240);
                        gc.drawPolygon(smoothPoints);
                    } else {
                        gc.drawPolyline(smoothPoints);
                    }
                    
                    // Draw dotted guide polyline through the clicked points
                    gc.setAlpha(90);
                    gc.setLineStyle(SWT.LINE_DOT);
                    gc.drawPolyline(points);
                } else {
                    // Draw rubber band polyline line
                    gc.setAlpha(220);
                    gc.setForeground(drawColor);
                    gc.setLineStyle(SWT.LINE_DASH);
                    // With a single click and no cursor, the array holds only one point.
                    gc.drawPolyline(points);
                }
            }

            // Draw live cursor crosshairs and coordinates badge
            if (cursorPt != null) {
                gc.setAlpha(255);
                gc.setForeground(drawColor);
                gc.setLineWidth(1);
                gc.setLineStyle(SWT.LINE_SOLID);
                gc.drawOval(cursorPt.x - 12, cursorPt.y - 12, 24, 24);
                gc.drawLine(cursorPt.x - 18, cursorPt.y, cursorPt.x + 18, cursorPt.y);
                gc.drawLine(cursorPt.x, cursorPt.y - 18, cursorPt.x, cursorPt.y + 18);
                
                // Render instruction text badge
                WMSGeometryQuery.GeoCoordinate curGeo = WMSCoordinateTransform.pixelToGeo(cursorPt.x, cursorPt.y, bbox, w, h);
                String modeStr = isBezierMode ? "Bézier Mode [B: toggle straight] - " : "Straight Mode [B: toggle Bézier] - ";
                // Locale.US keeps a point as the decimal separator in the three-decimal
                // coordinates shown in the prompt.
                String prompt = String.format(Locale.US, "%sClick to add point (%.3f, %.3f) - Double-click to complete", modeStr, curGeo.getLon(), curGeo.getLat());
                drawBadge(gc, cursorPt.x + 15, cursorPt.y + 15, prompt, drawColor, darkBg, whiteColor);
            }
        } finally {
            drawColor.dispose();
            darkBg.dispose();
            whiteColor.dispose();
        }
    }

    /**
     * Sizes the badge from the text's measured extent in the GC's current font. The box gets 6 px
     * horizontal and 3 px vertical padding plus 4 px for the accent bar. Example: a 80 by 14 px
     * extent gives a 96 by 20 px badge. The method leaves alpha at 255 and the foreground at
     * textColor, so callers set their own state before drawing again.
     */
    private static void drawBadge(GC gc, int x, int y, String text, Color accentColor, Color darkBg, Color textColor) {
        Point extent = gc.textExtent(text);
        int padX = 6;
        int padY = 3;
        int badgeW = extent.x + 2 * padX + 4;
        int badgeH = extent.y + 2 * padY;

        // Translucent badge background
        gc.setAlpha(200);
        gc.setBackground(darkBg);
        gc.fillRoundRectangle(x, y, badgeW, badgeH, 6, 6);
        
        // Accent bar on the left edge
        gc.setAlpha(255);
        gc.setBackground(accentColor);
        // The 4 px accent bar overlaps the left edge of the background, and the border below is
        // drawn over both.
        gc.fillRoundRectangle(x, y, 4, badgeH, 2, 2);
        
        gc.setForeground(accentColor);
        gc.setLineWidth(1);
        gc.drawRoundRectangle(x, y, badgeW, badgeH, 6, 6);

        // Output text characters
        gc.setForeground(textColor);
        // The text starts 9 px in, clearing the 4 px bar by 5 px. The transparent flag keeps the
        // badge fill visible behind the glyphs.
        gc.drawString(text, x + padX + 3, y + padY, true);
    }
}
