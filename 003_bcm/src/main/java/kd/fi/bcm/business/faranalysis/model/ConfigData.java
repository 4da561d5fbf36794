/*
 * Serializable holder pairing a Boolean flag with a QueryData; both fields stay null until their
 * setters run, so readers must allow for null.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.io.Serializable;

public class ConfigData implements Serializable {

	private static final long serialVersionUID = 1854130293315678954L;
	
	private Boolean chartParameters;
	private QueryData queryConfig;
	

	public Boolean getChartParameters() {
		return chartParameters;
	}
	public void setChartParameters(Boolean chartParameters) {
		this.chartParameters = chartParameters;
	}
	public QueryData getQueryConfig() {
		return queryConfig;
	}
	public void setQueryConfig(QueryData queryConfig) {
		this.queryConfig = queryConfig;
	}
	
}
