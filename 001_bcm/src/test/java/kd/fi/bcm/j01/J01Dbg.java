package kd.fi.bcm.j01;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class J01Dbg {
    public static void main(String[] a) throws Exception {
        java.lang.reflect.Method l = Class.forName("kd.bos.launcher.DataFile").getDeclaredMethod("load", java.nio.file.Path.class);
        l.setAccessible(true);
        l.invoke(null, java.nio.file.Paths.get("/work/wt/j01/001_bcm/src/test/resources/j01/model.json"));
        String f = new kd.fi.bcm.formplugin.dimension.DimensionDisplayList().getSelectMemberFields("bcm_entitymembertree");
        DynamicObjectCollection c = QueryServiceHelper.query("bcm_entitymembertree", f, new QFilter("model", "=", 7101L).toArray(), "level,dseq");
        System.out.println(c.size() + " " + c.get(0).getDynamicObjectType().getProperties().stream().map(p -> p.getName()).collect(java.util.stream.Collectors.toList()));
        System.out.println(c.get(0).getDynamicObjectType().getProperties().get("dpname1"));
    }
}
