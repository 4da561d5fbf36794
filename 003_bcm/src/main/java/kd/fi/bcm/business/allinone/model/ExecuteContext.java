/*
 * Holds the parameters and switches for one run: the model, org, year, period and scenario passed
 * to the constructor, plus flags, scope lists, report objects and a progress id set through
 * setters. It round-trips through JSON: toString writes the object with JSONUtils, and cast2Self
 * reads it back through the Jackson creator constructor. The error-message set and the
 * custom-parameter map stay null until first used. Instances are mutable and have no
 * synchronization, and getters return the stored objects themselves, so changes made through them
 * are visible to every holder of the context.
 */
package kd.fi.bcm.business.allinone.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.computing.util.ScriptDebugLogInfoUtil;

public class ExecuteContext  implements Serializable {
    private static final long serialVersionUID = 1L;
    private SimpleItem model;
    private SimpleItem org;
    private SimpleItem fy;
    private SimpleItem period;
    private SimpleItem scenario;
    /**
     * Set only by the constructor and exposed as the JSON property forceExec through
     * isForceExec(); no setter exists, so it cannot change after creation.
     */
    private boolean isForceExec = false;
    private boolean isCsl = false;
    private boolean isSingleCalc = false;
    private boolean isCslInOne = false;
    // 目前用来区分合并运行和合并运行触发合并补提
    private boolean isBatchExec = false;
    // 是否是合并运行入口发起
    private boolean isEntryCtx = false;
    
    private boolean isFromRpt = false;
    /**
     * 设置是否报表侧在单张合并发品未制作运行时的入口
     */
    private boolean isMergeSum = false;
    /**
     * Boxed Long, so it stays null until setEntryOrgId is called, and callers that unbox it must
     * check for that first.
     */
    private Long entryOrgId;

    // 合并范围，主要是内部抵消、合并补提
    private List<Long> tempids;
    /**
     * Maps each key to a set of strings; main shows the shape, for example {"ffff": {"ffff",
     * "ddd"}}.
     */
    private Map<String, Set<String>> tmpscope;


    /**
     * Each pair holds a Long and a String; the list is stored and returned as given, with no copy.
     */
    private List<Pair<Long, String>> nowPaths;
    /**
     * Null until appendErrorMsg or getErrorMsg creates it; being a set, duplicate messages
     * collapse into one entry.
     */
    private Set<String> errorMsg;
 
    /**
     * Defaults to true, unlike most flags here, which default to false.
     */
    private boolean needOutputLog = true;
    
    /**
     * Free-form extra parameters used through put and get; created on the first put.
     */
    private Map<Object, Object> customParams;
    
    private Long userId;
    
    private String templateNumber;

    /**
     * The array reference is stored and returned as is.
     */
    private DynamicObject[] reports;
    //合并运行进度条id
    private long progressId;
    
    /**
     * 是否跳过传递数据的工作流校验
     */
    private boolean isSkipEcRule = false;
    /**
     * 是否跳过传递抵消表的工作流校验
     */
    private boolean isSkipPcRule = false;
    /**
     * 是否跳过检查项检查
     */
    private boolean isSkipCheck = false;
	 /**
     * 是否跳过系统内部投资抵消
     */
    private boolean isSkipInvElim = false;

    /**
     * 是否跳过系统内部往来抵消
     */
    private boolean isSkipCommPaperElim = false;

    /**
     * 是否跳过系统内部利息生成
     */
    private boolean isSkipIntrElim = false;

	/**
	 * 是否执行跨年折算业务
     */
	private boolean isMergeAll = true;
    //跨年折算合并范围
    private String cvtScope;

	
    /**
     * The JSON names match the getters, for example forceExec matches isForceExec(), so a document
     * written by toString supplies these six values when it is parsed back.
     */
    @JsonCreator
    public ExecuteContext(@JsonProperty("model") SimpleItem model,
            @JsonProperty("org") SimpleItem org, @JsonProperty("fy") SimpleItem fy,
            @JsonProperty("period") SimpleItem period,
            @JsonProperty("scenario") SimpleItem scenario,
            @JsonProperty("forceExec") boolean isForceExec) {
        this.org = org;
        this.fy = fy;
        this.period = period;
        this.scenario = scenario;
        this.model = model;
        this.isForceExec = isForceExec;
    }
    
    
    public boolean isNeedOutputLog() {
		return needOutputLog;
	}

