/*
 * Drives disclosure form plug-ins through scripted Launcher.run calls and checks the text trail
 * that each run returns. Each test builds a data argument, usually by joining a base record file
 * with a j19 file through J08Data.join, and sometimes edits that JSON first. It then passes the
 * form key, the plug-in class, the app and an ordered list of events (param, set, click,
 * nodeclick, confirm, closed, tabselect and others). Assertions look for exact output lines, often
 * after cutting the trail at a marker so that only what follows one event is checked. Where a run
 * saves, the test reads the data file back to check what was written.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J17..J21 actions on the existing records and j19/ additions: the design page's and the report editor's chapter switch
 * over unsaved edits (j19/chapter3.json, report-chapter2.json), the design page's refreshes after its editors close, data sets on an
 * extension model (extmodel.json) and on a report slice (slice.json, its sheet J08Data's), the dimension page of a model on a budget (EB)
 * model and a report generated on it (epm.json), an analysis template copied from its design list (j22/far_analysis_store.json +
 * far-chapter.json), a data set preview asking for its current member, a date variable, the columns the model, variable and component
 * lists fill as they package a page (model-list.json, variables.json, components.json), the model guide stepping back, the report
 * editor's draft and finalized chapter tabs, a template's base info opened by its id, the my-report list of an EB model filtered by its budget
 * period (eb-reports.json), the design page's committed and not-committed chapter tabs, the parameter list's local tab.
 */
