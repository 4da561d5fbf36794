package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J15 BizRuleEditPlugin, second wave: rule R01 as J15BizRuleEditR10Test opens it. */
class J15BizRuleEditR10bTest {

    /** bar_executeinfo: the rule's run history opens as a list in a main tab, on the rule's model and id. */
    @Test
    void executeInfoOpensTheRulesRunHistory() throws Exception {
        String out = J15BizRuleEditR10Test.edit(J15BizRuleEditR10Test.rule(), "item:bar_executeinfo");
        assertTrue(out.endsWith("showForm: bcm_brexecuteinfo {modelid=1001, bizruleid=2001}\n"), out);
    }
}
