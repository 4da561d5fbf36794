package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J11: the field formula list of an inner-trade template (round 7). */
class J11FormulaListEditR7Test {

    private static Map<String, Object> confirmed(String answer) throws Exception {
        Path data = Paths.get("target", "j08", "extfields-r7.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/extfields.json"), data, StandardCopyOption.REPLACE_EXISTING);
        List<PaperTemplateFieldEntry> fields = Arrays.asList(J11FormulaListEditTest.field(501L, null, null),
                J11FormulaListEditTest.field(502L, "Dvb(\"E@AMT\",\"E@AMT\")", "dvb"));
        String out = Launcher.run("form", "bcm_papertpl_fieldlist", FormulaListEditPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=1",
                "param:templateid=61", "param:seller=5", "param:purchaser=6", "param:mergenode=5", "param:usage=\"0\"",
                "param:paperTemplateField=" + ObjectSerialUtil.toByteSerialized(fields), "field:entryentity.ismerge=boolean", "select:entryentity=1",
                "set:entryentity.ismerge[1]=true", "confirm:clear_formula=" + answer, "click:confirm");
        assertTrue(out.contains("showConfirm: 设置合并成员将清除已设置的公式。 [clear_formula]\n"), out);
        return ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
    }

    /** A merge member ticked on the field that has a formula asks first: Yes hands the field back merged and without formula, No keeps the formula and unticks it. */
    @Test
    void mergeMemberClearsTheFieldsFormulaOnlyWhenConfirmed() throws Exception {
        Map<String, Object> back = confirmed("Yes");
        PaperTemplateFieldEntry amount = ((List<PaperTemplateFieldEntry>) back.get("formula")).get(1);
        assertEquals(Boolean.TRUE, back.get("is_modify"));
        assertTrue(amount.isMerge());
        assertNull(amount.getFormula());
        assertNull(amount.getFormulaName());

        back = confirmed("No");
        amount = ((List<PaperTemplateFieldEntry>) back.get("formula")).get(1);
        assertEquals(false, amount.isMerge());
        assertEquals("Dvb(\"E@AMT\",\"E@AMT\")", amount.getFormula());
    }
}
