package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J8: the report template list in its cycle-table view (round 11). */
class J08TemplateListR11Test {

    /**
     * btn_distocycletable in the cycle-table view (j08/cycletable.json): refused while the root is focused; with the cycle table CT01 focused
     * the template-to-cycle-table distribution opens on it and its parent.
     */
    @Test
    void templatesAreDistributedToTheFocusedCycleTable() throws Exception {
        String out = J08TemplateListR9Test.list(J08Data.model("templates.json", "cycletable.json"), "item:cycletable_view",
                "item:btn_distocycletable", "nodeclick:templatecatalog=9602", "item:btn_distocycletable");
        String shown = out.substring(out.indexOf("showTipNotification: 请选择下级套表后再操作。\n"));
        assertTrue(shown.endsWith("\nshowForm: bcm_tempdis_cycletable {parent=9601, cycletableid=9602, KEY_MODEL_ID=1}\n"), shown);
    }

    /**
     * The model's settings reached from the list: btn_setorder opens the fetch-order dialog (answer to "setOrder"), btn_setreportdata the
     * default page members, btn_sync_formulas_report the formula-sync report list, each on the list's model.
     */
    @Test
    void modelSettingsOpenOnTheListsModel() throws Exception {
        String out = J08TemplateListR9Test.list(J08Data.model("templates.json"), "item:btn_setorder", "item:btn_setreportdata", "item:btn_sync_formulas_report");
        assertTrue(out.contains("showForm: bcm_datacol_setorder {KEY_MODEL_ID=1}\nshowForm: bcm_reportdata_seting {KEY_MODEL_ID=1}\n"
                + "showForm: bcm_formulasreport_list {KEY_MODEL_ID=1}\n"), out);
    }
}
