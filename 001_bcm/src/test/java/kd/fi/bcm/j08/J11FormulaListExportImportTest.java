/*
 * Opens the field formula list of merge node 5 with two serialized template fields and tests its
 * Excel export and its import dialog. The export test finds the download key in the output, reads
 * the workbook back from the temporary file cache, and flattens its data rows. The import test
 * feeds the dialog's returned rows and checks that the matching entry row is replaced and that a
 * bare-name formula is refused.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.FormulaListEditPlugin;

/** J11: the field formula list's export and import, on merge node 5's fields Org (501) and Amount (502, formula dvb). */
class J11FormulaListExportImportTest {

    /**
     * Builds the launcher arguments with the fields passed in as the paperTemplateField parameter,
     * then appends the test's steps.
     */
    private static String fieldList(String... steps) throws Exception {
        // Org field (id 501) with no formula; its number and name in the export can only come from
        // extfields.json, since only the id is set here.
        PaperTemplateFieldEntry org = new PaperTemplateFieldEntry(null);
        org.setFieldId("ext", 501L);
        org.setExecuteSeq(1);
        PaperTemplateFieldEntry amount = new PaperTemplateFieldEntry(null);
        amount.setFieldId("ext", 502L);
        // Amount field (id 502) carries the Dvb formula and the formula name dvb; both fields have
        // execute order 1.
        amount.setFormula("Dvb(\"E@AMT\",\"E@AMT\")");
        amount.setFormulaName("dvb");
        amount.setExecuteSeq(1);
        // The usage parameter is passed quoted ("0"), unlike the numeric parameters.
        String[] args = {"form", "bcm_papertpl_fieldlist", FormulaListEditPlugin.class.getName(), "data:" + J08Data.join("extfields.json"),
                "param:KEY_MODEL_ID=1", "param:templateid=61", "param:seller=5", "param:purchaser=6", "param:mergenode=5", "param:usage=\"0\"",
                "param:paperTemplateField=" + ObjectSerialUtil.toByteSerialized(new ArrayList<>(Arrays.asList(org, amount)))};
        String[] all = Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** btn_export writes one row per field under the two header rows: order, field number and name, formula and its name. */
    @Test
    void formulasAreExportedOneRowPerField() throws Exception {
        // Captures the download key that follows "client.addAction: download" up to the line end.
        Matcher url = Pattern.compile("client.addAction: download (\\S+)\n").matcher(fieldList("item:btn_export"));
        // Without a match, group(1) below would throw, so the absence of a download fails here
        // first.
        assertTrue(url.find());
        StringBuilder rows = new StringBuilder();
        // The key names an entry in the temp file cache; try-with-resources closes the workbook
        // after reading.
        try (HSSFWorkbook book = new HSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)))) {
            for (Row row : book.getSheetAt(0)) {
                // Rows 0 and 1 are the two header rows and are skipped.
                if (row.getRowNum() > 1) {
                    // Formats each cell as its displayed text followed by '|', so empty cells
                    // still leave a separator.
                    row.forEach(c -> rows.append(new DataFormatter().formatCellValue(c)).append('|'));
                    rows.append('\n');
                }
            }
        }
        // Six cells per row: order, number, name, formula, formula name and an empty last cell;
        // the Org row has empty formula cells, giving "||||".
        assertEquals("1|INTR_000|Org||||\n1|AMT|Amount|Dvb(\"E@AMT\",\"E@AMT\")|dvb||\n", rows.toString());
    }

    /** btn_import opens the import dialog; its rows set the matching field's order, formula and name; a formula of a bare name is refused. */
    @Test
    void importedFormulaReplacesTheFieldsOneAndABareNameIsRefused() throws Exception {
        // The first import row matches the field by number AMT and sets order 2, a new Dvb formula
        // and the name qty; the second import row gives only the bare name QTY as its formula.
        String out = fieldList("item:btn_import", "closed:intrformulaimport_close=[{\"modelfield.number\":\"AMT\",\"executeseq\":\"2\","
                + "\"formula\":\"Dvb(\\\"E@QTY\\\",\\\"E@QTY\\\")\",\"formulaname\":\"qty\"}]", "show:entryentity",
                "closed:intrformulaimport_close=[{\"modelfield.number\":\"AMT\",\"modelfield.name\":\"Amount\",\"formula\":\"QTY\"}]");
        // btn_import opens the import form with only the model id as parameter.
        assertTrue(out.contains("showForm: bcm_intrformulaimport {KEY_MODEL_ID=1}\n"), out);
        // Printed between the two imports: row 502 now holds order 2 and the imported formula and
        // name.
        assertTrue(out.contains("{id=502, executeseq=2, fieldname=Amount, formula=Dvb(\"E@QTY\",\"E@QTY\"), formula_name=qty, formulades=}]\n"), out);
        // The refusal is raised as a KDBizException naming the field as name[number], and it must
        // be the last output.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 请检查Amount[AMT]的计算公式。\n"), out);
    }
}
