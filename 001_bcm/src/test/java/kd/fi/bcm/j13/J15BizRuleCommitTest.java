/*
 * Drives the rule edit form through J15BizRuleEditTest.edit on a fresh store from
 * J15BizRuleEditTest.rule(), scripting the commit click and the answers to its confirmations, then
 * rereads the store through J08Data. One test picks ADJ and answers Yes to both the allotment
 * question and the overwrite question, then checks the rule's content, run status, process and
 * allotments. The other declines the commit and saves, and checks that the rule still reads as
 * uncommitted.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.j08.J08Data;

/** J15 BizRuleEditPlugin: committing a rule moved off a process that takes template allotments (J15BizRuleEditTest.edit/rule). */
class J15BizRuleCommitTest {

    /**
     * R01 (on RAdj, one template allotment) moved to ADJ and committed: first asked about the allotment, then about overwriting the run
     * version; on Yes to both the debug script becomes the content, the rule is committed and its allotment dropped.
     */
    @Test
    void committingTheRuleOffATemplateProcessDropsItsAllotmentAfterBothConfirmations() throws Exception {
        // rule() joins the fixtures into a new file on each call, so this test's writes cannot
        // leak into another test.
        Path data = J15BizRuleEditTest.rule();
        String out = J15BizRuleEditTest.edit(data,
                "closed:selectprocess=coll:[{\"mname1\":\"Adjustment\",\"mid1\":\"4001\",\"number\":\"ADJ\",\"name\":\"Adjustment\",\"id\":4001,\"scope\":10}]",
                "item:bar_commit", "confirm:commitInfoCallBack=Yes", "confirm:commitCallBack=Yes");
        // Both prompts are matched as one block, so they must come in this order: the allotment
        // question first, then the overwrite question. The confirm steps are given in that same
        // order.
        assertTrue(out.contains("showConfirm: 选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？ [commitInfoCallBack]\n"
                + "showConfirm: 提交后调试版内容将会覆盖到运行版，确定提交？ [commitCallBack]\n"), out);
        assertTrue(out.contains("showSuccessNotification: 提交成功。\n"), out);
        JSONObject store = J08Data.read(data);
        JSONObject rule = store.getJSONArray("bcm_bizruleentity").getJSONObject(0);
        // Three fields are joined with '|' so a single assertion shows them all: the content is
        // the debug script, the run status is 3 and the process is 4001 (ADJ).
        assertEquals("var a = 1;|3|4001", rule.getString("content") + "|" + rule.getString("runstatus") + "|" + rule.getString("alloprocessid"));
        // Either a missing array or an empty one counts as the allotment being dropped.
        assertTrue(store.getJSONArray("bcm_brallocateentity") == null || store.getJSONArray("bcm_brallocateentity").isEmpty(), store.toJSONString());
    }

    /** A commit the user declines leaves the rule uncommitted: a later save keeps its run status and empty run version. */
    @Test
    void aDeclinedCommitIsNotSavedAsCommitted() throws Exception {
        Path data = J15BizRuleEditTest.rule();
        String out = J15BizRuleEditTest.edit(data, "item:bar_commit", "confirm:commitCallBack=No", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        JSONObject rule = J08Data.read(data).getJSONArray("bcm_bizruleentity").getJSONObject(0);
        // A run status of 0 and an empty content give "0|". A null content would print as "0|null"
        // and fail the check.
        assertEquals("0|", rule.getString("runstatus") + "|" + rule.getString("content"));
    }
}
