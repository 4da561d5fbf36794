/*
 * Locks every dimension combination when the current report's status is complete or committed.
 * Preparation reads the report status once per report and thread and stops further data
 * preparation when locking. After that, each check returns the same stored flag.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Arrays;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 汇报流程中，不论录入单元为已完成还是已提交，则所有维度组合均需要锁定状态
 */
public class ReportStatusControlStatusAccess extends AbstractBizStatusAccess{

	private static final String REPORTSTATUS = "reportstatus";
	private boolean lockAll = false;

	public ReportStatusControlStatusAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	protected void doPrePareData() {

		long reportId = _ctx.getQueryCommandInfo().getReportId();
		// A report id of zero skips the query, leaving lockAll false so nothing is locked.
		if (reportId!=0) {
			QFilter filter = new QFilter("id", "=", reportId);
			this.lockAll = checkReportStatus(filter);
			if (this.lockAll) {
				stopPreData();
			}
		}
	}

	private boolean checkReportStatus(QFilter filter) {
		// The cache key includes the report filter, so each report's result is cached separately
		// within one thread.
		return (boolean)ThreadCache.get("ReportStatusControlStatusAccess+checkReportStatus+" + filter.toString(),()->{
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_reportentity", REPORTSTATUS, filter.toArray());

		// A missing report row yields false; otherwise the status string must equal one of the two
		// enum status values.
		return dynamicObject != null
				&& Arrays.asList(ReportStatusEnum.COMPLETE.status(),
				ReportStatusEnum.COMMIT.status()).contains(dynamicObject.getString(REPORTSTATUS));
		});
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.ReportStatusControl.getCode();
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		return lockAll;
	}
}
