/*
 * Moves adjustment records forward in their flow, by commit, ratify, audit or auto-audit. The
 * constructor reads year, scenario and period from one selected record and turns on the mutex.
 * beforeExcute picks the target status, the validators check flow status, related data,
 * permissions, archive state, operator and scene version, and dealAdjustDatas marks each passing
 * record successful. afterExcute then either runs doSysToMdd and updates check-template state for
 * audit, or writes status, time and user columns in one SQL update, and always writes the
 * operation log. AdjustFlowCancelOperation extends this class and reuses batchUpdateAdjustStatus.
 */
package kd.fi.bcm.business.adjust.operation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustOperQueryParam;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataNotNullValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckOperPersonValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckRelativeDataValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustFlowStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class AdjustFlowOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {
    /**
     * Year, period and scene come from the single record that queryOne returns and are then used
     * for the whole batch.
     */
    private final long year;
    private final long period;
    private final long scene;
    private final AdjustOperTypeEnum opType;
    protected RptAdjustStatusEnum tarStatus;

    public AdjustFlowOperation(Long modelId, List<Long> pkids, AdjustOperTypeEnum opType) {
        super(modelId, pkids);
        // queryOne returns null when none of the pkids match a record, and that case is reported
        // as "select at least one record".
        DynamicObject one = QueryServiceHelper.queryOne("bcm_rptadjust", "year,scenario,period",
                new QFilter("id", "in", pkids).toArray());
        if (one == null) {
            throw new KDBizException(ResManager.loadKDString("请至少选中一条数据。", "AdjustSaveOperation_0", "fi-bcm-business"));
        }
        this.opType = opType;
        this.year = one.getLong("year");
        this.period = one.getLong("period");
        this.scene = one.getLong("scenario");
        this.setOpenMutex(true);
    }

    @Override
    protected void beforeExcute() {
        // AUTOAUDITOPERATION shares the AUDIT target, but isSysToMDD is true only for
        // AUDITOPERATION. Auto-audit therefore takes the SQL path, where the switch in
        // batchUpdateAdjustStatus falls to default and sets only fstatus and the modify columns.
        switch (getOperationType()) {
            case COMITOPERATION:
                tarStatus = RptAdjustStatusEnum.COMMIT;
                break;
            case RATIFYOPERATION:
                tarStatus = RptAdjustStatusEnum.RATIFY;
                break;
            case AUDITOPERATION:
            case AUTOAUDITOPERATION:
                tarStatus = RptAdjustStatusEnum.AUDIT;
                break;
            default:
                throw new KDBizException("only support COMIT & RATIFY & AUDIT operation");
        }
    }

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        // Only the audit path asks for load type 3 and the extra record and data fields added
        // below.
        if (isSysToMDD()) {
            queryParam.setLoadType(3);
            queryParam.addExtraAdjustField("allshareorg");
            queryParam.addExtraAdjustField("spreadjson");
            queryParam.addExtraAdjustField("data");
            queryParam.addExtraAdjustField("description");
            //获取前后置检查信息及是否持续检查字段
            queryParam.addExtraAdjustField("checkstatus");
            queryParam.addExtraAdjustField("iscontinuous");
            queryParam.addExtraAdjustField("checkrecord");
            queryParam.addExtraAdjustDataField("ruleexpr");
            queryParam.addExtraAdjustDataField("calculatecontent");
            queryParam.addExtraAdjustDataField("description");
        }
    }

    protected boolean isSysToMDD() {
        // 审核才需要计算
        return AdjustOperTypeEnum.AUDITOPERATION == getOperationType();
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckRelativeDataValidator());
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckPermValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustCheckArchiveStatusValidator());
        e.addValidator(new AdjustCheckOperPersonValidator(getOperationType()));
        e.addValidator(new AdjustSceneVersionValidator());
        if (isSysToMDD()) {
            e.addValidator(new AdjustCheckDataSysToMDDValidator());
        }
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> adjustDatas) {
        addSuccessOper(adjustDy.getLong("id"));
    }

    @Override
    protected void afterExcute() {
        // An empty success list skips both branches, which also keeps the SQL update from
        // receiving an empty id list.
        if (getOperationResult().getSuccessPkIds().size() > 0) {
            if (isSysToMDD()) {
                List<Long> pks = getOperationResult().getSuccessPkIds().parallelStream().map(LongUtil::toLong)
                        .collect(Collectors.toList());
                // The true flag here contrasts with the false passed by the send-back path in
                // AdjustFlowCancelOperation.
                AdjustCheckServiceHelper.doSysToMdd(getModelId(), scene, year, period, pks, true, getRecordLog());
                AdjustmentServiceHelper.updateCheckTmplState(getModelId(), pks, true);
            } else {
                batchUpdateAdjustStatus(getOperationResult().getSuccessPkIds());
            }
        }
        writeOperationLog(getOperationResult(), getModelId(), getPkids(), tarStatus.text());
    }

    protected void batchUpdateAdjustStatus(List<Object> successPkIds) {
        // The default date format is cast to SimpleDateFormat and its pattern is replaced. The
        // time then goes into the SQL as a JDBC escape literal of the form {ts'yyyy-MM-dd
        // HH:mm:ss'}, padded with spaces.
        SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
        df.applyPattern("yyyy-MM-dd HH:mm:ss");
        String nowTime = String.format(" {ts'%s'} ", df.format(TimeServiceHelper.now()));
        String userId = String.format(" %s ", RequestContext.get().getCurrUserId());
        // Duplicate ids are removed before they are joined into the IN list.
        String[] succids = successPkIds.stream().map(Object::toString).distinct().toArray(String[]::new);
        StringBuilder sb = new StringBuilder("update t_bcm_rptadjust set ");
        // The status value is appended unquoted, followed by a comma because more assignments
        // always follow.
        sb.append("fstatus =").append(tarStatus.status()).append(",");
        // Commit and ratify stamp their own time and user columns, while cancel-ratify and
        // cancel-commit null the time and zero the user. Every other type, such as audit,
        // auto-audit or send-back, changes only the status and the modify columns.
        switch (getOperationType()) {
            case COMITOPERATION:
                sb.append("fsubmittime =").append(nowTime).append(",");
                sb.append("fsubmitterid =").append(userId).append(",");
                break;
            case RATIFYOPERATION:
                sb.append("fratifytime =").append(nowTime).append(",");
                sb.append("fratifierid =").append(userId).append(",");
                break;
            case CANCELRATIFYOPERATION:
                sb.append("fratifytime =").append(" null").append(",");
                sb.append("fratifierid =").append(" 0").append(",");
                break;
            case CANCELCOMITOPERATION:
                sb.append("fsubmittime =").append(" null").append(",");
                sb.append("fsubmitterid =").append(" 0").append(",");
                break;
            default:
                break;
        }
        // fmodifierid is the last assignment and has no trailing comma, so the WHERE clause
        // follows directly.
        sb.append("fmodifytime = ").append(nowTime).append(",");
        sb.append("fmodifierid = ").append(userId);
        sb.append(" where fid in (").append(String.join(",", succids)).append(")");
        DB.execute(BCMConstant.DBROUTE, sb.toString());
        // Both the record and data entity caches are cleared because the rows were changed by raw
        // SQL, not by the save service.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);
        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return opType;
    }

    @Override
    public long getYear() {
        return year;
    }

    @Override
    public long getPeriod() {
        return period;
    }

    /**
     * Not an override; AdjustFlowCancelOperation uses it to pass the scene to share handling and
     * doSysToMdd.
     */
    public long getScene() {
        return scene;
    }
}
