/*
 * Deletes adjustment entry detail rows and then refreshes the adjustment headers that own them.
 * batchDeleteAdjust and batchDeleteAutoAdjust pass the whole job to AdjustClearOperation. The
 * grouped path works differently. It widens the header-to-group map with linkage sources and picks
 * the detail rows whose group number is listed for their header. It deletes those rows and their
 * link mappings, and brackets the delete with two doSysToMdd calls for headers in audit status. It
 * then rewrites header fields with direct SQL. An AdjustCheckContext built for each call collects
 * the audit text that a background thread saves as an error log.
 */
package kd.fi.bcm.business.adjust.check;

import com.google.common.collect.HashMultimap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

public class AdjustClearServiceHelper {
    public static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustClearServiceHelper.class);

    /**
     * Runs AdjustClearOperation with auto elimination off and returns its result.
     * batchDeleteAutoAdjust differs only by turning auto elimination on.
     */
    public static OperationResult batchDeleteAdjust(String orginSign, long modelId, long scene, long year, long period, List<Long> pkIds) {
        AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, pkIds);
        clearOperation.setAutoElim(false);
        clearOperation.setOriginalSign(orginSign);
        clearOperation.excute();
        return clearOperation.getOperationResult();
    }

    public static OperationResult batchDeleteAutoAdjust(String orginSign, long modelId, long scene, long year, long period, List<Long> pkIds) {
        AdjustClearOperation clearOperation = new AdjustClearOperation(modelId, scene, year, period, pkIds);
        clearOperation.setAutoElim(true);
        clearOperation.setOriginalSign(orginSign);
        clearOperation.excute();
        return clearOperation.getOperationResult();
    }

    /**
     * idGroup maps a header id to the group numbers to clear, and this method changes the caller's
     * multimap. For example, if idGroup is {10 -> {G1}} and header 10 has linkagelinksource 20, it
     * becomes {10 -> {G1}, 20 -> {G1}}. Rows of header 20 with group G1 are then removed too.
     */
    public static void batchDeleteAutoAdjustGroup(String orginSign, long modelId, long scene, long year, long period, HashMultimap<Long, String> idGroup) {

        AdjustCheckContext ctx = new AdjustCheckContext(modelId, scene, year, period);
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_rptadjust", "id,linkagelinksource", new QFBuilder("id", "in", idGroup.keySet()).toArray(), null);
        try (DataSet toClose = ds) {
            ds.forEachRemaining(row -> {
                // A null or zero link source means the header has no linkage, so it adds nothing
                // to the map.
                if (row.getLong("linkagelinksource") != null && row.getLong("linkagelinksource") != 0) {
                    idGroup.putAll(row.getLong("linkagelinksource"), idGroup.get(row.getLong("id")));
                }
            });
        }
        // needBackSet collects headers in audit status, and toDelDetailSet collects the ids of the
        // detail rows to remove.
        Set<Long> needBackSet = new HashSet(16);
        Set<Long> toDelDetailSet = new HashSet(16);

        // Reads every detail row of every key, linkage sources included. Dimension members are
        // aliased by dimension number so packAuditLogStr can read them.
        DataSet ds1 = QueryServiceHelper.queryDataSet("", "bcm_rptadjustdata", getEntryFieldStr(ctx.getSctx())
                , new QFBuilder("adjust", "in", idGroup.keySet()).toArray(), null);
        try (DataSet toClose1 = ds1) {
            ds1.forEachRemaining(row -> {
                Set<String> grpSet = idGroup.get(row.getLong("adjust.id"));
                // A row is deleted and logged only when its groupnum is one of the groups listed
                // for its own header.
                if (grpSet != null && grpSet.contains(row.getString("groupnum"))) {
                    toDelDetailSet.add(row.getLong("id"));
                    packAuditLogStr(ctx, row);
                }
                // This check does not depend on the group match, so an audited header is marked
                // even if none of its rows are deleted.
                if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("adjust.status"))) {
                    needBackSet.add(row.getLong("adjust.id"));
                }
            });
        }

        // The call with false runs before the rows are deleted and the call with true runs after.
        // Both are skipped when no audited header was found.
        if (needBackSet.size() > 0) {
            AdjustCheckServiceHelper.doSysToMdd(modelId, scene, year, period, needBackSet, false);
        }
        // Mapping rows that point at the details through elimentry are removed before the details
        // themselves.
        BusinessDataWriter.delete("bcm_linkadjust_mapping", new QFilter[]{new QFilter("elimentry", "in", toDelDetailSet)});
        BusinessDataWriter.delete(BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata").getDynamicObjectType(), toDelDetailSet.toArray());
        if (needBackSet.size() > 0) {
            AdjustCheckServiceHelper.doSysToMdd(modelId, scene, year, period, needBackSet, true);
        }
        // Stamps every key, so linkage source headers added above are updated as well.
        updateAdjustTimeMsg(idGroup.keySet());
        // The log is saved off the calling thread, after all rows have been collected into ctx. A
        // failure there is only written to LOG and does not undo the delete.
        ThreadPoolService.runInThread(() -> {
            String orginSignStr = String.format(ResManager.loadKDString("来源为：%s的分录清除操作", "AdjustClearServiceHelper_1",
                    "fi-bcm-business", new Object[0]), orginSign);
            try {
                // 保存错误日志
                ErrorLogServiceHelper.saveErrorLog(modelId, orginSignStr, ctx.getAuditLoginfo());
            } catch (Throwable t) {
                LOG.error(orginSignStr + "---" + ctx.getAuditLoginfo(), t);
            }
        });
    }

    /**
     * 将详情行组装为审计日志
     *
     * @param row
     * @param ctx
     */
    private static void packAuditLogStr(AdjustCheckContext ctx, Row row) {
        // Builds one text per detail row: the dimension member numbers in scheme order, then
        // summoney in plain notation, joined by commas. With members E1 and A1 and summoney 100.50
        // the text is "E1,A1,100.50", stored with the header number.
        StringJoiner sb = new StringJoiner(",");
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            sb.add(row.getString(dim.getNumber()));
        }
        sb.add(row.getBigDecimal("summoney").toPlainString());
        ctx.addAuditLoginfo(String.format(ResManager.loadKDString("分录编码%1$s ：%2$s", "AdjustClearOperation_1",
                "fi-bcm-business", new Object[0]), row.getString("adjust.number"), sb));
    }

    /**
     * Blanks the spread JSON and data with a single space and stamps the modifier and modify time
     * on every id. Status 3 and 4 headers also get a new submitter and submit time, and status 3
     * headers also get a new reviewer and review time, all set to the current user and the current
     * time.
     */
    public static void updateAdjustTimeMsg(Set<Long> succids) {
        //清空解析的数据
        String[] array = succids.stream().map(Object::toString).distinct().toArray(String[]::new);
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        // The time is embedded as a JDBC {ts'...'} timestamp literal, not bound as a parameter.
        String nowtime = String.format("{ts'%s'}", df.format(TimeServiceHelper.now()));
        StringJoiner sqlHelper = new StringJoiner(" ");
        sqlHelper.add("update t_bcm_rptadjust set fspreadjson = ' ' , fdata = ' '");// 清空解析data，避免脏数据
        sqlHelper.add(",fmodifierid = " + RequestContext.get().getCurrUserId());
        sqlHelper.add(",fmodifytime = " + nowtime);
        sqlHelper.add(String.format(",fsubmitterid = (case when fstatus in ('3','4') then %s else fsubmitterid end)", RequestContext.get().getUserId()));
        sqlHelper.add(String.format(",fsubmittime = (case when fstatus in ('3','4') then %s else fsubmittime end)", nowtime));
        sqlHelper.add(String.format(",freviewerid = (case when fstatus = '3' then %s else freviewerid end)", RequestContext.get().getUserId()));
        sqlHelper.add(String.format(",freviewtime = (case when fstatus = '3' then %s else freviewtime end)", nowtime));
        sqlHelper.add(String.format("where fid in (%s) ", String.join(",", array)));
        DB.execute(BCMConstant.DBROUTE, sqlHelper.toString());
        // The update bypasses the ORM, so cached bcm_rptadjust entities are cleared; otherwise
        // later reads would return the old values.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");// 清除本地实体缓存
    }

    /**
     * Builds the select list for detail rows. Each dimension is aliased to its own number, so a
     * dimension Acc mapped to field acc yields "acc.number as Acc". Entity is read from olaporg
     * instead. Because every field is read by alias, the unordered HashSet does not matter.
     */
    private static String getEntryFieldStr(SchemeContext sctx) {
        Set<String> fields = new HashSet(20);
        for (Dimension dim : sctx.getDimensions()) {
            if ("Entity".equals(dim.getNumber())) {
                // 组织维度特殊处理
                fields.add("olaporg as Entity");
                continue;
            }
            fields.add(String.format("%s.number as %s",
                    dim.getFieldmapped(),
                    dim.getNumber()));
        }
        fields.add("groupnum");
        fields.add("summoney");
        fields.add("id");
        fields.add("adjust.id");
        fields.add("adjust.status");
        fields.add("adjust.number");

        return String.join(",", fields);
    }
}
