/*
 * Drives the row-sequence dialog on a two-area sheet whose upper area already has a sequence. The
 * first run makes the lower area continue from that sequence, and the second tries to delete the
 * sequence it now references. open builds the sheet, passes the edited area byte-serialized as ps
 * and the whole sheet as JSON in the page cache, then appends the steps. The sheet as saved is
 * read back from the KEY_SPREAD_MODEL line that the dialog writes to the page cache.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** J8: the row-sequence dialog on a sheet whose upper area B3:D8 is numbered in A3:A8 from 1. */
class J08TemplateSeqSettingNumberedAreaTest {

    /**
     * J08TemplateSeqSettingTest calls this too. edited picks the area passed as ps: "B3:D8" gives
     * the upper area, and any other value gives the lower one.
     */
    static String open(String edited, String... steps) {
        SpreadManager sheet = new SpreadManager("T01", null);
        PositionInfo upper = new PositionInfo("B3", "B3:D8");
        upper.setSequenceInfo(new SequenceInfo("B3:D8", "A3:A8", true, 1, null, null, null, 2));
        PositionInfo lower = new PositionInfo("B12", "B12:D15");
        // The lower area is added before the upper one, so any top-down order the dialog shows
        // must come from the areas' positions, not from the order they were added.
        sheet.getAreaManager().addArea(lower, null, null);
        sheet.getAreaManager().addArea(upper, null, null);
        // Eight fixed arguments come before the steps, so two steps give an array of ten.
        String[] args = new String[8 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_template_seqsetting", TemplateSeqSettingPlugin.class.getName(),
                "param:ps=" + ObjectSerialUtil.toByteSerialized("B3:D8".equals(edited) ? upper : lower), "cache:KEY_SPREAD_MODEL=" + JsonSerializerUtil.toJson(sheet),
                "field:dataarea=text", "field:isrecount=boolean", "field:initvalue=int"}, 0, args, 0, 8);
        System.arraycopy(steps, 0, args, 8, steps.length);
        return Launcher.run(args);
    }

    /**
     * fromarea: with recount unticked (its start value cleared), the list of the sheet's sequences opens for the edited area; the range
     * picked there (A3:A8) is kept as the lower area's source, and its numbering continues from the upper one instead of restarting.
     */
    @Test
    void lowerAreaContinuesTheSequencePickedFromTheList() {
        // The steps run in order: a new row, its range, recount off, the sequence list opened,
        // that list closed with A3:A8, then confirm.
        String out = open("B12:D15", "item:bar-add", "set:area=A12:A15", "set:isrecount=false", "click:fromarea", "closed:formArea=\"A3:A8\"", "click:btn_confirm");
        assertTrue(out.contains("showForm: bcm_template_seqarea_list {data="), out);
        assertTrue(out.contains(", dataarea=B12:D15}\nsetValue: fromarea[0] = A3:A8\n"), out);
        Matcher m = Pattern.compile("pageCache.put: KEY_SPREAD_MODEL = (\\S+)\n").matcher(out);
        assertTrue(m.find(), out);
        SequenceInfo lower = JsonSerializerUtil.toSpreadManager(m.group(1)).getAreaManager().searchStorePositionInfo("B12:D15").getSequenceInfo();
        assertFalse(lower.isRecount());
        assertEquals("A3:A8", lower.getFromarea().getSeqArea());
    }

    /** bar-del: the upper area's sequence can't be deleted while the lower area continues from it. */
    @Test
    void sequenceAnotherAreaContinuesFromIsNotDeleted() {
        // Recount is left untouched here. This run only produces a sheet whose lower area
        // references A3:A8.
        String out = open("B12:D15", "item:bar-add", "set:area=A12:A15", "closed:formArea=\"A3:A8\"", "click:btn_confirm");
        Matcher m = Pattern.compile("pageCache.put: KEY_SPREAD_MODEL = (\\S+)\n").matcher(out);
        assertTrue(m.find(), out);
        String sheet = m.group(1);
        // The second run edits the upper area taken from that saved sheet and passes the same
        // sheet as the cache, so the dialog sees the reference from B12:D15.
        out = Launcher.run("form", "bcm_template_seqsetting", TemplateSeqSettingPlugin.class.getName(), "param:ps=" + ObjectSerialUtil.toByteSerialized(
                JsonSerializerUtil.toSpreadManager(sheet).getAreaManager().searchStorePositionInfo("B3:D8")), "cache:KEY_SPREAD_MODEL=" + sheet,
                "field:dataarea=text", "field:isrecount=boolean", "field:initvalue=int", "select:entryentity=0", "item:bar-del");
        assertTrue(out.endsWith("showTipNotification: 该行次范围已被数据区域B12:D15的行次设置引用，无法删除。\n"), out);
    }
}
