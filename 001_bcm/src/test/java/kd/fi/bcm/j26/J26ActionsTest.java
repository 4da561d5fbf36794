/*
 * Tests drive form plugins and add-in web requests against JSON stores and check both the UI log
 * each run returns and the rows it leaves behind. Each test copies a resource with J26Data.copy,
 * runs a form or request against that copy, and reads the store back with J26Data.read. Where a
 * test needs different data, it reads the store, edits it, and writes it back with Files.write
 * before the next run, so runs within one test share state only through that file. Form runs take
 * step strings (param:, field:, set:, select:, click:, item:, closed:) applied in order; add-in
 * tests first call load and then issue request calls by method name.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.RptParamConfigPlugin;
import kd.fi.bcm.formplugin.intergration.di.DIExecuteDetailPlugin;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeEditPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.SchemeAssignPlugin;
import kd.fi.bcm.formplugin.invest.changecase.InvCaseHandleListPlugin;
import kd.fi.bcm.formplugin.papertemplate.invest.InvSetOrderPlugin;

/** J26 data integration (DI), J27 change-case handling and fetch order, J28 add-in requests (data j26/). */
class J26ActionsTest {

    /**
     * Returns the UI log of one toolbar action. Import and conversion share the same parameters,
     * so both act on one execute record; the action step comes last so that every parameter is set
     * before it fires.
     */
    static String detailPage(String data, String action) {
        // opened as LinkQueryService opens it, on execute record 87 (E1, FY2024 M_M01, period open)
        return J26Data.form("di_executdetailreport", DIExecuteDetailPlugin.class, data, "param:modelId=8", "param:schemeId=32",
                "param:scenarioId=82", "param:yearId=83", "param:yearNumber=\"FY2024\"", "param:periodId=84", "param:periodNumber=\"M_M01\"",
                "param:orgId=81", "param:cslschemeId=85", "param:executeId=87", "item:" + action);
    }

    @Test
    void diImportMakesTheSchemesTablesAndTheConversionMapsTheCopiedRowsToASuccessfulCollection() throws Exception {
        // j26/di-platform.json: DI scheme 32 (DI -> NG) on source object gl_balance (id key, acct, amount) of the integration platform (its
        // services stand in: the target object's id, one row copied), combination rule 97 (source acct 1001 -> Account A1)
        String data = J26Data.copy("j26/di-platform.json");
        // The import must finish before the store is read, because the next assertions check the
        // tables, route and log it writes.
        assertTrue(detailPage(data, "btn_import").contains("showSuccessNotification: 导入完成\n"));
        JSONObject store = J26Data.read(data);
        // the import and compare tables made by DDL, keyed by the source's key and the execute id; the copy task maps each source column
        assertEquals("{\"t_di_32_1\":[\"fid\",\"fexecuteid\"],\"t_di_32_1_cp\":[\"fidnew\"]}", store.getJSONObject("_keys").toJSONString());
        // The route ties the scheme's period to the import table just made; the next test relies
        // on its order to name a second table.
        assertEquals("t_di_32_1", store.getJSONArray("di_tableroute").getJSONObject(0).getString("imptable"));
        // The second mapping entry targets facct, the source column acct with the f prefix used by
        // the table's columns.
        assertEquals("facct", store.getJSONArray("isc_data_copy").getJSONObject(0).getJSONArray("mapping_entries").getJSONObject(1).getString("mapping_tar_column"));
        // The first collect log is the import's; its text carries the imported count 1 and the
        // execute-id filter.
        assertEquals("导入完成：1。过滤条件为：{executeid=87}\n", store.getJSONArray("di_isschemecollectlog").getJSONObject(0).getString("error"));
        // the row the platform copied into the import table
        store.put("di_32_1", JSON.parseArray("[{\"id\":401,\"executeid\":87,\"acct\":\"1001\",\"amount\":12.5,\"datafrom\":\"0\"}]"));
        // The row has to be on disk before btn_turn, since the conversion reads the store file
        // afresh.
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = detailPage(data, "btn_turn");
        // After success the page cache moves the wizard to step2.
        assertTrue(out.contains("showSuccessNotification: 转换完成。\npageCache.put: curStep = step2\n"), out);
        // Index 1, because index 0 is the import's log written above.
        JSONObject log = J26Data.read(data).getJSONArray("di_isschemecollectlog").getJSONObject(1);
        assertEquals("采集成功", log.getString("result"));
        assertEquals(87L, log.getLongValue("executerec"));
        // the conversion step ("D") read the one imported row and matched it through the combination rule
        assertEquals("D", log.getString("step"));
        assertTrue(log.getString("error").contains("查询数据条数为:1") && log.getString("error").contains("match times:{\"combine\":0}"), log.getString("error"));
        // The execute record's collect status is 3 after a successful conversion.
        assertEquals(3, J26Data.read(data).getJSONArray("bcm_isschemeexecuterec").getJSONObject(0).getIntValue("collectstatus"));
        // the compare table holds the converted row: Account from the rule, the source values; not matched as a whole (the model's other
        // dimensions have no mapping); the mapping trace names rule 97
        JSONObject converted = J26Data.read(data).getJSONArray("di_32_1_cp").getJSONObject(0);
        assertEquals("A1", converted.getString("account_t"));
        assertEquals(401L, converted.getLongValue("impid"));
        assertEquals(12.5, converted.getDoubleValue("amount_s"));
        // The row is not matched as a whole because only Account got a mapping.
        assertEquals(false, converted.getBoolean("matchingstatus"));
        assertEquals("97", J26Data.read(data).getJSONArray("di_mappingtrace").getJSONObject(0).getString("mappingid"));
    }

