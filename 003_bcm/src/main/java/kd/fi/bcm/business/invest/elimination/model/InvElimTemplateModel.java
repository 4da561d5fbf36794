/*
 * Holds one elimination template, loaded either from a template bill or from a sheet-set record:
 * header fields, an investment relation pair, flags and the template's entry rows. Instances come
 * only from the two static factories, load2Model and trans2ModelFromSheetSet. Each factory creates
 * an empty model and fills it from a DynamicObject with trans2Model or trans2ModelFromSheet. The
 * two loaders read different number fields (billno versus number) and build entries through
 * different entry loaders. Balance type and link create type fall back to defaults when unset, and
 * a property map lets callers attach extra values.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant.LinkCreateTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;

/**
 * 
 * 抵消分录
 *
 */
public class InvElimTemplateModel implements ITransfer{
	
	/**
	 * The first element comes from invrelatypebase.categorized and the second from
	 * invrelatypebase.number. Only trans2Model sets it, so sheet-loaded models keep null here
	 * unless setRelaType is called.
	 */
	private Pair<String ,String> relaType;// 投资关系（类型分类，股比类型编码）
	
	private String number;
	
	private String name;
	
	private String desc;
	
	private  boolean isUsedInvAdjElimTmpl = false;
	
	private long templateId;
	
	private boolean isCvtAlone = false;
	
	private boolean isOnlyLinked = false;//仅联动
	
	private String process;//流程
	
	private String journaltype;//凭证类型
	
	private BalanceTypeEnum balanceType;

	private LinkCreateTypeEnum linkCreateType;
	
	private List<InvElimTemplateEntry> entries = new ArrayList<>();
	
	private Map<String,Object> property = new HashMap<>();
	
	/**
	 * Private so that models are built only through the static factories.
	 */
	private InvElimTemplateModel() {}
	
	/**
	 * A null balance type reads as BALANCE. trans2Model never sets it, so bill-loaded templates
	 * report BALANCE unless setBalanceType is called.
	 */
	public BalanceTypeEnum getBalanceType() {
		if(Objects.isNull(balanceType)) {
			return BalanceTypeEnum.BALANCE;
		}
		return balanceType;
	}
	
	
	/**
	 * An index that getEnumByIndex does not resolve is stored as BALANCE, so the field is never
	 * null after this call.
	 */
	public void setBalanceType(int enumByIndex) {
		BalanceTypeEnum balanceType = BalanceTypeEnum.getEnumByIndex(enumByIndex);
		if(balanceType == null) {
			balanceType = BalanceTypeEnum.BALANCE;
		}
		this.balanceType = balanceType;
	}
	
	
	public LinkCreateTypeEnum getLinkCreateType() {
		if(Objects.isNull(linkCreateType)) {
			return LinkCreateTypeEnum.AUTOCREATEADJUST;
		}
		return linkCreateType;
	}

	/**
	 * Values that getEnumByValue does not resolve become AUTOCREATEADJUST. Both loaders pass their
	 * linkcreatetype field through here.
	 */
	public void setLinkCreateType( String value) {
		LinkCreateTypeEnum linkCreateType = LinkCreateTypeEnum.getEnumByValue(value);
		if(linkCreateType == null) {
			linkCreateType = LinkCreateTypeEnum.AUTOCREATEADJUST;
		}
		this.linkCreateType = linkCreateType;
	}

	public Pair<String, String> getRelaType() {
		return relaType;
	}

	public void setRelaType(Pair relaType) {
		this.relaType = relaType;
	}

	public String getName() {
		return name;
	}
	
	public String getDesc() {
		return desc;
	}

	public boolean isUsedInvAdjElimTmpl() {
		return isUsedInvAdjElimTmpl;
	}

	public long getTemplateId() {
		return templateId;
	}

	public boolean isOnlyLinked() {
		return isOnlyLinked;
	}
	
	public List<InvElimTemplateEntry> getEntries() {
		return entries;
	}

	public boolean isCvtAlone() {
		return isCvtAlone;
	}


	public String getProcess() {
		return process;
	}


	public String setProcess(String process) {
		this.process = process;
		return this.process;
	}


	public String getJournaltype() {
		return journaltype;
	}


	public void setJournaltype(String journaltype) {
		this.journaltype = journaltype;
	}


	public String getNumber() {
		return number;
	}


	public void setNumber(String number) {
		this.number = number;
	}


	public void setProperty(String key, Object value) {
		this.property.put(key, value);
	}
	
	
	/**
	 * Unchecked cast to the caller's type, so a mismatched value fails with ClassCastException
	 * where the caller assigns it. A missing key yields null.
	 */
	public <T> T getProperty(String key) {
		return (T)this.property.get(key);
	}
	
	
	public Object clearProperty(String key) {
		return this.property.remove(key);
	}
	
	@Override
	public void trans2Model(DynamicObject dyna) {
		
		this.templateId = dyna.getLong("id");
		
		this.name = dyna.getString("name");
		
		this.number = dyna.getString("billno");
		
		this.desc = dyna.getString("remark");
		
		this.isUsedInvAdjElimTmpl = dyna.getBoolean("adjustment");
		 
		 this.relaType = Pair.onePair(dyna.getString("invrelatypebase.categorized"), dyna.getString("invrelatypebase.number"));
		 
		 this.isCvtAlone = dyna.getBoolean("iscvtalone");
		 
		 this.isOnlyLinked = dyna.getBoolean("isonlylinked");

		 this.process = dyna.getString("process.number");
		 
		 this.journaltype = dyna.getString("journaltype");
		 
		 setLinkCreateType(dyna.getString("linkcreatetype"));
		 
		 DynamicObjectCollection coll = dyna.getDynamicObjectCollection("invelimtplentry");
		 for(DynamicObject entry: coll) {
			this.entries.add(InvElimTemplateEntry.load2Model(entry));
		}
		
	}
	
	public static InvElimTemplateModel load2Model(DynamicObject dyna) {
		
		InvElimTemplateModel elim = new InvElimTemplateModel();
		 
		elim.trans2Model(dyna);
		 
		return elim;
	}
	
	/**
	 * Sheet-set records are always marked link-only and never adjustment templates. Relation type,
	 * convert-alone flag and process are left unset here.
	 */
	public void trans2ModelFromSheet(DynamicObject dyna) {
		
		this.templateId = dyna.getLong("id");
		
		this.name = dyna.getString("name");
		
		this.number = dyna.getString("number");
		
		this.desc = dyna.getString("remark");
		
		this.isUsedInvAdjElimTmpl = false;
		 
		this.isOnlyLinked = true;
		 
		 this.journaltype = dyna.getString("journaltype");
		 setBalanceType(dyna.getInt("balancetype"));
		 setLinkCreateType(dyna.getString("linkcreatetype"));
		 
		 DynamicObjectCollection coll = dyna.getDynamicObjectCollection("invelimtplentry");
		 for(DynamicObject entry: coll) {
			this.entries.add(InvElimTemplateEntry.load2ModelFromSheetSet(entry));
		}
		
	}
	
	public static InvElimTemplateModel trans2ModelFromSheetSet(DynamicObject dyna) {
		
		InvElimTemplateModel elim = new InvElimTemplateModel();
		 
		elim.trans2ModelFromSheet(dyna);
		 
		return elim;
	}
	
}
