/*
 * Drives the disclosure form plugins through Launcher.run and checks what they do with wrong
 * entries and with WPS and WebOffice designer events. Each call names a form id, a plugin class, a
 * data source and scripted steps, and returns a text transcript of what the page did. Assertions
 * read that transcript, and where something should be stored or refused they also read the JSON
 * records back from the data file. A refusal or the final save is the last thing a page does, so
 * most checks use endsWith; contains is used where later events follow. The design helper holds
 * the WPS design page setup that three tests share.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J17..J21 actions on the existing records and j19/ additions: the my-report list's columns on a budget (EB) model
 * (j19/epm.json), and the refusals of wrong entries: a model still holding a template (model23-template.json), a data set's save, a
 * submitted report's delete, a template with a generated report (report-generated.json), a data set on a budget model, a name rule the
 * template lacks (template-norule.json), a multi-value formula with full-width parentheses; the WPS design page's events (chapter save, add
 * variable / data set, chapter data set delete (chapter-dataset.json), save as component (module-fields.json)); a multi-value data set's
 * column members, a stored data set edited (dataset-current-model.json), component catalogs moved (module-catalog2.json), a stored multi-value
 * data set edited (multivalue.json), the dimension guide over two dimensions (year-member.json: the year member on the model's Year
 * dimension), the model guide on a budget model, the template list opening the online WPS designer (wps-editing.json: file editing by online
 * WPS), a multi-value data set's preview, a data permission re-imported over its stored record (dataauth.json, dataauth-rows.json), a module
 * renamed in the WebOffice designer's document, the dimension page's organisation view root, a library chapter edited, the WebOffice report
 * editor's data reset (var-module.json: a value module at a bookmark of chapter 501, the template's dimension rows typed), a template preview
 * handed back to the list, a template's name rules shown as text and stored back as codes, a dimension export without an import template,
 * generation refused for a template without chapters (template-nochapter.json) or disabled, the dimension guide's search in the account tree
 * (account.json), the root component catalog's label (root-component.json), the dimension page opened as the host opens it (events:new), a
 * chapter dragged on the design page, a stored multi-value formula row deleted, an EB batch generation over a range (eb-batch.json), a formula row copied, a report editor's chapter
 * lock released on close, the chapter library's group filter and root group label (root-chaptergroup.json), a component catalog
 * saved from the list focused in its tree.
 */
