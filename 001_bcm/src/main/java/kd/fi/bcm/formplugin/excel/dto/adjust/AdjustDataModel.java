/*
 * Holds one adjustment entry line: its sequence, group and description, a member for each fixed
 * dimension, extra dimensions keyed by number, and debit and credit amounts. Callers fill it
 * through setters and read dimensions either by getter or generically through getMemberValue,
 * which maps a dimension number to the matching field. AdjustOffsetModel keeps a list of these
 * lines as its entries. Nothing is validated, and every field stays null or 0 until set.
 */
package kd.fi.bcm.formplugin.excel.dto.adjust;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.bcm.formplugin.excel.dto.DimMember;

public class AdjustDataModel {
	private Long id;
	private Long adjustId;
	private String seq; // 序号
	private String group;// 组
	private String description;// 说明
	private int entrySource;
	/**
	 * Kept apart from entity and read only through its own getter, because getMemberValue has no
	 * case for it.
	 */
	private DimMember mergeEntity;// 合并主体
	private DimMember entity;// 主体
	private DimMember account;//科目
	private DimMember year;// 年
	private DimMember period;//期间
	private DimMember scenario;// 场景值
	private DimMember process;  //流程
	private DimMember currency;
	
	private DimMember audittrail;
	private DimMember changetype;
	private DimMember internalcompany;
	
	private DimMember multigaap;
	private DimMember datasort;
	private DimMember mycompany;
	
	/**
	 * Members for dimensions outside the fixed fields, keyed by the same string that
	 * getMemberValue receives. It stays null until setCustomDims is called.
	 */
	private Map<String, DimMember> customDims;
	
	/**
	 * Debit and credit are held separately and are null until set. This class does not check how
	 * the two relate.
	 */
	private BigDecimal debit;
	private BigDecimal credit;
	
	/**
	 * Matches dimNumber case-sensitively against the fixed names, so "entity" falls through to the
	 * custom lookup. Returns null when the matching fixed field is unset or the name is absent
	 * from customDims. A null dimNumber throws in the switch.
	 */
	public DimMember getMemberValue(String dimNumber) {
		DimMember member = null;
		switch(dimNumber) 
		{
			case "Entity":{member = this.entity;break;}
	        case "Account":{member=this.account;break;}
			case "Year": {member = this.year;break;}
			case "Period": {member = this.period;break;}
			case "Scenario": {member = this.scenario;break;}
			
			case "Process": {member = this.process;break;}
			case "Currency": {member = this.currency;break;}
			
			
			case "AuditTrail":{member=this.audittrail;break;}
	        case "ChangeType":{member=this.changetype;break;}
	        case "InternalCompany": {member=this.internalcompany;break;}
	        
	        case "MultiGAAP":{member=this.multigaap;break;}
	        case "DataSort":{member=this.datasort;break;}
	        case "MyCompany": {member=this.mycompany;break;}

	        // Any name not listed above is looked up in customDims, which must already be set or
	        // this line throws.
	        default: {
	        	if(this.customDims.containsKey(dimNumber))
	        		return this.customDims.get(dimNumber);
	        }       
		}
		
		// Reached by every fixed case and by a custom name that is not in the map.
		return member;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getEntrySource() {
		return entrySource;
	}

	public void setEntrySource(int entrySource) {
		this.entrySource = entrySource;
	}

	public DimMember getMergeEntity() {
		return mergeEntity;
	}

	public void setMergeEntity(DimMember mergeEntity) {
		this.mergeEntity = mergeEntity;
	}

	public DimMember getEntity() {
		return entity;
	}

	public void setEntity(DimMember entity) {
		this.entity = entity;
	}

	public DimMember getAccount() {
		return account;
	}

	public void setAccount(DimMember account) {
		this.account = account;
	}

	public DimMember getYear() {
		return year;
	}

	public void setYear(DimMember year) {
		this.year = year;
	}

	public DimMember getPeriod() {
		return period;
	}

	public void setPeriod(DimMember period) {
		this.period = period;
	}

	public DimMember getScenario() {
		return scenario;
	}

	public void setScenario(DimMember scenario) {
		this.scenario = scenario;
	}

	public DimMember getProcess() {
		return process;
	}

	public void setProcess(DimMember process) {
		this.process = process;
	}

	public DimMember getCurrency() {
		return currency;
	}

	public void setCurrency(DimMember currency) {
		this.currency = currency;
	}

	public DimMember getAudittrail() {
		return audittrail;
	}

	public void setAudittrail(DimMember audittrail) {
		this.audittrail = audittrail;
	}

	public DimMember getChangetype() {
		return changetype;
	}

	public void setChangetype(DimMember changetype) {
		this.changetype = changetype;
	}

	public DimMember getInternalcompany() {
		return internalcompany;
	}

	public void setInternalcompany(DimMember internalcompany) {
		this.internalcompany = internalcompany;
	}

	public DimMember getMultigaap() {
		return multigaap;
	}

	public void setMultigaap(DimMember multigaap) {
		this.multigaap = multigaap;
	}

	public DimMember getDatasort() {
		return datasort;
	}

	public void setDatasort(DimMember datasort) {
		this.datasort = datasort;
	}

	public DimMember getMycompany() {
		return mycompany;
	}

	public void setMycompany(DimMember mycompany) {
		this.mycompany = mycompany;
	}

	public Map<String, DimMember> getCustomDims() {
		return customDims;
	}

	public void setCustomDims(Map<String, DimMember> customDims) {
		this.customDims = customDims;
	}

	public BigDecimal getDebit() {
		return debit;
	}

	public void setDebit(BigDecimal debit) {
		this.debit = debit;
	}

	public BigDecimal getCredit() {
		return credit;
	}

	public void setCredit(BigDecimal credit) {
		this.credit = credit;
	}

	public Long getAdjustId() {
		return adjustId;
	}

	public void setAdjustId(Long adjustId) {
		this.adjustId = adjustId;
	}
}
