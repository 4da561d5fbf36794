/*
 * Commits business rule 2002 through the rule edit form on a copied store, then reads the
 * committed content back and runs it through RuleExecuteServiceHelper under two processes. The
 * script is expected to run cleanly under ADJ and to be refused under IRpt. Each call to run
 * builds its own execution parameter, so the two process checks share nothing but the script.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

/** J15: a rule committed in its edit form is what the computing engine runs on the model's cube. */
class J15BizRuleCommitRunTest {

    /**
     * Builds one BizRuleExecParam for model M01 with entity E01 (id 1501), the given process name
     * under id 4001, and rule 2002 carrying the script. It returns the helper's map, which the
     * test reads as rule id to error text; an empty map means the rule ran without an error.
     */
    private static Map<Long, String> run(String script, String process) {
        BizRuleExecParam param = new BizRuleExecParam("M01");
        param.addCommonParamPair("Entity", 1501L, "E01");
        param.addCommonParamPair("Process", 4001L, process);
        param.setBizRuleList(Collections.singletonList(Pair.onePair(2002L, script)));
        return RuleExecuteServiceHelper.excuteScript4ReportParams("M01", Collections.singletonList(param), null);
    }

    @Test
    void committedRuleRunsInAnAdjustmentProcessAndIsRefusedOutsideOne() throws Exception {
        Path data = J13Data.copy("bizrulecommit.json");
        String out = Launcher.run("form", "bcm_bizruleentity", "kd.fi.bcm.formplugin.computing.BizRuleEditPlugin", "data:" + data, "pk:2002",
                "param:iscommon=true", "param:nodeId=\"4001\"", "item:bar_commit", "confirm:commitCallBack=Yes");
        assertTrue(out.contains("showSuccessNotification: 提交成功。"), out);
        assertFalse(out.contains("exception:"), out);
        // The script is taken from the store after the commit, not from a literal, so the run
        // checks exactly what the commit wrote.
        String content = J13Data.read(data).getJSONArray("bcm_bizruleentity").getJSONObject(0).getString("content");
        assertEquals("var j = new Journal(ctx);", content);

        assertTrue(run(content, "ADJ").isEmpty());
        // Only the process text differs from the ADJ call, since both calls pass id 4001; the
        // refusal is keyed by rule id 2002.
        assertEquals("非调整过程下，不能通过规则生成分录", run(content, "IRpt").get(2002L));
    }
}
