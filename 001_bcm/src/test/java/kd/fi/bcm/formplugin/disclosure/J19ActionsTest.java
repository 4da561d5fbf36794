/*
 * Drives disclosure form plugins end to end and checks what they show and store. Each test hands
 * Launcher.run a form id, a plugin class name, a data file and a chain of step strings, such as
 * setting a field, clicking, picking from an F7, closing a dialog with a result or answering a
 * confirm. It then checks the returned transcript, one UI call per line, by prefix, suffix,
 * containment or regular expression. Where a step writes, the test reads the data file back
 * afterwards with J13Data.read, J08Data.read or the stored helpers. Data files come from the copy
 * helpers or from J08Data.join, and some tests edit the JSON with fastjson and write it back
 * before the run so the plugin takes a particular branch.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.log.api.ILogService;
import kd.fi.bcm.formplugin.disclosure.perm.FidmRoleEditPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateEditPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J17..J21 actions. On the records j17/disclosure.json, j19/disclosure.json, j17/disclosure-j18.json: the template's report-name rule
 * rows and catalog picker, the report flow through audit and archive, my-report list after generation, the design page's save-as-chapter and
 * data set filter, an enum variable's default row, the data set guide's member list, a multi-value data set's row formula, a component
 * published to the home page, the disclosure role editor.
 * <p>
 * On those records, j19/disclosure-cube.json and j17/model100.json: data set details, searches that step through hits, the model list and guide,
 * my-report links, variables (member default, refusals, copies), design page editor events, report editor reset/refresh,
 * generation pickers and ranges, template copies, the read-only report view, the permission cache log, the WPS middle page.
 * <p>
 * J19: the dimension guide for a user who is no administrator of model 100, granted only South of Entity,
 * whose default is no permission (j19/member-perm.json, on j19/disclosure.json and j19/south.json).
 * J17 dimension page, on j17/model100.json and j19/entity-branch.json (North's child Branch).
 * <p>
 * On the existing records and j19/ additions: the lists' row clicks on a record the user may only read
 * (readonly.json: data set 5001, template 11, component 9001 and chapter 501 in permission class 950, which gives user 1 read only, who
 * administers no disclosure model here); catalogs the user may only read (catalog-readonly.json, ids past the int range as the platform's
 * are, since the lists keep read-only ids as JSON); the model guide's financial model list (guide-rpt.json: models with the user's model
 * permission, a single, a shared and a consolidation one, and a single one without); lists of another model (model24.json: a model user
 * 1 does not administer, without template catalogs, with a data set, a permission class and a variable) and a user's model list
 * (userrole.json); the integration source list's filter (isng2.json: a second source); catalogs' permission classes (permclass22.json:
 * catalog 62 in class 950); the role list of a disclosure administrator (roles.json).
 */
class J19ActionsTest {

    /**
     * The role is saved through the edit plugin's save operation, and nothing is logged under the
     * role form's id. The two asserts cover both halves: the stored record gains number R9, and
     * ILogService.Local.LOGS holds no entry whose business object is fidm_perm_role.
     */
    @Test
    void disclosureRoleIsSavedWithoutAPermissionLog() throws Exception {
        // The same data string is passed to the run and to J17Data.stored, so the saved role is
        // read back from the file that the run wrote.
        String data = J17Data.copy();
        String out = Launcher.run("form", "fidm_perm_role", FidmRoleEditPlugin.class.getName(), data, "app:fidm", "set:number=R9", "set:name=Viewer", "op:save");
        // Both the transcript prefix and the stored number must hold. The transcript is the assert
        // message, so a failure shows what the form did.
        assertTrue(out.startsWith("operation: save fidm_perm_role ") && J17Data.stored(data).contains("\"number\":\"R9\""), out);
        // Only the business object id is compared, so a log entry of any other form does not count
        // against this test.
        assertTrue(ILogService.Local.LOGS.stream().noneMatch(log -> "fidm_perm_role".equals(log.getBizObjID())));
    }

    /**
     * Drives the report-name rule entry: two rows are added, and moving up from row 0 or down from
     * row 1 must be refused at the edges. Each row's field name then decides which of the value
     * and valuetype cells are editable, and the template catalog F7 must open on the current
     * catalog and take the picked one.
     */
    @Test
    void reportNameRulesEnableTheirCellsByFieldTellTheRowEndsAndPickTheCatalog() throws Exception {
        // Row 0 gets fieldname val and row 1 gets dat, then row 1 is cleared before clicking
        // valuetype. The expected tip asking to choose a field name first depends on that empty
        // field name. The catalog picker is then closed with id 61 while templateCatalogId is 62.
        String out = Launcher.run("form", "fidm_template", DiscTemplateEditPlugin.class.getName(), J17Data.copy(), "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22", "param:templateCatalogId=62",
                "field:reportnamedefined.fieldname=text", "item:addnew", "item:addnew", "select:reportnamedefined=0", "item:moveup",
                "set:reportnamedefined.fieldname[0]=val", "select:reportnamedefined=1", "item:movedown", "set:reportnamedefined.fieldname[1]=dat",
                "set:reportnamedefined.fieldname[1]=", "click:valuetype", "f7:templatecatalog", "closed:fidm_tmplcatalogselect={\"id\":\"61\"}");
        // These are the tips shown when the row is already the first and cannot move up, and when
        // it is already the last and cannot move down. They come from the moveup on row 0 and the
        // movedown on row 1.
        assertTrue(out.contains("showTipNotification: 该行已经是第一行，不能上移。\n") && out.contains("showTipNotification: 该行已经是最后一行，不能下移。\n"), out);
        // Field name val enables the value cell and disables valuetype on row 0.
        assertTrue(out.contains("setEnable: [value][0] = true\nsetEnable: [valuetype][0] = false\n"), out);
        // Field name dat does the opposite on row 1: value is disabled and valuetype is enabled.
        assertTrue(out.contains("setEnable: [value][1] = false\nsetEnable: [valuetype][1] = true\n"), out);
        // The catalog picker opens focused on the template's catalog 62 and carries modelId 22.
        // The tip about the missing field name comes just before it, from the click on valuetype.
        assertTrue(out.contains("showTipNotification: 请先选择字段名称。\nshowForm: fidm_tmplcatalogselect {focusnodeid=62, modelId=22}\n"), out);
        // The id the picker hands back becomes the template's catalog.
        assertTrue(out.contains("setValue: templatecatalog = 61\n"), out);
    }

    /**
     * Walks report 33 through submit, audit, archive, unaudit, cancel archive and unaudit. The
     * first unaudit must fail because the report is archived, and the field change log must then
     * hold one entry for each operation that went through.
     */
    @Test
    void auditedReportIsArchivedAndMustBeUnarchivedBeforeItIsUnaudited() throws Exception {
        String data = J17Data.copy();
        // A mutable list is needed because the loop below appends three steps for each operation
        // before the array is built.
        java.util.List<String> steps = new java.util.ArrayList<>(java.util.Arrays.asList("form", "fidm_myreport",
                kd.fi.bcm.formplugin.disclosure.report.DmMyReportListPlugin.class.getName(), data, "app:fidm", "field:model=fidm_model", "param:model=22"));
        // Each item is a button suffix and a letter. As the expected log shows, the letter is both
        // the callback id's suffix and the operation code stored in the change log. For example,
        // "submit A" yields item:btn_submit and closed:updateReportStatuscallBackId_A={}.
        for (String op : "submit A,audit C,archiver E,unaudit D,cancelarchiver F,unaudit D".split(",")) {
            steps.addAll(java.util.Arrays.asList("select:billlistap=fidm_report:33", "item:btn_" + op.split(" ")[0],
                    "closed:updateReportStatuscallBackId_" + op.split(" ")[1] + "={}"));
        }
        // Six operations give eighteen steps after the seven opening ones, and all of them run in
        // one session on the same data file.
        String out = Launcher.run(steps.toArray(new String[0]));
        // This is the refusal for the first unaudit, D: unaudit only works on an audited report
        // that is not archived.
        assertTrue(out.contains("showMessage: 报告 Report1 反审核失败，反审核只能操作已审核状态且未归档的报告。\n"), out);
        // substring(5) drops the "data:" prefix, leaving the file path that the copy helper
        // produced.
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j13.J13Data.read(java.nio.file.Paths.get(data.substring(5)));
        StringBuilder log = new StringBuilder();
        // Each change log row adds its operation code, its new value and a space. The order is the
        // order in which the rows are stored.
        records.getJSONArray("fidm_fieldchangelog").forEach(r -> log.append(((com.alibaba.fastjson.JSONObject) r).getString("operation"))
                .append(((com.alibaba.fastjson.JSONObject) r).getString("newvalue")).append(' '));
        // There are five entries for six operations, because the refused first unaudit writes
        // none. Archive stores 是 (yes) and cancel archive stores 否 (no), and the second unaudit
        // returns the status to submitted (已提交).
        assertEquals("A已提交 C已审核 E是 F否 D已提交 ", log.toString());
        // After the last unaudit, report 33 ends with status 2.
        assertEquals("2", records.getJSONArray("fidm_report").getJSONObject(0).getString("status"));
    }

    /**
     * With chapter 501 focused in the template's chapter tree, save-as-chapter opens the chapter
     * form in saveas mode on that chapter and model 100. Closing it with new id 601 ends with a
     * success tip.
     */
    @Test
    void designPageOpensTheChapterForSavingIntoTheRepository() throws Exception {
        String out = Launcher.run("form", "fidm_wpsdesign", kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "nodeclick:treechapterlist=501", "click:btn_saveaschapter", "closed:chapter_save_as=601");
        // endsWith pins these as the last two calls, so nothing else may follow the success
        // notification.
        assertTrue(out.endsWith("showForm: fidm_chapter {chapterId=501, dmmodelid=100, KEY_MODEL_ID=100, chapter_operate=saveas}\nshowSuccessNotification: 保存成功。\n"), out);
    }

    /**
     * An enum variable with two rows, both numbered A, is refused at save. Once row 1 is
     * renumbered B and made the default, the save goes through. Only row 1 stays marked default,
     * and the variable's stored default value is B.
     */
    @Test
    void enumVariableKeepsOneDefaultRowAndRefusesARepeatedNumber() throws Exception {
        String data = J17Data.copy();
        // DISC_MODEL_ID is passed as a quoted JSON string. isdefault is declared boolean so that
        // set:...=true lands as a boolean and not as text.
        String out = Launcher.run("form", "fidm_disc_variable", kd.fi.bcm.formplugin.disclosure.variable.VariableEditPlugin.class.getName(), data, "app:fidm",
                "param:DISC_MODEL_ID=\"22\"", "field:entryentity.isdefault=boolean", "set:number=V5", "set:name=Kind", "set:valuetype=5",
                "set:entryentity.enum_number[0]=A", "set:entryentity.enum_name[0]=Alpha", "set:entryentity.enum_number[1]=A", "set:entryentity.enum_name[1]=Beta",
                "set:entryentity.isdefault[0]=true", "item:btn_save", "set:entryentity.enum_number[1]=B", "set:entryentity.isdefault[1]=true", "show:entryentity",
                "item:btn_save");
        // The first save yields the duplicate enum number error (枚举项编码重复). The second ends by
        // returning OK to the parent.
        assertTrue(out.contains("showErrorNotification: 枚举项编码重复。\n") && out.endsWith("returnDataToParent: OK\n"), out);
        // Setting row 1's isdefault cleared row 0's, so one default row remains.
        assertTrue(out.contains("show: entryentity = [{enum_number=A, enum_name=Alpha, isdefault=false}, {enum_number=B, enum_name=Beta, isdefault=true}]\n"), out);
        String stored = J17Data.stored(data);
        // [^]]* forbids a closing bracket between V5's number and its defaultvalue, which keeps
        // the match inside V5's own record and its array.
        assertTrue(stored.matches(".*\"number\":\"V5\"[^]]*\"defaultvalue\":\"B\".*"), stored);
    }

