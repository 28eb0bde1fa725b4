package org.lanvivio.capella.datascience.netcdf.ui.image;

/** The title of a plot axis and the coordinates along it. */
public class AxisBarDetails {

	private final String barTitle;
	private final double[] tickValues;

	public AxisBarDetails(String barTitle, double[] tickValues) {
		this.barTitle = barTitle;
		this.tickValues = tickValues;
	}

	public String getBarTitle() {
		return barTitle;
	}

	@Override
	public String toString() {
		return barTitle + " (" + tickValues.length + " values)";
	}
}