class J19ChapterSwitchesAndListColumnsTest {
    /**
     * Prefix for plug-in class names such as wps.WpsDesignPlugin; the trailing dot lets a relative
     * name be appended directly.
     */
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    /**
     * Switching chapters over an edited document must first raise the data-changed confirm;
     * answering Yes moves the cached chapter and its lock to 503.
     */
    @Test
    void designPageAsksBeforeLeavingAnEditedChapterThenMovesTheLockAndEditsTheNext() throws Exception {
        // The j17 records for template 11 and model 22, extended with the j19 third chapter that
        // node 503 refers to.
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/chapter3.json");
        // Events run in the listed order: the variable editor closes, node 503 is clicked, the
        // editor reports a change, the confirm is answered Yes, then the chapter edit form is
        // opened, closed and followed by the view.
        String out = Launcher.run("form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", data, "app:fidm", "tab:tabap6=chapter_all",
                "param:templateID=11", "param:KEY_MODEL_ID=22", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "closed:dm_disc_variable_close={}", "nodeclick:treechapterlist=503", "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":true}",
                "confirm:callbackid_chapter_refresh=Yes", "closed:closedcallback_add_dataset={}", "click:btn_editchapter", "closed:fidm_chapter_edit=503",
                "click:chapter_view");
        // the variable editor closed: the chapter's variables go to the editor again
        assertTrue(out.contains("\"data\":[{\"number\":\"V3\",\"vartype\":\"2\",\"name\":\"Var3\",\"id\":\"703\""), out);
        // Every later check runs only on the trail after the confirm prompt; if the prompt never
        // appears, indexOf returns -1 and substring throws, so the test fails with an exception
        // rather than an assertion message.
        String switched = out.substring(out.indexOf("showConfirm: 数据已修改，本操作会丢失修改的内容，是否确认继续？ [callbackid_chapter_refresh]\n"));
        // After the prompt, the lock list must be emptied, the cache must point at chapter 503,
        // and the lock must be taken on 503. Plain contains checks do not enforce the order of
        // these three puts.
        assertTrue(switched.contains("pageCache.put: curlockedchapter = []\n") && switched.contains("pageCache.put: KEY_CHAPTER_VUE = 503\n")
                && switched.contains("pageCache.put: curlockedchapter = [\"503\"]\n"), out);
        // The editor is sent a data-set refresh with an empty data list for the newly opened
        // chapter.
        assertTrue(switched.contains("\"data\":[],") && switched.contains("\"dataType\":\"DATA_DS_REFRESH\""), out);
        // the chapter's edit form, saved, refreshes the tree on it; then its view
        String edited = switched.substring(switched.indexOf("showForm: fidm_chapter\n"));
        // endsWith makes the chapter view the last action of the run; the tree node text must show
        // chapter 503 with its saved name.
        assertTrue(edited.contains("showSuccessNotification: 保存成功。\n") && edited.contains("\"id\":\"503\",\"text\":\"#2 C3.Chap3\"")
                && edited.endsWith("showForm: fidm_chapter_view\n"), out);
    }

    /**
     * An extension-model data set stores the chosen model 61 and the picked field AMT as its
     * value.
     */
    @Test
    void dataSetOnAnExtensionModelTakesOneOfItsFieldsAsItsMeasure() throws Exception {
        // extmodel.json supplies the extension model records that the extends picker offers.
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/extmodel.json");
        // The field: entries give datasrcid and extends their value types so that the set: values
        // are read as a long and a boolean.
        String out = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", data, "app:fidm",
                "field:datasrcid=long", "field:extends=boolean", "param:dmmodelid=\"100\"", "param:type=\"1\"", "set:number=DS3", "set:name=Ext",
                "set:datasrctype=1", "set:datasrcid=100", "set:expression=E.E01", "set:extends=true", "set:extendsmodelid=61", "set:singlevalue=AMT",
                "click:btn_ok");
        // ticking extends offers the model's extension models and frees the measure; picking one clears it
        assertTrue(out.contains("setVisible: [extendsmodelid] = true\n") && out.contains("setEnable: [singlevalue] = true\n")
                && out.contains("setValue: singlevalue = \n"), out);
        // The save notification must be the run's last line, so nothing may fail after btn_ok.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // stored() strips all whitespace, so the expected JSON fragment below is written without
        // spaces.
        String stored = J19Data.stored(data);
        // The saved record keeps model 61 together with its number EM1, the typed expression and
        // AMT as value, in this key order.
        assertTrue(stored.contains("\"extendsmodelid\":61,\"extendsmodelnumber\":\"EM1\",\"expression\":\"E.E01\",\"value\":\"AMT\""), stored);
    }

    /**
     * A report-slice data set derives its expression from the slice's sheet rather than from typed
     * text.
     */
    @Test
    void dataSetOnAReportSliceBuildsItsExpressionFromTheSlicesCells() throws Exception {
        // The joined file is a Path, which lets the test read, patch and rewrite it before the
        // run.
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/slice.json");
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // The first component record gets a sheet built from cells 1001 and ANone plus the IC
        // member ICNone; this is the slice the plug-in reads.
        records.getJSONArray("bcm_component_info").getJSONObject(0).put("rptdata", J08Data.sheet(new String[] {"1001", "ANone"}, "ICNone"));
        // The patch must be written back before Launcher.run, because the run reads only the file.
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String data = "data:" + file;
        // datasrctype 4 selects the slice source; extendsmodelid 71 is the component whose sheet
        // is read.
        String out = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", data, "app:fidm",
                "field:datasrcid=long", "param:dmmodelid=\"100\"", "param:type=\"1\"", "set:number=DS4", "set:name=Slice", "set:datasrctype=4",
                "set:datasrcid=100", "set:extendsmodelid=71", "click:btn_ok");
        // the page dimension as the current member, then each dimension of the slice's cells with its members
        assertTrue(out.contains("setValue: expression = E.$Cur,A.{ANone;1001},IC.ICNone\n") && out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        String stored = J19Data.stored(data);
        // datasrctype is stored as the string "4" while datasrcid is numeric; dimnum is empty and
        // component holds 71.
        assertTrue(stored.contains("\"datasrctype\":\"4\",\"datasrcid\":100,\"dimnum\":\"\",\"component\":71,\"expression\":\"E.$Cur,A.{ANone;1001},IC.ICNone\""), stored);
    }

    /**
     * The save validator is run directly on three template records and must refuse the first two
     * at row 2.
     */
    @Test
    void theTemplateSaveValidatorWantsADimensionRowsValueTypeAndEachRowsSeparator() throws Exception {
        // Expected trail openings, one per row set. Both refusals name row 2; only the third set
        // reaches the save.
        String[] expected = {"validation: 第2行存在必录项未录入。\noperation: save refused\n", "validation: 第2行存在必录项未录入。\noperation: save refused\n", "operation: save fidm_template"};
        // Set one: row 2 is a dimension field with no value type. Set two: row 2 has no separator.
        // Set three: every row has its value and separator, with '-' and '_' as separators.
        String[] rows = {"{'seq': 1, 'fieldname': 'tnmname', 'breakcombo': '-'}, {'seq': 2, 'fieldname': 'dimentity', 'breakcombo': '-'}",
            "{'seq': 1, 'fieldname': 'valx', 'value': 'A', 'breakcombo': '-'}, {'seq': 2, 'fieldname': 'dsqseq'}",
            "{'seq': 1, 'fieldname': 'tnmname', 'breakcombo': '-'}, {'seq': 2, 'fieldname': 'valx', 'value': 'A', 'breakcombo': '_'}"};
        // Each row set gets its own temporary record file, so the runs share no state.
        for (int i = 0; i < rows.length; i++) {
            // The file is created under target/, which must already exist. Every single quote
            // becomes a double quote, so no value here may contain an apostrophe.
            java.nio.file.Path record = java.nio.file.Files.write(java.nio.file.Files.createTempFile(java.nio.file.Paths.get("target"), "rule", ".json"),
                    ("{'number': 'T3', 'name': 'Tmpl3', 'model': {'_entity': 'fidm_model', 'id': 22}, 'reportnamedefined': [" + rows[i] + "]}")
                    .replace('\'', '"').getBytes("UTF-8"));
            // Operation mode runs the save operation of fidm_template on the record file with the
            // validator attached.
            String out = Launcher.run("operation", "fidm_template", "save", record.toString(), PKG + "template.DiscTemplateSaveValidator");
            // startsWith checks that the validation line and the refusal, or the save, come first
            // in the trail.
            assertTrue(out.startsWith(expected[i]), out);
        }
    }

    /**
     * Model 24 sits on a budget model, so the dimension tree uses the epm member forms instead of
     * the bcm ones.
     */
    @Test
    void dimensionPageOfADisclosureModelOnABudgetModelShowsTheBudgetModelsMembers() throws Exception {
        // epm.json adds the budget model, its dimensions and its members to the model100 records.
        String data = "data:" + J08Data.join("../j17/model100.json", "../j19/epm.json");
        // treeentryentity is shown before node 3000000002102 is clicked, so both the first
        // dimension's members and the clicked one are printed.
        String out = Launcher.run("form", "fidm_dimension", PKG + "dimension.DiscDimensionManagerPlugin", data, "app:fidm", "param:dmmodelid=24",
                "field:includesubordinates=boolean", "field:includeextsubordinates=boolean", "show:treeentryentity", "nodeclick:treeviewap=3000000002102");
        // The first dimension opens on epm_entitymembertree and lists the budget organisation
        // EB01.
        assertTrue(out.contains("pageCache.put: memberformCache = epm_entitymembertree\n") && out.contains("{number=EB01, name=Budget org,"), out);
        // Clicking the node switches the cache to the Currency dimension and its epm member form.
        assertTrue(out.contains("pageCache.put: dimensionNum = Currency\n") && out.contains("pageCache.put: memberformCache = epm_currencymembertree\n"), out);
    }

    /**
     * A copy made from the analysis design list saves under the far app as a disabled template
     * that keeps its chapters.
     */
    @Test
    void anAnalysisTemplateCopiedFromItsDesignListStartsDisabledWithItsChapters() throws Exception {
        java.nio.file.Path file = J08Data.join("../j22/far_analysis_store.json", "../j19/far-chapter.json");
        // The classname parameter names the analysis list as the caller; btnok saves T9 as a copy
        // of template 101.
        String out = Launcher.run("form", "fidm_tmpl_edit4copy", PKG + "template.DiscTemplateEdit4Copy", "data:" + file, "app:far", "param:modelId=11",
                "param:templateId=101", "param:classname=kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin", "set:number=T9", "set:name=Copy9",
                "click:btnok");
        // The copy notification must be followed by a true return to the parent, and nothing may
        // come after it.
        assertTrue(out.endsWith("showSuccessNotification: 复制成功。\nreturnDataToParent: true\n"), out);
        // The copied chapter is the second fidm_chapter record, after the original, and its
        // template object is the new copy.
        com.alibaba.fastjson.JSONObject copy = J08Data.read(file).getJSONArray("fidm_chapter").getJSONObject(1).getJSONObject("template");
        // The copy carries the new number and a false status.
        assertTrue("T9".equals(copy.getString("number")) && !copy.getBooleanValue("status"), copy.toJSONString());
    }

    /**
     * The report editor has the same edited-chapter guard as the design page, here on chapter 502
     * of report 33.
     */
    @Test
    void reportEditorAsksBeforeLeavingAnEditedChapterThenOpensTheNextAndRefreshesOnItsSavedInfo() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/report-chapter2.json");
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", data, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "nodeclick:chapter_treeview_all=502", "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":true}",
                "confirm:callbackid_chapter_refresh=Yes", "closed:REPORTCHAPTER_BASEINFO_CLOSED=502");
        String switched = out.substring(out.indexOf("showConfirm: 数据已修改，本操作会丢失修改的内容，是否确认继续？ [callbackid_chapter_refresh]\n"));
        // After Yes, the cache moves to 502 and the lock is taken on it.
        assertTrue(switched.contains("pageCache.put: KEY_CHAPTER_VUE = 502\n") && switched.contains("pageCache.put: curlockedchapter = [\"502\"]\n"), out);
        // Closing the base-info form on 502 ends the run with the save notification.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
    }

    /**
     * A data set whose expression asks for the current entity needs that member picked before its
     * value shows.
     */
    @Test
    void dataSetPreviewAsksForTheCurrentMemberOfItsExpressionAndShowsItsValue() throws Exception {
        // The cube records give data set 5001 a source with cells, so a value can be read.
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j19", "disclosure-cube.json");
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // The expression is reduced to E.$Cur, which leaves the entity as the only open variable.
        records.getJSONArray("fidm_dataset_single").getJSONObject(0).put("expression", "E.$Cur");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        // The first btnok has no entity and must fail; the second follows the pick of entity
        // 3000000002001.
        String out = Launcher.run("form", "fidm_previewds", PKG + "dataconfig.DataSetPreviewPlugin", "data:" + file, "app:fidm", "param:dmmodelid=\"100\"",
                "param:dataset_id=5001", "field:entity=bcm_entitymembertree", "click:btnok", "set:entity=bcm_entitymembertree:3000000002001", "click:btnok");
        // The buttons are shown for the member prompt, and the empty first try names variable E in
        // its error.
        assertTrue(out.contains("setVisible: [btnok, btncancel] = true\n") && out.contains("showErrorNotification: 请选择维度变量 E 的值\n"), out);
        String shown = "showForm: fidm_preview_multi_line {result=";
        // The serialized result sits between "result=" and the closing ", dmmodelid=100}" of the
        // preview form's parameters.
        String result = out.substring(out.indexOf(shown) + shown.length(), out.indexOf(", dmmodelid=100}"));
        // The cast to Object selects String.valueOf(Object); the decoded list holds one row with
        // FMONEY 12.5.
        assertTrue("[{FMONEY=12.5}]".equals(String.valueOf((Object) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(result))), out);
    }

    /**
     * A date variable is saved as day text and shown again as a Date on reopening.
     */
    @Test
    void dateVariableIsStoredAsItsDayAndReadBackAsADate() throws Exception {
        // A fresh copy, because the run writes the new variable into it.
        String data = J19Data.copy();
        // The same opening arguments serve both runs; datevalue is declared as a date field so the
        // set: text is parsed.
        String[] open = {"form", "fidm_disc_variable", PKG + "variable.VariableEditPlugin", data, "app:fidm", "param:DISC_MODEL_ID=\"100\"", "field:datevalue=date"};
        // Saving the variable through the btn_save item.
        J17Data.run(open, "set:number=V8", "set:name=Closing", "set:valuetype=3", "set:datevalue=2026-03-31 00:00:00", "item:btn_save");
        // substring(5) drops the "data:" prefix. The new variable is the second record, after the
        // one already in the copy.
        com.alibaba.fastjson.JSONObject saved = J08Data.read(java.nio.file.Paths.get(data.substring(5))).getJSONArray("fidm_disc_variable").getJSONObject(1);
        // defaultvalue holds only the day, without the time part that was set.
        assertTrue("V8".equals(saved.getString("number")) && "2026-03-31".equals(saved.getString("defaultvalue")), saved.toJSONString());
        // Reopening by primary key and printing the field shows how the stored day is read back.
        String reopened = J17Data.run(open, "pk:" + saved.getString("id"), "show:datevalue");
        // The expected text is the day at local midnight as a java.util.Date, built through
        // java.sql.Date.valueOf, so its toString matches the field shown.
        assertTrue(reopened.endsWith("show: datevalue = " + new java.util.Date(java.sql.Date.valueOf("2026-03-31").getTime()) + "\n"), reopened);
    }

    /**
     * The model list fills two columns per row: the current-model label for model 22 and the
     * administrator's name.
     */
    @Test
    void modelListMarksTheCurrentModelAndNamesItsAdministrator() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model-list.json");
        String out = Launcher.run("form", "fidm_modellist", PKG + "model.DiscModelListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "select:billlistap=fidm_model:22", "list:number,iscurrent,adminname");
        // The row for model 22 must be the last line, with iscurrent carrying the label text
        // instead of a flag.
        assertTrue(out.endsWith("row: {id=22, number=DM1, iscurrent=当前体系, adminname=Admin One}\n"), out);
    }

    /**
     * The variable list shows a member default by its name and a number default without trailing
     * zeros.
     */
    @Test
    void variableListShowsAMemberDefaultByItsNameAndANumberWithoutTrailingZeros() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/variables.json");
        // list@billlistap names the list control and the columns to print for each row.
        String out = Launcher.run("form", "fidm_disc_variablelist", PKG + "variable.VariableListPlugin", data, "app:fidm", "param:dmmodelid=100",
                "select:billlistap=fidm_disc_variable:701", "list@billlistap:number,valuetype,dimmembertype,defaultvalue");
        // V1 is text and shows as is. V4 is a member of bcm_entitymembertree shown by the name
        // North. V5 is a number shown as 12.5. dimmembertype is empty for rows that are not
        // members.
        assertTrue(out.endsWith("row: {id=701, number=V1, valuetype=1, dimmembertype=, defaultvalue=x}\n"
                + "row: {id=704, number=V4, valuetype=4, dimmembertype=bcm_entitymembertree, defaultvalue=North}\n"
                + "row: {id=705, number=V5, valuetype=2, dimmembertype=, defaultvalue=12.5}\n"), out);
    }

    /**
     * applytype lists each app a component serves, joined with a comma.
     */
    @Test
    void componentListNamesTheAppsAComponentServesAndShowsAnAnalysisTypeAsItsDisclosureType() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/components.json");
        // The tree checkbox is off, so clicking catalog 81 filters the list to that one catalog.
        String out = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "nodeclick:catalog=81", "list:number,applytype,type");
        // the root catalog's own component only (the plug-in's catalog filter): CP1 sits in catalog 82
        assertTrue(out.contains("row: {id=603, number=CP3, applytype=信息披露,财务分析, type=2}\n") && !out.contains("number=CP1"), out);
    }

    /**
     * The guide starts on its third tab; Prev returns to the second, where Next tries to create
     * the model and finds none picked.
     */
    @Test
    void modelGuideStepsBackFromItsLastStepWhereNextWantsTheChosenModelAgain() throws Exception {
        // modelfrom and existmodel are set to 1 at init, so Next expects an existing model to be
        // chosen.
        String out = Launcher.run("form", "fidm_modelguide", PKG + "model.DiscModelGuide", J17Data.copy(), "app:fidm",
                "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2", "tab:guidecontent=tabpageap2", "init:modelfrom=\"1\"", "init:existmodel=\"1\"",
                "click:btnprev", "click:btnnext");
        // on the last step Next would only ask to leave; back on step two it creates the picked model, and none is picked
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 请选择体系。\n") && !out.contains("showConfirm"), out);
    }

    /**
     * Generating on a budget model keeps the picked entity, budget period and version on the
     * report.
     */
    @Test
    void reportGeneratedOnABudgetModelKeepsItsEntityBudgetPeriodAndVersion() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/epm.json");
        // The three dimension fields are bound to the epm member trees; isedit=false, so the
        // generation runs without an editable step.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
                "param:modelId=24", "param:templateId=12", "param:type=\"generate\"", "field:entity=epm_entitymembertree",
                "field:budgetperiod=epm_bperiodmembertree", "field:version=epm_versionmembertree", "set:entity=2202", "set:budgetperiod=2301",
                "set:version=2401", "set:reportname=EBR", "set:isedit=false", "click:btn_generate");
        // dimf7map maps each field to its dimension id; success is reported to the parent page,
        // not to this form.
        assertTrue(out.contains("pageCache.put: dimf7map = {\"entity\":3000000002101,\"budgetperiod\":3000000002104,\"version\":3000000002105}\n")
                && out.endsWith("parent.showSuccessNotification: 保存成功。\n"), out);
        // The generated report is the first fidm_report record of the file.
        com.alibaba.fastjson.JSONObject report = J08Data.read(file).getJSONArray("fidm_report").getJSONObject(0);
        // The stored member ids must equal the ones set: 2202, 2301 and 2401.
        assertTrue("EBR".equals(report.getString("name")) && report.getLongValue("epmentity") == 2202 && report.getLongValue("budgetperiod") == 2301
                && report.getLongValue("version") == 2401, report.toJSONString());
    }

    /**
     * Once the only draft chapter is finalized, the draft tab opens nothing and the finalized tab
     * opens 501 with Draft offered.
     */
    @Test
    void reportEditorsFinalizedTabOpensTheFinalizedChapterReadyToGoBackToDraft() throws Exception {
        // The draft and finalize trees are registered as TreeView controls so that the tab
        // switches can fill them.
        String tree = "control:chapter_treeview_%s=kd.bos.form.control.TreeView";
        // Sent after each tab switch; because the document is unchanged, no confirm is raised.
        String unchanged = "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":false}";
        // btn_finalize acts on the chapter that opens on the all tab, then the draft and finalize
        // tabs are selected in turn.
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", String.format(tree, "draft"), String.format(tree, "finalize"),
                "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100", "param:dmmodelid=100", "item:btn_finalize",
                "tabselect:tabap=chapter_draft", unchanged, "tabselect:tabap=chapter_finalize", unchanged);
        // no draft chapter is left once chapter 501 is finalized; the finalized tab opens it with Draft offered, Finalize and Save hidden
        String draft = out.substring(out.indexOf("KEY_DESIGN_SELECTTAB_NEW = chapter_draft"), out.indexOf("KEY_DESIGN_SELECTTAB_NEW = chapter_finalize"));
        // No draft chapter is left, so the cached chapter is null.
        assertTrue(draft.contains("pageCache.put: KEY_CHAPTER_VUE = null\n"), out);
        String finalized = out.substring(out.indexOf("KEY_DESIGN_SELECTTAB_NEW = chapter_finalize"));
        // endsWith fixes the final button states and their order: Finalize hidden, Draft shown,
        // Save hidden.
        assertTrue(finalized.contains("pageCache.put: KEY_CHAPTER_VUE = 501\n")
                && finalized.endsWith("setVisible: [btn_finalize] = false\nsetVisible: [btn_draft] = true\nsetVisible: [btn_save] = false\n"), out);
    }

    /**
     * Opened by pk 11 with no modelId, the template form limits the permission class picker
     * through the template's own model.
     */
    @Test
    void templateBaseInfoOpenedByItsIdLimitsPermissionClassesToItsModelAndSavesTheRename() throws Exception {
        String data = J17Data.copy();
        // The two entry fields are declared as lists of fidm_defmemb and fidm_parammemb rows;
        // f7:permclass prints the picker's filter.
        String out = Launcher.run("form", "fidm_template", PKG + "template.DiscTemplateEditPlugin", data, "app:fidm", "field:defmembentry=fidm_defmemb[]",
                "field:parammembentry=fidm_parammemb[]", "field:permclass=bcm_permissionclass", "pk:11", "param:templateId=11", "f7:permclass",
                "set:name=Tmpl1b", "op:save");
        // no modelId is handed in: the template's own model (22, on bcm_model 100) limits the permission classes
        assertTrue(out.contains("f7: permclass bcm_permissionclass {} [model = 100 and (dimension = null)] []\n")
                && out.endsWith("operation: save fidm_template 11\nreturnDataToParent: 11\n"), out);
        // The rename is written to template 11 while its number T1 stays.
        assertTrue(J17Data.stored(data).contains("\"id\":11,\"number\":\"T1\",\"name\":\"Tmpl1b\""), J17Data.stored(data));
    }
    /**
     * A my-report list on a budget model filters its reports by the budget period that is picked.
     */
    @Test
    void myReportListOnABudgetModelListsOnlyTheReportsOfThePickedBudgetPeriod() throws Exception {
        // eb-reports.json adds the budget model's reports to the model and epm records.
        String data = "data:" + J08Data.join("../j17/model100.json", "../j19/epm.json", "../j19/eb-reports.json");
        // The list is printed once before and once after the budget period 2301 is picked.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model",
                "param:model=24", "control:budgetperiod=plugin", "field:budgetperiod=epm_bperiodmembertree", "f7:budgetperiod", "list@billlistap:name",
                "set:budgetperiod=epm_bperiodmembertree:2301", "list@billlistap:name");
        // the EB model's budget period picker (no member permission filter as on a CM model); Open plan has no budget period
        assertTrue(out.contains("f7: budgetperiod epm_bperiodmembertree {} [model = 201 and (dimension = 3000000002104)] []\n"), out);
        // After the pick, the cached report list and then a single row, Jan plan, must end the
        // trail.
        assertTrue(out.endsWith("pageCache.put: reportList = [34,35]\nrow: {id=34, name=Jan plan}\n"), out);
    }
    /**
     * The model's dimension columns are placed right after attachmentflag, and both parameter
     * columns are hidden.
     */
    @Test
    void myReportListAddsTheModelsDimensionColumnsAfterTheAttachmentAndHidesTheParameters() throws Exception {
        // columns@billlistap prints the list's column layout for the names given.
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J19Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=100", "columns@billlistap:name,attachmentflag,param,paramnumber");
        // Each added column shows its field path and caption; hidden columns are marked (hidden).
        assertTrue(out.endsWith("columns: [name, attachmentflag, scenario.name 情景, bcmentity.name 组织, year.name 财年, period.name 期间, "
                + "param (hidden), paramnumber (hidden)]\n"), out);
    }
    /**
     * Committing chapter 501 moves it to the committed tab and opens it read-only; the
     * not-committed tab is then empty.
     */
    @Test
    void designPagesCommittedTabShowsTheCommittedChapterAndTheOtherTabTheRest() throws Exception {
        // The committed and not-committed trees are registered so that the tab switches can fill
        // them.
        String tree = "control:tree_chapter_%s=kd.bos.form.control.TreeView";
        String unchanged = "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":false}";
        // The chapter is clicked and committed on the all tab, then each state tab is selected
        // with an unchanged document.
        String out = Launcher.run("form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", String.format(tree, "commit"), String.format(tree, "notcommit"),
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=22", "nodeclick:treechapterlist=501", "item:btn_commit_item",
                "tabselect:tabap6=chapter_commit", unchanged, "tabselect:tabap6=chapter_notcommit", unchanged);
        // committed tab: the one committed chapter, opened read-only; the not-committed tab: none, and the editor says where they are
        String committed = out.substring(out.indexOf("showSuccessNotification: 提交成功。\n"));
        // The chapter shows commit status B, Save is disabled, and the committed tab lists exactly
        // one chapter, opened as a tab click.
        assertTrue(committed.contains("setValue: commitstatus = B\n") && committed.contains("setEnable: [btn_save] = false\n")
                && committed.contains("pageCache.put: KEY_CHAPTERLIST_SIZE = 1\npageCache.put: KEY_OPERATION = btn_click_chapter_tab\n"), out);
        // The not-committed tab starts where the cached list size drops to 0.
        String rest = committed.substring(committed.indexOf("pageCache.put: KEY_CHAPTERLIST_SIZE = 0\n"));
        // The editor gets a message pointing to the committed tab, and the cached chapter ends as
        // null.
        assertTrue(rest.contains("\"message\":\"请切换到已提交页签，选择章节打回后可显示待提交章节。\"") && rest.endsWith("KEY_CHAPTER_VUE = null\n"), out);
    }
    /**
     * The local tab shows the model picker and lists no parameter; the global tab hides the picker
     * and lists them.
     */
    @Test
    void parameterListsLocalTabShowsTheModelPickerAndNoGlobalParameter() throws Exception {
        // The model is set before the tabs are switched, so the local tab can filter by model 22.
        String out = Launcher.run("form", "fidm_config", PKG + "config.DMConfigListPlugin", J17Data.copy(), "app:fidm", "field:model=fidm_model",
                "set:model=22", "tabselect:tabap=localparameter", "show:entryentity", "tabselect:tabap=globalparameter", "show:entryentity");
        // both parameters (FIDM01, FIDM02) are global: the model's own tab lists none
        assertTrue(out.contains("setVisible: [model] = true\nsetEnable: [entryentity] = false\nshow: entryentity = []\n"), out);
        // On the global tab the picker is hidden and FIDM01 is listed first.
        assertTrue(out.contains("setVisible: [model] = false\nsetEnable: [entryentity] = false\nshow: entryentity = [{number=FIDM01,"), out);
    }
}
