/*
 * Gives an Excel client dimension metadata for the current model. It returns the field list of
 * every dimension's member entity, and the members of one dimension one tree level at a time. Both
 * methods start from bcm_dimension rows, whose "membermodel" names the entity that holds the
 * members. execute returns the field list.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;

/**
 * 维度管理Action类
 */
public class ExcelDimensionManagerAction extends AbstractExcelAction {

    public ExcelDimensionManagerAction(Map<String, Object> param) {
        super(param);
    }

    @Override
    public Object execute() {
        return getDimProperties();
    }

    /**
     * The fields of the member entity of every dimension of the model.
     */
    public List<DimMetaField> getDimProperties() {
        // Fields come out in the dimensions' dseq order, and within each dimension in the order of
        // the entity's field map.
        List<DimMetaField> fields = new ArrayList<>(64);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id,number,membermodel",
                new QFBuilder("model", "=", getModelId()).toArray(), "dseq");
        for (DynamicObject dim : dims) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType(dim.getString("membermodel"));
            // A dimension whose member entity has no metadata is skipped and adds no fields.
            if (type == null) {
                continue;
            }
            for (IDataEntityProperty prop : type.getAllFields().values()) {
                DimMetaField field = new DimMetaField();
                field.setDimensionId(dim.getLong("id"));
                field.setDimensionNumber(dim.getString("number"));
                field.setNumber(prop.getName());
                // Uses the locale value of the display name, or the field's own name when there is
                // no display name.
                field.setName(prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue());
                // Gives the simple name of the property's Java type, or null when the property has
                // none.
                field.setType(prop.getPropertyType() == null ? null : prop.getPropertyType().getSimpleName());
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Members of the dimension sent as "dimensionId" with the fields sent as "fields" (besides
     * id, number, name, parent and isleaf), one level at a time: the children of "parentId", or
     * the top members when none is sent.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getMemberDataByFieldLazy() {
        long dimensionId = LongUtil.toLong(param.get("dimensionId"));
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFBuilder("id", "=", dimensionId).toArray());
        List<Map<String, Object>> rows = new ArrayList<>(16);
        if (dim == null) {
            // An unknown dimension id gives an empty list instead of an error.
            return rows;
        }
        List<String> select = new ArrayList<>(16);
        select.add("id");
        select.add("number");
        select.add("name");
        select.add("parent");
        select.add("isleaf");
        // "fields" is cast to List<String> without a check; a list of other element types only
        // fails later, when it is used.
        List<String> fields = (List<String>) param.get("fields");
        if (fields != null) {
            // Requested fields are added after the five fixed ones, and duplicates are dropped.
            // For example, ["name","color"] selects id,number,name,parent,isleaf,color.
            fields.stream().filter(f -> !select.contains(f)).forEach(select::add);
        }
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("dimension", "=", dimensionId);
        Long parentId = LongUtil.toLong(param.get("parentId"));
        // No "parentId" means parent 0, which selects the top members. Only direct children are
        // returned, never deeper levels.
        qf.add("parent", "=", parentId == null ? 0L : parentId);
        for (DynamicObject member : QueryServiceHelper.query(dim.getString("membermodel"), String.join(",", select), qf.toArray(), "dseq")) {
            Map<String, Object> row = new HashMap<>(select.size());
            // Each row is keyed by the selected field names, with values exactly as the query
            // returns them.
            select.forEach(f -> row.put(f, member.get(f)));
            rows.add(row);
        }
        return rows;
    }
}
