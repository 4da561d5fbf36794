package kd.fi.bcm.j01;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class J01Scratch {
    public static void main(String[] a) throws Exception {
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("bcm_datasourceedit");
        ds.set("number", "olap01");
        ds.set("name", "olap01");
        ds.set("dataconnect", "memory");
        ds.set("username", "olap");
        ds.set("password", "olap");
        ds.set("id", 7001L);
        SaveServiceHelper.save(new DynamicObject[] {ds});
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        model.set("datasource", ds);
        model.set("id", 7101L);
        model.set("number", "M1");
        model.set("shownumber", "M1");
        model.set("name", "M1");
        model.set("startfy", "28");
        model.set("presetyear", "3");
        model.set("isdetailtomonth", true);
        model.set("mincludeqrt", true);
        model.set("mincludeyear", true);
        model.set("beginperiod", 1);
        model.set("reporttype", "1");
        model.set("defineddim", "");
        model.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {model});
        model = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "bcm_model");
        kd.fi.bcm.business.serviceHelper.ConfigServiceHelper.upgradeConfig(7101L);
        PreDimensionUtil pre = new PreDimensionUtil(model, ApplicationTypeEnum.CM);
        try {
            pre.afterModelSave(pre.resolveDimemTrees());
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("id", 7201L);
        perm.set("model", model);
        DynamicObject row = perm.getDynamicObjectCollection("modelpermentry").addNew();
        row.set("eusers", 1L);
        SaveServiceHelper.save(new DynamicObject[] {perm});
        java.lang.reflect.Method w = Class.forName("kd.bos.launcher.DataFile").getDeclaredMethod("write", java.nio.file.Path.class);
        w.setAccessible(true);
        w.invoke(null, java.nio.file.Paths.get(a[0]));
    }
}
