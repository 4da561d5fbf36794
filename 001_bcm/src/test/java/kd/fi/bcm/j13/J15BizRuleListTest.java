package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J15: the rule list of a model; a rule added to the common library opens the rule form with what it needs. */
class J15BizRuleListTest {

    @Test
    void processTreeIsShownAndANewCommonRuleOpensItsForm() throws Exception {
        Path data = J13Data.copy("bizrulelist.json");
        String out = Launcher.run("form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "data:" + data, "app:bcm",
                "field:modelbd=bcm_model", "param:KEY_MODEL_ID=\"1001\"", "nodeclick:bizrulecatalog=-1", "item:bar_add");
        assertTrue(out.contains("canAddBizRuleCatalogMap = {\"ADJ\":\"4001\"}"), out);
        assertTrue(out.contains("showForm: bcm_bizruleentity {iscommon=true, catalog={\"scatalog\":\"-1\",\"id\":4102,\"processcatalog\":4102}"), out);
        assertTrue(out.contains("KEY_MODEL_ID=1001, nodeId=-1, addFlag=1}"), out);
    }
}
