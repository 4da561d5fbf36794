/*
 * Moves model 7101's start year from index 28 back to 26 on the ModelEdit page and saves with
 * btn_edit, then reads the year tree and the model back through QueryServiceHelper. The year
 * helper fetches one year member's longnumber and dseq, so the assertions can check that FY2022
 * and FY2023 were put in ahead of FY2024 and the three renumbered 1 to 3.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.ModelEdit;

/**
 * J1: an existing model's start year moved back (ModelEdit btn_edit) adds the years before. A class of its own: its data declares the
 * year tree's parent as a reference, which the stand-in takes only in a JVM where no earlier run typed that field.
 */
class J01ModelStartYearTest {

    @Test
    void earlierStartYearAddsTheYearsBefore() throws Exception {
        String data = J01Data.copyWithExtra("/j01/years.json");
        // start year index 28 (FY2024) moved to 26 (FY2022); years.json: the year tree's parent as a reference, beginperiod as text (form combos)
        String out = Launcher.run(data, "form", "bcm_model", ModelEdit.class.getName(), "pk:7101",
                "field:startfy=text", "field:beginperiod=text", "set:startfy=26", "click:btn_edit");
        // The run must end on the save-success notification, or the stored years below were not
        // written by this save.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // FY2022 hangs directly under AllYear, the same parent the existing years share.
        assertEquals("Year!AllYear!FY2022", year("FY2022").getString("longnumber"));
        assertEquals(1, year("FY2022").getInt("dseq"));
        assertEquals(2, year("FY2023").getInt("dseq"));
        assertEquals(3, year("FY2024").getInt("dseq"));
        // startfy is read back as a string, so the saved index compares as "26".
        assertEquals("26", QueryServiceHelper.queryOne("bcm_model", "startfy", new QFilter("id", "=", 7101L).toArray()).getString("startfy"));
    }

    /**
     * The two filters in the array are combined, so the lookup is limited to model 7101's member
     * of the given number.
     */
    private static DynamicObject year(String number) {
        return QueryServiceHelper.queryOne("bcm_fymembertree", "longnumber,dseq",
            new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", number)});
    }
}
