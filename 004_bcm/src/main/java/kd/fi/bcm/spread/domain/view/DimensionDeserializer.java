/*
 * Rebuilds a Dimension and its members from the compact JSON that DimensionSerializer writes. The
 * whole object is read as a tree first, then picked apart by key. Keys "nu" and, for members, "id"
 * are required, while "na", "uc", "sn" and the "m" array may be absent.
 */
package kd.fi.bcm.spread.domain.view;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Dimension序列化反序列化
 *
 */
public class DimensionDeserializer extends JsonDeserializer<Dimension> {
    @Override
    public Dimension deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);

        String name = null;

        // A missing "na" leaves the name null, and a missing "uc" leaves the unique code null,
        // matching the serializer, which skips these keys when null.
        if (node.get("na") != null) {
            name = node.get("na").textValue();
        }

        String uqCode = null;
        if (node.get("uc") != null) {
            uqCode = node.get("uc").textValue();
        }

        // Read without a null check, so the input must carry "nu".
        String number = node.get("nu").textValue();
        Dimension dim = new Dimension(name, number, uqCode);

        // 处理维度成员
        JsonNode mn = node.get("m");
        // The serializer writes "m" only when there are members, so its absence means an empty
        // dimension.
        if (mn != null) {
            Iterator<JsonNode> mIt = mn.elements();
            while (mIt.hasNext()) {
                readDimMember(mIt.next(), dim);
            }
        }
        return dim;
    }

    /**
     * Builds one DimMember tied to its parent dimension and appends it, so members keep the order
     * of the JSON array.
     */
    private void readDimMember(JsonNode mem, Dimension dim) {
        String number = mem.get("nu").textValue();

        String name = null;
        JsonNode nameNode = mem.get("na");
        if (nameNode != null) {
            name = nameNode.textValue();
        }

        String simpleName = null;
        JsonNode simpleNameNode = mem.get("sn");
        if (simpleNameNode != null) {
            simpleName = simpleNameNode.textValue();
        }

        DimMember dm = new DimMember(name, number, simpleName, dim);
        // Member "id" must be present; Jackson's longValue gives 0 for a node that is not numeric.
        Long id = mem.get("id").longValue();
        dm.setId(id);

        dim.addMember(dm);
    }
}
