/*
 * Opens the integration entry forms the way their callers do. Each test copies a JSON data set
 * from under j26 and drives one form plugin through steps such as param:, set:, select:, click:,
 * item:, confirm: and closed:. Once, a background task is started through Launcher.run instead.
 * Each test checks the returned log of UI calls and, where the form saves, the data file it
 * rewrote. Steps apply in order within a run, so a later step sees state left by an earlier one.
 * Several tests reuse one copy across runs, so a later run sees whatever an earlier run saved.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAssignDetailPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoPlugn;
import kd.fi.bcm.formplugin.intergration.scheme.ISSPageMemberSetPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeFloatAreaMappingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.SchemeAssignPlugin;

/** J26 entry points opened through the launcher on the input their callers hand them (data in resources/j26). */
class J26EntryPointsTest {

    /**
     * Stands in for the scheme list's dialog result: a closed: step on action_scheme that carries
     * scheme 61's fields as JSON. Feeding it to the push form loads the scheme directly, without
     * opening the list.
     */
    private static final String SCHEME_61 = "closed:action_scheme={\"schemeId\":\"61\",\"schemeName\":\"Monthly push\",\"schemeNumber\":\"EA01\","
            + "\"schemeApplyScope\":\"1\",\"schemeDescription\":\"\",\"schemeCreator\":\"1\",\"relattableprefix\":\"t_bcm_ea_m01_fact\",\"exprtype\":\"1\","
            + "\"isextractdata\":\"true\",\"iscontaindydata\":\"false\",\"iscontaintitle\":\"1\",\"separator\":\",\"}";

    @Test
    void assignDetailListsTheCompaniesOfEachSchemeByRangeAndBySchemeOrCompany() throws Exception {
        // Both assignment ids go in as one JSON array string. modelid is also quoted, so the form
        // receives strings rather than numbers.
        String data = J26Data.copy("j26/assign.json");
        // assignment 21: S01 to all children of G1 (E1, E2); 22: S02 to E2 alone
        String out = J26Data.form("bcm_isschemeassigndetail", ISSchemeAssignDetailPlugin.class, data,
                "param:ids=\"[21,22]\"", "param:modelid=\"2\"", "set:temororgcombo=1");
        // Scheme view, one row per scheme and company: S01 by range becomes rows 0 and 1 (Company
        // 1, Company 2), and S02 for E2 alone becomes row 2. Exactly three rows are expected,
        // which the check for no "[3] =" confirms.
        assertTrue(out.contains("setValue: schemenumber1[0] = S01\nsetValue: entity1[0] = Company 1\n"), out);
        assertTrue(out.contains("setValue: schemenumber1[1] = S01\nsetValue: entity1[1] = Company 2\n"), out);
        assertTrue(out.contains("setValue: schemenumber1[2] = S02\nsetValue: entity1[2] = Company 2\nsetValue: scheme1[2] = AP scheme\n"
                + "setValue: entity1[2] = Company 2\nsetValue: versionnumber1[2] = V2.0\n"), out);
        assertFalse(out.contains("[3] ="), out);
        // by company: E2 holds both schemes
        assertTrue(out.contains("setValue: schemenumber2[1] = S01\n") && out.contains("setValue: schemenumber2[2] = S02\n")
                && out.contains("setValue: entity2[2] = Company 2\n"), out);
        // opens on the company view; the combo's "1" shows the scheme view
        assertTrue(out.contains("setVisible: [entryentity1] = false\nsetVisible: [entryentity2] = true\n"), out);
        // The combo step runs last, so the view switch it causes is the final pair of lines in the
        // log.
        assertTrue(out.endsWith("setVisible: [entryentity2] = false\nsetVisible: [entryentity1] = true\n"), out);
    }

