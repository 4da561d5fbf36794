/*
 * Checks three model pages by scripting them with Launcher.run and reading the transcript and the
 * store. The model page saves a report-app model with its presets, and the extended-model page
 * saves a field order change. The OLAP operation page runs a stored clear scheme, shows a check
 * form for a period that is not open, hands the chosen scopes to its parent in config mode, and
 * refuses empty or identical copies. OLAP cells are read back through
 * J01Data.store(data).getJSONObject("_olap"), keyed by the model number M1.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;
import kd.fi.bcm.formplugin.model.ModelEdit;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/**
 * J1: a model of the report app (rpt) created with its presets, an extended model's field order changed, and the
 * OLAP data clear (ModelOlapOperationPlugin). Nothing in the repo opens the page with isClearData (a parent
 * page that keeps the clear config in its page cache); the page itself turns to clear mode when a stored clear
 * scheme (runmodel "2") is picked through btn_change. Data: j01 model + extra, and /j01/olapclear.json.
 */
class J01ModelActionsTest {

    /**
     * Every OLAP operation run uses this plugin on bcm_modelolapoperation.
     */
    private static final String PLUGIN = ModelOlapOperationPlugin.class.getName();

    @Test
    void reportAppModelIsSavedWithItsPresets() throws Exception {
        // defineddim: the form's custom-dimension choice, none chosen
        String out = Launcher.run(J01Data.copy("olap"), "form", "bcm_model", ModelEdit.class.getName(), "app:rpt",
                "field:defineddim=text", "init:defineddim=\"\"", "set:number=R1", "set:shownumber=R1", "set:name=Report", "set:presetyear=2",
                "set:isdetailtomonth=true", "set:datasource=bcm_datasourceedit:7001", "op:save");
        assertFalse(out.contains("exception:"), out);
        long modelId = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("number", "=", "R1").toArray()).getLong("id");
        // For the rpt app, the page sets reporttype to 2 and returns the new model's id to its
        // parent.
        assertTrue(out.contains("setValue: reporttype = 2\n") && out.contains("returnDataToParent: " + modelId), out);
        QFilter model = new QFilter("model", "=", modelId);
        assertEquals(Set.of("Account", "Entity", "Year", "Period", "Scenario", "Process", "Currency", "InternalCompany",
                "AuditTrail", "ChangeType"), QueryServiceHelper.query("bcm_dimension", "number", model.toArray()).stream()
                .map(x -> x.getString("number")).collect(Collectors.toSet()));
        // The save also creates three template rows for the new model.
        assertEquals(3, QueryServiceHelper.query("bcm_templateentity", "id", model.toArray()).size());
    }

    @Test
    void clearSchemeRemovesTheCellsOfItsMembers() throws Exception {
        String data = J01Data.copyWithExtra("/j01/olapclear.json");
        // closed:btn_change=9501 loads stored scheme 9501. The clear button then asks for
        // confirmation, and the scripted answer is Yes.
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", PLUGIN, "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:btn_change=9501", "click:btn_clear", "confirm:btn_clear=Yes");
        // The confirm lists every selected member as its dimension, then the member's number and
        // name.
        assertTrue(out.contains("showConfirm: 此操作不可逆，将清除已选成员的所有多维数据，仍要进行？所有已选成员如下：\nAccount 科目：R1003 资产总计\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 方案已执行，执行情况请查看日志。\n"), out);
        // the clear runs on the model OLAP pool; the run ends once it is done: the R1003 cell is gone
        assertEquals(0, J01Data.store(data).getJSONObject("_olap").getJSONArray("M1").size());
        // The run record keeps the same member list. The doubled backslash matches the escaped
        // newline in the JSON text.
        assertTrue(J01Data.store(data).getJSONArray("bcm_modelolap_record").toString().contains("\"rundetails\":\"Account 科目：R1003 资产总计\\n\""));
    }

    @Test
    void clearOnAPeriodNotOpenedShowsTheCheckInsteadOfClearing() throws Exception {
        String data = J01Data.copyWithExtra("/j01/olapclear.json");
        // Scheme 9502 is chosen, and there is no confirm step because none is expected.
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", PLUGIN, "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:btn_change=9502", "click:btn_clear");
        assertTrue(out.contains("showForm: bcm_olapclear_check {msg=无法执行数据清除操作，原因和对应操作路径如下：, tips=[1], checkInfos="), out);
        assertFalse(out.contains("showConfirm"), out);
        // The cell count of M1 stays at 1, so nothing was cleared.
        assertEquals(1, J01Data.store(data).getJSONObject("_olap").getJSONArray("M1").size());
    }

    @Test
    void clearConfigModeHandsTheChosenScopesToItsParent() throws Exception {
        // Mimics the member picker returning one member: %d is the member id, %s is its number,
        // and filltypevalue1 is 10.
        String member = "coll:[{\"mid1\":%d,\"mnum1\":\"%s\",\"filltypevalue1\":10}]";
        // param:isClearData=true opens the page in config mode. The ChangeType member is picked
        // and then emptied again by set:clear_changetype before OK.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_modelolapoperation", PLUGIN, "param:KEY_MODEL_ID=\"7101\"",
                "param:isClearData=true", "field:model=bcm_model", "set:model=7101",
                "closed:clear_Account=" + String.format(member, J01Data.id("bcm_accountmembertree", "R1003"), "R1003"),
                "closed:clear_ChangeType=" + String.format(member, J01Data.id("bcm_changetypemembertree", "EOP"), "EOP"),
                "set:clear_changetype=", "click:btn_ok");
        // In config mode the run buttons are hidden.
        assertTrue(out.contains("setVisible: [btn_clear, btn_reset, btn_save, btn_change] = false"), out);
        // ChangeType emptied before OK: only Account stays in the parent's clear config and member scopes
        String config = out.substring(out.lastIndexOf("parent.pageCache.put: cacheClearConfig = "));
        assertTrue(config.startsWith("parent.pageCache.put: cacheClearConfig = {\"Account\":{\"dimList\":[{\"number\":\"R1003\""), out);
        assertFalse(config.contains("ChangeType"), out);
        // The member scope maps dimension to member id to the filltypevalue 10 that came back from
        // the picker.
        assertTrue(out.contains("parent.pageCache.put: preDimensionScope = {\"Account\":{\"" + J01Data.id("bcm_accountmembertree", "R1003") + "\":10}}\n"), out);
    }

    @Test
    void extendedModelFieldMovedUpIsSavedFirst() throws Exception {
        // Row 3 is Amount, and moveup puts it above Contract before the save.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "select:entryentity=3", "item:moveup", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        // rows: the dimensions Entity, Account, then the fields Contract (8201), Amount (8202)
        assertTrue(out.contains("setValue: fieldnumber[2] = amount\n"), out);
        assertTrue(sequence(8202L) < sequence(8201L), out);
    }

    /**
     * Reads the stored sequence of one extension field of 8301. The two fields are compared to
     * check the saved order.
     */
    private static int sequence(long field) {
        return QueryServiceHelper.queryOne("bcm_extmodelfield", "sequence", new QFilter[] {new QFilter("extmodelid", "=", 8301L),
            new QFilter("extfield", "=", field)}).getInt("sequence");
    }

    @Test
    void copyOfNothingOrOntoItselfIsRefused() throws Exception {
        String member = "coll:[{\"mid1\":%d,\"mnum1\":\"FY2026\",\"filltypevalue1\":10}]";
        long fy = J01Data.id("bcm_fymembertree", "FY2026");
        // With no scheme or member chosen, btn_copy ends in a KDBizException, which shows as the
        // transcript's last line.
        String empty = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_modelolapoperation", PLUGIN, "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "click:btn_copy");
        assertTrue(empty.endsWith("exception: kd.bos.exception.KDBizException: 方案不能为空。\n"), empty);
        // The same FY2026 member is picked as both source and target, so the copy is refused.
        String same = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_modelolapoperation", PLUGIN, "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:from_Year=" + String.format(member, fy), "closed:to_Year=" + String.format(member, fy),
                "click:btn_copy");
        assertTrue(same.endsWith("exception: kd.bos.exception.KDBizException: 源维度和目标维度不能完全相同。\n"), same);
    }
}
