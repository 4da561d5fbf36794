/*
 * Immutable description of a custom integration service: cloud id, app id, service name, method
 * and a class path. Every field is final and set once by the constructor.
 */
package kd.fi.bcm.business.integrationnew.util;

/**
 * 集成方案定制服务配置：云、应用、服务名、方法及可选的实现类路径。
 */
public class ISCustomServiceConfig {

    private final String cloudId;

    private final String appId;

    private final String service;

    private final String method;

    /**
     * Stored as given with no check, so a null passed in is returned by getClazzPath.
     */
    private final String clazzPath;

    public ISCustomServiceConfig(String cloudId, String appId, String service, String method, String clazzPath) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.service = service;
        this.method = method;
        this.clazzPath = clazzPath;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    public String getClazzPath() {
        return clazzPath;
    }
}
