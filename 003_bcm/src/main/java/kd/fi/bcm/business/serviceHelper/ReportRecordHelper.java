/*
 * Resets or deletes report records listed in bcm_reportlistentity, with each public operation
 * running inside one required transaction. The batch method sorts each list row by report status.
 * WEAVING or BACK rows have their bcm_reportentity deleted unless
 * ReportServiceHelper.checkIsExcute reports a running formula fetch. Rows in any other status keep
 * their report, but resteData clears its data and spreadjson. Task status is synchronized for the
 * reports about to be deleted, then success and failure lines go to the operation log. A
 * single-report overload deletes one report, and clearRepeatRoport removes duplicate report rows
 * per template.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ReportStatusEnum;

public class ReportRecordHelper {

    /**
     * Takes bcm_reportlistentity ids, not report ids. The success count is deleted plus reset
     * reports, and error infos are added only for rows whose formula fetch is running. Any
     * throwable marks the transaction for rollback and returns a result carrying just that
     * message.
     */
    public static OperationResult delReportRecord(Object[] delKeys, IFormView view) {
        int all = 0;
        int success = 0;
        int fail = 0;
        OperationResult operationResult = new OperationResult();
        try (TXHandle tx = TX.required()) {
            try {
                QFilter filter = new QFilter("id", "in", delKeys);
                String selectFields = "id,report,template,reportstatus,model,fyear,period,scene,entity";
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
                List<Long> canDelIds = new ArrayList<>();
                List<Long> resetdataIDs = new ArrayList<>(10);
                List<Long> delIdsLog = new ArrayList<>(10);
                List<Long> failIdsLog = new ArrayList<>(10);
                // Example with three rows: a WEAVING row that is not executing puts its report id
                // in canDelIds and its row id in delIdsLog; an executing BACK row only reaches
                // failIdsLog; a COMMIT row goes to resetdataIDs and delIdsLog. The first two lists
                // hold report ids, the log lists hold list-row ids.
                doc.forEach(p -> {
                    if (ReportStatusEnum.WEAVING.status().equals(p.getString("reportstatus"))||ReportStatusEnum.BACK.status().equals(p.getString("reportstatus"))) {
                        if (ReportServiceHelper.checkIsExcute(p.getLong("template"), p.getLong("model"), p.getLong("entity"),
                                p.getLong("scene"), p.getLong("fyear"), p.getLong("period"))) {
                            failIdsLog.add(p.getLong("id"));
                        } else {
                            canDelIds.add(p.getLong("report"));
                            delIdsLog.add(p.getLong("id"));
                        }
                    } else {
                        resetdataIDs.add(p.getLong("report"));
                        delIdsLog.add(p.getLong("id"));
                    }
                });
                // Only reports that will be deleted are synchronized, and this happens before the
                // delete; reset reports are not passed here.
                MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);

                QFilter idFilter = new QFilter("id", "in", delKeys);
                List<DynamicObject> sucessData = new ArrayList<>(delKeys.length);
                List<DynamicObject> failData = new ArrayList<>(delKeys.length);
                // The same rows are queried again for display fields. Every row lands in delIdsLog
                // or failIdsLog during classification, so failData holds exactly the rows whose
                // formula fetch was running.
                QueryServiceHelper.query("bcm_reportlistentity", "id,entity.name,template.number,template.name,model.id, period.number, fyear.number", new QFilter[]{idFilter}).forEach(e -> {
                    if (!delIdsLog.contains(e.getLong("id"))) {
                        failData.add(e);
                    } else {
                        sucessData.add(e);
                    }
                });

                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
                resteData(resetdataIDs);
                // Example: 5 keys, 2 deleted and 1 reset gives success 3 and fail 2; only keys
                // that matched a row can count as successes.
                all = delKeys.length;
                success = canDelIds.size() + resetdataIDs.size();
                fail = all - success;
                // Holds the model of the last successful row and is used for both log batches; it
                // stays 0 when nothing succeeded.
                long modelId = 0;
                List<String> sucessLogList = new ArrayList<>(sucessData.size());
                for (DynamicObject sucessDatum : sucessData) {
                    Object org = sucessDatum.get("entity.name");
                    Object number = sucessDatum.get("template.number");
                    Object name = sucessDatum.get("template.name");
                    modelId = sucessDatum.getLong("model.id");
                    String yearNum = sucessDatum.getString("fyear.number");
                    String periodNum = sucessDatum.getString("period.number");
                    // The message order is year, period, entity name, template number, template
                    // name. A null entity or template field throws NullPointerException on
                    // toString, which sends the whole batch to the rollback branch.
                    sucessLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,重置状态成功", "ReportRecordHelper_4",
                            "fi-bcm-business"), yearNum, periodNum, org.toString(), number.toString(), name.toString()));

                }

                if (sucessLogList.size() != 0) {
                    OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString( "重置状态","ReportRecordHelper_6",
                            "fi-bcm-business"), sucessLogList, modelId);
                }

                List<String> failLogList = new ArrayList<>(failData.size());
                for (DynamicObject failDataum : failData) {
                    Object org = failDataum.get("entity.name");
                    Object number = failDataum.get("template.number");
                    Object name = failDataum.get("template.name");
                    // Executing rows produce both an error info returned to the caller and an
                    // operation-log line.
                    if (failIdsLog.contains(failDataum.getLong("id"))) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5",
                                "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operationResult.addErrorInfo(operateErrorInfo);
                        failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s在公式取数菜单中处于执行中状态,重置状态失败", "ReportRecordHelper_5",
                                "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                    } else {
                        failLogList.add(String.format(ResManager.loadKDString("%1$s %2$s %3$s,重置状态失败", "ReportRecordHelper_3",
                                "fi-bcm-business"), org.toString(), number.toString(), name.toString()));
                    }
                }

                if (failLogList.size() != 0) {
                    OperationLogUtil.batchWriteOperationLog(view, ResManager.loadKDString( "重置状态","ReportRecordHelper_6",
                            "fi-bcm-business"), failLogList, modelId);
                }
            } catch (Throwable e) {
                // Marks the surrounding transaction for rollback, and the caught message becomes
                // the only error info returned.
                tx.markRollback();
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(e.getMessage());
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                return operationResult;
            }
        }
        // Adds the integers 0 to success-1 rather than record ids, so only the count of successes
        // is conveyed.
        for (int i = 0; i < success; i++) {
            operationResult.addSuccessPkId(i);
        }
        operationResult.setBillCount(all);
        return operationResult;
    }

    /**
     * Loads the bcm_reportentity rows by report id, nulls data and spreadjson, and saves them all
     * in one batch. An empty list returns before any query.
     */
    private static void resteData(List<Long> resetdataIDs) {
        if (resetdataIDs.isEmpty()) {
            return;
        }


        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_reportentity", "data,spreadjson",
                new QFilter[]{new QFilter("id", "in", resetdataIDs)});
        if (docs != null && docs.length > 0) {
            for (DynamicObject obj : docs) {
                obj.set("data",null);
                obj.set("spreadjson",null);
            }
            // All loaded rows come from one entity, so the first row's type serves for the whole
            // array.
            BusinessDataWriter.save(docs[0].getDynamicObjectType(), docs);
        }
    }

    /**
     * Returns a formatted total/success/fail summary, or the exception message on failure.
     * canDelIds starts with reportId, which is removed if any list row for that report is COMPLETE
     * or COMMIT. For example, a COMMIT row gives 1 total, 0 success, 1 fail with nothing deleted.
     * With no list rows at all, the report is still deleted.
     */
    public static String delReportRecord(Long reportId) {
        int all = 0;
        int success = 0;
        int fail = 0;
        try (TXHandle tx = TX.required()) {
            try {
                QFilter filter = new QFilter("report", "=", reportId);
                String selectFields = "report, reportstatus";
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
                List<Long> canDelIds = new ArrayList<>();
                canDelIds.add(reportId);
                doc.forEach(p -> {
                    if (ReportStatusEnum.COMPLETE.status().equals(p.getString("reportstatus")) || ReportStatusEnum.COMMIT.status().equals(p.getString("reportstatus"))) {
                        // Long.valueOf makes this call remove(Object) by value rather than
                        // remove(int) by index.
                        canDelIds.remove(Long.valueOf(p.getLong("report")));
                    }
                });
                MyTaskStatusHelper.synchronizeTaskStatusForPK(canDelIds.toArray(), true);
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_reportentity"), canDelIds.toArray());
                all = 1;
                success = canDelIds.size();
                fail = all - success;
            } catch (Throwable e) {
                tx.markRollback();
                return e.getMessage();
            }
        }
        return String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张", "ReportRecordHelper_0",
                "fi-bcm-business"), all, success, fail);
    }

    /**
     * 清理重复多余的记录
     *
     * @param tmpids 模板id
     */
    public static int clearRepeatRoport(Object[] tmpids) {
        // Rows come sorted by modifytime descending, so the first row seen for each key is the
        // most recently modified and is kept, while later ones are collected for deletion.
        QFilter tmpFilter = new QFilter("template", "in", tmpids);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "id,fyear,period,currency,entity,scene,template", new QFilter[]{tmpFilter}, "modifytime desc");
        Set<String> repeat = new HashSet<>();
        List<Long> ids = new ArrayList<>();
        if (doc != null) {
            for (DynamicObject rep : doc) {
                long fyear = rep.getLong("fyear");
                long period = rep.getLong("period");
                long currency = rep.getLong("currency");
                long entity = rep.getLong("entity");
                long scene = rep.getLong("scene");
                long template = rep.getLong("template");
                // The key joins the six ids in a fixed order with no separator. Set.add returns
                // false for a key already seen, which marks a duplicate.
                String key = "" + fyear + period + currency + entity + scene + template;
                if (!repeat.add(key)) {
                    //重复
                    ids.add(rep.getLong("id"));
                }
            }
        }
        // Returns the number of rows deleted; with no duplicates, the filter gets an empty id
        // list.
        return DeleteServiceHelper.delete("bcm_reportentity", new QFilter[]{new QFilter("id", "in", ids)});
    }

}
