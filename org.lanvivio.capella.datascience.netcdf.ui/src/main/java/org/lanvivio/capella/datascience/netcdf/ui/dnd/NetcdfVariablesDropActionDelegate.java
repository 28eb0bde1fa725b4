/*
 * Handles a plugin drop whose source, in string form, is a JSON object. run parses it with
 * Jackson, reads its netcdf and variables fields as text, and reports the drop as done.
 */
package org.lanvivio.capella.datascience.netcdf.ui.dnd;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.eclipse.ui.part.IDropActionDelegate;

public class NetcdfVariablesDropActionDelegate implements IDropActionDelegate {

	public static NetcdfVariablesDropActionDelegate instance = new NetcdfVariablesDropActionDelegate();
	@Override
	public boolean run(Object source, Object target) {
		try {
		String json = source.toString();
		ObjectMapper mapper = new ObjectMapper();
        JsonNode node = mapper.readTree(json);
           String netcdfId = node.get("netcdf").asText(); 
           String variablesId = node.get("variables").asText();
		} catch (JsonProcessingException e) {
			// Malformed JSON comes out as an unchecked exception wrapping the parse error.
			throw new RuntimeException(e);
		}	
		
	
		
		return true;
	}

}
