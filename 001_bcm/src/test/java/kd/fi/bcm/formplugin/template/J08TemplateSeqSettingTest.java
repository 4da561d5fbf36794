package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/** J8: the row-sequence dialog of a template, on the template's sheet with two data areas (the editor's sheet in the page cache). */
class J08TemplateSeqSettingTest {

    @Test
    void dataAreasAreNumberedTopDownAndTheEditedOneIsPreselected() {
        SpreadManager sheet = new SpreadManager("T01", null);
        PositionInfo lower = new PositionInfo("B12", "B12:D15");
        sheet.getAreaManager().addArea(lower, null, null);
        sheet.getAreaManager().addArea(new PositionInfo("B3", "B3:D8"), null, null);
        String out = Launcher.run("form", "bcm_template_seqsetting", TemplateSeqSettingPlugin.class.getName(),
                "param:ps=" + ObjectSerialUtil.toByteSerialized(lower), "cache:KEY_SPREAD_MODEL=" + JsonSerializerUtil.toJson(sheet));
        assertTrue(out.contains("pageCache.put: dataareamap = {\"1\":\"B3:D8\",\"2\":\"B12:D15\"}\nsetValue: dataarea = 2\n"), out);
    }
}
