/*
 * Drives disclosure and analysis-app form plugins end to end through `Launcher` and the
 * `J17Data`/`J19Data` helpers, then checks the printed UI trace or the stored JSON records. Each
 * test first builds its own data set, either by joining a base file with a scenario file or by
 * copying a fresh one. The form runs read and write that data, so later reads of the same file see
 * what the runs saved. Three private helpers do the shared work: they cut serialized preview rows
 * out of a run's output, normalise stored references to ids, and find a record by entity and id.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J17..J19 actions on the existing records and j19/ additions: the model guide and model list in the analysis app
 * (shared-model.json: a disclosure model M2 of source model 101; far-admin.json: model 22 shared by both apps with an analysis
 * administrator, and an analysis-only model 101); the design page's dimension picker (the user's chosen disclosure model,
 * j20/userselect.json); a multi-line data set (multiline.json: data set 5001 as one on Entity E01 and E02, South added); an integration
 * source on another site's data center (remote-source.json, its address set to a local stand-in site of the test); a
 * disclosure model on a budget model (budget-model.json: model 26 on epm_model 300 with four dimensions); a data set on a
 * member variable (variable-preview.json: data set 5001 on variable V4, default North); data sets held by
 * library components (dataset-libs.json: one in catalog 85, one in library chapter 502 of report 34);
 * a second entity member (south.json); template 11 of
 * model 22 disabled, its chapter holding component 601 and a chapter data set (template-parts.json); an
 * import template of the extension structure, with the layout the host's metadata service answers (ext-template.json); report slices
 * whose component or its template is gone (orphan-slices.json); source
 * model 100 of type 3 (standalone-model.json); component 601
 * as made by the analysis app (far-component.json).
 */
class J19AnalysisAppBudgetAndLibrariesTest {
    /**
     * Prefix joined to each short plugin class name, so every run names its plugin by its full
     * class name.
     */
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    /**
     * Both guide runs work on the same joined file, so the second run sees what the first one
     * saved. Picking source 101 before 100 is also why the analysis permissions are expected in
     * the order [101, 100].
     */
    @Test
    void theAnalysisAppsModelGuideSharesTheDisclosureModelOfTheChosenSourceAndCreatesOthersEnabled() throws Exception {
        // The joined file is both the input and the store for the runs. Reading it again after the
        // runs shows the models and permissions they wrote.
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json", "../j19/shared-model.json");
        // The guide opens on its second tab with the model-source fields preset to "1", so each
        // run only has to pick a source model in billlistap1 and click next.
        String[] guide = {"form", "fidm_modelguide", PKG + "model.DiscModelGuide", "data:" + file, "app:far", "tabpages:guidecontent=tabpageap,tabpageap1,tabpageap2",
            "tab:guidecontent=tabpageap1", "init:modelfrom=\"1\"", "init:existmodel=\"1\""};
        J17Data.run(guide, "select:billlistap1=bcm_model:101", "click:btnnext");
        J17Data.run(guide, "select:billlistap1=bcm_model:100", "click:btnnext");
        // Read once after both runs, because each run rewrote the file.
        JSONObject records = J08Data.read(file);
        // M2, made by the disclosure app, is now shared by both (apptype 3); M1 had none and gets an analysis model, enabled at once
        JSONObject shared = row(records, "fidm_model", 101);
        JSONObject created = row(records, "fidm_model", 100);
        assertTrue("3".equals(shared.getString("apptype")) && "2".equals(created.getString("apptype")) && "1".equals(created.getString("status")),
                records.getJSONArray("fidm_model").toJSONString());
        // the user administers both in the analysis app
        Object far = records.getJSONArray("bcm_modelperm").stream().map(JSONObject.class::cast).filter(p -> "far".equals(p.getString("app")))
                .map(p -> p.getString("fidmmodel")).collect(java.util.stream.Collectors.toList());
        // The list keeps the stored order of the bcm_modelperm rows whose app is far, so the
        // string comparison also checks that order.
        assertTrue("[101, 100]".equals(far.toString()), far.toString());
    }

