/*
 * Queries extension data behind disclosure datasets and reads the metadata those queries need.
 * queryMultiData turns an ExtSQLBuilder into model, data-model and dimension filters plus a
 * column-to-field reverse map, then delegates to ExtDataQuryService. The other methods fetch
 * dataset variables, map extension columns of a model's group to their data-type codes, split such
 * a type map into calculable and non-calculable fields, and list a model's user-defined
 * dimensions. getColsTypeMapped's result has the shape getFieldsByType expects as its type map.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.model.FidmExtCommonFormula;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class DataSetExtService {

    public DataSetExtService() {
    }

    /**
     * 查询多值扩展数据
     *
     * @param sql
     * @param formula
     * @return
     */
    public List<Map<String, Object>> queryMultiData(ExtSQLBuilder sql, FidmExtCommonFormula formula) {
        String extendEntity = sql.getEntityname();
        String[] fieldList = sql.getSelectField();
        List<Pair<String, String[]>> filters = sql.getFilters();
        String[] orderby = sql.getOrderby();
        QFBuilder qf = new QFBuilder();
        // Every query is always scoped to the model number and the extension data model number.
        qf.and("modelnumber", QCP.equals, sql.getModelnumber());
        qf.and("datamodel", QCP.equals, sql.getExtmodelnumber());
        for (Pair<String, String[]> dimFilter : filters) {
            // A single value uses equals on its first element, and several values use in. An empty
            // value array still takes the equals branch, and p2[0] then throws
            // ArrayIndexOutOfBoundsException.
            String sqlOp = dimFilter.p2.length <= 1 ? QCP.equals : QCP.in;
            qf.and(dimFilter.p1, sqlOp, dimFilter.p2.length <= 1 ? dimFilter.p2[0] : dimFilter.p2);
        }

        Map<String, String> colMaps = sql.getFieldMappedForCols();
        Map<String, String> dimMaps = sql.getFieldMappedForDims();
        int size = Objects.isNull(dimMaps) ? 0 : dimMaps.size();
        // mapsToCol reverses both maps from field-to-column into column-to-field. For example,
        // {"amount":"col1"} becomes {"col1":"amount"}. Dimension entries are put after column
        // entries, so a dimension wins when both map to the same column.
        Map<String, String> mapsToCol = new HashMap<>(colMaps.size() + size);
        colMaps.entrySet().stream().forEach(s -> {
            String s1 = mapsToCol.put(s.getValue(), s.getKey());
        });
        if (Objects.nonNull(dimMaps)) {
            dimMaps.entrySet().stream().forEach(s -> {
                String s1 = mapsToCol.put(s.getValue(), s.getKey());
            });
        }

        ExtDataQuryService extservice = new ExtDataQuryService();
        List<Map<String, Object>> dataList = extservice
                .queryMultiData(extendEntity, fieldList, qf.toArray(), sql.getGroupby(),
                        orderby, sql.getMeasures(), sql.getTop(), mapsToCol, formula);
        return dataList;
    }

    /**
     * 获取数据集变量
     *
     * @return
     */
    public Map<String, Object> getDataSetVars(Collection<Long> datasetIds) {
        return getDataSetVars(datasetIds, null);
    }

    public Map<String, Object> getDataSetVars(Collection<Long> datasetIds, Long chapterId) {
        DatasetServiceHelper dsHelper = new DatasetServiceHelper();
        Map<String, Object> vars = dsHelper.queryDatasetsVariable(datasetIds, chapterId);
        // A null result from the helper becomes an empty mutable map, so callers never receive
        // null.
        if (vars == null) {
            return new HashMap<>();
        }
        return vars;
    }

    /**
     * 获取表字段的类型编码
     *
     * @param cols
     * @param modelId
     * @return
     */
    public Map<String, String> getColsTypeMapped(String[] cols, Long modelId, String extGroup) {
        Map<String, String> fieldMapped = new LinkedHashMap<>(8);
        Map<String, String> colsLoadMap = new HashMap<>(8);
        // An empty column array returns before any query.
        if (cols.length == 0) {
            return Maps.newLinkedHashMap();
        }
        QFilter modelfilter = new QFilter("model", QCP.equals, modelId);
        // If no group matches extGroup, parentObject is null and the getLong call below throws
        // NullPointerException.
        DynamicObject parentObject = getParentObject(modelId, extGroup);
        QFilter mappedfilter = new QFilter("parent", QCP.equals, parentObject.getLong("id"));
        Collection<DynamicObject> list = BusinessDataServiceHelper
                .loadFromCache("bcm_structofextend", "number, fieldmapped,datatype",
                        new QFilter[] { modelfilter, mappedfilter }).values();
        // Collectors.toMap throws IllegalStateException if two rows share a number. HashMap
        // merging also rejects a null datatype.
        colsLoadMap = list.stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"),
                        dynamicObject -> dynamicObject.getString("datatype")));
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];
            // The LinkedHashMap keeps the caller's column order, and a column with no matching row
            // maps to null.
            fieldMapped.put(col, colsLoadMap.get(col));
        }
        return fieldMapped;
    }

    /**
     * 查询两个集合里面键相等且字段类型不同的 type字符串 cal :可以参加运算的集合 uncal:不可以参加运算的集合
     *
     * @param fieldMappedForCols
     * @param fieldMappedForTypes
     * @param type
     * @return
     */
    public Map<String, String> getFieldsByType(Map<String, String> fieldMappedForCols,
            Map<String, String> fieldMappedForTypes, String type) {
        Map<String, String> canCals = new LinkedHashMap<>(8);
        // DEFAULT, CURRENCY, UNCURRENCY and PROPORTION are the calculable data types; every other
        // type counts as non-calculable.
        Set<String> caltype = Sets.newHashSet(DataTypeEnum.DEFAULT.getOIndex(),
                DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
                DataTypeEnum.PROPORTION.getOIndex());
        // The result follows the order of the type map. Any type argument other than "cal" or
        // "uncal" yields an empty map, and a key absent from fieldMappedForCols gets a null value.
        for (Map.Entry<String, String> s : fieldMappedForTypes.entrySet()) {
            if ("cal".equals(type) && caltype.contains(s.getValue())) {
                canCals.put(s.getKey(), fieldMappedForCols.get(s.getKey()));
            } else if ("uncal".equals(type) && !caltype.contains(s.getValue())) {
                canCals.put(s.getKey(), fieldMappedForCols.get(s.getKey()));
            }
        }
        return canCals;
    }


    /**
     * 查询数据分组
     *
     * @param modelId
     * @param extGroup
     * @return
     */
    public DynamicObject getParentObject(Long modelId, String extGroup) {
        // The group is a bcm_structofextend row matched by model and number. Column rows point to
        // it through their parent field.
        QFilter qfilter = new QFilter("model", QCP.equals, modelId)
                .and("number", QCP.equals, extGroup);
        DynamicObject parentObject = BusinessDataServiceHelper
                .loadSingleFromCache("bcm_structofextend", "id, grouptype, isparticipmerge",
                        new QFilter[] { qfilter });
        return parentObject;
    }

    /**
     * 查询用户自定义的维度
     *
     * @param modelId
     * @return
     */
    public Set<String> getUserDimNumbers(Long modelId) {
        // Only dimensions flagged as non-system are kept. The dseq ordering of the query is lost
        // once the numbers are collected into a set.
        QFilter isSys = new QFilter("issysdimension", QCP.equals, false);
        QFilter qModel = new QFilter("model", QCP.equals, modelId);
        Collection<DynamicObject> userDefines = BusinessDataServiceHelper
                .loadFromCache("bcm_dimension", "number,dseq,issysdimension",
                        new QFilter[] { qModel, isSys }, "dseq").values();
        if (Objects.isNull(userDefines)) {
            return new HashSet<>(0);
        }
        return userDefines.stream().map(s -> s.getString("number"))
                .collect(Collectors.toSet());
    }

}
