/*
 * Runs the disclosure form plugins of the fidm app through Launcher.run and checks both the text
 * log it returns and the records left in the data file. Each test builds a JSON data file, either
 * with J08Data.join over several fixture files or with J17Data.copy. It then hands Launcher the
 * form key, the plugin class (PKG plus a sub-path), the data file and a list of step strings such
 * as item:, click:, set:, confirm: and closed:. The log holds lines like showForm,
 * showTipNotification, pageCache.put and returnDataToParent, which the assertions match exactly.
 * Afterwards J08Data.read re-reads the file to see what the plugin stored. Some tests also write
 * or read Word documents with Apache POI, through the attachment file service or the temp file
 * cache.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.j08.J08Data;

/**
 * J17..J21 actions on the existing records and j19/ additions: the online WPS report editor's data reset on a chapter
 * opened fresh (wps-chapter.json: chapter 501's document at a path of its own, with the value module of j19/var-module.json at BM1); an
 * offset entry's check record viewed (check-link.json: the entry's link to a check record row, the record's check template); the design
 * page's data set picker; a multi-value data set previewed after an edit; data sets deleted while referenced (dataset-refs.json); a report
 * sent back; a value component previewed from its library (component-100.json: a catalog of model 100, the process member); report names
 * by rule with a taken name (name-rule.json); the dimension page's lazy member rows (entity-branch.json); the dimension guide on a stored
 * expression; the preview's current-year picker (year-current.json); a model's delete refused by what it holds (model23-uses.json) or
 * handed over when shared (model23-shared.json); a user group's data permission imported (usergroup.json, dataauth-group-rows.json); a
 * permission class re-imported (permclass-override-rows.json); the component catalog picker without a no-rights catalog
 * (catalog-noperm.json); batch generation over siblings (eb-sibling.json); a component with a chapter data set added to another chapter
 * (module-ds.json); a variable a data set uses kept on delete (variable-used.json); a template save refused (template-t4.json: another
 * template T4).
 */
