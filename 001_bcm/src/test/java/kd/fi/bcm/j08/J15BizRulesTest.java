/*
 * Drives the business rule list and rule edit forms through Launcher.run with scripted steps, then
 * checks both the printed trace of UI calls and the JSON store the runs write back. The list
 * helper puts the same seven arguments in front of every list run, so tests pass only their steps:
 * the list form, its plug-in, the data path, the app, the model field and model id 1001. Runs on
 * one data path are chained. The disable run's write is what the delete run starts from, and the
 * reads that follow see the deletes. ids and rows turn store arrays into comma-joined ids or
 * object lists for the assertions.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.computing.BizRuleListPlugin;

/** J15: the rule list's toolbar on a chosen rule (rows are the rules' process rows): disable, delete with what hangs on it. */
class J15BizRulesTest {

    /**
     * Builds the argument array as the fixed seven-element prefix followed by the caller's steps
     * in their order. The 7 used for the size and the 7 used as the copy offset must change
     * together if the prefix grows.
     */
    private static String list(Path data, String... steps) {
        String[] args = new String[7 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_bizrulelist", BizRuleListPlugin.class.getName(), "data:" + data, "app:bcm", "field:modelbd=bcm_model",
                "param:KEY_MODEL_ID=\"1001\""}, 0, args, 0, 7);
        System.arraycopy(steps, 0, args, 7, steps.length);
        return Launcher.run(args);
    }

    /**
     * Joins the ids of an entity's rows with commas, in store order. A missing array counts as no
     * rows instead of failing on a null, which is what the allocation check needs once the delete
     * has removed that array's rows.
     */
    private static String ids(JSONObject data, String entity) {
        return data.getJSONArray(entity) == null ? "" : data.getJSONArray(entity).stream().map(r -> ((JSONObject) r).getString("id")).collect(Collectors.joining(","));
    }

    /**
     * Selects process row 3001 and disables its rule, then deletes it through the confirm dialog
     * answered with Yes. Afterwards only rule 2002 and process row 3002 are left and no allocation
     * rows remain, so the delete removed the rule's process row and allocation along with the
     * rule. A last delete with nothing selected only shows a tip.
     */
    @Test
    void ruleDisabledThenDeletedWithItsProcessRowAndAllocation() throws Exception {
        Path data = J08Data.join("bizrules.json");
        // The select step names the list control, the entity and the row id. The disable must end
        // with the success notification as the last trace line.
        assertTrue(list(data, "select:billlistap=bcm_bizrulealloprocess:3001", "item:bar_disable").endsWith("showSuccessNotification: 操作成功。\n"));
        // The disable is checked in the store: the first rule row's status reads 2 afterwards.
        assertEquals(2, J08Data.read(data).getJSONArray("bcm_bizruleentity").getJSONObject(0).getIntValue("status"));

        // Runs on the same store, so the rule is already disabled. The confirm step answers the
        // deletebizrule_comfirm dialog, and the trace must show the one-row confirm right before
        // the success notification.
        String out = list(data, "select:billlistap=bcm_bizrulealloprocess:3001", "item:bar_delete", "confirm:deletebizrule_comfirm=Yes");
        assertTrue(out.endsWith("showConfirm: 已选择1条，是否删除选择的数据？ [deletebizrule_comfirm]\nshowSuccessNotification: 删除成功。\n"), out);
        JSONObject left = J08Data.read(data);
        // Of the rules only 2002 is left, of the process rows only 3002, and of the allocations
        // nothing.
        assertEquals("2002", ids(left, "bcm_bizruleentity"));
        assertEquals("3002", ids(left, "bcm_bizrulealloprocess"));
        assertEquals("", ids(left, "bcm_brallocateentity"));
        // With no select step, the delete stops at a tip and changes nothing in the store.
        assertTrue(list(data, "item:bar_delete").endsWith("showTipNotification: 请选择要删除的业务规则。\n"));
    }

    /** BizRuleEditPlugin bar_excute: a saved rule opens the execute dialog for itself; the dialog's OK ends in the tip; a script
     * the grammar check refuses opens none. */
    @Test
    void savedRuleOpensTheExecuteDialogForItself() throws Exception {
        // Opens the edit form on rule 2001 with a debug script typed in, presses bar_excute, and
        // closes the execute dialog's callback with OK.
        String out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + J08Data.join("../j13/bizrule.json"),
                "pk:2001", "param:iscommon=true", "param:nodeId=\"4001\"", "text:codeedit_debug=var a = 1;", "item:bar_excute", "closed:execute_closecallback=\"OK\"");
        // The dialog is shown for the rule itself (select_ids=[2001]) under model 1001, and its OK
        // callback ends in the success notification.
        assertTrue(out.endsWith("showForm: bcm_bizruleexecuteform {executeType=null, select_ids=[2001], alloprocessid=null, KEY_MODEL_ID=1001}\n"
                + "showSuccessNotification: 执行已完成。\n"), out);
        // a script the grammar check refuses opens no dialog
        out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + J08Data.join("../j13/bizrule.json"),
                "pk:2001", "param:iscommon=true", "param:nodeId=\"4001\"", "text:codeedit_debug=var a = (1;", "item:bar_excute");
        // The unbalanced parenthesis makes the grammar check report an error message, and the
        // trace ends there with no showForm.
        assertTrue(out.endsWith("showMessage: 业务规则存在错误，请查看详细信息 | 第1行缺少(与之匹配的符号)\n"), out);
    }

    /** A rule moved from ADJ to the process picked for it (RAdj) is saved with its allocation on RAdj only, first in RAdj's order. */
    @Test
    void savedRuleIsAllocatedToThePickedProcessInsteadOfItsOldOne() throws Exception {
        // Uses the rule edit data together with bizalloc.json. The closed step feeds the process
        // picker's result, RAdj with mid1 4002, to the form before bar_save.
        Path data = J08Data.join("../j13/bizrule.json", "bizalloc.json");
        String out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2001",
                "param:nodeId=\"4001\"", "text:codeedit_debug=var a = 1;",
                "closed:selectprocess=coll:[{\"a\":\"\",\"b\":\"\",\"number\":\"RAdj\",\"name\":\"Reverse\",\"mid1\":4002,\"scope\":\"10\",\"mname1\":\"Reverse\"}]", "item:bar_save");
        // The picked member id is set into alloprocessid, and the save then succeeds.
        assertTrue(out.contains("setValue: alloprocessid = 4002\n") && out.contains("showSuccessNotification: 保存成功。\n"), out);
        JSONObject allocation = J08Data.read(data).getJSONArray("bcm_bizrulealloprocess").getJSONObject(0);
        // Packs the row count and the first row's bizrule/member/execsort into one string. The
        // expected value means exactly one allocation row: rule 2001 on 4002 with execsort 1, so
        // the old process row is gone.
        assertEquals("1 2001/4002/1", J08Data.read(data).getJSONArray("bcm_bizrulealloprocess").size() + " " + allocation.getString("bizrule") + "/"
                + allocation.getString("member") + "/" + allocation.getString("execsort"));
    }

    // J15: the rule list's bar_copy.
    private static List<JSONObject> rows(JSONObject data, String entity) {
        // Casts every element of an entity's array to JSONObject in store order. Unlike ids, it
        // fails if the array is missing.
        return data.getJSONArray(entity).stream().map(JSONObject.class::cast).collect(Collectors.toList());
    }

    /**
     * A rule copied from its process row: a new rule numbered R01copy1, placed after its source (executeseq 6), its runnable content
     * dropped and its run status "added", with its process row (execsort 3) and its template allocation. The copy reads the rule under
     * its configuration form (bcm_bizruleentityconfig), which the host keeps on the rule's own table (j08/bizcopy.json's "_tables").
     */
    @Test
    void copiedRuleFollowsItsSourceUnrunWithItsProcessAndAllocation() throws Exception {
        // Selects process row 3001 on the list and presses bar_copy, with bizcopy.json added to
        // the rules data.
        Path data = J08Data.join("bizrules.json", "bizcopy.json");
        String out = Launcher.run("form", "bcm_bizrulelist", BizRuleListPlugin.class.getName(), "data:" + data, "app:bcm", "field:modelbd=bcm_model",
                "param:KEY_MODEL_ID=\"1001\"", "select:billlistap=bcm_bizrulealloprocess:3001", "item:bar_copy");
        assertTrue(out.endsWith("showSuccessNotification: 复制成功。\n"), out);
        JSONObject store = J08Data.read(data);
        // The copy is the third rule row. Its number, name, execution sequence, run status,
        // content and debug script are packed into one string, so a failure shows every field at
        // once.
        JSONObject copy = rows(store, "bcm_bizruleentity").get(2);
        assertEquals("R01copy1/Copy balancescopy1/6/1/null/var a = 1;", copy.getString("number") + "/" + copy.getString("name") + "/"
                + copy.getString("executeseq") + "/" + copy.getString("runstatus") + "/" + copy.getString("content") + "/" + copy.getString("debug"));
        // The third process row must point to the copy's id, on member 4001 with execsort 3.
        JSONObject process = rows(store, "bcm_bizrulealloprocess").get(2);
        assertEquals(copy.getLong("id") + "/4001/3", process.getJSONObject("bizrule").getLong("id") + "/" + process.getString("member") + "/" + process.getString("execsort"));
        // The second allocation row belongs to the copy and carries template 80.
        JSONObject allocation = rows(store, "bcm_brallocateentity").get(1);
        assertEquals(copy.getLong("id") + "/80", allocation.getJSONObject("bizrule").getLong("id") + "/" + allocation.getString("template"));
    }

    // J15: the processes a business rule is allotted to; the rule list's sort.
    /**
     * alloprocessname: the process picker opens on the model's Process dimension (not the fixed processes); the process picked there
     * (RAdj) replaces the rule's former one (ADJ) when the rule is saved.
     */
    @Test
    void processPickedForTheRuleReplacesItsFormerOneOnSave() throws Exception {
        // Edit form on rule 2001 with iscommon=false. The click opens the process picker, the
        // closed step returns RAdj with id 4002, and then the rule is saved.
        Path data = J08Data.join("../j13/bizrule.json", "bizproc.json");
        String out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2001", "param:iscommon=false",
                "click:alloprocessname", "closed:selectprocess=coll:[{\"mname1\":\"Report adjustment\",\"mid1\":\"4002\",\"number\":\"RAdj\",\"name\":\"Report adjustment\","
                        + "\"id\":4002,\"scope\":10}]", "item:bar_save");
        // Cuts the trace at the picker's showForm so the next checks see only what came from there
        // on. If the picker never opened, indexOf gives -1 and substring throws.
        String shown = out.substring(out.indexOf("showForm: bcm_mulmemberf7base_tem {"));
        // The picker is opened for alloprocessname on dimension 7 and carries a v list of four
        // member numbers.
        assertTrue(shown.contains("sign=alloprocessname") && shown.contains("dimension=7") && shown.contains("\"v\":[\"BPNone\",\"TCF\",\"DIF\",\"TARPT\"]"), out);
        assertTrue(out.contains("setValue: alloprocessname = Report adjustment\nsetValue: alloprocessid = 4002\n"), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        // Exactly one allocation pair remains, 2001:4002. The former ADJ row would show up as a
        // second pair.
        assertEquals("2001:4002", J08Data.read(data).getJSONArray("bcm_bizrulealloprocess").stream().map(JSONObject.class::cast)
                .map(a -> a.getString("bizrule") + ":" + a.getString("member")).collect(Collectors.joining(",")));
    }

    /** bar_sort: with no rule listed it says there is nothing to sort; with the rule row listed it opens the sort dialog on the model. */
    @Test
    void sortDialogOpensOnceTheListHoldsRules() throws Exception {
        // One run presses bar_sort twice, first with no row selected and then after selecting row
        // 3001.
        String out = Launcher.run("form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "data:" + J08Data.join("../j13/bizrulelist.json",
                "bizcopy.json"), "app:bcm", "field:modelbd=bcm_model", "param:KEY_MODEL_ID=\"1001\"", "item:bar_sort",
                "select:billlistap=bcm_bizrulealloprocess:3001", "item:bar_sort");
        // Uses contains rather than endsWith, because the second press's output follows this tip.
        assertTrue(out.contains("showTipNotification: 没有规则需要排序。\n"), out);
        // The sort dialog shown by the second press is opened with model 1001.
        String shown = out.substring(out.indexOf("showForm: bcm_bizrulesort {"));
        assertTrue(shown.contains("model=1001"), shown);
    }
}
