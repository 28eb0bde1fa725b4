package org.eclipse.polarsys.capella.datascience.thredds.services;

import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.AttributeType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.NetcdfType;
import edu.ucar.unidata.namespaces.netcdf.ncml.netdcf.VariableType;

/**
 * Tells which kind of observation a dataset holds, from the words of its NcML (global attributes,
 * variable names and their long names) and of its name and URL. The first kind whose words appear
 * wins, in the order of ObservationType; null when none does.
 */
public class ObservationNcmlClassifier {
	private static final Pattern METAR = words("metar", "speci", "icao", "aviation");
	private static final Pattern BUOY = words("buoy", "buoys", "ndbc", "drifter", "moored");
	private static final Pattern SYNOPTIC = words("synop", "synoptic", "sfc_obs", "surface_obs", "wmo_id");
	private static final Pattern UPPERAIR = words("upperair", "upper_air", "raob", "sounding", "radiosonde", "temp_prof");
	private static final Pattern BUFR = words("bufr");

	private ObservationNcmlClassifier() {
	}

	public static ObservationType classify(NetcdfType ncml) {
		return classify(ncml, null, null);
	}

	/** With a null NcML, only the dataset's name and URL are looked at. */
	public static ObservationType classify(NetcdfType ncml, String datasetName, String datasetUrl) {
		String text = Stream.of(datasetName, datasetUrl, ncml == null ? null : describe(ncml))
				.filter(s -> s != null).collect(Collectors.joining(" ")).toLowerCase(Locale.ROOT);
		if (METAR.matcher(text).find()) {
			return ObservationType.METAR;
		}
		if (BUOY.matcher(text).find()) {
			return ObservationType.BUOY;
		}
		if (SYNOPTIC.matcher(text).find()) {
			return ObservationType.SYNOPTIC;
		}
		if (UPPERAIR.matcher(text).find()) {
			return ObservationType.UPPERAIR;
		}
		if (BUFR.matcher(text).find()) {
			return ObservationType.BUFR;
		}
		return null;
	}

	private static String describe(NetcdfType ncml) {
		StringBuilder text = new StringBuilder(String.valueOf(ncml.getLocation()));
		for (AttributeType attribute : ncml.getAttribute()) {
			text.append(' ').append(attribute.getName()).append(' ').append(attribute.getValue());
		}
		for (VariableType variable : ncml.getVariable()) {
			text.append(' ').append(variable.getName());
			for (AttributeType attribute : variable.getAttribute()) {
				if ("long_name".equals(attribute.getName()) || "standard_name".equals(attribute.getName())) {
					text.append(' ').append(attribute.getValue());
				}
			}
		}
		return text.toString();
	}

	/** Any of the words, between non-letters (so "metar" is found in "metar_2024.nc"). */
	private static Pattern words(String... words) {
		return Pattern.compile("(?<![a-z])(" + String.join("|", words) + ")(?![a-z])");
	}
}
