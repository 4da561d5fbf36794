/*
 * Gathers one scenario per test across the integration forms. Each test drives J26Data.form on a
 * fresh copy of its JSON data and judges the text log it returns. Where something must be stored,
 * the test re-reads the data with J26Data.read. Tests that share data with another class copy the
 * same files so their expectations agree, and the last test depends on J26GroupSettingTest's
 * upload and close helpers.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSPageMemberSetPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoPlugn;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingSpreadPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.SchemeAssignPlugin;

/**
 * J26: a DI scheme's target type changed without a source type, an automatic mapping without year and period, a scheme unassigned, a
 * label member confirmed as a scheme's page member, a combination mapping row saved twice, a row added under one whose target is gone, a
 * cell mapping switched to another sheet mapping after a group setting.
 */
class J26IntegrationTest {

    @Test
    void theTargetTypeChangedWhileTheSourceTypeIsEmptyHidesTheControlledFields() throws Exception {
        // j26/dischemes.json: DI02 of source type 2
        String out = J26Data.form("bcm_discheme", DISchemeEditPlugin.class, J26Data.copy("j26/dischemes.json"), "param:scheme=32",
                "param:KEY_MODEL_ID=1", "field:entryentity.flowparam=int", "field:entryentity.seq=int", "set:datasrctype=", "set:targtype=2");
        // An exception raised by the form is logged as an exception: line, so its absence shows
        // that changing the target type over an empty source type was handled.
        assertFalse(out.contains("exception:"), out);
        // no field of the combination is required
        assertTrue(out.substring(out.lastIndexOf("pageCache.put: mustInput =")).startsWith("pageCache.put: mustInput = \n"), out);
    }

    @Test
    void addingWithoutYearAndPeriodIsTipped() throws Exception {
        // Year and period are declared as member tree fields but never set. The add click must
        // therefore end at the tip asking to choose year and period.
        String out = J26Data.form("bcm_isschemeauto", ISSchemeAutoPlugn.class, J26Data.copy("j26/hwparam.json"), "param:KEY_MODEL_ID=\"1\"",
                "param:companycode=\"C01,C02\"", "param:location=1", "field:year=bcm_fymembertree", "field:period=bcm_periodmembertree",
                "click:btn_addscheme");
        assertTrue(out.endsWith("showTipNotification: 请选择年度和期间。\n"), out);
    }

