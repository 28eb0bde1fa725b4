/*
 * Jackson reads and writes this holder: each field maps to the JSON key named by its
 * @JsonProperty, unknown keys are ignored when reading, and null fields are left out when writing.
 * The symbol list starts empty and setSymbols turns null into an empty list, and the constructor
 * also goes through setSymbols, so getSymbols never returns null.
 */
package org.lanvivio.capella.datascience.services.wms.geometry.meteorology;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A library of weather symbol definitions, as symbol JSON files hold it: who made it, and the
 * symbols.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MeteorologySymbolLibrary implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private String id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("version")
	private String version;

	@JsonProperty("author")
	private String author;

	@JsonProperty("description")
	private String description;

	@JsonProperty("symbols")
	private List<MeteorologySymbolDefinition> symbols = new ArrayList<>();

	/**
	 * Jackson needs this no-argument constructor to create the object before filling its fields.
	 */
	public MeteorologySymbolLibrary() {
	}

	public MeteorologySymbolLibrary(String id, String name, String version, String author, String description,
			List<MeteorologySymbolDefinition> symbols) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.author = author;
		this.description = description;
		// The given list is kept as it is, not copied, so later changes to it show through
		// getSymbols.
		setSymbols(symbols);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	/** Never null. */
	public List<MeteorologySymbolDefinition> getSymbols() {
		return symbols;
	}

	public void setSymbols(List<MeteorologySymbolDefinition> symbols) {
		this.symbols = symbols == null ? new ArrayList<>() : symbols;
	}
}
