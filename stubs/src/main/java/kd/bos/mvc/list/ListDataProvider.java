// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private final List<ListField> listFields = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        if (listFields != this.listFields) {
            this.listFields.clear();
            this.listFields.addAll(listFields);
        }
    }

    public DynamicObjectCollection getData(int start, int limit) {
        if (entityId == null) {
            return new DynamicObjectCollection();
        }
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entity = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId);
        for (ListField f : getListFields()) {
            // a field of a referenced record ("catalog.name") is read through the reference, which the row holds (the record)
            int dot = f.getFieldName().indexOf('.');
            boolean reference = dot > 0 && entity.getProperty(f.getFieldName().substring(0, dot)) instanceof kd.bos.entity.property.BasedataProp
                    && !(entity.getProperty(f.getFieldName().substring(0, dot)) instanceof kd.bos.entity.property.MulBasedataProp);
            fields.add(reference ? f.getFieldName().substring(0, dot) : f.getFieldName());
            if (dot > 0 && entity.getProperty(f.getFieldName().substring(0, dot)) instanceof kd.bos.entity.property.EntryProp) {
                // a field of an entry: one row per entry row, which carries that row's id as the list's entry key
                fields.add(f.getFieldName().substring(0, dot) + ".id");
            }
        }
        String select = getListFields().isEmpty() ? "*" : String.join(",", fields);
        DynamicObjectCollection all = new kd.bos.orm.impl.ORMImpl().listQuery(entityId, select, qFilters.toArray(new QFilter[0]), orderByExpr);
        // typed as the query's rows, so providers can add display columns (getDynamicObjectType().getProperties().add)
        DynamicObjectCollection rows = new DynamicObjectCollection(all.getDynamicObjectType() != null ? all.getDynamicObjectType()
                : all.isEmpty() ? new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entityId) : all.get(0).getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && (limit <= 0 || i < start + limit); i++) {
            rows.add(all.get(i));
        }
        return rows;
    }

    public QueryResult getQueryResult() {
        QueryResult result = new QueryResult();
        result.setCollection(getData(0, 0));
        return result;
    }
}
