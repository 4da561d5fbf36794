package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J15 BizRuleListPlugin: adding and copying refused (j13/bizrulelist.json), round 12 third wave. */
class J15BizRuleListR12cTest {

    /** On the process root (focused when the list opens) a new rule of the kind picked is refused; copy with no rule ticked is refused; nothing stored. */
    @Test
    void addOnTheRootAndCopyOfNothingRefused() throws Exception {
        Path data = J13Data.copy("bizrulelist.json");
        String out = Launcher.run("form", "bcm_bizrulelist", "kd.fi.bcm.formplugin.computing.BizRuleListPlugin", "data:" + data, "app:bcm",
                "field:modelbd=bcm_model", "param:KEY_MODEL_ID=\"1001\"", "item:bar_add", "closed:bcm_ruleconfigtype=\"2\"", "item:bar_copy");
        assertTrue(out.contains("showForm: bcm_ruleconfigtype\nshowTipNotification: 不可在此分类上创建业务规则，请选择其他分类后重试。\n"), out);
        assertTrue(out.endsWith("showTipNotification: 请选择要复制的业务规则。\n"), out);
        assertEquals(null, J13Data.read(data).getJSONArray("bcm_bizruleentity"));
    }
}
