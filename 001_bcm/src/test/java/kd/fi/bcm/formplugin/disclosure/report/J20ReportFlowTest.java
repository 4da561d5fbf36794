/*
 * Submits report 33 from the My reports list and checks the flow messages. A second test checks
 * that picking another model reloads the list's dimension columns.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J20: a report is submitted from My reports after the confirmation page, and only an uncommitted report can be. */
class J20ReportFlowTest {
    private static final String LIST = DmMyReportListPlugin.class.getName();

    private static String submit(String data) {
        // The closed step feeds the confirmation page's remark back through the callback id, so
        // the submit finishes within the same run.
        return Launcher.run("form", "fidm_myreport", LIST, data, "app:fidm", "field:model=fidm_model", "param:model=22",
                "select:billlistap=fidm_report:33", "item:btn_submit", "closed:updateReportStatuscallBackId_A={\"remark\":\"ready\"}");
    }

    @Test
    void reportIsSubmittedOnceConfirmed() throws Exception {
        String data = J17Data.copy();
        String out = submit(data);
        assertTrue(out.contains("showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行提交，是否继续？}\n"), out);
        assertTrue(out.contains("showSuccessNotification: 流程操作成功。\n"), out);
        // A second submit on the same data must be refused, because the first one left the report
        // no longer uncommitted.
        String again = submit(data);
        assertTrue(again.contains("showMessage: 报告 Report1 提交失败，提交只能操作未提交状态的报告。\n"), again);
    }

    @Test
    void anotherModelPickedInTheListTakesItsOwnDimensionColumns() throws Exception {
        // The data joins two JSON files so that model 24 exists with its dimensions. The hidden
        // param column must follow the dimension columns that model adds.
        String data = "data:" + kd.fi.bcm.j08.J08Data.join("../j17/model100.json", "../j19/epm.json");
        String out = Launcher.run("form", "fidm_myreport", LIST, data, "app:fidm", "field:model=fidm_model", "param:model=22",
                "set:model=24", "columns@billlistap:name,attachmentflag,param");
        assertTrue(out.contains("pageCache.put: dmmodelid = 24\n") && out.endsWith("columns: [name, attachmentflag, datatype.name 数据类型, "
                + "epmentity.name 组织, budgetperiod.name 预算期间, version.name 版本, param (hidden)]\n"), out);
    }
}
