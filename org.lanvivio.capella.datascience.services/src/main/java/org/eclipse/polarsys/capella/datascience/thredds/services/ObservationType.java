package org.eclipse.polarsys.capella.datascience.thredds.services;

/** The kinds of observation datasets the harvest solvers specialise. */
public enum ObservationType {
	METAR("metar", "Aviation routine weather report"),
	BUOY("buoy", "Moored and drifting buoy observations"),
	SYNOPTIC("synoptic", "Surface synoptic observations"),
	UPPERAIR("upperair", "Upper air soundings"),
	BUFR("bufr", "WMO BUFR encoded observations");

	private final String code;
	private final String standardName;

	ObservationType(String code, String standardName) {
		this.code = code;
		this.standardName = standardName;
	}

	/** The lower-case code, also the resolution kind of its solver. */
	public String getCode() {
		return code;
	}

	public String getStandardName() {
		return standardName;
	}
}
