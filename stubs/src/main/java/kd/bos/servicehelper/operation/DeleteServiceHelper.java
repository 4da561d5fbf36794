// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    private static final ORMImpl ORM = new ORMImpl();

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.delete(entityName, filters);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        ORM.delete(type.getName(), pks);
    }
}