    @Test
    void schemeAssignShowsTheDetailOfTheListedRowsAndUnassignsTheSelectedOne() throws Exception {
        String data = J26Data.copy("j26/assign.json");
        // The first unassign runs before any row is selected, so it only tips. After row 31 is
        // selected, details opens with ids [31], and the second unassign asks for confirmation
        // and, on Yes, deletes the row.
        String out = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, data, "param:KEY_MODEL_ID=\"2\"", "focus:temcatalogtree=7",
                "click:btn_unassign", "select:billlistap=bcm_schemeassignentity:31", "click:btn_details", "click:btn_unassign",
                "confirm:delete_confirm=Yes");
        assertTrue(out.contains("showTipNotification: 请选择要反分配记录的数据行。\n"), out);
        assertTrue(out.contains("showForm: bcm_schemeassigndetail {modelid=2, ids=[31]}\n"), out);
        assertTrue(out.endsWith("showConfirm: 确认是否反分配？ [delete_confirm]\nshowSuccessNotification: 反分配成功。\n"), out);
        // Row 31 was the only assignment in the copy, so after the unassign the store no longer
        // has the entity key at all.
        assertFalse(J26Data.read(data).containsKey("bcm_schemeassignentity"), out);
        // nothing to assign without a scheme; scheme S01 to the company row picked: saved once
        assertTrue(J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, data, "param:KEY_MODEL_ID=\"2\"", "item:btn_distribute")
                .endsWith("showTipNotification: 请选择要分配的方案。\n"));
        // The company row is built by hand: entity name, oid 13, a blank pid and range value 10.
        // Then row 0 is selected and scheme 7 is focused in the tree. Distribute is clicked twice,
        // but the store ends with one row, so a repeat assignment of the same scheme and company
        // is not saved twice.
        String assigned = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, data, "param:KEY_MODEL_ID=\"2\"",
                "set:dentity.entity[0]=Company 1", "set:dentity.oid[0]=13", "set:dentity.pid[0]= ", "set:dentity.rangevalue[0]=10",
                "select:dentity=0", "focus:temcatalogtree=7", "item:btn_distribute", "item:btn_distribute");
        assertTrue(assigned.endsWith("showSuccessNotification: 分配成功。\n"), assigned);
        // The saved row links company 13 and scheme 7 and keeps the company's display name in
        // textname.
        JSONArray rows = J26Data.read(data).getJSONArray("bcm_schemeassignentity");
        assertEquals(1, rows.size());
        assertEquals(13L, rows.getJSONObject(0).getLongValue("entity"));
        assertEquals(7L, rows.getJSONObject(0).getLongValue("scheme"));
        assertEquals("Company 1", rows.getJSONObject(0).getString("textname"));
    }

    @Test
    void pushFormLoadsASchemeSavesItAndStartsTheExportTask() throws Exception {
        String data = J26Data.copy("j26/push.json");
        // Saving with no organisation, account, year or period only tips. The scheme list button
        // then opens the list with the model id passed as modelId.
        String empty = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, data, "param:modelIdCust=1", "item:btn_save", "item:btn_scheme_list");
        assertTrue(empty.contains("showTipNotification: 请选择组织、科目、财年、期间。\nshowForm: bcm_ea_datapushschemlist {modelId=1}\n"), empty);

        // With scheme 61 loaded, the form fills entity, period and scheme name from the stored
        // scheme. The save writes one scheme whose company-member entry holds five rows, the first
        // pointing at member 12.
        String saved = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, data, "param:modelIdCust=1", SCHEME_61, "item:btn_save");
        assertTrue(saved.contains("setValue: entity = Company 1\n") && saved.contains("setValue: period = January\n")
                && saved.contains("setValue: schemename = Monthly push\n"), saved);
        assertTrue(saved.contains("showSuccessNotification: 保存成功。\n"), saved);
        JSONArray schemes = J26Data.read(data).getJSONArray("bcm_ea_datapushschemdata");
        assertEquals(1, schemes.size());
        JSONObject scheme = schemes.getJSONObject(0);
        assertEquals("EA01", scheme.getString("number"));
        assertEquals(5, scheme.getJSONArray("commembentry").size());
        assertEquals(12L, scheme.getJSONArray("commembentry").getJSONObject(0).getLongValue("commembid"));

        // A fresh copy is used, so this run does not see the scheme saved above. Export type 0
        // takes the database table route, which starts the export task in a job form.
        String table = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json"), "param:modelIdCust=1",
                SCHEME_61, "set:exprtype=0", "item:btn_exp_scheme");
        assertTrue(table.contains("showForm: bos_jobform {taskClassname=kd.fi.bcm.formplugin.intergration.EADataPushDBTask, params={"), table);
        // The task receives the company list ["E1"] and the table name with the model part
        // upper-cased (t_bcm_ea_M01_fact), not the scheme's lower-case prefix as typed.
        assertTrue(table.contains("orgEntityList=[\"E1\"], table=t_bcm_ea_M01_fact"), table);
        assertTrue(table.endsWith("showSuccessNotification: 维度信息数据导出成功！\n"), table);
        // A table prefix that does not start with t_bcm_ea_ is refused with a tip before any job
        // form opens.
        String badTable = J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, J26Data.copy("j26/push.json"), "param:modelIdCust=1",
                SCHEME_61, "set:exprtype=0", "set:relattableprefix=ea_m01", "item:btn_exp_scheme");
        assertTrue(badTable.endsWith("showTipNotification: 数据库表名必须以“t_bcm_ea_”开头，请编辑后再提交。\n"), badTable);
    }

    @Test
    void pushTaskExportsTheCubeCellsOfTheSchemesCompanies() throws Exception {
        String data = J26Data.copy("j26/push.json");
        // the model's cube (data file _olap): one cell of E1, one of E2
        String fields = "[\"Entity\",\"Account\",\"Year\",\"Period\",\"Process\",\"FMONEY\"]";
        // The export task is run directly with the parameters the push form hands it: the table
        // and select field lists, a cube query as JSON filtered to Entity E1, Account A1 and
        // Process IRpt, the target table, model 1, empty currency maps, and the company list as a
        // quoted JSON string. Of the two cube cells only E1's passes the filter, so the reported
        // total is 1.
        String out = Launcher.run("task", EADataPushDBTask.class.getName(), "data:" + data, "tableFieIdList=" + fields, "selectFieldList=" + fields,
                "sql={\"_cubecatalog\":\"M01\",\"selector\":[\"Entity\",\"Account\",\"Year\",\"Period\",\"Process\"],\"filter\":[{\"p1\":\"Entity\","
                        + "\"p2\":[\"E1\"]},{\"p1\":\"Account\",\"p2\":[\"A1\"]},{\"p1\":\"Process\",\"p2\":[\"IRpt\"]}],\"lazyFilter\":{},\"measures\":[],\"top\":-1}",
                "table=t_bcm_ea_M01_fact", "modelId=1", "DCCurrencyMap=\"{}\"", "nodeCurrMap=\"{}\"", "orgEntityList=\"[\\\"E1\\\"]\"");
        assertTrue(out.contains("customdata: {success=true, message=数据导出成功,总数据:1,"), out);
    }

    @Test
    void formulaParamMapListsTheUnmappedFloatParametersOfRegisteredFormulasAndReturnsTheChosenOne() throws Exception {
        // GL registers GLBAL (float parameters acct, org, cur) and GLRATE (none); cur is mapped already, org is passed as taken
        String out = J26Data.form("bcm_formulaparammap", FormulaParamMapPlugin.class, J26Data.copy("j26/formulas.json"), "param:model=4",
                "param:formula2param={\"GLBAL\":[\"org\"]}", "row:entryentity=0", "click:btn_ok");
        // GLBAL has three float parameters. cur is already mapped and org is passed as taken,
        // which leaves only acct. GLRATE has none, so exactly one row is listed and no "[1]"
        // appears.
        assertTrue(out.startsWith("setValue: formulanumber[0] = GLBAL\nsetValue: paramnumber[0] = acct\nsetValue: paramname[0] = Account\n"), out);
        assertFalse(out.contains("[1]"), out);
        // OK returns the focused row as a map of its three fields, under the entry's key.
        assertTrue(out.contains("returnDataToParent: entryentity{formulanumber=GLBAL, paramnumber=acct, paramname=Account}\n"), out);
    }

    @Test
    void cellMappingOpensOnTheStoredTemplateOfTheSheetMappingAndShowsTheSourceSpreadBesideIt() throws Exception {
        String data = J26Data.copy("j26/cell.json");
        J26Data.withSpread(data);
        String out = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"");
        // The sheet mapping's stored template id (51) and the source system number are cached for
        // later steps on this page.
        assertTrue(out.contains("pageCache.put: template_id = 51\n") && out.contains("pageCache.put: srcNumber = NGACC\n"), out);
        // scheme not applied, template not saved by dimension: editing on, Excel mapping off
        assertTrue(out.contains("setEnable: [btn_save, btn_mapping, btn_excelmapping, btn_delete] = true\nsetEnable: [btn_excelmapping] = false\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: bcmreport.lockSheet[[Sheet1]]\n"), out);
        assertTrue(out.endsWith("showForm: bcm_iscellmappingspread {sheetmappingid=9}\n"), out);
        // the template gone: tipped
        String noTemplate = J26Data.copy("j26/cell.json");
        // The store is rewritten without bcm_templateentity, so the sheet mapping points at a
        // template that no longer exists. The form then tips that the current template is gone.
        JSONObject store = J26Data.read(noTemplate);
        store.remove("bcm_templateentity");
        Files.write(Paths.get(noTemplate), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String gone = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, noTemplate, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"");
        assertTrue(gone.contains("showTipNotification: 当前模板已不存在\n"), gone);
    }

    @Test
    void memberAndCombinationSettingBuildsTheSheetOfTheMappingsSourceAndTargetDimensions() throws Exception {
        // combination mapping 11: target Account, sources Ledger account and Ledger org
        String out = J26Data.form("bcm_isdimmemberandcomsetting", ISDimMemberAndComSettingPlugin.class, J26Data.copy("j26/dimmap.json"),
                "param:dimmapid=11", "param:schemeid=7", "item:bar_save");
        // Row 0 holds the fixed headings (No., template, target system, source system). Row 1
        // names the target dimension in column 2. From column 3 it shows the calculation relation
        // and the account range, followed by one column per source dimension, here columns 5 and
        // 6.
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=0, v=序号, c=0}, {r=0, v=所属模板, c=1}, {r=0, v=目标系统, c=2}, "
                + "{r=0, v=源系统, c=3}, {r=1, v=Account, c=2}, {r=1, v=计算关系, c=3}, {r=1, v=科目范围, c=4}, {r=1, v=Ledger account, c=5}, "
                + "{r=1, v=Ledger org, c=6}]]\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
    }

    @Test
    void autoMappingStartsItsTaskForTheChosenCompaniesOnceASourceLocationIsGiven() throws Exception {
        String data = J26Data.copy("j26/hwparam.json");
        // The year and period fields are bound to their member trees, and member ids 81 and 82 are
        // passed. The task parameters below show them resolved to FY2024 and M_M01.
        String[] open = {"param:KEY_MODEL_ID=\"1\"", "param:companycode=\"C01,C02\"", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "param:yearPkValue=81", "param:periodPkValue=82", "click:btn_addscheme"};
        // Without a source location, the add-scheme click is tipped and no task starts.
        assertTrue(J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, data, open).endsWith("showTipNotification: 请选择源位置信息。\n"));
        // Inserts the location before the click. open has 7 steps with the click at index 6. The
        // copy has 8 slots: index 6 becomes param:location=1 and index 7 the click again.
        String[] withLocation = java.util.Arrays.copyOf(open, open.length + 1);
        withLocation[open.length - 1] = "param:location=1";
        withLocation[open.length] = "click:btn_addscheme";
        String out = J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, data, withLocation);
        assertTrue(out.contains("showForm: bos_jobform {taskClassname=kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeAutoTask, params={"), out);
        // The comma-separated companycode C01,C02 reaches the task as a two-item list, and
        // location 1 shows up as type LG.
        assertTrue(out.contains("companyCodeList=[C01, C02]") && out.contains("type=LG") && out.contains("yearNum=FY2024")
                && out.contains("periodNum=M_M01") && out.contains("modelID=1"), out);
    }

    @Test
    void diSchemeIsSavedOnceItsExtensionTableExistsAndItsDatesAreInOrder() throws Exception {
        // DI02 (not enabled) on table T_DI_LEDGER, which the store holds; its stored expiry date lies before its start
        String data = J26Data.copy("j26/dischemes.json");
        String[] open = {"param:scheme=32", "param:KEY_MODEL_ID=1"};
        // The first save keeps the stored dates, whose expiry lies before the start, so it is
        // refused with a tip and nothing is written.
        assertTrue(J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, open[0], open[1], "item:btn_save")
                .endsWith("showTipNotification: 填写的“失效日期”不能早于“生效日期”。\n"));
        // Same data file, since the refused save changed nothing. Setting a later expiry lets the
        // save pass, and the new date is read back from the stored scheme.
        String saved = J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, open[0], open[1], "set:expiringdate=2027-01-01 00:00:00",
                "item:btn_save");
        assertTrue(saved.contains("showSuccessNotification: 保存成功。\n"), saved);
        assertEquals("2027-01-01 00:00:00", J26Data.read(data).getJSONArray("bcm_isscheme").getJSONObject(0).getString("expiringdate"));
    }

    @Test
    void floatAreaMappingListsTheMappingsGivenAndReturnsThemOrRefusesAnEmptyArea() throws Exception {
        String data = J26Data.copy("j26/cell.json");
        J26Data.withSpread(data);
        // Opens with one entry row, the XML sub-table column declared as a text field, and
        // template 51.
        String[] open = {"rows:entryentity=1", "field:entryentity.xmlsubcode=text", "param:templateid=51"};
        String out = J26Data.form("bcm_isfloatareamapping", ISSchemeFloatAreaMappingPlugin.class, data, open[0], open[1], open[2],
                "param:floatmapping=\"B2:C5：sub1;B7:C9：sub1;B11:C12\"", "click:btnok");
        assertTrue(out.contains("setValue: tempfloatarea[2] = B11:C12\n"), out);
        // the same XML sub-table twice is tipped to the parent; the mappings go back as they stand
        assertTrue(out.endsWith("parent.showTipNotification: 第1行和第2行“XML子表标识“重复。\nreturnDataToParent: B2:C5：sub1;B7:C9：sub1;B11:C12：\n"), out);
        // The second entry, "：sub2", has an empty area. OK then throws a business exception naming
        // row 2 instead of returning.
        assertTrue(J26Data.form("bcm_isfloatareamapping", ISSchemeFloatAreaMappingPlugin.class, data, open[0], open[1], open[2],
                "param:floatmapping=\"B2:C5：sub1;：sub2\"", "click:btnok").endsWith("exception: kd.bos.exception.KDBizException: “报表浮动范围”不能为空，请检查第2行。\n"));
    }

    @Test
    void pageMemberPagesOfATemplateKeepTheChosenMemberOfEachPageDimension() throws Exception {
        // template T01 pages on Currency (CNY, USD); the model has a DC member
        String data = J26Data.copy("j26/page.json");
        J26Data.withSpread(data);
        // The first confirm, with no member chosen, gets the required-field tip. Once member 88
        // from the currency tree is set on row 0, the second confirm saves the page selection for
        // template 51. It returns the member number and the template number joined by "||".
        String report = J26Data.form("bcm_pagedimmemset", PageDimMemSetPlugin.class, data, "rows:entryentity=1", "init:clear=false",
                "param:modelId=5", "param:pkId=51", "click:bar_confirm", "set:entryentity.member[0]=bcm_currencymembertree:88", "click:bar_confirm");
        assertTrue(report.contains("setValue: pagedim2[0] = Currency\n") && report.contains("showTipNotification: 必录项不能为空。\n"), report);
        assertTrue(report.endsWith("returnDataToParent: USD||T01\n"), report);
        JSONObject select = J26Data.read(data).getJSONArray("bcm_pageselect").getJSONObject(0);
        assertEquals(88L, select.getLongValue("member"));
        assertEquals(51L, select.getLongValue("template"));
        // the integration scheme's page members: currency is always DC and locked
        String scheme = J26Data.form("bcm_isspagememberset", ISSPageMemberSetPlugin.class, data, "rows:entryentity=1",
                "control:entryentity.pagedim=ComboEdit", "control:entryentity.pagedimname=TextEdit", "control:entryentity.member=BasedataEdit",
                "param:modelId=5", "param:templateId=\"51\"", "param:schemeId=7", "click:bar_confirm");
        // On the scheme side the currency member is fixed to DC and disabled on row 0. The
        // returned text is the member's name, Default currency, and the saved selection records DC
        // against scheme 7.
        assertTrue(scheme.contains("setEnable: [member][0] = false\n") && scheme.endsWith("returnDataToParent: Default currency\n"), scheme);
        JSONObject isSelect = J26Data.read(data).getJSONArray("bcm_isspagedimselect").getJSONObject(0);
        assertEquals("DC", isSelect.getString("memnumber"));
        assertEquals(7L, isSelect.getLongValue("scheme"));
    }
}
