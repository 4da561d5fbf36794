/*
 * Holds the per-run state that adjustment operations share: the model and period scope, a lazily
 * built scheme context, the current user, a fixed timestamp and a free-form multimap of extra
 * objects that callers attach and read back. It also records formula reference edges and detects
 * cycles between them. addExrToRefPosPool feeds refPathParserPool and checkCircularReference walks
 * it depth-first, marking every position found on a cycle in circularRefSet so later checks stop
 * early. clear resets only the reference pools and leaves the other state in place.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

import org.apache.commons.lang3.StringUtils;

public class AdjustOperationContext extends AbstractContext implements Cloneable  {

	private SchemeContext sctx =null;//调整业务上下文
	
	private DynamicObject user;
	
	private Long cslId;
	
	/**
	 * Fixed when the context is built, so every step of one run reports the same time.
	 */
	private final Date now = TimeServiceHelper.now();//上下文生成的时间

	private AdjustOperTypeEnum operTypeEnum;
	
	/**
	 * Each source position maps to the set of positions it refers to, forming a directed graph
	 * that is searched for cycles.
	 */
	private final HashMultimap<String, String> refPathParserPool = HashMultimap.create();//公式路径解析池，用于判断公式是否存在循环计算
	/**
	 * Positions already known to lie on a cycle, or to lead into one.
	 */
	private final Set<String> circularRefSet = new HashSet<>();//公式循环计算池
	private final HashMultimap<String, Object> userObject = HashMultimap.create();//拓展对象
	
	
	private List<LossCarryScheme> lossCarrySchemes ;
	/**
	 * Built on first use by checkCanOperAutoElim and then kept, so config changes after that call
	 * are not seen by this context.
	 */
	private List<Integer> entrySourceList;//用于记录不可追溯的分录来源
	

	public AdjustOperationContext(Long modelId) {
		super(modelId,0L,0l,0l);
	}
	
	public AdjustOperationContext(long modelId,long scenarioId,long fyId,long periodId) {
		super(modelId, scenarioId, fyId, periodId);
	}


	public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
		this.operTypeEnum = operTypeEnum;
	}
	
	public AdjustOperTypeEnum getOperTypeEnum() {
		return operTypeEnum;
	}

	/**
	 * Created on first access and then reused.
	 */
	public SchemeContext getSctx() {
		if(sctx ==null)
			sctx = new SchemeContext(getModelId());
		
		return sctx;
	}
	
	
	/**
	 * 登记引用路径，并判断是否形成循环引用
	 * @param srcPos
	 * @param tarPos
	 * @return 形成循环引用时返回false
	 */
	public boolean addExrToRefPosPool(String srcPos,String tarPos) {
		 
		// The edge is stored before the check, so the new edge counts toward the cycle. With A→B
		// already stored, adding B→A makes the search from B reach A, then B again, and it returns
		// false.
		refPathParserPool.put(srcPos, tarPos);
		List<String> pahList = new ArrayList<>(16);
		// The search starts from srcPos with an empty path, so a cycle is found when some position
		// comes back onto the current path.
		if(checkCircularReference(srcPos, pahList)) {
			circularRefSet.add(srcPos);
			return false;
		}
			
		return true;
	}
	
	
	/**
	 * 沿引用路径递归查找，判断是否存在循环引用
	 * @param tarPos
	 * @param pahList 当前已经过的路径
	 * @return
	 */
	private boolean checkCircularReference(String tarPos,List<String> pahList) {
		// Reaching any position already marked as circular counts as a cycle, which cuts the
		// search short.
		if(circularRefSet.contains(tarPos))
			return true;
		
		Set<String> refPosSet = refPathParserPool.get(tarPos);
		if(CollectionUtils.isEmpty(refPosSet))
			return false;
		
		
		for(String refPos:refPosSet) {
			// The position is already on the current path, so the walk has looped.
			if(pahList.contains(refPos)) {
				circularRefSet.add(refPos);
				return true;
			}
		
			pahList.add(refPos);
			if(checkCircularReference(refPos, pahList)) {
				circularRefSet.add(refPos);
				// The path entry is removed on both the return and the continue branches, keeping
				// pahList equal to the current depth-first path.
				pahList.remove(pahList.size()-1);
				return true;
			}
			pahList.remove(pahList.size()-1);
		}
		
		return false;
	}
	
	
	public void clear() {
		circularRefSet.clear();
		refPathParserPool.clear();
	}
	
	/**
	 * 添加拓展对象
	 * @param key
	 */
	public void addUserObject(String key,Object value) {
		userObject.put(key, value);
	}
	
	public HashMultimap<String, Object> getUserObject() {
		return userObject;
	}
	
	public Set<Object> getUserObject(String key) {
		return userObject.get(key);
	}
	
	/**
	 * 获取唯一属性 key必须是唯一的
	 * @param key
	 * @param <T>
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public  <T> T getProperty(String key) {
		// Returns an arbitrary element when the key holds several values, because HashMultimap
		// sets have no order. The key is expected to hold exactly one value.
		return (getUserObject(key) !=null && !getUserObject(key).isEmpty())?(T)getUserObject(key).iterator().next():null;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getUserObject(String key,CacheLoader<T> loader) {
		T value = getProperty(key);
		if(value ==null) {
			// A null result is not stored, so the loader runs again on the next call.
			value = loader.load();
			if(value !=null)
				addUserObject(key, value);
		}
		return value;
	}
	
	
	@SuppressWarnings("unchecked")
	public <T> T getUsetObjectFromCache(String key,GlobalCacheServiceHelper.ILoader<T> loader) {
		// Cached per thread under key. When the thread has a "cache_node_prefix", the value is
		// also shared through the global cache under "prefix_key". Otherwise the loader runs
		// directly.
		return ThreadCache.get(key, ()-> {
			String processId = (String)ThreadCache.get("cache_node_prefix");
			if(StringUtils.isEmpty(processId)){
				return loader.load();
			}
			return GlobalCacheServiceHelper.getCommonCache().getOrLoad(processId.concat("_").concat(key), loader);
		});

	}
	
	
	public DynamicObject getUser() {
		if(user ==null) {
			// Builds an unsaved bos_user object carrying only the current request user's id.
			user = BusinessDataServiceHelper.newDynamicObject("bos_user");
			user.set("id", RequestContext.get().getUserId());
		}
		return user;
	}

	
	/**
	 * 初始化损益结转方案，只保留打开状态的方案
	 */
	public void initLossCarrySchemes() {
		lossCarrySchemes =AdjustmentServiceHelper.getLossCarrySchemes(getSctx());

		lossCarrySchemes.removeIf(lossCarryScheme->!lossCarryScheme.isOpen());
	}

	/**
	 * Gives an empty list if initLossCarrySchemes has not been called.
	 */
	public List<LossCarryScheme> getLossCarrySchemes() {
		if (lossCarrySchemes== null){
			lossCarrySchemes= new ArrayList<>();
		}
		return lossCarrySchemes;
	}

	/**
	 * 校验该分录来源是否允许操作，不可追溯的来源返回false
	 */
	public boolean checkCanOperAutoElim(int entrysource) {
		if(entrySourceList == null) {
			entrySourceList = new ArrayList<>(4);
			
			// Each CM003 switch that is off blocks its matching entry sources. RULECREATE is
			// blocked in every case.
			if(!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue()))
			{
				entrySourceList.add(EntrySourceEnum.INVAUTOCREATE.getValue());
				entrySourceList.add(EntrySourceEnum.INVLINKAGECREATE.getValue());
			}
			
			if(!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INTEGRATIONAUTOCREATE.getBusinesstypevalue()))
			{
				entrySourceList.add(EntrySourceEnum.AUTOCREATE.getValue());
			}

			if(!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.CHECKAUTOCREATE.getBusinesstypevalue()))
			{
				entrySourceList.add(EntrySourceEnum.CHECKAUTOCREATE.getValue());
				entrySourceList.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
			}


			entrySourceList.add(EntrySourceEnum.RULECREATE.getValue());
		}
		
		
		return !entrySourceList.contains(entrysource);
	}
	
	public Date getNowTime() {
		return now;
	}

	public Long getCslId() {
		return cslId;
	}

	public void setCslId(Long cslId) {
		this.cslId = cslId;
	}

	@Override
    public Object clone() {
        try {
            // Object.clone copies the fields by reference, so the clone shares the pools, the
            // user-object multimap and the cached objects with this instance.
            return super.clone();
        } catch(CloneNotSupportedException e) {
        	return new AdjustOperationContext(0L);
        }
    }
	
	
}
