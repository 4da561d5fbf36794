/*
 * Seeds default investment change types for one or more models with direct SQL batch inserts. The
 * rows come from a table of number, multi-language name and change code. `setDefaultChangeType`
 * calls `insertChangeType` once per model, and all models share one timestamp and one user id. The
 * overload that takes a custom list then passes every inserted row to `addMultiLang`, which writes
 * one localized name row per language. `isDefaultNumber` tells whether a number belongs to the
 * preset set, and `findChangeType` queries change types by model.
 */
package kd.fi.bcm.business.invest.changecase;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LanguageTranslateUtil;
import kd.fi.bcm.common.util.UserUtils;

public class InvChangeTypeServiceHelper {

    /**
     * Each tuple holds the number (p1), the name bridge (p2) and the value written to the
     * `fchange` column (p3). The list is public and mutable and is filled once in the static
     * block.
     */
    public static final List<Tuple<String, MultiLangEnumBridge, String>> DEFAULT_DATA_MAPPER = new ArrayList<>();

    static {
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD001",
                new MultiLangEnumBridge("系统上线初始化新增", "InvChangeTypeUpgradeService_0", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD002",
                new MultiLangEnumBridge("新设子公司", "InvChangeTypeUpgradeService_1", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD003",
                new MultiLangEnumBridge("并购子公司（非同控）新增", "InvChangeTypeUpgradeService_2", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD004",
                new MultiLangEnumBridge("并购子公司（同控）新增", "InvChangeTypeUpgradeService_3", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD005",
                new MultiLangEnumBridge("子公司（同控）处置", "InvChangeTypeUpgradeService_4", "fi-bcm-business"),"2"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD006",
                new MultiLangEnumBridge("子公司（非同控）处置", "InvChangeTypeUpgradeService_5", "fi-bcm-business"),"2"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD007",
                new MultiLangEnumBridge("清算后重新回购新增", "InvChangeTypeUpgradeService_6", "fi-bcm-business"),"1"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD008",
                new MultiLangEnumBridge("新设合并变更启用", "InvChangeTypeUpgradeService_7", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD009",
                new MultiLangEnumBridge("新设合并变更禁用", "InvChangeTypeUpgradeService_8", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD010",
                new MultiLangEnumBridge("控制权不变增资", "InvChangeTypeUpgradeService_9", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD011",
                new MultiLangEnumBridge("控制权不变购买少数股权", "InvChangeTypeUpgradeService_10", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD012",
                new MultiLangEnumBridge("控制权不变处置少数股权", "InvChangeTypeUpgradeService_11", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD013",
                new MultiLangEnumBridge("控制权不变减资", "InvChangeTypeUpgradeService_12", "fi-bcm-business"),"0"));
        DEFAULT_DATA_MAPPER.add(Tuple.create("BD014",
                new MultiLangEnumBridge("控制权不变少数股东增资导致股权变动", "InvChangeTypeUpgradeService_13", "fi-bcm-business"),"0"));
    }

    public static List<Object[]> setDefaultChangeType(Long modelid) {
        // Wraps the single model id in a list so it takes the same path as the collection
        // overload.
        return setDefaultChangeType(Collections.singletonList(modelid));
    }

    /**
     * Writes only to the main table, with the built-in list; unlike the overload below it adds no
     * multi-language name rows.
     */
    public static List<Object[]> setDefaultChangeType(Collection<Long> modelids) {
        Date now = new Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        modelids
                .forEach(mid -> allInsertChangeType.addAll(insertChangeType(mid,now, userid, DEFAULT_DATA_MAPPER)));
        return allInsertChangeType;
    }

    /**
     * Inserts `resMap` for every model first and then adds language rows for all collected rows in
     * one batch. For example, 2 models and 3 tuples give 6 main rows.
     */
    public static List<Object[]> setDefaultChangeType(Collection<Long> modelIds, List<Tuple<String, MultiLangEnumBridge, String>> resMap) {
        Date now = new Date();
        Long userid = UserUtils.getUserId();
        List<Object[]> allInsertChangeType = new ArrayList<>(16);
        modelIds
                .forEach(mid -> allInsertChangeType.addAll(insertChangeType(mid,now, userid, resMap)));
        addMultiLang(resMap, allInsertChangeType);
        return allInsertChangeType;
    }

    /**
     * Depends on the row layout from `insertChangeType`, where index 0 is the change-type id and
     * index 1 its number. The number is used to find that row's translations.
     */
    private static void addMultiLang(List<Tuple<String, MultiLangEnumBridge, String>> resMap, List<Object[]> objects) {
        // Maps each number to its translations by language, built from the bridge's description,
        // resource id and system type.
        Map<String, Map<Lang, String>> translateMap = new HashMap<>(2);
        resMap.forEach(tuple -> {
            MultiLangEnumBridge bridge = tuple.p2;
            String description = bridge.getDescription();
            String resourceID = bridge.getResourceID();
            String systemType = bridge.getSystemType();
            Map<Lang, String> translate = LanguageTranslateUtil.getTranslate(description, resourceID, systemType);
            translateMap.put(tuple.p1, translate);
        });
        List<Object[]> items = Lists.newArrayList();
        objects.forEach(array -> {
            Object id = array[0];
            Object number = array[1];
            Map<Lang, String> langStringMap = translateMap.get(number);
            // Adds one row per language for each change type. With 6 main rows and 2 languages
            // this makes 12 rows of fpkid, fid, locale and name.
            langStringMap.forEach((lang, name) -> {
                Object[] param = new Object[4];
                param[1] = id;
                param[2] = lang.toString();
                param[3] = name;
                items.add(param);
            });
        });
        // Primary keys are requested only after all rows exist, so their count matches and row i
        // gets key i.
        String[] pks = GlobalIdUtil.genStringIds(items.size());
        for (int i = 0; i < pks.length; i++) {
            items.get(i)[0]=pks[i];
        }
        // With no rows no SQL is run.
        if (items.isEmpty()) {
            return;
        }
        String insertSql = "INSERT INTO t_bcm_invchangetype_l (fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?)";
        DB.executeBatch(DBRoute.of("bcm"), insertSql, items);
    }

    /**
     * Adds one row per tuple for the given model. Value indexes 0–9 follow the column order in the
     * SQL, and the creator and modifier fields both get the same user and time. The rows are
     * returned so callers can reuse their ids and numbers.
     */
    private static List<Object[]> insertChangeType(Long modelId, Date time, Long userid, List<Tuple<String, MultiLangEnumBridge, String>> defaultDataMapper) {
        String insertChangeTypeSql = "INSERT into t_bcm_invchangetype(fid,fnumber,fname,fmodelid,fchange,fisdefault,fmodifierid,fmodifytime,fcreatorid,fcreatetime) values (?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> valueList = new ArrayList<>(defaultDataMapper.size());
        // Ids are generated in one call, so tuple i gets id i.
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(defaultDataMapper.size());
        for (int i = 0; i < defaultDataMapper.size(); i++) {
            Tuple<String, MultiLangEnumBridge, String> item = defaultDataMapper.get(i);
            Object[] value = new Object[10];
            value[0] = genGlobalLongIds[i];
            value[1] = item.p1;
            // The main table keeps the single string that `loadKDString` returns; the other
            // languages go to the `_l` table through `addMultiLang`.
            value[2] = item.p2.loadKDString();
            value[3] = modelId;
            value[4] = item.p3;
            // The default flag is stored as the char '1', and `findChangeType` checks the same
            // flag against the string "1".
            value[5] = '1';
            value[6] = userid;
            value[7] = time;
            value[8] = userid;
            value[9] = time;
            valueList.add(value);
        }

        // An empty tuple list runs no insert and returns an empty list.
        if (!valueList.isEmpty()) {
            DB.executeBatch(BCMConstant.DBROUTE, insertChangeTypeSql, valueList);
        }
        return valueList;
    }

    /**
     * Maps each preset number to its resource id; in the shown code only the key set is read, by
     * `isDefaultNumber`.
     */
    private static Map<String, String> getResIdMapper() {
        Map<String, String> map = new HashMap<>();
        map.put("BD001", "InvChangeTypeUpgradeService_0");
        map.put("BD002", "InvChangeTypeUpgradeService_1");
        map.put("BD003", "InvChangeTypeUpgradeService_2");
        map.put("BD004", "InvChangeTypeUpgradeService_3");
        map.put("BD005", "InvChangeTypeUpgradeService_4");
        map.put("BD006", "InvChangeTypeUpgradeService_5");
        map.put("BD007", "InvChangeTypeUpgradeService_6");
        map.put("BD008", "InvChangeTypeUpgradeService_7");
        map.put("BD009", "InvChangeTypeUpgradeService_8");
        map.put("BD010", "InvChangeTypeUpgradeService_9");
        map.put("BD011", "InvChangeTypeUpgradeService_10");
        map.put("BD012", "InvChangeTypeUpgradeService_11");
        map.put("BD013", "InvChangeTypeUpgradeService_12");
        map.put("BD014", "InvChangeTypeUpgradeService_13");
        return map;
    }

    public static boolean isDefaultNumber(String number) {
        // Copies the key set before adding BD998 and BD999, e.g. "BD005" and "BD999" return true
        // and "BD015" returns false.
        Set<String> numbers = Sets.newHashSet(getResIdMapper().keySet());
        numbers.add("BD998");
        numbers.add("BD999");
        return numbers.contains(number);
    }

    public static DynamicObjectCollection findChangeType(long modelId) {
        // The condition chains model = modelId and isdefault != "1", then an or with model = 0.
        // The query returns id, number and name for each match.
        QFilter qFilter = new QFilter("model", "=", modelId).and("isdefault", "!=", "1").or(new QFilter("model", "=", 0L ));
        return QueryServiceHelper.query("bcm_invchangetype",
                "id,number,name",
                new QFilter[]{qFilter});

    }
}
