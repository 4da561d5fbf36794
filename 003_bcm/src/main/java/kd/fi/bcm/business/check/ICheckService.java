/*
 * Contract for a rule-check service: beforeExecute, execute and afterExecute wrap one rule run,
 * while check runs under a DiffModeEnum mode.
 */
package kd.fi.bcm.business.check;

import kd.fi.bcm.common.enums.DiffModeEnum;

/**
 * 规则解析执行的服务
 */
public interface ICheckService {

    String SCOPE_4_CHECK = "scope4check";

    /**
     * 执行前的操作
     */
    void beforeExecute();

    /**
     * 执行独立的规则，在这里实现不同规则的执行
     */
    void execute();

    /**
     * 执行后操作
     */
    void afterExecute();


    void check(DiffModeEnum modeEnum);
}
