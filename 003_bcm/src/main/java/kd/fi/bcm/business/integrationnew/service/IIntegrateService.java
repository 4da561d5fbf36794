package kd.fi.bcm.business.integrationnew.service;

/**
 * @Title: IIntegrateService
 * @Description:  统一集成入口
 */
public interface IIntegrateService<T> {
    /**
     * Single entry point that runs one full integration.
     */
    void execute();
}
