package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J17..J21 actions past round 7, on the existing records and j19r8/ additions: the my-report list's columns on a budget (EB) model
 * (j19r7/epm.json), and the refusals of wrong entries: a model still holding a template (model23-template.json), a data set's save, a
 * submitted report's delete, a template with a generated report (report-generated.json), a data set on a budget model, a name rule
 * the template lacks (template-norule.json), a multi-value formula with full-width parentheses.
 */
class J19ActionsR8Test {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void myReportListOnABudgetModelAddsDataTypeEntityBudgetPeriodAndVersionColumns() throws Exception {
        String data = "data:" + J08Data.join("../j17r3/model100.json", "../j19r7/epm.json");
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model",
                "param:model=24", "columns@billlistap:name,attachmentflag,param");
        assertTrue(out.endsWith("columns: [name, attachmentflag, datatype.name 数据类型, epmentity.name 组织, budgetperiod.name 预算期间, "
                + "version.name 版本, param (hidden)]\n"), out);
    }

    @Test
    void aDisabledModelThatStillHoldsATemplateIsNotDeleted() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17r3/model100.json", "../j19r8/model23-template.json");
        String out = Launcher.run("form", "fidm_modellist", PKG + "model.DiscModelListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=22",
                "select:billlistap=fidm_model:23", "item:btn_delete", "confirm:btn_delete=Yes");
        assertTrue(out.endsWith("showConfirm: 确认是否删除 [btn_delete]\nshowTipNotification: 该体系下存在模板，不可删除。\n"), out);
        assertTrue(J08Data.read(file).getJSONArray("fidm_model").size() == 2, J08Data.read(file).toJSONString());
    }

    @Test
    void dataSetSaveRefusesAMissingExpressionAMeasureOtherThanMoneyANegativeTopAndATakenNumber() throws Exception {
        String[][] cases = {{"1", "set:name=Revenue", "“维度组合”不能为空。"}, {"1", "set:singlevalue=AMT", "“度量值”必须是FMONEY。"},
            {"2", "set:top=-1", "“前几数据”必须是正整数。"}, {"1", "set:number=DS1", "编码 DS1 已存在。"}};
        for (String[] c : cases) {
            String out = J17Data.run(new String[] {"form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", J19Data.copy(), "app:fidm",
                "field:datasrcid=long", "param:dmmodelid=\"100\"", "param:type=\"" + c[0] + "\"", "set:number=DS2", "set:name=Revenue", "set:datasrctype=1",
                "set:datasrcid=100"}, c[1].startsWith("set:name") ? new String[] {"click:btn_ok"} : new String[] {"set:expression=E.E01", c[1], "click:btn_ok"});
            assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: " + c[2] + "\n"), out);
        }
    }

    @Test
    void aSubmittedReportIsNotDeletedFromMyReports() throws Exception {
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J17Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=22", "select:billlistap=fidm_report:33", "item:btn_submit", "closed:updateReportStatuscallBackId_A={}",
                "select:billlistap=fidm_report:33", "item:delete");
        assertTrue(out.endsWith("showTipNotification: 只能删除状态为未提交的报告。\n") && !out.contains("是否删除?"), out);
    }

    @Test
    void aTemplateAReportWasGeneratedFromIsNotDeleted() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19r8/report-generated.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "nodeclick:templatecatalog=62", "select:billlistap=fidm_template:11", "item:bar_delete");
        assertTrue(out.endsWith("showTipNotification: 该模板已经生成过报告，请先删除报告再进行删除。\n"), out);
    }

    @Test
    void dataSetListOfABudgetModelCreatesNoDataSet() throws Exception {
        String data = "data:" + J08Data.join("../j17r3/model100.json", "../j19r7/epm.json");
        String out = Launcher.run("form", "fidm_datasetlist", PKG + "dataconfig.DatasetListPlugin", data, "app:fidm", "param:dmmodelid=24",
                "nodeclick:treeview_group=3", "item:btn_new");
        assertTrue(out.endsWith("showTipNotification: 预算体系暂不支持创建数据集。\n") && !out.contains("showForm"), out);
    }

    @Test
    void reportNamedByARuleTheTemplateLacksIsNotGenerated() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19r8/template-norule.json");
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", data, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:reportname=x", "set:isedit=false", "set:usenamerule=true",
                "click:btn_generate");
        assertTrue(out.endsWith("showTipNotification: 请在报告模板编辑中定义名称规则。\n"), out);
        assertTrue(J08Data.read(java.nio.file.Paths.get(data.substring(5))).getJSONArray("fidm_report").size() == 1, J19Data.stored(data));
    }

    @Test
    void multiValueFormulaWithFullWidthParenthesesIsRefused() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", J19Data.copy(), "app:fidm",
                "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:number=MV1", "set:name=Totals", "set:entryentity.formulanumber[0]=F1",
                "set:entryentity.formulaname[0]=Sum", "set:entryentity.formulatype[0]=2", "set:entryentity.formulatext[0]=（1+1）", "click:btn_ok");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 计算公式中包含中文括号,请修改后保存。\n"), out);
    }
}