    /** The rows the preview page hands its result form. */
    private static String previewed(String out) {
        // The marker is the start of the result entry in the printed showForm parameter map.
        String shown = "showForm: fidm_preview_multi_line {result=";
        // The serialized rows sit between the marker and ", dmmodelid=100}", so the output must
        // contain both texts. If either is missing, `substring` gets a bad index and throws.
        String result = out.substring(out.indexOf(shown) + shown.length(), out.indexOf(", dmmodelid=100}"));
        // The cast makes `String.valueOf` pick its Object overload, so the deserialized rows are
        // printed through their own `toString`, for example `[{FMONEY=12.5}]`.
        return String.valueOf((Object) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(result));
    }

    /** A stored reference's id: a plain id, or a record once an earlier run in the JVM declared the field. */
    private static long id(Object reference) {
        // Example: 5002 or "5002" give 5002, and {"id":5002} also gives 5002. A null reference
        // becomes the text "null", which `Long.parseLong` rejects with a NumberFormatException.
        return reference instanceof JSONObject ? ((JSONObject) reference).getLongValue("id") : Long.parseLong(String.valueOf(reference));
    }

    /**
     * Returns the first row of the entity's array whose id matches. If there is none, `get()`
     * throws NoSuchElementException, so callers must name a record that is present.
     */
    private static JSONObject row(JSONObject records, String entity, long id) {
        return records.getJSONArray(entity).stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == id).findFirst().get();
    }

    /**
     * The same list is run twice: on its own in the disclosure app, and again with an
     * analysis-card parent form. The parent decides which models are listed and which
     * administrator name is shown.
     */
    @Test
    void theModelListOfAnAnalysisCardListsEveryModelWithItsAnalysisAdministrator() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure.json", "../j19/far-admin.json");
        String[] list = {"form", "fidm_modellist", PKG + "model.DiscModelListPlugin", data, "app:fidm", "select:billlistap=fidm_model:22",
            "list@billlistap:number,adminname"};
        // on its own the disclosure app's list shows its models (not the analysis-only 101) with their disclosure administrator (900, no name)
        assertTrue(J17Data.run(list).endsWith("row: {id=22, number=DM1, adminname=}\n"), J17Data.run(list));
        // Naming far_publishcardcontent as the parent makes the list act as if it were opened
        // inside the analysis card.
        String out = J17Data.run(list, "parentform:far_publishcardcontent");
        assertTrue(out.endsWith("row: {id=22, number=DM1, adminname=Analyst}\nrow: {id=101, number=M2, adminname=null}\n"), out);
    }

    @Test
    void aChapterOrComponentPreviewHandedBackToItsLibraryOpensInTheOnlineWpsViewer() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/wps-editing.json");
        // The preview form's close value is the file path in the serialized byte form that the
        // library plugins deserialize. The viewer call is expected to carry it back as the plain
        // url j19/chap1.docx.
        String url = kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized("j19/chap1.docx");
        // Each row gives the library's form id, its plugin class after PKG, and the record to
        // select.
        String[][] libraries = {{"fidm_chapterrepository", "chapter.ChapterRepositoryListPlugin", "fidm_chapter:501"},
            {"fidm_modulerepositorylist", "module.ModuleRepositoryListPlugin", "fidm_modulerepository:601"}};
        // Both libraries must answer a closed preview in the same way, by opening the viewer form
        // on the parent with model 22 and app fidm.
        for (String[] library : libraries) {
            String out = Launcher.run("form", library[0], PKG + library[1], data, "app:fidm", "param:dmmodelid=22", "select:billlistap=" + library[2],
                    "closed:fidm_report_preview=" + url);
            assertTrue(out.endsWith("parent.showForm: fidm_wpspreview {KEY_MODEL_ID=22, url=j19/chap1.docx, appId=fidm}\n"), out);
        }
    }

    @Test
    void aMultiLineDataSetsPreviewTurnsItsColumnDimensionsMembersIntoColumns() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/multiline.json");
        // Data set 5001 is previewed against the joined cube data, and the printed result is
        // decoded by `previewed`.
        String out = Launcher.run("form", "fidm_previewds", PKG + "dataconfig.DataSetPreviewPlugin", data, "app:fidm", "param:dmmodelid=\"100\"", "param:dataset_id=5001");
        // the cube's North and South values of the year's last period, one row per remaining member combination
        assertTrue("[{Process=IRpt;null, E01;North=12.5, E02;South=100}]".equals(previewed(out)),
                out);
    }

    @Test
    void theVariableListOpensANewModelVariableAndReportsItsSave() throws Exception {
        // The run adds a new variable, then closes the variable form with true. That close value
        // is what leads to the success notification.
        String out = Launcher.run("form", "fidm_disc_variablelist", PKG + "variable.VariableListPlugin", J17Data.copy(), "app:fidm", "param:dmmodelid=22",
                "item:btn_addnew", "closed:dm_disc_variable_close=true");
        assertTrue(out.endsWith("showForm: fidm_disc_variable {formId=fidm_disc_variable, DISC_MODEL_ID=22, varscop=1, pkId=null}\nshowSuccessNotification: 保存成功。\n"), out);
    }

    @Test
    void aDataSetPreviewShowsItsMemberVariableAtItsDefaultAndComputesWithIt() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/variable-preview.json");
        // Clicking btnok after the page opens runs the preview with the variable at its default
        // value.
        String out = Launcher.run("form", "fidm_previewds", PKG + "dataconfig.DataSetPreviewPlugin", data, "app:fidm", "param:dmmodelid=\"100\"", "param:dataset_id=5001",
                "click:btnok");
        // the variable's field holds the number of its default member; the expression E.$V4$ reads North's 12.5
        assertTrue(out.contains("setVisible: [btnok, btncancel] = true\nsetVisible: [btnclose] = false\nsetValue: V4 = E01\n"), out);
        // A single row whose FMONEY value comes from the expression E.$V4$ evaluated at E01.
        assertTrue("[{FMONEY=12.5}]".equals(previewed(out)), out);
    }

    @Test
    void dataSetsOfALibraryComponentOrOfAReportsLibraryChapterAreNotDeleted() throws Exception {
        // The joined file is read again after the run, so the delete would show up as missing rows
        // if it had gone through.
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/dataset-libs.json");
        // Both sets are selected in one delete and the confirmation is answered Yes. The plugin
        // then refuses each set separately, with a tip that names the set and what refers to it.
        String out = Launcher.run("form", "fidm_datasetlist", PKG + "dataconfig.DatasetListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "select:billlistap=fidm_dataset:5041,5051", "item:btn_del", "confirm:delete_dataset_confirm=Yes");
        // Lib feeds a component of the library's catalog Values; Rep a catalog-less component of library chapter Chap2, which Report2 holds
        assertTrue(out.endsWith("showTipNotification: 数据集【Lib】被组件库引用，无法删除。\nshowTipNotification: 数据集【Rep】被我的报告【Report2】引用，无法删除。\n"), out);
        // Three data-set rows are expected after the run, so neither refused delete removed
        // anything.
        assertTrue(J08Data.read(file).getJSONArray("fidm_dataset").size() == 3);
    }

    @Test
    void theDimensionGuidesMemberSearchStepsThroughItsHitsAndStopsAtTheLast() throws Exception {
        // Node 3000000001001 is the Entity dimension in the tree. Its members 2001 and 2002 are
        // the ones the search hits.
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/south.json");
        // Order of steps: search "e0" then print the tree (focus on 2001); click down then print
        // (focus on 2002); click down again (tip for the last item); search "e0" again then print
        // (back to 2001); finally search "zz" (tip for no data).
        String out = Launcher.run("form", "fidm_dataset_dim_guide", PKG + "dataconfig.DataSetDimGuidePlugin", data, "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "nodeclick:treeviewap=3000000001001", "search:searchap=e0", "tree:membertreeap", "click:imagedown", "tree:membertreeap",
                "click:imagedown", "search:searchap=e0", "tree:membertreeap", "search:searchap=zz");
        // North and South match; the next hit is South, past it a tip; a new search starts again at North; nothing matches zz
        String[] trees = out.split("tree: membertreeap ");
        // trees[3] has no trailing `.*`, so the no-data tip must be the last thing printed.
        assertTrue(trees.length == 4 && trees[1].matches("(?s)[^\n]* focus=2001\n.*") && trees[2].matches("(?s)[^\n]* focus=2002\n"
                + "showTipNotification: 当前选中的是最后一条内容。\n.*") && trees[3].matches("[^\n]* focus=2001\nshowTipNotification: 暂无相关数据。\n"), out);
    }

    @Test
    void aDataSetWithoutNameOrExtensionModelOrColumnMembersIsRefused() throws Exception {
        // `copy()` returns the data argument with its "data:" prefix. It is passed to the runs as
        // is and later read back through `stored`.
        String data = J19Data.copy();
        // Each case gives the page type, one setting that breaks an otherwise valid set, and the
        // exception text expected. The breaking setting is applied after the valid values, so it
        // overrides them, for example a blank name replacing Revenue.
        String[][] cases = {{"1", "set:name= ", "“数据集名称”不能为空。"}, {"1", "set:extends=true", "请选择“拓展模型”。"},
            {"2", "set:dimnum=Entity", "请选择列维成员。"}};
        for (String[] c : cases) {
            // The field type declarations for datasrcid and extends let the run store a long and a
            // boolean in those fields.
            String out = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", data, "app:fidm", "field:datasrcid=long",
                    "field:extends=boolean", "param:dmmodelid=\"100\"", "param:type=\"" + c[0] + "\"", "set:number=DS2", "set:name=Revenue", "set:datasrctype=1",
                    "set:datasrcid=100", "set:expression=E.E01", "set:defvalue=0", c[1], "click:btn_ok");
            assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: " + c[2] + "\n"), out);
        }
        // None of the three refused saves may have written DS2 into the shared copy.
        assertTrue(!J19Data.stored(data).contains("DS2"));
    }

    @Test
    void aMultiValueDataSetMadeInAChapterIsSavedOnThatChapterWithThePickedSingleValueSet() throws Exception {
        String data = J19Data.copy();
        // Scope 2 with chapter 501 is what ties the new set to that chapter. Closing
        // fidm_dataset_single_0 hands back record 5002 as the single-value set picked for row 0.
        Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", data, "app:fidm", "param:dmmodelid=\"100\"",
                "param:type=\"3\"", "param:scope=\"2\"", "param:chapterid=501", "field:entryentity.seq=int", "set:number=MV2", "set:name=ChapTotals",
                "set:entryentity.formulanumber[0]=F1", "set:entryentity.formulaname[0]=One", "set:entryentity.formulatype[0]=1", "row:entryentity=0",
                "set:entryentity.formulatext[0]=x", "closed:fidm_dataset_single_0=rows:fidm_dataset_single:5002", "click:btn_ok");
        // The stored path is the copy string without its "data:" prefix.
        JSONObject records = J08Data.read(java.nio.file.Paths.get(data.substring("data:".length())));
        JSONObject set = records.getJSONArray("fidm_dataset").stream().map(JSONObject.class::cast).filter(d -> "MV2".equals(d.getString("number"))).findFirst().get();
        assertTrue("2".equals(set.getString("scope")) && set.getLongValue("chapterid") == 501, set.toJSONString());
        JSONObject formula = records.getJSONArray("fidm_dataset_multivalue").getJSONObject(0);
        // The formula row is expected to hold DS1 instead of the typed x, and to reference single
        // set 5002. `id` accepts the reference either as a plain id or as a record.
        assertTrue("DS1".equals(formula.getString("formulatext")) && id(formula.get("single")) == 5002, formula.toJSONString());
    }

    @Test
    void aBudgetSourceOnAnotherSitesDataCenterListsThatSitesAccountsAndOpensReadOnly() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 leaves the queue length to the
        // system default. The real address is read back once the server is bound.
        com.sun.net.httpserver.HttpServer site = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        // Every call to the accounts path gets one account, acc-2 named Remote. The exact byte
        // length is sent in the header, and closing the exchange ends the response.
        site.createContext("/api/getAllAccounts.do", exchange -> {
            byte[] body = "{\"data\":[{\"accountId\":\"acc-2\",\"accountName\":\"Remote\"}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/remote-source.json");
            JSONObject records = J08Data.read(file);
            // The port is only known at run time. So source 7's userurl is pointed at the local
            // server and written back to the file before the form is launched.
            row(records, "bcm_isngmodel", 7).put("userurl", "http://localhost:" + site.getAddress().getPort() + "/");
            java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
            // Declaring datasource as a ComboEdit gives the plugin a combo control to fill with
            // the site's data centers.
            String out = Launcher.run("form", "bcm_isngmodel", PKG + "dataconfig.ISNgModelEditPlugin", "data:" + file, "app:fidm", "param:id=\"7\"",
                    "control:datasource=kd.bos.form.field.ComboEdit");
            // the site's data centers are offered; a budget source shows its source data set number; nothing is editable, no connect button
            assertTrue(out.contains("pageCache.put: acc-2 = Remote\npageCache.put: isLoad = true\nsetValue: password = null\n") && !out.contains("数据中心获取失败"), out);
            assertTrue(out.endsWith("setVisible: [modelsourcenum] = true\nsetVisible: [modelsourcenum] = true\nsetEnable: [radio1, radio2, userurl, datasource, phonenumber, "
                    + "password, apptype, modelsource, modelsourcenum, number, name, connecttag] = false\nsetVisible: [btn_connect] = false\n"), out);
        } finally {
            // Stopping in `finally` frees the port even when an assertion fails.
            site.stop(0);
        }
    }

    @Test
    void aNewTemplateOfABudgetModelTakesItsEntityBudgetPeriodAndVersionAsParametersWithoutItsAccount() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json", "../j19/budget-model.json");
        // The two entry fields are declared as arrays of fidm_defmemb and fidm_parammemb rows. The
        // save runs through `DiscTemplateSaveOp`.
        String out = Launcher.run("form", "fidm_template", PKG + "template.DiscTemplateEditPlugin", "data:" + file, "app:fidm", "field:defmembentry=fidm_defmemb[]",
                "field:parammembentry=fidm_parammemb[]", "param:modelId=26", "param:templateCatalogId=62", "set:number=T6", "set:name=BudgetNotes",
                "op:save=" + PKG + "template.DiscTemplateSaveOp");
        // Model 26's real model 300 is cached, the entity, budget period and version pickers are
        // disabled, and no account picker appears at all.
        assertTrue(out.contains("pageCache.put: realModelId = 300\n") && out.contains("setEnable: [entity_f7] = false\nsetEnable: [budgetperiod_f7] = false\nsetEnable: [version_f7] = false\n")
                && !out.contains("account_f7") && out.contains("operation: save fidm_template"), out);
        JSONObject saved = J08Data.read(file).getJSONArray("fidm_template").stream().map(JSONObject.class::cast).filter(t -> "T6".equals(t.getString("number")))
                .findFirst().get();
        // Each parameter becomes "type:id" and the list is sorted, so the check does not depend on
        // entry order. 3001, 3003 and 3004 are the three parameter dimensions, and no account
        // dimension is among them.
        Object params = saved.getJSONArray("parammembentry").stream().map(JSONObject.class::cast).map(p -> p.getString("paramdimtype") + ":" + id(p.get("paramdimension")))
                .sorted().collect(java.util.stream.Collectors.toList());
        assertTrue("[epm_dimension:3001, epm_dimension:3003, epm_dimension:3004]".equals(params.toString()), saved.toJSONString());
    }

    @Test
    void aReportAreaSavedAsAComponentOffersItsModelsCatalogsAndWantsItsFieldsAndASavedTemplate() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // The shared opening arguments are reused by both runs, and each run adds its own template
        // id and actions.
        String[] open = {"form", "fidm_componentedit", PKG + "template.ComponentEditPlugin", data, "app:bcm", "param:KEY_MODEL_ID=100", "param:selectedarea=A1:C3",
            "field:catalog=fidm_modulecatalog"};
        // the catalogs of the disclosure models on model 100, component and data-source types, without the data-source root
        String out = J17Data.run(open, "param:templateId=91", "f7:catalog", "set:number=CP2", "click:btn_confrim");
        assertTrue(out.endsWith("f7: catalog fidm_modulecatalog {} [model.model = 100 and (catalogtype in [1, 2]) and (catalogtype != 2 or (number != root))] []\n"
                + "showTipNotification: 请填写必填项。\n"), out);
        // template 99 was never saved
        out = J17Data.run(open, "param:templateId=99", "set:number=CP2", "set:name=Comp2", "set:catalog=82", "click:btn_confrim");
        assertTrue(out.endsWith("showErrorNotification: 请先保存模板。\n") && !J17Data.stored(data).contains("\"CP2\""), out);
    }

    @Test
    void aChapterTakesANumberFreeInItsTemplateAndOneWithoutWriteRightsIsNotSaved() throws Exception {
        String data = J17Data.copy();
        // The shared arguments are reused, so the same template 11 of model 22 backs both the new
        // chapter and the edit of chapter 501.
        String[] open = {"form", "fidm_chapter", PKG + "chapter.ChapterPlugin", data, "app:fidm", "param:KEY_MODEL_ID=22", "param:templateId=11"};
        // A new chapter numbered C1 collides with the existing chapter C1 of the same template, so
        // the save is cancelled with a duplicate tip.
        String taken = J17Data.run(open, "field:group=fidm_chaptergroup", "f7:group", "set:number=C1", "set:name=Again", "op:save");
        assertTrue(taken.endsWith("f7: group fidm_chaptergroup {} [model = 22] []\nshowTipNotification: C1: “编码” 已存在。\noperation: save cancelled\n"), taken);
        // Opening chapter 501 for editing with perm "2" is enough to have the save refused with
        // the no-rights tip, and the new name must not be stored.
        String readOnly = J17Data.run(open, "pk:501", "status:EDIT", "param:perm=\"2\"", "set:name=Changed", "op:save");
        assertTrue(readOnly.endsWith("showTipNotification: 您没有该章节的读写权限。\noperation: save cancelled\n") && !J17Data.stored(data).contains("Changed"), readOnly);
    }

    @Test
    void aDeletedTemplateTakesItsChaptersWithTheirComponentsVariablesAndDataSets() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/template-parts.json");
        String out = Launcher.run("form", "fidm_templatelist", PKG + "template.DiscTemplateListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "select:billlistap=fidm_template:11", "item:bar_delete", "confirm:deleteTemplate_comfirm=Yes");
        assertTrue(out.endsWith("showSuccessNotification: 删除成功。\n"), out);
        // chapter 501 went with component 601, chapter variable V3 and chapter data set DS61; library chapter C2, slice S1, V1 and DS1 stay
        JSONObject records = J08Data.read(file);
        // Collects the ids still stored in each entity, in entity order then row order.
        StringBuilder left = new StringBuilder();
        for (String entity : new String[] {"fidm_template", "fidm_chapter", "fidm_modulerepository", "fidm_disc_variable", "fidm_dataset"}) {
            // An entity whose array is absent from the records is skipped rather than failing.
            java.util.Optional.ofNullable(records.getJSONArray(entity)).ifPresent(rows -> rows.forEach(r -> left.append(((JSONObject) r).getString("id")).append(' ')));
        }
        // Template 11 and everything under it are gone. Only 502, 602, 701 and 5001 remain across
        // the five entities.
        assertTrue("502 602 701 5001 ".equals(left.toString()), left.toString());
    }

    @Test
    void aReportSliceWhoseComponentOrTemplateIsGoneSaysItsTemplateWasDeleted() throws Exception {
        String data = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/orphan-slices.json");
        // The refresh reloads the slices and `show:entryentity` prints each row's fields.
        String out = Launcher.run("form", "fidm_sectionlist", PKG + "module.SectionListPlugin", data, "app:fidm", "param:dmmodelid=\"100\"", "item:btn_refresh",
                "show:entryentity");
        // S4's component 902 is not stored, S5's component 903 has no template; S1 keeps its own description
        String gone = "description=该组件关联的报表模板已被删除";
        assertTrue(out.contains("{modulenumber=S1, modulename=Slice1, modulecatename=Tables, description=old slice,")
                && out.contains("{modulenumber=S4, modulename=Slice4, modulecatename=Tables, " + gone + ",")
                && out.contains("{modulenumber=S5, modulename=Slice5, modulecatename=Tables, " + gone + ","), out);
    }

    @Test
    void aModelOfTypeThreeListsNoModelsOfTheSameSource() throws Exception {
        String data = "data:" + J08Data.join("../j17/model100.json", "../j19/standalone-model.json");
        // Model 22's source model is of type 3, and the refresh is expected to find no models of
        // the same source.
        String out = Launcher.run("form", "fidm_isomodel", PKG + "model.IsoModelListPlugin", data, "app:fidm", "param:dmmodelid=22", "item:btn_refresh",
                "show:entryentity");
        // The tip is followed by an empty entry display.
        assertTrue(out.endsWith("showTipNotification: 当前体系无同源体系\nshow: entryentity = null\n"), out);
    }

    @Test
    void aComponentOpenedInTheAnalysisAppKeepsItsBaseInfoLockedUnlessTheAnalysisAppMadeIt() throws Exception {
        // Index 3 is the data argument. It is swapped below, so the same open array runs against
        // the second data set.
        String[] open = {"form", "fidm_modulerepository", PKG + "module.ModuleRepositityPlugin", J17Data.copy("/j17/disclosure-j18.json"), "app:far",
            "param:dmmodelid=22", "pk:601", "status:EDIT"};
        // component 601 came from the disclosure app (comefrom 1)
        assertTrue(Launcher.run(open).endsWith("setEnable: [description] = false\nshowTipNotification: 非当前应用建立组件，请在组件来源应用修改基本信息。\n"));
        // far-component.json gives component 601 the analysis app as its maker.
        open[3] = "data:" + J08Data.join("../j17/disclosure-j18.json", "../j19/far-component.json");
        String made = Launcher.run(open);
        // The analysis app made it, so all four base fields are enabled.
        assertTrue(made.endsWith("setEnable: [number] = true\nsetEnable: [name] = true\nsetEnable: [catalog] = true\nsetEnable: [description] = true\n"), made);
    }

    @Test
    void theDesignPageRenamesItsTemplatesRootWhenTheBaseInfoEditorSavedANewName() throws Exception {
        // Template id 11 is written as a serialized Long. Its Base64 text is the object value the
        // template editor's close hands back.
        java.io.ByteArrayOutputStream pk = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(pk)) {
            out.writeObject(11L);
        }
        // opened as "Old"; the base info editor hands back template 11's id, stored as Tmpl1
        String out = Launcher.run("form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", J19Data.copy(), "app:fidm", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100", "param:fileName=Old", "tree:treechapterlist", "item:btn_baseinfo",
                "closed:fidm_template=object:" + java.util.Base64.getEncoder().encodeToString(pk.toByteArray()), "tree:treechapterlist");
        // Before the close, the root is labelled with fileName Old, and the base-info button opens
        // the template editor for template 11.
        assertTrue(out.contains("tree: treechapterlist [0 Old [501 #1 C1.Chap1]] focus=501\n") && out.contains("showForm: fidm_template {templateId=11}\n"), out);
        // After the close, the root takes the stored name Tmpl1, while chapter 501 and the focus
        // stay the same.
        assertTrue(out.endsWith("tree: treechapterlist [0 Tmpl1 [501 #1 C1.Chap1]] focus=501\n"), out);
    }

    @Test
    void theChapterAndComponentLibrariesSwitchedToAModelWithoutCatalogsGiveItItsRootCatalog() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/model24.json");
        // Each row gives the library form, its plugin, its catalog tree control, the catalog
        // entity, and the root label expected in the tree.
        String[][] libraries = {{"fidm_chapterrepository", "chapter.ChapterRepositoryListPlugin", "catalog_tree", "fidm_chaptergroup", "章节分类"},
            {"fidm_modulerepositorylist", "module.ModuleRepositoryListPlugin", "catalog", "fidm_modulecatalog", "组件分类"}};
        for (String[] library : libraries) {
            // The model field is declared as a fidm_model reference, so setting it to 24 switches
            // the library to that model before the tree is printed.
            String out = Launcher.run("form", library[0], PKG + library[1], "data:" + file, "app:fidm", "param:dmmodelid=22", "field:model=fidm_model",
                    "set:model=24", "tree:" + library[2]);
            // Finds the catalog row created for model 24. `id` handles the model reference whether
            // it was stored as an id or as a record.
            JSONObject root = J08Data.read(file).getJSONArray(library[3]).stream().map(JSONObject.class::cast).filter(c -> id(c.get("model")) == 24)
                    .findFirst().get();
            // The tree shows only the new root, by its generated id and its label, with focus on
            // it, and the row is numbered root.
            assertTrue(out.endsWith("tree: " + library[2] + " [" + root.getString("id") + " " + library[4] + "] focus=" + root.getString("id") + "\n")
                    && "root".equals(root.getString("number")), out);
        }
    }

    @Test
    void anExtensionStructureNodeListsItsChildrenAndTheTickedOnesAreExported() throws Exception {
        String data = "data:" + J08Data.join("../j17/model100.json", "../j19/ext-template.json");
        // Clicking node 309 then extension node 3092 loads that node's children into the extension
        // list. Only 3092 is ticked before the export.
        String out = Launcher.run("form", "fidm_dimension", PKG + "dimension.DiscDimensionManagerPlugin", data, "app:fidm", "param:dmmodelid=22",
                "field:includesubordinates=boolean", "field:includeextsubordinates=boolean", "nodeclick:treeviewap=309", "nodeclick:extdimtreeview=3092",
                "select:extdimbilllistap=bcm_structofextend:3092", "list@extdimbilllistap:number", "item:bar_export");
        // Ext1 and its child Ext11 are both listed, and the clicked node is cached.
        assertTrue(out.contains("pageCache.put: extdimtreenodeclick = 3092\nrow: {id=3092, number=Ext1}\nrow: {id=3093, number=Ext11}\n"), out);
        String download = "client.addAction: download ";
        // The download action's argument runs to the end of its line and is the temp-cache url of
        // the exported file.
        String url = out.substring(out.indexOf(download) + download.length(), out.indexOf('\n', out.indexOf(download)));
        StringBuilder rows = new StringBuilder();
        // The exported workbook is read from the temp file cache with POI, and both streams are
        // closed by try-with-resources.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            // Each row is written as first cell, a slash, then second cell. An empty cell prints
            // as null.
            book.getSheetAt(0).forEach(row -> rows.append(row.getCell(0)).append('/').append(row.getCell(1)).append(' '));
        }
        // below the template's heading rows only the ticked Ext1, through the extension-property export
        assertTrue(rows.toString().endsWith("number/name Ext1/Ext one "), rows.toString());
    }

    @Test
    void theDesignPagesDimensionPickerOffersTheSourceModelsMembersAndSendsThePickToTheEditor() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j20/userselect.json");
        // The custom control event asks for an Entity picker, keyed k1. The picker's close returns
        // Entity member 2001.
        String out = Launcher.run("form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", data, "app:fidm", "control:customcontrolap=kd.bos.ext.form.control.CustomControl",
                "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=100",
                "custom:customcontrolap=EVENT_DIM_F7,{\"dim\":{\"id\":3000000001001,\"number\":\"Entity\"},\"primaryKey\":\"k1\"}",
                "closed:singlememberf7=record:bcm_entitymembertree:2001");
        // the template's dimensions are read once; the picker lists the Entity members of source model 100
        assertTrue(out.contains("pageCache.put: KEY_DIMF7MAP = {\"entity\":3000000001001}\nshowForm: bos_listf7 [model = 100 and (dimension = 3000000001001), id in [2000, 2001]]\n"),
                out);
        // The control gets member 2001's name, number and id with dimension Entity and key k1. The
        // t field may be any number, so the pattern accepts any digits there.
        assertTrue(out.matches("(?s).*customcontrolap.setData\\[\\{\"data\":\\{\"member\":\\{\"name\":\"North\",\"number\":\"E01\",\"id\":\"2001\"},\"dimNumber\":\"Entity\"},"
                + "\"t\":\\d+,\"dataType\":\"DATA_DIM_F7_RESULT\",\"primaryKey\":\"k1\"}]\n"), out);
    }
}
