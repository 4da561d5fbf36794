/*
 * Saves a new integration scheme numbered X02 under three faulty set-ups on the same data and
 * checks that each save is cancelled with its own tip: one product as both source and target, an
 * extension-table source with no extension model, and two xml files for a desktop source. The
 * helper opens the form, binds its fields, runs the test's steps and always ends with the save.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeEditPlugin;

/**
 * J26: a new integration scheme refused on save (j26/j26-isscheme.json: Cloud NG 74; j26/schemes.json: an extension-table
 * source XEXTEND 76 and a desktop source JQ 77).
 */
class J26SchemeRefusalsTest {

    private static String save(String data, String... steps) {
        String[] open = {"app:bcm", "param:KEY_MODEL_ID=1", "param:templatecatalog={\"id\":\"5\"}", "field:name=locale", "field:istarg=bcm_isproduct",
            "field:issrc=bcm_isproduct", "field:isscheme=bcm_isscheme", "field:extendsmodel=bcm_extendsmodel", "set:number=X02"};
        // One extra slot is left at the end so the save is always the last step, after every value
        // the test sets.
        String[] all = java.util.Arrays.copyOf(open, open.length + steps.length + 1);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        all[all.length - 1] = "op:save";
        return J26Data.form("bcm_isscheme", ISSchemeEditPlugin.class, data, all);
    }

    @Test
    void aSchemeIsRefusedForTheSameSourceAndTargetAnExtensionWithoutItsModelAndTwoXmlWorkbooks() throws Exception {
        String data = J26Data.copy("j26/j26-isscheme.json", "j26/schemes.json");
        String cancelled = "\noperation: save cancelled\n";
        String same = save(data, "set:issrc=74", "set:istarg=74");
        assertTrue(same.endsWith("showTipNotification: 目标和源不能相同。" + cancelled), same);
        String extension = save(data, "set:issrc=76");
        assertTrue(extension.endsWith("showTipNotification: 请选择“扩展数据模型”。" + cancelled), extension);
        // The two file names differ only in the case of their extension, and both count as xml.
        String xml = save(data, "set:issrc=77", "upload:attachmentpanelap=[{\"url\": \"http://localhost/a\", \"name\": \"a.xml\"}, "
                + "{\"url\": \"http://localhost/b\", \"name\": \"b.XML\"}]");
        assertTrue(xml.endsWith("showTipNotification: xml文件只能上传一个。" + cancelled), xml);
        // All three saves were cancelled, so the store still holds a single scheme.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_isscheme").size());
    }
}
