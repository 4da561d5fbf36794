package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperTemplatePlugin;

/** J12: the working-paper designer (round 7). */
class J12WorkingPapersR7Test {

    /** Closing the designer after a change asks to save; Yes runs the save (which wants the layout first), and as the save was refused the next close asks again. */
    @Test
    void closingAChangedPaperAsksToSaveAndYesSaves() throws Exception {
        String out = Launcher.run("form", "bcm_wptemplate", WorkPaperTemplatePlugin.class.getName(), "data:" + J08Data.model(), "app:bcm",
                "param:KEY_MODEL_ID=1", "param:template_model=" + ObjectSerialUtil.toByteSerialized(J12WorkingPapersTest.template("WP01", "Paper")),
                "spread:UPDATE_MULVALUE={\"values\":[{\"r\":0,\"c\":0,\"v\":\"Title\"}]}", "close", "confirm:save_comfirm=Yes", "close");
        String asked = out.substring(out.indexOf("showConfirm: 模板发生了变化，是否进行保存？ [save_comfirm]\n"));
        assertTrue(asked.startsWith("showConfirm: 模板发生了变化，是否进行保存？ [save_comfirm]\npageCache.put: close_window = true\n")
                && asked.endsWith("showTipNotification: 请先进行页面布局。\nshowConfirm: 模板发生了变化，是否进行保存？ [save_comfirm]\n"), out);
    }

    /**
     * The layout dialog's answer (the template with its area B3:C4 laid out by the children of the Account root, and the dialog's sheet
     * with the paper's column list) is drawn on the sheet: the column header over B2, the Account members down column A as row members.
     */
    @Test
    void layoutAnswerLaysTheRowDimensionsMembersOutUnderTheColumnHeaders() throws Exception {
        String out = designer("Account");
        assertTrue(out.contains("template_spread.updataValue[[{r=1, c=1, v=Amount}]]\nsetValue: showtype = btn_numname\n"
                + "client.invokeControlMethod: template_spread.updataValue[[{r=1, v=Account Account, c=0}, {r=2, v=1001 1001, c=0}, {r=3, v=ANone ANone, c=0}]]\n"), out);
        assertTrue(out.contains("template_spread.setFListCell[{selectType=1, cell=[{r=2, c=0}, {r=3, c=0}]}]\n"), out);
    }

    /** The designer of WP01 with its layout answered (area B3:C4, rows the children of the Account root, the paper's column list), then the steps. */
    static String designer(String accountName, String... steps) throws Exception {
        return designerOn(accountName, J08Data.paperSheet(false), steps);
    }

    /** As designer, the layout answered on the given sheet. */
    static String designerOn(String accountName, String sheet, String... steps) throws Exception {
        TemplateModel template = J12WorkingPapersTest.template("WP01", "Paper");
        AreaRangeEntry area = new AreaRangeEntry(template);
        area.setAreaRange("B3:C4");
        area.setStartPosition("B3");
        RowDimensionEntry rows = new RowDimensionEntry(area);
        Dimension account = new Dimension();
        account.setId(32);
        account.setNumber("Account");
        account.setName(accountName);
        account.setMemberEntityNumber("bcm_accountmembertree");
        rows.setDimension(account);
        Member root = new Member();
        root.setId(210);
        root.setDimension(account);
        root.setScope(20);
        rows.getMembers().add(root);
        area.addRowDimEntry(rows);
        template.addAreaRangeEntries(area);
        template.setSpreadJson(ObjectSerialUtil.compress4GZip("{\"sheets\":{\"Paper\":{\"rowCount\":2000,\"columnCount\":52}}}"));
        String[] args = {"form", "bcm_wptemplate", WorkPaperTemplatePlugin.class.getName(), "data:" + J08Data.model(), "app:bcm", "param:KEY_MODEL_ID=1",
                "param:template_model=" + ObjectSerialUtil.toByteSerialized(J12WorkingPapersTest.template("WP01", "Paper")), "field:showtype=text",
                "closed:callBack4DimSetting=\"" + ObjectSerialUtil.toByteSerialized(new Tuple<>(template, sheet, "0")) + "\""};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }
}
