/*
 * Mutable bean describing how to reach a registered application's formula service: cloud, app,
 * service and method names, an optional batch method, and an optional class path.
 */
package kd.fi.bcm.business.formula.register;

import java.util.List;

public class ExternalFormulaServiceConfig {

    private String cloudId;

    private String appId;

    private String service;

    private String method;

    /**
     * Not part of the service JSON; ExternalFormulaLoader copies it from the registration row, and
     * it is empty or null when the service is called by name.
     */
    private String clazzPath;
    
    /**
     * Read from mservice.batchMethod, so it stays null when the registration declares none.
     */
    private String batchMethod;


    public ExternalFormulaServiceConfig(){}

    public ExternalFormulaServiceConfig(String cloudId, String appId, String service, String method, List<ExternalFormulaCatlog> catlogItems) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.service = service;
        this.method = method;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getClazzPath() {
        return clazzPath;
    }

    public void setClazzPath(String clazzPath) {
        this.clazzPath = clazzPath;
    }

	public String getBatchMethod() {
		return batchMethod;
	}

	public void setBatchMethod(String batchMethod) {
		this.batchMethod = batchMethod;
	}

}
