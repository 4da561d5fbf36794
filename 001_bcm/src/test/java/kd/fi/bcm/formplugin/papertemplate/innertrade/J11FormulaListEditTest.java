/*
 * Opens the field formula list with serialized template fields over a fresh copy of
 * extfields.json, runs steps, and deserializes what confirm hands back: a map with is_modify and
 * the formula list of field entries. field builds an entry for an ext field id; open and confirmed
 * differ in their data path and in confirmed's fixed merge steps. The returned list keeps the
 * order of the fields passed in, including a field that gets no row.
 */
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

/** J11: the field formula list of an inner-trade template (extended data node 5), as InnerTradeTemplatePlugin "btn_formula_setting" opens it. */
class J11FormulaListEditTest {

    /**
     * Every entry gets execute sequence 1; a null formula and name leave the field without
     * formula.
     */
    static PaperTemplateFieldEntry field(long id, String formula, String name) {
        PaperTemplateFieldEntry e = new PaperTemplateFieldEntry(null);
        e.setFieldId("ext", id);
        e.setFormula(formula);
        e.setFormulaName(name);
        e.setExecuteSeq(1);
        return e;
    }

    @Test
    void fieldsOfTheNodeAreListedWithTheirFormulasAndHandedBack() throws Exception {
        // 501 has no formula; 502 has a Dvb formula named dvb.
        List<PaperTemplateFieldEntry> fields = Arrays.asList(field(501L, null, null), field(502L, "Dvb(\"E@AMT\",\"E@AMT\")", "dvb"));
        String out = open(fields, "show:entryentity", "click:confirm");
        // A field without formula lists no formula keys; field names come from the data file.
        assertTrue(out.contains("show: entryentity = [{id=501, executeseq=1, fieldname=Org, formulades=null}, "
                + "{id=502, executeseq=1, fieldname=Amount, formula=Dvb(\"E@AMT\",\"E@AMT\"), formula_name=dvb, formulades=null}]"), out);
        // the organisation field (INTR_000) takes no formula
        assertTrue(out.contains("setEnable: [ismerge, formula_name, executeseq][0] = false"), out);
        // 20 is the length of "returnDataToParent: ".
        Map<String, Object> back = ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
        // Confirming without changes reports nothing modified and hands back both fields.
        assertEquals(Boolean.FALSE, back.get("is_modify"));
        List<PaperTemplateFieldEntry> formulas = (List<PaperTemplateFieldEntry>) back.get("formula");
        assertEquals(2, formulas.size());
        assertEquals("Dvb(\"E@AMT\",\"E@AMT\")", formulas.get(1).getFormula());
    }

    private static String open(List<PaperTemplateFieldEntry> fields, String... steps) throws Exception {
        // The same path on every call; REPLACE_EXISTING lets each call start from the resource.
        Path data = Paths.get("target", "j08", "extfields.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/extfields.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The fields go in serialized the same way the result comes back.
        String[] args = {"form", "bcm_papertpl_fieldlist", FormulaListEditPlugin.class.getName(), "data:" + data,
                "param:KEY_MODEL_ID=1", "param:templateid=61", "param:seller=5", "param:purchaser=6", "param:mergenode=5", "param:usage=\"0\"",
                "param:paperTemplateField=" + ObjectSerialUtil.toByteSerialized(fields)};
        String[] all = Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** A field no longer among the node's fields (599) gets no row; confirm hands it back as it was, and an import marks the list modified. */
    @Test
    void confirmKeepsAFieldWithoutRowAndAnImportCountsAsAChange() throws Exception {
        // 599 is not among the node's fields; the import closing gives AMT a QTY Dvb formula with
        // sequence 2.
        String out = open(Arrays.asList(field(502L, null, null), field(599L, "OLD", "old")), "item:btn_import",
                "closed:intrformulaimport_close=[{\"modelfield.number\":\"AMT\",\"executeseq\":\"2\","
                + "\"formula\":\"Dvb(\\\"E@QTY\\\",\\\"E@QTY\\\")\",\"formulaname\":\"qty\"}]", "click:confirm");
        assertTrue(out.contains("returnDataToParent: "), out);
        Map<String, Object> back = ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
        // The import alone makes is_modify true.
        assertEquals(Boolean.TRUE, back.get("is_modify"));
        List<PaperTemplateFieldEntry> formulas = (List<PaperTemplateFieldEntry>) back.get("formula");
        // The first entry takes the imported formula, while 599 keeps OLD.
        assertEquals("Dvb(\"E@QTY\",\"E@QTY\")", formulas.get(0).getFormula());
        assertEquals("OLD", formulas.get(1).getFormula());
    }

    /* J11: the field formula list of an inner-trade template. */
    private static Map<String, Object> confirmed(String answer) throws Exception {
        // A file apart from open's, so the two never share a copy.
        Path data = Paths.get("target", "j08", "extfields-r7.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/extfields.json"), data, StandardCopyOption.REPLACE_EXISTING);
        List<PaperTemplateFieldEntry> fields = Arrays.asList(field(501L, null, null),
                field(502L, "Dvb(\"E@AMT\",\"E@AMT\")", "dvb"));
        // ismerge is declared boolean; row 1, field 502 with a formula, is ticked and the
        // clear_formula confirmation answered with answer.
        String out = Launcher.run("form", "bcm_papertpl_fieldlist", FormulaListEditPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=1",
                "param:templateid=61", "param:seller=5", "param:purchaser=6", "param:mergenode=5", "param:usage=\"0\"",
                "param:paperTemplateField=" + ObjectSerialUtil.toByteSerialized(fields), "field:entryentity.ismerge=boolean", "select:entryentity=1",
                "set:entryentity.ismerge[1]=true", "confirm:clear_formula=" + answer, "click:confirm");
        // The question is asked whatever the answer is.
        assertTrue(out.contains("showConfirm: 设置合并成员将清除已设置的公式。 [clear_formula]\n"), out);
        return ObjectSerialUtil.deSerializedBytes(out.substring(out.indexOf("returnDataToParent: ") + 20).trim());
    }

    /** A merge member ticked on the field that has a formula asks first: Yes hands the field back merged and without formula, No keeps the formula and unticks it. */
    @Test
    void mergeMemberClearsTheFieldsFormulaOnlyWhenConfirmed() throws Exception {
        // Yes: the field is merged, formula and name are cleared and the list counts as modified.
        Map<String, Object> back = confirmed("Yes");
        PaperTemplateFieldEntry amount = ((List<PaperTemplateFieldEntry>) back.get("formula")).get(1);
        assertEquals(Boolean.TRUE, back.get("is_modify"));
        assertTrue(amount.isMerge());
        assertNull(amount.getFormula());
        assertNull(amount.getFormulaName());

        // No: the merge is unticked and the formula kept.
        back = confirmed("No");
        amount = ((List<PaperTemplateFieldEntry>) back.get("formula")).get(1);
        assertEquals(false, amount.isMerge());
        assertEquals("Dvb(\"E@AMT\",\"E@AMT\")", amount.getFormula());
    }
}