    /**
     * The data set dimension guide must refuse a delete with no row and a step with no search. It
     * must tell the first and last hits while stepping, and show the expression after each add or
     * remove. The expected expressions are traced below.
     */
    @Test
    void dataSetGuideAddsAndRemovesMembersAndStepsThroughSearchHits() throws Exception {
        // addoneb comes before any member is focused, and imagedown comes before any search. These
        // two produce the two tips checked first.
        String out = Launcher.run("form", "fidm_dataset_dim_guide", kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetDimGuidePlugin.class.getName(),
                J19Data.copy(), "app:fidm", "param:modelId=100", "init:viewcombo=\"self\"", "click:addoneb", "click:imagedown", "search:searchap=e",
                "click:imageup", "click:imagedown", "click:imagedown", "focus:membertreeap=2001", "click:addoneb", "click:addallb", "select:entryentity=0",
                "click:deloneb", "click:delallb");
        // These are "select a data row first" and "search for the content first", in that order.
        assertTrue(out.contains("showTipNotification: 请先选择操作数据行。\nshowTipNotification: 请先搜索需要的内容。\n"), out);
        // After searching "e", imageup at the first hit and imagedown past the last hit each give
        // their end tip.
        assertTrue(out.contains("showTipNotification: 当前选中的是第一条内容。\n") && out.contains("showTipNotification: 当前选中的是最后一条内容。\n"), out);
        StringBuilder expressions = new StringBuilder();
        // Only lines setting dimexpresssion are kept. Each value is followed by "|", so an empty
        // value shows as an empty slot between separators.
        for (String line : out.split("\n")) {
            // 27 is the length of "setValue: dimexpresssion = ": 10 for "setValue: ", 14 for the
            // field id and 3 for " = ".
            expressions.append(line.startsWith("setValue: dimexpresssion = ") ? line.substring(27) + "|" : "");
        }
        // Four values are shown in order. Adding member 2001 gives E.E01, add all gives
        // E.{E01;Entity}, removing row 0 leaves E.Entity, and remove all gives an empty
        // expression, which makes the trailing "||".
        assertEquals("E.E01|E.{E01;Entity}|E.Entity||", expressions.toString());
    }

