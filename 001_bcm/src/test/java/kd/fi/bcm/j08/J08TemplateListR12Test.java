package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J8 round 12: the template list's cycle-table view, its distribution to organisations and the way back to the template view. */
class J08TemplateListR12Test {

    /**
     * In the cycle-table view (j08/cycletable.json) btn_distoentity opens the cycle-table-to-organisation distribution on the ticked
     * templates' numbers; template_view then shows the template buttons and the template catalog tree (root All focused) again.
     */
    @Test
    void tickedTemplatesGoToTheOrgDistributionAndTheTemplateViewComesBack() throws Exception {
        String out = J08TemplateListR9Test.list(J08Data.model("templates.json", "cycletable.json"), "item:cycletable_view",
                "select:billlistap=bcm_templateentity:81,82", "item:btn_distoentity", "item:template_view");
        String shown = out.substring(out.indexOf("showForm: bcm_cycletabledis_entity {KEY_MODEL_ID=1, rows=["));
        assertTrue(shown.startsWith("showForm: bcm_cycletabledis_entity {KEY_MODEL_ID=1, rows=[T03, T02]}\n")
                || shown.startsWith("showForm: bcm_cycletabledis_entity {KEY_MODEL_ID=1, rows=[T02, T03]}\n"), shown);
        assertTrue(shown.contains("pageCache.put: currentview = templateview\n"), shown);
        assertTrue(shown.contains("setVisible: [btn_distocycletable, btn_distoentity, template_view] = false\n"
                + "setVisible: [btn_movetemplate, btn_distribution, cycletable_view] = true\n"), shown);
        assertTrue(shown.contains("pageCache.put: treelist = [{\"name\":\"All\",\"number\":\"root\",\"id\":\"70\",\"parentid\":\"0\"},"
                + "{\"name\":\"Balance sheets\",\"number\":\"BS\",\"id\":\"71\",\"parentid\":\"70\"}]\npageCache.put: focusnodeid = 70\n"), shown);
    }
}
