/*
 * Writes one operation log line per adjustment document, marking each as failed or succeeded by
 * matching document numbers taken from the operation's error list, with year and period names
 * supplied by the implementer.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;

public interface IAdjustOperationLogService {

    /**
     * Ids of the year and period members whose names go into every log line.
     */
    long getYear();

    long getPeriod();

    default void writeOperationLog(OperationResult operationResult, long modelId, Collection<Long> pkids, String operationText) {
        // Any exception while building or writing the log is caught and written to the watch log,
        // so logging never fails the calling operation.
        try {
            List<OperateErrorInfo> errorList = operationResult.getAllErrorInfo();
        List<String> errNumbers = new ArrayList<>(10);
        for (OperateErrorInfo operateErrorInfo : errorList) {
            // The document number is the text before the first colon of the error's string form; a
            // message without a colon makes substring throw, which ends the whole log write
            // through the catch below.
            String number = operateErrorInfo.toString().substring(0, operateErrorInfo.toString().indexOf(':'));
            if (!errNumbers.contains(number)) {
                errNumbers.add(number);
            }
        }
        QFilter qFilter = new QFilter("id", "in", pkids);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // Placeholders are the document number, the organization name and the status, with the
        // year and period names fixed into the format.
        String msgFormat = "%s %s " + MemberReader.findFyMemberById(modelNumber, getYear()).getName() + " " +
            MemberReader.findPeriodMemberById(modelNumber, getPeriod()).getName() + "," + operationText + "%s";
        List<String> opDescriotions = new ArrayList<>(10);
        QueryServiceHelper.query("bcm_rptadjust", "number,entity.name,process", new QFilter[] {
            qFilter
        }).forEach(dy -> {
            boolean isErr = errNumbers.contains(dy.getString("number"));
            String tips = isErr ? ResultStatusEnum.FAIL.getName() : ResultStatusEnum.SUCCESS.getName();
            String orgName = "";
            // The organization name is filled in only for related processes; for others it stays
            // empty.
            if (OrgRelaProcessMembPool.isRelaProcess(dy.getString("process"))) {
                orgName = dy.getString("entity.name");
            }
            opDescriotions.add(String.format(msgFormat, dy.getString("number"), orgName, tips));
        });
        OperationLogUtil.batchWriteOperationLog(operationText, opDescriotions, modelId, "bcm_rptadjust_list");
        } catch (Exception e) {
            BcmLogFactory.getWatchLogInstance(true, this.getClass()).error(e);
        }
    }
}
