/*
 * Reads extension-dimension structure rows from bcm_structofextend and related tables through the
 * platform query services, and reshapes them into id lists, number-keyed maps and row collections.
 * Member lookups are layered: getExtGroupByNumber finds a group row by model and number,
 * getExtMemberByNumbers loads that group's children, and the enum and number-type variants filter
 * that map. The enum-value variant then fetches values from bcm_enumvalue. Other helpers read a
 * JSON config parameter holding per-group-type field limits, and check for a physical column in a
 * table chosen by group type. The sheet helpers resolve extension members through an extension
 * model, or through a template that points to one. No state is shared beyond the static logger.
 */
package kd.fi.bcm.business.dimension.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ExtDimensionHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ExtDimensionHelper.class);


    /**
     * 结构树的成员id
     */
    public static List<Long> getIdsByIds(Collection<Long> ids){
        // Only the id column is selected, so the result holds just those given ids that match a
        // row in bcm_structofextend.
        String id = "id";
        return QueryServiceHelper.query("bcm_structofextend", id,
                new QFBuilder(id, "in", ids).toArray())
                .stream().map(dynamicObject -> dynamicObject.getLong(id)).collect(Collectors.toList());
    }


    public static Map<Long,String> getExtGroupByGroupType(Long modelId, String groupType) {
        // Level 2 rows of the given group type for the model become an id-to-name map.
        QFilter qfilter = new QFilter("model", "=", modelId)
                .and("grouptype", "=", groupType).and("level", "=", 2);

        DynamicObjectCollection extGroupObjects = QueryServiceHelper.query(
                "bcm_structofextend", "id, name", new QFilter[] { qfilter });
        return extGroupObjects.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name")));
    }

    public static DynamicObject getExtGroupByNumber(Long modelId, String groupNum) {
        QFilter qfilter = new QFilter("model", "=", modelId).and("number", "=", groupNum);
        // Yields null when no group matches, which getExtMemberByNumbers checks before using the
        // id.
        DynamicObject extGroupObject=BusinessDataServiceHelper.loadSingle("bcm_structofextend",
                "id, grouptype, isparticipmerge", new QFilter[] { qfilter });
        return extGroupObject;
    }


    public static Map<String, DynamicObject> getExtMemberByNumbers(Long modelId, String groupNum, Collection<String> numbers){
        DynamicObject extGroup = getExtGroupByNumber(modelId, groupNum);
        if(extGroup != null) {
            // Members are the direct children of the group row. A null or empty numbers collection
            // adds no number filter, so every child of the group is returned.
            QFilter filter = new QFilter("model", "=", modelId).and("parent", "=", extGroup.getLong("id"));
            if (CollectionUtils.isNotEmpty(numbers)) {
                filter.and("number", "in", numbers);
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_structofextend",
                    "number, fieldmapped, datatype, enumitem,exchange,isparticipmerge", new QFilter[]{filter});
            if(objects == null || objects.length == 0){
                return Maps.newHashMap();
            }
            // Keyed by number; Collectors.toMap throws IllegalStateException if two children of
            // the group share a number.
            return Arrays.stream(objects).collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
        }
        return Maps.newHashMap();
    }

    public static Map<String, DynamicObject> getExtMemberForEnumType(Long modelId, String groupNum, Collection<String> numbers){
        Map<String, DynamicObject> extMemberMap = getExtMemberByNumbers(modelId, groupNum, numbers);
        if(MapUtils.isNotEmpty(extMemberMap)){
            // Keeps only members whose datatype equals the enum type's index, still keyed by
            // number.
            return  extMemberMap.values().stream()
                    .filter(dynamicObject -> DataTypeEnum.ENUMTP.getOIndex().equals(dynamicObject.getString("datatype")))
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
        }
        return Maps.newHashMap();
    }

    public static Map<String, List<DynamicObject>> getExtMemberEnumValueByNumber(Long modelId, String groupNum, Collection<String> numbers){
        //key=number value=枚举值信息
        Map<String, DynamicObject> queryMap = getExtMemberForEnumType(modelId, groupNum, numbers);
        //返回数据Map
        Map<String, List<DynamicObject>> extMemberEnumValueMap = Maps.newHashMap();
        if(MapUtils.isNotEmpty(queryMap)){
            List<Long> enumItemIds = Lists.newArrayList();
            // One enum item id is added per member, so members sharing an item add the same id
            // more than once.
            queryMap.values().stream().forEach(dynamicObject -> enumItemIds.add(dynamicObject.getLong("enumitem_id")));
            QFilter filter = new QFilter("model", "=", modelId)
                    .and("enumitemid", "in",enumItemIds);
            // Sorting by dseq gives each grouped list its display order, because groupingBy keeps
            // encounter order within a list.
            DynamicObjectCollection enumValues = QueryServiceHelper.query("bcm_enumvalue",
                    "id, enumvalue, name, enumitemid", new QFilter[]{filter},"dseq" );

            if(enumValues != null && enumValues.size() != 0){
                // A member whose enum item has no values is mapped to null. For example, members A
                // and B on items 10 and 11, with values only under 10, yield {A: values of 10, B:
                // null}.
                Map<Long,List<DynamicObject>> valueMap = enumValues.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("enumitemid")));
                queryMap.forEach((number, dynamicObject) ->
                        extMemberEnumValueMap.put(number, valueMap.get(dynamicObject.getLong("enumitem_id"))));
            }
        }
        return extMemberEnumValueMap;
    }
    public static Map<String, String> getExtMemberForNumberType(Long modelId, String groupNum, Collection<String> numbers){
        Map<String, DynamicObject> extMemberMap = getExtMemberByNumbers(modelId, groupNum, numbers);
        if(MapUtils.isNotEmpty(extMemberMap)){
            // Maps number to the exchange field for each member that isconvertDataType accepts.
            // Collectors.toMap throws NullPointerException if an exchange value is null.
            return  extMemberMap.values().stream()
                    .filter(dynamicObject -> isconvertDataType(dynamicObject))
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject->dynamicObject.getString("exchange")));
        }
        return Maps.newHashMap();
    }
    private static boolean isconvertDataType(DynamicObject dynamicObject) {
        // Currency and default types pass outright. Enum types pass only when the referenced enum
        // item's own datatype is currency. Any other type fails.
        HashSet<String> types = Sets.newHashSet(DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.DEFAULT.getOIndex(),DataTypeEnum.ENUMTP.getOIndex());
        if(types.contains(dynamicObject.getString("datatype"))) {
            if(Objects.equals(dynamicObject.getString("datatype"),DataTypeEnum.ENUMTP.getOIndex())){
                QFilter qFilter = new QFilter("id", "=", dynamicObject.getLong("enumitem.id"));
                // Runs one query per enum member. The result is used directly, so the enum item
                // row must exist.
                String datatype = QueryServiceHelper.queryOne("bcm_enumitem", "datatype", new QFilter[] { qFilter }).getString("datatype");
                if(Objects.equals(DataTypeEnum.CURRENCY.getOIndex(),datatype)){
                    return true;
                }else{
                    return false;
                }
            }
            return true;
        }else{
            return false;
        }
    }
    /**
     * 根据扩展维成员分组类型获取字段限制参数
     *
     * @param groupType 分组类型
     */
    public static Tuple<Integer, Integer, Integer> getTypeDataByGroupType(Integer numMax, Integer textMax,Integer dateMax,String groupType) {
        // ExtFieldNum is parsed as a JSON object. For example, group type "2" with
        // {"tn":5,"tt":3,"td":2} returns (5, 3, 2), and a missing key gives null for that slot.
        String sumMax = ConfigServiceHelper.getStringParamNoModel("ExtFieldNum");
        JSONObject jsonObject = JSONObject.parseObject(sumMax);
        // Group type "1" reads n/t/d, "2" reads tn/tt/td and "3" reads en/et/ed. Any other group
        // type returns the three passed-in values unchanged.
        if ("1".equals(groupType)) {
            numMax = jsonObject.getInteger("n");
            textMax = jsonObject.getInteger("t");
            dateMax = jsonObject.getInteger("d");
        } else if ("2".equals(groupType)) {
            numMax = jsonObject.getInteger("tn");
            textMax = jsonObject.getInteger("tt");
            dateMax = jsonObject.getInteger("td");
        } else if ("3".equals(groupType)) {
            numMax = jsonObject.getInteger("en");
            textMax = jsonObject.getInteger("et");
            dateMax = jsonObject.getInteger("ed");
        }

        Tuple<Integer, Integer, Integer> tuple = Tuple.create(numMax, textMax, dateMax);
        return tuple;
    }
    /**
     * 检查字段名称在表中是否存在
     *
     * @param fieldName 字段名称
     */
    public static  boolean checkIsExistOfField(String fieldName,String groupType) {
        // The column name is "f" plus the field name, matched case-insensitively, so "num1"
        // matches a column FNUM1.
        String field = "f" + fieldName;
        // Group type "1" checks t_bcm_extenddata; every other value, including null, checks
        // t_bcm_extenddata_bus.
        String table = "1".equals(groupType) ? "t_bcm_extenddata" : "t_bcm_extenddata_bus";
        List<String> columns = DB.getColumnNames(DBRoute.of("bcm"), table);
        // An empty column list returns false without logging; only a non-empty table lacking the
        // column is logged as an error.
        if(columns == null || columns.size() == 0){
            return false;
        }
        if (columns.stream().anyMatch(x -> x.equalsIgnoreCase(field))) {
            return true;
        }
        LOG.error(String.format("checkIsExistOfField param fieldName：%s，groupType：%s", fieldName, groupType));
        return false;
    }



    /**
     * 获取维度模型下包含了该扩展属性的扩展维
     *
     * @param modelId          集团
     * @param numbers       扩展属性
     * @param extModelId       扩展维模型
     */
    public static DynamicObjectCollection getSheetExtMemberByExtModel(long modelId, Set<String> numbers,
                                                                      Long extModelId) {
        // 扩展维模型关联的分组
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "extendsgroup.id",
                new QFilter[]{new QFilter("id", "=", extModelId)});
        // An unknown extension model yields an empty collection rather than null.
        if (extModel == null) {
            return new DynamicObjectCollection();
        }
        // The model's group id is the parent the members must have. The query also filters by
        // model and by the given numbers.
        long parentId = extModel.getLong("extendsgroup.id");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                .and("number", "in", numbers).and("parent", "=", parentId);

        DynamicObjectCollection extCols = QueryServiceHelper.query(
                "bcm_structofextend", "id,number,name,datatype,parent",
                qfBuilder.toArray());
        return extCols;
    }

    /**
     * 获取模板关联的和包含了该扩展属性的扩展维
     *
     * @param modelId           集团
     * @param numbers       扩展属性集合
     * @param templateId    模板id
     */
    public static DynamicObjectCollection getSheetExtMemberByTemplate(long modelId, Set<String> numbers,
                                                                      Long templateId) {
        // 模板关联的扩展维模型
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate",
                String.join(",", "extdimid"),
                new QFBuilder("id", "=", templateId).toArray());
        // A missing template yields an empty collection. Otherwise its extdimid is passed on as
        // the extension model id.
        if (template == null) {
            return new DynamicObjectCollection();
        }
        long extModelId = template.getLong("extdimid");
        return getSheetExtMemberByExtModel(modelId, numbers, extModelId);
    }
}
