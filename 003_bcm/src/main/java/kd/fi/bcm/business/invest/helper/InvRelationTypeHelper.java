/*
 * Reads and maintains the bcm_invrelatype records of a model, which the categorized field splits
 * into static relation types (the relation code) and change-type entries (the change_type code).
 * Most methods build a QFBuilder filter on model, categorized, status, number or id. They load
 * full objects through BusinessDataServiceHelper when the rows will be saved or changed, and use
 * QueryServiceHelper for read-only rows. The consume and update methods pass loaded rows to caller
 * callbacks, and updateStaticRelationsType and addRelationType then save through
 * SaveServiceHelper. exists and getInvRelaType keep their results in ThreadCache under keys built
 * from their arguments. queryRelationType maps relation-type ids back to change-type ids by
 * matching number and model.
 */
package kd.fi.bcm.business.invest.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * @description: 投资股权关系类型 帮助类
 */
public class InvRelationTypeHelper {

    /**
     * get enable static relation type numbers
     *
     * @param modelId
     * @return
     */
    public static Set<String> getEnableStaticTypeNumbers(long modelId) {
        // Only enabled static types match: categorized must be the relation code and status must
        // be true. The result is a set, so duplicate numbers collapse into one entry.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                .add("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode())
                .add("status", "=", Boolean.TRUE);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_invrelatype", InvRelationTypeConstant.getSelectFields(), qfBuilder.toArray());
        return query.stream().map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toSet());
    }

    /**
     * Passes every static relation type of the model to the callback as number, name and enabled
     * flag, in the seqfield order the loader returns.
     */
    public static void consumeStaticRelationsType(long modelId, TripleConsumer<String, ILocaleString, Boolean> consumer) {
        DynamicObject[] config = getStaticRelationsTypeBy(modelId);
        for (DynamicObject dynamicObject : config) {
            String number = dynamicObject.getString("number");
            ILocaleString name = dynamicObject.getLocaleString("name");
            boolean isUse = dynamicObject.getBoolean("status");
            consumer.accept(number, name, isUse);
        }
    }


    /**
     * Unlike the three-argument overload, this skips rows whose seqfield is 5 or less and passes
     * each remaining row's position in the filtered, sorted list. For example, seqfields 3, 6 and
     * 9 give index 0 to the row at 6 and index 1 to the row at 9, and the row at 3 is skipped.
     */
    public static void consumeStaticRelationsType(long modelId, QuadraConsumer<String, ILocaleString, Boolean, Integer> consumer) {
        List<DynamicObject> collect = Arrays.stream(getStaticRelationsTypeBy(modelId))
                .filter(dy -> dy.getInt("seqfield") > 5)
                .sorted(Comparator.comparingInt(p -> p.getInt("seqfield")))
                .collect(Collectors.toList());
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject dynamicObject = collect.get(i);
            String number = dynamicObject.getString("number");
            ILocaleString name = dynamicObject.getLocaleString("name");
            boolean isUse = dynamicObject.getBoolean("status");
            consumer.accept(number, name, isUse, i);
        }
    }

    /**
     * The callback gets the loaded static types keyed by number and may change them in place.
     * Afterwards every object left in the map's values is saved, so entries the callback removes
     * are not saved and objects it puts in are. Collectors.toMap throws IllegalStateException if
     * two static types of the model share a number.
     */
    public static void updateStaticRelationsType(long modelId, Consumer<Map<String, DynamicObject>> consumer) {
        DynamicObject[] staticRelationsTypeBy = getStaticRelationsTypeBy(modelId);
        Map<String, DynamicObject> collect = Arrays.stream(staticRelationsTypeBy).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
        consumer.accept(collect);
        SaveServiceHelper.save(collect.values().toArray(new DynamicObject[0]));
    }


    /**
     * Keys are ids and values are numbers. Numbers are matched in both categories, so static and
     * change-type rows can both appear.
     */
    public static Map<Long, String> getIdsByNumber(long modelId, Collection<String> numbers) {
        DynamicObject[] query = InvRelationTypeHelper.getDynamicObjects(modelId, numbers);
        return Arrays.stream(query).collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("number")));
    }


    /**
     * The callback can add further conditions to the builder before the load runs. Rows are
     * ordered by categorized, then seqfield, then number. Each row becomes a combo item whose
     * caption is the name's current-locale value and whose value is the number.
     */
    public static List<ComboItem> getComboItems(Long modelId, Consumer<QFBuilder> otherQf) {
        List<ComboItem> items = new ArrayList<>(32);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                .add("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
        otherQf.accept(qfBuilder);
        String order = String.join(",", "categorized", "seqfield", "number");
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invrelatype",
                InvRelationTypeConstant.getSelectFields(), qfBuilder.toArray(), order);
        for (DynamicObject dynamicObject : load) {
            items.add(new ComboItem(new LocaleString(dynamicObject.getLocaleString("name").getLocaleValue()), dynamicObject.getString("number")));
        }
        return items;
    }


    /**
     * Inserts or updates by number. Stored rows of either category whose number is a key get their
     * name replaced, and that key is removed, so the caller's map is changed by this call. Keys
     * still left are created as enabled change-type rows with seqfield 0. Example: with keys A and
     * B and only A stored, A is renamed, B is inserted, and the caller's map ends up holding only
     * B.
     */
    public static void addRelationType(long modelId, Map<String, Object> number2Name) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
        DynamicObject[] dynamicObjects = getDynamicObjects(modelId, number2Name.keySet());
        Arrays.stream(dynamicObjects).forEach(dy -> {
            String relaNumber = dy.getString("number");
            if (number2Name.containsKey(relaNumber)) {
                Object name = number2Name.remove(relaNumber);
                dy.set("name", name);
                dynamicObjectList.add(dy);
            }
        });
        number2Name.keySet().stream().forEach(number -> {
            Object name = number2Name.get(number);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_invrelatype");
            dynamicObject.set("model", modelId);
            dynamicObject.set("number", number);
            dynamicObject.set("name", name);
            dynamicObject.set("status", true);
            dynamicObject.set("seqfield", 0);
            dynamicObject.set("categorized", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            dynamicObjectList.add(dynamicObject);
        });
        SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
    }


    /**
     * The model is taken from the change-type record with the given id. Only change-type rows of
     * that model are deleted, so static relation types with the same numbers stay.
     */
    public static void deleteRelationType(long changeTypeId, List<String> numbers) {
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_invchangetype", "model", new QFilter[]{new QFilter("id", "=", changeTypeId)});
        QFBuilder qfBuilder = new QFBuilder("model", "=", dy.getLong("model")).add("number", "in", numbers)
                .add("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
        DeleteServiceHelper.delete("bcm_invrelatype", qfBuilder.toArray());
    }

    /**
     * Reads the type number and category through the invrelationtype.fbasedataid path of each row.
     * Static relation numbers are translated by findUnitNumber before reaching the callback, while
     * change-type numbers pass through unchanged.
     */
    public static void foreachRelationType(Collection<DynamicObject> queryFromTemplate, Consumer<String> consumer) {
        for (DynamicObject dynamicObject : queryFromTemplate) {
            String number = dynamicObject.getString("invrelationtype.fbasedataid.number");
            String categorized = dynamicObject.getString("invrelationtype.fbasedataid.categorized");
            if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categorized)) {
                Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum =  InvRelationTypeConstant.getCode2InvRelaTypeEnum();
                number = findUnitNumber(number, code2InvRelaTypeEnum);
            }
            consumer.accept(number);
        }
    }

    /**
     * Reverse lookup: returns the key of the first entry, in the map's iteration order, whose enum
     * type equals number. If nothing matches, the input number is returned unchanged.
     */
    public static String findUnitNumber(String number, Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum) {
        for (Map.Entry<String, InvRelaTypeEnum> entry : code2InvRelaTypeEnum.entrySet()) {
            if (entry.getValue().getType().equals(number)) {
                number = entry.getKey();
                break;
            }
        }
        return number;
    }

    /**
     * check existed type of relation
     *
     * @param id
     * @param number
     * @param categorized
     * @return
     */
    public static boolean exists(long id, String number, String categorized) {
        // Cached in ThreadCache under the key "id@number@categorized", so repeated calls with the
        // same arguments reuse the first answer instead of querying again. The filter requires the
        // id, number and category to all match.
        return ThreadCache.get(String.join("@", String.valueOf(id), number, categorized), () -> {
            QFBuilder qfBuilder = new QFBuilder("id", "=", id)
                    .add("number", "=", number)
                    .add("categorized", "=", categorized);
            return QueryServiceHelper.exists("bcm_invrelatype", qfBuilder.toArray());
        });
    }

    /**
     * Returns full loaded objects rather than plain query rows, because updateStaticRelationsType
     * saves what this returns. Rows are sorted by seqfield.
     */
    private static DynamicObject[] getStaticRelationsTypeBy(Long modelId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                .add("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
        return BusinessDataServiceHelper.load("bcm_invrelatype", InvRelationTypeConstant.getSelectFields(), qfBuilder.toArray(), "seqfield");
    }

    /**
     * Matches the given numbers within the model in both categories.
     */
    private static DynamicObject[] getDynamicObjects(long modelId, Collection<String> numbers) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId).add("number", "in", numbers);
        DynamicObject[] query = BusinessDataServiceHelper.load("bcm_invrelatype",
                InvRelationTypeConstant.getSelectFields(), qfBuilder.toArray());
        return query;
    }

    /**
     * 是否有在使用的静态关系
     *
     * @param modelId
     * @return
     */
    public static boolean haveUsingStaticRlt(long modelId) {
        // True when the model has at least one enabled static relation type.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                .add("status", "=", true)
                .add("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode());
        return QueryServiceHelper.exists("bcm_invrelatype", qfBuilder.toArray());
    }

    /**
     * Finds the model's row whose number equals the INDirectRelaType type code. No category filter
     * is applied, and only id, number and name are loaded.
     */
    public static DynamicObject getDefaultRltType(long modelId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_invrelatype", "id,number,name", new QFBuilder("model", "=", modelId)
                .and("number", "=", InvRelaTypeEnum.INDirectRelaType.getType())
                .toArray());
        return dynamicObject;
    }

    /**
     * 按分类查询集合中引用的关系类型
     *
     * @param collection
     * @param categorized
     * @param func
     * @return
     */
    public static DynamicObjectCollection categorizedRelationDysInIds(Collection<DynamicObject> collection,
                                                                      InvRelationTypeConstant.CatalogEnum categorized,
                                                                      Function<DynamicObject, Long> func) {
        // A null or empty input returns a new empty collection without running a query.
        if (collection == null || collection.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // func pulls the referenced relation-type id out of each element, and repeated ids
        // collapse in the set.
        Set<Long> ids = collection.stream().map(func::apply).collect(Collectors.toSet());
        return QueryServiceHelper.query("bcm_invrelatype", "id,number,name", new QFBuilder("id", "in", ids).and("categorized", "=", categorized.getCode()).toArray());
    }

    public static List<ValueMapItem> getInvRelaType(long modelId) {
        // Cached per thread under "getInvRelaType" plus the model id. The list holds all static
        // relation types in seqfield order, enabled or not, each as a value-map item of number and
        // current-locale name.
        return ThreadCache.get("getInvRelaType" + modelId, () -> {
            List<ValueMapItem> items = new ArrayList<>(16);
            InvRelationTypeHelper.consumeStaticRelationsType(modelId, (number, name, isUse) -> items.add(new ValueMapItem(null, number, new LocaleString(name.getLocaleValue()))));
            return items;
        });
    }

    @SuppressWarnings("all")

    public static Map<Object, Object> queryRelationType(Set<Object> changeTypeIds) {
        DynamicObjectCollection changeTypeDys = QueryServiceHelper.query("bcm_invchangetype", "id,number,model",
                new QFilter[]{new QFilter("id", "in", changeTypeIds)});

        // Rows are change-type numbers and columns are model ids, and each cell holds the
        // change-type id. If two change types share a number and a model, the later one overwrites
        // the earlier.
        Table<String, Long, Long> table = HashBasedTable.create();
        for (DynamicObject changeTypeDy : changeTypeDys) {
            long model = changeTypeDy.getLong("model");
            long id = changeTypeDy.getLong("id");
            String number = changeTypeDy.getString("number");
            table.put(number, model, id);
        }


        // Builds one condition per model, "model = m and number in that model's numbers". The
        // first condition becomes the base and the later ones are or-ed onto it, so a single query
        // covers every model.
        QFilter orFilter = null;
        for (Long modelId : table.columnKeySet()) {
            Map<String, Long> column = table.column(modelId);
            Set<String> numbers = column.keySet();
            QFilter qFilter = new QFilter("model", "=", modelId).and("number", "in", numbers);
            if (orFilter == null) {
                orFilter = qFilter;
            } else {
                orFilter.or(qFilter);
            }
        }
        // If no requested change type was found, there is nothing to match, and an empty immutable
        // map is returned.
        if (orFilter == null) {
            return Collections.emptyMap();
        }

        Map<Object, Object> rs = new HashMap<>(changeTypeIds.size());
        // Only change-type category rows are candidates.
        QFBuilder qfBuilder = new QFBuilder("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode()).and(orFilter);

        DynamicObjectCollection query = QueryServiceHelper.query("bcm_invrelatype", "id,number,model",
                qfBuilder.toArray());

        // Each relation-type row is mapped from its id to the change-type id that has the same
        // number in the same model. For example, change type 10 with number X in model 1, plus
        // relation type 55 with number X in model 1, gives the entry 55 -> 10.
        for (DynamicObject dynamicObject : query) {
            String number = dynamicObject.getString("number");
            long id = dynamicObject.getLong("id");
            long modelId = dynamicObject.getLong("model");
            Long changeTypeId = table.get(number, modelId);
            rs.put(id, changeTypeId);
        }
        return rs;
    }

    /**
     * 所有元数据都存在
     *
     * @param ids
     * @return
     */

    public static boolean allPkExists(Set<Object> ids) {
        // An empty set is reported as false rather than as vacuously all present.
        if (ids.isEmpty()) {
            return false;
        }
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_invrelatype", "id",
                new QFilter[]{new QFilter("id", "in", ids)});
        // Compares counts only. For example, 3 requested ids and 3 rows found give true.
        return query.size() == ids.size();
    }


}
