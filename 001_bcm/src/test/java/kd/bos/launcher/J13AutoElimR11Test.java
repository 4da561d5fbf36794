package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * J13: the auto-elimination dialog's answer on the list of J13RptAdjustListR10Test, with common entry template AT51 (process RAdj, balanced)
 * distributed to E01 for scenario FY (j13r11/autoelim.json): its sheet a debit row on receivables 1122 and a credit row on payables 2202.
 */
class J13AutoElimR11Test {

    /** The template's sheet: header Account / debit / credit, then one row per account with its amount on its side. */
    private static String sheet() {
        SpreadManager sm = new SpreadManager("AT51", null);
        Sheet sheet = sm.getBook().getSheet(0);
        Dimension account = new Dimension("Account", "Account", null);
        Cell head = sheet.getCell(0, 0);
        head.setValue("Account");
        head.setUserObject("entitysign", "bcm_accountmembertree");
        head.addDimension(account);
        sheet.getCell(0, 1).setUserObject("entitysign", "debit");
        sheet.getCell(0, 2).setUserObject("entitysign", "credit");
        Object[][] rows = {{1701L, "1122", 100, null}, {1702L, "2202", null, 100}};
        for (int r = 0; r < rows.length; r++) {
            Cell member = sheet.getCell(r + 1, 0);
            member.setValue(rows[r][1]);
            member.setUserObject("entitysign", "bcm_accountmembertree");
            member.setUserObject("membid", rows[r][0]);
            member.addDim2UserObject(new DimMember((String) rows[r][1], (String) rows[r][1], null, account));
            sheet.getCell(r + 1, 1).setValue(rows[r][2]);
            sheet.getCell(r + 1, 2).setValue(rows[r][3]);
        }
        return ObjectSerialUtil.toByteSerialized(sm);
    }

    /**
     * E01 alone, adjustments from common entry templates: AT51's two rows become entry "Receivables reclass_FY2026" of E01 (source: common
     * entry template, group G1, the template's process, currency and change type), balanced, so audited; the progress record counts it.
     */
    @Test
    void autoEliminationMakesTheDistributedTemplatesEntryOnTheOrganisation() throws Exception {
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        RecordingView view = J13RptAdjustListR10Test.open(plugin, "linkage.json", "linkcreate.json", "orgcurrency.json", "../j13r11/autoelim.json");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(8951L, "bcm_papertemplate");
        template.set("data", sheet());
        SaveServiceHelper.save(new DynamicObject[] {template});
        AdjustBatchCreateParam param = new AdjustBatchCreateParam();
        param.setScope(1);
        param.setCreateAdjust(true);
        param.setCommonPaperSelected(true);
        ThreadCache.clear();
        plugin.closedCallBack(new ClosedCallBackEvent(view, "bcm_createautoelim", param));
        QFilter ended = new QFilter("operationtype", "=", 14).and(new QFilter("endtime", "is not null", null));
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("bcm_adjustprogressentity", ended.toArray()); i++) {
            Thread.sleep(50);
        }
        assertEquals("E01|Head office组织执行情况如下：共生成1条来源于普通分录底稿的调整类分录,",
                QueryServiceHelper.queryOne("bcm_adjustprogressentity", "failedlog", ended.toArray()).getString("failedlog"));
        DynamicObject made = QueryServiceHelper.queryOne("bcm_rptadjust", "id,name,status,sourcetype,entity.number", new QFilter("extendfrom", "=", "AT51").toArray());
        assertEquals("Receivables reclass_FY2026 3 9 E01", made.getString("name") + " " + made.getString("status") + " " + made.getString("sourcetype") + " "
                + made.getString("entity.number"));
        StringBuilder lines = new StringBuilder();
        for (DynamicObject line : QueryServiceHelper.query("bcm_rptadjustdata", "account.number,debit,credit,groupnum,process.number,changetype.number",
                new QFilter("adjust", "=", made.getLong("id")).toArray(), "account.number")) {
            lines.append(line.getString("groupnum")).append(' ').append(line.getString("account.number")).append(' ').append(line.getBigDecimal("debit")).append('/')
                    .append(line.getBigDecimal("credit")).append(' ').append(line.getString("process.number")).append(' ').append(line.getString("changetype.number")).append(';');
        }
        assertEquals("G1 1122 100.00/0 RAdj CT01;G1 2202 0/100.00 RAdj CT01;", lines.toString());
    }
}
