package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/** J8: the row-sequence dialog closed with an unsaved sequence (round 11). */
class J08TemplateSeqSettingR11Test {

    /**
     * btn_cancel with a new sequence of the lower area (A12:A15, recounted from 5) asks whether to save it: No closes and keeps the
     * sheet as it was; Yes saves the sequence into the sheet.
     */
    @Test
    void cancellingWithAnUnsavedSequenceAsksToSaveIt() {
        String[] steps = {"events:close", "item:bar-add", "set:area=A12:A15", "set:isrecount=true", "set:initvalue=5", "click:btn_cancel", "confirm:close_save_comfirm=No"};
        String out = J08TemplateSeqSettingR8Test.open("B12:D15", steps);
        assertTrue(out.endsWith("showConfirm: 界面数据发生了变化，是否进行保存？ [close_save_comfirm]\npageCache.put: isFromSave = true\npageCache.remove: isFromSave\n"), out);
        steps[6] = "confirm:close_save_comfirm=Yes";
        out = J08TemplateSeqSettingR8Test.open("B12:D15", steps);
        Matcher m = Pattern.compile("\\[close_save_comfirm\\]\npageCache.put: KEY_SPREAD_MODEL = (\\S+)\n").matcher(out);
        assertTrue(m.find(), out);
        SequenceInfo lower = JsonSerializerUtil.toSpreadManager(m.group(1)).getAreaManager().searchStorePositionInfo("B12:D15").getSequenceInfo();
        assertEquals("A12:A15 true 5", lower.getSeqArea() + " " + lower.isRecount() + " " + lower.getInitvalue());
    }
}
