/*
 * Writes a Dimension as a compact JSON object with short keys: number always, name and unique code
 * only when non-null, and a member array only when members exist. Each member becomes an object
 * with its id, number and optional name and short name. DimensionDeserializer reads the same keys
 * back, so the two must change together.
 */
package kd.fi.bcm.spread.domain.view;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Dimension序列化反序列化
 *
 */
public class DimensionSerializer extends JsonSerializer<Dimension> {

    /**
     * 维度成员常量
     */
    protected static final String ID = "id";

    protected static final String NUMBER = "nu";

    protected static final String NAME = "na";

    protected static final String SIMPLE_NAME = "sn";

    protected static final String UQCODE = "uc";

    protected static final String DIMMEMBERS = "m";

    @Override
    public void serialize(Dimension dim, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        jgen.writeStartObject();

        // The number is the one dimension field written unconditionally; the deserializer relies
        // on it.
        jgen.writeStringField(NUMBER, dim.getNumber());

        if (dim.getName() != null) {
            jgen.writeStringField(NAME, dim.getName());
        }
        if (dim.getUqCode() != null) {
            jgen.writeStringField(UQCODE, dim.getUqCode());
        }

        List<IDimMember> members = dim.getMembers();
        // An empty member list writes no "m" key at all rather than an empty array.
        if (!members.isEmpty()) {
            jgen.writeArrayFieldStart(DIMMEMBERS);

            for (IDimMember dm : members) {
                // Every member must be a DimMember, or the cast fails; the short name needs this
                // cast because IDimMember does not offer it here.
                writeDimMember((DimMember) dm, jgen);
            }

            jgen.writeEndArray();
        }
        jgen.writeEndObject();
    }

    private void writeDimMember(DimMember dm, JsonGenerator jgen) throws IOException {

        jgen.writeStartObject();
        // The id comes before the optional fields and is always written, since the reader calls
        // longValue on it without checking.
        jgen.writeNumberField(ID, dm.getId());
        jgen.writeStringField(NUMBER, dm.getNumber());

        if (dm.getName() != null) {
            jgen.writeStringField(NAME, dm.getName());
        }

        if (dm.getSimpleName() != null) {
            jgen.writeStringField(SIMPLE_NAME, dm.getSimpleName());
        }
        jgen.writeEndObject();
    }
}
