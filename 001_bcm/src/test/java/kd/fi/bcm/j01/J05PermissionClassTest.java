/*
 * Tests the permission class edit page of model 7101. Confirming either prints an error
 * notification and stops, or returns success to the parent and writes the class. Numbers are
 * refused when blank, when already used in the model, or when used by a class of another app of
 * the same model. A new class in app bcm also writes a bcm_datapermlog row. Each run gets its own
 * copy of the model data.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.permissionclass.PermissionClassEdit;

/**
 * J5: the model's preset permission class edited from the permission class list and confirmed.
 * <p>
 * J5 permission class actions: a blank number refused; a new class of the consolidation app logged as a data permission change.
 * <p>
 * J5: a permission class number is checked across the apps: a disclosure class may not take a consolidation class's number
 * of the model, a consolidation class not a performance-analysis one's.
 */
class J05PermissionClassTest {
    @Test
    void editingThePresetClassSavesItsRemark() throws Exception {
        long id = J01Data.id("bcm_permissionclass", "Default");
        // "param:edit" with a pk opens the preset class Default for editing, where number is
        // disabled, so only the remark changes.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_permissionclass", PermissionClassEdit.class.getName(),
                "param:model=7101", "param:edit=\"edit\"", "pk:" + id, "set:remark=Group-wide", "click:confirm");
        assertTrue(out.contains("setEnable: [number] = false"), out);
        assertTrue(out.endsWith("returnDataToParent: success\n"), out);
        assertEquals("Group-wide", QueryServiceHelper.queryOne("bcm_permissionclass", "remark", new QFilter("id", "=", id).toArray()).getString("remark"));
    }

    @Test
    void aNewClassNeedsANumberUnusedInTheModel() throws Exception {
        String taken = Launcher.run(J01Data.copy("model"), "form", "bcm_permissionclass", PermissionClassEdit.class.getName(),
                "param:model=7101", "set:number=Default", "click:confirm");
        // After trim, the whole transcript must equal the duplicate-number error, which proves no
        // save or return to the parent followed.
        assertEquals("showErrorNotification: 权限类编码重复。", taken.trim());
        // A fresh copy shows that the same form succeeds once the number is unused.
        String free = Launcher.run(J01Data.copy("model"), "form", "bcm_permissionclass", PermissionClassEdit.class.getName(),
                "param:model=7101", "set:number=Auditors", "click:confirm");
        assertTrue(free.endsWith("returnDataToParent: success\n"), free);
        assertTrue(QueryServiceHelper.exists("bcm_permissionclass", new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "Auditors")}));
    }

    @Test
    void j05ABlankNumberIsRefused() throws Exception {
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_permissionclass", PermissionClassEdit.class.getName(),
                "param:model=7101", "set:number= ", "click:confirm");
        // A single space is refused with the empty-number message, so whitespace alone counts as
        // blank.
        assertEquals("showErrorNotification: 权限类编码不允许为空。", out.trim());
    }

    @Test
    void j05ANewClassIsLoggedAsADataPermissionChangeOfItsModel() throws Exception {
        String data = J01Data.copy("model");
        String out = Launcher.run(data, "form", "bcm_permissionclass", PermissionClassEdit.class.getName(), "app:bcm", "param:model=7101",
                "set:number=Auditors", "click:confirm");
        assertTrue(out.endsWith("returnDataToParent: success\n"), out);
        // J01Data.store exposes the copy's entity arrays; exactly one log row means the confirm
        // wrote it once.
        JSONArray logs = J01Data.store(data).getJSONArray("bcm_datapermlog");
        assertEquals(1, logs.size());
        JSONObject log = logs.getJSONObject(0);
        // Joining the four fields gives one comparison: model 7101, number Auditors, the add-class
        // operation and app bcm.
        assertEquals("7101 Auditors 权限类-新增 bcm", log.getLongValue("modelid") + " " + log.getString("permclassnumber") + " "
                + log.getString("operation") + " " + log.getString("appnumber"));
    }

    /**
     * Builds the Launcher arguments for a new class with the given number in the given app,
     * passing 7101 as both model and fidmmodel.
     */
    private static String[] permClass(String data, String app, String number) {
        return new String[] {data, "form", "bcm_permissionclass", PermissionClassEdit.class.getName(), "app:" + app, "param:model=7101",
            "param:fidmmodel=7101", "set:number=" + number, "click:confirm"};
    }

    @Test
    void aNumberTakenInAnotherAppOfTheModelIsRefused() throws Exception {
        // j01/model.json: class Default of the model (consolidation); j01/farclass.json: class Assets of the performance-analysis app
        String data = J01Data.copyWithExtra("/j01/farclass.json");
        // Under fidm, Default clashes with the model's consolidation class; under bcm, Assets
        // clashes with the performance-analysis class.
        assertEquals("showErrorNotification: 权限类编码不能与合并报表同体系中其他权限类编码重复。", Launcher.run(permClass(data, "fidm", "Default")).trim());
        assertEquals("showErrorNotification: 权限类编码不能与绩效分析相同体系中其他权限类编码重复。", Launcher.run(permClass(data, "bcm", "Assets")).trim());
        // Only the two seeded classes carry these numbers, so neither refused confirm stored
        // anything.
        assertEquals(2, QueryServiceHelper.query("bcm_permissionclass", "id", new QFilter("number", "in", new String[] {"Default", "Assets"}).toArray()).size());
    }
}
