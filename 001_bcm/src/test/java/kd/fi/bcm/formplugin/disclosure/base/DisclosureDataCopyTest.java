/*
 * Checks that the data copy form's OK button refuses a code with doubled dots, a code with a
 * leading hyphen, and an empty name, each with its own tip as the whole output.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class DisclosureDataCopyTest {

    /**
     * Trims the output so that the single tip can be compared exactly.
     */
    private static String openAndSave(String number, String name) {
        return Launcher.run("form", "fidm_data_copy", DisclosureDataCopy.class.getName(), "set:number=" + number, "set:name=" + name, "click:btnok").trim();
    }

    @Test
    void saveRefusesAMalformedCodeOrAnEmptyName() throws Exception {
        String badCode = "showTipNotification: 编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。";
        assertEquals(badCode, openAndSave("a..b", "Copy"));
        assertEquals(badCode, openAndSave("-ab", "Copy"));
        assertEquals("showTipNotification: 请输入编码和名称。", openAndSave("AB1", ""));
    }
}
