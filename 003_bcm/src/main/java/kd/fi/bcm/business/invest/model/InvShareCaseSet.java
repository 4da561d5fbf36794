/*
 * Holds one bcm_invsharecaseset record (model, scenario, share case, creator and create date) in a
 * field-name-to-value map, either copied from a DynamicObject or filled through setters.
 * genInvShareCaseSet wraps each loaded record, in the collection's iteration order. The long
 * getters unbox the stored value, so calling one for a field never set, or null in the source
 * record, throws NullPointerException, and a stored value of another type throws
 * ClassCastException.
 */
package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * bcm_invsharecaseset
 */
public class InvShareCaseSet {
	public final static String ENTITY_ID = "bcm_invsharecaseset";
	public final static String ID = "id",
			MODEL = "model",
			SCENARIO = "scenario",
			SHARE_CASE = "sharecase",
			CREATOR = "creator",
			CREATE_DATE = "createdate";

	public static final String[] FIELDS = {ID, MODEL, SCENARIO, SHARE_CASE, CREATOR, CREATE_DATE};

	public static List<InvShareCaseSet> genInvShareCaseSet(Collection<DynamicObject> dynamicObjects) { // 简易构造函数
		List<InvShareCaseSet> list = new ArrayList<>(dynamicObjects.size());
		for (DynamicObject dynamicObject : dynamicObjects) {
			list.add(new InvShareCaseSet(dynamicObject));
		}
		return list;
	}

	private Map<String, Object> dataMap;
	/**
	 * Always ENTITY_ID, since both constructors set it and nothing else does.
	 */
	private String entityId;

	/**
	 * Starts with an empty map, so the setters must run before the long getters.
	 */
	public InvShareCaseSet() {
		this.dataMap = new HashMap<>(FIELDS.length);
		this.setDataEntityNumber(ENTITY_ID);
	}

	/**
	 * Returns the raw stored value, or null for a key that was never stored.
	 */
	public Object get(String key) {
		return this.dataMap.get(key);
	}

	public String getDataEntityNumber() {
		return this.entityId;
	}

	/**
	 * Copies exactly the FIELDS columns; other properties of the record are not kept.
	 */
	public InvShareCaseSet(DynamicObject dynamicObject) {
		this.dataMap = new HashMap<>(FIELDS.length);
		this.setDataEntityNumber(ENTITY_ID);
		for (String field : FIELDS) {
			this.dataMap.put(field, dynamicObject.get(field));
		}
	}

	public long getId() {
		return (Long) this.dataMap.get(ID);
	}

	public void setId(long id) {
		this.dataMap.put(ID, id);
	}

	public long getModel() {
		return (Long) this.dataMap.get(MODEL);
	}

	public void setModel(long model) {
		this.dataMap.put(MODEL, model);
	}

	public long getScenario() {
		return (Long) this.dataMap.get(SCENARIO);
	}

	public void setScenario(long scenario) {
		this.dataMap.put(SCENARIO, scenario);
	}

	public long getShareCase() {
		// A (long) cast on an Object casts to Long and then unboxes, so it behaves like the (Long)
		// casts above.
		return (long) this.dataMap.get(SHARE_CASE);
	}

	public void setShareCase(long shareCase) {
		this.dataMap.put(SHARE_CASE, shareCase);
	}

	public long getCreator() {
		return (long) this.dataMap.get(CREATOR);
	}

	public void setCreator(long creator) {
		this.dataMap.put(CREATOR, creator);
	}

	public Date getCreateDate() {
		return (Date) this.dataMap.get(CREATE_DATE);
	}

	public void setCreateDate(Date createDate) {
		this.dataMap.put(CREATE_DATE, createDate);
	}

	private void setDataEntityNumber(String entityId) {
		this.entityId = entityId;
	}
}
