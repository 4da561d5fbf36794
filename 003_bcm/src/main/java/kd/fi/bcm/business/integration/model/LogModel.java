/*
 * A plain holder for one integration log record. It stores the dimension members text, the value,
 * status, message, data source, organisation id, collection time and a filter string, all through
 * unchecked setters and getters.
 */
package kd.fi.bcm.business.integration.model;

import java.util.Date;

public class LogModel {
	private String dimmembers;
	/**
	 * Typed as Object, so any value type can be logged.
	 */
	private Object value;
	private String status;
	private String msg;
	private String dataFrom;
	private Long orgid;
	private Date collecttime;
	private String filter;
	
	public String getDimmembers() {
		return dimmembers;
	}
	public void setDimmembers(String dimmembers) {
		this.dimmembers = dimmembers;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public String getStatus() {
		return status;
	}
	public String getMsg() {
		return msg;
	}
	public String getDataFrom() {
		return dataFrom;
	}
	public Long getOrgid() {
		return orgid;
	}
	public Date getCollecttime() {
		return collecttime;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public void setDataFrom(String dataFrom) {
		this.dataFrom = dataFrom;
	}
	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}
	public void setCollecttime(Date collecttime) {
		this.collecttime = collecttime;
	}
	
	public void setFilter(String filter) {
		this.filter = filter;
	}
	
	/**
	 * The field is stored as a String but returned as Object, so callers must cast it to use it as
	 * text.
	 */
	public Object getFilter() {
		return filter;
	}
}
