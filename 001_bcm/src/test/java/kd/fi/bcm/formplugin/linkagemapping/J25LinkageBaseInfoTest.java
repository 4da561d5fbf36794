package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J25: the base-info dialog of a new linkage mapping, opened as the mapping list opens it (bar_add). */
class J25LinkageBaseInfoTest {

    private static String confirm(String number, String name) {
        return Launcher.run("form", "bcm_linkagebaseinfoset", LinkageBaseInfoSet.class.getName(), "param:KEY_MODEL_ID=11",
                "param:KEY_SCENARIO_ID=22", "param:number=DEFAULT-0001", "set:number=" + number, "set:name=" + name, "click:btnok");
    }

    @Test
    void confirmHandsTheBaseInfoBackToTheList() {
        String out = confirm("DEFAULT-0001", "Cash to debt");
        assertTrue(out.contains("setValue: number = DEFAULT-0001"), out);
        assertTrue(out.contains("returnDataToParent: {number=DEFAULT-0001, effective={size=0}, name=Cash to debt, description=null}"), out);
    }

    @Test
    void aNumberOfWrongFormIsRefused() {
        String tip = "showTipNotification: 模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。";
        for (String number : new String[] {"_A1", ".A1", "-A1", "A..B", "A B"}) {
            String out = confirm(number, "Map");
            assertEquals(tip, out.substring(out.lastIndexOf("showTip")).trim(), number);
        }
        assertTrue(confirm("A.B_1-2", "Map").contains("returnDataToParent: {number=A.B_1-2"));
        assertTrue(confirm("A.B", "").contains("showTipNotification: 请输入名称。"));
    }
}
