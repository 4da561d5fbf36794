package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J13: the offset draft's sort and save-as-template, the adjustment template's basic information (round 8). */
class J13AdjustmentsR8Test {

    private static final String CREDIT_ROW = "spread:UPDATE_MULVALUE={\"values\":[{\"r\":1,\"c\":3,\"v\":\"E02\"},{\"r\":1,\"c\":4,\"v\":\"1001\"},{\"r\":1,\"c\":10,\"v\":100}]}";

    private static final String DEBIT_ROW = "spread:UPDATE_MULVALUE={\"values\":[{\"r\":2,\"c\":3,\"v\":\"E02\"},{\"r\":2,\"c\":4,\"v\":\"1001\"},{\"r\":2,\"c\":9,\"v\":100}]}";

    /** dcsort (debit first): a credit row typed above a debit row is written back below it; the rows already in order are left with a note. */
    @Test
    void debitFirstSortMovesTheDebitRowAboveTheCreditRow() throws Exception {
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), CREDIT_ROW, DEBIT_ROW, "item:dcsort", "item:dcsort");
        String sorted = out.substring(out.lastIndexOf("adjustreport.updataValue[[{r=1, c=0"));
        assertTrue(sorted.contains("{r=1, c=9, v=100}, {r=1, c=10, v=null}, {r=1, c=11, v=-100.00}"), sorted);
        assertTrue(sorted.contains("{r=2, c=9, v=null}, {r=2, c=10, v=100}, {r=2, c=11, v=100.00}"), sorted);
        assertTrue(out.endsWith("showSuccessNotification: 分录数据已经按照先借后贷排序了，不需要再排序。\n"), out);
    }

    /** btn_saveastmp opens the adjustment template dialog with the draft's types; the template picked there opens the common entry page with it and the draft's sheet. */
    @Test
    void savedAsTemplateTheDraftOpensTheCommonEntryPageWithThePickedTemplate() throws Exception {
        Path data = J08Data.join("../stubsr4/adjust.json", "offset.json", "adjtmpl.json");
        String out = J13OffsetSheetsTest.offsetDraft(data, CREDIT_ROW, "item:btn_saveastmp", "closed:saveAsTmp=record:bcm_adjusttemplate:8821");
        assertTrue(out.contains("showForm: bcm_adjusttemplate {cslscheme=1101, balancetype=1, journaltype=1, bussnesstype=ERAdj, KEY_MODEL_ID=1001}\n"), out);
        Matcher common = Pattern.compile("showForm: bcm_adjustoffset_common \\{.*adjusttmp_model=(\\S+), .*KEY_MODEL_ID=1001.*}\n").matcher(out);
        assertTrue(common.find(), out);
        assertTrue(out.substring(common.start()).contains("maxgroup=0"), out);
        assertEquals("AT02", ObjectSerialUtil.deSerializedToDynaObj("bcm_adjusttemplate", common.group(1)).getString("number"));
    }

    private static String[] adjustTemplate(Path data, String number) {
        return new String[] {"form", "bcm_adjusttemplate", "kd.fi.bcm.formplugin.adjust.template.AdjustPaperTemplatePlugin", "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:KEY_SCENARIO_ID=221", "param:templatecatalog=8801", "set:number=" + number, "set:name=Elimination", "click:btn_ok"};
    }

    /** The adjustment template's basic information: a number the model's adjustment templates hold is refused; a new one is handed back with its catalog and the last execution order. */
    @SuppressWarnings("unchecked")
    @Test
    void adjustmentTemplateBasicInfoHandedBackUnlessItsNumberIsTaken() throws Exception {
        Path data = J08Data.model("adjtmpl.json");
        String out = Launcher.run(adjustTemplate(data, "AT01"));
        assertTrue(out.endsWith("showTipNotification: 编码“AT01”已存在。\n"), out);
        out = Launcher.run(adjustTemplate(data, "AT09"));
        Matcher back = Pattern.compile("returnDataToParent: (\\S+)\n").matcher(out);
        assertTrue(back.find(), out);
        Map<String, Object> info = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(back.group(1));
        assertEquals("AT09/Elimination/8801/1/221/ERAdj/99999", info.get("number") + "/" + info.get("name") + "/" + info.get("templatecatalog") + "/"
                + info.get("KEY_MODEL_ID") + "/" + info.get("scenario") + "/" + info.get("bussnesstype") + "/" + info.get("executeorder"));
    }

    private static String basicInfo(String... steps) throws Exception {
        String[] args = {"form", "bcm_adjust_basicinfo", "kd.fi.bcm.formplugin.adjust.report.RptAdjustBasicInfoPlugin", "data:" + J08Data.model("cslscheme.json", "adjcatalog.json"),
                "param:model=1", "param:cslscheme=3", "param:journaltype=\"1\"", "param:isOrgTreeType=false", "param:selectedNodeIsLeaf=false", "param:scenario=221",
                "param:year=231", "param:period=241", "parentform:bcm_rptadjust", "field:templatecatalog=bcm_templatecatalog", "field:foreigncurrency=bcm_currencymembertree"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** The new adjustment's catalog list offers the model's entry catalogs the user may see; its foreign currencies only the model's concrete leaf currencies. */
    @Test
    void catalogAndForeignCurrencyListsAreNarrowedToTheModel() throws Exception {
        String out = basicInfo("f7:templatecatalog", "f7:foreigncurrency");
        assertTrue(out.contains("f7: templatecatalog bcm_templatecatalog {} [] [model in 1 and (catalogtype = 3 or (parent.id = 0)) and (id in [72, 70, 71])]\n"), out);
        assertTrue(out.contains("f7: foreigncurrency bcm_currencymembertree {} [] [model = 1 and (isleaf = true) and (number <> EC) and (number <> DC) and (number <> PC)"
                + " and (number <> OC) and (number <> CNone)]\n"), out);
    }

    /** btn_ok: a number holding a space is refused with the number rule's tip and nothing is handed back. */
    @Test
    void numberWithASpaceIsRefused() throws Exception {
        String out = basicInfo("set:number=AD J", "set:name=Elimination", "set:updatecycle=1", "click:btn_ok");
        assertTrue(out.endsWith("showTipNotification: 模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，"
                + "小数点之间必须有其他字符，请修改后重试。\n"), out);
    }

    /** btn_layout opens the page layout dialog with the draft's model, year, period, business type and merge node; btn_sharesetting refuses an unaudited draft. */
    @Test
    void layoutDialogOpensOnTheDraftAndSharingWantsAnAuditedOne() throws Exception {
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), "item:btn_layout", "item:btn_sharesetting");
        String shown = out.substring(out.indexOf("showForm: bcm_adjust_layout {"));
        assertTrue(shown.contains("periodId=1401") && shown.contains("bussinessType=ERAdj") && shown.contains("yearNum=FY2026") && shown.contains("merge=1501")
                && shown.contains("adjust_model="), shown);
        assertTrue(out.endsWith("showTipNotification: 单据未审核不允许进行共享操作。\n"), out);
    }

    /** btn_autogroup: a credit and a debit row of 100 that balance are put in one group (G1) and numbered 01, 02; btn_cleargroup takes the selected row out of it. */
    @Test
    void balancingRowsAreGroupedTogether() throws Exception {
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), CREDIT_ROW, DEBIT_ROW, "item:btn_autogroup",
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[3]}", "item:btn_cleargroup");
        String grouped = out.substring(out.indexOf("client.invokeControlMethod: adjustreport.updataValue[[{r=1, c=0, v=G1}, {r=2, c=0, v=G1}, {r=1, c=1, v=01}, {r=2, c=1, v=02}]]\n"));
        assertTrue(grouped.contains("showSuccessNotification: 分组完成。\n"), out);
        String cleared = grouped.substring(grouped.indexOf("client.invokeControlMethod: adjustreport.updataValue[[{r=2, c=0, v=null}]]\n"));
        assertTrue(cleared.contains("showSuccessNotification: 清除分组完成。\n"), out);
    }

    /** btn_normal_to_period: an entry never saved can't be turned into a periodic one. */
    @Test
    void unsavedEntryIsNotTurnedPeriodic() throws Exception {
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), CREDIT_ROW, "item:btn_normal_to_period");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 编码为ADJ01的分录已不存在或者未保存，请先进行保存操作。\n"), out);
    }

    /** btn_viewcheckrecord: a draft no check record was eliminated into has no check report to show. */
    @Test
    void draftWithoutACheckRecordHasNoReportToView() throws Exception {
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), "item:btn_viewcheckrecord");
        assertTrue(out.endsWith("showTipNotification: 当前分录不存在对账报告。\n"), out);
    }

    /**
     * scenarioset: the scenario-set dialog opens on the model; the set it hands back is named on the page and handed back with the
     * template's basic information.
     */
    @SuppressWarnings("unchecked")
    @Test
    void scenarioSetFromItsDialogIsHandedBackWithTheBasicInfo() throws Exception {
        Map<String, Object> scene = new java.util.HashMap<>();
        scene.put("name", "Actual only");
        scene.put("items", new java.util.ArrayList<>(java.util.Collections.singletonList(java.util.Collections.singletonMap("id", 221L))));
        String serial = ObjectSerialUtil.toByteSerialized(scene);
        String[] base = adjustTemplate(J08Data.model("adjtmpl.json"), "AT09");
        String[] args = java.util.Arrays.copyOf(base, base.length + 2);
        args[base.length - 1] = "click:scenarioset";
        args[base.length] = "closed:scenarioset=\"" + serial + "\"";
        args[base.length + 1] = "click:btn_ok";
        String out = Launcher.run(args);
        assertTrue(out.contains("showForm: bcm_templatemutiscenceset {model=1, selecteditems=null}\nsetValue: scenarioset = Actual only\n"), out);
        Matcher back = Pattern.compile("returnDataToParent: (\\S+)\n").matcher(out);
        assertTrue(back.find(), out);
        assertEquals(serial, ((Map<String, Object>) ObjectSerialUtil.deSerializedBytes(back.group(1))).get("tmpl_scene_cache"));
    }
}
