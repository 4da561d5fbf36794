/*
 * Serializable holder for the inputs and working state of one data collection run: the dcs array,
 * template and dimension maps, scenario/fy/period/currency names and ids, flags, and a result map.
 * getDimensionText and getAllDimensionText turn the per-template maps into "key:value" text, and
 * getDimensionText caches dimension short numbers in shortNumbers. getSortTempids lazily builds
 * the ordered template id list through sortTmp, which queries bcm_templateentity and
 * bcm_datacollectorder. Before the first getSortTempids call, set modelid, fyid, periodid,
 * allExcuteTempIds, reportMap, isSort, isReCollect and realselectTmp, because the computed list is
 * cached and never rebuilt.
 */
package kd.fi.bcm.business.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;

public class DataCollectModel implements Serializable{

	private static final long serialVersionUID = 1L;


	private DynamicObject[] dcs;



	private Map<Long,List<String>> relation;



	private String scenario;



	private String fy;



	private String period;



	private String currency;



	private long fyid;


 	private Long scenarioid;

	private long periodid;



	private long currencyId;



	private String modelDy;

	private long modelid;



	private Map<Long,List<String>> idRowCols;



	/**
	 * Keyed by template id; each inner map goes from dimension number to the text that
	 * getAllDimensionText prints after it.
	 */
	private Map<Long,Map<String,String>> idMap;



	/**
	 * Keyed by the string templateId + "||" + orgNum, as getDimensionText builds it; inner maps go
	 * from dimension number to member text.
	 */
	private Map<String,Map<String,String>> idMaps;



	private List<DynamicObject> list;



	private String userId;
	
	private Map<String, String> errorDcs ;

	private boolean hasDim = true;

	private String msg;
	private Map<String, Object> result;

	private boolean withoutTmp;
	/**
	 * Cache from dimension number to short number, filled by getDimensionText. Both constructors
	 * create it, so it is non-null unless a setter-free path such as deserialization of a null
	 * value replaces it.
	 */
	private Map<String,String> shortNumbers;
	private List<Long> allExcuteTempIds;

	/**
	 * Null means "not yet computed"; getSortTempids fills it once through sortTmp and then returns
	 * the cached list.
	 */
	private List<Long> sortTempids;
	/**
	 * When false, sortTmp skips all queries and sortTempids ends up as an empty list.
	 */
	private boolean isSort = false;
	/**
	 * Chooses which list sortTmp keeps: true keeps every mapped template, false drops the
	 * templates whose report is in WEAVING status.
	 */
	private boolean isReCollect = true;
    private Map<Long, DynamicObject> reportMap;
	private boolean fromRpt = false;
	/**
	 * Templates listed here are never placed in the weaving list, so they stay in the
	 * not-recollect list even when their report is WEAVING.
	 */
	private Collection<Long> realselectTmp;

	/**
	 * Transient, so it is not serialized; after Java deserialization it is null because field
	 * initializers and these constructors do not run.
	 */
	private transient Map<String, SaveCommandInfo> temCmdInfos = new HashMap<String,SaveCommandInfo>();



    private transient Map<String, CellSet> temCellSets = new HashMap<String,CellSet>();


	/**
	 * Leaves every other field at its default: ids 0, references null, hasDim and isReCollect
	 * true.
	 */
	public DataCollectModel(){
		this.temCmdInfos = new HashMap<String,SaveCommandInfo>();
		this.temCellSets = new HashMap<String,CellSet>();
		shortNumbers = new HashMap<>();
	}

	/**
	 * Stores the passed references as they are; ids, currency, modelid and the flags keep their
	 * defaults until their setters are called.
	 */
	public DataCollectModel(DynamicObject[] dcs,Map<Long,List<String>> relation, String scenario, String fy, String period,String modelDy,Map<Long,List<String>> idRowCols,Map<Long,Map<String,String>> idMap,List<DynamicObject> list) {
		this.dcs = dcs;
		this.relation = relation;
		this.scenario = scenario;
		this.fy = fy;
		this.period = period;
		this.modelDy = modelDy;
		this.idRowCols = idRowCols;
		this.idMap = idMap;
		this.list = list;
        this.temCmdInfos = new HashMap<String,SaveCommandInfo>();
        this.temCellSets = new HashMap<String,CellSet>();
        this.shortNumbers = new HashMap<>();
	}

	public DynamicObject[] getDcs() {
		return dcs;
	}

	public void setDcs(DynamicObject[] dcs) {
		this.dcs = dcs;
	}


