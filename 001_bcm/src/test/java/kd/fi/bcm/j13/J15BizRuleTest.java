/*
 * Two scenarios, each run directly through Launcher. In the first, rule R01 is moved from RAdj to
 * ADJ and saved: the save asks first, and once answered Yes it drops the template allotment and
 * keeps a single process allotment. In the second, the ADJ list is listed before and after hide
 * invalid rules is turned on, and the output after the toggle is checked.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J15: a business rule moved off a process that takes template allotments. */
class J15BizRuleTest {

    /**
     * Rule R01 sits on RAdj with one template allotment (j13/bizalloc.json); ADJ picked instead, the save asks before it drops the
     * allotment, and on Yes the rule is saved on ADJ without it.
     */
    @Test
    void savingTheRuleOffATemplateProcessDropsItsAllotmentsOnceConfirmed() throws Exception {
        Path data = J08Data.join("../j13/bizrule.json", "bizproc.json", "../j13/bizalloc.json");
        // The closed:selectprocess step plays the process picker returning ADJ (4001). bar_save
        // then raises the saveCallBack prompt, which is answered Yes.
        String out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2001", "param:iscommon=false",
                "closed:selectprocess=coll:[{\"mname1\":\"Adjustment\",\"mid1\":\"4001\",\"number\":\"ADJ\",\"name\":\"Adjustment\",\"id\":4001,\"scope\":10}]",
                "item:bar_save", "confirm:saveCallBack=Yes");
        assertTrue(out.contains("showConfirm: 选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？ [saveCallBack]\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        JSONObject store = J08Data.read(data);
        // Either a missing array or an empty one counts as the allotment being dropped.
        assertTrue(store.getJSONArray("bcm_brallocateentity") == null || store.getJSONArray("bcm_brallocateentity").isEmpty(), store.toJSONString());
        // Exactly one process allotment, rule 2001 on member 4001. Any leftover row would show
        // after a comma and fail the match.
        assertEquals("2001:4001", store.getJSONArray("bcm_bizrulealloprocess").stream().map(JSONObject.class::cast)
                .map(a -> a.getString("bizrule") + ":" + a.getString("member")).collect(Collectors.joining(",")));
    }

    /** On the ADJ catalog the list shows R01–R03; hiding invalid rules keeps R01 only (R02 disabled, R03 without content) and locks the move buttons. */
    @Test
    void hidingInvalidRulesKeepsTheEnabledOnesWithContent() throws Exception {
        // The rows are listed twice, before and after hideinvalidrule is set, so both states
        // appear in one output.
        String out = Launcher.run("form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "data:" + J08Data.join("../j13/bizrulelist.json",
                "../j13/bizhide.json"), "app:bcm", "field:modelbd=bcm_model", "field:hideinvalidrule=boolean", "param:KEY_MODEL_ID=\"1001\"",
                "nodeclick:bizrulecatalog=4001", "select:billlistap=bcm_bizrulealloprocess:3001", "list@billlistap:bizrule.number", "set:hideinvalidrule=true",
                "list@billlistap:bizrule.number");
        // Cuts the output at the first row line, skipping what the form printed while opening.
        String shown = out.substring(out.indexOf("row: {id=3001"));
        assertTrue(shown.startsWith("row: {id=3001, bizrule.number=R01}\nrow: {id=3002, bizrule.number=R02}\nrow: {id=3003, bizrule.number=R03}\n"), out);
        // Turning the toggle on disables the move buttons and caches hideinvalidtag 1, in that
        // order.
        assertTrue(shown.contains("setEnable: [moveup, movedown] = false\npageCache.put: hideinvalidtag = 1\n"), out);
        // Starts at the cache put, so only rows listed after the toggle are counted.
        String hidden = shown.substring(shown.indexOf("pageCache.put: hideinvalidtag = 1"));
        // A split with limit -1 keeps trailing empty parts, so the number of "row: " is the number
        // of parts minus one. One row gives 2 parts, which counts as 1.
        assertEquals(1, hidden.split("row: ", -1).length - 1, out);
        assertTrue(hidden.contains("row: {id=3001, bizrule.number=R01}\n"), out);
    }
}
