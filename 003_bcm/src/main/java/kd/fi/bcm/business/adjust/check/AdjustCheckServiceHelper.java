/*
 * Recomputes cube balances after report adjustment entries are audited or sent back. The public
 * doSysToMdd builds an AdjustCheckContext. dealWholeAdjust then marks the bills that only need a
 * status change. recomputeForAICombine collects the dimension combinations of the remaining
 * entries, locks them, rewrites the bill status and re-sums the audited entries into the OLAP
 * cube, all in one new transaction. The shared context carries the ids, the combination set, the
 * lock keys and the log text between these steps, so the steps must run in this order. Other
 * helpers fill in missing olaporg and merge ids on entry rows in batches.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.formula.calculate.GetJLEntryCalculate;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperationStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class AdjustCheckServiceHelper {
    /**
     * Timing logger; startWatch in doSysToMdd is paired with infoEnd in its finally block.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustCheckServiceHelper.class);

    /**
     * Dimensions that queryRecomputeData filters by member id (or, for olaporg, by the stored
     * code) rather than by the mapped field's number.
     */
    private static final List<String> DEFAULT_DIMS_SET = Collections.unmodifiableList(
            Arrays.asList(PresetConstant.SCENE_DIM, PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, "olaporg",
                    PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM));

    /**
     * Same as the full overload but with no adjustment record log supplied.
     */
    public static void doSysToMdd(long model, long scene, long year, long period, Collection<Long> elimids,
            boolean isAudit) {
        doSysToMdd(model, scene, year, period, elimids, isAudit, null);
    }

    public static void doSysToMdd(long model, long scene, long year, long period, Collection<Long> elimids,
            boolean isAudit, AdjRecordLog adjLog) {
        AdjustCheckContext ctx = new AdjustCheckContext();
        // A null log leaves whatever record log the new context holds by default.
        if (adjLog != null) {
            ctx.setAdjRecordLog(adjLog);

        }
        ctx.setModel(Pair.onePair(model, MemberReader.findModelNumberById(model)));
        ctx.setYear(year);
        ctx.setScene(scene);
        ctx.setPeriod(period);
        ctx.setAudit(isAudit);
        // A null or empty id collection does no work at all, not even setting up a log.
        if (elimids != null && elimids.size() > 0) {
            ctx.getPks().addAll(Sets.newHashSet(elimids));
            doSysToMdd(ctx);
        }
    }

    /**
     * Runs the status triage and then the recompute. The success count is set to all ids only when
     * both return without throwing.
     */
    private static void doSysToMdd(AdjustCheckContext ctx) {
        try {
            LOG.startWatch();
            dealWholeAdjust(ctx);
            recomputeForAICombine(ctx);
            ctx.getAdjRecordLog().setSuccessConut(ctx.getPks().size());
        } finally {
            LOG.infoEnd(ResManager.loadKDString("重算结束", "AdjustCheckServiceHelper_1", "fi-bcm-business"));
        }
    }

    /**
     * Reads the id and status of every bill in ctx.getPks(). When sending back, a bill that is not
     * currently audited has no audited data in the cube, so it only gets the status change and is
     * later excluded from recompute. When auditing, no bill is marked.
     */
    private static void dealWholeAdjust(AdjustCheckContext ctx) {
        DataSet ds = null;
        try {
            ds = QueryServiceHelper.queryDataSet("dealWholeAdjust", "bcm_rptadjust", "id,number,status",
                    new QFilter[] { new QFilter("id", "in", ctx.getPks()) }, null);
            ds.forEachRemaining(row -> {
                if (ctx.isAudit() || RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status"))) {
                } else {
                    ctx.addonlyUpStatusPk(row.getLong("id"));
                }

            });
        } finally {
            if (ds != null) {
                // The dataset is closed even if the row callback throws.
                ds.close();
            }
        }
    }

    /**
     * Back-fills two entry columns for one model, scenario, year and period. folaporg is filled
     * where it is empty, and fmergeid is filled where the merge id is 0, using the adjustment
     * head's entity id. Both updates run in a new transaction after the query is closed.
     */
    public static void updateOlapOrgNumUpStatus(long model, long scene, long year, long period) {
        Map<Long, String> olapOrgUpMap = new HashMap<>();
        Map<Long, Long> adjHead2MergeMap = new HashMap<>();
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("scenario", "=", scene);
        qf.add("year", "=", year);
        qf.add("period", "=", period);
        try (DataSet ds = QueryServiceHelper.queryDataSet("updateOlapOrgNumUpStatus", "bcm_rptadjustdata",
                "adjust.entity.id,merge.id,id,process.number as Process,adjust.entity.number as oldmergeNum,"
                        + "merge.number as mergeNum,entity.longnumber,entity.number,olaporg",
                qf.toArray(), null, -1)) {
            ds.forEachRemaining(entry -> {
                String olaporg = entry.getString("olaporg");
                // Related-process entries take "mergeNumber_directChild" from the head entity and
                // the entry's long number. Other entries use the entity number as is. When no code
                // can be derived, the row is skipped.
                if (StringUtils.isEmpty(olaporg)) {
                    String olapOrg = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process"))
                            ? getParentDirectChild(entry.getString("oldmergeNum"), entry.getString("entity.longnumber"))
                            : entry.getString("entity.number");
                    if (StringUtils.isNotEmpty(olapOrg)) {
                        olapOrgUpMap.put(entry.getLong("id"), olapOrg);
                    }
                }
                long mergeId = entry.getLong("merge.id");
                // Existing olaporg values are never changed here; only empty ones are filled.
                if (mergeId == 0) {
                    adjHead2MergeMap.put(entry.getLong("id"), entry.getLong("adjust.entity.id"));
                }
            });
        }

        PlatUtil.executeWithTXNew(tx -> {
            updateEntriesOlapOrg(olapOrgUpMap);
            updateEntriesMergeId(adjHead2MergeMap);
        });
    }

    /**
     * 更新分录合并id
     *
     * @param adjHead2MergeMap
     */
    public static void updateEntriesMergeId(Map<Long, Long> adjHead2MergeMap) {
        if (adjHead2MergeMap == null || adjHead2MergeMap.isEmpty()) {
            return;
        }
        String sql = "update t_bcm_rptadjustdata set fmergeid = ? where fid = ?";
        List<Object[]> paramsList = new ArrayList<>();
        adjHead2MergeMap.forEach((id, mergeid) -> {
            Object[] param = new Object[2];
            param[0] = mergeid;
            param[1] = id;
            paramsList.add(param);
            // Flushing at exactly 1000 keeps each batch bounded; the remainder is sent after the
            // loop.
            if (paramsList.size() == 1000) {
                DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                paramsList.clear();
            }
        });
        if (!paramsList.isEmpty()) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
        adjHead2MergeMap.clear();
    }

    /**
     * Same batching scheme as updateEntriesMergeId, but for folaporg. The input map is emptied
     * when done.
     */
    public static void updateEntriesOlapOrg(Map<Long, String> toUpdateData) {
        if (toUpdateData == null || toUpdateData.isEmpty()) {
            return;
        }
        String sql = "update t_bcm_rptadjustdata set folaporg = ? where fid = ?";
        List<Object[]> paramsList = new ArrayList<>();
        toUpdateData.forEach((id, olaporgNum) -> {
            Object[] param = new Object[2];
            param[0] = olaporgNum;
            param[1] = id;
            paramsList.add(param);
            if (paramsList.size() == 1000) {
                DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
                paramsList.clear();
            }
        });
        if (paramsList.size() > 0) {
            DB.executeBatch(BCMConstant.DBROUTE, sql, paramsList);
            paramsList.clear();
        }
        toUpdateData.clear();
    }

    /**
     * Collecting the scope also fills the context's dimension combination set and prepared lock
     * keys, so it must come before lockDimCombine. Locking, the status update and the cube write
     * then share one new transaction. Any failure sets the success count to 0 and is rethrown as a
     * KDBizException, and the locks are released in finally whether or not the work succeeded.
     */
    public static boolean recomputeForAICombine(AdjustCheckContext ctx) {
        try {
            // Marks the operation as being in the recompute phase before any work starts.
            ctx.getAdjRecordLog().setStatus(AdjustOperationStatusEnum.RECOMPUTEDATASTATUS.getStatus());
            PlatUtil.executeWithTXNew(tx -> {
                Map<String, Collection<String>> dimScope = collectDimenScope(ctx);
                // 加锁
                lockDimCombine(ctx);
                updateAdjustStatus(ctx);
                // Only entries whose bill is now audited feed the cube, so a bill just sent back
                // drops out of the sums.
                recomputeAuditData(ctx, dimScope, new String[] { RptAdjustStatusEnum.AUDIT.status() });
            });

            ctx.getAdjRecordLog().setSuccessConut(ctx.getPks().size());
            // Entity caches are cleared because both tables were changed with direct SQL.
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        } catch (KDBizException e) {
            ctx.getAdjRecordLog().setSuccessConut(0);
            throw e;
        } catch (Throwable e) {
            ctx.getAdjRecordLog().setSuccessConut(0);
            LOG.error("recompute error : ", e);
            throw new KDBizException(String.format("recompute error : %s", e.getMessage()));
        } finally {
            unlockDimCombine(ctx);
        }
        return true;
    }

    /**
     * @param ctx
     * @param dimenScope 维度范围
     * @param tarStatus
     */
    public static void recomputeAuditData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope,
            String[] tarStatus) {
        // When combinations must be checked but none were collected, there is nothing to write,
        // and the method returns before querying.
        if (!ctx.isNoCheckDimCombineSet() && ctx.getDimCombineSet().isEmpty()) {
            return;
        }

        try (DataSet reComputeDs = queryRecomputeData(ctx, dimenScope, tarStatus)) {
            try {
                // One cell set keyed by the context's dimension keys, with the money measure as
                // its only value.
                CellSet cellSets = new CellSet(ctx.getDimKeys(), new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
                cellSets.setFromQuery(false);
                List<String> members = new ArrayList<>();
                ctx.addAuditLoginfo(
                        String.join(",", ctx.getDimKeys()).concat(",").concat(FacTabFieldDefEnum.FIELD_MONEY.getField()));
                // Members are read in dimension-key order and joined with "@", which must match
                // the key format built in collectDimenScope. A matching key is removed from the
                // set, so whatever stays in the set afterwards has no audited entries left.
                reComputeDs.forEachRemaining(entry -> {
                    for (String dimKey : ctx.getDimKeys()) {
                        members.add(entry.getString(dimKey));
                    }
                    if (ctx.getDimCombineSet().remove(String.join("@", members)) || ctx.isNoCheckDimCombineSet()) {
                        // The summed balance is scaled to 14 decimals with HALF_DOWN. For example,
                        // 12.5 becomes 12.50000000000000 in the cube and is logged as 12.5 after
                        // trailing zeros are stripped.
                        BigDecimal money = entry.getBigDecimal("balance").setScale(14, RoundingMode.HALF_DOWN);
                        ctx.addAuditLoginfo(String.join(",", members).concat(",")
                                .concat(money.stripTrailingZeros().toPlainString()));
                        cellSets.set(members.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(), money);
                    }
                    members.clear();
                });
                // Combinations touched by these bills that no longer have any audited entry are
                // written as null, which clears their old values in the cube.
                ctx.getDimCombineSet().forEach(lockKey -> {
                    cellSets.set(lockKey.split("@"), FacTabFieldDefEnum.FIELD_MONEY.getField(), null);
                    ctx.addAuditLoginfo(lockKey.replace("@", ",").concat(",").concat("null"));
                });

                SaveCommandInfo info = new SaveCommandInfo();
                info.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
                info.setDimensions(ctx.getDimKeys());
                // Sandbox-cube create missing olap org members
                batchCreateDimensionMembers(ctx, cellSets);

                // Saves to the cube named by the model number (ctx.getModel().p2).
                OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2, true, false);
            } catch (Throwable t) {
                String errorMsg = ResManager.loadKDString("分录重算失败，失败原因：", "AdjustCheckServiceHelper_3", "fi-bcm-business");
                LOG.error(errorMsg, t);
                ctx.addAuditLoginfo(errorMsg + ThrowableHelper.toString(t));
                // The failure text is also appended to the log so that the finally block persists
                // it.
                throw new KDBizException(errorMsg + ThrowableHelper.toString(t));
            } finally {
                String loginfo = ctx.getAuditLoginfo();
                if (!StringUtils.isEmpty(loginfo)) {
                    String bizType = ctx.isAudit() ? getAuditDesc() : getBackDesc();
                    // The log is saved as an error log under the model id, except for sandbox
                    // cubes.
                    if (!OlapServiceHelper.isSandBoxCube(ctx.getModel().p2)) {
                        ErrorLogServiceHelper.saveErrorLog(ctx.getModel().p1, bizType, loginfo);
                    }
                }
            }
        }
    }

    /**
     * Only for a sandbox cube and only inside the GetJLEntryCalculate flow, the Entity member of
     * every money cell is collected and created in bulk before saving. Entity must be one of the
     * context's dimension keys, because its position in the key is looked up by name.
     */
    private static void batchCreateDimensionMembers(AdjustCheckContext ctx, CellSet cellSets) {
        if (OlapServiceHelper.isSandBoxCube(ctx.getModel().p2) && GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
            Map<String, Integer> dimKey2Index = new HashMap<>(16);
            int i = 0;
            for (String dimKey : ctx.getDimKeys()) {
                dimKey2Index.put(dimKey, i++);
            }
            Set<String> olapOrgSet = new HashSet<>(30);
            cellSets.getMutableMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField()).forEachRemaining(vp -> {
                olapOrgSet.add(vp.getFirst().getKey(dimKey2Index.get("Entity")));
            });
            OlapServiceHelper.batchCreateDimensionMembers(ctx.getModel().p2, "Entity",
                    olapOrgSet.toArray(new String[olapOrgSet.size()]));
        }
    }

    /**
     * 查询待重算的分录数据并按维度组合汇总金额
     *
     * @param ctx
     * @param dimenScope
     * @param tarStatus
     * @return
     */
    private static DataSet queryRecomputeData(AdjustCheckContext ctx, Map<String, Collection<String>> dimenScope,
            String[] tarStatus) {
        // Builds the filter from the collected scope. Note that dimenScope.remove consumes the
        // default dimensions, so the later forEach only sees the non-default ones.
        QFBuilder qf = new QFBuilder();
        DEFAULT_DIMS_SET.forEach(dim -> {
            Collection<String> v = dimenScope.remove(dim);
            if (v != null) {
                if ("olaporg".equals(dim)) {
                    qf.add(dim, "in", v);
                } else {
                    // Member numbers are turned into ids, including the ids of shared copies,
                    // before filtering.
                    qf.add(dim, "in", transfNum2Ids(ctx.getModel().p2, dim, new HashSet<>(v)));
                }
            }
        });
        dimenScope.forEach((k, v) -> {
            // Non-default dimensions are filtered by the number of the field they are mapped to.
            qf.add(ctx.getSctx().getDimensionByNumber(k).getFieldmapped() + ".number", "in", v);
        });
        // Only default-currency rows are summed, which matches the filter used in
        // collectDimenScope.
        qf.add("isdefaultcurrency", "=", "1");
        if (tarStatus.length == 1) {
            qf.add("adjust.status", "=", tarStatus[0]);
        } else {
            qf.add("adjust.status", "in", tarStatus);
        }

        DataSet rs = QueryServiceHelper.queryDataSet("queryRecomputeData", "bcm_rptadjustdata",
                getAdjEntrySelectStr(ctx.getSctx().getDimensions()), qf.toArray(), null, -1);
        // Rows are grouped by the dimension keys, and balance is summed per combination, so each
        // result row is one cube cell.
        GroupbyDataSet gpRs = rs.groupBy(ctx.getDimKeys());
        gpRs.sum("balance");
        return gpRs.finish();
    }

    /**
     * 组装分录查询字段，金额按科目借贷方向计算
     *
     * @param dims
     * @return
     */
    private static String getAdjEntrySelectStr(final List<Dimension> dims) {
        Set<String> fields = new HashSet<>(dims.size());
        for (Dimension dim : dims) {
            if ("Entity".equals(dim.getNumber())) {
                // 执行已有算法逻辑
                if (GetJLEntryCalculate.isFromGetJLEntryCalculate()) {
                    Set<String> orgRelaPrpSet = OrgRelaProcessMembPool.getRelaProcessMembPool().stream()
                            .map(p -> "'" + p + "'").collect(Collectors.toSet());
                    StringJoiner ksqlHelper = new StringJoiner(" ");
                    ksqlHelper.add("case when ");
                    ksqlHelper.add("Process.number in (" + String.join(",", orgRelaPrpSet) + ")");
                    ksqlHelper.add("then CONVERT(VARCHAR(50),concat(merge.number,concat('_', entity.number)))");
                    ksqlHelper.add("else CONVERT(VARCHAR(50),entity.number)");
                    ksqlHelper.add("end as Entity");
                    fields.add(ksqlHelper.toString());
                } else {
                    fields.add("olaporg as Entity");
                }
            } else if ("Process".equals(dim.getNumber())) {
                //编码改变口径统一回归到RAdj
                fields.add("case when Process.number ='ERAdj' then CONVERT(VARCHAR(50),'RAdj') else CONVERT(VARCHAR(50),Process.number) end as Process");
            } else {
                fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
            }
        }
        fields.add("id");
        // The sign follows the account's natural side. For example, debit 100 and credit 30 give
        // 70 when drcrdirect is '1' and -70 otherwise.
        fields.add("case when account.drcrdirect ='1' then debit-credit else credit-debit end as balance");
        return String.join(",", fields);
    }

    /**
     * 收集需要重算的分录查询范围
     *
     * @param ctx
     * @return
     */
    private static Map<String, Collection<String>> collectDimenScope(AdjustCheckContext ctx) {
        HashMultimap<String, String> dimScope = HashMultimap.create();
        Map<Long, String> olaporgUpMap = new HashMap<>();
        Set<Long> toRecomputePks = new HashSet<>(ctx.getPks());
        // Bills marked as status-only by dealWholeAdjust are left out of the scan.
        toRecomputePks.removeAll(ctx.getOnlyUpStatusPks());
        DataSet ds = null;
        try {
            QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
            qf.add("adjust", "in", toRecomputePks);
            qf.add("isdefaultcurrency", "=", "1");
            ds = QueryServiceHelper.queryDataSet("collectDimenScope", "bcm_rptadjustdata",
                    getDimScopeSelectStr(ctx.getSctx().getDimensions()), qf.toArray(), null, -1);
            List<String> members = new ArrayList<>();
            List<String> lockKeyMemList = new ArrayList<>();
            StringBuilder errorCather = new StringBuilder();
            ds.forEachRemaining(entry -> {
                String mergeNum = entry.getString("oldmergeNum");
                String olaporg = entry.getString("olaporg");
                for (Dimension p : ctx.getSctx().getDimensions()) {
                    String member = entry.getString(p.getNumber());
                    // An empty member is reported, but the loop keeps going so that every empty
                    // dimension of the entry appears in one message.
                    if (StringUtils.isEmpty(member)) {
                        errorCather.append(p.getName()).append(
                                ResManager.loadKDString("维度为空,请检查分录信息。", "AdjustCheckServiceHelper_4", "fi-bcm-business"))
                        .append(';');
                        continue;
                    }
                    if ("Entity".equals(p.getNumber())) {
                        /* 审核时或olaporg为空时重新生成入库组织编码 */
                        if (ctx.isAudit() || StringUtils.isEmpty(olaporg)) {
                            String olaporgNew = OrgRelaProcessMembPool.isRelaProcess(entry.getString("Process"))
                                    ? getParentDirectChild(mergeNum, entry.getString("entity.longnumber"))
                                    : entry.getString("Entity");
                            if (StringUtils.isNotEmpty(olaporgNew)) {
                                if (!olaporgNew.equals(olaporg)) {
                                    olaporg = olaporgNew;
                                    olaporgUpMap.put(entry.getLong("id"), olaporg);
                                }
                            } else {
                                errorCather.append(ResManager.loadKDString("入库组织编码生成失败,其中明细分录组织为",
                                        "AdjustCheckServiceHelper_5", "fi-bcm-business"))
                                .append(entry.getString("entity.longnumber"))
                                .append(ResManager.loadKDString(",合并节点组织为", "AdjustCheckServiceHelper_6", "fi-bcm-business"))
                                .append(mergeNum).append('。');
                            }

                        }
                        members.add(olaporg);
                        dimScope.put("olaporg", olaporg);
                    } else if ("Process".equals(p.getNumber()) && ("RAdj".equals(member) || "ERAdj".equals(member))) {
                        dimScope.put(p.getNumber(), "RAdj");
                        dimScope.put(p.getNumber(), "ERAdj");
                        members.add("RAdj");
                    } else {
                        dimScope.put(p.getNumber(), member);
                        members.add(member);
                    }
                    if ("ChangeType".equals(p.getNumber()) || "Account".equals(p.getNumber())) {
                        lockKeyMemList.add(member);
                    }
                }
                // Only an entry with no errors adds its combination and lock key. A faulty entry
                // fails the whole audit, but on send-back it is only logged and skipped.
                if (errorCather.length() == 0) {
                    ctx.addDimCombine(String.join("@", members));
                    ctx.addPreparedLockKey(olaporg, String.join("@", lockKeyMemList));
                } else {
                    errorCather.insert(0, String.format(
                            ResManager.loadKDString("分录编码为%1$s的分录中分组号为%2$s序号为%3$s的分录",
                            "AdjustCheckServiceHelper_7", "fi-bcm-business"),
                            entry.getString("adjust.number"), entry.getString("groupnum"), entry.getString("dseq")));
                    addLog(errorCather.toString());
                    if (ctx.isAudit()) {
                        throw new KDBizException(errorCather.toString());
                    }
                }
                // The buffers are shared across rows and must be reset for the next entry.
                lockKeyMemList.clear();
                members.clear();
                errorCather.setLength(0);
            });
            // The queued olaporg fixes are written on the caller's connection, so they are part of
            // the recompute transaction.
            updateEntriesOlapOrg(olaporgUpMap);
        } catch (Throwable e) {
            LOG.error(ResManager.loadKDString("收集维度组合失败：", "AdjustCheckServiceHelper_8", "fi-bcm-business"), e);
            throw e;
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return dimScope.asMap();
    }

    /**
     * The select list for the scope scan. It returns every dimension's number under its own alias,
     * plus the fields needed to derive olaporg and to name a faulty entry.
     */
    private static String getDimScopeSelectStr(final List<Dimension> dims) {
        Set<String> fields = new HashSet<>(dims.size());
        for (Dimension dim : dims) {
            fields.add(String.format("%s.number as %s", dim.getFieldmapped(), dim.getNumber()));
        }
        fields.add("id");
        fields.add("olaporg");
        fields.add("entity.longnumber");
        fields.add("adjust.entity.number as oldmergeNum");
        fields.add("merge.number as mergeNum");
        fields.add("adjust.number");
        fields.add("groupnum");
        fields.add("dseq");
        return String.join(",", fields);
    }

    /**
     * 更新调整申请单状态
     *
     * @param ctx
     */
    private static void updateAdjustStatus(AdjustCheckContext ctx) {
        // Sets the status of every bill in the context with one SQL update. On audit it records
        // the reviewer, clears the callback fields, and fills the submitter and submit time only
        // when they are empty. On send-back it records the callback user and clears the reviewer.
        if (ctx.getPks().size() > 0) {
            SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
            df.applyPattern("yyyy-MM-dd HH:mm:ss");
            String status = ctx.isAudit() ? RptAdjustStatusEnum.AUDIT.status() : RptAdjustStatusEnum.BACK.status();
            // The current time is written as a {ts'yyyy-MM-dd HH:mm:ss'} escape literal inside the
            // SQL text.
            String nowtime = String.format("{ts'%s'}", df.format(TimeServiceHelper.now()));
            List<String> updateParams = new ArrayList<>(5);
            updateParams.add("fstatus = " + status);
            if (ctx.isAudit()) {
                updateParams.add("freviewerid = " + RequestContext.get().getUserId());
                updateParams.add("freviewtime = " + nowtime);
                updateParams.add("fcallbackerid = 0");
                updateParams.add("fcallbacktime = null");
                updateParams.add("fsubmitterid = (case when fsubmitterid = 0 then "
                        + RequestContext.get().getUserId() + " else fsubmitterid end)");
                updateParams.add(
                        "fsubmittime = (case when fsubmittime is null then " + nowtime + " else fsubmittime end)");
            } else {
                updateParams.add("fcallbackerid = " + RequestContext.get().getUserId());
                updateParams.add("fcallbacktime = " + nowtime);
                updateParams.add("freviewerid = 0");
                updateParams.add("freviewtime = null");
            }
            String sql = "update t_bcm_rptadjust set " + String.join(",", updateParams) + " where fid in (%s)";
            // Duplicate ids are dropped before they are joined into the IN list.
            String[] succids = ctx.getPks().stream().map(Object::toString).distinct().toArray(String[]::new);
            DB.execute(BCMConstant.DBROUTE, String.format(sql, String.join(",", succids)));
        }
    }

    /**
     * 检测是否可进行更新操作
     *
     * @return true-可进行更新操作，false-更新正在进行,不可操作
     */
    private static boolean checkOlapOrgNumUpAviable(long model, long scene, long year, long period) {
        QFBuilder qf = new QFBuilder("model", "=", model);
        qf.add("scenario", "=", scene);
        qf.add("year", "=", year);
        qf.add("period", "=", period);
        DynamicObject status = QueryServiceHelper.queryOne("bcm_adjustupdatestatus", "status", qf.toArray());
        return status == null || !status.getBoolean("status");
    }

    /**
     * Finds the direct child of pNumber on a "!"-separated path. For example, "A" with "R!A!B!C"
     * gives "A_B". The result is null if either input is empty, if pNumber is absent, or if
     * pNumber is the last segment.
     */
    public static String getParentDirectChild(String pNumber, String childLongNumber) {
        if (StringUtils.isEmpty(pNumber) || StringUtils.isEmpty(childLongNumber)) {
            return null;
        }
        String[] spr = childLongNumber.split("!");
        for (int i = 0; i < spr.length; i++) {
            if (spr[i].equals(pNumber) && i != spr.length - 1) {
                return pNumber + '_' + spr[i + 1];
            }
        }
        return null;
    }

    /**
     * Resolves each member number to its id and then adds the ids of its shared nodes. Numbers
     * that are not found are skipped, so the list can be shorter or longer than the input set.
     */
    public static List<Long> transfNum2Ids(String modelNum, String dimNum, Set<String> membNums) {
        List<Long> ids = new ArrayList<>(membNums.size());
        IDNumberTreeNode node;
        for (String m : membNums) {
            node = MemberReader.findMemberByNumber(modelNum, dimNum, m);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                ids.add(node.getId());
                if (node.getShareNodes() != null) {
                    node.getShareNodes().forEach(s -> {
                        ids.add(s.getId());
                    });
                }
            }
        }
        return ids;
    }

    /**
     * 加锁
     */
    private static void lockDimCombine(AdjustCheckContext ctx) {
        if (isFromAllInOnExecute() || isFromBatchInvestOnExecute()) {
            return;
        }
        Map<String, Boolean> mutexMap = ctx.getLocker().batchRequest();
        if (mutexMap.containsValue(false)) {
            Set<String> wrongMutex = mutexMap.entrySet().stream().filter(p -> {
                return !p.getValue();
            }).map(Map.Entry::getKey).collect(Collectors.toSet());
            unlockDimCombine(ctx);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("相关联的[%s]维度组合分录正在打回或审核中，请稍后操作。",
                            "AdjustCheckServiceHelper_9", "fi-bcm-business"),
                    wrongMutex));
        }
    }

    /**
     * 解锁
     */
    private static void unlockDimCombine(AdjustCheckContext ctx) {
        // The skip condition must mirror lockDimCombine so that release happens only where locks
        // were taken.
        if (isFromAllInOnExecute() || isFromBatchInvestOnExecute()) {
            return;
        }
        ctx.getLocker().batchRelease();
    }

    /*
     * 是否从一键出表进入，如果从一键出表进入，则无需添加表锁
     */
    public static boolean isFromAllInOnExecute() {
        // True when the current thread's cache holds the all-in-one marker.
        return ThreadCache.exists("all_in_one_thread");
    }

    /**
     * True when the current thread's cache holds the batch-invest marker.
     */
    public static boolean isFromBatchInvestOnExecute() {
        return ThreadCache.exists("all_in_one_thread_invest");
    }

    private static void addLog(String msg) {
        WatchLoggerUtil.debug(LOG, msg);
    }

    /**
     * The business-type label used for the error log of a send-back recompute.
     */
    public static String getBackDesc() {
        return ResManager.loadKDString("分录打回重算", "AdjustCheckServiceHelper_10", "fi-bcm-business");
    }

    /**
     * The business-type label used for the error log of an audit recompute.
     */
    public static String getAuditDesc() {
        return ResManager.loadKDString("分录审核重算", "AdjustCheckServiceHelper_11", "fi-bcm-business");
    }
}