	 public Map<Long,List<String>> getRelation() {
		return relation;
	}

	 public void setRelation(Map<Long,List<String>> relation) {
		this.relation = relation;
	 }

	public String getScenario() {
		return scenario;
	}
	public void setScenario(String scenario) {
		this.scenario = scenario;
	}

    public Long getScenarioid() {
        return scenarioid;
    }

    public void setScenarioid(Long scenarioid) {
        this.scenarioid = scenarioid;
    }

    public String getFy() {
		return fy;
	}

	public void setFy(String fy) {
		this.fy = fy;
	}

	/**
	* @Description: 币别
	*/

	public void setCurrency(String currency) {
		this.currency =currency;
	}

	public String getCurrency() {
    	return this.currency;
	}

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getModelid() {
		return modelid;
	}

	public void setModelid(long modelid) {
		this.modelid = modelid;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getModelDy() {
		return modelDy;
	}

	public void setModelDy(String modelDy) {
		this.modelDy = modelDy;
	}

	public Map<Long,List<String>> getIdRowCols() {
		return idRowCols;
	}

	public void setIdRowCols(Map<Long,List<String>> idRowCols) {
		this.idRowCols = idRowCols;
	}

	public Map<Long,Map<String,String>> getIdMap() {
		return idMap;
	}

	public void setIdMap(Map<Long,Map<String,String>> idMap) {
		this.idMap = idMap;
	}

	public List<DynamicObject> getList() {
		return list;
	}

	public void setList(List<DynamicObject> list) {
		this.list = list;
	}

	public Map<String, SaveCommandInfo> getTemCmdInfos() {
		return temCmdInfos;
	}

	public void setTemCmdInfos(Map<String, SaveCommandInfo> temCmdInfos) {
		this.temCmdInfos = temCmdInfos;
	}
	public Map<String, CellSet> getTemCellSets() {
		return temCellSets;
	}

	public void setTemCellSets(Map<String, CellSet> temCellSets) {
		this.temCellSets = temCellSets;
	}

    public long getFyid() {
        return fyid;
    }

    public void setFyid(long fyid) {
        this.fyid = fyid;
    }

    public long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(long periodid) {
        this.periodid = periodid;
    }
    
    public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
	/**
	 * Joins each entry of idMap.get(temid) as "number:value,", then cuts at the last comma, e.g.
	 * {A=x, B=y} gives "A:x,B:y" in keySet order. The template's map must exist and hold at least
	 * one entry, since substring(0, -1) throws on an empty builder.
	 */
	public String getAllDimensionText(Long temid) {
		StringBuilder sb = new StringBuilder();
		for(String dimNum : getIdMap().get(temid).keySet()) {
			sb.append(dimNum).append(':').append(this.getIdMap().get(temid).get(dimNum)).append(',');
		}
		return sb.toString().substring(0, sb.lastIndexOf(","));
	}

	/**
	* @Description: 获取当前模板中，当前组织在所有的维度的成员 排除掉公司、年度、期间
	*/
	public String getDimensionText(Long temid,String orgNum) {
		StringBuilder sb = new StringBuilder();
		// Looks up the map for key temid + "||" + orgNum, e.g. 101 and "ORG1" give "101||ORG1";
		// the map must exist for that key.
		for(String dimNum : getIdMaps().get(temid+"||"+orgNum).keySet()) {
			if(!PresetConstant.ENTITY_DIM.equals(dimNum) &&
			  !PresetConstant.FY_DIM.equals(dimNum) && !PresetConstant.PERIOD_DIM.equals(dimNum)){
				// Each dimension number is resolved at most once per instance, because even a null
				// short number is stored and containsKey then stays true.
				if(!shortNumbers.containsKey(dimNum)) {
					String shortNumber = DimTypesEnum.getShortNumberByNumber(dimNum);
					if(StringUtils.isEmpty(shortNumber)) {
						// Falls back to the bcm_dimension row of this model with the same number;
						// queryOne's result is read directly, so that row must exist.
						QFilter qf1 = new QFilter("model", "=", getModelid());
						QFilter qf2 = new QFilter("number", "=", dimNum);
						DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "ShortNumber", new QFilter[] {qf1,qf2});
						shortNumber = dim.getString("ShortNumber");
					}
					shortNumbers.put(dimNum, shortNumber);
				}
				String shortNumber = shortNumbers.get(dimNum);
				sb.append(shortNumber).append(':').append(this.getIdMaps().get(temid+"||"+orgNum).get(dimNum)).append(',');
			}
		}
		// At least one dimension other than the entity, FY and period dimensions must be present,
		// or the empty builder makes substring(0, -1) throw.
		return sb.toString().substring(0, sb.lastIndexOf(","));
	}



