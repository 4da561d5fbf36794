/*
 * Checks the row-sequence dialog's confirm validation. Each run builds a SpreadManager with two
 * data areas, the edited one first. It passes that area serialized as the dialog's "ps" parameter
 * and the whole sheet as JSON under page cache KEY_SPREAD_MODEL, then types the given set: steps
 * and clicks confirm. Refused input is judged by the last tip notification. Accepted input is
 * judged by parsing the sheet the dialog puts back into the page cache and reading the edited
 * area's SequenceInfo.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.TemplateSeqSettingPlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;

/**
 * J8: the row-sequence dialog's rules on confirm (TemplateSeqSettingPlugin checkSeqInfoValid), on the
 * sheet of J08TemplateSeqSettingTest (areas B3:D8 and B12:D15, the lower one edited).
 */
class J08TemplateSeqSettingRulesTest {

    /**
     * Every rule case edits the lower area B12:D15 unless it calls confirmOn with another range.
     */
    private static String confirm(String... sets) {
        return confirmOn("B12:D15", sets);
    }

    /**
     * The edited range must be "start:end". split(":")[0] gives the start cell, so "B12:D15"
     * becomes PositionInfo("B12", "B12:D15").
     */
    private static String confirmOn(String edited, String... sets) {
        SpreadManager sheet = new SpreadManager("T01", null);
        PositionInfo lower = new PositionInfo(edited.split(":")[0], edited);
        // The edited area is added before the fixed upper area B3:D8, and both are passed as the
        // same PositionInfo to the cache and to ps.
        sheet.getAreaManager().addArea(lower, null, null);
        sheet.getAreaManager().addArea(new PositionInfo("B3", "B3:D8"), null, null);
        // The field steps declare dataarea, isrecount and initvalue with types so that set: steps
        // can write text, boolean and int values. item:bar-add runs before any set: step.
        String[] head = {"form", "bcm_template_seqsetting", TemplateSeqSettingPlugin.class.getName(), "param:ps=" + ObjectSerialUtil.toByteSerialized(lower),
                "cache:KEY_SPREAD_MODEL=" + JsonSerializerUtil.toJson(sheet), "field:dataarea=text", "field:isrecount=boolean", "field:initvalue=int", "item:bar-add"};
        // The array is sized head + sets + 1. With the 10 head entries and 3 sets that is 14, and
        // the final slot is filled with the confirm click.
        String[] args = Arrays.copyOf(head, head.length + sets.length + 1);
        System.arraycopy(sets, 0, args, head.length, sets.length);
        args[args.length - 1] = "click:btn_confirm";
        return Launcher.run(args);
    }

    /** A range above the area must span its columns; a single cell is no range; without recount the source range is asked; the start not negative; no digit in the suffix. */
    @Test
    void invalidSettingsAreRefused() {
        // In each case every element but the last is a step, and the last is the expected tip. The
        // third case leaves isrecount unset, so the source range is required.
        String[][] cases = {{"set:area=B10:C10", "set:isrecount=true", "set:initvalue=1", "行次范围必须与所选数据区域的列范围一致。"},
                {"set:area=A12", "set:isrecount=true", "set:initvalue=1", "请选择有效的行次范围。"},
                {"set:area=A12:A15", "不重新计数时，延续自范围为必填项。"},
                {"set:area=A12:A15", "set:isrecount=true", "set:initvalue=-1", "起始值必须为非负整数。"},
                {"set:area=A12:A15", "set:isrecount=true", "set:initvalue=1", "set:suffix=No1", "自定义前缀和自定义后缀只允许输入字母、下划线、英文加号和减号、英文句号。"}};
        for (String[] c : cases) {
            // copyOf with length - 1 drops the expected message and passes only the steps.
            String out = confirm(Arrays.copyOf(c, c.length - 1));
            assertTrue(out.endsWith("showTipNotification: " + c[c.length - 1] + "\n"), out);
        }
        // a one-column area takes a range of two rows above it only as one row; a one-row area a range of two columns beside it only as one column
        String out = confirmOn("B12:B15", "set:area=B10:B11", "set:isrecount=true", "set:initvalue=1");
        assertTrue(out.endsWith("showTipNotification: 行次范围设置在数据区域上下方时，只能为单行区域。\n"), out);
        // C12:E12 is one row, and A12:B12 is two columns to its left.
        out = confirmOn("C12:E12", "set:area=A12:B12", "set:isrecount=true", "set:initvalue=1");
        assertTrue(out.endsWith("showTipNotification: 行次范围设置在数据区域左右侧时，只能为单列区域。\n"), out);
    }

    /** A one-row range typed with spaces above the area, across its columns, is kept trimmed as an above/below sequence from 0. */
    @Test
    void aRowAboveTheAreaIsKeptTrimmed() {
        // The leading and trailing spaces in the area value check that the stored range is
        // trimmed.
        String out = confirm("set:area= B11:D11 ", "set:isrecount=true", "set:initvalue=0");
        // The group captures the sheet JSON the dialog stored back. \S+ relies on that JSON having
        // no whitespace.
        Matcher m = Pattern.compile("pageCache.put: KEY_SPREAD_MODEL = (\\S+)\n").matcher(out);
        // isFromSave being the last line shows that the save path ran to its end after the model
        // was stored.
        assertTrue(m.find() && out.endsWith("pageCache.put: isFromSave = true\n"), out);
        // The area is looked up by its range in the returned model, so the stored sequence must
        // hang on B12:D15 itself.
        SequenceInfo seq = JsonSerializerUtil.toSpreadManager(m.group(1)).getAreaManager().searchStorePositionInfo("B12:D15").getSequenceInfo();
        assertEquals("B11:D11", seq.getSeqArea());
        // 1 is the direction value the code gives a range lying above or below the area.
        assertEquals(1, seq.getDirect());
        assertEquals(0, seq.getInitvalue());
    }
}