    @Test
    void unassigningASchemeLowersTheExecuteRecordsCount() throws Exception {
        // j26/assign.json: scheme 7 assigned to E2 (14) alone; j26/assign-exec.json: E2's execute record of scheme 7 counts 2
        String data = J26Data.copy("j26/assign.json", "j26/assign-exec.json");
        // Answering Yes to delete_confirm lets the unassign run through to its success tip instead
        // of stopping at the question.
        String out = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, data, "param:KEY_MODEL_ID=\"2\"", "focus:temcatalogtree=7",
                "select:billlistap=bcm_schemeassignentity:31", "click:btn_unassign", "confirm:delete_confirm=Yes");
        assertTrue(out.endsWith("showSuccessNotification: 反分配成功。\n"), out);
        // With scheme 7 unassigned from its one company, the execute record's assignCount falls by
        // exactly one, from 2 to 1.
        assertEquals(1, J26Data.read(data).getJSONArray("bcm_schemeexecuterec").getJSONObject(0).getIntValue("assignCount"));
    }

    @Test
    void aLabelMemberConfirmedAsPageMemberIsRefusedAndNothingSaved() throws Exception {
        // page as J26SchemePageMemberTest: template T01 of model 5 (j26/page.json); j26/page-label.json: DC, the currency row's member, a label
        String data = J26Data.copy("j26/page.json", "j26/page-label.json");
        J26Data.withSpread(data);
        // The entry gets one row, and its control types are declared so that the confirm sees a
        // member field backed by the currency member tree.
        String out = J26Data.form("bcm_isspagememberset", ISSPageMemberSetPlugin.class, data, "rows:entryentity=1",
                "control:entryentity.pagedim=ComboEdit", "control:entryentity.pagedimname=TextEdit", "control:entryentity.member=BasedataEdit",
                "field:entryentity.member=bcm_currencymembertree", "param:modelId=5", "param:templateId=\"51\"", "param:schemeId=7", "click:bar_confirm");
        assertTrue(out.endsWith("showErrorNotification: 该维度成员组合中包含“标签”存储类型的成员。\n"), out);
        // No bcm_isspagedimselect table appears in the data, so the refusal comes before any
        // write.
        assertFalse(J26Data.read(data).containsKey("bcm_isspagedimselect"), out);
    }

    @Test
    void aNewCombinationRowSavedTwiceIsStoredOnce() throws Exception {
        // as J26IntegrationActionsTest: mapping 11 (j26/dimmap-savedrow.json) holds one saved row on sheet row 2; a second row typed on row 3
        String data = J26Data.copy("j26/dimmap-savedrow.json");
        // The spread update fills columns 2 to 6 of sheet row 3. The two bar_save items then save
        // the same unsaved row twice in a row.
        String out = J26Data.form("bcm_isdimmemberandcomsetting", ISDimMemberAndComSettingPlugin.class, data, "param:KEY_MODEL_ID=\"7\"",
                "param:dimmapid=11", "param:schemeid=7", "spread:UPDATE_MULVALUE={\"values\":[{\"r\":3,\"c\":2,\"v\":\"A1\"},"
                + "{\"r\":3,\"c\":3,\"v\":\"减\"},{\"r\":3,\"c\":4,\"v\":\"等于\"},{\"r\":3,\"c\":5,\"v\":\"1001\"},{\"r\":3,\"c\":6,\"v\":\"O1\"}]}",
                "item:bar_save", "item:bar_save");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // Two stored rows, the earlier saved one plus the new one, show that the second save did
        // not insert the new row again.
        assertEquals(2, J26Data.read(data).getJSONArray("bcm_isgroupmap").size());
    }

    @Test
    void aRowAddedUnderOneWhoseTargetMemberIsGoneIsAddedWithoutIt() throws Exception {
        // mapping 11 (j26/dimmap-savedrow.json): the saved row on sheet row 2 maps to account A1 (94), removed after the page opened
        String out = J26Data.form("bcm_isdimmemberandcomsetting", ISDimMemberAndComSettingPlugin.class, J26Data.copy("j26/dimmap-savedrow.json"),
                "param:KEY_MODEL_ID=\"7\"", "param:dimmapid=11", "param:schemeid=7", "unstore:bcm_accountmembertree:94",
                "spread:CELL_SELECT={\"selRows\":[2],\"selCols\":[2]}", "item:bar_addrow");
        assertFalse(out.contains("exception:"), out);
        // A value of 1 in column 0 of sheet row 3 is logged, so the add completed even though the
        // target member was missing.
        assertTrue(out.contains("{r=3, v=1, c=0}"), out);
    }

    @Test
    void aGroupSettingStaysWithItsSheetMappingWhenAnotherIsSwitchedToAndSaved() throws Exception {
        // as J26GroupSettingTest (j26/cell-xls.json: sheet mapping 9); j26/cell-sheet10.json: sheet mapping 10, nothing stored
        J26GroupSettingTest.uploadWorkbook();
        // Sheet mapping 10 has no stored mapping, so the row saved for it becomes the second entry
        // of bcm_iscellmappingdata.
        String data = J26Data.copy("j26/cell-xls.json", "j26/cell-sheet10.json");
        J26Data.withSpread(data);
        // The group setting is made on sheet mapping 9. btn_changesheet then switches to mapping
        // 10, picked from the sheet mapping list, and only after that is save clicked.
        String page = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", "child:bcm_iscellmappingspread=" + ISSchemeCellMapppingSpreadPlugin.class.getName(), "item:btn_groupsetting",
                J26GroupSettingTest.groupSettingClosed(), "item:btn_changesheet",
                "closed:sheetmappingbase=rows:bcm_issheetmapping:10", "item:btn_save");
        assertTrue(page.endsWith("showSuccessNotification: 保存成功\n"), page);
        com.alibaba.fastjson.JSONArray saved = J26Data.read(data).getJSONArray("bcm_iscellmappingdata");
        // Row 0 stays mapping 9's and row 1 is mapping 10's. The JSON of row 1 must not carry the
        // group setting made before the switch.
        assertEquals(2, saved.size(), page);
        assertFalse(saved.getJSONObject(1).getString("mappingjson").contains("groupSetting"), saved.toString());
    }
}