    /**
     * Covers a second period's import: the route already held for December must push January's
     * import to a new table, and the old table's labels must survive.
     */
    @Test
    void diImportOfANewPeriodKeepsTheLabelsOfTheSchemesTableOfAnotherPeriod() throws Exception {
        // scheme 32 reads the middle table t_src_32 (DI_MID) and already has table t_di_32_1 for December, with its label;
        // January's import makes t_di_32_2
        String data = J26Data.copy("j26/di-platform.json");
        JSONObject store = J26Data.read(data);
        // Setting the product to DI_MID makes the scheme read the middle table named by
        // extendstable instead of the platform object.
        store.getJSONArray("bcm_isproduct").getJSONObject(0).put("number", "DI_MID");
        store.getJSONArray("bcm_isscheme").getJSONObject(0).put("extendstable", "t_src_32");
        // Held as src_32, the store's key for t_src_32 (prefix dropped as above).
        store.put("src_32", JSON.parseArray("[{\"id\":1,\"acct\":\"1001\",\"amount\":12.5}]"));
        // An existing route of order 1 for M_M12, so the M_M01 import takes the next order and
        // names its table t_di_32_2.
        store.put("di_tableroute", JSON.parseArray("[{\"id\":905,\"scheme\":32,\"year\":\"FY2024\",\"period\":\"M_M12\","
                + "\"imptable\":\"t_di_32_1\",\"comptable\":\"t_di_32_1_cp\",\"order\":1}]"));
        // One label row for the old table; the assertions below check it is neither removed nor
        // repeated.
        store.put("di_tablelabel", JSON.parseArray("[{\"id\":907,\"scheme\":32,\"tablename\":\"t_di_32_1\",\"attrname\":\"facct\",\"attrlabel\":\"Account\"}]"));
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        assertTrue(detailPage(data, "btn_import").contains("showSuccessNotification: 导入完成\n"));
        JSONArray labels = J26Data.read(data).getJSONArray("di_tablelabel");
        // The new table got labels of its own.
        assertTrue(labels.toJSONString().contains("\"tablename\":\"t_di_32_2\""), labels.toJSONString());
        // Exactly one label still names t_di_32_1: the import neither deleted nor duplicated it.
        assertEquals(1, labels.stream().filter(l -> "t_di_32_1".equals(((JSONObject) l).getString("tablename"))).count(), labels.toJSONString());
    }

