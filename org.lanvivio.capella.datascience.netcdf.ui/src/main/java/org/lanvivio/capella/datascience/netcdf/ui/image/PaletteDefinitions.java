package org.lanvivio.capella.datascience.netcdf.ui.image;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.graphics.PaletteData;

/**
 * The colour palettes, grouped by contribution ("default" holds those of palettes/palettes.json).
 * A palette has a type (seq, div or qual) and its colours for several numbers of colours.
 */
public class PaletteDefinitions {

	private final Map<String, PaletteContribution> paletteDefinitions = new LinkedHashMap<>();

	public Map<String, PaletteContribution> getPaletteDefinitions() {
		return paletteDefinitions;
	}

	/** A new contribution, registered under that id. */
	public PaletteContribution createPaletteContribution(String id) {
		PaletteContribution contribution = new PaletteContribution();
		paletteDefinitions.put(id, contribution);
		return contribution;
	}

	/** The palette of that name, in whichever contribution; null when there is none. */
	public PaletteInfo getPalette(String name) {
		for (PaletteContribution contribution : paletteDefinitions.values()) {
			PaletteInfo info = contribution.getPaletteContributions().get(name);
			if (info != null) {
				return info;
			}
		}
		return null;
	}

	/** Palettes by name. */
	public static class PaletteContribution {
		private final Map<String, PaletteInfo> paletteContributions = new LinkedHashMap<>();

		public Map<String, PaletteInfo> getPaletteContributions() {
			return paletteContributions;
		}
	}

	/** A palette: its name, type and colours by number of colours, fewest first. */
	public class PaletteInfo {
		private final String name;
		private final String type;
		private final Map<String, PaletteData> infosMap = new TreeMap<>(
				Comparator.comparingInt((String count) -> count.matches("\\d+") ? Integer.parseInt(count) : Integer.MAX_VALUE)
						.thenComparing(Comparator.naturalOrder()));

		public PaletteInfo(String name, String type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public Map<String, PaletteData> getInfosMap() {
			return infosMap;
		}
	}
}
