// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public interface ORM {
    static ORM create() {
        return new ORMImpl();
    }

    DynamicObjectType getDataEntityType(String entityName);

    DynamicObject newDynamicObject(String entityName);

    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top);

    default DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top);

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1).limit(start, limit < 0 ? Integer.MAX_VALUE : limit);
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    default DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
    }

    int count(String algoKey, String entityName, String selectFields, QFilter[] filters);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit);

    default DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return toPlainDynamicObjectCollection(ds, 0, -1);
    }
}
