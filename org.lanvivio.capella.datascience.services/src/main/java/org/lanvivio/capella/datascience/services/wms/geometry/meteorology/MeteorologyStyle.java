/*
 * Holds the drawing settings for one meteorological feature: stroke and fill colours, stroke width
 * and pattern, fill alpha, a symbol glyph, pip line decorations and a label format, as a
 * Jackson-mapped, serializable, cloneable bean. Both constructors set every field, and the full
 * constructor replaces null or out-of-range arguments with the same defaults the no-argument
 * constructor uses. Setters store values unchecked, while several getters substitute defaults for
 * null or non-positive fields, so a getter can report a value the field does not hold. equals and
 * hashCode work on the raw fields.
 */
package org.lanvivio.capella.datascience.services.wms.geometry.meteorology;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents the central visual and symbology properties of a meteorological feature or symbol.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MeteorologyStyle implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("strokeColor")
	private String strokeColor;

	@JsonProperty("fillColor")
	private String fillColor;

	@JsonProperty("strokeWidth")
	private int strokeWidth;

	@JsonProperty("strokePattern")
	private StrokePattern strokePattern;

	/**
	 * Only the full constructor enforces the 0 to 255 range. The setter stores any int.
	 */
	@JsonProperty("fillAlpha")
	private int fillAlpha;

	@JsonProperty("symbolGlyph")
	private String symbolGlyph;

	@JsonProperty("pipStyle")
	private PipStyle pipStyle;

	@JsonProperty("pipSpacing")
	private int pipSpacing;

	@JsonProperty("pipSize")
	private int pipSize;

	@JsonProperty("labelFormat")
	private String labelFormat;

	/**
	 * Line stroke patterns.
	 */
	public enum StrokePattern {
		SOLID, DASHED, DOTTED, DASH_DOT
	}

	/**
	 * Pips (line decorations) styles.
	 */
	public enum PipStyle {
		/**
		 * MeteorologySymbolDefinition.inferPipStyle picks one of these values from a feature type
		 * name.
		 */
		NONE, TRIANGLE, SEMICIRCLE, ALTERNATING_SAME_SIDE, ALTERNATING_OPPOSITE_SIDES, CROSS_TICKS, ARROW, SCALLOP,
		SAWTOOTH_RIDGE
	}

	/**
	 * Constructs default meteorology style.
	 */
	public MeteorologyStyle() {
		this.strokeColor = "#0055D4";
		this.fillColor = "#0055D4";
		this.strokeWidth = 2;
		this.strokePattern = StrokePattern.SOLID;
		this.fillAlpha = 64;
		this.symbolGlyph = "";
		this.pipStyle = PipStyle.NONE;
		this.pipSpacing = 32;
		this.pipSize = 8;
		this.labelFormat = "%s";
	}

	/**
	 * Constructs a complete style with settings.
	 */
	public MeteorologyStyle(String strokeColor, String fillColor, int strokeWidth, StrokePattern strokePattern,
			int fillAlpha, String symbolGlyph, PipStyle pipStyle, int pipSpacing, int pipSize) {
		// fillColor falls back to the resolved stroke colour, not to the fixed default. For
		// example, stroke "#FF0000" with a null fill gives "#FF0000" for both.
		this.strokeColor = strokeColor != null ? strokeColor : "#0055D4";
		this.fillColor = fillColor != null ? fillColor : this.strokeColor;
		this.strokeWidth = strokeWidth > 0 ? strokeWidth : 2;
		this.strokePattern = strokePattern != null ? strokePattern : StrokePattern.SOLID;
		// Values outside 0 to 255 are replaced, not clamped. For example, 300 becomes 64, while 0
		// and 255 are kept.
		this.fillAlpha = (fillAlpha >= 0 && fillAlpha <= 255) ? fillAlpha : 64;
		this.symbolGlyph = symbolGlyph != null ? symbolGlyph : "";
		this.pipStyle = pipStyle != null ? pipStyle : PipStyle.NONE;
		this.pipSpacing = pipSpacing > 0 ? pipSpacing : 32;
		this.pipSize = pipSize > 0 ? pipSize : 8;
		// labelFormat is not a parameter, so after this constructor it is always "%s" until the
		// setter changes it.
		this.labelFormat = "%s";
	}

	public String getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
	}

	public String getFillColor() {
		return fillColor;
	}

	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public StrokePattern getStrokePattern() {
		return strokePattern != null ? strokePattern : StrokePattern.SOLID;
	}

	public void setStrokePattern(StrokePattern strokePattern) {
		this.strokePattern = strokePattern;
	}

	public int getFillAlpha() {
		return fillAlpha;
	}

	public void setFillAlpha(int fillAlpha) {
		this.fillAlpha = fillAlpha;
	}

	public String getSymbolGlyph() {
		return symbolGlyph != null ? symbolGlyph : "";
	}

	public void setSymbolGlyph(String symbolGlyph) {
		this.symbolGlyph = symbolGlyph;
	}

	public PipStyle getPipStyle() {
		return pipStyle != null ? pipStyle : PipStyle.NONE;
	}

	public void setPipStyle(PipStyle pipStyle) {
		this.pipStyle = pipStyle;
	}

	public int getPipSpacing() {
		// For example, after setPipSpacing(0) this returns 32 while the field still holds 0, and
		// equals compares that raw 0.
		return pipSpacing > 0 ? pipSpacing : 32;
	}

	public void setPipSpacing(int pipSpacing) {
		this.pipSpacing = pipSpacing;
	}

	public int getPipSize() {
		return pipSize > 0 ? pipSize : 8;
	}

	public void setPipSize(int pipSize) {
		this.pipSize = pipSize;
	}

	public String getLabelFormat() {
		return labelFormat != null ? labelFormat : "%s";
	}

	public void setLabelFormat(String labelFormat) {
		this.labelFormat = labelFormat;
	}

	@Override
	public MeteorologyStyle clone() {
		try {
			// Every field is a String, an enum or an int, so the field-by-field copy from
			// Object.clone shares nothing that can be changed in place.
			return (MeteorologyStyle) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so super.clone() cannot throw here.
			throw new AssertionError();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MeteorologyStyle that = (MeteorologyStyle) o;
		// Raw fields are compared, not getter results. A null strokePattern therefore differs from
		// SOLID, even though getStrokePattern returns SOLID for both.
		return strokeWidth == that.strokeWidth && fillAlpha == that.fillAlpha && pipSpacing == that.pipSpacing
				&& pipSize == that.pipSize && Objects.equals(strokeColor, that.strokeColor)
				&& Objects.equals(fillColor, that.fillColor) && strokePattern == that.strokePattern
				&& Objects.equals(symbolGlyph, that.symbolGlyph) && pipStyle == that.pipStyle
				&& Objects.equals(labelFormat, that.labelFormat);
	}

	@Override
	public int hashCode() {
		return Objects.hash(strokeColor, fillColor, strokeWidth, strokePattern, fillAlpha, symbolGlyph,
				pipStyle, pipSpacing, pipSize, labelFormat);
	}
}
