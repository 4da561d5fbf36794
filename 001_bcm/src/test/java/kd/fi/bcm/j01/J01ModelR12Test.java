package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelEdit;

/** J1: a new model's year starting in the year before offers February on as its first period; day detail switches month inclusion. */
class J01ModelR12Test {
    @Test
    void aYearBegunTheYearBeforeStartsInFebruary() throws Exception {
        String out = Launcher.run(J01Data.copy("olap"), "form", "bcm_model", ModelEdit.class.getName(), "field:beginperiod=text",
                "field:beginyearofmonth=text", "set:beginyearofmonth=0", "show:beginperiod");
        assertTrue(out.endsWith("setValue: beginperiod = 2\nshow: beginperiod = 2\n"), out);
    }

    @Test
    void dayDetailSwitchesMonthInclusion() throws Exception {
        String out = Launcher.run(J01Data.copy("olap"), "form", "bcm_model", ModelEdit.class.getName(), "field:isdetailtoday=boolean",
                "field:qrtincludemouth=boolean", "set:isdetailtoday=true", "show:qrtincludemouth", "set:isdetailtoday=false", "show:qrtincludemouth");
        assertTrue(out.endsWith("setEnable: [qrtincludemouth] = true\nsetValue: qrtincludemouth = true\nshow: qrtincludemouth = true\n"
                + "setEnable: [qrtincludemouth] = false\nsetValue: qrtincludemouth = false\nshow: qrtincludemouth = false\n"), out);
    }
}
