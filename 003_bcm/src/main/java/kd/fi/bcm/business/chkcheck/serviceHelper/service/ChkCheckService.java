/*
 * Contract for a formula check that runs against a CalculateService and returns a CheckResultenum.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * 公式检查服务
 */
public interface ChkCheckService {

    CheckResultenum check(CalculateService calculateService);

}
