package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.checkupchk.CheckUpChkImportPlugin;
import kd.fi.bcm.j08.J08Data;

/** J14: check formula CK10, imported from j08/r3/chkimport-rows.json, imported again renamed with another formula (j13r10/chkimport-rows.json). */
class J14CheckImportR10Test {

    @Test
    void anImportedFormulaIsRefusedAsNewAndReplacedWhenOverriding() throws Exception {
        Path data = J08Data.model("r3/chkimport.json");
        String again = "src/test/resources/j13r10/chkimport-rows.json";
        Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", "src/test/resources/j08/r3/chkimport-rows.json", "data:" + data);
        long id = J08Data.read(data).getJSONArray("bcm_chkformulasetting").getJSONObject(0).getLongValue("id");
        String out = Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", again, "data:" + data);
        assertTrue(out.contains("row 0: [相同编码的数据已存在，无法新增]\n"), out);
        out = Launcher.run("import", CheckUpChkImportPlugin.class.getName(), "bcm_chkformulasetting", again, "data:" + data, "importtype=override");
        assertTrue(out.endsWith("result: {\"data\":{},\"success\":true}\n"), out);
        JSONArray saved = J08Data.read(data).getJSONArray("bcm_chkformulasetting");
        assertEquals(1, saved.size());
        assertEquals(id + " Cash above 10 V(\"A.1001\")-10>0", saved.getJSONObject(0).getLongValue("id") + " " + saved.getJSONObject(0).getString("name") + " "
                + saved.getJSONObject(0).getString("vformula"));
    }
}