class J19RefusalsAndWpsEventsTest {
    /**
     * Prefix for the plugin class names passed to Launcher.run: each test appends a sub-package
     * and class, such as report.DmMyReportListPlugin, so the trailing dot is needed.
     */
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void myReportListOnABudgetModelAddsDataTypeEntityBudgetPeriodAndVersionColumns() throws Exception {
        // The "data:" prefix marks the joined fixture path as the data source; epm.json adds
        // budget model 24 on top of model100.json's records.
        String data = "data:" + J08Data.join("../j17/model100.json", "../j19/epm.json");
        // The columns step gives the list's starting columns; the budget model's columns must
        // appear between attachmentflag and param.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model",
                "param:model=24", "columns@billlistap:name,attachmentflag,param");
        // The columns line must be the transcript's last line, with param still present but hidden
        // after the added budget columns.
        assertTrue(out.endsWith("columns: [name, attachmentflag, datatype.name 数据类型, epmentity.name 组织, budgetperiod.name 预算期间, "
                + "version.name 版本, param (hidden)]\n"), out);
    }

    @Test
    void aDisabledModelThatStillHoldsATemplateIsNotDeleted() throws Exception {
        // The path is kept, not just the "data:" string, so the model records can be read again
        // after the run.
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/model23-template.json");
        // The delete is confirmed with Yes, so the refusal comes from the check made after
        // confirmation, not from the confirm dialog.
        String out = Launcher.run("form", "fidm_modellist", PKG + "model.DiscModelListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=22",
                "select:billlistap=fidm_model:23", "item:btn_delete", "confirm:btn_delete=Yes");
        assertTrue(out.endsWith("showConfirm: 确认是否删除 [btn_delete]\nshowTipNotification: 该体系下存在模板，不可删除。\n"), out);
        // The fidm_model array still holds its two records, so the confirmed delete removed
        // nothing.
        assertTrue(J08Data.read(file).getJSONArray("fidm_model").size() == 2, J08Data.read(file).toJSONString());
    }

    @Test
    void dataSetSaveRefusesAMissingExpressionAMeasureOtherThanMoneyANegativeTopAndATakenNumber() throws Exception {
        // Each case holds the type param, the one step that makes the entry wrong, and the
        // exception message expected on btn_ok.
        String[][] cases = {{"1", "set:name=Revenue", "“维度组合”不能为空。"}, {"1", "set:singlevalue=AMT", "“度量值”必须是FMONEY。"},
            {"2", "set:top=-1", "“前几数据”必须是正整数。"}, {"1", "set:number=DS1", "编码 DS1 已存在。"}};
        for (String[] c : cases) {
            // For the first case the extra step is the name already set, so only btn_ok is clicked
            // and the expression stays empty, which yields the first message. The other cases fill
            // the expression E.E01 first, so only their own wrong value is left to refuse; DS1
            // replaces the number DS2 set before it.
            String out = J17Data.run(new String[] {"form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", J19Data.copy(), "app:fidm",
                "field:datasrcid=long", "param:dmmodelid=\"100\"", "param:type=\"" + c[0] + "\"", "set:number=DS2", "set:name=Revenue", "set:datasrctype=1",
                "set:datasrcid=100"}, c[1].startsWith("set:name") ? new String[] {"click:btn_ok"} : new String[] {"set:expression=E.E01", c[1], "click:btn_ok"});
            // Save refusals appear as a KDBizException line at the very end of the transcript.
            assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: " + c[2] + "\n"), out);
        }
    }

    @Test
    void aSubmittedReportIsNotDeletedFromMyReports() throws Exception {
        // Report 33 is submitted first, and the status callback is closed with an empty result; it
        // is then selected again before the delete, so the delete sees it as submitted.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J17Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=22", "select:billlistap=fidm_report:33", "item:btn_submit", "closed:updateReportStatuscallBackId_A={}",
                "select:billlistap=fidm_report:33", "item:delete");
        // No delete confirmation may appear, so the status check must come before the user is
        // asked.
        assertTrue(out.endsWith("showTipNotification: 只能删除状态为未提交的报告。\n") && !out.contains("是否删除?"), out);
    }

    @Test
    void aTemplateAReportWasGeneratedFromIsNotDeleted() throws Exception {
        // report-generated.json adds a report made from template 11, which sits in catalog 62, the
        // node clicked before selecting it.
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/report-generated.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "nodeclick:templatecatalog=62", "select:billlistap=fidm_template:11", "item:bar_delete");
        assertTrue(out.endsWith("showTipNotification: 该模板已经生成过报告，请先删除报告再进行删除。\n"), out);
    }

    @Test
    void dataSetListOfABudgetModelCreatesNoDataSet() throws Exception {
        String data = "data:" + J08Data.join("../j17/model100.json", "../j19/epm.json");
        // Model 24 is the budget model from epm.json; the group node is clicked so New has a group
        // to create in.
        String out = Launcher.run("form", "fidm_datasetlist", PKG + "dataconfig.DatasetListPlugin", data, "app:fidm", "param:dmmodelid=24",
                "nodeclick:treeview_group=3", "item:btn_new");
        // No showForm line means the data set editor was never opened.
        assertTrue(out.endsWith("showTipNotification: 预算体系暂不支持创建数据集。\n") && !out.contains("showForm"), out);
    }

    @Test
    void reportNamedByARuleTheTemplateLacksIsNotGenerated() throws Exception {
        // template-norule.json gives template 11 no name rule while usenamerule is switched on
        // below; the typed report name x is not used.
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/template-norule.json");
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", data, "app:fidm", "field:isedit=boolean",
                "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:reportname=x", "set:isedit=false", "set:usenamerule=true",
                "click:btn_generate");
        assertTrue(out.endsWith("showTipNotification: 请在报告模板编辑中定义名称规则。\n"), out);
        // substring(5) strips the five-character "data:" prefix to get the file path back;
        // fidm_report still holds its single record, so nothing was generated.
        assertTrue(J08Data.read(java.nio.file.Paths.get(data.substring(5))).getJSONArray("fidm_report").size() == 1, J19Data.stored(data));
    }

    @Test
    void multiValueFormulaWithFullWidthParenthesesIsRefused() throws Exception {
        // Only row 0's formula text carries the full-width parentheses; every other field is
        // filled so that this is the only reason left to refuse.
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", J19Data.copy(), "app:fidm",
                "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:number=MV1", "set:name=Totals", "set:entryentity.formulanumber[0]=F1",
                "set:entryentity.formulaname[0]=Sum", "set:entryentity.formulatype[0]=2", "set:entryentity.formulatext[0]=（1+1）", "click:btn_ok");
        // The refusal surfaces as a KDBizException on btn_ok, the last line of the transcript.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 计算公式中包含中文括号,请修改后保存。\n"), out);
    }

    /** The WPS design page of template 11 opened on a data file and model (KEY_MODEL_ID, as the template list opens it), then the steps. */
    private static String design(String data, String model, String... steps) {
        // The fixed arguments come first and the caller's steps follow them. The control argument
        // makes customcontrolap a CustomControl so the custom: steps reach it, and the tab
        // argument selects chapter_all. The model id is passed as text so callers can match the
        // model of the data file they use, 100 or 22.
        return J17Data.run(new String[] {"form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", data, "app:fidm",
            "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=" + model}, steps);
    }

    @Test
    void wpsDesignPageSavesTheChapterWithItsItemAtItsBookmarkAndTheWpsServersDocument() throws Exception {
        // Kept as the "data:" string so its file can be read back after the save.
        String data = J19Data.copy();
        // The save payload gives the WPS document id W1, binds bookmark BM1 to item 9001, and
        // describes item 9001 as a table over data set 5001.
        String out = design(data, "100", "custom:customcontrolap=EVENT_SAVE,{\"pageConfig\":{\"docId\":\"W1\"},"
                + "\"bookmarkList\":[{\"itemId\":\"9001\",\"key\":\"BM1\"}],\"itemList\":[{\"id\":9001,\"number\":\"M1\",\"name\":\"Revenue table\","
                + "\"type\":\"table\",\"dataset\":{\"id\":5001}}]}");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // substring(5) drops the "data:" prefix to reach the stored file.
        com.alibaba.fastjson.JSONObject records = J08Data.read(java.nio.file.Paths.get(data.substring(5)));
        com.alibaba.fastjson.JSONObject chapter = records.getJSONArray("fidm_chapter").getJSONObject(0);
        // The chapter's url is built from the document id W1 and the chapter's file Chap1.docx,
        // and the chapter's first entry row keeps the bookmark key BM1.
        assertTrue("/tenant/1/fidm/fidm_reportdesign/W1/attachments/Chap1.docx".equals(chapter.getString("url"))
                && chapter.getJSONArray("entryentity").getJSONObject(0).getString("key").equals("BM1"), chapter.toJSONString());
        com.alibaba.fastjson.JSONObject module = records.getJSONArray("fidm_modulerepository").getJSONObject(0);
        // The item is stored as a repository module under the item's own id 9001, with its data
        // set id and scope "1".
        assertTrue(module.getLongValue("id") == 9001 && "Revenue table".equals(module.getString("name")) && module.getLongValue("datasetid") == 5001
                && "1".equals(module.getString("scope")), module.toJSONString());
    }

    @Test
    void wpsDesignPageOpensTheChaptersVariableAndDataSetEditorsAndDeletesAChapterDataSetOnceConfirmed() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/chapter-dataset.json");
        // The three events run in order: open the variable editor, open the data set type chooser,
        // then delete chapter data set 5002 once its confirmation is answered Yes.
        String out = design("data:" + file, "22", "custom:customcontrolap=EVENT_VAR_ADD,{}", "custom:customcontrolap=EVENT_DS_ADD,{}",
                "custom:customcontrolap=EVENT_DS_DELETE,{\"id\":\"5002\"}", "confirm:callbackid_delDataSet_confirm=Yes");
        // Both editors open for chapter 501 of model 22; the variable editor gets pkId=null, so it
        // opens a new variable, and varscop=2 while the chooser gets scope=2.
        assertTrue(out.contains("showForm: fidm_disc_variable {formId=fidm_disc_variable, DISC_MODEL_ID=22, varscop=2, pkId=null, chapterid=501, dmmodelid=22}\n")
                && out.contains("showForm: fidm_selectaddchaptertype {DISC_MODEL_ID=22, chapterid=501, dmmodelid=22, scope=2}\n"), out);
        // The confirmation names the data set by its number CDS1 and its name, and the success tip
        // must follow it directly.
        assertTrue(out.contains("showConfirm: 您正在删除编码为“CDS1”，名称为“Chapter data”的章节数据集，是否继续？ [callbackid_delDataSet_confirm]\n"
                + "showSuccessNotification: 删除成功。\n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // One record is left in fidm_dataset and one in fidm_dataset_single, so the deleted data
        // set's header and detail rows are both gone.
        assertTrue(records.getJSONArray("fidm_dataset").size() == 1 && records.getJSONArray("fidm_dataset_single").size() == 1, records.toJSONString());
    }

    @Test
    void anItemSavedAsAComponentOnTheDesignPageOpensTheComponentFormThatStoresItInTheRootCatalog() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/module-fields.json");
        String out = design("data:" + file, "22", "custom:customcontrolap=EVENT_MODULE_SAVE,{\"item\":{\"number\":\"CP9\",\"name\":\"Revenue table\","
                + "\"type\":\"table\",\"dataset\":{\"id\":5001}}}");
        // The design page only opens the component form with the item's data; storing it is done
        // by that form in the second run.
        String shown = "showForm: fidm_modulerepository {dmmodelid=22, moduleInfo=";
        assertTrue(out.contains(shown), out);
        // Cuts the moduleInfo value out of the showForm line; this relies on KEY_MODEL_ID=22 being
        // printed right after it.
        String info = out.substring(out.indexOf(shown) + shown.length(), out.indexOf(", KEY_MODEL_ID=22}\n"));
        // The item's number and data set pass through, and the page adds comefrom=1 and scope=1.
        assertTrue(info.contains("number=CP9") && info.contains("datasetid=5001") && info.contains("comefrom=1") && info.contains("scope=1"), info);
        // Reruns the component form on the same file, given the moduleInfo as the design page
        // builds it, and saves it.
        String saved = Launcher.run("form", "fidm_modulerepository", PKG + "module.ModuleRepositityPlugin", "data:" + file, "app:fidm", "param:dmmodelid=22",
                "param:moduleInfo={\"number\":\"CP9\",\"name\":\"Revenue table\",\"type\":\"table\",\"template\":0,\"scope\":\"1\",\"status\":\"1\","
                + "\"applytype\":\"1\",\"comefrom\":\"1\",\"model\":22,\"properties\":\"{}\",\"datasetid\":5001}", "op:save");
        // The form sets catalog 81 itself, since moduleInfo names no catalog, before the save
        // operation runs.
        assertTrue(saved.contains("setValue: catalog = 81\n") && saved.contains("operation: save fidm_modulerepository "), saved);
        // Index 2: the new component follows the two modules already in module-fields.json.
        com.alibaba.fastjson.JSONObject module = J08Data.read(file).getJSONArray("fidm_modulerepository").getJSONObject(2);
        assertTrue("CP9".equals(module.getString("number")) && module.getJSONObject("catalog").getLongValue("id") == 81 && module.getLongValue("datasetid") == 5001,
                module.toJSONString());
    }

    @Test
    void multiValueDataSetTakesItsColumnMembersFromThePickerOfItsColumnDimension() throws Exception {
        String data = J19Data.copy();
        // The first memberselect click comes before a column dimension is chosen, so only a tip is
        // shown; after dimnum=Entity the click opens the member picker, whose close returns member
        // E01.
        String out = J17Data.run(new String[] {"form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", data, "app:fidm", "field:datasrcid=long",
            "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:number=DS7", "set:name=Cols", "set:datasrctype=1", "set:datasrcid=100", "set:expression=E.E01"},
            "click:memberselect", "set:dimnum=Entity", "click:memberselect",
            "closed:select_member_close=coll:[{\"id\":3000000002001,\"name\":\"North\",\"number\":\"E01\"}]", "click:btn_ok");
        // The picker is opened for the entity member tree of model 100 with no member preselected.
        assertTrue(out.contains("showTipNotification: 请先选择列维字段。\n") && out.contains("showForm: bcm_multiplememberf7b_per {dimensionIden=bcm_entitymembertree, "
                + "SELECTED_MEMBER_NUMBER=null, IS_VISIBLE_RANGE=true, KEY_MODEL_ID=100, dimension=1, IS_VISIBLE_CUSTOM_PROPERTY=true}\n"), out);
        // The picked members are kept in memnum as a JSON array of numbers, here ["E01"].
        assertTrue(out.contains("setValue: memnum = [\"E01\"]\n") && out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // The stored record carries dimnum and the array text, with its quotes escaped inside the
        // JSON string.
        assertTrue(J19Data.stored(data).contains("\"dimnum\":\"Entity\",\"membernum\":\"[\\\"E01\\\"]\""), J19Data.stored(data));
    }

    @Test
    void aStoredDataSetOpensForEditWithItsValuesAndSavesTheChangeInPlace() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/dataset-current-model.json");
        // status:EDIT with dataset_id 5001 opens the stored data set; show:datasrcid prints the
        // source field's value so the check can see it is kept.
        String out = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", "data:" + file, "app:fidm",
                "field:datasrcid=long", "status:EDIT", "param:dataset_id=\"5001\"", "param:dmmodelid=\"100\"", "param:type=\"1\"", "show:datasrcid",
                "set:name=Revenue2", "set:expression=E.E02", "click:btn_ok");
        // the source id is offered again from the current model's combo and kept; number locked, the change saved on the same records
        assertTrue(out.contains("setValue: number = DS1\n") && out.contains("setEnable: [number] = false\n") && out.contains("show: datasrcid = 100\n")
                && out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // fidm_dataset still has one record, now named Revenue2, and its single-value detail holds
        // the new expression, so the save updated rather than added.
        assertTrue(records.getJSONArray("fidm_dataset").size() == 1 && "Revenue2".equals(records.getJSONArray("fidm_dataset").getJSONObject(0).getString("name"))
                && "E.E02".equals(records.getJSONArray("fidm_dataset_single").getJSONObject(0).getString("expression")), records.toJSONString());
    }

    @Test
    void aComponentCatalogMovesAboveItsSiblingAndNoHigher() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/module-catalog2.json");
        // Catalog 83 is moved up twice: the first click puts it above its sibling, the second
        // finds it already first under its parent.
        String out = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", "data:" + file, "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", "nodeclick:catalog=83", "click:btn_up", "click:btn_up");
        // The rebuilt tree data lists 83 (MC2) under parent 81 ahead of MC1, and the second move
        // ends in the refusal tip.
        assertTrue(out.contains("\"id\":\"81\",\"parentid\":\"0\"},{\"number\":\"MC2\",\"name\":\"Texts\",\"id\":\"83\",\"parentid\":\"81\"},{\"number\":\"MC1\"")
                && out.endsWith("showTipNotification: 该组件分类已是当前父节点的最顶层，不能上移。\n"), out);
        // Builds "id=sequence " pairs in stored order to check the sequences after the move.
        StringBuilder seq = new StringBuilder();
        J08Data.read(file).getJSONArray("fidm_modulecatalog").forEach(c -> seq.append(((com.alibaba.fastjson.JSONObject) c).getString("id")).append('=')
                .append(((com.alibaba.fastjson.JSONObject) c).getString("sequence")).append(' '));
        // 83 now has sequence 1 and its sibling 82 has sequence 2; root 81 keeps 1.
        assertTrue("81=1 82=2 83=1 ".equals(seq.toString()), seq.toString());
    }

    @Test
    void aStoredMultiValueDataSetUpdatesItsFormulaRowsAndAddsANewOneOnSave() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // Row 0 is renamed, and row 2, past the two stored rows, is filled as a new formula F3.
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", "data:" + file, "app:fidm", "status:EDIT",
                "param:dataset_id=\"5003\"", "param:dmmodelid=\"100\"", "param:type=\"3\"", "set:entryentity.formulaname[0]=Sum2",
                "set:entryentity.formulanumber[2]=F3", "set:entryentity.formulaname[2]=Third", "set:entryentity.formulatype[2]=2",
                "set:entryentity.formulatext[2]=3+3", "click:btn_ok");
        // saved, the form reloads the rows, the new one with its stored id
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n") && out.contains("setValue: entryid[2] = "), out);
        // Builds "number=name " pairs from the stored formula rows in order.
        StringBuilder rows = new StringBuilder();
        J08Data.read(file).getJSONArray("fidm_dataset_multivalue").forEach(r -> rows.append(((com.alibaba.fastjson.JSONObject) r).getString("number")).append('=')
                .append(((com.alibaba.fastjson.JSONObject) r).getString("name")).append(' '));
        // F1 carries its new name, F2 is unchanged, and F3 is appended, so stored rows are updated
        // in place and the new one added.
        assertTrue("F1=Sum2 F2=Twice F3=Third ".equals(rows.toString()), rows.toString());
    }

    @Test
    void dimensionGuideKeepsEachDimensionsMembersAcrossItsTreeAndJoinsThemInOneExpression() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/year-member.json");
        // All members are added once with year node 3000000001002 and once with the entity node
        // 3000000001001; each dimension's picks are kept when the tree switches.
        String out = Launcher.run("form", "fidm_dataset_dim_guide", PKG + "dataconfig.DataSetDimGuidePlugin", data, "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "click:addallb", "nodeclick:treeviewap=3000000001002", "click:addallb", "nodeclick:treeviewap=3000000001001",
                "show:entryentity", "click:btnok");
        // The entity rows are the dimension itself and member E01, both under short number E, with
        // an empty range.
        assertTrue(out.contains("show: entryentity = [{dimshortnumber=E, number=Entity, name=Entity, range=, rangename=仅自己}, {dimshortnumber=E, number=E01,"), out);
        // Dimensions are joined by commas: FY.FY2026 for the year, and E.{Entity;E01}, where one
        // dimension's members are joined by semicolons inside braces.
        assertTrue(out.endsWith("returnDataToParent: FY.FY2026,E.{Entity;E01}\n"), out);
    }

    @Test
    void modelGuideCreatesADisclosureModelOnABudgetModelOnceOnly() throws Exception {
        // The "data:" string from J17Data.copy is used both as the data source and, through
        // substring(5), as the file path.
        String data = J17Data.copy("/j17/model100.json");
        // The guide starts on its second tab with the model source "1"; existmodel=2 and the
        // selection pick budget model 201 from the epm_model list.
        String[] guide = {"form", "fidm_modelguide", PKG + "model.DiscModelGuide", data, "app:fidm", "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2",
            "tab:guidecontent=tabpageap1", "init:modelfrom=\"1\"", "set:existmodel=2", "select:billlistap2=epm_model:201"};
        // the budget model list is the one shown; Next creates the disclosure model on it, with the user as its administrator
        assertTrue(J17Data.run(guide, "click:btnnext").endsWith("setVisible: [flexpanelap22] = false\nsetVisible: [flexpanelap3] = true\n"));
        // Read straight after Next, before the second run.
        com.alibaba.fastjson.JSONObject records = J08Data.read(java.nio.file.Paths.get(data.substring(5)));
        // Index 2: the new disclosure model follows the two already in model100.json.
        com.alibaba.fastjson.JSONObject model = records.getJSONArray("fidm_model").getJSONObject(2);
        // The disclosure model takes the budget model's id 201 with modeltype "2", and a model
        // permission row names it.
        assertTrue(model.getLongValue("id") == 201 && "2".equals(model.getString("modeltype")) && "epm_model".equals(model.getString("modelsourcetype"))
                && records.getJSONArray("bcm_modelperm").toJSONString().contains("\"fidmmodel\":201"), records.toJSONString());
        // The same steps on the same file must now fail, since model 201 already has a disclosure
        // model.
        String again = J17Data.run(guide, "click:btnnext");
        assertTrue(again.endsWith("exception: kd.bos.exception.KDBizException: 您选择的体系已经存在分析体系，同一个体系只能关联生成一个分析体系。\n"), again);
    }

    @Test
    void templateNumberOpensTheOnlineWpsDesignerOnceItsConnectionIsSet() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json", "../j19/wps-editing.json");
        // Clicking template 11's number in the list opens its designer; the steps are kept so the
        // same run can be repeated after the setting changes.
        String[] open = {"form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=22",
            "init:treecheckbox=false", "nodeclick:templatecatalog=62", "hyperlink:billlistap=number,fidm_template:11"};
        // The designer is opened on the parent page with the template's number, file name and
        // model.
        assertTrue(Launcher.run(open).endsWith("parent.showForm: fidm_wpsdesign {number=T1, fileName=Tmpl1, appId=fidm, templateID=11, catalogPerm=false, "
                + "KEY_MODEL_ID=22}\n"));
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // Blanks the configtext of the first config setting and writes the file back as UTF-8, so
        // the second run sees no online WPS connection.
        records.getJSONArray("fidm_configsetting").getJSONObject(0).put("configtext", "");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        // The same click now fails with a KDBizException that asks for the online WPS settings.
        String refused = Launcher.run(open);
        assertTrue(refused.endsWith("exception: kd.bos.exception.KDBizException: 启用文件编辑方式-在线WPS文档，需要配置在线wps文档对接，请到参数设置中设置！\n"), refused);
    }

    @Test
    void multiValueDataSetPreviewComputesEachFormulaInItsDefinedOrder() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // dataset_id 5003 is the multi-value data set from multivalue.json; btnok builds the
        // preview.
        String out = Launcher.run("form", "fidm_previewds", PKG + "dataconfig.DataSetPreviewPlugin", data, "app:fidm", "param:dmmodelid=\"100\"",
                "param:dataset_id=5003", "click:btnok");
        String shown = "showForm: fidm_preview_multi_line {result=";
        // The result is cut from the showForm line up to ", dmmodelid=100}", so dmmodelid must
        // follow it.
        String result = out.substring(out.indexOf(shown) + shown.length(), out.indexOf(", dmmodelid=100}"));
        // The result is byte-serialized text; once deserialized it is one row with F1=2 and F2=4,
        // in the order of the formula rows.
        assertTrue("[{F1=2, F2=4}]".equals(String.valueOf((Object) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(result))), out);
    }

    @Test
    void aDataPermissionImportedAgainOverridesTheStoredOnesLevel() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json", "../j19/dataauth.json");
        // The import rows come from the test resource dataauth-rows.json, turned into a file path.
        String rows = java.nio.file.Paths.get(J19RefusalsAndWpsEventsTest.class.getResource("/j19/dataauth-rows.json").toURI()).toString();
        // An import run rather than a form: the entity bcm_auth_info, the rows file, the data
        // file, model 22 and override mode.
        String out = Launcher.run("import", PKG + "perm.FidmDataAuthMainImport", "bcm_auth_info", rows, "data:" + file, "BcmModelId=22", "importtype=override");
        assertTrue(out.endsWith("result: {\"data\":{},\"success\":true}\n"), out);
        com.alibaba.fastjson.JSONArray stored = J08Data.read(file).getJSONArray("bcm_auth_info");
        // One record is left, the stored id 960, with its data_auth level now "2", so the import
        // overwrote the existing record instead of adding one.
        assertTrue(stored.size() == 1 && stored.getJSONObject(0).getLongValue("id") == 960 && "2".equals(stored.getJSONObject(0).getString("data_auth")),
                stored.toJSONString());
    }

    @Test
    void webOfficeDesignerRenamesAModulesTagInTheUploadedDocumentAndReopensIt() throws Exception {
        // A temporary .docx under target stands for the document the designer uploads on save; its
        // only paragraph holds the tag {{Revenue}}.
        java.nio.file.Path saved = java.nio.file.Files.createTempFile(java.nio.file.Paths.get("target"), "Chap1", ".docx");
        try (org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument();
                java.io.OutputStream out = java.nio.file.Files.newOutputStream(saved)) {
            doc.createParagraph().createRun().setText("{{Revenue}}");
            doc.write(out);
        }
        // The rename event is raised first and the upload follows, so the rename is applied to the
        // uploaded document.
        String out = Launcher.run("form", "fidm_webofficedesign", PKG + "weboffice.WebOfficeDesignPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_MODULE_CHANGENAME,{\"itemNameList\":[{\"name\":\"Revenue\",\"newname\":\"Income\"}]}", "upload:webofficeap=" + saved);
        // saved with the module's tag renamed, the editor reopens the new document
        String opened = "client.invokeControlMethod: webofficeap.open[http://localhost:8080/ierp/attachment/download.do?path=";
        // The editor is reopened on a download url, and the cached save data and file type are
        // removed last.
        assertTrue(out.contains(opened) && out.endsWith("pageCache.remove: KEY_SAVEDATA\npageCache.remove: KEY_SAVEFILETYPE\n"), out);
        // Takes the file path between the last open call's url prefix and the "]" that closes that
        // call.
        String path = out.substring(out.lastIndexOf(opened) + opened.length(), out.indexOf("]\n", out.lastIndexOf(opened)));
        // The reopened document is read back through the attachment file service to see its text.
        try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(path);
                org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument(in)) {
            // The tag in the first paragraph now reads {{Income}}.
            assertTrue("{{Income}}".equals(doc.getParagraphs().get(0).getText()), doc.getParagraphs().get(0).getText());
        }
    }

    @Test
    void theOrganisationViewsRootListsTheEntityDimensionsFirstTwoLevels() throws Exception {
        // Dimension node 302 is clicked, then view 51 in the scheme tree; show prints the member
        // grid.
        String out = Launcher.run("form", "fidm_dimension", PKG + "dimension.DiscDimensionManagerPlugin", J17Data.copy("/j17/model100.json"), "app:fidm",
                "param:dmmodelid=22", "field:includesubordinates=boolean", "field:includeextsubordinates=boolean", "nodeclick:treeviewap=302",
                "nodeclick:cslschemetree=51", "show:treeentryentity");
        // the root of the views: levels 1 and 2 of every enabled view (the view's own node lists levels 2 and 3: Group, North)
        String shown = out.substring(out.lastIndexOf("show: treeentryentity = "));
        // (?s) lets .* cross lines; the grid must start with Entity (member 3021), hold Group
        // (3022), and end with an entry that has no nested braces.
        assertTrue(shown.matches("(?s)show: treeentryentity = \\[\\{number=Entity, .*memberid=3021, .*\\{number=Group, .*memberid=3022, [^{]*}]\n"), shown);
    }

    @Test
    void aLibraryChapterOpenedFromTheRepositoryShowsItsGroupAndSavesTheRename() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Chapter 501 is opened by its pk from the repository with the saveas operate, renamed to
        // Chap1b and saved.
        String out = Launcher.run("form", "fidm_chapter", PKG + "chapter.ChapterPlugin", data, "app:fidm", "pk:501", "param:KEY_MODEL_ID=22",
                "param:dmmodelid=22", "param:moduleid=501", "param:chapter_operate=saveas", "set:name=Chap1b", "op:save");
        // From the repository the group field is shown and chapter import hidden; the save returns
        // id 501 to the parent.
        assertTrue(out.contains("setVisible: [group] = true\nsetVisible: [ctl_import_chapter] = false\n")
                && out.endsWith("operation: save fidm_chapter 501\nreturnDataToParent: 501\n"), out);
        // The rename is stored on record 501, which keeps its number C1.
        assertTrue(J17Data.stored(data).contains("\"id\":501,\"number\":\"C1\",\"name\":\"Chap1b\""), J17Data.stored(data));
    }

    @Test
    void webOfficeReportEditorResetFillsAVariableModulesBookmarkWithItsDataSetsValue() throws Exception {
        // A temporary .docx stands for the editor's uploaded document: after "Revenue: " comes an
        // empty bookmark BM1.
        java.nio.file.Path saved = java.nio.file.Files.createTempFile(java.nio.file.Paths.get("target"), "Chap1", ".docx");
        try (org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument();
                java.io.OutputStream out = java.nio.file.Files.newOutputStream(saved)) {
            org.apache.poi.xwpf.usermodel.XWPFParagraph p = doc.createParagraph();
            p.createRun().setText("Revenue: ");
            p.getCTP().addNewBookmarkStart().setName("BM1");
            // The bookmark start and end share id 1 so they form one pair.
            p.getCTP().getBookmarkStartArray(0).setId(java.math.BigInteger.ONE);
            p.getCTP().addNewBookmarkEnd().setId(java.math.BigInteger.ONE);
            doc.write(out);
        }
        // disclosure-cube.json supplies the cube value the data set reads; var-module.json places
        // the module at the bookmark.
        String data = "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/var-module.json");
        // The reset is confirmed, then the document is uploaded as the editor would send it.
        String out = Launcher.run("form", "fidm_webofficereport_edit", PKG + "weboffice.WebOfficeReportEditPlugin", data, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_reset", "confirm:REPORT_RESET_CLOSEDCALLBACK=Yes", "upload:webofficeap=" + saved);
        // the editor's document comes back with the data set's value (disclosure-cube.json's cube: North 12.5) at the module's bookmark and is reopened
        assertTrue(out.contains("pageCache.put: KEY_SAVEFILETYPE = 1\n") && out.endsWith("pageCache.remove: KEY_SAVEDATA\npageCache.remove: KEY_SAVEFILETYPE\n"), out);
        // Same url prefix as the designer test; the last open call carries the rebuilt document.
        String opened = "client.invokeControlMethod: webofficeap.open[http://localhost:8080/ierp/attachment/download.do?path=";
        String path = out.substring(out.lastIndexOf(opened) + opened.length(), out.indexOf("]\n", out.lastIndexOf(opened)));
        try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(path);
                org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument(in)) {
            // The value is written after the label with two decimals: 12.5 becomes 12.50.
            assertTrue("Revenue: 12.50".equals(doc.getParagraphs().get(0).getText()), doc.getParagraphs().get(0).getText());
        }
    }

    @Test
    void templatePreviewReturnedToTheListOpensInTheOnlineWpsViewer() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/wps-editing.json");
        // The preview form's close result is the byte-serialized document path.
        String url = kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized("j19/chap1.docx");
        // Template 11 is previewed from the list, and the preview form is then closed with the
        // serialized path.
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "nodeclick:templatecatalog=62", "select:billlistap=fidm_template:11", "item:bar_preview",
                "closed:fidm_report_preview=" + url);
        // the preview page hands back the built document; with online WPS editing it opens in the WPS viewer beside the list
        assertTrue(out.endsWith("showForm: fidm_report_preview {classname=" + PKG + "template.DiscTemplateListPlugin, templateId=11, type=generate, modelId=22}\n"
                + "parent.showForm: fidm_wpspreview {KEY_MODEL_ID=22, url=j19/chap1.docx, appId=fidm}\n"), out);
    }

    /**
     * var-module.json gives template 11 a name rule whose value type is stored as a code.
     */
    @Test
    void templateOpenedByItsIdShowsANameRulesValueTypeAsTextAndStoresItBackAsItsCode() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/var-module.json");
        // The entry and permission fields are declared with their types so the template opens with
        // its rule rows.
        String out = Launcher.run("form", "fidm_template", PKG + "template.DiscTemplateEditPlugin", "data:" + file, "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "field:permclass=bcm_permissionclass", "pk:11",
                "param:templateId=11", "show:reportnamedefined", "set:name=Tmpl1b", "op:save");
        // Keeps the printed rule grid up to the save line.
        String rules = out.substring(out.indexOf("show: reportnamedefined = "), out.indexOf("operation: save"));
        // Only the first rule row, up to its first closing brace, is checked: its value type is
        // shown as text.
        assertTrue(rules.substring(0, rules.indexOf('}')).contains("valuetype=名称")
                && out.endsWith("operation: save fidm_template 11\nreturnDataToParent: 11\n"), out);
        com.alibaba.fastjson.JSONObject template = J08Data.read(file).getJSONArray("fidm_template").getJSONObject(0);
        // After saving, the rule's value type is stored back as the code "2" and the template has
        // its new name.
        assertTrue("Tmpl1b".equals(template.getString("name")) && "2".equals(template.getJSONArray("reportnamedefined").getJSONObject(0).getString("valuetype")),
                template.toJSONString());
    }

    @Test
    void dimensionExportWithoutAPresetImportTemplateAsksForOne() throws Exception {
        // only the scenario members have import templates (model100.json); the internal-company dimension has none
        String out = Launcher.run("form", "fidm_dimension", PKG + "dimension.DiscDimensionManagerPlugin", J17Data.copy("/j17/model100.json"), "app:fidm",
                "param:dmmodelid=22", "field:includesubordinates=boolean", "field:includeextsubordinates=boolean", "nodeclick:treeviewap=303", "item:bar_export");
        // The export stops with a tip before any export file is built.
        assertTrue(out.endsWith("showTipNotification: 请先预制导入模板。\n"), out);
    }

    @Test
    void myReportsRefusesToGenerateFromATemplateWithoutChaptersOrADisabledOne() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/template-nochapter.json");
        // Template 13 has no chapters and template 11 is disabled in these fixtures; each is
        // clicked and generation asked for in turn.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model", "param:model=22",
                "nodeclick:treeview=13", "item:generatereport", "nodeclick:treeview=11", "item:generatereport");
        // The chapter tip comes first and the disabled tip is last; no showForm means no
        // generation form opened for either.
        assertTrue(out.contains("showTipNotification: 请先进入模板编辑页面，新增章节后再生成报告。\n")
                && out.endsWith("showTipNotification: 该模板已禁用，请先启用。\n") && !out.contains("showForm"), out);
    }

    @Test
    void dimensionGuideFindsAnAccountInItsLazilyLoadedTreeAndTakesIt() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/account.json");
        // Node 3000000001004 opens the account tree, the search for bank focuses a match, and
        // addoneb adds that one member.
        String out = Launcher.run("form", "fidm_dataset_dim_guide", PKG + "dataconfig.DataSetDimGuidePlugin", data, "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "nodeclick:treeviewap=3000000001004", "search:searchap=bank", "click:addoneb", "click:btnok");
        // the account tree is loaded from its virtual root; the search focuses the hit, which is then added
        assertTrue(out.contains("pageCache.put: Opened_Node_Ids = [\"0\",\"6000\"]\n") && out.endsWith("returnDataToParent: A.1002\n"), out);
    }

    @Test
    void componentListShowsTheRootCatalogByItsLabel() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/root-component.json");
        // With sub-catalogs ticked, clicking root catalog 81 lists its components and those of its
        // sub-catalogs.
        String out = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=true", "nodeclick:catalog=81", "list:number,catalog.name");
        // the root catalog and, ticked, its sub-catalogs: the root is stored as "root" and shown by its label; another catalog by its name
        assertTrue(out.contains("row: {id=604, number=CP4, catalog.name=组件分类}\n") && out.contains("row: {id=601, number=CP1, catalog.name=Tables}\n"), out);
    }

    @Test
    void dimensionPageOpenedByItsModelFindsATypedMember() throws Exception {
        // no set:dmmodel: the page's own setter in afterCreateNewData raises propertyChanged (events:new), which remembers the model the search reads
        String out = Launcher.run("form", "fidm_dimension", PKG + "dimension.DiscDimensionManagerPlugin", J17Data.copy("/j17/model100.json"), "app:fidm",
                "events:new", "param:dmmodelid=22", "field:dmmodel=fidm_model", "field:includesubordinates=boolean", "field:includeextsubordinates=boolean",
                "nodeclick:treeviewap=301", "row:treeentryentity=0", "search:searchap=act");
        // The model id is cached and the search text act is cached with no search fields; the
        // no-model message never appears.
        assertTrue(out.contains("pageCache.put: dmmodelid = 22\n") && out.contains("pageCache.put: search = {\"searchFields\":[],\"text\":\"act\"}\n")
                && !out.contains("没有体系"), out);
    }

    @Test
    void designPageDragsAChapterBelowAnother() throws Exception {
        // chapter3.json adds a third chapter so 501 can be dragged onto 503.
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/chapter3.json");
        // Only the stored sequences are checked, so the transcript is not kept.
        design("data:" + file, "22", "drag:treechapterlist=501,503");
        StringBuilder seq = new StringBuilder();
        J08Data.read(file).getJSONArray("fidm_chapter").forEach(c -> seq.append(((com.alibaba.fastjson.JSONObject) c).getString("id")).append('=')
                .append(((com.alibaba.fastjson.JSONObject) c).getString("sequence")).append(' '));
        // After the drag 503 comes first and 501 second.
        assertTrue(seq.toString().contains("501=2") && seq.toString().contains("503=1"), seq.toString());
    }

    @Test
    void aStoredMultiValueDataSetLosesTheDeletedFormulaRowOnSave() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // Row 1 of the two stored rows is selected and deleted from the grid before saving.
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", "data:" + file, "app:fidm", "status:EDIT",
                "param:dataset_id=\"5003\"", "param:dmmodelid=\"100\"", "param:type=\"3\"", "row:entryentity=1", "op:deleteentry@entryentity", "click:btn_ok");
        // the stored row removed from the grid is kept aside and deleted on save
        assertTrue(out.contains("pageCache.put: deleteRowCache = [5202]\noperation: deleteentry entryentity 1 rows\n")
                && out.contains("showSuccessNotification: 保存成功。\n"), out);
        // Only row 5201 is left in the stored rows, so the deleted row's record was removed on
        // save.
        com.alibaba.fastjson.JSONArray rows = J08Data.read(file).getJSONArray("fidm_dataset_multivalue");
        assertTrue(rows.size() == 1 && rows.getJSONObject(0).getLongValue("id") == 5201, rows.toJSONString());
    }

    @Test
    void batchGenerationOnABudgetModelExpandsTheRangeFromTheDialogsRelationMap() throws Exception {
        // Writes the chapter document j19/chap1.docx with one line of text before the generation
        // run.
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        // eb-batch.json is joined on top of the budget model fixtures for template 12 of model 24.
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/epm.json", "../j19/eb-batch.json");
        // The entity control is a plugin control; its click opens a multi-select, which returns
        // member 3000000022201 with fill type 50 and a relation map giving its child
        // 3000000022202.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
                "param:modelId=24", "param:templateId=12", "param:type=\"batchgenerate\"", "control:entity=plugin", "field:budgetperiod=epm_bperiodmembertree",
                "field:version=epm_versionmembertree", "click:entity",
                "closed:multiF7={\"okbtn\":\"true\",\"doc\":\"coll:[{\\\"mid1\\\":3000000022201,\\\"mname1\\\":\\\"Budget group\\\",\\\"mnum1\\\":\\\"EB10\\\",\\\"filltypevalue1\\\":50}]\",\"relationMap\":{\"3000000022201\":[3000000022202]}}",
                "set:budgetperiod=2301", "set:version=2401", "set:isedit=false", "click:btn_generate");
        // "this member and all below" (50) expands through the dialog's parent→children map: one report for each, named by the rule
        assertTrue(out.contains("pageCache.put: entityList = [3000000022201,3000000022202]\n") && out.endsWith("parent.showSuccessNotification: 保存成功。\n"), out);
        // Builds "name/epmentity " pairs from the stored reports in order.
        StringBuilder reports = new StringBuilder();
        J08Data.read(file).getJSONArray("fidm_report").forEach(r -> reports.append(((com.alibaba.fastjson.JSONObject) r).getString("name")).append('/')
                .append(((com.alibaba.fastjson.JSONObject) r).getString("epmentity")).append(' '));
        // One report per entity, parent first, each named from its entity's name followed by
        // -Budget-1.
        assertTrue("Budget group-Budget-1/3000000022201 Budget east-Budget-1/3000000022202 ".equals(reports.toString()), reports.toString());
    }

    @Test
    void aCopiedFormulaRowIsANewRowNamedAsACopyAndTheOriginalKeepsItsName() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // Row 0 is copied; the copy keeps number F1, so it is given F3 before saving.
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", "data:" + file, "app:fidm", "status:EDIT",
                "param:dataset_id=\"5003\"", "param:dmmodelid=\"100\"", "param:type=\"3\"", "row:entryentity=0", "op:copyentryrow@entryentity",
                "show:entryentity", "set:entryentity.formulanumber[2]=F3", "click:btn_ok");
        // Keeps the grid printed by show and whatever follows it.
        String shown = out.substring(out.indexOf("show: entryentity = "));
        // The copy follows the original with the same formula, the name Sum_copy and entryid 0, so
        // it is not yet stored; the original keeps 5201 and Sum.
        assertTrue(shown.startsWith("show: entryentity = [{formulatype=2, formulatext=1+1, formulanumber=F1, formulaname=Sum, single=0, entryid=5201}, ")
                && shown.contains("{formulatype=2, formulatext=1+1, formulanumber=F1, formulaname=Sum_copy, single=0, entryid=0}]\n"), out);
        StringBuilder rows = new StringBuilder();
        J08Data.read(file).getJSONArray("fidm_dataset_multivalue").forEach(r -> rows.append(((com.alibaba.fastjson.JSONObject) r).getString("number")).append('=')
                .append(((com.alibaba.fastjson.JSONObject) r).getString("name")).append(' '));
        // A stored name may be plain or wrapped as {"_locale":...}, so both forms are accepted;
        // the copy is stored as F3.
        assertTrue(rows.toString().matches("F1=(Sum|\\{\"_locale\":\"Sum\"}) F2=Twice F3=(Sum_copy|\\{\"_locale\":\"Sum_copy\"}) "), rows.toString());
    }

    @Test
    void reportEditorClosedReleasesItsChaptersLock() throws Exception {
        String data = J19Data.copy();
        // Report 33 is opened and then closed with no other step.
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", data, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "close");
        // Opening locks chapter 501; after closing, no stored record refers to object 501.
        assertTrue(out.contains("pageCache.put: curlockedchapter = [\"501\"]\n") && !J19Data.stored(data).contains("\"objectid\":\"501\""), J19Data.stored(data));
    }

    @Test
    void chapterLibraryListsTheClickedGroupsChaptersAndItsSubgroupsOnlyWhenTicked() throws Exception {
        // The group is listed twice, first with sub-groups unticked and then ticked.
        String out = Launcher.run("form", "fidm_chapterrepository", PKG + "chapter.ChapterRepositoryListPlugin", J17Data.copy("/j17/disclosure-j18.json"),
                "app:fidm", "param:dmmodelid=22", "init:treecheckbox=false", "nodeclick:catalog_tree=71", "list:number", "set:treecheckbox=true",
                "list:number");
        // unticked: the root group's own chapter; ticked: its sub-groups' too
        String unticked = out.substring(0, out.lastIndexOf("row: {id=501, number=C1}\n"));
        // Unticked, group 71 lists only C1; ticked, the listing ends with C1 and then C2 from a
        // sub-group.
        assertTrue(unticked.endsWith("row: {id=501, number=C1}\n") && !unticked.contains("number=C2")
                && out.endsWith("row: {id=501, number=C1}\nrow: {id=502, number=C2}\n"), out);
    }

    @Test
    void chapterLibraryShowsTheRootGroupByItsLabel() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/root-chaptergroup.json");
        // root-chaptergroup.json stores group 71 as the root; ticked, its sub-group's chapter C2
        // is listed too.
        String out = Launcher.run("form", "fidm_chapterrepository", PKG + "chapter.ChapterRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=true", "nodeclick:catalog_tree=71", "list:number,group.name");
        // The root group is shown by its label and the other group by its name.
        assertTrue(out.endsWith("row: {id=501, number=C1, group.name=章节分类}\nrow: {id=502, number=C2, group.name=Group2}\n"), out);
    }

    @Test
    void aComponentCatalogSavedFromTheListIsFocusedInItsTree() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/module-catalog2.json");
        // The catalog form is closed with the id of the saved catalog, 83, while node 82 is in
        // focus.
        String out = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "nodeclick:catalog=82", "closed:fidm_modulerepository=[83]");
        // the catalog form hands back the saved catalog's id: the tree is rebuilt with it in focus
        String back = out.substring(out.lastIndexOf("pageCache.put: focusnodeid = 82\n"));
        // The saved catalog 83 becomes the focus, with its parent 81 cached.
        assertTrue(back.contains("pageCache.put: focusnodeid = 83\npageCache.put: parent = 81\n"), out);
    }
}
