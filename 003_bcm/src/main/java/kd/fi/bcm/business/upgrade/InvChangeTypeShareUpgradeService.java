/*
 * Rebuilds the default investment change types of the model with id 0 when it holds fewer default
 * rows than the fourteen codes of the old mapping, then adds missing language rows for change
 * types in any model whose number is one of those codes. upgrade counts the defaults, deletes them
 * and has the helper re-create them inside one transaction, rolling back and rethrowing as a
 * business exception on any error. Both when nothing is in scope and after a rebuild, result runs
 * fillMultiLang and returns success. fillMultiLang reads each code's name per language from the
 * helper's default mapper through the prompt-word cache and batch-inserts one language row per
 * change type id and language found.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.fi.bcm.business.invest.changecase.InvChangeTypeServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 重新设置默认变动方式并补充其多语言数据
 */
public class InvChangeTypeShareUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {

        try (TXHandle tx = TX.required("InvChangeTypeUpgradeService")) {
            try {
                // Only the model with id 0 is examined; it stays in scope unless its default count
                // reaches the threshold below.
                Set<Long> modelIds = Sets.newHashSet(0L);
                // The map has entries only for models that have default rows, so a model absent
                // from it counts as zero and stays in scope.
                Map<Long, Long> modelCount = queryDefaultData(modelIds);
                // 等同于查询出来数量低于旧变动类型个数的模型，作为此次处理的范围
                int size = getOldMapper().size();
                // With 14 codes in the old mapping, a model holding 14 or more default rows is
                // removed and left alone, while one holding 9 stays and is rebuilt.
                modelCount.entrySet().stream().filter(map -> map.getValue().intValue() >= size).map(Map.Entry::getKey).forEach(modelIds::remove);
                if (modelIds.isEmpty()) {
                    return result();
                }
                // 删除处理范围内的默认数据
                deleteDefaultData(modelIds);
                // 调用添加默认数据区位修复
                InvChangeTypeServiceHelper.setDefaultChangeType(modelIds);
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes the deletes if re-creating the
                // defaults fails.
                tx.markRollback();
                log.error("InvChangeTypeUpgradeService error", e);
                // Only the message is carried in the business exception; the full cause is logged
                // on the line before.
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
        // Rows are change type numbers and columns are languages, each cell holding the name in
        // that language.
        HashBasedTable<String, Lang, String> table = HashBasedTable.create();
        Lang[] allLang = Lang.values();
        defaultDataMapper.forEach(tuple -> {
            String number = tuple.p1;
            MultiLangEnumBridge p2 = tuple.p2;
            String description = p2.getDescription();
            String resourceID = p2.getResourceID();
            String systemType = p2.getSystemType();
            // Every language is tried; languages with no prompt word simply get no cell.
            for (Lang lang : allLang) {
                addWhenNonNull(table, number, description, resourceID, systemType, lang);
            }
        });
        // 遍历到多语言表保存
        List<Object[]> items = Lists.newArrayList();
        id2Number.forEach((id, number) -> {
            // A number that the default mapper does not contain yields an empty row, so no
            // language rows are written for it.
            Map<Lang, String> row = table.row(number);
            row.keySet().forEach(lang -> {
                // Slot 0 is left empty here and filled with a generated key once the total count
                // is known.
                Object[] param = new Object[4];
                param[1] = Long.valueOf(id);
                param[2] = lang.toString();
                param[3] = row.get(lang);
                items.add(param);
            });
        });
        // One id is generated per collected item, so the loop fills every item's key slot.
        String[] pks = GlobalIdUtil.genStringIds(items.size());
        for (int i = 0; i < pks.length; i++) {
            items.get(i)[0] = pks[i];
        }
        String insertSql = "INSERT INTO t_bcm_invchangetype_l (fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?)";
        DB.executeBatch(DBRoute.of("bcm"), insertSql, items);
    }

    /**
     * Unlike deleteDefaultData, this removes language rows for every change type of the models,
     * default or not.
     */
    private void deleteDefaultLangData(Set<Long> modelIds) {
        // 删除模型下变动方式的多语言数据
        SQLBuilder4RDB deleteSql = new SQLBuilder4RDB();
        deleteSql.append(
                "delete from t_bcm_invchangetype_l where fid in ")
                .append("(select fid from t_bcm_invchangetype where fmodelid in (")
                .append(Joiner.on(",").join(modelIds))
                .append("))");
        DB.execute(BCMConstant.DBROUTE, deleteSql.toString());
    }

    /**
     * Only non-null prompt words are stored, so a missing translation leaves no cell instead of a
     * row with a null name.
     */
    private void addWhenNonNull(HashBasedTable<String, Lang, String> table, String number, String description, String resourceID, String systemType, Lang lang) {
        String promptWordCN = PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType);
        if (Objects.nonNull(promptWordCN)) {
            table.put(number, lang, promptWordCN);
        }
    }

    /**
     * Counts default change types per model; a read error is logged and swallowed, leaving a
     * partial or empty map, and upgrade then treats the missing models as having no defaults.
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
                // The data set is closed in finally so it is released even when reading fails, and
                // a close error is only logged.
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
     * Deletes only the default change types of the models and their language rows; modelIds must
     * not be empty, or the IN list is invalid SQL.
     */
    private void deleteDefaultData(Set<Long> modelIds) {
        // Language rows go first because their subquery finds them through the parent change type
        // rows, which the second statement deletes.
        SQLBuilder4RDB deleteLangSql = new SQLBuilder4RDB();
        deleteLangSql.append("delete from t_bcm_invchangetype_l where fid in ")
                .append("(select fid from t_bcm_invchangetype where fmodelid in (")
                .append(Joiner.on(",").join(modelIds)).append(") and fisdefault = '1')");
        DB.execute(BCMConstant.DBROUTE, deleteLangSql.toString());
        SQLBuilder4RDB deleteSql = new SQLBuilder4RDB();
        deleteSql.append("delete from t_bcm_invchangetype where fmodelid in (")
                .append(Joiner.on(",").join(modelIds)).append(") and fisdefault = '1'");
        DB.execute(BCMConstant.DBROUTE, deleteSql.toString());
    }

    /**
     * Maps new change type codes to old type values; here only the key set and its size are used.
     */
    private Map<String, String> getOldMapper() {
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
