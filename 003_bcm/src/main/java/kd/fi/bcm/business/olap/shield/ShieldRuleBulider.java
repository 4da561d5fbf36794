/*
 * Builds and assigns aggregation shield rules for one model's dimension members, and mirrors them
 * into the model's OLAP cube through OlapServiceHelper. A rule is a set of dimension short
 * numbers. getShieldRule turns a selection into a bcm_aggshieldrule id, creating the record and
 * cube rule when missing. save and saveDynOlapInfo then link a member to that rule in
 * bcm_aggshieldruledis and set the member's rule in the cube. The model number and dimension list
 * are loaded lazily once per instance and shared by these steps.
 */
package kd.fi.bcm.business.olap.shield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;

public class ShieldRuleBulider {
	
	/**
	 * Model id given at construction; every query here filters on it.
	 */
	private Object modelId;
	/**
	 * Cached model number, which is also used as the cube number; filled on first use by
	 * getModelNumber.
	 */
	private String modelNumber;
	/**
	 * Cached dimensions of the model (id, name, shortnumber, number), loaded once by getDimObjs
	 * and reused by every later lookup on this instance.
	 */
	private Collection<DynamicObject> dimObjs;
	
	/**
	 * Rule value stored when a selection covers every dimension except the member's own; it is
	 * never pushed to the cube as its own rule.
	 */
	public static final String other = "other";
	/**
	 * Member rule set in the cube when no rule id is given (ruleId 0).
	 */
	public static final String all = "all";
	public static final String none = "none";
	
