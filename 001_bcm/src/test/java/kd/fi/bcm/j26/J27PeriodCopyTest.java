/*
 * Copies the focused group's relations from February into January through the copy dialog. The
 * dialog's answer is built as a HashMap, serialized with Java serialization and passed
 * Base64-encoded as the closed result. The test checks that the page opened the dialog with
 * January's keys and reported success. It also checks that January's relation was replaced by a
 * copy of February's, leaving February's own relation stored.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvRelationSearchPlugin;
import kd.fi.bcm.j08.J08Data;

/** J27: the relation search's copy from another period (data as J27RelationExportTest; j26/periodcopy.json: M_M02 with G's relation at 0.8). */
class J27PeriodCopyTest {

    @Test
    void theGroupsRelationsAreCopiedFromTheOtherPeriod() throws Exception {
        // periodcopy.json adds M_M02, period 37, with G's relation at 0.8.
        String data = J08Data.join("../j26/invcase.json", "../j26/sheet.json", "../j26/paper.json", "../j26/invcase-cube.json",
                "../j26/relexport.json", "../j26/periodcopy.json").toString();
        // the copy dialog's answer, as the host hands the map: relations of the focused node only, from MRpt FY2024 M_M02
        HashMap<String, Object> answer = new HashMap<>();
        // Only relations are copied; merge node, structure and dynamic type stay off.
        answer.put("investref", Boolean.TRUE);
        answer.put("mergenode", Boolean.FALSE);
        answer.put("mergestruct", Boolean.FALSE);
        answer.put("dynamictype", Boolean.FALSE);
        // copyway 1 selects relations of the focused node only.
        answer.put("copyway", "1");
        answer.put("sceneId", 31L);
        answer.put("yearId", 32L);
        // The source is scene 31, year 32 and period 37, against the page's own period 36.
        answer.put("periodId", 37L);
        answer.put("yearName", "FY2024");
        answer.put("periodName", "February");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes the serialized map into bytes before they are encoded.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(answer);
        }
        // The object: prefix marks the answer as a Base64 serialized object rather than JSON.
        String out = J26Data.form("bcm_invrelationsearch", InvRelationSearchPlugin.class, data, "app:cm", "field:model=bcm_model",
                "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:cslscheme=bcm_cslscheme",
                "param:sceneId=\"31\"", "param:yearId=\"32\"", "param:periodId=\"36\"", "item:btn_copydata",
                "closed:bcm_mergestructcopy=object:" + Base64.getEncoder().encodeToString(bytes.toByteArray()));
        // The dialog must receive the page's own period 36, scenario 31, year 32 and model 3.
        assertTrue(out.contains("showForm: bcm_mergestructcopy {period=36, scenario=31, year=32, model=3}\n")
                && out.contains("showSuccessNotification: 复制成功。\n"), out);
        // M_M01's relation 505 is replaced by a copy of M_M02's (G's holding of 0.8); M_M02's own stays
        com.alibaba.fastjson.JSONArray stored = J26Data.read(data).getJSONArray("bcm_invrelation");
        // Index 1 is the new copy, since index 0 stays February's relation 506.
        com.alibaba.fastjson.JSONObject copy = stored.getJSONObject(1);
        // Two rows means January's old 505 was removed rather than kept beside the copy.
        assertEquals(2, stored.size(), stored.toJSONString());
        // The copy carries period 36 with February's scale 0.8 and investee 38.
        assertTrue(stored.getJSONObject(0).getLongValue("id") == 506 && copy.getJSONObject("period").getLongValue("id") == 36
                && copy.getDoubleValue("equvscale") == 0.8 && copy.getJSONObject("investeecompany").getLongValue("id") == 38, stored.toJSONString());
    }
}