    @Test
    void diSchemeIsUnconfirmedOnlyWhenDisabledAndLosesItsClearDataSettings() throws Exception {
        String data = J26Data.copy("j26/di-platform.json");
        // The same steps run twice: first on the scheme as stored, then after its status is
        // changed.
        String[] open = {"param:scheme=32", "param:KEY_MODEL_ID=8", "item:disable"};
        // The scheme as stored is not disabled, so unconfirming is refused with an error
        // notification and nothing changes.
        assertTrue(J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, open).endsWith("showErrorNotification: 只有禁用状态的方案，维度映射才能进行反确认。\n"));
        JSONObject store = J26Data.read(data);
        // Status "0" is the state the check accepts here.
        store.getJSONArray("bcm_isscheme").getJSONObject(0).put("status", "0");
        Files.write(Paths.get(data), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        assertTrue(J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, open).endsWith("showSuccessNotification: 反确认成功。\n"));
        store = J26Data.read(data);
        // Unconfirming clears the enable flag.
        assertEquals(false, store.getJSONArray("bcm_isscheme").getJSONObject(0).getBoolean("enable"));
        // the clear-data setting of scheme 32 is gone, that of scheme 33 stays
        JSONArray configs = store.getJSONArray("bcm_iscleardataconfig");
        // Clear-data settings are filtered by scheme: only the one with id 121 remains.
        assertEquals(1, configs.size());
        assertEquals(121L, configs.getJSONObject(0).getLongValue("id"));
    }

    @Test
    void diSchemeIsConfirmedOnceEveryFixedDimensionHasItsSingleMappingBesideTheCombination() throws Exception {
        // j26/discheme.json: DI02 with single mappings onto Entity, Account, Year, Period, Currency and a combination (acct, org -> Account, Entity)
        String data = J26Data.copy("j26/discheme.json");
        String[] open = {"param:scheme=32", "param:KEY_MODEL_ID=8", "item:enable"};
        // Confirming succeeds when every fixed dimension has a single mapping and sets enable to
        // true.
        assertTrue(J26Data.form("bcm_discheme", DISchemeEditPlugin.class, data, open).endsWith("showSuccessNotification: 确认成功。\n"));
        assertEquals(true, J26Data.read(data).getJSONArray("bcm_isscheme").getJSONObject(0).getBoolean("enable"));
        // without the Currency mapping (144) the scheme is not confirmed
        String lacking = J26Data.copy("j26/discheme.json");
        JSONObject store = J26Data.read(lacking);
        // Removing by index relies on the resource's order: the fifth entry (index 4) is the
        // Currency mapping.
        store.getJSONArray("bcm_isdimmap").remove(4);
        Files.write(Paths.get(lacking), store.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The error names each missing dimension, in a bracketed list, and the scheme stays
        // unconfirmed.
        assertTrue(J26Data.form("bcm_discheme", DISchemeEditPlugin.class, lacking, open).endsWith("showErrorNotification: [缺少星瀚单一维度映射：[币别]]\n"));
        assertEquals(false, J26Data.read(lacking).getJSONArray("bcm_isscheme").getJSONObject(0).getBoolean("enable"));
    }

    @Test
    void changeCaseHandlingAndRecallRefuseAPageWhoseTargetOrgHasNoVersionAndLogWhy() throws Exception {
        // j26/invcase.json: change-case records 51 (run) and 52 (not run) of case C01 for org 34, which no org version holds
        String[] open = {"field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "field:cslscheme=bcm_cslscheme", "set:scenario=31", "set:year=32", "set:cslscheme=33"};
        String data = J26Data.copy("j26/invcase.json");
        // Arrays.copyOf extends the opening steps by two slots, a row selection and an action; the
        // second run overwrites both slots.
        String[] handle = Arrays.copyOf(open, open.length + 2);
        handle[open.length] = "select:billlistap=bcm_invcasepagedim:52";
        handle[open.length + 1] = "item:btn_handle";
        // One failure with the reason joined after the counts; the message ends with CRLF before
        // the log's own newline.
        assertTrue(J26Data.form("bcm_invcasehandle", InvCaseHandleListPlugin.class, data, handle).endsWith("showMessage: 成功执行 0 条，失败1条。 | 目标组织已失效，无法进行操作。\r\n\n"));
        handle[open.length] = "select:billlistap=bcm_invcasepagedim:51";
        handle[open.length + 1] = "item:btn_back";
        assertTrue(J26Data.form("bcm_invcasehandle", InvCaseHandleListPlugin.class, data, handle).endsWith("showMessage: 成功撤回 0 条，失败1条。 | 目标组织已失效，无法进行操作。\r\n\n"));
        JSONArray logs = J26Data.read(data).getJSONArray("bcm_invchangehandlelog");
        // One log per refused attempt; index 1 is the recall of record 51.
        assertEquals(2, logs.size());
        assertEquals("目标组织已失效，无法进行操作。", logs.getJSONObject(1).getString("reason"));
        assertEquals(51L, logs.getJSONObject(1).getLongValue("casepagedim"));
        // neither record changed its status
        assertEquals("1", J26Data.read(data).getJSONArray("bcm_invcasepagedim").getJSONObject(0).getString("status"));
    }

    @Test
    void savedFetchOrderIsLoadedBackRenumberedWhenARowIsRemovedAndClearedByRemoveAll() throws Exception {
        // j26/j27-papertemplate.json: paper templates 201, 203 of model 1 (first of their groups), ordered by "add all" and OK
        String data = J26Data.copy("j27-papertemplate.json");
        // The first run adds both templates to the order and saves it.
        J26Data.form("bcm_invsetorder", InvSetOrderPlugin.class, data, "param:KEY_MODEL_ID=\"1\"", "click:addallb", "click:btnok");
        // The entry grid control must be declared so the row selection can apply; row 0 is then
        // removed before OK.
        String out = J26Data.form("bcm_invsetorder", InvSetOrderPlugin.class, data, "param:KEY_MODEL_ID=\"1\"",
                "control:entryentity1=kd.bos.form.control.EntryGrid", "select:entryentity1=0", "click:deloneb", "click:btnok");
        // The page cache shows the saved order loaded back on opening: templates 201 and 203 with
        // their groups, before the removal.
        assertTrue(out.contains("pageCache.put: initentryentity1 = [{\"mid1\":\"201\",\"group\":\"301\"},{\"mid1\":\"203\",\"group\":\"302\"}]\n"), out);
        // the first removed: the rest renumbered from 1
        JSONArray order = J26Data.read(data).getJSONArray("bcm_datafetchorderentity");
        assertEquals(1, order.size());
        assertEquals("203", order.getJSONObject(0).getString("template"));
        // After removing the first row, 203 moves up and its order is renumbered to 1.
        assertEquals(1, order.getJSONObject(0).getIntValue("setorder"));
        J26Data.form("bcm_invsetorder", InvSetOrderPlugin.class, data, "param:KEY_MODEL_ID=\"1\"", "click:delallb", "click:btnok");
        // Removing all and saving leaves no fetch-order rows at all, so the key is absent from the
        // store.
        assertEquals(null, J26Data.read(data).get("bcm_datafetchorderentity"));
    }

    /**
     * Loads scheme 61 through the scheme chooser's close payload, then saves it as another scheme
     * whose name and number come from the base-info dialog's close payload. The number argument
     * decides whether the copy is new or replaces an existing scheme.
     */
    private static String pushSaveAs(String data, String number) {
        // scheme 61 (EA01 "Monthly push") loaded into the push form, then saved as: the base-info dialog hands back name and number
        return J26Data.form("bcm_ea_datapushbill", EADataPushBillPlugin.class, data, "param:modelIdCust=1",
                "closed:action_scheme={\"schemeId\":\"61\",\"schemeName\":\"Monthly push\",\"schemeNumber\":\"EA01\",\"schemeApplyScope\":\"1\","
                + "\"schemeCreator\":\"1\",\"relattableprefix\":\"t_bcm_ea_m01_fact\",\"exprtype\":\"1\",\"isextractdata\":\"true\",\"iscontaindydata\":\"false\","
                + "\"iscontaintitle\":\"1\",\"separator\":\",\"}", "item:btn_save_as",
                "closed:action_save_as={\"name\":\"Monthly copy\",\"number\":\"" + number + "\",\"applyscope\":\"1\",\"tablename\":\"t_bcm_ea_m01_fact\",\"creator\":\"1\"}");
    }

    @Test
    void pushSchemeSavedAsANewNumberIsAddedAndAsATakenNumberReplacesThatScheme() throws Exception {
        String data = J26Data.copy("j26/push.json");
        String out = pushSaveAs(data, "EA02");
        // The base-info dialog opens with the loaded scheme's scope, name, model and table.
        assertTrue(out.contains("showForm: bcm_ea_datapushschempop {applyscope=1, schemename=Monthly push, model=1, tablename=t_bcm_ea_m01_fact}\n"), out);
        assertTrue(out.contains("setValue: schemename = Monthly copy\n") && out.contains("showSuccessNotification: 另存为成功\n"), out);
        JSONArray schemes = J26Data.read(data).getJSONArray("bcm_ea_datapushschemdata");
        // A new number appends a second scheme, at index 1.
        assertEquals(2, schemes.size());
        assertEquals("EA02", schemes.getJSONObject(1).getString("number"));
        // the copy takes the loaded scheme's five common members
        assertEquals(5, schemes.getJSONObject(1).getJSONArray("commembentry").size());
        String replaced = J26Data.copy("j26/push.json");
        // EA01 is the number of the loaded scheme, so the save replaces it rather than adding one.
        pushSaveAs(replaced, "EA01");
        schemes = J26Data.read(replaced).getJSONArray("bcm_ea_datapushschemdata");
        assertEquals(1, schemes.size());
        // The single remaining scheme carries the name from the dialog.
        assertEquals("Monthly copy", schemes.getJSONObject(0).getString("name"));
    }

    @Test
    void extensionModelChosenForASchemeNamesItsTableAfterTheModelNumberCutTo19Characters() throws Exception {
        // j26/extmodel.json: extension models EXT1 and VERYLONGEXTENSIONMODEL01 (24 characters) of model 1
        String out = J26Data.form("bcm_isscheme", ISSchemeEditPlugin.class, J26Data.copy("j26/extmodel.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "param:templatecatalog={\"id\":\"5\"}", "field:name=locale", "field:istarg=bcm_isproduct", "field:issrc=bcm_isproduct",
                "field:extendsmodel=bcm_extendsmodel", "set:extendsmodel=601", "set:extendsmodel=602");
        // Each chosen model sets extendstable to T_DS_ plus its number cut to 19 characters: EXT1
        // stays whole, while VERYLONGEXTENSIONMODEL01 (24) keeps VERYLONG (8) plus EXTENSION (17)
        // plus MO (19), giving T_DS_VERYLONGEXTENSIONMO.
        assertTrue(out.endsWith("setValue: extendstable = T_DS_EXT1\nsetValue: extendstable = T_DS_VERYLONGEXTENSIONMO\n"), out);
    }

    @Test
    void companiesPickedForAssignmentCanBeRemovedBeforeTheSchemeIsAssignedToTheRest() throws Exception {
        // j26/assign.json: scheme S01 (7) of model 2 already assigned to Company 2; the member picker hands back Company 2 and Company 1
        String data = J26Data.copy("j26/assign.json");
        String picked = "closed:ccb_selectmember=coll:[{\"number\":\"E2\",\"name\":\"Company 2\",\"num\":\"E2\",\"entity\":\"Company 2\",\"mid1\":14,"
                + "\"filltypevalue1\":\"10\",\"pid\":\" \"},{\"number\":\"E1\",\"name\":\"Company 1\",\"num\":\"E1\",\"entity\":\"Company 1\",\"mid1\":13,"
                + "\"filltypevalue1\":\"10\",\"pid\":\" \"}]";
        // Delete is clicked first with no row selected, then the picker adds two companies. Row 0
        // (Company 2) is removed, and row 0 (now Company 1) is selected before the scheme node 7
        // is focused and distributed.
        String out = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, data, "param:KEY_MODEL_ID=\"2\"", "control:dentity=kd.bos.form.control.EntryGrid",
                "click:btn_deleteorg", "click:btn_selectorg", picked, "select:dentity=0", "click:btn_deleteorg", "select:dentity=0",
                "focus:temcatalogtree=7", "item:btn_distribute");
        // The early delete only warns that a row must be selected; the picker opens on dimension
        // 1.
        assertTrue(out.contains("showTipNotification: 请先选择操作数据行。\nshowForm: bcm_mulmemberf7base_dis {dimension=1}\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 分配成功。\n"), out);
        JSONArray rows = J26Data.read(data).getJSONArray("bcm_schemeassignentity");
        // The existing Company 2 assignment plus the new one for Company 1, at index 1, with
        // entity id 13 taken from the picker's mid1.
        assertEquals(2, rows.size());
        assertEquals(13L, rows.getJSONObject(1).getLongValue("entity"));
        assertEquals("Company 1", rows.getJSONObject(1).getString("textname"));
    }

    @Test
    void checkReportSettingRefusesACustomPropertyOrgOverItsDetailRangeUntilThatRowIsRemoved() throws Exception {
        // the member picker hands back Company 2 (range 10) and Listed, a custom-property value (parent property 701) with range 110
        String picked = "closed:selectmember=coll:[{\"number\":\"E2\",\"name\":\"Company 2\",\"num\":\"E2\",\"entity\":\"Company 2\",\"mid1\":14,"
                + "\"filltypevalue1\":\"10\",\"pid\":\" \"},{\"number\":\"P1\",\"name\":\"Listed\",\"num\":\"P1\",\"entity\":\"Listed\",\"mid1\":15,"
                + "\"filltypevalue1\":\"110\",\"pid\":\"701\"}]";
        // Adds a row, takes both picked members, turns on checkreport and saves.
        String[] steps = {"param:KEY_MODEL_ID=1", "field:checkreport=boolean", "control:dentity=kd.bos.form.control.EntryGrid", "click:addrow", picked,
                "set:checkreport=true", "click:btnsave"};
        // Row 2 is Listed: its pid 701 marks a custom-property value, and range 110 is refused for
        // it, so saving throws.
        assertTrue(J26Data.form("bcm_checkledgersetting", RptParamConfigPlugin.class, J26Data.copy("j26-configsetting.json"), steps)
                .endsWith("exception: kd.bos.exception.KDBizException: 第2行，组织【Listed】为自定义属性，不能选择【所有下级_仅明细成员】或【所有下级_仅非明细成员】范围\n"));
        // Builds the same run with the bad row removed. After the copy and the move of the last
        // two steps, the list is: param, field, control, addrow, picked, select:dentity=1,
        // deleterow, set:checkreport=true, btnsave.
        String[] removed = Arrays.copyOf(steps, steps.length + 2);
        System.arraycopy(steps, 5, removed, 7, 2);
        removed[5] = "select:dentity=1";
        removed[6] = "click:deleterow";
        // A fresh copy, since the failed run used its own.
        String data = J26Data.copy("j26-configsetting.json");
        // With only Company 2 left, the save succeeds and the notification goes to the parent
        // form.
        assertTrue(J26Data.form("bcm_checkledgersetting", RptParamConfigPlugin.class, data, removed).endsWith("parent.showSuccessNotification: 保存成功\n"));
        // The saved setting records checkreport as config "1".
        assertEquals("1", J26Data.read(data).getJSONArray("bcm_configsetting").getJSONObject(0).getString("config"));
    }

    /** J28 behind the licence gate (see J28ExcelPluginTest): the store loaded by the launcher, then the request ExcelPlugin hands on. */
    private static void load(String resource) throws Exception {
        // Runs the webapi entry of ExcelPlugin with a checkLicense call, passing the copied store
        // as the data: argument; the copy's path is not kept, so the tests that follow read
        // results only through request and the service helpers.
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy(resource));
    }

    @Test
    void adHocSolutionSavedWithItsLayoutIsReadBackAndDeletedOnlyInItsModel() throws Exception {
        load("j28-excel.json");
        // Id 0 asks for a new solution; the reply's data field is the id it was given.
        String saved = request("saveSolution", "{\"ModelId\":1,\"Id\":0,\"Number\":\"A09\",\"Name\":\"Budget view\",\"Scope\":\"1\",\"Explanation\":\"\","
                + "\"DimMembers\":[{\"Type\":4,\"DimensionId\":61,\"DimensionIndex\":1,\"Member\":\"E1\"},{\"Type\":1,\"DimensionId\":63,\"DimensionIndex\":2,"
                + "\"Member\":\"FY2024\"}],\"Totals\":[{\"Type\":1,\"RowIndex\":3,\"ColIndex\":2,\"Value\":\"Sum\",\"Formula\":\"=SUM(B1:B2)\"}]}");
        long id = JSON.parseObject(saved).getLongValue("data");
        JSONObject solution = JSON.parseObject(request("getSolution", "{\"solutionId\":" + id + "}"));
        assertEquals("Budget view", solution.getString("name"));
        assertEquals("=SUM(B1:B2)", solution.getJSONArray("totals").getJSONObject(0).getString("formula"));
        // columns first (type 1), then the page member (type 4)
        JSONArray dims = JSON.parseArray(request("getSolutionDimMembers", "{\"solutionId\":" + id + "}"));
        // Members come back ordered by type, 1 before 4, though they were sent page member first.
        assertEquals("[1,4]", JSON.toJSONString(Arrays.asList(dims.getJSONObject(0).getIntValue("type"), dims.getJSONObject(1).getIntValue("type"))));
        assertEquals("E1", dims.getJSONObject(1).getString("member"));
        // the add-in sends host-sized ids (Long); solution 24 belongs to model 2 and stays
        Map<String, Object> delete = new HashMap<>();
        delete.put("modelId", 1L);
        delete.put("solutionIds", Arrays.asList(id, 24L));
        // Deletion is limited to modelId 1, so the request succeeds while solution 24 of model 2
        // is left alone.
        assertEquals("{\"success\":true}", request("deleteSolution", delete));
        assertEquals(false, QueryServiceHelper.exists("bcm_analyticssoluentry", id));
        assertEquals(true, QueryServiceHelper.exists("bcm_analyticssoluentry", 24L));
    }

    @Test
    void adjustmentSavedFromTheAddInKeepsItsEntriesAndAuditedOnesAreNotChanged() throws Exception {
        load("j28-excel.json");
        // Two adjustments in one call: a new one without an id, and an existing one (402) with a
        // changed name.
        String saved = request("upsertRptAdjustOffset", "{\"modelId\":1,\"adjustOffsets\":[{\"code\":\"ADJ-009\",\"name\":\"New\","
                + "\"commonDims\":{\"Entity\":{\"id\":73}},\"entrys\":[{\"group\":\"1\",\"debit\":100},{\"group\":\"1\",\"credit\":100}]},"
                + "{\"id\":402,\"code\":\"ADJ-002\",\"name\":\"Changed\"}]}");
        JSONArray results = JSON.parseArray(saved);
        // Results follow the order sent: the change to 402 is refused because of its status.
        assertEquals("非暂存或者保存状态，不允许修改", results.getJSONObject(1).getString("message"));
        long id = results.getJSONObject(0).getLongValue("data");
        JSONObject adjust = JSON.parseArray(request("getRptAdjustOffsetDetails", "{\"modelId\":1,\"ids\":[" + id + "]}")).getJSONObject(0);
        // saved, not submitted (status 1); each entry on the common entity, in the order sent
        assertEquals(1, adjust.getIntValue("status"));
        JSONArray entries = adjust.getJSONArray("entrys");
        assertEquals(100, entries.getJSONObject(0).getIntValue("debit"));
        assertEquals(100, entries.getJSONObject(1).getIntValue("credit"));
        // The entity of the common dimensions is applied to each entry, which sends none of its
        // own.
        assertEquals(73L, entries.getJSONObject(1).getJSONObject("entity").getLongValue("id"));
        // The refused change left the stored name as it was.
        assertEquals("Audited", BusinessDataServiceHelper.loadSingle(402L, "bcm_rptadjust").getString("name"));
    }

    @Test
    void adjustmentStatusSetFromTheAddInShowsInItsChangeRecords() throws Exception {
        load("j28-excel.json");
        // Before the change, the log info reports status "0".
        assertEquals("{\"data\":[{\"adjustId\":401,\"code\":\"ADJ-001\",\"status\":\"0\"}],\"success\":true}",
                request("getAdjustLogInfo", "{\"modelId\":1,\"id\":401}"));
        assertEquals("{\"success\":true}", request("updateAdjustStatus", "{\"modelId\":1,\"ids\":[401],\"status\":\"1\"}"));
        // created, then changed (with the time of the change)
        JSONArray logs = JSON.parseArray(request("getAdjustLogList", "{\"modelId\":1,\"ids\":[401,403]}"));
        // Three change records over the two ids; index 1 is the change just made, carrying the new
        // status and its time.
        assertEquals(3, logs.size());
        assertEquals("1", logs.getJSONObject(1).getString("status"));
        assertTrue(logs.getJSONObject(1).containsKey("operateTime"), logs.toJSONString());
        // An id with no adjustment returns success false with a message instead of data.
        assertEquals("{\"message\":\"调整分录不存在。\",\"success\":false}", request("getAdjustLogInfo", "{\"modelId\":1,\"id\":499}"));
    }

    @Test
    void adjustmentCatalogsAreATreeAndTheBusinessTypesThoseShown() throws Exception {
        load("j28-excel.json");
        // The catalogs come back as a tree under one root; children are under the key childerns,
        // spelled as the reply has it.
        JSONObject root = JSON.parseArray(request("getRptAdjustCatalog", "{\"modelId\":1}")).getJSONObject(0);
        assertEquals("root", root.getString("number"));
        assertEquals("Monthly", root.getJSONArray("childerns").getJSONObject(0).getString("name"));
        assertTrue(request("getBussinessTypeModels", "{\"modelId\":1}").contains("{\"name\":\"RAdj报表调整\",\"value\":\"RAdj\"}"));
    }

    @Test
    void templatePageMemberSetFromTheAddInIsSavedOnTheTemplate() throws Exception {
        load("j28-excel.json");
        assertEquals("{\"success\":true}", request("saveTemplatePageDimension",
                "{\"modelId\":1,\"templateId\":51,\"pageDims\":[{\"dimensionId\":61,\"memberId\":73,\"bound\":\"10\"}]}"));
        // The page member is stored on the template's page-member entries.
        assertEquals(73L, BusinessDataServiceHelper.loadSingle(51L, "bcm_templateentity").getDynamicObjectCollection("pagemembentry").get(0).getLong("pagemembid"));
        // An unknown template id fails with a message even when pageDims is empty.
        assertEquals("{\"message\":\"模板不存在。\",\"success\":false}", request("saveTemplatePageDimension", "{\"modelId\":1,\"templateId\":59,\"pageDims\":[]}"));
    }

    @Test
    void collectResultsAreThoseOfTheRequestedPeriodAndEntity() throws Exception {
        // j26/excel-m02.json: collect logs 601..604 of scheme S01
        load("j26/excel-m02.json");
        // Filtered by year, period, entity and scheme: of logs 601..604, 604 has another period
        // and 603 another entity, leaving two.
        JSONArray logs = JSON.parseArray(request("getDataCollectResult", "{\"modelId\":1,\"yearId\":82,\"periodId\":83,\"entityIds\":[73],\"schemeIds\":[32]}"));
        // E1's two logs of the period, newest first (604 is another period, 603 another entity)
        assertEquals(2, logs.size());
        // Newest first: the later log holds the failure text, the earlier names its collector.
        assertEquals("没有找到服务", logs.getJSONObject(0).getString("error"));
        assertEquals("Admin", logs.getJSONObject(1).getString("collector"));
        // Without entity and scheme filters only the period rule applies, so 603 returns as well:
        // three logs.
        assertEquals(3, JSON.parseArray(request("getDataCollectResult", "{\"modelId\":1,\"yearId\":82,\"periodId\":83}")).size());
    }

    @Test
    void cellsSubmittedFromTheAddInReplaceTheCubeValuesReadBackByQuery() throws Exception {
        // j26/excel-m02.json: model M02 (host-sized id, OLAP source DS1) whose cube holds A1 = 10, A2 = 3 for E1 FY2024 M_M01
        load("j26/excel-m02.json");
        String query = "{\"Cubecatalog\":\"M02\",\"Selector\":[\"Account\"],\"Filter\":[{\"Key\":\"Entity\",\"Values\":[\"E1\"]}]}";
        // The query maps each selected Account member to its value for E1.
        assertEquals("{\"A1\":10,\"A2\":3}", request("queryData", query));
        Map<String, String> dims = new HashMap<>();
        String[][] members = {{"Entity", "E1"}, {"Account", "A1"}, {"Year", "FY2024"}, {"Period", "M_M01"}, {"Scenario", "MRpt"}, {"Process", "IRpt"}, {"Currency", "CNY"}};
        for (String[] member : members) {
            dims.put(member[0], member[1]);
        }
        Map<String, Object> cell = new HashMap<>();
        // The model id exceeds the int range, so it is passed as a Long.
        cell.put("ModelId", 3000000000002L);
        cell.put("DimsInfo", dims);
        cell.put("Value", new java.math.BigDecimal("42.5"));
        // The save replies with the string true; the cell is addressed by one member of each of
        // seven dimensions.
        assertEquals("true", request("saveOlapData", cell));
        // The saved value comes back with two decimals, 42.50.
        assertEquals("{\"A1\":42.50,\"A2\":3}", request("queryData", query));
        // a batch of cells, keyed by their cross members, on fixed members
        Map<String, Object> batch = new HashMap<>();
        batch.put("Cubecatalog", "M02");
        // Account leaves the fixed members and becomes the cross dimension, so each key of Values
        // is an Account member.
        dims.remove("Account");
        batch.put("FixedDimensions", dims);
        batch.put("CrossDimensions", Arrays.asList("Account"));
        Map<String, Object> values = new HashMap<>();
        values.put("A2", new java.math.BigDecimal("7"));
        batch.put("Values", values);
        request("saveUpdateValues", batch);
        // Only A2 is written; A1 keeps the value saved above, and both read back with two
        // decimals.
        assertEquals("{\"A1\":42.50,\"A2\":7.00}", request("queryData", query));
    }

    @Test
    void memberAndPeriodDataTheAddInSyncsIsThatChangedSinceItsLastSync() throws Exception {
        // j26/excel-m02.json, model M02: Entity changed 2026-12-05, Account before; member delete logs 240..243; static list L1; E3 in CNY
        load("j26/excel-m02.json");
        Map<String, Object> since = new HashMap<>();
        // Reused by the calls below; each returns only what changed after modifyTime.
        since.put("modelId", 3000000000002L);
        since.put("modifyTime", "2026-12-01 00:00:00");
        JSONArray dims = JSON.parseArray(request("getDimensionByModelId", since));
        // Only Entity changed after that time, so it is the one dimension returned.
        assertEquals(1, dims.size());
        assertEquals("Entity", dims.getJSONObject(0).getString("number"));
        // members deleted (or their shares) since then, by dimension; an edit and an older delete are not
        assertEquals("{210:[205,208]}", request("getDeleteMemberByModelId", since));
        Map<String, Object> list = new HashMap<>();
        list.put("modelId", 3000000000002L);
        list.put("dimensionId", 210L);
        list.put("scope", 10001);
        // The ids of the scope value's members, in the order the reply lists them.
        assertEquals("[201,200]", request("getMemberIdsByScopeValue", list));
        Map<String, Object> currency = new HashMap<>();
        currency.put("modelId", 3000000000002L);
        currency.put("orgEntrys", JSON.parseArray("[{\"Entity\":\"E3\",\"Year\":\"\",\"Period\":\"\",\"queryKey\":\"k1\"}]"));
        // The currency is keyed by the queryKey sent with each org entry.
        assertEquals("{\"k1\":\"CNY\"}", request("getOrgCurrency", currency));
        // periods and consolidation schemes changed since then (CS3 is another user's own, CS2 older); the scenario's periods
        JSONArray periods = JSON.parseArray(request("downloadPeriodMemberEx", since));
        // One period changed since then; its expday is 31.
        assertEquals(1, periods.size());
        assertEquals(31, periods.getJSONObject(0).getIntValue("expday"));
        JSONArray schemes = JSON.parseArray(request("getCslSchemeByModelId", since));
        // Only CS1 passes: CS2 is older and CS3 belongs to another user.
        assertEquals(1, schemes.size());
        assertEquals("CS1", schemes.getJSONObject(0).getString("number"));
        // Each scenario maps to the period numbers it holds.
        assertEquals("{\"MRpt\":[\"M_M01\"]}", request("getScenePeriodMap", 3000000000002L));
    }

    /** The report the add-in names: an entity of model M02, MRpt FY2024 M_M01. */
    static Map<String, Object> m02Report(String entity) {
        // A new map on every call, so a test may change it without affecting another.
        Map<String, Object> report = new HashMap<>();
        report.put("modelId", 3000000000002L);
        report.put("entity", entity);
        report.put("scenario", "MRpt");
        report.put("year", "FY2024");
        report.put("period", "M_M01");
        return report;
    }

    @Test
    void mergeAndCalculationFromTheAddInAreRefusedWhileTheEntitysPeriodIsNotOpen() throws Exception {
        // j26/excel-m02.json, model M02: FY2024 M_M01 of MRpt open for E1 only
        load("j26/excel-m02.json");
        Map<String, Object> report = m02Report("Group_E3");
        // The same refusal for both actions; the message names E3, though the entity sent is
        // Group_E3.
        String refused = "{\"message\":\"[E3]数据期间已关闭或未开启，无法进行操作。\",\"success\":false}";
        assertEquals(refused, request("calculateReport", report));
        assertEquals(refused, request("mergeReport", report));
    }

    @Test
    void mergeStartedFromTheAddInIsTrackedUntilItFailsForAnEntityWithoutDefaultCurrency() throws Exception {
        // j26/excel-m02.json, model M02: E1's period is open, but E1 has no default currency
        load("j26/excel-m02.json");
        Map<String, Object> report = m02Report("E1");
        // A started merge replies success, with the progress record's id in message.
        JSONObject started = JSON.parseObject(request("mergeReport", report));
        assertEquals(true, started.getBoolean("success"));
        // the add-in polls the progress record the merge runs under: 1 running, then 3 failed
        String progress = "{\"traceId\":" + started.getString("message") + "}";
        // Polls while the state is "1" (running), at most 100 times 100 ms, about ten seconds,
        // before the final check.
        for (int i = 0; i < 100 && "1".equals(request("getMergeProgress", progress)); i++) {
            Thread.sleep(100);
        }
        // State "3" is the failure; the record's failed log says E1 has no default currency.
        assertEquals("3", request("getMergeProgress", progress));
        assertTrue(BusinessDataServiceHelper.loadSingle(started.getLongValue("message"), "bcm_mergeprogressentity").getString("failedlog")
                .contains("组织E1默认币为空，请先维护默认币。"));
    }
}