	public void setNeedOutputLog(boolean needOutputLog) {
		this.needOutputLog = needOutputLog;
	}

	public SimpleItem getOrg() {
        return org;
    }

    /**
     * Replacing the org also changes the log key that getBizRuleLogInfos builds from its number.
     */
    public void setOrg(SimpleItem o) {
        org = o;
    }

    public SimpleItem getFy() {
        return fy;
    }

    public SimpleItem getPeriod() {
        return period;
    }

    public SimpleItem getScenario() {
        return scenario;
    }
    
    public void setScenario(SimpleItem s) {
        scenario = s;
    }
    
    public SimpleItem getModel() {
        return model;
    }

    public boolean isForceExec() {
        return isForceExec;
    }

    public boolean isCsl() {
        return isCsl;
    }

    public void setCsl(boolean csl) {
        this.isCsl = csl;
    }

    public boolean isSingleCalc() {
        return isSingleCalc;
    }

    public void setSingleCalc(boolean singleCalc) {
        this.isSingleCalc = singleCalc;
    }

    public boolean isCslInOne() {
        return isCslInOne;
    }

    public void setCslInOne(boolean cslInOne) {
        this.isCslInOne = cslInOne;
    }
    
    
    public boolean isBatchExec() {
        return isBatchExec;
    }

    public void setBatchExec(boolean isBatchExec) {
        this.isBatchExec = isBatchExec;
    }

    
    public long getProgressId() {
        return progressId;
    }

    public void setProgressId(long proid) {
        this.progressId = proid;
    }
    
    
    
    public boolean isSkipEcRule() {
		return isSkipEcRule;
	}

	public void setSkipEcRule(boolean isSkipEcRule) {
		this.isSkipEcRule = isSkipEcRule;
	}

	
	public boolean isSkipPcRule() {
		return isSkipPcRule;
	}

	public void setSkipPcRule(boolean isSkipPcRule) {
		this.isSkipPcRule = isSkipPcRule;
	}

	
    public boolean isSkipCheck() {
		return isSkipCheck;
	}

	public void setSkipCheck(boolean isSkipCheck) {
		this.isSkipCheck = isSkipCheck;
	}


    public boolean isSkipInvElim() {
        return isSkipInvElim;
    }


    /**
     * 是否通过实体合并范围触发的合并计算
     */
    public boolean isEntryCtx() {
        return isEntryCtx;
    }

    public void setEntryCtx(boolean ec) {
        isEntryCtx = ec;
    }

    public boolean isFromRpt() {
		return isFromRpt;
	}

	public void setFromRpt(boolean isFromRpt) {
		this.isFromRpt = isFromRpt;
	}


	
    public boolean isMergeSum() {
		return isMergeSum;
	}


	public void setMergeSum(boolean isSumMergeRpt) {
		this.isMergeSum = isSumMergeRpt;
	}
	
    public List<Long> getTempids() {
        return tempids;
    }


    /**
     * Keeps the caller's list reference, so later changes to that list show up in the context.
     */
    public void setTempids(List<Long> tempids) {
        this.tempids = tempids;
    }

    public Map<String, Set<String>> getTmpscope() {
        return tmpscope;
    }

    public void setTmpscope(Map<String, Set<String>> tmpscope) {
        this.tmpscope = tmpscope;
    }

    public void setSkipInvElim(boolean isSkipGenInvElim) {
        this.isSkipInvElim = isSkipGenInvElim;
    }

    public boolean isSkipCommPaperElim() {
        return isSkipCommPaperElim;
    }

    public void setSkipCommPaperElim(boolean skipCommPaperElim) {
        isSkipCommPaperElim = skipCommPaperElim;
    }

