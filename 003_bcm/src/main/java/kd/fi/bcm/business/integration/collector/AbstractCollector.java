/*
 * Base for collectors: it keeps the integration context passed to the constructor so that
 * subclasses can read its parameters when collect() runs.
 */
package kd.fi.bcm.business.integration.collector;

import java.util.Map;

import kd.fi.bcm.business.integration.model.IIntegrationContext;

public abstract class AbstractCollector implements ICollector{
    /**
     * 采集上下文模型
     */
    protected IIntegrationContext ctx;

    public AbstractCollector(IIntegrationContext ctx){
        this.ctx = ctx;
    }
    /**
     * 采集操作
     *
     */
    @Override
    public abstract Map<String, Object> collect();
}
