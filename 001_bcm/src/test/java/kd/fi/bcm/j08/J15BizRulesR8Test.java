package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J15: the processes a business rule is allotted to; the rule list's sort (round 8). */
class J15BizRulesR8Test {

    /**
     * alloprocessname: the process picker opens on the model's Process dimension (not the fixed processes); the process picked there
     * (RAdj) replaces the rule's former one (ADJ) when the rule is saved.
     */
    @Test
    void processPickedForTheRuleReplacesItsFormerOneOnSave() throws Exception {
        Path data = J08Data.join("../j13/bizrule.json", "bizproc.json");
        String out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2001", "param:iscommon=false",
                "click:alloprocessname", "closed:selectprocess=coll:[{\"mname1\":\"Report adjustment\",\"mid1\":\"4002\",\"number\":\"RAdj\",\"name\":\"Report adjustment\","
                        + "\"id\":4002,\"scope\":10}]", "item:bar_save");
        String shown = out.substring(out.indexOf("showForm: bcm_mulmemberf7base_tem {"));
        assertTrue(shown.contains("sign=alloprocessname") && shown.contains("dimension=7") && shown.contains("\"v\":[\"BPNone\",\"TCF\",\"DIF\",\"TARPT\"]"), out);
        assertTrue(out.contains("setValue: alloprocessname = Report adjustment\nsetValue: alloprocessid = 4002\n"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        assertEquals("2001:4002", J08Data.read(data).getJSONArray("bcm_bizrulealloprocess").stream().map(JSONObject.class::cast)
                .map(a -> a.getString("bizrule") + ":" + a.getString("member")).collect(Collectors.joining(",")));
    }

    /** bar_sort: with no rule listed it says there is nothing to sort; with the rule row listed it opens the sort dialog on the model. */
    @Test
    void sortDialogOpensOnceTheListHoldsRules() throws Exception {
        String out = Launcher.run("form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "data:" + J08Data.join("../j13/bizrulelist.json",
                "bizcopy.json"), "app:bcm", "field:modelbd=bcm_model", "param:KEY_MODEL_ID=\"1001\"", "item:bar_sort",
                "select:billlistap=bcm_bizrulealloprocess:3001", "item:bar_sort");
        assertTrue(out.contains("showTipNotification: 没有规则需要排序。\n"), out);
        String shown = out.substring(out.indexOf("showForm: bcm_bizrulesort {"));
        assertTrue(shown.contains("model=1001"), shown);
    }
}