	public Map<String, Map<String, String>> getIdMaps() {
		return idMaps;
	}



	public void setIdMaps(Map<String, Map<String, String>> idMaps) {
		this.idMaps = idMaps;
	}

	public Map<String,String> getErrorDcs() {
		return errorDcs;
	}

	public void setErrorDcs(Map<String,String> errorDcs) {
		this.errorDcs = errorDcs;
	}
	
	public boolean isHasDim() {
		return hasDim;
	}
	public void setHasDim(boolean hasDim) {
		this.hasDim = hasDim;
	}



	public String getMsg() {
		return msg;
	}



	public void setMsg(String msg) {
		this.msg = msg;
	}



	public Map<String, Object> getResult() {
		return result;
	}



	public void setResult(Map<String, Object> result) {
		this.result = result;
	}
	/**
	 * Creates the result map on first use, so callers can add without calling setResult first.
	 */
	public void addResult(String key, Object value) {
		if(this.result == null) {
			this.result = new HashMap<String,Object>();
		}

		this.result.put(key, value);
	}

	public void setWithoutTmp(boolean withoutTmp) {
		this.withoutTmp = withoutTmp ;
	}
	public boolean isWithoutTmp() {
		return withoutTmp;
	}

	public List<Long> getAllExcuteTempIds() {
		return allExcuteTempIds;
	}

	public void setAllExcuteTempIds(List<Long> allExcuteTempIds) {
		this.allExcuteTempIds = allExcuteTempIds;
	}

	/**
	 组合要执行数据处理的模板
	 */
	private void sortTmp() {

		if (isSort) {
			// Chain: the distinct groups of the executed templates give the largest setorder among
			// those groups, and every order row of the model up to that setorder is then read in
			// ascending setorder.
			Set<Long> groupIds = getGroupIds();
			int maxNum = getMaxNum(groupIds);
			DynamicObjectCollection allSortGroups = getAllSortGroups(maxNum);

			// Maps each group to the template id valid for fyid and periodid; order rows whose
			// group has no such template are skipped below.
			Map<String, Long> map = getMap();//SRC->SHOW
			List<Long> isReCollectTempIds = new ArrayList<>(10);
			List<Long> isNotReCollectTempIds = new ArrayList<>(10);
			List<Long> isWeavingTempIds = new ArrayList<>(10);
			for (DynamicObject sortGroup : allSortGroups) {
				String group = sortGroup.getString("group");
				Long templateid = map.get(group);
				if (templateid == null) {
					continue;
				}
				// A template is appended once for each order row that maps to it, in setorder
				// order, to both candidate lists.
				isReCollectTempIds.add(templateid);
				isNotReCollectTempIds.add(templateid);
				String reportStatus =  ReportStatusEnum.UNWEAVE.status();
				// reportMap must be non-null here; a template with no report counts as UNWEAVE and
				// so is never treated as weaving.
				if(null != reportMap.get(templateid)){
					reportStatus = reportMap.get(templateid).getString("reportstatus");
				}


				if (realselectTmp != null && realselectTmp.contains(templateid)){//如果手动选择了表页确认数据/处理数据
					continue;
				}else if (StringUtils.isEmpty(reportStatus) ||
				!reportStatus.equals(ReportStatusEnum.WEAVING.status()) ) {
					continue;

				}
				isWeavingTempIds.add(templateid);

			}
			// Example: order rows map to 11, 12 and 13, and only 12's report is WEAVING and
			// unselected; then the recollect list is [11,12,13] and the not-recollect list is
			// [11,13].
			isNotReCollectTempIds.removeAll(isWeavingTempIds);
			if (isSort) {
				 if (isReCollect) {
					sortTempids = isReCollectTempIds;
				}else {
					sortTempids = isNotReCollectTempIds;
				}
			}

		}

		// Guarantees a non-null list, so getSortTempids never calls sortTmp a second time.
		if (sortTempids==null) {
			sortTempids = new ArrayList<Long>();
		}

	}

