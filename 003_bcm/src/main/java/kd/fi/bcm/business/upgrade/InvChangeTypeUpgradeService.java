/*
 * Upgrades investment change types for every model: models holding fewer default change types than
 * the fourteen codes of the old mapping get their defaults deleted and re-created. Each
 * shareholding relation in those models is then repointed from its old change type value to the id
 * of the matching new default row. The count, delete, re-create and repoint steps share one
 * transaction, which rolls back and rethrows as a business exception on any error. Both when
 * nothing is in scope and after the work, result adds missing language rows through fillMultiLang
 * and reports success. getOldMapper links each new code to the old value that fixOldChangeType
 * uses to pair relations with new rows.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 排除历史存在旧变动方式的模型，然后添加新的默认数据进去，最后更新原先的持股关系数据
 */
public class InvChangeTypeUpgradeService extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {
        // 整个升级过程放在事务中
        try (TXHandle tx = TX.required("InvChangeTypeUpgradeService")) {
            try {
                // 查询所有模型数据
                Set<Long> modelIds = getAllModel();
                if (modelIds.isEmpty()) {
                    return result();
                }
                // 筛选出原先已有数据的模型，这些模型需要跳过
                Map<Long, Long> modelCount = queryDefaultData(modelIds);
                // 等同于查询出来数量低于旧变动类型个数的模型，作为此次处理的范围
                Map<String, String> oldMapper = getOldMapper();
                int size = oldMapper.size();
                // A model with 14 or more default rows is skipped, e.g. one with 14 is left
                // untouched while one with 3 is rebuilt; models without any default rows do not
                // appear in the counts and so stay in scope.
                modelCount.entrySet().stream().filter(map -> map.getValue().intValue() >= size).map(Map.Entry::getKey).forEach(modelIds::remove);
                if (modelIds.isEmpty()) {
                    return result();
                }
                //批量删除默认数据（默认变动方式）
                deleteDefaultData(modelIds);
                // 调用添加默认数据区位修复，此处批量添加修复
                List<Object[]> defaultData = InvChangeTypeServiceHelper.setDefaultChangeType(modelIds);
                // 查询所有持股关系
                DynamicObject[] oldRelaData = getAllInvShareRela(modelIds);
                // Repointing is skipped when there are no relations or the helper returned no
                // rows.
                if (oldRelaData != null && oldRelaData.length > 0 && !defaultData.isEmpty()) {
                    // 相互关联新旧变动类型
                    fixOldChangeType(defaultData, oldRelaData);
                }
            } catch (Exception e) {
                // Rolling back undoes the deletes and inserts together, so a model never stays
                // without defaults after a failure.
                tx.markRollback();
                log.error("InvChangeTypeUpgradeService error", e);
                throw new KDBizException(e.getMessage());
            }
        }
        return result();
    }

    private Map<String, Object> result() {
        fillMultiLang();
        return success();
    }

    private void fillMultiLang() {
        Map<String, String> oldMapper = getOldMapper();
        // 将旧映射的key放到新数据的range中，旧数据号和number一样，取出number即可
        String sql2DefaultData = "select fid,fnumber from t_bcm_invchangetype where fnumber in ('"
                + String.join("','", oldMapper.keySet()) + "')";
        DataSet changeTypeSet = DB.queryDataSet("select_getDefaultData_000", DBRoute.of("bcm"), sql2DefaultData);
        // id -> number
        Map<String, String> id2Number = Maps.newHashMap();
        while (changeTypeSet != null && changeTypeSet.hasNext()) {
            Row next = changeTypeSet.next();
            id2Number.put(next.getString("fid"), next.getString("fnumber"));
        }
        // Returning here also keeps the next query from being built with an empty IN list.
        if (id2Number.isEmpty()) {
            return;
        }
        // 已经都有了则不再处理
        String sql2MultiLang = "select fid from t_bcm_invchangetype_l where fid in ("
                + String.join(",", id2Number.keySet()) + ")";
        DataSet multiLangSet = DB.queryDataSet("select_getDefaultDataL_000", DBRoute.of("bcm"), sql2MultiLang);
        Set<String> multiLangQuery = Sets.newHashSet();
        while (multiLangSet != null && multiLangSet.hasNext()) {
            multiLangQuery.add(multiLangSet.next().getString("fid"));
        }
        // Any id with at least one language row is dropped, so a change type with rows in only
        // some languages gets no further rows.
        multiLangQuery.forEach(id -> {
            // 存在多语言数据的需要排除，只处理不存在的
            String s = id2Number.remove(id);
        });
        if (id2Number.isEmpty()) {
            return;
        }
        // 通过number找到对应的多语言
        List<Tuple<String, MultiLangEnumBridge, String>> defaultDataMapper = InvChangeTypeServiceHelper.DEFAULT_DATA_MAPPER;
        HashBasedTable<String, Lang, String> table = HashBasedTable.create();
        Lang[] allLang = Lang.values();
        defaultDataMapper.forEach(tuple -> {
            String number = tuple.p1;
            MultiLangEnumBridge p2 = tuple.p2;
            String description = p2.getDescription();
            String resourceID = p2.getResourceID();
            String systemType = p2.getSystemType();
            // Every language is tried; a language with no prompt word gets no cell in the table.
            for (Lang lang : allLang) {
                addWhenNonNull(table, number, description, resourceID, systemType, lang);
            }
        });
        // 遍历到多语言表保存
        List<Object[]> items = Lists.newArrayList();
        id2Number.forEach((id, number) -> {
            // A number not in the default mapper yields an empty row, so no language rows are
            // written for it.
            Map<Lang, String> row = table.row(number);
            row.keySet().forEach(lang -> {
                // Slot 0 is left empty here and filled with a generated key once the item count is
                // known.
                Object[] param = new Object[4];
                param[1] = Long.valueOf(id);
                param[2] = lang.toString();
                param[3] = row.get(lang);
                items.add(param);
            });
        });
        String[] pks = GlobalIdUtil.genStringIds(items.size());
        for (int i = 0; i < pks.length; i++) {
            items.get(i)[0] = pks[i];
        }
        String insertSql = "INSERT INTO t_bcm_invchangetype_l (fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?)";
        DB.executeBatch(DBRoute.of("bcm"), insertSql, items);
    }

    private void addWhenNonNull(HashBasedTable<String, Lang, String> table, String number, String description, String resourceID, String systemType, Lang lang) {
        String promptWordCN = PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType);
        if (Objects.nonNull(promptWordCN)) {
            table.put(number, lang, promptWordCN);
        }
    }

    /**
     * Deletes only the default change types of the models and their language rows; modelIds must
     * not be empty.
     */
    private void deleteDefaultData(Set<Long> modelIds) {
        SQLBuilder4RDB deleteLangSql = new SQLBuilder4RDB();
        deleteLangSql.append("delete from t_bcm_invchangetype_l where fid in ")
                .append("(select fid from t_bcm_invchangetype where fmodelid in (")
                .append(Joiner.on(",").join(modelIds)).append(") and fisdefault = '1')");
        // Language rows are deleted first because the subquery reaches them through the parent
        // rows removed by the second statement.
        DB.execute(BCMConstant.DBROUTE, deleteLangSql.toString());
        SQLBuilder4RDB deleteSql = new SQLBuilder4RDB();
        deleteSql.append("delete from t_bcm_invchangetype where fmodelid in (")
                .append(Joiner.on(",").join(modelIds)).append(") and fisdefault = '1'");
        DB.execute(BCMConstant.DBROUTE, deleteSql.toString());
    }

    /**
     * Counts default change types per model; a read error is logged and swallowed, leaving a
     * partial or empty map whose missing models upgrade keeps in scope.
     */
    private Map<Long, Long> queryDefaultData(Set<Long> modelIds) {
        Map<Long, Long> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying, avoiding an empty IN list.
        if ((modelIds != null) && !modelIds.isEmpty()) {
            SQLBuilder4RDB selectSql = new SQLBuilder4RDB();
            selectSql.append("select fmodelid,count(fmodelid) as changetypecount from t_bcm_invchangetype where fmodelid in (")
                    .append(Joiner.on(",").join(modelIds)).append(") and fisdefault = '1' group by fmodelid");
            DataSet ds = DB.queryDataSet("query_model_invchangetype", BCMConstant.DBROUTE, selectSql.toString(), null);
            try {
                while ((ds != null) && ds.hasNext()) {
                    Row row = ds.next();
                    result.put(row.getLong("fmodelid"), row.getLong("changetypecount"));
                }
            } catch (Exception e) {
                log.error("count model invchangetype fail:", e);
            } finally {
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (Exception e) {
                        log.error("db close fail:", e);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each new row is keyed by its element 3 and the old value for its code in element 1, and each
     * relation by its model id and old change type, so matching keys pair a relation with its new
     * row. For example, a row with code BD002 whose element 3 is 100 gets key "100->8", and a
     * relation in model 100 with change type "8" is set to that row's element 0.
     */
    private void fixOldChangeType(List<Object[]> defaultData, DynamicObject[] oldRelaData) {
        // 相对应旧数据，一一对应
        Map<String, String> mapper = getOldMapper();
        final String spilt = "->";
        // toMap throws on two rows with the same key, which upgrade catches and turns into a
        // rollback; a code missing from the mapping produces a key ending in "null".
        Map<String, Object[]> defaultMap = defaultData.stream().collect(Collectors.toMap(k -> {
            return k[3] + spilt + mapper.get(k[1].toString());
        }, v -> v));
        List<Object[]> paremList = new ArrayList<>(oldRelaData.length);
        String updateSql = "update t_bcm_invsharerela set finvchangetypeid = ? where fid = ?";
        Arrays.stream(oldRelaData).forEach(t -> {
            // A relation without a matching new row is only logged and keeps its current change
            // type id.
            String key = t.getString("model.id") + spilt + t.getString("changetype");
            Object[] newChangeType = defaultMap.get(key);
            if (newChangeType != null) {
                Object[] params = {newChangeType[0], t.getLong("id")};
                paremList.add(params);
            } else {
                log.info("fixOldChangeType err:" + key);
            }
        });
        // The batch update runs only when at least one relation was matched.
        if (CollectionUtils.isNotEmpty(paremList)) {
            DB.executeBatch(BCMConstant.DBROUTE, updateSql, paremList);
        }
    }

    private Set<Long> getAllModel() {
        // The "1 = 1" filter matches every model.
        QFilter qf = new QFilter("1", "=", 1);
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", "id", qf.toArray());
        Set<Long> ids = models.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        // The collection is cleared once the ids have been copied into the set.
        models.clear();
        return ids;
    }

    private DynamicObject[] getAllInvShareRela(Set<Long> modelids) {
        QFilter qf = new QFilter("model", "in", modelids);
        String selectfield = "id,model,changetype,invchangetype,modifytime";
        return BusinessDataServiceHelper.load("bcm_invsharerela", selectfield, qf.toArray());
    }

    /**
     * 字典为key:新变动方式编码，Value:旧变动类型
     */
    private Map<String, String> getOldMapper() {
        // The values are all distinct, so within one model each old value matches at most one new
        // code.
        Map<String, String> mp = new HashMap<>();
        mp.put("BD001", "1");
        mp.put("BD002", "8");
        mp.put("BD003", "2");
        mp.put("BD004", "3");
        mp.put("BD005", "6");
        mp.put("BD006", "4");
        mp.put("BD007", "5");
        mp.put("BD008", "a");
        mp.put("BD009", "b");
        mp.put("BD010", "9");
        mp.put("BD011", "10");
        mp.put("BD012", "11");
        mp.put("BD013", "12");
        mp.put("BD014", "13");
        return mp;
    }

}
