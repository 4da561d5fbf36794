package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.j08.J08Data;

/** J15 BizRuleListPlugin, second wave: the rule list as J15BizRuleListR10Test opens it. */
class J15BizRuleListR10bTest {

    /** bar_allocate: the allotment of rules to templates opens on the list's model, shown by the page holding the list. */
    @Test
    void allocateOpensTheRuleAllotmentOfTheModel() throws Exception {
        String out = J15BizRuleListR10Test.list(J08Data.join("../j13/bizrulelist.json"), "item:bar_allocate");
        assertTrue(out.endsWith("parent.showForm: bcm_brallocate {modelid=1001}\n"), out);
    }
}
