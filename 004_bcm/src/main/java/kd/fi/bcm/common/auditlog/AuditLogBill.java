/*
 * Mutable holder for one audit log entry. It carries trace, event and document ids, the operating
 * user as a platform DynamicObject, the IP, operation and transaction type, and the operation
 * time. It also holds a group of DynamicObject references such as entity, account, scenario, year
 * and period, and the old and new values as text. There is no logic: every accessor reads or
 * writes one field directly, so a caller fills the object step by step and any reader must allow
 * for fields left null because their setter was never called.
 */
package kd.fi.bcm.common.auditlog;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Audit日志实体类
 *
 */
public class AuditLogBill {
	/**
	 * Plain identifier strings; nothing here checks their format, emptiness or uniqueness.
	 */
	private String traceId;
	private String eventId;
	private String dataDocId;

	/**
	 * Held as a whole platform object rather than an id, so later changes to that object show
	 * through the getter.
	 */
	private DynamicObject userDy;
	private String ip;
	private String operateType;
	/**
	 * A mutable Date; the setter keeps the caller's instance, not a copy, so changing that Date
	 * afterwards also changes this entry.
	 */
	private Date operateTime;
	private String transactionType;
	
	/**
	 * Each reference below is stored as passed, with no cross-check among them, and any of them
	 * may be null.
	 */
	private DynamicObject entityDy;
	private DynamicObject accountDy;
	private DynamicObject scenarioDy;
	private DynamicObject yearDy;
	private DynamicObject periodDy;
	private DynamicObject processDy;
	private DynamicObject currencyDy;
	private DynamicObject auditTrailDy;
	private DynamicObject changeTypeDy;
	private DynamicObject myCompanyDy;
	private DynamicObject dataSortDy;
	private DynamicObject multiGAAPDy;
	
	/**
	 * Seven more references with the same plain get and set handling; none is required and none
	 * depends on another.
	 */
	private DynamicObject internalCompanyDy;
	private DynamicObject c1Dy;
	private DynamicObject c2Dy;
	private DynamicObject c3Dy;
	private DynamicObject c4Dy;
	private DynamicObject c5Dy;
	private DynamicObject c6Dy;

	/**
	 * Old and new values are kept as text; this class neither parses nor compares them.
	 */
	private String oldValue;
	private String newValue;
	/**
	 * A string field separate from changeTypeDy; neither is derived from or kept in step with the
	 * other.
	 */
	private String typeChange;
	
	/**
	 * Accessor order does not follow field order; each pair touches only its own field, so moving
	 * them changes nothing.
	 */
	public DynamicObject getMyCompanyDy() {
		return myCompanyDy;
	}

	public void setMyCompanyDy(DynamicObject myCompanyDy) {
		this.myCompanyDy = myCompanyDy;
	}

	public DynamicObject getDataSortDy() {
		return dataSortDy;
	}

	public void setDataSortDy(DynamicObject dataSortDy) {
		this.dataSortDy = dataSortDy;
	}

	public DynamicObject getMultiGAAPDy() {
		return multiGAAPDy;
	}

	public void setMultiGAAPDy(DynamicObject multiGAAPDy) {
		this.multiGAAPDy = multiGAAPDy;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getDataDocId() {
		return dataDocId;
	}

	public void setDataDocId(String dataDocId) {
		this.dataDocId = dataDocId;
	}

	public DynamicObject getUserDy() {
		return userDy;
	}

	public void setUserDy(DynamicObject userDy) {
		this.userDy = userDy;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public Date getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(Date operateTime) {
		this.operateTime = operateTime;
	}

	public DynamicObject getEntityDy() {
		return entityDy;
	}

	public void setEntityDy(DynamicObject entityDy) {
		this.entityDy = entityDy;
	}

	public DynamicObject getAccountDy() {
		return accountDy;
	}

	public void setAccountDy(DynamicObject accountDy) {
		this.accountDy = accountDy;
	}

	public DynamicObject getScenarioDy() {
		return scenarioDy;
	}

	public void setScenarioDy(DynamicObject scenarioDy) {
		this.scenarioDy = scenarioDy;
	}

	public DynamicObject getYearDy() {
		return yearDy;
	}

	public void setYearDy(DynamicObject yearDy) {
		this.yearDy = yearDy;
	}

	public DynamicObject getPeriodDy() {
		return periodDy;
	}

	public void setPeriodDy(DynamicObject periodDy) {
		this.periodDy = periodDy;
	}

	public DynamicObject getProcessDy() {
		return processDy;
	}

	public void setProcessDy(DynamicObject processDy) {
		this.processDy = processDy;
	}

	public DynamicObject getCurrencyDy() {
		return currencyDy;
	}

	public void setCurrencyDy(DynamicObject currencyDy) {
		this.currencyDy = currencyDy;
	}

	public DynamicObject getAuditTrailDy() {
		return auditTrailDy;
	}

	public void setAuditTrailDy(DynamicObject auditTrailDy) {
		this.auditTrailDy = auditTrailDy;
	}

	public DynamicObject getChangeTypeDy() {
		return changeTypeDy;
	}

	public void setChangeTypeDy(DynamicObject changeTypeDy) {
		this.changeTypeDy = changeTypeDy;
	}

	public DynamicObject getInternalCompanyDy() {
		return internalCompanyDy;
	}

	public void setInternalCompanyDy(DynamicObject internalCompanyDy) {
		this.internalCompanyDy = internalCompanyDy;
	}

	public DynamicObject getC1Dy() {
		return c1Dy;
	}

	public void setC1Dy(DynamicObject c1Dy) {
		this.c1Dy = c1Dy;
	}

	public DynamicObject getC2Dy() {
		return c2Dy;
	}

	public void setC2Dy(DynamicObject c2Dy) {
		this.c2Dy = c2Dy;
	}

	public DynamicObject getC3Dy() {
		return c3Dy;
	}

	public void setC3Dy(DynamicObject c3Dy) {
		this.c3Dy = c3Dy;
	}

	public DynamicObject getC4Dy() {
		return c4Dy;
	}

	public void setC4Dy(DynamicObject c4Dy) {
		this.c4Dy = c4Dy;
	}

	public DynamicObject getC5Dy() {
		return c5Dy;
	}

	public void setC5Dy(DynamicObject c5Dy) {
		this.c5Dy = c5Dy;
	}

	public DynamicObject getC6Dy() {
		return c6Dy;
	}

	public void setC6Dy(DynamicObject c6Dy) {
		this.c6Dy = c6Dy;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public String getTypeChange() {
		return typeChange;
	}

	public void setTypeChange(String typeChange) {
		this.typeChange = typeChange;
	}

	public String getTransactionType() {
		return transactionType;
	}

	/**
	 * Like every setter here it accepts null and any string without validation.
	 */
	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}
}
