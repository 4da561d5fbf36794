package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.formplugin.model.ModelEdit;
import kd.fi.bcm.formplugin.model.ModelOlapOperationPlugin;

/** J1 model actions first driven in round 8: a copy scheme saved as a named one; a later start year refused on the model page, an edit without a datasource refused; quarter detail switched on for a saved model. */
class J01ModelR8Test {
    @Test
    void j01TheChosenCopySchemeIsHandedToTheSaveAsPageAndItsSaveReported() throws Exception {
        String year = "coll:[{\"mid1\":%d,\"mnum1\":\"%s\",\"filltypevalue1\":10}]";
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_modelolapoperation", ModelOlapOperationPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "set:model=7101",
                "closed:from_Year=" + String.format(year, J01Data.id("bcm_fymembertree", "FY2026"), "FY2026"),
                "closed:to_Year=" + String.format(year, J01Data.id("bcm_fymembertree", "FY2025"), "FY2025"), "click:btn_save", "closed:saveTemplate=9601");
        String shown = out.substring(out.indexOf("showForm: bcm_modelolap_record {scheme="));
        assertTrue(shown.contains(", model=7101}\nshowSuccessNotification: 方案保存成功。\n"), out);
        // the scheme handed over is the page's: Year from FY2026 to FY2025, to be stored as a scheme (storage type 1)
        String scheme = shown.substring("showForm: bcm_modelolap_record {scheme=".length(), shown.indexOf(", model="));
        ModelOlapScheme handed = (ModelOlapScheme) SerializationUtils.deSerializeFromBase64(scheme);
        assertEquals("Year 财年：FY2026 2026年 --> FY2025 2025年\n", handed.toString());
        assertEquals("1", handed.getStoragetype());
    }

    @Test
    void j01AStartYearLaterThanTheModelsIsRefusedAndTheOldOneKept() throws Exception {
        // the model starts at index 28 (FY2024); 29 is later
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101", "set:startfy=29", "show:startfy");
        assertTrue(out.endsWith("showTipNotification: 不允许选择比原本大的财年。\npageCache.put: startfyIsChange = true\nshow: startfy = 28\n"), out);
    }

    @Test
    void j01AnEditWithoutADatasourceIsRefusedAndTheModelKept() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101", "set:description=No source",
                "set:datasource=", "click:btn_edit");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 数据源不能为空。\n"), out);
        assertEquals("", QueryServiceHelper.queryOne("bcm_model", "description", new QFilter("id", "=", 7101L).toArray()).getString("description"));
    }

    @Test
    void j01QuarterDetailSwitchedOnForASavedModelAddsTheQuarterTreeBesideTheMonths() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_model", ModelEdit.class.getName(), "pk:7101", "set:isdetailtoqrt=true", "click:btn_edit");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        QFilter model = new QFilter("model", "=", 7101L);
        assertTrue(QueryServiceHelper.queryOne("bcm_model", "isdetailtoqrt", new QFilter("id", "=", 7101L).toArray()).getBoolean("isdetailtoqrt"));
        // after M_YearTotal (dseq 1) under the period root
        assertEquals("Period!Q_YearTotal 2", longNumberAndSeq(model, "Q_YearTotal"));
        assertEquals("Period!Q_YearTotal!Q_Q4 4", longNumberAndSeq(model, "Q_Q4"));
    }

    private static String longNumberAndSeq(QFilter model, String number) {
        DynamicObject m = QueryServiceHelper.queryOne("bcm_periodmembertree", "longnumber,dseq", new QFilter[] {model, new QFilter("number", "=", number)});
        return m.getString("longnumber") + " " + m.getInt("dseq");
    }
}
