/*
 * Contract for one elimination type's check: one method builds check records from an IMDResultSet,
 * and the other re-checks existing records under a DiffModeEnum.
 */
package kd.fi.bcm.business.check.executor;

import java.util.List;

import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * 自动对账抵消/抵销金额差异说明
 */
public interface ICheckExecutor {
	
	public List<CheckRecord> check(IMDResultSet rs);
	
	public List<CheckRecord> check(List<CheckRecord> records, DiffModeEnum checkMode);
}
