/*
 * Serializable description of one dimension member bound to a permission range. isMatched,
 * matchItems, matchItem4UnmodifiableSet and buildFilterByScope each pick a PermControlStrategy by
 * the item's range and pass the item itself, so the range alone decides how matching and filtering
 * behave. The member number can be supplied up front or resolved lazily through MemberReader.
 * Custom items read from bcm_definedpropertyvalue instead of the entity table, both for that
 * number and for the parent lookup.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.strategy.PermControlStrategy;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

public class MembBaseItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long mId;//维度成员的id
	private String mLongNumber;// 长编码
	private RangeEnum range;//范围
	/**
	 * Set only by the int constructor or setRangeId. The enum constructor leaves it at 0.
	 */
	private int rangeId;
	private String number;//维度成员编码
	
	private String entityNum;//维度实体值
	/**
	 * When true, member and parent lookups go to bcm_definedpropertyvalue instead of entityNum.
	 */
	private boolean isCustom = false;
	private Object modelId;
	
	/**
	 * Filled only through setSchemeId and not included in genKey.
	 */
	private long  schemeId;


    public MembBaseItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range, boolean isCustom, Object modelId) {
        this.mId = mId;
        this.mLongNumber = mLongNumber;
        this.range = range;
        this.number = mnumber;
        this.entityNum = entityNum;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

	public MembBaseItem(String entityNum, Long mId, String mLongNumber,String mnumber, int rangeId,boolean isCustom, Object modelId) {
		this.mId = mId;
		this.mLongNumber = mLongNumber;
		// VALUE_20000 is tested first because any id that reaches it also passes the VALUE_10000
		// test. Ids at or above each threshold collapse to that constant, while the exact id stays
		// in rangeId.
		if ((rangeId >= RangeEnum.VALUE_20000.getValue())) {
			range = RangeEnum.VALUE_20000;
		} else if (rangeId >= RangeEnum.VALUE_10000.getValue()) {
			range = RangeEnum.VALUE_10000;
		} else {
			range = RangeEnum.getRangeByVal(rangeId);
		}
		this.rangeId = rangeId;
		this.number=mnumber;
		this.entityNum = entityNum;
		this.isCustom = isCustom;
		this.modelId = modelId;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public Long getmId() {
		return mId;
	}

	public String getmLongNumber() {
		return mLongNumber;
	}

	public void setLongNumber(String longNumber) {
		mLongNumber = longNumber;
	}

	public RangeEnum getRange() {
		return range;
	}

	public String getNumber() {
		if (StringUtils.isNotEmpty(number)) return number;
		// Resolved lazily and stored back into number, so the lookup runs once. modelId must parse
		// as a long, and an empty stored number triggers the lookup again.
		number = MemberReader.findMemberById(Long.parseLong(modelId.toString()), isCustom ? "bcm_definedpropertyvalue" : this.entityNum, mId).getNumber();
		return number;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public Object getModelId() {
		return modelId;
	}

	public void setModelId(Object modelId) {
		this.modelId = modelId;
	}
	
	/**
	 * 判断当前成员id是否在权限匹配范围内, 由具体实现决策
	 */
	public boolean isMatched(Object cpId) {
		// The strategy is chosen per call from range, so changing the range handling means
		// changing PermControlStrategy rather than this class.
		return PermControlStrategy.getStrategy(this.range).isMatchPermission(this, cpId);
	}
	
	@SDKMark
	public void matchItems(Consumer<SimpleItem> c) {
		PermControlStrategy.getStrategy(this.range).matchItems(this, c);
	}
	
	/** 匹配成员  */
	public Set<String> matchItem4UnmodifiableSet(){
		return PermControlStrategy.getStrategy(this.range).matchItem4UnmodifiableSet(this);
	}
	
	/**
	 *  在基于权限过滤报表数据的场景中，生成可过滤id的基础查询查询条件
	 */
	public QFilter buildFilterByScope(){
		return PermControlStrategy.getStrategy(this.range).buildFilterByScope(this);
	}
	
	/** 获取父id */
	public long getParentId() {
		// Custom values keep their parent in parentid, while entity tables use parent.
		String parent = this.isCustom ? "parentid" : "parent";
		DynamicObject dyna = QueryServiceHelper.queryOne(this.isCustom ? "bcm_definedpropertyvalue" : this.entityNum, parent, new QFilter[] {new QFilter("id", "=", this.mId)});
		Object obj = dyna.get(parent);
		// The parent may come back as a referenced object, whose id is taken, or as a plain long
		// value.
		if(obj instanceof DynamicObject) return ((DynamicObject)obj).getLong("id");
		return (long) obj;
	}
	
	public String genKey(Object cpId) {
        StringBuilder sb = new StringBuilder();
        // Parts are joined without separators, and range contributes its enum name. rangeId and
        // schemeId are not part of the key, so items differing only in those produce the same key.
        sb.append(this.modelId).append(this.mId).append(this.range).append(this.isCustom).append(cpId);
        return sb.toString();
    }
	
	@Override
	public String toString() {
		return String.format("mId:%s, mLongNumber:%s, range:%s,, rangeId:%s number:%s, entityNum:%s, isCustom:%s, modelId:%s",mId,mLongNumber,range,rangeId,number,entityNum,isCustom,modelId);
	}

	public int getRangeId() {
		return rangeId;
	}

	public void setRangeId(int rangeId) {
		this.rangeId = rangeId;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}
}
