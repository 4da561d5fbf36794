/*
 * Checks the row-sequence dialog when a sequence is added to the lower of two areas. A valid range
 * is saved into the sheet for that area only, invalid ranges are refused with a tip, and
 * cancelling with unsaved input asks whether to save. open always passes the lower area as ps and
 * already presses bar-add, so each test's steps start with the new row's fields.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/** J8: the row-sequence dialog of a template, on the template's sheet with two data areas (the editor's sheet in the page cache). */
class J08TemplateSeqSettingTest {

    /**
     * Neither area has a sequence here, unlike the sheet built by the numbered-area test.
     */
    private static String open(String... steps) {
        SpreadManager sheet = new SpreadManager("T01", null);
        PositionInfo lower = new PositionInfo("B12", "B12:D15");
        sheet.getAreaManager().addArea(lower, null, null);
        sheet.getAreaManager().addArea(new PositionInfo("B3", "B3:D8"), null, null);
        // Nine fixed arguments, the last being item:bar-add, come before the given steps.
        String[] args = new String[9 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_template_seqsetting", TemplateSeqSettingPlugin.class.getName(),
                "param:ps=" + ObjectSerialUtil.toByteSerialized(lower), "cache:KEY_SPREAD_MODEL=" + JsonSerializerUtil.toJson(sheet),
                "field:dataarea=text", "field:isrecount=boolean", "field:initvalue=int", "item:bar-add"}, 0, args, 0, 9);
        System.arraycopy(steps, 0, args, 9, steps.length);
        return Launcher.run(args);
    }

    @Test
    void sequenceLeftOfTheEditedAreaIsKeptOnTheSheet() {
        // A12:A15 is one column, left of B12:D15 and on the same rows 12 to 15, so it passes every
        // check and is saved with start value 1 and the prefix.
        String out = open("set:area=A12:A15", "set:isrecount=true", "set:initvalue=1", "set:prefix=No.", "click:btn_confirm");
        // areas numbered top-down, the edited one preselected
        assertTrue(out.contains("pageCache.put: dataareamap = {\"1\":\"B3:D8\",\"2\":\"B12:D15\"}\nsetValue: dataarea = 2\n"), out);
        Matcher m = Pattern.compile("pageCache.put: KEY_SPREAD_MODEL = (\\S+)\n").matcher(out);
        assertTrue(m.find(), out);
        SpreadManager saved = JsonSerializerUtil.toSpreadManager(m.group(1));
        PositionInfo lower = saved.getAreaManager().searchStorePositionInfo("B12:D15");
        assertEquals("A12:A15", lower.getSequenceInfo().getSeqArea());
        assertEquals(1, lower.getSequenceInfo().getInitvalue());
        assertEquals("No.", lower.getSequenceInfo().getPrefix());
        // Saving for the lower area leaves the upper area without a sequence.
        assertNull(saved.getAreaManager().searchStorePositionInfo("B3:D8").getSequenceInfo());
        // After a confirmed save, isFromSave is the last entry put in the page cache.
        assertTrue(out.endsWith("pageCache.put: isFromSave = true\n"), out);
    }

    @Test
    void sequenceMustBeOneColumnBesideTheAreaWithItsRows() {
        // A12:B15 spans two columns, A and B, so it breaks the single-column rule.
        assertTrue(open("set:area=A12:B15", "set:isrecount=true", "set:initvalue=1", "click:btn_confirm")
                .endsWith("showTipNotification: 行次范围必须是单列/单行。\n"));
        // A3:A8 is one column, but it covers rows 3 to 8, not the area's rows 12 to 15.
        assertTrue(open("set:area=A3:A8", "set:isrecount=true", "set:initvalue=1", "click:btn_confirm")
                .endsWith("showTipNotification: 行次范围必须与所选数据区域的行范围一致。\n"));
        // C12:C15 has the right rows, but column C lies inside B12:D15.
        assertTrue(open("set:area=C12:C15", "set:isrecount=true", "set:initvalue=1", "click:btn_confirm")
                .endsWith("showTipNotification: 行次范围与数据区域重合。\n"));
    }

    /* J8: the row-sequence dialog closed with an unsaved sequence. */
    /**
     * btn_cancel with a new sequence of the lower area (A12:A15, recounted from 5) asks whether to save it: No closes and keeps the
     * sheet as it was; Yes saves the sequence into the sheet.
     */
    @Test
    void cancellingWithAnUnsavedSequenceAsksToSaveIt() {
        // The answer to the save prompt sits at index 6, so the same steps can be run again below
        // with Yes.
        String[] steps = {"events:close", "item:bar-add", "set:area=A12:A15", "set:isrecount=true", "set:initvalue=5", "click:btn_cancel", "confirm:close_save_comfirm=No"};
        String out = J08TemplateSeqSettingNumberedAreaTest.open("B12:D15", steps);
        // On No the sheet is not put back into the page cache; isFromSave is only set and then
        // removed.
        assertTrue(out.endsWith("showConfirm: 界面数据发生了变化，是否进行保存？ [close_save_comfirm]\npageCache.put: isFromSave = true\npageCache.remove: isFromSave\n"), out);
        steps[6] = "confirm:close_save_comfirm=Yes";
        out = J08TemplateSeqSettingNumberedAreaTest.open("B12:D15", steps);
        // On Yes the sheet is written to the page cache right after the prompt. The three values
        // are compared as one string so that a failure shows all of them.
        Matcher m = Pattern.compile("\\[close_save_comfirm\\]\npageCache.put: KEY_SPREAD_MODEL = (\\S+)\n").matcher(out);
        assertTrue(m.find(), out);
        SequenceInfo lower = JsonSerializerUtil.toSpreadManager(m.group(1)).getAreaManager().searchStorePositionInfo("B12:D15").getSequenceInfo();
        assertEquals("A12:A15 true 5", lower.getSeqArea() + " " + lower.isRecount() + " " + lower.getInitvalue());
    }
}