    public boolean isSkipIntrElim() {
        return isSkipIntrElim;
    }

    public void setSkipIntrElim(boolean skipIntrElim) {
        this.isSkipIntrElim = skipIntrElim;
    }

    public List<Pair<Long, String>> getNowPaths() {
        return nowPaths;
    }

    public void setNowPaths(List<Pair<Long, String>> nowPaths) {
        this.nowPaths = nowPaths;
    }

    public boolean isMergeAll() {
        return isMergeAll;
    }

    public void setMergeAll(boolean mergeAll) {
        isMergeAll = mergeAll;
    }

    /**
     *
     * <B>Description:  </B>错误日志追加
     * @param msg
     */
    public void appendErrorMsg(Set<String> msg) {
        // Creates the set lazily with a small initial capacity; a null msg makes addAll throw a
        // NullPointerException.
        if(errorMsg == null) {
            errorMsg = new HashSet<>(4);
        }
        this.errorMsg.addAll(msg);
    }

    /**
     * Never returns null, and returns the live set, so anything a caller adds to it becomes part
     * of the context's errors.
     */
    public Set<String> getErrorMsg() {
        if(errorMsg == null) {
            errorMsg = new HashSet<>(4);
        }
        return this.errorMsg;
    }


    @JsonIgnore
    public String  getBizRuleLogInfos(){
        return ScriptDebugLogInfoUtil.getCollectLogs( progressId + "|" + this.getOrg().number);

    }


    @Override
    public String toString() {
        // An IOException from serialization is rethrown as an unchecked KDBizException with an
        // empty error code and the IOException's message.
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }


    /**
     * Parses JSON written by toString back into a new context; a parse failure is wrapped in a
     * KDBizException the same way as in toString.
     */
    public static ExecuteContext cast2Self(String json) {
        try {
            return JSONUtils.cast(json, ExecuteContext.class);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }
    
    
    /**
     * Creates the map on the first call; a HashMap accepts a null key and null values, and a
     * second put with the same key replaces the earlier value.
     */
    public <K, V> void put(K k, V v) {
    	if (customParams == null) {
    		customParams = new HashMap<>(16);
		}
    	customParams.put(k, v);
    }
    
    
    /**
     * Returns null both when nothing was ever put and when the key is absent. The cast is
     * unchecked, so if V does not match the stored value's type, a ClassCastException appears
     * where the caller uses the result, not here.
     */
    public <K, V> V get(K k) {
    	if (customParams == null) {
    		return null;
    	}
    	return (V) customParams.get(k);
    }


    public Long getEntryOrgId() {
        return entryOrgId;
    }

    public void setEntryOrgId(Long entryOrgId) {
        this.entryOrgId = entryOrgId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public DynamicObject[] getReports() {
        return reports;
    }

    public void setReports(DynamicObject[] reports) {
        this.reports = reports;
    }


    public String getCvtScope() {
        return cvtScope;
    }

    public void setCvtScope(String cvtScope) {
        this.cvtScope = cvtScope;
    }

    /**
     * Builds a context with a single SimpleItem and no other dimensions, sets several flags, the
     * temp ids and a one-entry scope, then writes it to JSON and parses it back.
     */
    public static void main(String[] args) throws IOException {
        SimpleItem org = SimpleItem.newOne(9999L, "dfs");
        ExecuteContext ctx = new ExecuteContext(org,null,null,null,null,false);
        ctx.setSingleCalc(true);
        ctx.setCslInOne(false);
        ctx.setEntryCtx(true);
        ctx.setTempids(Arrays.asList(999L, 888L));
        ctx.setFromRpt(true);
        Map<String, Set<String>> scope = new HashMap<>(16);
        Set<String> v = scope.computeIfAbsent("ffff", k -> new HashSet<>(16));
        v.add("ffff");
        v.add("ddd");
        ctx.setTmpscope(scope);

        String json = ctx.toString();
        ctx = JSONUtils.cast(json, ExecuteContext.class);
    }

}