	public static final String NUMBER = "number";
	public static final String MEMBER = "member";
	
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ShieldRuleBulider.class);
	
	public ShieldRuleBulider(Object modelId) {
		this.modelId = modelId;
	}


	/**
	 * Loads the number only while the cached value is empty, so later calls reuse it.
	 */
	private String getModelNumber() {
		if(StringUtils.isEmpty(modelNumber)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model", "number");
			modelNumber = obj.getString(NUMBER);
		}
		return modelNumber;
	}
	
	private Collection<DynamicObject> getDimObjs(){
		if(dimObjs == null) {
			dimObjs = BusinessDataServiceHelper
			.loadFromCache("bcm_dimension", "id,name,shortnumber,number", new QFilter[] { new QFilter("model", QCP.equals, LongUtil.toLong(modelId)) })
			.values();
		}
		return dimObjs;
	}
	
	/**
	 * Returns the rule id for a comma-separated list of dimension short numbers, or 0 for an empty
	 * selection or when getRule cannot create the rule.
	 */
	public long getShieldRule(Object dimensionId, String dims) {
		if(StringUtils.isEmpty(dims)) {
			return 0L;
		}
		String[] ds = dims.split(",");
		// Sorting makes the same selection in any order map to one rule string; empty entries from
		// doubled commas sort first and are dropped below.
		Arrays.sort(ds);
		List<String> dimensions = new ArrayList<>();
		for(String d:ds) {
			if(StringUtils.isNotEmpty(d)) {
				dimensions.add(d);
			}
		}
		
		if(dimensions.isEmpty()) {
			return 0L;
		}
		
		// Splits the model's dimensions into the member's own short number and all the others.
		List<String> others = new ArrayList<>();
		String thisDim = "";
		for(DynamicObject d:getDimObjs()) {
			if(!dimensionId.toString().equals(d.getString("id"))) {
				others.add(d.getString("shortnumber"));
			}else {
				thisDim = d.getString("shortnumber");
			}
		}
		// Example: the model has A, C and X, and this dimension is X; the selection "C,,A" becomes
		// [A, C], which covers the others and excludes X, so the shared "other" rule is used.
		if(dimensions.containsAll(others)&&!dimensions.contains(thisDim)) {
			return getRule(other, other, other);
		}
		// Otherwise, for [A, C], the rule is "A,C" and the number and name are "AC".
		String dimStr = String.join(",", dimensions);
		String dimNumStr = String.join("", dimensions);
		return getRule(dimNumStr, dimNumStr, dimStr);
	}
	
	/**
	 * Looks up the rule by model and rule string and creates it only when absent.
	 */
	private long getRule(String number, String name, String rule) {
		
		DynamicObject obj =QueryServiceHelper.queryOne("bcm_aggshieldrule", "id",
				new QFilter[] {new QFilter("model", QCP.equals, LongUtil.toLong(modelId)), new QFilter("rule", QCP.equals, rule)});

		if(obj == null) {
			// The distributed lock key combines rule and model, so concurrent requests for the
			// same rule in the same model contend for one lock; if it is not acquired within 1000
			// ms, obj stays null and 0 is returned.
			try (DLock lock = DLock.create("SRU"+rule+modelId)) {
				try {
					if(lock.tryLock(1000L)) {
						obj = BusinessDataServiceHelper.newDynamicObject("bcm_aggshieldrule");
						obj.set(NUMBER, number);
						obj.set("name", name);
						obj.set("model", modelId);
						obj.set("rule", rule);
						// A save failure marks the transaction for rollback and is rethrown as a
						// KDBizException, so the cube step below is skipped.
						try(TXHandle tx = TX.required()){
							try {
								SaveServiceHelper.save(new DynamicObject[] { obj });
							} catch (Throwable e) {
								tx.markRollback();
								throw new KDBizException(e.getMessage());
							}
						}
						if(!other.equals(number)) {
							addToOlap(number, rule);
						}
					}
				} finally {
					lock.unlock();
				}
			}
		}
		if(obj != null) {
			return obj.getLong("id");
		}
		return 0L;
	}
	
	/**
	 * Maps short numbers in a rule string to full dimension numbers, in the cached dimension order
	 * rather than the rule's order.
	 */
	private List<String> changeShortNumToNum(String rule){
		List<String> nums = new ArrayList<>();
		List<String> shortnums = Arrays.asList(rule.split(","));
		for(DynamicObject dim:getDimObjs()) {
			String sn = dim.getString("shortnumber");
			if(shortnums.contains(sn)) {
				nums.add(dim.getString("number"));
			}
		}
		return nums;
	}
	
	/**
	 * Creates the cube-side rule over the rule's dimension numbers unless the cube already has one
	 * with this number; the three reserved numbers are skipped.
	 */
	private void addToOlap(String number, String rule) {
		if(all.equals(number)||other.equals(number)||none.equals(number)) {
			return;
		}
		
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(modelId), "bcm_model", NUMBER);
		String cubeNum = obj.getString(NUMBER);
		List<String> dims= changeShortNumToNum(rule);
		if(!OlapServiceHelper.existAggShieldRule(cubeNum, number)) {
			OlapServiceHelper.createAggShieldRule(cubeNum, number, dims);
		}
	}
	
	/**
	 * Lists every dimension of the model except the given one, ordered by dseq, labelled by name
	 * with the short number as value.
	 */
	public List<ComboItem> getComboItem(Object dimensionId){
		
		List<ComboItem> items = new ArrayList<>();
		
		BusinessDataServiceHelper
		.loadFromCache("bcm_dimension", "id,name,shortnumber", new QFilter[] { new QFilter("model", QCP.equals, LongUtil.toLong(modelId)) }, "dseq")
		.values().forEach(d->{
			if(!dimensionId.toString().equals(d.getString("id"))) {
				items.add(new ComboItem(new LocaleString(d.getString("name")), d.getString("shortnumber")));
			}
		});
		
		return items;
		
	}
	
	/**
	 * Replaces the member's rule link, then applies the member's rule and, when hasExcePeriod is
	 * true, the exclude-months handling to the cube; hasExcePeriod is unboxed, so callers pass a
	 * non-null value.
	 */
	public void saveDynOlapInfo(String includeYear, String excludeYear, long dimId, long membId, long ruleId, String mounthArray,Boolean hasExcePeriod) {
		
		// Any earlier link for the member is removed first, so each member keeps at most one rule
		// link.
		DeleteServiceHelper.delete("bcm_aggshieldruledis", new QFilter[] {new QFilter(MEMBER, QCP.equals, membId)});
		
		// Stays empty when dimId matches no dimension of the model.
		String dimNum = "";
		for(DynamicObject dim:getDimObjs()) {
			if(dimId == dim.getLong("id")) {
				dimNum = dim.getString(NUMBER);
				break;
			}
		}
		
		
		DynamicObject member = BusinessDataServiceHelper.loadSingle(membId, MemberReader.getEntityNumberByDim(getModelNumber(),dimNum), NUMBER);

		
		String cubeNum = getModelNumber();
		// With no rule, the member is set to "all" in the cube and no new link is saved.
		if(ruleId == 0L) {
			
			OlapServiceHelper.setMemberAggShieldRule(cubeNum, dimNum, member.getString(NUMBER), all);	
			
			return;
		}
		
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_aggshieldrule", "number,rule");
		
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_aggshieldruledis");
		obj.set(MEMBER, membId);
		obj.set("rule", ruleId);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		
		// A failure while creating the cube rule is logged and does not stop the steps below.
		if(!OlapServiceHelper.existAggShieldRule(getModelNumber(), rule.getString(NUMBER))) {
			try {
				addToOlap(rule.getString(NUMBER), rule.getString("rule"));
			}catch(Exception e) {
				log.error(e);
			}
		}
		//当排除月份或启启动态切换排除月份时，执行排除月份维度聚合规则替换逻辑
		
		Boolean hasShieldRule = OlapServiceHelper.existAggShieldRule(getModelNumber(), "ExcludeMonths");
		// The last argument tells excludeMonth whether the cube already holds an "ExcludeMonths"
		// rule.
		if(hasExcePeriod) {
			OlapServiceHelper.excludeMonth(cubeNum,mounthArray,includeYear,dimNum,hasShieldRule);
		}
		
		// The member's rule is set in the cube only when excludeYear is non-null.
		if(excludeYear!=null )
			OlapServiceHelper.setMemberAggShieldRule(getModelNumber(), dimNum, member.getString(NUMBER), rule.getString(NUMBER));
		
	}
	
	/**
	 * Same link replacement as saveDynOlapInfo without the period handling; the member's rule is
	 * always set in the cube once a rule id is given.
	 */
	public void save(long dimId, long membId, long ruleId) {
		
		DeleteServiceHelper.delete("bcm_aggshieldruledis", new QFilter[] {new QFilter(MEMBER, QCP.equals, membId)});
		
		String dimNum = "";
		for(DynamicObject dim:getDimObjs()) {
			if(dimId == dim.getLong("id")) {
				dimNum = dim.getString(NUMBER);
				break;
			}
		}
		
		DynamicObject member = BusinessDataServiceHelper.loadSingle(membId, MemberReader.getEntityNumberByDim(getModelNumber(),dimNum), NUMBER);
		if(ruleId == 0L) {
			OlapServiceHelper.setMemberAggShieldRule(getModelNumber(), dimNum, member.getString(NUMBER), all);
			
			return;
		}
		
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_aggshieldrule", "number,rule");
		
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_aggshieldruledis");
		obj.set(MEMBER, membId);
		obj.set("rule", ruleId);
		SaveServiceHelper.save(new DynamicObject[] { obj });
		
		// Exceptions from creating the cube rule are dropped here, and the member rule is still
		// set below.
		if(!OlapServiceHelper.existAggShieldRule(getModelNumber(), rule.getString(NUMBER))) {
			try {
				addToOlap(rule.getString(NUMBER), rule.getString("rule"));
			}catch(Exception e) {
			}
		}	
		
		OlapServiceHelper.setMemberAggShieldRule(getModelNumber(), dimNum, member.getString(NUMBER), rule.getString(NUMBER));
	}
	
	/**
	 * Hands the exclude-period and include-year values to the cube for this model.
	 */
	public void changeDynOlapInfo(String exceperiod, String includeYear) {

		String cubNum = getModelNumber();		
		OlapServiceHelper.changeExcludeMonth(cubNum, exceperiod,includeYear);
	}
	
	/**
	 * Returns the member's rule as dseq-ordered short numbers, each followed by a comma, or null
	 * when the member has no rule link.
	 */
	public static String getRuleStrByMem(Object dimensionId,Object membId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_aggshieldruledis", "rule.rule,rule.model.id", new QFilter[] {new QFilter(ShieldRuleBulider.MEMBER, QCP.equals,LongUtil.toLong(membId))});
		
		return getSortedRuleStrByMem(dimensionId, obj);
	}
	
	/**
	 * Batch form of getRuleStrByMem keyed by member; members without a link or with an empty
	 * result are left out, and the trailing comma is removed.
	 */
	public static Map<Object,String> getRuleStrByMemList(Long dimensionId, Set<Long> memberIds) {
		Map<Object, String> allRuleStrByMems = new HashMap<>(16);
		Map<Object, DynamicObject> ruleObjects = BusinessDataServiceHelper.loadFromCache("bcm_aggshieldruledis", "member,rule.rule,rule.model.id",
				new QFilter[] {new QFilter(ShieldRuleBulider.MEMBER, QCP.in, memberIds)});
		for(DynamicObject value : ruleObjects.values()) {
			String rule = getSortedRuleStrByMem(dimensionId, value);
			if(rule == null || rule.length() == 0) {
				continue;
			}
			rule = rule.substring(0, rule.length()-1);
			allRuleStrByMems.put(value.get("member"), rule);
		}
		return allRuleStrByMems;
	}
	
	/**
	 * Expands and reorders a stored rule into dseq order, each short number followed by a comma.
	 */
	private static String getSortedRuleStrByMem(Object dimensionId, DynamicObject obj) {
		if(obj != null) {
			String rule = obj.getString("rule.rule");
			// "other" expands to every dimension except dimensionId; with dimensions A, B, X in
			// dseq order and dimensionId X, the result is "A,B,".
			if(other.equals(rule)) {
				StringBuilder sb = new StringBuilder();
				
				BusinessDataServiceHelper
				.loadFromCache("bcm_dimension", "id,name,shortnumber", new QFilter[] { new QFilter("model", QCP.equals, LongUtil.toLong(obj.get("rule.model.id"))) },"dseq")
				.values().forEach(d->{
					if(!dimensionId.toString().equals(d.getString("id"))) {
						sb.append(d.getString("shortnumber"));
						sb.append(',');
					}
				});
				
				rule = sb.toString();
			}else {
				// Otherwise only dimensions named in the rule are kept in dseq order; for rule
				// "E,A" and dseq order A, B, E this gives "A,E,".
				List<String> dims = Arrays.asList(rule.split(","));
				StringBuilder sb = new StringBuilder();
				
				BusinessDataServiceHelper
				.loadFromCache("bcm_dimension", "id,name,shortnumber", new QFilter[] { new QFilter("model", QCP.equals, LongUtil.toLong(obj.get("rule.model.id"))) }, "dseq")
				.values().forEach(d->{
					String sn = d.getString("shortnumber");
					if(dims.contains(sn)) {
						sb.append(sn);
						sb.append(',');
					}
				});
				
				rule = sb.toString();
			}
			
			return rule;
		}
		return null;
	}
	
	

}
