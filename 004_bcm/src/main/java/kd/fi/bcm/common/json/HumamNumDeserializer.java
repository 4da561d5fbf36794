/*
 * Reads the value as a tree and returns a number as BigDecimal, keeping its exact digits, and
 * anything else via textValue, which is null for objects, arrays, booleans and JSON null.
 */
package kd.fi.bcm.common.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NumericNode;

import java.io.IOException;

public class HumamNumDeserializer extends JsonDeserializer<Object> {

	
	@Override
	public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException {
		JsonNode jsonNode = jsonParser.getCodec().readTree(jsonParser);
		if (jsonNode instanceof NumericNode) {
		    return jsonNode.decimalValue();
		}
		return jsonNode.textValue();
	}

}
