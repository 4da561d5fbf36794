package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;
import kd.fi.bcm.formplugin.model.ModelEdit;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/** J1 actions first driven in round 6: a dimension field picked for a new row of an extended model and saved with it; the model's OLAP data copied from one year into another;
 * period 13 switched on for the model (its data declares the period tree's parent as a reference: a class of its own). */
class J01ModelR6Test {
    @Test
    void j01ADimensionPickedForANewRowOfTheExtendedModelIsSavedWithIt() throws Exception {
        // what the field picker (bcm_extmodelfieldsetting, its plug-in not in the tree) hands back: the picked field, serialized
        DynamicObject period = new DynamicObject(new DynamicObjectType("bcm_extmodelfieldsetting"));
        period.set("id", J01Data.id("bcm_dimension", "Period"));
        period.set("typecode", 1);
        period.set("number", "Period");
        period.set("name", "期间");
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:focusId=8301", "item:addrow", "click:field", "closed:selectField=\"" + ObjectSerialUtil.toByteSerialized(period) + "\"", "item:bar_save");
        assertTrue(out.contains("showForm: bcm_extmodelfieldsetting {KEY_MODEL_ID=7101, extendsModel="), out);
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        DynamicObject added = QueryServiceHelper.queryOne("bcm_extmodeldim", "isnecessary,uniquecheck",
                new QFilter("extmodelid", "=", 8301L).and("dimension", "=", period.getLong("id")).toArray());
        assertTrue(added.getBoolean("isnecessary") && added.getBoolean("uniquecheck"));
        assertEquals(3, QueryServiceHelper.query("bcm_extmodeldim", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    @Test
    void j01TheModelsDataIsCopiedFromOneYearIntoAnother() throws Exception {
        String year = "coll:[{\"mid1\":%d,\"mnum1\":\"%s\",\"filltypevalue1\":10}]";
        String data = J01Data.copyWithExtra();
        String out = Launcher.run(data, "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "field:model=bcm_model", "set:model=7101", "closed:from_Year=" + String.format(year, J01Data.id("bcm_fymembertree", "FY2026"), "FY2026"),
                "closed:to_Year=" + String.format(year, J01Data.id("bcm_fymembertree", "FY2025"), "FY2025"), "click:btn_copy");
        assertTrue(out.endsWith("showSuccessNotification: 方案已执行，执行情况请查看日志。\n"), out);
        // the run ends once the copy handed to the model OLAP pool is done: the FY2026 cell (100.5) stands in FY2025 too
        JSONArray cells = J01Data.store(data).getJSONObject("_olap").getJSONArray("M1");
        assertEquals(2, cells.size());
        JSONObject copied = cells.getJSONObject(1);
        assertEquals("FY2025", copied.getString("Year"));
        assertEquals("R1003", copied.getString("Account"));
        assertEquals(100.5, copied.getDoubleValue("FMONEY"));
    }

    @Test
    void j01Period13SwitchedOnForTheModelIsAddedAfterDecember() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra("/j01r6/m13.json"), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101",
                "field:monthinclude13=boolean", "set:monthinclude13=true", "click:btn_edit");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        DynamicObject m13 = QueryServiceHelper.queryOne("bcm_periodmembertree", "longnumber,dseq",
            new QFilter[] {new QFilter("model", "=", 7101L), new QFilter("number", "=", "M_M13")});
        assertEquals("Period!M_YearTotal!M_HF2!M_Q4!M_M13", m13.getString("longnumber"));
        assertEquals(4, m13.getInt("dseq"));
        assertTrue(QueryServiceHelper.queryOne("bcm_model", "monthinclude13", new QFilter("id", "=", 7101L).toArray()).getBoolean("monthinclude13"));
    }
}
