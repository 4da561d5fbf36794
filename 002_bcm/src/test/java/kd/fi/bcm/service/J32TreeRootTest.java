/*
 * Rewrites the J32_sync entity tree in its data file so the root has no parent field and its
 * children name their parent as a bare id. It then creates a member through
 * EntityMemberMsService.batchCreateEntity. Finally it reads the file back to check that the
 * shared-member resync still copied C1 under the shared HW.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/**
 * J32: members created in an entity tree given in README's form, its root without a parent field. A class of its own: its JVM's
 * store has typed no parent of the tree as a reference before the file types it by its bare ids.
 */
class J32TreeRootTest {

    @Test
    void membersCreatedInATreeWhoseRootHasNoParentFieldResyncTheSharedMembers() {
        // J32_sync's tree in README's form: the root Entity without a parent field, its children's parent a bare id; HW (child C1)
        // shared under G2
        String data = J29Store.data("j29", "J32_sync");
        Path file = Paths.get(data.substring("data:".length()));
        JSONObject store = J29Store.withRecords(file);
        JSONArray tree = store.getJSONArray("bcm_entitymembertree");
        // Record 1 gets the root's id 3210000000100 as a bare number instead of a reference
        // object.
        tree.getJSONObject(1).put("parent", 3210000000100L);
        // The template takes, in order, the number (reused as the name through %1$s), storage
        // type, leaf flag, long number, id, parent id, and an optional trailing field. The model,
        // dimension and scheme ids are fixed.
        String member = "{\"number\":\"%s\",\"name\":\"%1$s\",\"storagetype\":\"%s\",\"isleaf\":%s,\"model\":3210000000001,\"dimension\":3210000000011,"
                + "\"cslscheme\":3210000000021,\"longnumber\":\"%s\",\"id\":%s,\"parent\":%s%s}";
        // C1 is a leaf under 3210000000101, the record whose long number Entity!HW!C1 shows is HW.
        tree.add(JSON.parseObject(String.format(member, "C1", "2", true, "Entity!HW!C1", 3210000000102L, 3210000000101L, "")));
        tree.add(JSON.parseObject(String.format(member, "G2", "2", false, "Entity!G2", 3210000000103L, 3210000000100L, "")));
        // HW under G2 has storage type 3 and copyfrom pointing at the original HW 3210000000101.
        // Its child C1 is what the resync must copy.
        tree.add(JSON.parseObject(String.format(member, "HW", "3", true, "Entity!G2!HW", 3210000000104L, 3210000000103L, ",\"copyfrom\":3210000000101")));
        J29Store.write(file, store);

        // Here Launcher.run takes the data path first, then the service arguments: model J32S,
        // scheme DefaultScheme, and one member P1 under Entity.
        assertEquals("{\"success\":true}", Launcher.run(data, "service", "EntityMemberMsService", "batchCreateEntity", "J32S", "DefaultScheme",
                "[{\"number\":\"P1\",\"name\":\"P1\",\"parentNum\":\"Entity\",\"storageType\":\"2\",\"currency\":\"CNY\",\"aggoprt\":\"1\","
                        + "\"effectDate\":\"2024-01-01\",\"changeType\":\"BD001\"}]").trim());
        // the resync found the root and copied C1 under the shared HW
        JSONObject shared = J29Store.withRecords(file).getJSONArray("bcm_entitymembertree").stream().map(o -> (JSONObject) o)
                .filter(r -> "C1".equals(r.getString("number")) && "3".equals(r.getString("storagetype"))).findFirst().orElse(null);
        // A missing shared C1 yields 0, so a failure shows as a wrong value instead of a
        // NullPointerException.
        assertEquals(3210000000104L, shared == null ? 0L : shared.getJSONObject("parent").getLongValue("id"));
    }
}
