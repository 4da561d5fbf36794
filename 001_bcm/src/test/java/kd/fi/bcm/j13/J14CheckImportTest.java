/*
 * Imports check formulas through the launcher's import mode with CheckUpChkImportPlugin and
 * inspects the stored bcm_chkformulasetting records. One case imports CK10 and then re-imports it
 * renamed: it is refused as new and replaced in place with override. The other cases import one
 * row built by rows(). One has no dates and a range text lacking its last ';'. The other has its
 * scenario dimension renamed to 情景 and a fixed scenario text.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkImportPlugin;
import kd.fi.bcm.j08.J08Data;

/** J14: check formula CK10, imported from j08/chkimport-rows.json, imported again renamed with another formula (j13/chkimport-rows.json). */
class J14CheckImportTest {

    @Test
    void anImportedFormulaIsRefusedAsNewAndReplacedWhenOverriding() throws Exception {
        Path data = J08Data.model("chkimport.json");
        String again = "src/test/resources/j13/chkimport-rows.json";
        // The first import's output is not checked; it only has to store CK10.
        Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", "src/test/resources/j08/chkimport-rows.json", "data:" + data);
        // The stored id is kept to prove the override later replaces this record rather than
        // adding one.
        long id = J08Data.read(data).getJSONArray("bcm_chkformulasetting").getJSONObject(0).getLongValue("id");
        String out = Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", again, "data:" + data);
        // Without an import type the renamed row is taken as new and refused because its number
        // exists.
        assertTrue(out.contains("row 0: [相同编码的数据已存在，无法新增]\n"), out);
        out = Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", again, "data:" + data, "importtype=override");
        assertTrue(out.endsWith("result: {\"data\":{},\"success\":true}\n"), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_chkformulasetting");
        // Still one record after the override, with the same id, the new name and the new formula,
        // compared as one joined text so a failure shows all three.
        assertEquals(1, saved.size());
        assertEquals(id + " Cash above 10 V(\"A.1001\")-10>0", saved.getJSONObject(0).getLongValue("id") + " " + saved.getJSONObject(0).getString("name") + " "
                + saved.getJSONObject(0).getString("vformula"));
    }

    /** A row with no effective dates and a range text without its last ';' is saved with its chinese formula, the default process its own segment. */
    @Test
    void aRowWithoutDatesIsSavedWithItsChineseFormula() throws Exception {
        Path data = J08Data.model("chkimport.json");
        // Empty fixed text and no extra fields, so the row has no effective dates.
        String out = Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", rows("CK20", "S:[Actual];ValidEntities:[C01]", "", ""), "data:" + data);
        assertEquals("result: {\"data\":{},\"success\":true}\n", out);
        JSONObject ck = J08Data.read(data).getJSONArray("bcm_chkformulasetting").getJSONObject(0);
        assertEquals("Account!Cash>0", ck.getString("chineseformula"));
        // The stored range gains its missing ';' and the default process segment BP:[ERpt];.
        assertEquals("S:[Actual];ValidEntities:[C01];BP:[ERpt];", ck.getString("vrangetxt"));
        assertEquals(0, ck.getJSONArray("effective").size());
    }

    /** A fixed scenario (the dimension named 情景, as a model names it) is moved from the fixed texts into the range texts. */
    @Test
    void aFixedScenarioIsImported() throws Exception {
        Path data = J08Data.model("chkimport.json");
        JSONObject all = J08Data.read(data);
        // Dimension 33's name is changed and written back to the file before the import, so the
        // import reads the new name.
        all.getJSONArray("bcm_dimension").stream().map(JSONObject.class::cast).filter(d -> d.getLongValue("id") == 33).forEach(d -> d.put("name", "情景"));
        Files.write(data, all.toJSONString().getBytes("UTF-8"));
        String out = Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", rows("CK21", "S:[Actual];ValidEntities:[C01];", "S:[Actual];",
                ", \"effective\": [{\"applytype\": \"1\", \"yearscope\": \"1\", \"effectiveyear\": {\"number\": \"FY2026\"}}]"), "data:" + data);
        assertEquals("result: {\"data\":{},\"success\":true}\n", out);
        // An empty fixed text shows S:[Actual]; was taken out of it.
        assertEquals("", J08Data.read(data).getJSONArray("bcm_chkformulasetting").getJSONObject(0).getString("fixdimtxt"));
    }

    /** The rows as JSON text, which the launcher's import takes in place of a file. */
    private static String rows(String number, String vrangetxt, String vfixdimtxt, String more) {
        // vrangetxt and vfixdimtxt are pasted in unescaped, so they must not contain quotes; the
        // formula's quotes are escaped once for Java and once for JSON.
        return "[{\"number\": \"" + number + "\", \"name\": \"Cash\", \"model\": {\"shownumber\": \"M01\"}, \"org\": {\"number\": \"C01\", \"cslscheme\": \"S1\"}, "
                + "\"chkeffecttype\": \"2\", \"status\": \"1\", \"vrangetxt\": \"" + vrangetxt + "\", \"vfixdimtxt\": \"" + vfixdimtxt + "\", \"lformulatemp\": \"V(\\\"A.1001\\\")\", "
                + "\"rformulatemp\": \"0\", \"comparetype\": \"2\", \"allowamount\": 0" + more + "}]";
    }
}
