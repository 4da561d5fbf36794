/*
 * Queries the model's dimensions in dseq order and turns each into a column map holding the entry
 * field name, the caption and the view's entity id.
 */
package kd.fi.bcm.formplugin.adjust.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the scheme filter columns of the adjustment list: one per dimension of the model, on the
 * entry field the dimension is stored in.
 */
public class AdjustFilterColumnFactory {

    private final long modelId;
    private final IFormView view;

    public AdjustFilterColumnFactory(long modelId, IFormView view) {
        this.modelId = modelId;
        this.view = view;
    }

    public List<Map<String, Object>> createSchemeFilterColumn() {
        List<Map<String, Object>> columns = new ArrayList<>(16);
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,name,fieldmapped",
                new QFilter("model", "=", modelId).toArray(), "dseq")) {
            String field = dim.getString("fieldmapped");
            Map<String, Object> column = new HashMap<>(4);
            // Uses fieldmapped when it is set, otherwise the lower-cased dimension number: number
            // "Entity" with no mapping gives "adjustdata.entity". AdjustSchemeContext routes a
            // filter to the entry by this prefix.
            column.put("fieldName", AdjustSchemeContext.ENTRY_PREFIX
                    + (field == null || field.isEmpty() ? dim.getString("number").toLowerCase() : field));
            column.put("caption", dim.getString("name"));
            column.put("entityId", view.getEntityId());
            columns.add(column);
        }
        return columns;
    }
}
