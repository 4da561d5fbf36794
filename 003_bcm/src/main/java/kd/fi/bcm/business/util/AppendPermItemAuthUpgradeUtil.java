/*
 * Grants the authorizations held for an old entity and permission item to a new entity and
 * permission item, one mapping at a time, across a set of permission tables. upgrade takes a named
 * distributed lock and checks each mapping array. It then opens a new transaction for the mapping.
 * Inside that transaction it first appends admin-scheme detail rows for any given entry ids, then
 * checks that the old and new forms belong to the same app and runs six copy routines. Each copy
 * routine reads the old rows into a DataSet, collects composite keys of rows already present under
 * the new pair, then batch-inserts only the missing combinations with pre-generated ids. A failure
 * rolls back that mapping, is logged, appended to the process info and written to the operation
 * log, then rethrown; permission caches are cleared on every exit.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 追加权限项授权升级
 */
public class AppendPermItemAuthUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AppendPermItemAuthUpgradeUtil.class);

    /**
     * 
     * @param oldEntPerItem2NewMapList, 元素结构为: [ [ oldEntNumObj, oldPermItemIdObj, newEntNum, newPermItemId, threeStrategyEntryIdArr ] ]
     *        1oldEntNumObj：旧实体编码；
     *        2oldPermItemIdObj：旧权限项；
     *        3newEntNum：新实体编码；
     *        4newPermItemId：新权限项；
     *        5threeStrategyEntryIdArr：表单权限优先级下对应的新老实体所在的分录fentryid。可以有多个fentryid；
     * @param pProcessInfo 收集升级过程产生的所有异常信息，供日志使用
     */
    public static boolean upgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
        DLock lock = null;
        try {
            // The lock key is a fixed string, so every call to upgrade contends on the same lock
            // and runs one at a time. The lock covers the whole loop and the cache clearing in the
            // finally block.
            lock = DLock.create("bos/permissinon/AppendPermItemAuthUpgradeUtil");
            lock.lock();
            // A null builder is replaced only locally, so a caller that passes null gets no error
            // text back. The replacement exists so the catch block below can append without a null
            // check.
            if (null == pProcessInfo) {
                pProcessInfo = new StringBuilder();
            }
            // Returning here still runs the finally block, so even an empty call clears the
            // permission caches and releases the lock.
            if (null == oldEntPerItem2NewMapList || oldEntPerItem2NewMapList.isEmpty()) {
                logger.info("AppendPermItemAuthUpgradeUtil.upgrade, oldEntPerItem2NewMapList is empty.");
                return true;
            }
            for (int i = 0; i < oldEntPerItem2NewMapList.size(); i++) {
                Object[] oldEntPerItem2NewMap = oldEntPerItem2NewMapList.get(i);
                // Null or zero-length entries are skipped with their index logged. Any other entry
                // must have at least four elements, since indexes 0 to 3 are read unconditionally
                // below.
                if (null == oldEntPerItem2NewMap
                        || Objects.equals(Integer.valueOf(0), Integer.valueOf(oldEntPerItem2NewMap.length))) {
                    logger.info("AppendPermItemAuthUpgradeUtil.upgrade, oldEntPerItem2NewMap is empty, i:{}", i);
                    continue;
                }
                Object oldEntNumObj = oldEntPerItem2NewMap[0];
                Object oldPermItemIdObj = oldEntPerItem2NewMap[1];
                Object newEntNumObj = oldEntPerItem2NewMap[2];
                Object newPermItemIdObj = oldEntPerItem2NewMap[3];
                // Only the new entity and new item are mandatory at this point. A null old entity
                // or old item is allowed and only disables the table-copy step further down.
                if (Objects.isNull(newEntNumObj) || Objects.isNull(newPermItemIdObj)) {
                    logger.info(
                            "AppendPermItemAuthUpgradeUtil.upgrade, oldEntNumObj:{}, oldPermItemIdObj:{}, newEntNumObj:{}, newPermItemIdObj:{}",
                            oldEntNumObj, oldPermItemIdObj, newEntNumObj, newPermItemIdObj);
                    continue;
                }
                // The elements are cast directly, so a non-String value throws ClassCastException
                // before the transaction opens. The finally block still clears caches and unlocks.
                String newEntNum = (String)newEntNumObj;
                String newPermItemId = (String)newPermItemIdObj;
                // An empty string is treated like null: the entry is logged and skipped without
                // touching the database.
                if (StringUtils.isEmpty(newEntNum) || StringUtils.isEmpty(newPermItemId)) {
                    logger.info(
                            "AppendPermItemAuthUpgradeUtil.upgrade, newEntNum or newPermItemId is empty, oldEntNumObj:{}, oldPermItemIdObj:{}, newEntNum:{}, newPermItemId:{}",
                            oldEntNumObj, oldPermItemIdObj, newEntNum, newPermItemId);
                    continue;
                }
                // The fifth element is read whenever the length is not exactly 4. For example, a
                // 5-element entry yields element 4, while a 4-element entry yields null and ends
                // up as an empty array below.
                Object threeStrategyEntryIdObj = !Objects.equals(Integer.valueOf(4), Integer.valueOf(oldEntPerItem2NewMap.length))
                        ? oldEntPerItem2NewMap[4]
                        : null;
                // The fifth element must be a boxed Long[]; a primitive long[] would fail this
                // cast. Null becomes an empty array so that step 1 is simply skipped.
                Long[] threeStrategyEntryIdArr = Objects.isNull(threeStrategyEntryIdObj) ? new Long[0] : (Long[])threeStrategyEntryIdObj;
                // Null old values become empty strings, which makes the step-2 condition false. An
                // entry with only new values and entry ids therefore performs step 1 alone.
                String oldEntNum = Objects.isNull(oldEntNumObj) ? "" : (String)oldEntNumObj;
                String oldPermItemId = Objects.isNull(oldPermItemIdObj) ? "" : (String)oldPermItemIdObj;

                // Each mapping gets its own new transaction. A failure rolls back only the current
                // mapping, while mappings already processed in earlier iterations stay written.
                // Later mappings are never attempted, because the exception is rethrown.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        // 1. 更正表单权限优先级下对应的新来实体所在的分录，向其底下的t_perm_adminschemedetail表中插入对应新实体编码及新权限项记录
                        if (null != threeStrategyEntryIdArr && threeStrategyEntryIdArr.length > 0
                                && StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
                            // The single new permission item is passed as the varargs array, so
                            // appendAdminSchemeDetail works with exactly one item here.
                            appendAdminSchemeDetail(threeStrategyEntryIdArr, newEntNum, newPermItemId);
                        }

                        // 2. 遍历t_perm_admingroupfunperm、t_perm_userpermdetail、t_perm_disfunperm、t_perm_rolepermdetial、t_perm_bizroleperm、t_perm_bizroledisperm
                        // 这6张表，按旧实体及旧权限项的授权补充新实体及新权限项的授权
                        if (StringUtils.isNotEmpty(oldEntNum) && StringUtils.isNotEmpty(oldPermItemId)
                                && StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
                            // 校验旧表单与新表单所属应用是否一致
                            Map<String, String> oldEntNumAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(oldEntNum));
                            // The app ids are looked up one form at a time. A form with no app id
                            // yields null, which lets the check below pass.
                            String oldAppId = oldEntNumAppIdMap.get(oldEntNum);
                            Map<String, String> newEntNumAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(newEntNum));
                            String newAppId = newEntNumAppIdMap.get(newEntNum);
                            // The mismatch check throws only when both app ids are known and
                            // differ. If either lookup comes back empty, the copy runs without
                            // this guard.
                            if (StringUtils.isNotEmpty(oldAppId)
                                    && StringUtils.isNotEmpty(newAppId)
                                    && !Objects.equals(oldAppId, newAppId)) {
                                // This exception is caught by the enclosing catch, so it is
                                // logged, rolls the mapping back and is rethrown like any database
                                // error.
                                throw new KDBizException(ResManager
                                        .loadKDString("旧表单与新表单所属应用不一致。",
                                                "OLDAPPID_NOT_THE_SAME_NEWAPPID", "bos-permission-cache"));
                            }
                            // 2.1 t_perm_admingroupfunperm
                            copyPermForAdmingroupFunperm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            // 2.2 t_perm_userpermdetail
                            copyPermForUserPermDetail(oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            // 2.3 t_perm_disfunperm
                            copyPermForDisFunPerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            // 2.4 t_perm_rolepermdetial
                            copyPermForRolePermDetail(oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            // 2.5 t_perm_bizroleperm
                            copyPermForBizRolePerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                            // 2.6 t_perm_bizroledisperm
                            copyPermForBizRoleDisPerm(oldEntNum, newEntNum, oldPermItemId, newPermItemId);
                        }

                    } catch (Exception e) {
                        // The message carries all four keys, the entry-id array rendered by
                        // Arrays.toString, and the exception message, in that order of
                        // placeholders.
                        String errInfo = String.format(
                                ResManager.loadKDString(
                                        "【追加权限项授权】升级异常，oldEntNum：%1$s，oldPermItemId：%2$s，newEntNum：%3$s，newPermItemId：%4$s，threeStrategyEntryIdArr：%5$s，%6$s",
                                        "AppendPermItemAuthUpgradeUtil_1", "bos-permission-cache"),
                                oldEntNum, oldPermItemId, newEntNum, newPermItemId, Arrays.toString(threeStrategyEntryIdArr),
                                e.getMessage());
                        logger.error(errInfo, e);
                        // Rollback is marked before the handle is closed by try-with-resources, so
                        // the close ends the transaction with a rollback instead of a commit.
                        h.markRollback();
                        pProcessInfo.append(errInfo);

                        // The operation log is written while still inside the failing mapping's
                        // try block, before the exception leaves upgrade.
                        addOperLog(errInfo);
                        // Rethrowing ends the loop, so one bad mapping stops the whole run and the
                        // caller sees the original exception.
                        throw e;
                    }
                }
            }
        } finally {
            // Caches are cleared on every exit, including the empty-input return and failures, so
            // later permission checks read the freshly copied rows. The lock is released only
            // after the caches are cleared.
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
            if (null != lock) {
                lock.unlock();
            }
        }
        return true;
    }

    /**
     * 更正表单权限优先级下对应的新来实体所在的分录，向其底下的t_perm_adminschemedetail表中插入对应新实体编码及新权限项记录
     * 
     * @param threeStrategyEntryIdArr
     * @param newEntNum
     * @param newPermItemIds
     */
    private static void appendAdminSchemeDetail(Long[] threeStrategyEntryIdArr, String newEntNum,
            String... newPermItemIds) {
        // Map<fbizappid, fnumber>
        final Map<String, String> appEntMap = new HashMap<>(8);
        {// 通过fnumber获取应用
            // Finds which business apps hold a design entity with the new entity number, limited
            // to apps whose cloud id is in the constant set below.
            StringBuilder sb = new StringBuilder();
            sb.append("select distinct a.fnumber, a.fbizappid");
            sb.append(" from t_meta_entitydesign a ");
            sb.append(" inner join t_meta_bizapp b on a.fbizappid = b.fid");
            HashSet<String> cloudSet = Sets.newHashSet("0QLCSO6KKZC9", "83bfebc800000bac");
            // Joining with the separator and wrapping the result in quotes produces an inline list
            // such as ('X','Y'). These constants go into the SQL text directly, and only the
            // entity number is bound. HashSet order is undefined, but IN does not depend on it.
            String cloudSetStr = String.join("','", cloudSet);
            sb.append(" where b.fbizcloudid in ('").append(cloudSetStr).append("')");
            sb.append(" and a.fnumber = ? ");
            // This query runs on the meta route, while all permission tables in this class are
            // read and written on the basedata route.
            DB.query(DBRoute.meta, sb.toString(), new Object[] {newEntNum}, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet rs) throws Exception {
                    while (rs.next()) {
                        String fbizappid = rs.getString("fbizappid");
                        String fnumber = rs.getString("fnumber");
                        // Rows with an empty app id or number are dropped, so they never produce
                        // admin-scheme detail rows.
                        if (StringUtils.isEmpty(fbizappid) || StringUtils.isEmpty(fnumber)) {
                            continue;
                        }
                        // The map is keyed by app id, so one entity number found under two apps
                        // yields two entries, and each gets its own detail row per entry id.
                        appEntMap.put(fbizappid, fnumber);
                    }
                    return null;
                }
            });
        }
        // If the new entity is not found under the listed clouds, the map stays empty and no
        // admin-scheme detail rows are inserted.
        if (null == appEntMap || appEntMap.isEmpty()) {
            return;
        }
        {
            // 1.查询已经存在的
            Set<String> exist = queryForAdminSchemeDetail(threeStrategyEntryIdArr, appEntMap, newPermItemIds);
            // 2.获取所需参数
            int size = threeStrategyEntryIdArr.length * appEntMap.size() * newPermItemIds.length - exist.size();
            long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", size);
            List<Object[]> paramList = new ArrayList<>(size);

            // 3.保存
            String sql =
                    "insert into t_perm_adminschemedetail (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)";
            // idx advances only when a row is added, so ids are consumed in order from the start
            // of detailIds.
            int idx = 0;
            for (Long threeStrategyEntryId : threeStrategyEntryIdArr) {
                for (String newPermItemId : newPermItemIds) {
                    for (Map.Entry<String, String> appEnt : appEntMap.entrySet()) {
                        String appId = appEnt.getKey();
                        String entNum = appEnt.getValue();// 新实体编码
                        // The key must use the same order as queryForAdminSchemeDetail builds it
                        // (entry id, app id, entity number, item), otherwise nothing would be
                        // recognised as existing.
                        String unique = threeStrategyEntryId + "_" + appId + "_" + entNum + "_" + newPermItemId;

                        if (exist.contains(unique)) {
                            continue;
                        }
                        // Every appended detail row gets sequence 0, the app id and entity number
                        // from the lookup, and the new item.
                        paramList.add(new Object[] {threeStrategyEntryId, detailIds[idx], 0, appId, entNum,
                                newPermItemId});
                        idx++;
                    }
                }
            }
            // The insert goes through SqlUtil in batches of the configured size on the basedata route.
            // The other tables are written with DB.executeBatch on basedata.
            SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata, true);
        }
    }

    /**
     * Returns keys of the detail rows that already exist for the given entry ids, apps, entity
     * numbers and items, in the form entryId_appId_entityNumber_itemId. Each IN filter is applied
     * to its column independently.
     */
    private static Set<String> queryForAdminSchemeDetail(Long[] threeStrategyEntryIdArr,
            final Map<String, String> appEntMap, String[] newPermItemIds) {
        SqlBuilder querySql = new SqlBuilder();
        // The "where 1=1" prefix lets each following appendIn start with "and", whatever filters
        // are present.
        querySql.append(
                "select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail where 1=1 ",
                new Object[] {});
        querySql.appendIn(" and fentryid", threeStrategyEntryIdArr);
        querySql.appendIn(" and fbizappid", appEntMap.keySet().toArray(new String[appEntMap.size()]));
        querySql.appendIn(" and fentitynum", appEntMap.values().toArray(new String[appEntMap.size()]));
        querySql.appendIn(" and fpermitemid", newPermItemIds);
        return DB.query(DBRoute.basedata, querySql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                Set<String> exist = new HashSet<>(8);
                while (rs.next()) {
                    // Values are concatenated through their string form, so a match in the exist
                    // set depends on each column's value printing the same way as the in-memory
                    // values used in appendAdminSchemeDetail.
                    exist.add(rs.getObject("fentryid") + "_" + rs.getObject("fbizappid") + "_"
                            + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
                }
                return exist;
            }
        });
    }

    /**
     * Copies business-role disabled-permission rows. The exist check iterates a copy of the
     * DataSet, which leaves the original for the insert pass. The row count it returns sizes id
     * generation.
     */
    private static void copyPermForBizRoleDisPerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId,
            String... newPermItemIds) {
        // 1. 查询旧实体、旧权限项的记录
        DataSet dataSet = queryForBizRoleDisPerm(oldEntityTypeId, oldPermItemId);
        // 2. 查询已经存在的数据
        Set<String> exist = new HashSet<>(8);
        // count is the number of old rows, not the number of missing ones. The insert step
        // multiplies it by the item count to generate enough ids.
        int count = existForBizRoleDisPerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
        // 3. 插入尚不存在的数据
        insertForBizRoleDisPerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
    }

    private static void insertForBizRoleDisPerm(Set<String> exist, DataSet dataSet, int count, String newEntityTypeId,
            String[] newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroledisperm");
        insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        // Ids are generated for every old row × item, which is an upper bound. For example, 3 rows
        // × 1 item with 1 already present gives 3 ids, of which only the first 2 are used.
        long[] entryIds = DB.genLongIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(count * newPermItemIds.length);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // The key order fid, item, entity, app must match the order used when the exist
                // set is filled in existForBizRoleDisPerm.
                String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_"
                        + row.get("fbizappid");
                if (exist.contains(unique)) {
                    continue;
                }
                // Each new row keeps the source row's fid, seq and app id. It gets a freshly
                // generated entry id and the new item and entity.
                Object[] params = new Object[6];
                params[0] = entryIds[index++];
                params[1] = row.get("fid");
                params[2] = row.get("fseq");
                params[3] = newPermItemId;
                params[4] = newEntityTypeId;
                params[5] = row.get("fbizappid");
                insertParams.add(params);
            }
        }
        // When every combination already exists, or there were no old rows, no batch is sent.
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Fills exist with keys of rows already granted under the new entity and items, filtered by
     * the fids and app ids seen in the old rows. It returns the number of old rows.
     */
    private static int existForBizRoleDisPerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
            String[] newPermItemIds) {
        Set<Object> ids = new HashSet<>(8);
        Set<Object> bizAppIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            ids.add(row.get("fid"));
            bizAppIds.add(row.get("fbizappid"));
            count += 1;
        }
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm",
                new Object[] {});
        existSql.append(" where fentitytypeid = ?", new Object[] {newEntityTypeId});
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        // Empty id sets leave their IN filter out. With no old rows the query filters only by
        // entity and item, and the insert pass then has nothing to iterate anyway.
        if (!CollectionUtils.isEmpty(ids)) {
            existSql.appendIn(" and  fid ", ids.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                // The key order fid, item, entity, app must match the key built in
                // insertForBizRoleDisPerm.
                while (rs.next()) {
                    exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_"
                            + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Reads every row whose entity and item exactly equal the old pair. These rows are the
     * templates for the copies.
     */
    private static DataSet queryForBizRoleDisPerm(String oldEntityTypeId, String oldPermItemId) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(
                "select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[] {oldEntityTypeId, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForBizRoleDisPerm",
                DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * Same three-step copy as the disabled-permission variant, applied to the business-role
     * permission table.
     */
    private static void copyPermForBizRolePerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId,
            String... newPermItemIds) {
        // 1. 查询旧实体、旧权限项的记录
        DataSet dataSet = queryForBizRolePerm(oldEntityTypeId, oldPermItemId);
        // 2. 查询已经存在的数据
        Set<String> exist = new HashSet<>(8);
        // A copy goes to the exist check so that the original DataSet can still be iterated for
        // the insert.
        int count = existForBizRolePerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
        // 3. 插入尚不存在的数据
        insertForBizRolePerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
    }

    private static void insertForBizRolePerm(Set<String> exist, DataSet dataSet, int count, String newEntityTypeId,
            String[] newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_bizroleperm");
        insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
        insertSql.append(" VALUES(?,?,?,?,?,?);");
        // Ids cover old rows × items. Rows skipped as existing leave unused ids at the end of the
        // array.
        long[] entryIds = DB.genLongIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(10);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // The key order fid, item, entity, app must match the key built in
                // existForBizRolePerm.
                String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_"
                        + row.get("fbizappid");
                if (exist.contains(unique)) {
                    continue;
                }
                // New rows keep the source fid, seq and app id, and receive a new entry id, the
                // new item and the new entity.
                Object[] params = new Object[6];
                params[0] = entryIds[index++];
                params[1] = row.get("fid");
                params[2] = row.get("fseq");
                params[3] = newPermItemId;
                params[4] = newEntityTypeId;
                params[5] = row.get("fbizappid");
                insertParams.add(params);
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Collects the fids and app ids of the old rows to narrow the lookup of rows already present
     * under the new entity and items, and returns the old row count.
     */
    private static int existForBizRolePerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
            String[] newPermItemIds) {
        Set<Object> ids = new HashSet<>(8);
        Set<Object> bizAppIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            ids.add(row.get("fid"));
            bizAppIds.add(row.get("fbizappid"));
            count += 1;
        }
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm",
                new Object[] {});
        existSql.append(" where fentitytypeid = ?", new Object[] {newEntityTypeId});
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        if (!CollectionUtils.isEmpty(ids)) {
            existSql.appendIn(" and  fid ", ids.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                // Keys are built in the same order as the unique key in insertForBizRolePerm, so
                // existing grants are skipped.
                while (rs.next()) {
                    exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_"
                            + rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Returns all business-role permission rows for the exact old entity and item.
     */
    private static DataSet queryForBizRolePerm(String oldEntityTypeId, String oldPermItemId) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[] {oldEntityTypeId, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("", DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * Copies disabled function-permission rows. The old rows are read once, checked against
     * existing rows through a copy, and then inserted from the original DataSet.
     */
    private static void copyPermForDisFunPerm(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId,
            String... newPermItemIds) {
        // 1. 查询旧实体、旧权限项的记录
        DataSet dataSet = queryForDisFunPerm(oldEntityTypeId, oldPermItemId);
        // 2. 查询已经存在的数据
        Set<String> exist = new HashSet<>(8);
        int count = existForDisFunPerm(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
        // 3. 插入尚不存在的数据
        insertForUserRoleDisFunPerm(exist, dataSet, count, newEntityTypeId, newPermItemIds);
    }

    /**
     * Unlike the business-role tables, fid is the newly generated string id here. The source entry
     * id, origin, source, role, dimension type and sub-org flag are copied unchanged.
     */
    private static void insertForUserRoleDisFunPerm(Set<String> exist, DataSet copy, int count, String newEntityTypeId,
            String... newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_disfunperm");
        insertSql.append(
                " (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");
        List<Object[]> insertParams = new ArrayList<>(10);
        // String ids are generated for old rows × items. index moves only for rows that are
        // inserted.
        String[] ids = DB.genStringIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        for (Row row : copy) {
            for (String newPermItemId : newPermItemIds) {
                // A row counts as existing when user, org, app, entity, item, dimension type and
                // sub-org flag all match. This order must equal the key built in
                // existForDisFunPerm.
                String unique = row.get("fuserid") + "_" + row.get("forgid") + "_" + row.get("fbizappid") + "_"
                        + newEntityTypeId + "_" + newPermItemId + "_" + row.get("fdimtype") + "_"
                        + row.get("fisincludesuborg");
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[12];
                params[0] = ids[index++];
                params[1] = row.get("fuserid");
                params[2] = row.get("forgid");
                params[3] = newPermItemId;
                params[4] = newEntityTypeId;
                params[5] = row.get("fentryid");
                params[6] = row.get("ffrom");
                params[7] = row.get("fbizappid");
                params[8] = row.get("fsource");
                params[9] = row.get("fbizroleid");
                params[10] = row.get("fdimtype");
                params[11] = row.get("fisincludesuborg");
                insertParams.add(params);
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Reads every disabled-permission column needed to rebuild a row, for the exact old entity and
     * item.
     */
    private static DataSet queryForDisFunPerm(String oldEntityTypeId, String oldPermItemId) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(
                "select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[] {oldEntityTypeId, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForDisFunPerm", DBRoute.basedata,
                querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * Narrows the existing-row lookup by the users, orgs and apps seen in the old rows, plus the
     * new entity and items. It returns the number of old rows.
     */
    private static int existForDisFunPerm(Set<String> exist, DataSet dataSet, String newEntityTypeId,
            String... newPermItemIds) {
        Set<Object> userIds = new HashSet<>(8);
        Set<Object> orgIds = new HashSet<>(8);
        Set<Object> bizAppIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            userIds.add(row.get("fuserid"));
            orgIds.add(row.get("forgid"));
            bizAppIds.add(row.get("fbizappid"));
            count += 1;
        }
        SqlBuilder existSql = new SqlBuilder();
        existSql.append(
                "select fuserid,forgid,fbizappid,fentitytypeid,fpermitemid,fdimtype,fisincludesuborg from t_perm_disfunperm",
                new Object[] {});
        existSql.append(" where fentitytypeid = ?", new Object[] {newEntityTypeId});
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        // Each IN filter is added only if its set is non-empty, so an empty old DataSet leaves
        // just the entity and item conditions.
        if (!CollectionUtils.isEmpty(userIds)) {
            existSql.appendIn(" and fuserid ", userIds.toArray());
        }
        if (!CollectionUtils.isEmpty(orgIds)) {
            existSql.appendIn(" and forgid ", orgIds.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid", bizAppIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                // The seven-part key must follow the same column order as the unique key in
                // insertForUserRoleDisFunPerm.
                while (rs.next()) {
                    exist.add(rs.getObject("fuserid") + "_" + rs.getObject("forgid") + "_" + rs.getObject("fbizappid")
                            + "_" + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_"
                            + rs.getObject("fdimtype") + "_" + rs.getObject("fisincludesuborg"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Copies role permission detail rows using the same query, exist-check and insert sequence as
     * the other tables.
     */
    private static void copyPermForRolePermDetail(String oldEntityTypeId, String newEntityTypeId, String oldPermItemId,
            String... newPermItemIds) {
        // 1. 查询旧实体、旧权限项的记录
        DataSet dataSet = queryForRolePermDetail(oldEntityTypeId, oldPermItemId);
        // 2. 查询已经存在的数据
        Set<String> exist = new HashSet<>(8);
        int count = existForRolePermDetail(exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
        // 3. 插入尚不存在的数据
        insertForUserRolePermDetail(exist, dataSet, count, newEntityTypeId, newPermItemIds);

    }

    /**
     * Reads role permission detail rows, including control and inherit modes, for the exact old
     * entity and item.
     */
    private static DataSet queryForRolePermDetail(String oldEntityTypeId, String oldPermItemId) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(
                "select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid from t_perm_rolepermdetial ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[] {oldEntityTypeId, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForRolePermDetail",
                DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * Collects app ids and role ids from the old rows to narrow the lookup of rows already present
     * for the new entity and items, and returns the old row count.
     */
    private static int existForRolePermDetail(Set<String> exist, DataSet dataSet, String newEntityTypeId,
            String... newPermItemIds) {
        Set<Object> bizAppIds = new HashSet<>(8);
        Set<Object> roleIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            bizAppIds.add(row.get("fbizappid"));
            roleIds.add(row.get("froleid"));
            count += 1;
        }
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fbizappid,fentitytypeid,fpermitemid,froleid from t_perm_rolepermdetial",
                new Object[] {});
        existSql.append(" where fentitytypeid = ?", new Object[] {newEntityTypeId});
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        if (!CollectionUtils.isEmpty(roleIds)) {
            existSql.appendIn(" and froleid", roleIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                // Existing rows are keyed by app, entity, item and role, in the same order as the
                // key in insertForUserRolePermDetail.
                while (rs.next()) {
                    exist.add(rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_"
                            + rs.getObject("fpermitemid") + "_" + rs.getObject("froleid"));
                }
                return exist;
            }
        });
        return count;
    }

    /**
     * Each new row keeps the source fid, seq, control mode, inherit mode, app and role. It gets a
     * new string entry id and the new item and entity.
     */
    private static void insertForUserRolePermDetail(Set<String> exist, DataSet dataSet, int count,
            String newEntityTypeId, String... newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_rolepermdetial");
        insertSql.append(
                " (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?);");
        // Entry ids are generated for old rows × items. Only as many as rows actually inserted are
        // taken from the front.
        String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", count * newPermItemIds.length);
        int index = 0;
        List<Object[]> insertParams = new ArrayList<>(10);
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // A role already holding the new item on the new entity in the same app is
                // skipped, so repeated runs do not add duplicate role grants.
                String unique = row.get("fbizappid") + "_" + newEntityTypeId + "_" + newPermItemId + "_"
                        + row.get("froleid");
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[9];
                params[0] = row.get("fid");
                params[1] = entryIds[index++];
                params[2] = row.get("fseq");
                params[3] = row.get("fcontrolmode");
                params[4] = newPermItemId;
                params[5] = row.get("finheritmode");
                params[6] = newEntityTypeId;
                params[7] = row.get("fbizappid");
                params[8] = row.get("froleid");
                insertParams.add(params);
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Copies user permission detail rows from the old entity and item to the new ones, skipping
     * combinations the user already has.
     */
    private static void copyPermForUserPermDetail(String oldEntNum, String newEntNum, String oldPermItemId,
            String... newPermItemIds) {
        // 1. 查询旧实体、旧权限项的记录
        DataSet dataSet = queryForUserPermDetail(oldEntNum, oldPermItemId);
        // 2. 查询已经存在的数据
        Set<String> exist = new HashSet<>(8);
        int count = existForUserPermDetail(exist, dataSet.copy(), newEntNum, newPermItemIds);
        // 3. 插入尚不存在的数据
        insertForUserPermDetail(exist, dataSet, count, newEntNum, newPermItemIds);
    }

    /**
     * Reads the user, dimension, sub-level flag, mode, source and role columns needed to rebuild
     * each row, for the exact old entity and item.
     */
    private static DataSet queryForUserPermDetail(String oldEntNum, String oldPermItemId) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(
                "select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid from t_perm_userpermdetail ");
        querySql.append(" where fentitytypeid = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[] {oldEntNum, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForUserPermDetail",
                DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * Narrows the existing-row lookup by the users, apps and dimension ids seen in the old rows.
     * It returns the old row count that sizes id generation.
     */
    private static int existForUserPermDetail(Set<String> exist, DataSet dataSet, String newEntNum,
            String... newPermItemIds) {
        Set<Object> userIds = new HashSet<>(8);
        Set<Object> bizAppIds = new HashSet<>(8);
        Set<Object> dimIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            userIds.add(row.get("fuserid"));
            bizAppIds.add(row.get("fbizappid"));
            dimIds.add(row.get("fdimid"));
            count += 1;
        }
        SqlBuilder existSql = new SqlBuilder();
        existSql.append(
                "select fuserid,fbizappid,fentitytypeid,fpermitemid,fdimid,fdimtype,fisincludesub from t_perm_userpermdetail",
                new Object[] {});
        existSql.append(" where fentitytypeid = ?", new Object[] {newEntNum});
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        if (!CollectionUtils.isEmpty(userIds)) {
            existSql.appendIn(" and  fuserid ", userIds.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
        }
        if (!CollectionUtils.isEmpty(dimIds)) {
            existSql.appendIn(" and fdimid ", dimIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                // The seven-part key follows the same column order as the unique key in
                // insertForUserPermDetail: user, app, entity, item, dimension id, dimension type,
                // sub flag.
                while (rs.next()) {
                    exist.add(rs.getObject("fuserid") + "_" + rs.getObject("fbizappid") + "_"
                            + rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_"
                            + rs.getObject("fdimid") + "_" + rs.getObject("fdimtype") + "_"
                            + rs.getObject("fisincludesub"));
                }
                return exist;
            }
        });
        return count;
    }

    private static void insertForUserPermDetail(Set<String> exist, DataSet dataSet, int count, String newEntNum,
            String... newPermItemIds) {
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_userpermdetail");
        insertSql.append(
                " (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid)");
        insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");
        List<Object[]> insertParams = new ArrayList<>(10);
        // Long ids are generated here and turned into strings when placed in the fentryid
        // parameter.
        long[] entryIds = DB.genLongIds("t_perm_userpermdetail", count * newPermItemIds.length);
        int index = 0;
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                // The same user holding the same item on the same dimension with the same type and
                // sub flag counts as existing and is not inserted again.
                String unique = row.get("fuserid") + "_" + row.get("fbizappid") + "_" + newEntNum + "_" + newPermItemId
                        + "_" + row.get("fdimid") + "_" + row.get("fdimtype") + "_" + row.get("fisincludesub");
                if (exist.contains(unique)) {
                    continue;
                }
                // New rows keep the source fid and every user, dimension and mode column. Only the
                // entry id, item and entity change.
                Object[] params = new Object[13];
                params[0] = row.get("fid");
                params[1] = row.get("fuserid");
                params[2] = row.get("fdimtype");
                params[3] = row.get("fdimid");
                params[4] = row.get("fisincludesub");
                params[5] = String.valueOf(entryIds[index++]);
                params[6] = row.get("fseq");
                params[7] = row.get("fcontrolmode");
                params[8] = newPermItemId;
                params[9] = newEntNum;
                params[10] = row.get("fbizappid");
                params[11] = row.get("fsource");
                params[12] = row.get("fbizroleid");
                insertParams.add(params);
            }
        }
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Copies admin-group function-permission rows, matching on entity number instead of the entity
     * type id used by the other tables.
     */
    private static void copyPermForAdmingroupFunperm(String oldEntNum, String newEntNum, String oldPermItemId,
            String... newPermItemIds) {
        // 1. 查询旧实体、旧权限项的记录
        DataSet dataSet = queryForAdmingroupFunperm(oldEntNum, oldPermItemId);
        // 2. 查询已经存在的数据
        Set<String> exist = new HashSet<>(8);
        int count = existForAdmingroupFunperm(exist, dataSet.copy(), newEntNum, newPermItemIds);
        // 3. 插入尚不存在的数据
        insertForAdmingroupFunperm(exist, dataSet, count, newEntNum, newPermItemIds);
    }

    /**
     * Reads admin-group rows whose entity number and item exactly equal the old pair.
     */
    private static DataSet queryForAdmingroupFunperm(String oldEntNum, String oldPermItemId) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select fid, fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm ");
        querySql.append(" where fentitynum = ?");
        querySql.append(" and fpermitemid = ? ");
        Object[] queryParam = new Object[] {oldEntNum, oldPermItemId};
        DataSet dataSet = DB.queryDataSet("AppendPermItemAuthUpgradeUtil#queryForAdmingroupFunperm",
                DBRoute.basedata, querySql.toString(), queryParam);
        return dataSet;
    }

    /**
     * Narrows the existing-row lookup by the user groups and apps seen in the old rows, plus the
     * new entity number and items, and returns the old row count.
     */
    private static int existForAdmingroupFunperm(Set<String> exist, DataSet dataSet, String newEntNum,
            String... newPermItemIds) {
        Set<Object> usrgrpIds = new HashSet<>(8);
        Set<Object> bizAppIds = new HashSet<>(8);
        int count = 0;
        for (Row row : dataSet) {
            usrgrpIds.add(row.get("fusergroupid"));
            bizAppIds.add(row.get("fappid"));
            count += 1;
        }
        SqlBuilder existSql = new SqlBuilder();
        existSql.append("select fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm",
                new Object[] {});
        existSql.append(" where fentitynum = ?", new Object[] {newEntNum});
        existSql.appendIn(" and fpermitemid", newPermItemIds);
        if (!CollectionUtils.isEmpty(usrgrpIds)) {
            existSql.appendIn(" and  fusergroupid ", usrgrpIds.toArray());
        }
        if (!CollectionUtils.isEmpty(bizAppIds)) {
            existSql.appendIn(" and fappid ", bizAppIds.toArray());
        }
        DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws SQLException {
                // The key order user group, app, entity number, item must match the unique key in
                // insertForAdmingroupFunperm.
                while (rs.next()) {
                    exist.add(rs.getObject("fusergroupid") + "_" + rs.getObject("fappid") + "_"
                            + rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
                }
                return exist;
            }
        });
        return count;
    }

    private static void insertForAdmingroupFunperm(Set<String> exist, DataSet dataSet, int count, String newEntNum,
            String... newPermItemIds) {
        // Unlike the detail tables, the source fid is not copied: each inserted row gets a newly
        // generated fid and takes only the user group and app from its template.
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO t_perm_admingroupfunperm");
        insertSql.append(" (fid, fusergroupid, fappid, fpermitemid, fentitynum)");
        insertSql.append(" VALUES(?,?,?,?,?);");
        List<Object[]> insertParams = new ArrayList<>(10);
        // Ids cover old rows × items. For example, 4 groups × 1 item with 2 already granted gives
        // 4 ids, and the first 2 are used.
        long[] entryIds = DB.genLongIds("t_perm_admingroupfunperm", count * newPermItemIds.length);
        int index = 0;
        for (Row row : dataSet) {
            for (String newPermItemId : newPermItemIds) {
                String unique = row.get("fusergroupid") + "_" + row.get("fappid") + "_" + newEntNum + "_"
                        + newPermItemId;
                if (exist.contains(unique)) {
                    continue;
                }
                Object[] params = new Object[5];
                params[0] = entryIds[index++];
                params[1] = row.get("fusergroupid");
                params[2] = row.get("fappid");
                params[3] = newPermItemId;
                params[4] = newEntNum;
                insertParams.add(params);
            }
        }
        // No statement is sent when nothing is missing, which also covers an empty old DataSet.
        if (insertParams.size() <= 0) {
            return;
        }
        DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
    }

    /**
     * Writes one application operation-log entry with the given text as its description. The user,
     * org, client type and login IP come from the current RequestContext, so this must run on a
     * thread that has one.
     */
    private static void addOperLog(String procInfo) {
        AppLogInfo appLogInfo = new AppLogInfo();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        appLogInfo.setUserID(userId);

        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        // The operation time comes from TimeServiceHelper.now(), and the operation name is a fixed
        // localized label shared by every failure entry.
        appLogInfo.setOpTime(TimeServiceHelper.now());
        appLogInfo.setOpName(ResManager.loadKDString("【追加权限项授权】升级",
                "AppendPermItemAuthUpgradeUtil_2", "bos-permission-cache"));
        appLogInfo.setOpDescription(procInfo);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }
}