    /**
     * On the multi-value data set editor, typing a formula into a row whose type is 1 is undone,
     * and selecting the row opens a list F7. The picked data set fills the formula text, and
     * switching the row to type 2 clears it again.
     */
    @Test
    void typedFormulaOfASingleValueRowIsUndoneAndItsTypeChangeClearsThePickedDataSet() throws Exception {
        // type is passed as the quoted string "2", and the picker is closed with one
        // fidm_dataset_single row, id 5002.
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", kd.fi.bcm.formplugin.disclosure.dataconfig.DateSetMultiValueEditPlugin.class.getName(),
                J19Data.copy(), "app:fidm", "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:entryentity.formulatype[0]=1", "row:entryentity=0",
                "set:entryentity.formulatext[0]=abc", "show:entryentity", "closed:fidm_dataset_single_0=rows:fidm_dataset_single:5002",
                "set:entryentity.formulatype[0]=2", "show:entryentity");
        // bos_listf7 opens on the row selection. The typed "abc" is already gone when the entry is
        // shown, and single stays 0.
        assertTrue(out.contains("showForm: bos_listf7\nshow: entryentity = [{formulatype=1, formulatext=, single=0}]\n"), out);
        // The picked row's number DS1 is written into formulatext[0]. After the type change to 2
        // the text is empty again, and that is the final line.
        assertTrue(out.contains("setValue: formulatext[0] = DS1\n") && out.endsWith("show: entryentity = [{formulatype=2, formulatext=, single=0}]\n"), out);
    }

    /**
     * The design page's data set filter event must refuse a data set that is not multi-row. The
     * test then makes the stored data set multi-row and repeats the event, so the filter dialog
     * opens, and its result comes back to the page as readable text.
     */
    @Test
    void designPageFiltersAMultiRowDataSetAndShowsTheFilterAsText() throws Exception {
        // The test edits this file below, so it takes its own copy and does not share J19Data's.
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j19", "disclosure.json");
        // This first run uses the record as stored, whose type makes the page refuse it with the
        // "must be multi-row" tip (必须是多行).
        String single = filter("data:" + file);
        assertTrue(single.contains("showTipNotification: 选择的“数据集”必须是多行。\n"), single);
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j13.J13Data.read(file);
        // The first fidm_dataset row becomes type "2", which this test uses as the multi-row type,
        // and the file is written back before the second run.
        records.getJSONArray("fidm_dataset").getJSONObject(0).put("type", "2");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        // The dialog is closed with a JSON array holding one condition: Entity equals member
        // number E01. The escaping nests that JSON inside a quoted step value.
        String out = filter("data:" + file, "closed:fidm_dsfilter_entry=\"[{\\\"link\\\":\\\"and\\\",\\\"dimensionId\\\":3000000001001,"
                + "\\\"dimensionNumber\\\":\\\"Entity\\\",\\\"condition\\\":\\\"=\\\",\\\"memberNumber\\\":\\\"E01\\\"}]\"");
        // The dialog opens with an empty filter list for data set 5001 on model 100.
        assertTrue(out.contains("showForm: fidm_dsfilter_entry {filter=[], dmmodelid=100, datasetId=5001, KEY_MODEL_ID=100}\n"), out);
        // The condition comes back as text with the member's name North in place of its number
        // E01, where 等于 means equals. The result event is tagged DATA_DS_FILTER_RESULT.
        assertTrue(out.contains("\"datesetFilterItemsStr\":\"Entity 等于 North\",\"dsId\":\"5001\"},") && out.contains("\"dataType\":\"DATA_DS_FILTER_RESULT\""), out);
    }

    /**
     * Opens the design page on template 11 and fires EVENT_DS_FILTER for data set 5001, then adds
     * any further steps given. Both runs of the filter test share this opening.
     */
    private static String filter(String data, String... more) {
        return J17Data.run(new String[] {"form", "fidm_wpsdesign", kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin.class.getName(), data, "app:fidm",
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "custom:customcontrolap=EVENT_DS_FILTER,{\"primaryKey\":\"k1\",\"itemId\":\"i1\",\"dsId\":\"5001\"}"}, more);
    }

    /**
     * Closing the generate page with the f7Info of the report just made sets year, period and
     * entity on the my-report list, so the list follows that report. The f7Info value is itself a
     * JSON string nested inside the close result.
     */
    @Test
    void myReportListTakesTheMembersOfTheReportJustGenerated() throws Exception {
        String out = Launcher.run("form", "fidm_myreport", kd.fi.bcm.formplugin.disclosure.report.DmMyReportListPlugin.class.getName(), J19Data.copy(),
                "app:fidm", "field:model=fidm_model", "param:model=100", "nodeclick:treeview=11",
                "closed:close_generate_page={\"f7Info\":\"{\\\"year\\\":3001,\\\"period\\\":4001,\\\"entity\\\":2001}\"}", "show:entity");
        // Year 3001 and period 4001 are set as ids from the f7Info.
        assertTrue(out.contains("setValue: year = 3001\n") && out.contains("setValue: period = 4001\n"), out);
        // The entity comes back as the full member: id 2001 is member E01, North.
        assertTrue(out.contains("show: entity = bcm_entitymembertree{id=2001, number=E01, name=North,"), out);
    }

    /**
     * Publishing two selected components to the home page is refused. With one selected, component
     * 602 alone is stored with publishapphome 1.
     */
    @Test
    void oneComponentIsPublishedToTheHomePage() throws Exception {
        String data = "data:" + kd.fi.bcm.j13.J13Data.copy("j17", "disclosure-j18.json");
        String out = Launcher.run("form", "fidm_modulerepositorylist", kd.fi.bcm.formplugin.disclosure.module.ModuleRepositoryListPlugin.class.getName(), data,
                "app:fidm", "param:dmmodelid=22", "select:billlistap=fidm_modulerepository:601,602", "item:publishapphome",
                "select:billlistap=fidm_modulerepository:602", "item:publishapphome");
        // This is the tip that only a single component can be published to the home page
        // (只能选择单个组件发布到首页).
        assertTrue(out.contains("showTipNotification: 只能选择单个组件发布到首页\n"), out);
        String stored = J17Data.stored(data);
        // The first part places 602's record right after a record whose description is "d". The
        // second asserts that the records array ends with publishapphome 1.
        assertTrue(stored.contains("\"description\":\"d\"},{\"id\":602,") && stored.contains("\"publishapphome\":1}]"), stored);
    }

    /**
     * Plugin classes from here on are named by string under this package, not through class
     * literals.
     */
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    /**
     * Typing details for a multi-row data set parses the quoted key-value pairs into the
     * expression, group, order and top fields. Details that carry only the expression are refused
     * with a business exception.
     */
    @Test
    void typedDetailsOfAMultiRowDataSetFillItsFieldsAndAShortOneIsRefused() throws Exception {
        // The details string names the dimension combination, measure, group field, order field
        // and top count, each value in single quotes.
        String out = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", J19Data.copy(), "app:fidm",
                "field:datasrcid=long", "field:showdetails=boolean", "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:showdetails=true",
                "set:datasrctype=1", "set:datasrcid=100",
                "set:details=维度组合='E.E01', 度量值='FMONEY', 分组字段='Entity', 排序字段='Entity', 前几数据='5'", "set:details=维度组合='E.E01'");
        // a multi-row data set's details show its group, order and top fields, not the default value
        assertTrue(out.contains("setVisible: [expression, mulvalue, groupby, orderby, top, radioasc, radiodesc] = true\nsetVisible: [defvalue] = false\n"), out);
        // Each parsed value must appear as its own setValue line. For example, 前几数据='5' becomes
        // top = 5.
        for (String value : new String[] {"expression = E.E01", "groupby = Entity", "orderby = Entity", "top = 5"}) {
            assertTrue(out.contains("setValue: " + value + "\n"), out);
        }
        // This exception says the number of parameters in the fetch expression does not match the
        // number required. The second details string gives one of the five, and the exception is
        // the last line.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 取数表达式中参数数量与应有数量不符，请检查取数表达式设置。\n"), out);
    }

    /**
     * The template catalog picker refuses "search next" before anything is typed. It then steps
     * through the hits for "A", tells the last one, and hands back the focused catalog on confirm.
     */
    @Test
    void templateCatalogPickerStepsThroughTheSearchHitsAndConfirmsTheFocusedOne() throws Exception {
        // focusnodeid 62 selects the starting catalog. Four clicks on "search next" and one on
        // "search before" follow the search.
        String out = Launcher.run("form", "fidm_tmplcatalogselect", PKG + "template.DiscTemplateCatalogSelectPlugin", J17Data.copy("/j17/disclosure-j18.json"),
                "app:fidm", "param:modelId=22", "param:focusnodeid=\"62\"", "click:searchnext", "search:searchap=A", "click:searchnext", "click:searchnext",
                "click:searchnext", "click:searchbefore", "click:btn_confirm");
        // This is the tip to type what to search for and press Enter.
        assertTrue(out.contains("showTipNotification: 请先输入需要搜索的内容后按回车键。\n"), out);
        // Stepping past the last hit gives the last-content tip. At some point focus = 2 is shown.
        assertTrue(out.contains("focus = 2\n") && out.contains("showTipNotification: 当前选中的是最后一条内容。\n"), out);
        // After searchbefore the focus is on catalog 62, Annual, under 61, and confirm returns it.
        assertTrue(out.endsWith("returnDataToParent: {id=62, text=Annual, parentid=61}\n"), out);
    }

    /**
     * The model list's add opens the model guide. Enable needs exactly one selected model: none
     * asks for a row, and two are refused.
     */
    @Test
    void modelListOpensTheGuideAndActsOnExactlyOneModel() throws Exception {
        String out = Launcher.run("form", "fidm_modellist", PKG + "model.DiscModelListPlugin", J17Data.copy(), "app:fidm", "param:dmmodelid=22",
                "item:btn_addnew", "item:btn_enable", "select:billlistap=fidm_model:22,fidm_model:23", "item:btn_enable");
        // The three lines come from add, from enable with no selection ("please select a row") and
        // from enable with models 22 and 23 ("only one may be selected"), in that order.
        assertTrue(out.endsWith("showForm: fidm_modelguide\nshowErrorNotification: 请选择具体行。\nshowErrorNotification: 只能选中一个体系。\n"), out);
    }

    /**
     * The status link opens the flow log list, the attachment flag link opens the upload page with
     * the report's key, and the name link and the report_cat button each open the report by URL
     * with model 22 and report 33.
     */
    @Test
    void myReportLinksOpenTheFlowLogTheUploadPageAndTheReport() throws Exception {
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J17Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=22", "hyperlink:billlistap=status,fidm_report:33", "hyperlink:billlistap=attachmentflag,fidm_report:33",
                "hyperlink:billlistap=name,fidm_report:33", "select:billlistap=fidm_report:33", "item:report_cat");
        // The flow log list and then the upload page, from the first two hyperlinks.
        assertTrue(out.contains("showForm: fidm_fieldchangelog_list\nshowForm: fidm_report_upload {pkId=33}\n"), out);
        // report_cat opens fidm_cat_report.
        assertTrue(out.contains("openUrl: fidm_cat_report?hideAddressBar=true&KEY_MODEL_ID=22&report_id=33&dmmodelid=22&appId=fidm"), out);
        // The name link opens fidm_report_edit with the same parameters.
        assertTrue(out.contains("openUrl: fidm_report_edit?hideAddressBar=true&KEY_MODEL_ID=22&report_id=33&dmmodelid=22&appId=fidm"), out);
    }

    /**
     * Choosing value type 4 and an Entity dimension opens the member F7 restricted to model 100.
     * Pressing add-new saves the variable first, with the picked member's id as its default, and
     * then starts a new one.
     */
    @Test
    void memberVariableIsSavedWithThePickedMemberAsDefaultBeforeANewOneStarts() throws Exception {
        String data = J19Data.copy();
        // disc_dim is set to the Entity dimension's id. The member F7 is then opened and member
        // 2001 is set directly.
        String out = Launcher.run("form", "fidm_disc_variable", PKG + "variable.VariableEditPlugin", data, "app:fidm", "param:DISC_MODEL_ID=\"100\"",
                "field:membervalue=bcm_entitymembertree", "field:disc_dim=text", "control:membervalue=plugin", "set:number=V7", "set:name=Unit",
                "set:valuetype=4", "set:disc_dim=3000000001001", "f7:membervalue", "set:membervalue=bcm_entitymembertree:2001", "item:btn_addnew");
        // The dimension choice sets the member type to the entity member tree, and the F7 is
        // filtered to model 100.
        assertTrue(out.contains("setValue: dimmembertype = bcm_entitymembertree\nf7: membervalue bcm_entitymembertree {} [model = 100] []\n"), out);
        // The success tip comes from the implicit save. Marking isNew in the page cache is the
        // very last call.
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n") && out.endsWith("pageCache.put: isNew = true\n"), out);
        // The stored default value is the member id 2001, not its number.
        assertTrue(J19Data.stored(data).contains("\"number\":\"V7\",\"name\":\"Unit\",\"valuetype\":\"4\",\"defaultvalue\":\"2001\""), J19Data.stored(data));
    }

    /**
     * In the dimension page, stepping with no search asks for a number or name. After searching
     * "a", two steps down reach the last hit and two steps up return to the first.
     */
    @Test
    void dimensionMemberSearchStepsThroughItsHitsAndTellsTheEnds() throws Exception {
        // Dimension 301 is clicked in the tree and row 0 of the member entry is selected before
        // the search.
        String out = Launcher.run("form", "fidm_dimension", PKG + "dimension.DiscDimensionManagerPlugin", "data:" + kd.fi.bcm.j13.J13Data.copy("j17", "model100.json"),
                "app:fidm", "param:dmmodelid=22", "field:dmmodel=fidm_model", "field:includesubordinates=boolean", "field:includeextsubordinates=boolean",
                "set:dmmodel=22", "nodeclick:treeviewap=301", "click:imagedown", "row:treeentryentity=0", "search:searchap=a", "click:imagedown",
                "click:imagedown", "click:imageup", "click:imageup");
        // The tip comes from imagedown before the search. The search text is then kept in the page
        // cache under "search".
        assertTrue(out.contains("showTipNotification: 请输入编码或名称后按回车键。\npageCache.put: search = {\"searchFields\":[],\"text\":\"a\"}\n"), out);
        // Only the output after the search is checked, so the earlier tip cannot satisfy the order
        // checks.
        String steps = out.substring(out.indexOf("\"text\":\"a\""));
        // The last-hit tip must come after a dimensionChange reset, that is, during the stepping
        // and not before it.
        assertTrue(steps.indexOf("showTipNotification: 当前选中的是最后一条内容。\n") > steps.indexOf("pageCache.put: dimensionChange = false\n"), out);
        // The run ends on the first-hit tip right after a dimensionChange reset, from the second
        // imageup.
        assertTrue(steps.endsWith("pageCache.put: dimensionChange = false\nshowTipNotification: 当前选中的是第一条内容。\n"), out);
    }

    /**
     * Batch generation over Entity with a fill type taken from the multi-member picker makes one
     * report for the member and one for the member below it.
     */
    @Test
    void batchGenerationOverAMemberAndAllBelowMakesOneReportForEach() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        String data = "data:" + kd.fi.bcm.j13.J13Data.copy("j19", "disclosure-cube.json");
        // The picker is closed with one row: member 3000000002000 (Entity) with filltypevalue1 50.
        // Year 3001 and period 4001 are set, and isedit is false before generate.
        Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", data, "app:fidm", "field:isedit=boolean", "param:modelId=100",
                "param:templateId=11", "param:type=\"batchgenerate\"", "control:entity=plugin", "click:entity",
                "closed:multiF7={\"okbtn\":\"true\",\"doc\":\"coll:[{\\\"mid1\\\":3000000002000,\\\"mname1\\\":\\\"Entity\\\",\\\"filltypevalue1\\\":50}]\"}",
                "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:isedit=false", "click:btn_generate");
        String stored = J19Data.stored(data);
        // Report names join the member name, the template name and a suffix: North-Tmpl1-1 and
        // Entity-Tmpl1-1.
        assertTrue(stored.contains("\"name\":\"North-Tmpl1-1\"") && stored.contains("\"name\":\"Entity-Tmpl1-1\""), stored);
    }

    /**
     * A new chapter that imports library chapter 501 is saved with copies of 501's chapter
     * variables, tied to the new chapter's id.
     */
    @Test
    void aNewChapterTakesTheVariablesOfTheLibraryChapterItImports() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // The import F7 is opened before it is set, so its filter is printed. The number and name
        // are set before the import choice and the save.
        String out = Launcher.run("form", "fidm_chapter", PKG + "chapter.ChapterPlugin", data, "app:fidm", "param:KEY_MODEL_ID=22", "param:templateId=11",
                "field:ctl_import_chapter=fidm_chapter", "f7:ctl_import_chapter", "set:number=C3", "set:name=Chap3",
                "set:ctl_import_chapter=fidm_chapter:501", "op:save");
        // The import F7 is limited to model 22, template 0 and a group other than 0, so it offers
        // only library chapters.
        assertTrue(out.contains("f7: ctl_import_chapter fidm_chapter {} [model = 22, template = 0, group != 0] []\n"), out);
        // The new chapter's id is whatever follows the last "returnDataToParent: ", whose length
        // is 20.
        String id = out.substring(out.lastIndexOf("returnDataToParent: ") + 20).trim();
        // Variable V3 of chapter 501 now exists with scope 2 and default z and points to the new
        // chapter's id.
        assertTrue(J17Data.stored(data).contains("\"number\":\"V3\",\"name\":\"Var3\",\"scope\":\"2\",\"valuetype\":\"1\",\"defaultvalue\":\"z\",\"chapterid\":" + id),
                J17Data.stored(data));
    }

    /**
     * Copying template 11 a second time in the same session warns that the copy's number exists,
     * and confirming opens the copy dialog. The copy dialog itself then stores a new template T5
     * together with chapter C1.
     */
    @Test
    void aSecondTemplateCopyAsksForANewNumberAndASavedTemplateOpensItsDesigner() throws Exception {
        String select = "select:billlistap=fidm_template:11";
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // The same row is selected before each copy. The second copy is the one that asks, and the
        // steps after it answer Yes, close the copy dialog and close the template form with id 11.
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", select, "item:bar_copy", select, "item:bar_copy", "confirm:copyTempalte_comfirm=Yes",
                "closed:fidm_data_copy=true", "closed:fidm_template=11");
        // The copy dialog gets copyId 11 and copyType 2, which is the type used for templates
        // here.
        assertTrue(out.contains("showConfirm: 您复制生成的报告模板编码已存在，是否继续？ [copyTempalte_comfirm]\nshowForm: fidm_data_copy {copyId=11, copyType=2, "), out);
        // Closing the template form opens its designer on number T1 and file name Tmpl1.
        // catalogPerm is null because no catalog permission was worked out on this path.
        assertTrue(out.endsWith("showSuccessNotification: 复制成功。\nopenUrl: fidm_webofficedesign?hideAddressBar=true&number=T1&fileName=Tmpl1&templateID=11"
                + "&catalogPerm=null&KEY_MODEL_ID=22&appId=fidm\n"), out);
        // the copy dialog copies the template with its chapter under the typed number
        Launcher.run("form", "fidm_data_copy", PKG + "base.DisclosureDataCopy", data, "app:fidm", "param:dmmodelid=22", "param:copyId=11",
                "param:copyType=\"2\"", "set:number=T5", "set:name=Tmpl5", "click:btnok");
        // The regex needs C1's record before a template object whose number is T5. [^}]* keeps T5
        // inside that object.
        assertTrue(J17Data.stored(data).matches(".*\"number\":\"C1\",\"name\":\"Chap1\".*\"template\":\\{[^}]*\"number\":\"T5\".*"), J17Data.stored(data));
    }

    /**
     * The variable list behaves the same way: the second copy of variable 701 warns about the
     * existing number and opens the copy dialog with copyType 1.
     */
    @Test
    void aSecondVariableCopyAsksForANewNumber() throws Exception {
        String select = "select:billlistap=fidm_disc_variable:701";
        String out = Launcher.run("form", "fidm_disc_variablelist", PKG + "variable.VariableListPlugin", J17Data.copy("/j17/disclosure-j18.json"),
                "app:fidm", "param:dmmodelid=22", select, "item:btn_copy", select, "item:btn_copy", "confirm:callbackid_copyval=Yes", "closed:fidm_data_copy=true");
        // The whole tail is pinned: the confirm, the dialog with copyId 701 and model 22, then the
        // success tip after it closes.
        assertTrue(out.endsWith("showConfirm: 您复制生成的全局变量编码已存在，是否继续？ [callbackid_copyval]\n"
                + "showForm: fidm_data_copy {copyId=701, copyType=1, dmmodelid=22}\nshowSuccessNotification: 复制成功。\n"), out);
    }

    /**
     * With reportperm 2 the read-only report view refuses flow actions such as submit, yet it
     * still opens the base info form, and closing that form reports success.
     */
    @Test
    void aReadOnlyReportViewRefusesFlowActionsButOpensItsBaseInfo() throws Exception {
        String out = Launcher.run("form", "fidm_webofficereport_view", PKG + "weboffice.WebOfficeReportViewPlugin", J19Data.copy(), "app:fidm",
                "param:report_id=33", "param:KEY_MODEL_ID=100", "param:reportperm=\"2\"", "item:btn_submit", "item:btn_baseinfo",
                "closed:report_baseinfor_closed=true");
        // Two no-write-permission tips come before the base info form. That form receives the
        // model, the report and reportperm 2, and closing it with true gives 修改成功 (modified).
        assertTrue(out.endsWith("showTipNotification: 您没有该报告的读写权限。\nshowTipNotification: 您没有该报告的读写权限。\n"
                + "showForm: fidm_report_baseinfo {modelId=100, report_id=33, reportperm=2}\nshowSuccessNotification: 修改成功。\n"), out);
    }

    /**
     * Clearing the permission cache from the user group list writes a log entry under that form,
     * named by the CLEARPERMCACHE operation.
     */
    @Test
    void clearingTheDisclosurePermissionCacheIsLogged() throws Exception {
        Launcher.run("form", "fidm_usergroup_user", PKG + "perm.FidmUserGroupTreeListPlugin", J19Data.copy(), "app:fidm", "item:btn_clearcache");
        // Both the form id and the operation name must match on one entry.
        assertTrue(kd.bos.log.api.ILogService.Local.LOGS.stream().anyMatch(log -> "fidm_usergroup_user".equals(log.getBizObjID())
                && kd.fi.bcm.common.enums.log.OpItemEnum.CLEARPERMCACHE.getName().equals(log.getOpName())));
    }

    /**
     * In the model guide, model source 2 on the first page switches the lists and then is refused
     * as unsupported. "Next" on the last page asks whether to leave.
     */
    @Test
    void modelGuideRefusesASimpleModelAndAsksToLeaveAtItsLastStep() throws Exception {
        // tabpages declares the guide's three pages in order, so the plugin can tell which one is
        // last.
        String[] guide = {"form", "fidm_modelguide", PKG + "model.DiscModelGuide", J17Data.copy(), "app:fidm",
                "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2"};
        String simple = J17Data.run(guide, "tab:guidecontent=tabpageap", "set:modelfrom=2", "click:btnnext");
        // Source 2 hides the first list and shows the second. startsWith makes these the first two
        // calls.
        assertTrue(simple.startsWith("setVisible: [billlistap1] = false\nsetVisible: [billlistap2] = true\n"), simple);
        // This exception says the feature is not supported yet.
        assertTrue(simple.endsWith("exception: kd.bos.exception.KDBizException: 该功能目前不支持，敬请期待。\n"), simple);
        // equals requires the confirm to be the only output of this run, with callback
        // exitGuideCallBack.
        assertTrue(J17Data.run(guide, "tab:guidecontent=tabpageap2", "click:btnnext").equals("showConfirm: 向导已完成，是否退出本页? [exitGuideCallBack]\n"));
    }

    /**
     * On the design page with chapter 501 focused, custom events open the chapter variable and the
     * data set editors and the data set preview, insert a copy of component 601, and delete
     * variable V3 after a confirm.
     */
    @Test
    void designPageOpensTheChaptersVariableAndDataSetInsertsAComponentAndDeletesTheVariable() throws Exception {
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j17", "disclosure-j18.json");
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j13.J13Data.read(file);
        records.getJSONArray("fidm_modulerepository").getJSONObject(0).put("properties", "{\"type\":\"1\",\"text\":\"x\"}");
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String event = "custom:customcontrolap=";
        // Each custom event passes a JSON payload naming its target. The delete is answered Yes
        // through callbackid_delVar_confirm.
        String out = Launcher.run("form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", "data:" + file, "app:fidm", "tab:tabap6=chapter_all",
                "param:templateID=11", "param:KEY_MODEL_ID=22", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "nodeclick:treechapterlist=501", event + "EVENT_VAR_EDIT,{\"id\":\"703\"}", event + "EVENT_DS_EDIT,{\"id\":\"5001\"}",
                event + "EVENT_DATASET_VIEW,{\"id\":\"5001\"}", event + "EVENT_MODULE_ADDITEM,{\"id\":\"601\",\"name\":\"Box\",\"primaryKey\":\"p\"}",
                event + "EVENT_VAR_DELETE,{\"id\":\"703\"}", "confirm:callbackid_delVar_confirm=Yes");
        // The variable form opens on variable 703 with scope 2 and chapter 501.
        assertTrue(out.contains("showForm: fidm_disc_variable {formId=fidm_disc_variable, DISC_MODEL_ID=22, varscop=2, pkId=703, chapterid=501, dmmodelid=22}\n"), out);
        // The data set editor opens with chapterid 0, and the preview opens with data set 5001
        // only.
        assertTrue(out.contains("showForm: fidm_dataset_multivalue_n {dmmodelid=22, chapterid=0, dataset_id=5001, scope=2,")
                && out.contains("showForm: fidm_previewds {dmmodelid=22, dataset_id=5001}\n"), out);
        // The inserted item joins the picked name Box with the stored text and type, gets a new
        // numeric id and keeps copyfrom pointing at 601.
        assertTrue(out.matches("(?s).*\\{\"data\":\\{\"name\":\"Box\",\"text\":\"x\",\"id\":\"\\d+\",\"type\":\"1\",\"copyfrom\":\\{\"id\":\"601\",.*"), out);
        // The confirm names V3 and Var3 as a chapter variable, and the success tip follows the
        // Yes.
        assertTrue(out.contains("showConfirm: 您正在删除编码为“V3”，名称为“Var3”的章节变量，是否继续？ [callbackid_delVar_confirm]\nshowSuccessNotification: 删除成功。\n"), out);
        // After the deletion no record with number V3 remains in the file.
        assertTrue(!kd.fi.bcm.j13.J13Data.read(file).toJSONString().contains("\"number\":\"V3\""));
    }

    /**
     * After a reset is confirmed, the report editor asks the online editor for chapter 501's
     * document. When the editor event hands back an upload URL, the chapter is previewed again
     * from that URL and no error is sent.
     */
    @Test
    void aResetReportChapterReopensInTheEditorOnTheDocumentTheEditorSendsBack() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        // The document is put into the temp file cache so the reset event can carry a URL that the
        // plugin can read.
        String upload = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("Chap1.docx",
                kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream("j19/chap1.docx"), 60);
        String out = Launcher.run("form", "fidm_wpsplugin_reportedit", PKG + "wpsplugin.WpsPluginReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_reset", "confirm:REPORT_RESET_CLOSEDCALLBACK=Yes",
                "custom:customcontrolap=EVENT_MODULEDATARESET,{\"pageConfig\":{\"saveUploadUrl\":\"" + upload + "\"}}");
        // The reset request names chapter 501 and is tagged DATA_MODULEDATARESET.
        assertTrue(out.contains("\"data\":{\"id\":501},") && out.contains("\"dataType\":\"DATA_MODULEDATARESET\""), out);
        // Only the output after the event is cached is searched, so the checks below apply to the
        // reload.
        String reloaded = out.substring(out.indexOf("KEY_EVENT_MODULEDATARESET"));
        // The reload uses the uploaded document's URL, is tagged DATA_PREVIEW_CHAPTER, and no
        // "error" key appears anywhere in the run.
        assertTrue(reloaded.contains("\"wpsUrl\":\"" + upload + "\"") && reloaded.contains("\"dataType\":\"DATA_PREVIEW_CHAPTER\"")
                && !out.contains("\"error\""), out);
    }

    /**
     * The WPS middle page builds the URL of the document form it was given and hands it to the
     * client control as DATA_MIDDLE. The fields listed in middlePagefields are carried along as
     * URL-encoded custom parameters.
     */
    @Test
    void wpsMiddlePageHandsTheClientTheUrlOfTheDocumentFormWithItsFields() throws Exception {
        // No data file is passed here; the page needs only its parameters. documentFormType and
        // report_id are the two fields named in middlePagefields.
        String out = Launcher.run("form", "fidm_wpsplugin_middle", PKG + "wpsplugin.WpsPluginMiddlePlugin", "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "param:documentFormType=\"4\"",
                "param:documentFormId=\"fidm_wpspluginreport_edit\"", "param:middlePagefields=\"report_id,documentFormType\"", "param:report_id=\"33\"");
        // The URL points at the local host on port 8080 and repeats the form id in both the query
        // and the dform fragment.
        assertTrue(out.contains("\"url\":\"http://localhost:8080/ierp/?formId=fidm_wpspluginreport_edit#/dform?formId=fidm_wpspluginreport_edit"
                + "&customParams=%7B%22documentFormType%22%3A%224%22%2C%22report_id%22%3A%2233%22%7D\"}") && out.contains("\"dataType\":\"DATA_MIDDLE\""), out);
    }

    /**
     * Refresh and exit consult the editor's "document changed" answer. An unchanged document
     * refreshes at once, while a changed one makes both actions ask before losing the changes.
     */
    @Test
    void reportEditorRefreshesAnUnchangedChapterAtOnceAndAsksBeforeLosingChanges() throws Exception {
        // The step is completed with false} or true}, giving the event payload {"data":false} or
        // {"data":true}.
        String changed = "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":";
        String out = Launcher.run("form", "fidm_wpsplugin_reportedit", PKG + "wpsplugin.WpsPluginReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_refresh", changed + "false}", "item:btn_refresh", changed + "true}", "item:btn_exit", changed + "true}");
        // This is the confirm that data has changed and the operation will lose it. Only the
        // callback id's ending differs between refresh and exit.
        String asked = "showConfirm: 数据已修改，本操作会丢失修改的内容，是否确认继续？ [callbackid_";
        // The first refresh with an unchanged document succeeds. The second, after a change, asks
        // through callbackid_report_refresh.
        assertTrue(out.contains("showSuccessNotification: 刷新成功。\n") && out.contains(asked + "report_refresh]\n"), out);
        // Exit with a changed document ends the run on the chapter_close confirm.
        assertTrue(out.endsWith(asked + "chapter_close]\n"), out);
    }

    /**
     * The generate page's year and period F7s leave out the LastYear, CurrentYear, LastPeriod and
     * CurrentPeriod markers and offer only ids 3001 and 4001.
     */
    @Test
    void generatePageOffersConcreteYearsAndPeriodsOfTheTemplateTheUserMayWrite() throws Exception {
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", J19Data.copy(), "app:fidm", "field:isedit=boolean",
                "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "control:year=plugin", "control:period=plugin",
                "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "f7:year", "f7:period");
        // Each filter limits the model and the dimension, leaves out the relative markers and
        // restricts ids to a single one.
        assertTrue(out.endsWith("f7: year bcm_fymembertree {} [model = 100 and (dimension = 3000000001002), number != LastYear and (number != CurrentYear), id in [3001]] []\n"
                + "f7: period bcm_periodmembertree {} [model = 100 and (dimension = 3000000001003), number != LastPeriod and (number != CurrentPeriod), "
                + "id in [4001]] []\n"), out);
    }

    /**
     * Each run opens a new variable and saves one invalid case, so every refusal is checked on its
     * own.
     */
    @Test
    void variableEditorRefusesACurrentMarkerInTextAMemberWithoutDimensionAndAnEmptyDefault() throws Exception {
        String[] open = {"form", "fidm_disc_variable", PKG + "variable.VariableEditPlugin", J17Data.copy(), "app:fidm", "param:DISC_MODEL_ID=\"22\"",
                "set:number=V10", "set:name=Unit"};
        // Type 1 is text: a default containing $ is refused with 文本类型变量的默认值不能含有$符.
        assertTrue(J17Data.run(open, "set:valuetype=1", "set:textareavalue=Year $CUR", "item:btn_save").endsWith("showErrorNotification: 文本类型变量的默认值不能含有$符。\n"));
        // Type 4 without a dimension asks for the dimension (请输入维度).
        assertTrue(J17Data.run(open, "set:valuetype=4", "item:btn_save").endsWith("showErrorNotification: 请输入维度。\n"));
        // Type 2 without a default asks for the default value (请输入默认值).
        assertTrue(J17Data.run(open, "set:valuetype=2", "item:btn_save").endsWith("showErrorNotification: 请输入默认值。\n"));
    }

    /**
     * On the permission class list, delete needs a selection. Export writes class PCA into a
     * workbook offered for download, import opens the import start page with the class import
     * plugin, and a confirmed delete removes PCA from the file.
     */
    @Test
    void permissionClassesAreExportedToAWorkbookOfferedForImportAndDeletedOnceConfirmed() throws Exception {
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j19", "disclosure.json");
        com.alibaba.fastjson.JSONObject records = kd.fi.bcm.j13.J13Data.read(file);
        // An import template row for bcm_permissionclass is added, which the export and import
        // buttons look up.
        records.put("bos_importtemplate", com.alibaba.fastjson.JSON.parseArray("[{\"id\":43,\"templatetype\":\"IMPT\",\"bizobject\":"
                + "{\"_entity\":\"bos_entityobject\",\"id\":\"bcm_permissionclass\",\"number\":\"bcm_permissionclass\",\"name\":\"Classes\"}}]"));
        // The host's metadata service answers the template's export layout; here the data file's answer.
        records.put("_services", com.alibaba.fastjson.JSON.parseObject("{\"fidm/MetadataService/getExportWriter\":"
                + "\"{\\\"name\\\":\\\"PermClass\\\",\\\"fields\\\":[\\\"number\\\",\\\"name\\\"]}\"}"));
        // The edited records go back to the file before the form runs.
        java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        String select = "select:billlistap=bcm_permissionclass:950";
        String out = Launcher.run("form", "fidm_permclasslist", PKG + "perm.FIDMPermissionClassList", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "item:btn_delete", select, "item:btn_export", "item:btn_import", "item:btn_delete", "confirm:forceDelete=Yes");
        String download = "client.addAction: download ";
        // The URL runs from just after "client.addAction: download " to the end of that line.
        String url = out.substring(out.indexOf(download) + download.length(), out.indexOf('\n', out.indexOf(download)));
        // The workbook is read from the temp file cache at that URL. Both resources close at the
        // end of the block.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            // Row index 4, the fifth row of the first sheet, is expected to hold PCA's number and
            // name.
            org.apache.poi.ss.usermodel.Row row = book.getSheetAt(0).getRow(4);
            // Cells are joined with "/" to compare both at once, and the joined text is the
            // failure message.
            assertTrue("PCA/Class A".equals(row.getCell(0) + "/" + row.getCell(1)), row.getCell(0) + "/" + row.getCell(1));
        }
        // The import page is for bcm_permissionclass on model 100 and lists
        // FidmPermissionClassImport among its plugins.
        assertTrue(out.contains("showForm: bos_importstart {BillFormId=bcm_permissionclass, ListName=权限类, modelid=100, plugins=[{Type=0, _Type_=Plugin, "
                + "ClassName=" + PKG + "perm.FidmPermissionClassImport,"), out);
        assertTrue(out.contains("showTipNotification: 请选中操作行。\n"), out);
        // The forced delete asks once, succeeds, and the success tip ends the run.
        assertTrue(out.endsWith("showConfirm: 您确认删除该权限类吗？ [forceDelete]\nshowSuccessNotification: 删除成功。\n"), out);
        assertTrue(!kd.fi.bcm.j13.J13Data.read(file).toJSONString().contains("\"PCA\""));
    }

    @Test
    void integrationSourceListOpensTheClickedSource() throws Exception {
        String out = Launcher.run("form", "fidm_isngmodellist", PKG + "dataconfig.ISNgModelListPlugin", J19Data.copy(), "app:fidm",
                "hyperlink:billlistap=number,bcm_isngmodel:5");
        // Clicking source 5's number opens that source's form with its id, as the run's last call.
        assertTrue(out.endsWith("showForm: bcm_isngmodel {id=5}\n"), out);
    }

    /**
     * Deleting a name rule row with none selected is refused. After two rows are filled and row 0
     * is selected, delete removes only that row.
     */
    @Test
    void aTemplateNameRuleRowIsDeletedOnlyOnceOneIsSelected() throws Exception {
        String out = Launcher.run("form", "fidm_template", PKG + "template.DiscTemplateEditPlugin", J17Data.copy(), "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22", "param:templateCatalogId=62",
                "field:reportnamedefined.fieldname=text", "item:delete", "item:addnew", "item:addnew", "select:reportnamedefined=0",
                "set:reportnamedefined.fieldname[0]=tnmname", "select:reportnamedefined=1", "set:reportnamedefined.fieldname[1]=dsqnum",
                "select:reportnamedefined=0", "item:delete", "show:reportnamedefined");
        // This is the tip to select a row (请选择一行), from the first delete.
        assertTrue(out.contains("showTipNotification: 请选择一行。\n"), out);
        // Only the last display of the entry is examined.
        String rows = out.substring(out.lastIndexOf("show: reportnamedefined = "));
        // Only the dsqnum row remains, and tnmname is gone.
        assertTrue(rows.endsWith("fieldname=dsqnum}]\n") && !rows.contains("tnmname"), out);
    }

    /**
     * The open array is reused, so both runs differ only in the sub-catalog tick box.
     */
    @Test
    void templateListShowsTheTemplatesOfSubCatalogsOnlyWhenTicked() throws Exception {
        String[] open = {"form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", "nodeclick:templatecatalog=61"};
        // With the box unticked, catalog 61 lists no template rows.
        assertTrue(!J17Data.run(open, "list@billlistap:number").contains("row: "));
        // Ticked, the list also takes sub-catalogs, so template 11 from catalog 62 under 61
        // appears.
        assertTrue(J17Data.run(open, "set:treecheckbox=true", "list@billlistap:number").endsWith("row: {id=11, number=T1}\n"));
    }

    /**
     * Both runs start from one saved-ready data set with formula F1. The first adds a second F1
     * and is refused; the second saves and opens the preview.
     */
    @Test
    void aMultiValueDataSetRefusesARepeatedFormulaNumberAndOnceSavedOpensItsPreview() throws Exception {
        String[] open = {"form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", J19Data.copy(), "app:fidm",
                "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:number=MV1", "set:name=Totals", "set:entryentity.formulanumber[0]=F1",
                "set:entryentity.formulaname[0]=Sum", "set:entryentity.formulatype[0]=2", "set:entryentity.formulatext[0]=1+1"};
        String twice = J17Data.run(open, "set:entryentity.formulanumber[1]=F1", "set:entryentity.formulaname[1]=Sum2", "set:entryentity.formulatype[1]=2",
                "set:entryentity.formulatext[1]=2+2", "click:btn_ok");
        // This exception says number F1 is repeated.
        assertTrue(twice.endsWith("exception: kd.bos.exception.KDBizException: 编码 F1 存在重复。\n"), twice);
        String preview = J17Data.run(open, "click:btn_ok", "click:preview");
        // After the save the number field is disabled. The preview opens on model 100 and on the
        // saved data set's new id, whatever its digits.
        assertTrue(preview.matches("(?s).*setEnable: \\[number] = false\n.*showForm: fidm_previewds \\{dmmodelid=100, dataset_id=\\d+}\n"), preview);
    }

    /**
     * The internal company F7 is limited to its dimension. Dropping the scenario onto the
     * parameter panel disables scenario_f7 and makes it a parameter, and the save stores the
     * default member and the parameter dimensions.
     */
    @Test
    void aDimensionDroppedOnTheParameterPanelIsSavedAsATemplateParameter() throws Exception {
        java.nio.file.Path file = kd.fi.bcm.j13.J13Data.copy("j17", "model100.json");
        // The drop payload names the target panel and the dragged field. The F7 closes with member
        // 3033, and the save runs through DiscTemplateSaveOp.
        String out = Launcher.run("form", "fidm_template", PKG + "template.DiscTemplateEditPlugin", "data:" + file, "app:fidm",
                "field:defmembentry=fidm_defmemb[]", "field:parammembentry=fidm_parammemb[]", "param:modelId=22",
                "control:internalcompany_f7=plugin", "field:internalcompany_f7=bcm_icmembertree", "f7:internalcompany_f7",
                "custom:defdimpanel=drop,[\"parampanel\",\"scenario_f7\"]", "closed:internalcompany_f7=record:bcm_icmembertree:3033",
                "set:number=T7", "set:name=Seven", "op:save=" + PKG + "template.DiscTemplateSaveOp");
        // The internal company F7 is filtered to model 100 and dimension 303.
        assertTrue(out.contains("f7: internalcompany_f7 bcm_icmembertree {} [model = 100 and (dimension = 303)] []\n"), out);
        assertTrue(out.contains("setEnable: [scenario_f7] = false\n") && out.contains("operation: save fidm_template "), out);
        String stored = J19Data.stored("data:" + file);
        // The parameter entry is cut out from its key to the next entry's key, so the dimension
        // checks below cannot match other entries.
        String params = stored.substring(stored.indexOf("\"parammembentry\""), stored.indexOf("\"reportnamedefined\""));
        // The default member is stored on dimension 303. Dimensions 301 and 302 must each appear
        // as a parameter, either as a bare id or as an object's id, and \b stops 301 from matching
        // inside a longer number.
        assertTrue(stored.contains("\"defdimension\":303,\"defmemberid\":3033") && params.matches(".*\"paramdimension\":(\\{[^}]*\"id\":)?301\\b.*")
                && params.matches(".*\"paramdimension\":(\\{[^}]*\"id\":)?302\\b.*"), stored);
    }

    /**
     * On the variable tab of the data set guide, adding node 30 and then node 20 builds an
     * expression from the current and all-members markers, and OK returns it.
     */
    @Test
    void dataSetGuideTakesTheCurrentAndAllMemberVariablesFromItsVariableTab() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_dim_guide", PKG + "dataconfig.DataSetDimGuidePlugin", J19Data.copy(), "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "tabselect:tabap=variabletab", "focus:variabletreeap=30", "click:addoneb", "focus:variabletreeap=20",
                "click:addoneb", "click:btnok");
        // The expression is set and then handed to the parent unchanged, ending the run.
        assertTrue(out.endsWith("setValue: dimexpresssion = E.{$Cur;$All}\nreturnDataToParent: E.{$Cur;$All}\n"), out);
    }

    /**
     * Catalog 62 is moved down and then deleted after a confirm. Its template goes to parent 61
     * and the sibling TC2 takes sequence 1. Deleting the root 61 is refused.
     */
    @Test
    void aTemplateCatalogMovedDownAndDeletedHandsItsTemplatesToItsParent() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "nodeclick:templatecatalog=62", "click:btn_down", "click:btn_delete", "confirm:deletecatalog_comfirm=Yes",
                "nodeclick:templatecatalog=61", "click:btn_delete");
        // The run ends with the tip that the root node cannot be deleted. The success tip belongs
        // to deleting 62.
        assertTrue(out.endsWith("showTipNotification: 根节点不能删除。\n") && out.contains("showSuccessNotification: 删除成功。\n"), out);
        String stored = J17Data.stored(data);
        // 62's record is gone, TC2 has sequence 1, and T1's catalog is 61, written with or without
        // quotes.
        assertTrue(!stored.contains("{\"id\":62,\"number\":\"TC1\"") && stored.matches(".*\"number\":\"TC2\",[^}]*\"sequence\":1[,}].*")
                && stored.matches(".*\"number\":\"T1\",.*\"templatecatalog\":\"?61\"?[,}].*"), stored);
    }

    /**
     * Searching the variable list matches number or name among variables of the model only. "Var"
     * finds V1 alone, and "zz" finds nothing.
     */
    @Test
    void variableListSearchMatchesNameOrNumberAmongModelVariablesOnly() throws Exception {
        String out = Launcher.run("form", "fidm_disc_variablelist", PKG + "variable.VariableListPlugin", J17Data.copy("/j17/disclosure-j18.json"),
                "app:fidm", "param:dmmodelid=22", "select:billlistap=fidm_disc_variable:701", "search:searchap=Var", "list@billlistap:number",
                "search:searchap=zz", "list@billlistap:number");
        // V3 (Var3) belongs to a chapter and is not listed; nothing matches zz
        assertTrue(out.endsWith("pageCache.put: search_list_temp = Var\nrow: {id=701, number=V1}\npageCache.put: search_list_temp = zz\n"), out);
    }

    /**
     * The base info form stores a picked permission class and shows it again on reopening. With
     * reportperm 2 it tells the user when opened and when saving.
     */
    @Test
    void reportBaseInfoKeepsThePermissionClassAndRefusesSavingAReadOnlyReport() throws Exception {
        String[] open = {"form", "fidm_reportbaseinfo", PKG + "report.ReportBaseInforPlugin", J19Data.copy(), "app:fidm", "param:modelId=100",
                "param:report_id=33", "field:permclass=bcm_permissionclass"};
        // Saving class 950 returns success.
        assertTrue(J17Data.run(open, "set:permclass=950", "click:btnok").endsWith("returnDataToParent: success\n"));
        // A fresh run reads back the name and class 950.
        assertTrue(J17Data.run(open).endsWith("setValue: report_name = Report1\nsetValue: permclass = 950\n"));
        String readOnly = J17Data.run(open, "param:reportperm=\"2\"", "set:report_name=Other", "click:btnok");
        // The no-write tip is both the first and the last line of the read-only run.
        assertTrue(readOnly.startsWith("showTipNotification: 您没有该报告的读写权限。\n") && readOnly.endsWith("showTipNotification: 您没有该报告的读写权限。\n"), readOnly);
    }

    /**
     * The year F7 offers only the template's concrete years. After year 3001 is picked, the list
     * shows no report.
     */
    @Test
    void myReportListOffersConcreteYearsAndListsOnlyTheReportsOfThePickedYear() throws Exception {
        String out = Launcher.run("form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", J19Data.copy(), "app:fidm", "field:model=fidm_model",
                "param:model=100", "nodeclick:treeview=11", "control:year=plugin", "field:year=bcm_fymembertree", "f7:year", "list@billlistap:name",
                "set:year=bcm_fymembertree:3001", "list@billlistap:name");
        // Report1 was made for no year, so it is not listed once a year is picked
        assertTrue(out.contains("f7: year bcm_fymembertree {} [model = 100 and (dimension = 3000000001002), number != LastYear and (number != CurrentYear), "
                + "id in [3001]] []\n"), out);
        // Report1 is listed and cached before the year is picked. Nothing follows the cache line.
        assertTrue(out.endsWith("row: {id=33, name=Report1}\npageCache.put: reportList = [33]\n"), out);
    }

    /**
     * Builds the data from three record files and checks the guide's member tree for the user
     * described in the header.
     */
    @Test
    void theDimensionGuideShowsANonAdministratorOnlyTheMembersHeMayRead() throws Exception {
        // J08Data.join takes paths relative to the j08 records and gives one path that the data
        // parameter uses.
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/south.json", "../j19/member-perm.json");
        String out = Launcher.run("form", "fidm_dataset_dim_guide", PKG + "dataconfig.DataSetDimGuidePlugin", data, "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "nodeclick:treeviewap=3000000001001", "tree:membertreeap");
        // Entity's default is no permission and only South is granted (read): North goes, Entity stays as South's parent
        assertTrue(out.endsWith("tree: membertreeap [0 全部成员 [2000 Entity Entity [2002 E02 South]]] focus=null\n"), out);
    }

    /**
     * After row 1 is expanded, refresh rebuilds the tree and expands the rows that were expanded
     * before, so North's child Branch is shown again with its parent and long number.
     */
    @Test
    void theDimensionPagesRefreshOpensAgainTheRowsTheUserHadExpanded() throws Exception {
        // events:new opens the form as new. Dimension 302 is clicked and row 1 is expanded before
        // the refresh.
        String out = Launcher.run("form", "fidm_dimension", "kd.fi.bcm.formplugin.disclosure.dimension.DiscDimensionManagerPlugin", "data:"
                + J08Data.join("../j17/model100.json", "../j19/entity-branch.json"), "app:fidm", "events:new", "param:dmmodelid=22",
                "field:dmmodel=fidm_model", "field:includesubordinates=boolean", "field:includeextsubordinates=boolean", "nodeclick:treeviewap=302",
                "expand:treeentryentity=1", "item:baritemrefresh", "show:treeentryentity");
        // the refresh rebuilds the organisation from the store (two levels: Group, North), then loads North's children again: Branch is back
        String refresh = out.substring(out.indexOf("pageCache.put: keepTree = true"));
        // The refresh keeps the selection 302 and ends with keepTree false. Branch, id 3024 under
        // 3023, is among the rows shown.
        assertTrue(refresh.contains("pageCache.put: select = 302\n") && refresh.contains("pageCache.put: keepTree = false\n")
                && refresh.matches("(?s).*\\{number=Branch, .*longnumber=Group!North!Branch, .*id=3024, isgroupnode=false, pid=3023}]\n"), out);
    }

    /**
     * Clicking the read-only data set row caches its id and disables copy, delete, enable and
     * disable. The number link opens the editor with dataset=true, and that editor refuses the
     * save.
     */
    @Test
    void aReadOnlyDataSetsRowDisablesTheListsButtonsAndItsEditorRefusesTheSave() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_datasetlist", PKG + "dataconfig.DatasetListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "select:billlistap=fidm_dataset:5001", "rowclick:billlistap=0", "hyperlink:billlistap=number,fidm_dataset:5001");
        // The editor is opened with scope 1 and type 1 and is not a copy.
        assertTrue(out.endsWith("pageCache.put: readonlydataset = [5001]\nsetEnable: [btn_copy] = false\nsetEnable: [btn_del] = false\n"
                + "setEnable: [btn_enable] = false\nsetEnable: [btn_disable] = false\npageCache.put: dataset = true\n"
                + "showForm: fidm_dataset_single_edit {dmmodelid=100, dataset_id=5001, scope=1, type=1, dataset=true, isCopy=false}\n"), out);
        // status:EDIT opens the existing data set 5001, and its name is changed before OK.
        String edit = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", "data:" + file, "app:fidm",
                "field:datasrcid=long", "status:EDIT", "param:dataset_id=\"5001\"", "param:dmmodelid=\"100\"", "param:type=\"1\"", "param:dataset=\"true\"",
                "set:name=Revenue2", "click:btn_ok");
        // the editor says so on opening and refuses the save
        String tip = "showTipNotification: 当前数据集您仅有“只读”权限，不能保存。\n";
        // indexOf below lastIndexOf means the tip appears at least twice, once on opening and once
        // for OK, and the second ends the run.
        assertTrue(edit.indexOf(tip) < edit.lastIndexOf(tip) && edit.endsWith(tip), edit);
        // The stored name stays Revenue.
        assertTrue("Revenue".equals(J08Data.read(file).getJSONArray("fidm_dataset").getJSONObject(0).getString("name")));
    }

    /**
     * The same read-only check on the multi-value editor, for data set 5003.
     */
    @Test
    void aReadOnlyMultiValueDataSetsEditorRefusesTheSave() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // opened as the data set list opens a read-only multi-value set (dataset=true)
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", "data:" + file, "app:fidm", "status:EDIT",
                "param:dataset_id=\"5003\"", "param:dmmodelid=\"100\"", "param:type=\"3\"", "param:dataset=\"true\"", "set:entryentity.formulatext[1]=3*3",
                "click:btn_ok");
        String tip = "showTipNotification: 当前数据集您仅有“只读”权限，不能保存。\n";
        // The tip appears at least twice and is the last line.
        assertTrue(out.indexOf(tip) < out.lastIndexOf(tip) && out.endsWith(tip), out);
        // Row 1's formula in the file is not the typed 3*3.
        assertTrue(!"3*3".equals(J08Data.read(file).getJSONArray("fidm_dataset_multivalue").getJSONObject(1).getString("formulatext")));
    }

    /**
     * From the design page, editing read-only data set 5001 opens the editor with dataset=true.
     * Deleting it is refused twice before any confirm, and the data set stays.
     */
    @Test
    void aReadOnlyDataSetOnTheDesignPageOpensReadOnlyAndIsNotDeleted() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_DS_EDIT,{\"id\":\"5001\"}", "custom:customcontrolap=EVENT_DS_DELETE,{\"id\":\"5001\"}");
        // the editor opens with dataset=true (it refuses the save); the delete is refused before its confirmation (the tip shown by both checks)
        String tip = "showTipNotification: 当前数据集您仅有“只读”权限，不能删除。\n";
        // Each custom event first caches its payload. The edit shows the no-delete tip once, marks
        // chapterDataSetPerm and opens the editor with scope 2. The delete ends with the tip shown
        // twice.
        assertTrue(out.endsWith("pageCache.put: KEY_EVENT_DS_EDIT = {\"id\":\"5001\"}\n" + tip + "pageCache.put: chapterDataSetPerm = true\n"
                + "showForm: fidm_dataset_single_edit {dmmodelid=100, chapterid=0, dataset_id=5001, scope=2, type=1, dataset=true}\n"
                + "pageCache.put: KEY_EVENT_DS_DELETE = {\"id\":\"5001\"}\n" + tip + tip), out);
        // The file still holds exactly one data set.
        assertTrue(J08Data.read(file).getJSONArray("fidm_dataset").size() == 1);
    }

    /**
     * With writable catalog 62 focused, every button is enabled. The read-only row of template 11
     * then disables copy, delete, enable and disable, and its link opens the designer with
     * catalogPerm=true.
     */
    @Test
    void aReadOnlyTemplatesRowDisablesTheListsButtonsAndOpensItsDesignerReadOnly() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "init:treecheckbox=false", "nodeclick:templatecatalog=62", "select:billlistap=fidm_template:11", "rowclick:billlistap=0",
                "hyperlink:billlistap=number,fidm_template:11");
        // the catalog is writable (nodeperm 3), the template read only: copy, delete, enable and disable go, the designer gets catalogPerm=true
        assertTrue(out.endsWith("pageCache.put: nodeperm = 3\npageCache.put: template = false\nsetEnable: [bar_add, bar_copy, bar_delete, bar_enable, "
                + "bar_disable] = true\nsetEnable: [bar_copy, bar_delete, bar_enable, bar_disable] = false\npageCache.put: template = true\n"
                + "openUrl: fidm_webofficedesign?hideAddressBar=true&number=T1&fileName=Tmpl1&templateID=11&catalogPerm=true&KEY_MODEL_ID=100&appId=fidm\n"), out);
    }

    /**
     * With a writable catalog, the row of read-only component 9001 disables delete, enable and
     * disable. Its editor, opened with isModelOnlyRead, refuses the save and cancels the
     * operation.
     */
    @Test
    void aReadOnlyComponentsRowDisablesTheLibraryButtonsAndItsEditorRefusesTheSave() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/component-100.json", "../j19/readonly.json");
        String out = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", "data:" + file, "app:fidm",
                "param:dmmodelid=100", "select:billlistap=fidm_modulerepository:9001", "rowclick:billlistap=0",
                "hyperlink:billlistap=number,fidm_modulerepository:9001");
        // its catalog is writable: the buttons are enabled, then the read-only component takes delete, enable and disable away
        assertTrue(out.endsWith("setEnable: [bar_delete, bar_enable, bar_disable] = true\nsetEnable: [bar_delete, bar_enable, bar_disable] = false\n"
                + "showForm: fidm_modulerepository {isModelOnlyRead=true, moduleid=9001}\n"), out);
        // pk:9001 loads the component, and its description is changed before the save.
        String edit = Launcher.run("form", "fidm_modulerepository", PKG + "module.ModuleRepositityPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "param:moduleid=9001", "param:isModelOnlyRead=\"true\"", "pk:9001", "set:description=Changed", "op:save");
        String tip = "showTipNotification: 您没有该组件的读写权限,无法保存。\n";
        // The tip appears at least twice, and the run ends with it followed by the cancelled save.
        assertTrue(edit.indexOf(tip) < edit.lastIndexOf(tip) && edit.endsWith(tip + "operation: save cancelled\n"), edit);
    }

    @Test
    void aReadOnlyChaptersRowDisablesTheChapterLibraryButtons() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        // Only the row click is driven, and only the buttons are checked.
        String out = Launcher.run("form", "fidm_chapterrepository", PKG + "chapter.ChapterRepositoryListPlugin", "data:" + file, "app:fidm",
                "param:dmmodelid=100", "select:billlistap=fidm_chapter:501", "rowclick:billlistap=0");
        // The buttons are first enabled for the catalog and then disabled for chapter 501.
        assertTrue(out.endsWith("setEnable: [bar_delete, bar_enable, bar_disable] = true\nsetEnable: [bar_delete, bar_enable, bar_disable] = false\n"), out);
    }

    /**
     * For each library, a read-only catalog refuses a new item. Catalog ids lie above the int
     * range.
     */
    @Test
    void aReadOnlyCatalogOfTheTemplateChapterOrComponentLibraryTakesNoNewCatalog() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/component-100.json", "../j19/readonly.json",
                "../j19/catalog-readonly.json");
        // Catalog 7000000000063 is the template catalog given read-only in the catalog file.
        String templates = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", data, "app:fidm", "param:dmmodelid=100",
                "init:treecheckbox=false", "nodeclick:templatecatalog=7000000000063", "click:btn_addnew");
        // nodeperm 2 disables all template buttons, and add is refused because the catalog is read
        // only.
        assertTrue(templates.endsWith("pageCache.put: nodeperm = 2\npageCache.put: template = true\nsetEnable: [bar_add, bar_copy, bar_delete, bar_enable, "
                + "bar_disable] = false\nshowErrorNotification: 当前模板分类您仅有“只读”权限，不能进行此操作。\n"), templates);
        String chapters = Launcher.run("form", "fidm_chapterrepository", PKG + "chapter.ChapterRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=100",
                "nodeclick:catalog_tree=7000000000072", "click:btn_addnew");
        // The chapter library caches treenodeperm true and refuses add with its own tip.
        assertTrue(chapters.endsWith("pageCache.put: treenodeperm = true\nshowTipNotification: 当前章节分类您仅有“只读”权限，不能进行此操作。\n"), chapters);
        String components = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", data, "app:fidm",
                "param:dmmodelid=100", "nodeclick:catalog=7000000000086", "click:btn_addnew");
        // The component library does the same for catalog 7000000000086.
        assertTrue(components.endsWith("pageCache.put: treenodeperm = true\nshowTipNotification: 当前组件分类您仅有“只读”权限，不能进行此操作。\n"), components);
    }

    /**
     * The search fields given in brackets decide what a library search matches: name only, number
     * or name, or number only.
     */
    @Test
    void theComponentAndChapterLibrariesAreSearchedByNumberOrName() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/root-component.json");
        // components CP1 Comp1 and CP4 Comp4 of the focused catalog and its sub-catalogs: by name only, then by number or name
        String components = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=true", "nodeclick:catalog=81", "search:searchap[name]=p1", "list:number", "search:searchap[number,name]=4", "list:number");
        // The name search for "p1" caches {"name":"p1"} and finds CP1. The number-or-name search
        // for "4" caches {"all":"4"} and finds CP4.
        assertTrue(components.endsWith("pageCache.put: searchMap = {\"name\":\"p1\"}\nrow: {id=601, number=CP1}\npageCache.put: searchMap = {\"all\":\"4\"}\n"
                + "row: {id=604, number=CP4}\n"), components);
        // chapters C1 and C2 (the list's entity learnt from a row ticked before): by number
        String chapters = Launcher.run("form", "fidm_chapterrepository", PKG + "chapter.ChapterRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=true", "select:billlistap=fidm_chapter:501", "search:searchap[number]=C2", "list@billlistap:number");
        // A number search for C2 caches {"number":"C2"} and lists only chapter 502.
        assertTrue(chapters.endsWith("pageCache.put: searchMap = {\"number\":\"C2\"}\nrow: {id=502, number=C2}\n"), chapters);
    }

    /**
     * Switching the template list to model 24, which has no template catalogs, creates and stores
     * a root catalog for it. The tree is rebuilt with that root alone and focuses it.
     */
    @Test
    void theTemplateListSwitchedToAModelWithoutCatalogsGivesItItsRootCatalog() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/model24.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "init:treecheckbox=false", "field:modelbd=fidm_model", "set:modelbd=24");
        // Index 2 is the third catalog row, which is the new root appended to the file.
        com.alibaba.fastjson.JSONObject root = J08Data.read(file).getJSONArray("fidm_tmplcatalog").getJSONObject(2);
        // The root belongs to model 24, has number root and catalog type "1".
        assertTrue(root.getLongValue("model") == 24 && "root".equals(root.getString("number")) && "1".equals(root.getString("catalogtype")), root.toJSONString());
        // the tree is built again on model 24: its root alone, focused
        assertTrue(out.endsWith("pageCache.put: treelist = [{\"number\":\"root\",\"name\":\"报告模板分类\",\"id\":\"" + root.getString("id")
                + "\",\"parentid\":\"0\"}]\npageCache.put: focusnodeid = " + root.getString("id") + "\n"), out);
    }

    /**
     * A catalog saved from the template list is selected in the rebuilt tree. That tree includes
     * the new catalog.
     */
    @Test
    void aCatalogSavedFromTheTemplateListIsFocusedInItsRebuiltTree() throws Exception {
        // the catalog form hands back the saved catalog's id (63, Quarterly under the root 61)
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", "closed:fidm_tmplcatalog=[63]");
        // The tree ends with catalog 63 under 61. The focus goes to 61 and then to 63, and the
        // parent cached is 61.
        assertTrue(out.endsWith("\"id\":\"63\",\"parentid\":\"61\"}]\npageCache.put: focusnodeid = 61\npageCache.put: focusnodeid = 63\n"
                + "pageCache.put: parent = 61\n"), out);
    }

    /**
     * Renaming template catalog 62 shows its permission class 950 and saves the catalog with the
     * class still stored.
     */
    @Test
    void aTemplateCatalogRenamedKeepsItsPermissionClass() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/permclass22.json");
        // The catalog is opened for editing by its key 62 and only its name is changed.
        String out = Launcher.run("form", "fidm_tmplcatalog", PKG + "template.DiscTemplateCatalogEditPlugin", "data:" + file, "app:fidm", "param:model=22",
                "status:EDIT", "pk:62", "field:permclass=bcm_permissionclass", "set:name=Annual2", "op:save");
        // catalog 62's class (stored under its disclosure model, fidmmodel) is shown on opening and saved again, not dropped
        assertTrue(out.contains("setValue: permclass = 950\n") && out.endsWith("operation: save fidm_tmplcatalog 62\nreturnDataToParent: [62]\n"), out);
        // After the save exactly one class link remains, for entity 62 and class 950.
        com.alibaba.fastjson.JSONArray perms = J08Data.read(file).getJSONArray("bcm_permclass_entity");
        assertTrue(perms.size() == 1 && perms.getJSONObject(0).getLongValue("entityid") == 62
                && perms.getJSONObject(0).getJSONObject("permclass").getLongValue("id") == 950, perms.toJSONString());
    }

    /**
     * On the root component catalog the name is disabled. A save keeps the name, stores the
     * instruction and the permission class, and returns the id before the standard save is
     * cancelled.
     */
    @Test
    void theRootComponentCatalogSavesOnlyItsInstructionAndPermissionClass() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/permclass22.json");
        String out = Launcher.run("form", "fidm_modulecatalog", PKG + "module.ModuleCatalogEditPlugin", "data:" + file, "app:fidm", "param:model=22",
                "status:EDIT", "pk:81", "set:name=Other", "set:instruction=Top", "field:permclass=bcm_permissionclass", "set:permclass=950", "op:save");
        // returnDataToParent comes before the cancel line and ends the run.
        assertTrue(out.contains("setEnable: [name] = false\n") && out.endsWith("returnDataToParent: [81]\noperation: save cancelled\n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // The first module catalog row is root 81.
        com.alibaba.fastjson.JSONObject root = records.getJSONArray("fidm_modulecatalog").getJSONObject(0);
        // Index 1 is the second class link, the one the save added for 81.
        com.alibaba.fastjson.JSONObject perm = records.getJSONArray("bcm_permclass_entity").getJSONObject(1);
        // The name is still Components, the instruction is Top, the status is C, and the link ties
        // fidm_modulecatalog 81 to class 950.
        assertTrue("Components".equals(root.getString("name")) && "Top".equals(root.getString("instruction")) && "C".equals(root.getString("status"))
                && perm.getLongValue("entityid") == 81 && "fidm_modulecatalog".equals(perm.getString("entityname"))
                && perm.getJSONObject("permclass").getLongValue("id") == 950, records.toJSONString());
    }

    /**
     * On the design page, a read-only template refuses a new chapter and a read-only chapter
     * refuses a commit.
     */
    @Test
    void theDesignerOfAReadOnlyTemplateOrChapterRefusesTheirChanges() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        String[] open = {"form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", "data:" + file, "app:fidm", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
            "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100"};
        // opened as the template list opens a read-only template (catalogPerm=true): told on opening, no chapter added
        String template = J17Data.run(open, "param:catalogPerm=\"true\"", "click:btn_addchapter");
        // The opening tip says the template can only be viewed. Add chapter is refused and no form
        // opens.
        assertTrue(template.contains("showTipNotification: 当前模板只有查询权限无法保存。\n")
                && template.endsWith("showTipNotification: 您没有该模板的读写权限。\n") && !template.contains("showForm"), template);
        // a writable template, chapter 501 read only: not committed
        String chapter = J17Data.run(open, "nodeclick:treechapterlist=501", "item:btn_commit_item");
        // The commit of chapter 501 is refused and no 提交成功 (committed) appears.
        assertTrue(chapter.endsWith("showTipNotification: 您没有该章节的读写权限。\n") && !chapter.contains("提交成功"), chapter);
        // Chapter 501 keeps commit status A.
        assertTrue("A".equals(J08Data.read(file).getJSONArray("fidm_chapter").getJSONObject(0).getString("commitstatus")));
    }

    /**
     * Read-only chapter 501 of report 33 is neither saved in the report editor nor changed through
     * its information form.
     */
    @Test
    void aReadOnlyChapterOfAReportIsNotSavedInTheEditorNorItsInformation() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/readonly.json");
        // Save and chapter info are driven in one session.
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_save", "item:btn_chapter_info");
        // chapter 501 of report 33 is read only by its permission class: its document is not saved, its information opens with perm 2
        assertTrue(out.contains("pageCache.put: chapterperm = 2\n") && out.contains("showTipNotification: 您没有该章节的读写权限。\n")
                && out.endsWith("showForm: fidm_chapter {isReportChapterBaseInfo=1, perm=2}\n"), out);
        // The information form is opened as the report editor opens it, with perm 2 and the report
        // flag, and the name is changed before the save.
        String info = Launcher.run("form", "fidm_chapter", PKG + "chapter.ChapterPlugin", "data:" + file, "app:fidm", "pk:501", "status:EDIT",
                "param:perm=\"2\"", "param:isReportChapterBaseInfo=\"1\"", "set:name=Chap2", "op:save");
        // The save is refused and the operation is cancelled.
        assertTrue(info.endsWith("showTipNotification: 您没有该章节的读写权限。\noperation: save cancelled\n"), info);
        // The name stays Chap1.
        assertTrue("Chap1".equals(J08Data.read(file).getJSONArray("fidm_chapter").getJSONObject(0).getString("name")));
    }

    /**
     * With a writable, named chapter, save only sends DATA_SAVE to the editor.
     */
    @Test
    void theWpsReportEditorsSaveAsksTheOnlineEditorForItsDocument() throws Exception {
        // The last line is the DATA_SAVE request, with a numeric t.
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", J19Data.copy(), "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_save");
        // chapter 501 is writable and named: the editor is asked to hand its document back (EVENT_SAVE, which stores it)
        assertTrue(out.matches("(?s).*\nclient.invokeControlMethod: customcontrolap.setData\\[\\{\"t\":\\d+,\"dataType\":\"DATA_SAVE\"}]\n"), out);
    }

    /**
     * Each list test below uses listed: it lists the rows before the switch, then switches the
     * model and lists again.
     */
    @Test
    void theVariableListSwitchedToAnotherModelListsItsVariables() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model24.json");
        String out = listed("fidm_disc_variablelist", "variable.VariableListPlugin", data, "param:dmmodelid=22", "fidm_disc_variable:701",
                "field:model=fidm_model", "set:model=24", "list@billlistap:number");
        // V1 is listed before the switch. After DISC_MODEL_ID 24 is cached, only V9 is listed.
        assertTrue(out.endsWith("row: {id=701, number=V1}\npageCache.put: DISC_MODEL_ID = 24\nrow: {id=7901, number=V9}\n"), out);
    }

    @Test
    void theDataSetListSwitchedToAnotherModelListsItsDataSets() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/model24.json");
        String out = listed("fidm_datasetlist", "dataconfig.DatasetListPlugin", data, "param:dmmodelid=100", "fidm_dataset:5001", "field:dmmodel=fidm_model",
                "set:dmmodel=24", "list@billlistap:number");
        // DS1 is listed before the switch. After dmmodelid 24 is cached, only DS9 is listed.
        assertTrue(out.endsWith("row: {id=5001, number=DS1}\npageCache.put: dmmodelid = 24\nrow: {id=5901, number=DS9}\n"), out);
    }

    @Test
    void anIntegrationSourceListFilteredByItsFilterContainer() throws Exception {
        // The join adds source 6, NG2, to source 5.
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/isng2.json");
        // the list's entity learnt from a row ticked before; the search ands the common and the fast filters on the list
        String out = listed("fidm_isngmodellist", "dataconfig.ISNgModelListPlugin", data, "param:dmmodelid=100", "bcm_isngmodel:5",
                "filtersearch:filtercontainerap={\"common\": [[\"apptype\", \"=\", \"2\"]], \"fast\": [[\"number\", \"like\", \"NG%\"]]}",
                "list@billlistap:number");
        // The list before the filter shows NG1 and NG2. After the filter with apptype 2 and a
        // number like NG%, only NG2 is shown.
        assertTrue(out.endsWith("row: {id=5, number=NG1}\nrow: {id=6, number=NG2}\nrow: {id=6, number=NG2}\n"), out);
    }

    /**
     * Model 22 cannot be deleted while it is the page's model. Once another model is current, 22
     * is still refused because it is enabled, and no confirm is shown.
     */
    @Test
    void theCurrentModelAndAnEnabledOneAreNotDeleted() throws Exception {
        String data = J17Data.copy();
        String[] delete = {"form", "fidm_modellist", PKG + "model.DiscModelListPlugin", data, "app:fidm", "select:billlistap=fidm_model:22", "item:btn_delete"};
        // model 22 (enabled) is the page's current model, then another one is
        assertTrue(J17Data.run(delete, "param:dmmodelid=22").endsWith("showTipNotification: 当前模型不可删除。\n"));
        String out = J17Data.run(delete, "param:dmmodelid=23");
        // This is the tip that an enabled model cannot be deleted.
        assertTrue(out.endsWith("showTipNotification: 已启用的体系不可删除。\n") && !out.contains("showConfirm"), out);
        // Model 22 is still the first stored model.
        assertTrue(J17Data.stored(data).contains("\"fidm_model\":[{\"id\":22,"), J17Data.stored(data));
    }

    /**
     * The same list with and without an authorisation parent.
     */
    @Test
    void theModelListOpenedFromAnAuthorisationPageOffersOnlyTheModelsTheUserAdministers() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model24.json");
        // the list's entity learnt from a row ticked before, as for the guide; user 1 administers model 22, not 24
        String[] list = {"form", "fidm_modellist", PKG + "model.DiscModelListPlugin", data, "app:fidm", "param:dmmodelid=22", "select:billlistap=fidm_model:22",
            "list@billlistap:number"};
        // With fidm_auth as the parent form, only the administered model 22 is listed.
        assertTrue(J17Data.run(list, "parentform:fidm_auth").endsWith("pageCache.put: dmmodelid = 22\nrow: {id=22, number=DM1}\n"));
        // Without it, models 22 and 24 are both listed.
        assertTrue(J17Data.run(list).endsWith("row: {id=22, number=DM1}\nrow: {id=24, number=DM4}\n"));
    }

    @Test
    void aUsersModelListOffersTheModelsARoleIsAssignedOn() throws Exception {
        // user 1 holds a role on model 24 only (the platform's user roles by model), another user one on model 22
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model24.json", "../j19/userrole.json");
        // listed with no extra steps gives a single listing.
        String out = listed("fidm_modellist", "model.DiscModelListPlugin", data, "param:dmmodelid=22", "fidm_model:22");
        // Only model 24 is listed, because it is the model where user 1 holds a role.
        assertTrue(out.endsWith("pageCache.put: dmmodelid = 22\nrow: {id=24, number=DM4}\n"), out);
    }

    /**
     * The guide's second page, with source 1 and existing model type 3, lists the financial models
     * the user has model permission on.
     */
    @Test
    void modelGuidesFinancialModelListOffersThePermittedModelsButConsolidationOnes() throws Exception {
        // init sets the model source before the page opens. existmodel 3 then refreshes the second
        // list.
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/guide-rpt.json");
        // the list's entity (bcm_model, as the form's metadata gives it) is learnt from a row ticked before; the model type's change refreshes it
        String out = Launcher.run("form", "fidm_modelguide", PKG + "model.DiscModelGuide", data, "app:fidm", "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2",
                "tab:guidecontent=tabpageap1", "init:modelfrom=\"1\"", "select:billlistap1=bcm_model:100", "set:existmodel=3", "list@billlistap1:number");
        // M1 (consolidation) is left out, R2 has no model permission of the user
        assertTrue(out.endsWith("setVisible: [billlistap2] = false\nrow: {id=102, number=R1}\nrow: {id=103, number=P1}\n"), out);
    }

    /**
     * Class 950 is listed for model 22. After the switch to model 24, class 952 is listed.
     */
    @Test
    void thePermissionClassListSwitchedToAnotherModelListsItsClasses() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/model24.json");
        String out = listed("fidm_permclasslist", "perm.FIDMPermissionClassList", data, "param:dmmodelid=22", "bcm_permissionclass:950",
                "field:model=fidm_model", "set:model=24", "list@billlistap:number");
        // PCA is listed before the switch and PC4 after it.
        assertTrue(out.endsWith("row: {id=950, number=PCA}\nrow: {id=952, number=PC4}\n"), out);
    }

    /**
     * The role manager opens on the disclosure roles for a disclosure administrator.
     */
    @Test
    void aDisclosureAdministratorManagesTheDisclosureRoles() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/roles.json");
        // user 1 administers disclosure model 22: the role list opens on the disclosure roles, not the consolidation ones
        String out = Launcher.run("form", "fidm_perm_rolemanage", PKG + "perm.FidmRoleManagementListPlugin", data, "app:fidm", "list:number,name");
        // The whole output is the single row R01 Reviewer.
        assertTrue(out.equals("row: {id=801, number=R01, name=Reviewer}\n"), out);
    }

    /** A list opened with one row ticked (the list control learns its entity from it, as the form's metadata would give it) and listed. */
    private static String listed(String form, String plugin, String data, String param, String row, String... steps) {
        // The opening steps tick the row and list once. Any steps given follow, so each caller
        // sees rows listed before and after its own action.
        return J17Data.run(new String[] {"form", form, PKG + plugin, data, "app:fidm", param, "select:billlistap=" + row, "list@billlistap:number"}, steps);
    }
}
