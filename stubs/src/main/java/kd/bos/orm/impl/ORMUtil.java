// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

public class ORMUtil {
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        ORM orm = ORM.create();
        DynamicObjectCollection c = new DynamicObjectCollection(orm.getDataEntityType(entityName), null);
        for (DynamicObject row : orm.toPlainDynamicObjectCollection(ds)) {
            DynamicObject d = c.addNew();
            row.getValues().forEach(d::set);
        }
        return c;
    }
}
