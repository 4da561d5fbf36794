/*
 * Rebuilds a Dimension and its members from the compact JSON written by DimensionSerializer,
 * reading fields by the short keys that class defines. The dimension is created first so that each
 * member can be constructed with a reference back to it. Each member is then appended through
 * addMember in array order.
 */
package kd.fi.bcm.business.adjust.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.LongNode;

import java.io.IOException;
import java.util.Iterator;

public class DimensionDeserializer extends JsonDeserializer<Dimension> {
    @Override
    public Dimension deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        String name = null;
        if (node.get(DimensionSerializer.NAME) != null)
            name = node.get(DimensionSerializer.NAME).textValue();
        String uqCode = null;
        if (node.get(DimensionSerializer.UQCODE) != null)
            uqCode = node.get(DimensionSerializer.UQCODE).textValue();
        // The number is read without a presence check, so it must be in the input; name and uqCode
        // stay null when absent.
        String number = node.get(DimensionSerializer.NUMBER).textValue();
        Dimension dim = new Dimension(name, number, uqCode);

        JsonNode mn = node.get(DimensionSerializer.DIMMEMBERS);
        // With no member array the dimension is returned with an empty member list.
        if (mn != null) {
            Iterator<JsonNode> mIt = mn.elements();
            while (mIt.hasNext())
                readDimMember(mIt.next(), dim);
        }
        return dim;
    }

    /**
     * Each member node needs nu and id; na and sn are optional and become null when missing.
     */
    private void readDimMember(JsonNode mem, Dimension dim) {
        String number = mem.get(DimensionSerializer.NUMBER).textValue();
        String name = null;
        JsonNode nameNode = mem.get(DimensionSerializer.NAME);
        if (nameNode != null)
            name = nameNode.textValue();
        String simpleName = null;
        JsonNode simpleNameNode = mem.get(DimensionSerializer.SIMPLE_NAME);
        if (simpleNameNode != null)
            simpleName = simpleNameNode.textValue();
        DimMember dm = new DimMember(name, number, simpleName, dim);
        // The id may have been parsed as an int or a long node; a missing id
        // fails here.
        Long id = mem.get(DimensionSerializer.ID).longValue();
        dm.setId(id);
        dim.addMember(dm);
    }
}