	/**
	 * 获取传递过来的模型ID下所有的分组ID并去重
	 * @return
	 */
	private Set<Long> getGroupIds(){
		// allExcuteTempIds must be set before this runs; the Set drops repeated group ids.
		QFilter modelQFilter = new QFilter("model", "=", modelid);
		QFilter idQFilters = new QFilter("id", "in", allExcuteTempIds);
		String selectFields = "id,group";
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter[]{modelQFilter,idQFilters}, null);
		Set<Long> groupIds = Sets.newHashSet();
		queryResult.forEach(c->{
			Long groupId = c.getLong("group");
			groupIds.add(groupId);
		});
		return groupIds;
	}

	/**
	 * 获取组示表中相同数据匹配条件分类下模板数据的设置顺序的最大值
	 * @param groupIds
	 * @return
	 */
	private int getMaxNum(Set<Long> groupIds){
		QFilter modelQFilter = new QFilter("model", "=", modelid);
		QFilter groupQFilter = new QFilter("group", "in", groupIds);
		String selectFields = "id,setorder";
		DynamicObjectCollection allGroupTemp = QueryServiceHelper.query("bcm_datacollectorder", selectFields, new QFilter[]{modelQFilter,groupQFilter}, "setorder asc");
		// Starts at 1, so the result is at least 1 even when no order rows match. For example,
		// setorders "2", "5" and "3" give 5. Each setorder string must parse as an int.
		int maxNum = 1;
		for (DynamicObject temp : allGroupTemp) {
			int setorder= Integer.parseInt(temp.getString("setorder"));
			maxNum = setorder>maxNum?setorder:maxNum;
		}
		return maxNum;
	}
	/**
	 * 根据模型以及设置顺序的最大值获取所有按设置顺序排序的分组数据
	 * @return
	 */
	private DynamicObjectCollection getAllSortGroups(int maxNum){
		QFilter modelQFilter = new QFilter("model", "=", modelid);
		String selectFields = "id,group,template";
		// Only model and setorder are filtered, not group, so rows of every group in the model
		// with setorder at or below maxNum are returned.
		QFilter maxQFilter = new QFilter("setorder", "<=", maxNum );
		DynamicObjectCollection allSortGroups = QueryServiceHelper.query("bcm_datacollectorder", selectFields, new QFilter[]{modelQFilter,maxQFilter}, "setorder asc");
		return allSortGroups;
	}

	/**
	 * 获取输入的模型下所有分组中的分录数据的数据并处理SRC和SHOW的关联，考虑到版本化数据的处理。
	 * @return
	 */
	private Map<String,Long> getMap(){
		QFilter modelQFilter = new QFilter("model", "=", modelid);
		String queryFields = "id,group";
		DynamicObjectCollection tempIds = QueryServiceHelper.query("bcm_templateentity", queryFields, new QFilter[]{modelQFilter}, null);
		Set<Long> templateIds = Sets.newHashSet();
		for (DynamicObject template : tempIds) {
			templateIds.add(template.getLong("id"));
		}
		// Gives, per source template id, the template id to use for fyid and periodid; source ids
		// without an entry are left out of the map.
		Map<Long, Long>  source2Right = TemplateUtils.getRightTplIdByVersioned(modelid, fyid, periodid, templateIds);
		Map<String, Long> map = new HashMap<>(10);
		for (DynamicObject template : tempIds) {
			Long sourceTempId = template.getLong("id");
			Long rightTempId = source2Right.get(sourceTempId);

			if (rightTempId != null) {
				// When several templates share a group, the later one in query order overwrites
				// the earlier, so the map keeps one template per group.
				map.put(template.getString("group"), rightTempId);
			}
		}
		return map;
	}

	/**
	 * Computes the list on the first call only; later flag changes do not affect the returned
	 * list.
	 */
	public List<Long> getSortTempids() {
		if (sortTempids==null) {
			sortTmp();
		}
		return sortTempids;
	}

	public boolean isSort() {
		return isSort;
	}

	public void setSort(boolean sort) {
		isSort = sort;
	}

	public void setReCollect(boolean reCollect) {
		isReCollect = reCollect;
	}

	public boolean isReCollect() {
		return isReCollect;
	}

    public Map<Long, DynamicObject> getReportMap() {
        return reportMap;
    }

    public void setReportMap(Map<Long, DynamicObject> reportMap) {
        this.reportMap = reportMap;
    }

	public void setFromRpt(boolean fromRpt) {
		this.fromRpt = fromRpt;
	}

	public boolean isFromRpt() {
		return fromRpt;
	}

	public void setRealselectTmp(Collection<Long> realselectTmp) {
		this.realselectTmp = realselectTmp;
	}

	public Collection<Long> getRealselectTmp() {
		return realselectTmp;
	}
}
