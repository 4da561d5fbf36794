/*
 * Changes the source object of DI scheme 32 to 302 and reads the store right after, without
 * saving. The base entity list must be empty, and only the combined map 90 and single map 151 may
 * remain.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;

/** J26: a DI scheme's source object changed (j26/discheme.json: DI02's base entity list and maps; j26/sourceobj.json: source objects 301, 302). */
class J26SourceObjectTest {

    @Test
    void anotherSourceObjectDropsTheSchemesBaseListAndItsSingleMapsWithTheirMembers() throws Exception {
        String data = J26Data.copy("j26/discheme.json", "j26/sourceobj.json");
        // The field steps give sourceobj and the entry columns their types before the value is
        // set; the output is not checked, only the store.
        J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, "param:scheme=32", "param:KEY_MODEL_ID=8",
                "field:sourceobj=isc_metadata_schema", "field:entryentity.flowparam=int", "field:entryentity.seq=int", 
                "set:sourceobj=302");
        // at once, before any save: the base entity list and the single maps (140-144) with their member maps are gone; the combined map 90 stays
        JSONObject store = J26Data.read(data);
        // A missing list counts as empty, as does one with no rows.
        assertTrue(store.getJSONArray("bcm_isbaseentlist") == null || store.getJSONArray("bcm_isbaseentlist").isEmpty(), store.toJSONString());
        assertEquals("[90]", store.getJSONArray("bcm_isdimmap").stream().map(m -> ((JSONObject) m).get("id")).collect(Collectors.toList()).toString());
        assertEquals("[151]", store.getJSONArray("bcm_issinglemap").stream().map(m -> ((JSONObject) m).get("id")).collect(Collectors.toList()).toString());
    }
}