class J19UsesImportsAndCopiesTest {
    /**
     * The trailing dot matters: PKG + "wps.WpsReportEditPlugin" must form a full class name, so
     * every call appends only the sub-package and class.
     */
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void wpsReportEditorResetOnAFreshChapterFillsTheValueModulesBookmark() throws Exception {
        // Builds a one-paragraph docx in memory: the run "Revenue: " followed by an empty bookmark
        // BM1. After a reset, any text in that paragraph beyond "Revenue: " can only come from the
        // fill.
        try (org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument();
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream()) {
            org.apache.poi.xwpf.usermodel.XWPFParagraph p = doc.createParagraph();
            p.createRun().setText("Revenue: ");
            // The bookmark start and end are paired by the same id, 1; an end whose id matched no
            // start would not close BM1.
            p.getCTP().addNewBookmarkStart().setName("BM1");
            p.getCTP().getBookmarkStartArray(0).setId(java.math.BigInteger.ONE);
            p.getCTP().addNewBookmarkEnd().setId(java.math.BigInteger.ONE);
            // The document is written into the byte buffer before the upload, because the upload
            // reads from a fresh stream over those bytes.
            doc.write(bytes);
            kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(new kd.bos.fileservice.FileItem("j19/chap1-bookmark.docx", "j19/chap1-bookmark.docx",
                    new java.io.ByteArrayInputStream(bytes.toByteArray())));
        }
        java.nio.file.Path file = J08Data.join("../j19/disclosure-cube.json", "../j19/var-module.json", "../j19/wps-chapter.json");
        // Opens the WPS report editor on report 33 of model 100 with the custom control registered
        // and the chapter_all tab. It presses btn_reset and answers Yes to the reset confirm
        // callback.
        String out = Launcher.run("form", "fidm_wpsreport_edit", PKG + "wps.WpsReportEditPlugin", "data:" + file, "app:fidm",
                "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap=chapter_all", "param:report_id=33", "param:KEY_MODEL_ID=100",
                "param:dmmodelid=100", "item:btn_reset", "confirm:REPORT_RESET_CLOSEDCALLBACK=Yes");
        // the document opened fresh is a version of its own (a temporary copy); reset fills the bookmark and opens the result as a new one
        String docMap = "KEY_CHAPTERDOCMAP = {\"501\":\"";
        // Takes the text after the last occurrence of the chapter map put, then cuts it at its
        // first quote. For example, …{"501":"d9","502"… gives d9. The last occurrence is the one
        // written after the reset. If the put is missing, lastIndexOf gives -1 and the substring
        // starts inside the log, so the next assertion fails.
        String docId = out.substring(out.lastIndexOf(docMap) + docMap.length()).replaceAll("(?s)\".*", "");
        // The new document id must also reach the editor as the docId of a DATA_PREVIEW message,
        // not only sit in the page's map.
        assertTrue(out.contains("\"docId\":\"" + docId + "\",") && out.contains("\"dataType\":\"DATA_PREVIEW\""), out);
        // Looks up the history row whose docid matches and reads its downloadurl. If no row
        // matches, get() throws and the test fails there.
        String url = J08Data.read(file).getJSONArray("fidm_wpsfile_history").stream().map(com.alibaba.fastjson.JSONObject.class::cast)
                .filter(v -> docId.equals(v.getString("docid"))).findFirst().get().getString("downloadurl");
        // The download URL is a key into the temp file cache, so the filled document is read from
        // there rather than from the attachment service.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument(in)) {
            // The paragraph must be exactly the original run followed by the value, with no other
            // text added. The value is the cube's 12.5 written with two decimals.
            assertTrue("Revenue: 12.50".equals(doc.getParagraphs().get(0).getText()), doc.getParagraphs().get(0).getText());
        }
    }

    /** RptAdjustOffsetPlugin btn_viewcheckrecord (J13) on a saved entry: the draft of J13OffsetSheetsTest handed as the entry stored under 8801. */
    @Test
    void offsetEntryLinkedToACheckRecordOpensItsCheckPage() throws Exception {
        // offsetDraft is a static method of another test class and is not accessible from here. It
        // is reached by reflection and made accessible, and it is invoked with a null target
        // because it is static.
        java.lang.reflect.Method draft = Class.forName("kd.fi.bcm.j08.J13OffsetSheetsTest").getDeclaredMethod("offsetDraft", java.nio.file.Path.class, String[].class);
        draft.setAccessible(true);
        java.nio.file.Path file = J08Data.join("../stubs/adjust.json", "../j08/offset.json", "../j13/checkrecord.json", "../j08/checkdetail.json",
                "../j19/check-link.json");
        // The first run, with no extra steps, gives the log of a fresh draft, whose page cache
        // holds the serialized adjust model.
        String first = (String) draft.invoke(null, file, new String[0]);
        // The offset 30 is the length of "pageCache.put: adjust_model = ", so the substring runs
        // from the serialized value up to the newline that ends that put.
        String serial = first.substring(first.indexOf("pageCache.put: adjust_model = ") + 30, first.indexOf('\n', first.indexOf("adjust_model = ")));
        kd.fi.bcm.business.adjust.model.AdjustModel adjust = (kd.fi.bcm.business.adjust.model.AdjustModel) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(serial);
        // Id 8801 makes the draft count as a stored entry; the check-link data links entry 8801 to
        // a check record row.
        adjust.setId(8801L);
        // The changed model is serialized again and passed as the adjust_model page parameter,
        // inside quotes, before btn_viewcheckrecord is pressed.
        String out = (String) draft.invoke(null, file, new String[] {"param:adjust_model=\"" + kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(adjust) + "\"",
            "item:btn_viewcheckrecord"});
        // the saved entry (8801) is linked to row 7101 of check record 7001 (template CT01, organisation E01 of scheme 1101): its check page opens
        String shown = out.substring(out.indexOf("showForm: bcm_checkmainpage {myorg=bcm_entitymembertree{id=1501,"));
        // The trailing newline pins yearId as the last parameter, so the whole parameter map's
        // tail is checked and not just a part of it.
        assertTrue(shown.contains(", periodId=1401, cslscheme=1101, modelId=1001, scenarioId=1201, checkImpdNumber=CT01, yearId=1301}\n"), out);
    }

    @Test
    void designPageDataSetPickerOffersTheEnabledDataSetsOfTheModuleTypeAndHandsThePickedOneToTheEditor() throws Exception {
        // The data argument is the string J19Data.copy() returns, used as is. The custom event
        // asks for a data set picker for a type 1 module with primaryKey P1, then opens the picker
        // and picks 5001.
        String out = design(J19Data.copy(), "100", "field:dataset_basedata=fidm_dataset", "custom:customcontrolap=EVENT_DS_F7,{\"type\":\"1\",\"primaryKey\":\"P1\"}",
                "f7:dataset_basedata", "f7pick:dataset_basedata=5001");
        // a value module (type 1) takes single or multi-value data sets (1, 3) of the model or of chapter 501, enabled ones only
        assertTrue(out.contains("pageCache.put: KEY_EVENT_DS_F7 = {\"type\":\"1\",\"primaryKey\":\"P1\"}\nshowForm: bos_listf7\n"
                + "f7: dataset_basedata fidm_dataset {} [] [] filter=discmodel = 100 and (scope = 1 or (scope = 2 and (chapterid = 501)) and (id not in [])) "
                + "and (type in [1, 3]) and (status = 1)\n"), out);
        // The assertion stops at "t": and resumes with the end of the log, so the value under t is
        // not checked. The result must carry DATA_DS_F7_RESULT and echo the request's primaryKey
        // P1.
        assertTrue(out.contains("setData[{\"data\":{\"number\":\"DS1\",\"dimParams\":[],\"columns\":[],\"name\":\"Revenue\",\"datesetFilterItems\":[],"
                + "\"id\":\"5001\",\"type\":\"1\",\"varParams\":[]},\"t\":") && out.endsWith("\"dataType\":\"DATA_DS_F7_RESULT\",\"primaryKey\":\"P1\"}]\n"), out);
    }

    @Test
    void anEditedMultiValueDataSetIsSavedOnConfirmBeforeItsPreviewOpens() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // Edits formulatext of row 1 to 3*3 in EDIT status, clicks preview and answers Yes to the
        // save-before-preview confirm.
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", "data:" + file, "app:fidm", "status:EDIT",
                "param:dataset_id=\"5003\"", "param:dmmodelid=\"100\"", "param:type=\"3\"", "set:entryentity.formulatext[1]=3*3", "click:preview",
                "confirm:dataset_preview_confirm=Yes");
        assertTrue(out.contains("showConfirm: 数据已修改，是否保存并跳转至预览页面？ [dataset_preview_confirm]\n")
                && out.endsWith("showForm: fidm_previewds {dmmodelid=100, dataset_id=5003}\n"), out);
        // Row 1 of the stored multi-value rows holding 3*3 shows the edit was saved, not only kept
        // on the page, before the preview form opened.
        assertTrue("3*3".equals(J08Data.read(file).getJSONArray("fidm_dataset_multivalue").getJSONObject(1).getString("formulatext")), J08Data.read(file).toJSONString());
    }

    @Test
    void dataSetsInUseAreKeptWhenSeveralAreDeletedAndTheFreeOneGoes() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/dataset-refs.json");
        // Three data sets, 5011, 5021 and 5031, are selected and deleted together with one
        // confirm.
        String out = Launcher.run("form", "fidm_datasetlist", PKG + "dataconfig.DatasetListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=100",
                "select:billlistap=fidm_dataset:5011,5021,5031", "item:btn_del", "confirm:delete_dataset_confirm=Yes");
        // Base is a row of the multi-value set Totals; Cash feeds a module of a chapter of template Tmpl1; Free is used nowhere
        assertTrue(out.endsWith("showTipNotification: 数据集【Base】被多值数据集【Totals】引用，无法删除。\nshowTipNotification: 数据集【Cash】被报告模板【Tmpl1】引用，无法删除。\n"
                + "showSuccessNotification: 成功删除1条数据。\n"), out);
        StringBuilder left = new StringBuilder();
        // Collects the remaining ids in stored order, each followed by a space, hence the trailing
        // space in the expected string.
        J08Data.read(file).getJSONArray("fidm_dataset").forEach(d -> left.append(((com.alibaba.fastjson.JSONObject) d).getString("id")).append(' '));
        // 5031 is the only id gone; 5001 and 5013 were not selected and stay.
        assertTrue("5001 5011 5013 5021 ".equals(left.toString()), left.toString());
    }

    @Test
    void aSubmittedReportIsSentBackWithTheRemarkLoggedAndOnlyOnce() throws Exception {
        // J17Data.copy returns the data step with its "data:" prefix; later, substring(5) strips
        // those five characters to get the file path.
        String data = J17Data.copy();
        // The send-back steps are kept in their own array so the same three strings can be given
        // both in the step list and as J17Data.run's second argument.
        String[] back = {"select:billlistap=fidm_report:33", "item:btn_back", "closed:updateReportStatuscallBackId_B={\"remark\":\"Figures missing\"}"};
        // The report is submitted first, through an empty callback, so that it is in the submitted
        // state when the send-back runs.
        String out = J17Data.run(new String[] {"form", "fidm_myreport", PKG + "report.DmMyReportListPlugin", data, "app:fidm", "field:model=fidm_model",
            "param:model=22", "select:billlistap=fidm_report:33", "item:btn_submit", "closed:updateReportStatuscallBackId_A={}", back[0], back[1], back[2]}, back);
        // The log must hold both the successful send-back and a refusal saying a send-back only
        // works on a submitted report.
        assertTrue(out.contains("showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行打回，是否继续？}\nshowSuccessNotification: 流程操作成功。\n")
                && out.contains("showMessage: 报告 Report1 打回失败，打回只能操作已提交状态的报告。\n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(java.nio.file.Paths.get(data.substring(5)));
        com.alibaba.fastjson.JSONObject report = records.getJSONArray("fidm_report").getJSONObject(0);
        com.alibaba.fastjson.JSONObject log = records.getJSONArray("fidm_fieldchangelog").getJSONObject(1);
        // Status 1, callbacker 1 and exactly two change-log rows show that the refused attempt
        // stored nothing. The second row (index 1) must be the B operation with the typed remark
        // and the new status text.
        assertTrue("1".equals(report.getString("status")) && report.getLongValue("callbacker") == 1 && records.getJSONArray("fidm_fieldchangelog").size() == 2
                && "B".equals(log.getString("operation")) && "Figures missing".equals(log.getString("remark")) && "未提交".equals(log.getString("newvalue")),
                records.toJSONString());
    }

    @Test
    void aValueComponentPreviewedFromTheLibraryShowsItsDataSetsValueForThePickedMembers() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/var-module.json", "../j19/component-100.json");
        // Clicks catalog node 85 with tree checkboxes off, selects component 9001 and presses
        // preview from the library list.
        String list = Launcher.run("form", "fidm_modulerepositorylist", PKG + "module.ModuleRepositoryListPlugin", data, "app:fidm", "param:dmmodelid=100",
                "init:treecheckbox=false", "nodeclick:catalog=85", "select:billlistap=fidm_modulerepository:9001", "item:bar_preview");
        // The list opens the preview with previewFormType 2, the module id and empty filters; the
        // second run below reopens it with the same parameters.
        assertTrue(list.endsWith("showForm: fidm_report_preview {filterMembers={}, filterReadDimNumbers=[], modelId=100, previewFormType=2, filterDimIdList=[], "
                + "moduleId=9001}\n"), list);
        // The preview form is opened directly with those parameters, picks entity, year, period
        // and process members by id, and clicks btnpreview.
        String out = Launcher.run("form", "fidm_report_preview", PKG + "report.ReportPreviewEditPlugin", data, "app:fidm", "param:modelId=100",
                "param:previewFormType=\"2\"", "param:moduleId=9001", "param:filterDimIdList=[]", "param:filterMembers={}", "param:filterReadDimNumbers=[]",
                "field:entity=bcm_entitymembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree", "field:process=bcm_processmembertree",
                "set:entity=3000000002001", "set:year=3001", "set:period=4001", "set:process=4101", "click:btnpreview");
        // the module's document is built for North, FY2026, M12, IRpt: the cube's 12.5 in the value module's place
        String path = ObjectSerialUtil.deSerializedBytes(out.substring(out.lastIndexOf("returnDataToParent: ") + 20).trim());
        // The document lands under the module id 9001 in the docpreview attachment folder.
        assertTrue(path.equals("/tenant/1/fidm/fidm_docpreview/9001/attachments/module.docx"), out);
        try (java.io.InputStream in = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().getInputStream(path);
                org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument(in)) {
            // The module's document is nothing but the value, so the first paragraph is exactly
            // "12.50".
            assertTrue("12.50".equals(doc.getParagraphs().get(0).getText()), doc.getParagraphs().get(0).getText());
        }
    }

    @Test
    void aReportNamedByMemberNumberMemberNameAndTextGetsASuffixWhenTheNameIsTaken() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/name-rule.json");
        // With isedit false and usenamerule true, the typed report name is not used; the name
        // comes from the rule.
        String[] generate = {"form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
            "field:usenamerule=boolean", "param:modelId=100", "param:templateId=11", "param:type=\"generate\"", "set:entity=bcm_entitymembertree:2001",
            "set:year=bcm_fymembertree:3001", "set:period=bcm_periodmembertree:4001", "set:reportname=typed", "set:isedit=false", "set:usenamerule=true",
            "click:btn_generate"};
        // The same generation runs twice. The first run takes the rule's name; the second must
        // find that name taken.
        Launcher.run(generate);
        String out = Launcher.run(generate);
        // The second run must neither throw nor show a tip: a taken name gives a suffix, not a
        // refusal.
        assertTrue(!out.contains("exception") && !out.contains("showTipNotification"), out);
        StringBuilder names = new StringBuilder();
        // Names are joined with "|" after each one, so the leading "|" in the expected tail makes
        // the first name match whole. The check also makes these the last two reports stored.
        J08Data.read(file).getJSONArray("fidm_report").forEach(r -> names.append(((com.alibaba.fastjson.JSONObject) r).getString("name")).append('|'));
        // entity by number, then "-", the period by name, then ".", then the text; the second one takes the first free "(n)"
        assertTrue(names.toString().endsWith("|E01-December.Notes|E01-December.Notes(1)|"), names.toString());
    }

    @Test
    void dimensionPageLoadsAMembersChildrenWhenItsRowIsExpanded() throws Exception {
        // Clicks dimension node 302 and shows the tree entries. It then expands row 1 and shows
        // them again, so the log holds two show lines to compare.
        String out = Launcher.run("form", "fidm_dimension", PKG + "dimension.DiscDimensionManagerPlugin", "data:" + J08Data.join("../j17/model100.json",
                "../j19/entity-branch.json"), "app:fidm", "events:new", "param:dmmodelid=22", "field:dmmodel=fidm_model", "field:includesubordinates=boolean",
                "field:includeextsubordinates=boolean", "nodeclick:treeviewap=302", "show:treeentryentity", "expand:treeentryentity=1", "show:treeentryentity");
        // the organisation opens two levels deep (Group, North); North's row expanded fetches Branch below it
        String before = out.substring(out.indexOf("show: treeentryentity = "), out.lastIndexOf("show: treeentryentity = "));
        String after = out.substring(out.lastIndexOf("show: treeentryentity = "));
        // After the expand, North's row is listed with member id 3023, and the last row is Branch
        // with pid 3023 and a long number under North.
        assertTrue(!before.contains("Branch") && after.contains("memberid=3023, longnumber=Group!North, ")
                && after.matches("(?s).*\\{number=Branch, .*longnumber=Group!North!Branch, .*id=3024, isgroupnode=false, pid=3023}]\n"), out);
    }

    @Test
    void dimensionGuideOpenedOnAStoredExpressionListsItsMembersWithTheirRangesAndHandsItBack() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/year-member.json");
        // Index 7 is the expression parameter, which the second run below swaps out. The combo is
        // set to self before the grid is shown and OK is clicked.
        String[] guide = {"form", "fidm_dataset_dim_guide", PKG + "dataconfig.DataSetDimGuidePlugin", data, "app:fidm", "param:modelId=100",
            "init:viewcombo=\"self\"", "param:expression=\"E.{E01.descendants;$Cur-1},FY.FY2026\"", "show:entryentity", "click:btnok"};
        String out = Launcher.run(guide);
        // the entity rows first: North with all its descendants, the current member one back; the year kept for the expression
        assertTrue(out.contains("show: entryentity = [{dimshortnumber=E, number=E01, name=North, range=descendants, rangename=所有下级_不含自己}, "
                + "{dimshortnumber=E, number=$Cur, name=当前成员, range=-1, rangename=-1}]\n")
                && out.endsWith("returnDataToParent: FY.FY2026,E.{E01.descendants;$Cur-1}\n"), out);
        // E01 alone has no dimension prefix.
        guide[7] = "param:expression=\"E01\"";
        String wrong = Launcher.run(guide);
        // Launcher writes the thrown business exception into the log instead of letting it escape,
        // so the refusal is read from the log.
        assertTrue(wrong.contains("exception: kd.bos.exception.KDBizException: 包含无法解析的维度成员\n"), wrong);
    }

    @Test
    void dataSetPreviewAsksForTheCurrentYearFromThePickerWithoutRelativeOrAggregateYears() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/year-current.json");
        // Clicks OK with no year chosen, then opens the year picker on a plugin-handled control.
        String out = Launcher.run("form", "fidm_previewds", PKG + "dataconfig.DataSetPreviewPlugin", data, "app:fidm", "param:dmmodelid=\"100\"",
                "param:dataset_id=5001", "field:year=bcm_fymembertree", "control:year=plugin", "click:btnok", "f7:year");
        // The picker filter keeps model 100's year dimension members and leaves out the four
        // relative or aggregate numbers.
        assertTrue(out.contains("showErrorNotification: 请选择维度变量 FY 的值\n") && out.endsWith("\nf7: year bcm_fymembertree {} [model = 100 and (dimension = 3000000001002), "
                + "number not in [LastYear, CurrentYear, Year, AllYear]] []\n"), out);
    }

    @Test
    void aDisabledModelIsDeletedOnlyOnceNoVariableDataSetChapterReportOrComponentIsLeftInIt() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/model23-uses.json");
        // Each pair gives a table and the word the tip uses for it, in the order the delete checks
        // them.
        String[][] uses = {{"fidm_disc_variable", "变量"}, {"fidm_dataset", "数据集"}, {"fidm_chapter", "章节"}, {"fidm_report", "报告"},
            {"fidm_modulerepository", "组件"}};
        // The same step array is run after every change to the data file.
        String[] delete = {"form", "fidm_modellist", PKG + "model.DiscModelListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=22",
            "select:billlistap=fidm_model:23", "item:btn_delete", "confirm:btn_delete=Yes"};
        // each use refuses the delete in this order; once it is gone the next one is named
        for (String[] use : uses) {
            // Each run must be refused for the current first use. Removing that whole table and
            // writing the file back in UTF-8 lets the next run reach the next check. If the order
            // changed, the assertion would fail and name the table.
            String out = Launcher.run(delete);
            assertTrue(out.endsWith("showTipNotification: 该体系下存在" + use[1] + "，不可删除。\n"), use[0] + out);
            com.alibaba.fastjson.JSONObject records = J08Data.read(file);
            records.remove(use[0]);
            java.nio.file.Files.write(file, records.toJSONString().getBytes("UTF-8"));
        }
        String out = Launcher.run(delete);
        // With no uses left, there is no tip, and one model row remains out of the data file's
        // models.
        assertTrue(!out.contains("showTipNotification") && J08Data.read(file).getJSONArray("fidm_model").size() == 1, out);
    }

    @Test
    void aUserGroupsDataPermissionIsImportedNewWhileAStoredRowAndAnotherModelsRowAreRefused() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure.json", "../j19/dataauth.json", "../j19/usergroup.json");
        // The import rows are a classpath resource and are handed to Launcher as a file path.
        String rows = java.nio.file.Paths.get(J19UsesImportsAndCopiesTest.class.getResource("/j19/dataauth-group-rows.json").toURI()).toString();
        // The import run takes the import plugin, the entity, the rows file, the data file, the
        // model id and the import type.
        String out = Launcher.run("import", PKG + "perm.FidmDataAuthMainImport", "bcm_auth_info", rows, "data:" + file, "BcmModelId=22", "importtype=new");
        // Refused rows are reported per row, yet the overall result stays success true; the row
        // not listed is the one imported.
        assertTrue(out.endsWith("row 1: [本条数据已存在，无法新增。]\nrow 2: [不能导入其他体系！]\nresult: {\"data\":{},\"success\":true}\n"), out);
        com.alibaba.fastjson.JSONArray stored = J08Data.read(file).getJSONArray("bcm_auth_info");
        com.alibaba.fastjson.JSONObject group = stored.getJSONObject(1);
        // Two rows remain: the stored one with data_auth 1, and the new group row for user group
        // 71 with permission class 950 and data_auth 3.
        assertTrue(stored.size() == 2 && group.getLongValue("users") == 71 && "bos_usergroup".equals(group.getString("usertype"))
                && group.getLongValue("authclass") == 950 && "3".equals(group.getString("data_auth")) && "1".equals(stored.getJSONObject(0).getString("data_auth")),
                stored.toJSONString());
    }

    @Test
    void aPermissionClassImportedAgainOverridesOnlyItsRemark() throws Exception {
        String data = J17Data.copy();
        String rows = java.nio.file.Paths.get(J19UsesImportsAndCopiesTest.class.getResource("/j19/permclass-override-rows.json").toURI()).toString();
        // Runs the same import in override mode on a copy of the J17 data.
        String out = Launcher.run("import", PKG + "perm.FidmPermissionClassImport", "bcm_permissionclass", rows, data, "BcmModelId=22", "importtype=override");
        assertTrue(out.endsWith("result: {\"data\":{},\"success\":true}\n") && !out.contains("row 0"), out);
        com.alibaba.fastjson.JSONArray stored = J08Data.read(java.nio.file.Paths.get(data.substring(5))).getJSONArray("bcm_permissionclass");
        // Still a single class 950, now with the imported remark and modifier 1; override did not
        // add a second row.
        assertTrue(stored.size() == 1 && stored.getJSONObject(0).getLongValue("id") == 950 && stored.getJSONObject(0).getString("remark").contains("Reviewed yearly")
                && stored.getJSONObject(0).getLongValue("modifier") == 1, stored.toJSONString());
    }

    @Test
    void componentCatalogPickerLeavesOutTheDataSourceRootAndCatalogsTheUserHasNoRightTo() throws Exception {
        // Opens the catalog picker of the component form on model 22 with the no-rights catalog
        // data added.
        String out = Launcher.run("form", "fidm_modulerepository", PKG + "module.ModuleRepositityPlugin", "data:" + J08Data.join("../j17/disclosure-j18.json",
                "../j19/catalog-noperm.json"), "app:fidm", "param:dmmodelid=22", "field:catalog=fidm_modulecatalog", "f7:catalog");
        // catalog 82 is in a permission class the user holds "no rights" (1) in, and the user is no administrator of model 22
        assertTrue(out.endsWith("f7: catalog fidm_modulecatalog {} [] [model = 22 and (catalogtype in [1, 2]) and (catalogtype != 2 or (number != root)) "
                + "and (id not in [82])]\n"), out);
    }

    @Test
    void aModelSharedWithTheAnalysisAppIsHandedOverToItInsteadOfDeleted() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/model23-shared.json");
        // The steps are the same as the delete test's, run on data where model 23 is shared.
        String out = Launcher.run("form", "fidm_modellist", PKG + "model.DiscModelListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=22",
                "select:billlistap=fidm_model:23", "item:btn_delete", "confirm:btn_delete=Yes");
        com.alibaba.fastjson.JSONArray models = J08Data.read(file).getJSONArray("fidm_model");
        // Both models remain, and the second now carries apptype 2.
        assertTrue(models.size() == 2 && "2".equals(models.getJSONObject(1).getString("apptype")), out + models.toJSONString());
    }

    @Test
    void batchGenerationOverTheSiblingsOfAMemberMakesReportsForTheOthersOnly() throws Exception {
        J19DisclosureActionsTest.document("j19/chap1.docx", "Notes of the year");
        java.nio.file.Path file = J08Data.join("../j17/model100.json", "../j19/epm.json", "../j19/eb-batch.json", "../j19/eb-sibling.json");
        // The multi-member picker's closed callback returns EB11 with fill type 60 and a relation
        // map listing 3000000022202 and 3000000022203 under 3000000022201. The escaped JSON sits
        // inside the doc string.
        String out = Launcher.run("form", "fidm_report_generate", PKG + "report.ReportGenerateEditPlugin", "data:" + file, "app:fidm", "field:isedit=boolean",
                "param:modelId=24", "param:templateId=12", "param:type=\"batchgenerate\"", "control:entity=plugin", "field:budgetperiod=epm_bperiodmembertree",
                "field:version=epm_versionmembertree", "click:entity",
                "closed:multiF7={\"okbtn\":\"true\",\"doc\":\"coll:[{\\\"mid1\\\":3000000022202,\\\"mname1\\\":\\\"Budget east\\\",\\\"mnum1\\\":\\\"EB11\\\",\\\"filltypevalue1\\\":60}]\","
                + "\"relationMap\":{\"3000000022201\":[3000000022202,3000000022203]}}",
                "set:budgetperiod=2301", "set:version=2401", "set:isedit=false", "click:btn_generate");
        // "all siblings but itself" (60): EB11's siblings under EB10 without EB11
        assertTrue(out.contains("pageCache.put: entityList = [3000000022203]\n") && out.endsWith("parent.showSuccessNotification: 保存成功。\n"), out);
        StringBuilder reports = new StringBuilder();
        // Only one report is stored, for 3000000022203; EB11 itself gets none.
        J08Data.read(file).getJSONArray("fidm_report").forEach(r -> reports.append(((com.alibaba.fastjson.JSONObject) r).getString("epmentity")).append(' '));
        assertTrue("3000000022203 ".equals(reports.toString()), reports.toString());
    }

    @Test
    void aComponentAddedToAnotherChapterBringsACopyOfItsChapterDataSet() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/chapter3.json", "../j19/chapter-dataset.json", "../j19/module-ds.json");
        // Selects chapter 503, marks the document unchanged, then adds component 9011 as a new
        // module item.
        String out = design("data:" + file, "22", "nodeclick:treechapterlist=503", "custom:customcontrolap=EVENT_DOCUMENT_CHANGED,{\"data\":false}",
                "custom:customcontrolap=EVENT_MODULE_ADDITEM,{\"id\":\"9011\",\"name\":\"Chapter value\",\"number\":\"CP11\",\"primaryKey\":\"p\"}");
        // the component's data set (chapter 501's CDS1) is copied into chapter 503 with its expression; the new item refers to the copy
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // Index 2 in both tables is the row appended after the two already stored, which is the
        // copy.
        com.alibaba.fastjson.JSONObject copy = records.getJSONArray("fidm_dataset").getJSONObject(2);
        com.alibaba.fastjson.JSONObject single = records.getJSONArray("fidm_dataset_single").getJSONObject(2);
        // The copy keeps the number CDS1 and the chapter scope 2 but moves to chapter 503, and its
        // single-value row carries the same expression.
        assertTrue("CDS1".equals(copy.getString("number")) && copy.getLongValue("chapterid") == 503 && "2".equals(copy.getString("scope"))
                && single.getLongValue("dataset") == copy.getLongValue("id") && "S.Actual".equals(single.getString("expression")), records.toJSONString());
        // The item sent to the editor refers to the copy's new id and records module 9011 as its
        // source.
        assertTrue(out.contains("\"dataset\":{\"id\":\"" + copy.getString("id") + "\",\"type\":\"1\"},\"copyfrom\":{\"id\":\"9011\",\"type\":\"module\"}},"), out);
    }

    @Test
    void aDataSetCopiedFromTheListIsSavedAsANewOneBesideTheOriginal() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/dataset-current-model.json");
        // opened as the list's copy button opens it
        String out = Launcher.run("form", "fidm_dataset_single_edit", PKG + "dataconfig.DatasetSingleEditPlugin", "data:" + file, "app:fidm",
                "field:datasrcid=long", "status:EDIT", "param:dataset_id=\"5001\"", "param:dmmodelid=\"100\"", "param:scope=\"1\"", "param:type=\"1\"",
                "param:isCopy=true", "click:btn_ok");
        assertTrue(out.endsWith("parent.showSuccessNotification: 复制成功。\nreturnDataToParent: \n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // The copy is appended at index 1 beside the untouched original at index 0.
        com.alibaba.fastjson.JSONObject copy = records.getJSONArray("fidm_dataset").getJSONObject(1);
        com.alibaba.fastjson.JSONObject single = records.getJSONArray("fidm_dataset_single").getJSONObject(1);
        // Number and name get the _copy suffix, and a new single-value row points at the copy with
        // the original expression.
        assertTrue("DS1".equals(records.getJSONArray("fidm_dataset").getJSONObject(0).getString("number")) && "DS1_copy".equals(copy.getString("number"))
                && copy.getString("name").contains("Revenue_copy") && single.getLongValue("dataset") == copy.getLongValue("id")
                && "E.E01".equals(single.getString("expression")), records.toJSONString());
    }

    @Test
    void aVariableADataSetUsesIsNotDeleted() throws Exception {
        java.nio.file.Path file = J08Data.join("../j17/disclosure-j18.json", "../j19/variable-used.json");
        // Selects variable 701 and deletes it, answering Yes to the delete confirm.
        String out = Launcher.run("form", "fidm_disc_variablelist", PKG + "variable.VariableListPlugin", "data:" + file, "app:fidm", "param:dmmodelid=22",
                "select:billlistap=fidm_disc_variable:701", "item:btn_delete", "confirm:callbackid_del_confirm=Yes");
        assertTrue(out.endsWith("showConfirm: 确认是否删除？ [callbackid_del_confirm]\nshowTipNotification: 变量Var1已被数据集【Data1(DS1)】使用，不可删除。\n"), out);
        // Variable 701 is still stored after the refusal.
        assertTrue(J08Data.read(file).getJSONArray("fidm_disc_variable").toJSONString().contains("\"id\":701"), out);
    }

    @Test
    void aMultiValueDataSetCopiedFromTheListKeepsItsFormulaRowsInOrder() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/multivalue.json");
        // Declaring seq as int lets the copied formula rows keep their sequence when saved.
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", PKG + "dataconfig.DateSetMultiValueEditPlugin", "data:" + file, "app:fidm", "status:EDIT",
                "field:entryentity.seq=int", "param:dataset_id=\"5003\"", "param:dmmodelid=\"100\"", "param:type=\"3\"", "param:scope=\"1\"",
                "param:isCopy=true", "click:btn_ok");
        assertTrue(out.endsWith("parent.showSuccessNotification: 复制成功。\nreturnDataToParent: \n"), out);
        com.alibaba.fastjson.JSONObject records = J08Data.read(file);
        // The copy is the third data set row, after the two already stored.
        long copy = records.getJSONArray("fidm_dataset").getJSONObject(2).getLongValue("id");
        StringBuilder rows = new StringBuilder(records.getJSONArray("fidm_dataset").getJSONObject(2).getString("number"));
        // Walks the stored multi-value rows in order and keeps only the copy's, appending
        // desq=number:formulatext for each.
        records.getJSONArray("fidm_dataset_multivalue").stream().map(com.alibaba.fastjson.JSONObject.class::cast).filter(r -> r.getLongValue("dataset") == copy)
                .forEach(r -> rows.append(' ').append(r.getString("desq")).append('=').append(r.getString("number")).append(':').append(r.getString("formulatext")));
        // Two rows in their original order with their formulas, under the suffixed number
        // MV1_copy.
        assertTrue("MV1_copy 1=F1:1+1 2=F2:2*2".equals(rows.toString()), rows.toString());
    }

    @Test
    void aLibraryChapterTakesNeitherAnotherChaptersNumberNorOneWithTwoDotsInARow() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Index 10 is the number step; the second run swaps it in place, leaving the rest of the
        // save-as steps the same.
        String[] save = {"form", "fidm_chapter", PKG + "chapter.ChapterPlugin", data, "app:fidm", "pk:501", "param:KEY_MODEL_ID=22", "param:dmmodelid=22",
            "param:moduleid=501", "param:chapter_operate=saveas", "set:number=C2", "op:save"};
        String taken = Launcher.run(save);
        save[10] = "set:number=A..B";
        String dots = Launcher.run(save);
        assertTrue(taken.endsWith("showTipNotification: C2: “编码” 已存在。\noperation: save cancelled\n"), taken);
        assertTrue(dots.contains("showTipNotification: A..B: “编码” 不可包含") && dots.endsWith("operation: save cancelled\n"), dots);
        // Neither refused save changed chapter 501, which keeps number C1.
        assertTrue(J17Data.stored(data).contains("\"id\":501,\"number\":\"C1\""), J17Data.stored(data));
    }

    @Test
    void aTemplateIsNotSavedWithTwoDotsInItsNumberAPercentInItsNameOrAnotherTemplatesNumber() throws Exception {
        java.nio.file.Path file = J08Data.join("../j19/disclosure.json", "../j19/var-module.json", "../j19/template-t4.json");
        // Index 10 is left null and is filled with each case's set step before its run.
        String[] save = {"form", "fidm_template", PKG + "template.DiscTemplateEditPlugin", "data:" + file, "app:fidm", "field:defmembentry=fidm_defmemb[]",
            "field:parammembentry=fidm_parammemb[]", "field:permclass=bcm_permissionclass", "pk:11", "param:templateId=11", null, "op:save"};
        // Each case pairs one bad value with the exact tip expected for it.
        String[][] cases = {{"set:number=T..1", "编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。"},
            {"set:name=Tmpl 50%", "名称不可包含特殊字符“%“。"}, {"set:number=T4", "编码已存在。"}};
        for (String[] c : cases) {
            save[10] = c[0];
            String out = Launcher.run(save);
            assertTrue(out.endsWith("showTipNotification: " + c[1] + "\noperation: save cancelled\n"), c[0] + out);
        }
        // After all three refusals the stored template still has number T1.
        assertTrue("T1".equals(J08Data.read(file).getJSONArray("fidm_template").getJSONObject(0).getString("number")), J08Data.read(file).toJSONString());
    }

    /** The WPS design page of template 11 opened on a data file and model (KEY_MODEL_ID, as the template list opens it), then the steps. */
    private static String design(String data, String model, String... steps) {
        // The data argument must already carry its "data:" prefix, as both callers pass it. The
        // design page opens template 11 on tab tabap6 with the given model as KEY_MODEL_ID.
        return J17Data.run(new String[] {"form", "fidm_wpsdesign", PKG + "wps.WpsDesignPlugin", data, "app:fidm",
            "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "tab:tabap6=chapter_all", "param:templateID=11", "param:KEY_MODEL_ID=" + model}, steps);
    }
}
