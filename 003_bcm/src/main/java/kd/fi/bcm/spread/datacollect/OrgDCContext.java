/*
 * Holds the state of one data-collection run for a single organisation. The constructor takes the
 * fixed members, then reads the organisation's own currency, its parent's currency and its
 * McStatus. getComMemMaps builds, once, a map for each template from dimension number to member
 * number. It rewrites "DC"/"PC" currencies, fills in missing year, period, scenario, entity and
 * currency from this context, and maps year and period through PeriodUtils. getCalCurrency then
 * reads those maps and caches one currency per template. Both need setAllExcuteTempIds called
 * first, and the currency rewrite reads baseOrgId, so setBaseOrgId should also come first.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 组织节点填报上下文模型类
 */
public class OrgDCContext extends AbstractContext {

	/**
	 * 数据归集币种：模板ID、币种（由于要判断币种的精度，所以传递整个SimpleItem）
	 */
	private Map<Long, SimpleItem> calCurrencys; 
	/**
	 * 本位币
	 */
	private String ec;
	/**
	 * 父币种
	 */
	private String pc;
	/**
	 * 填报主体ID
	 */
	private long orgId;
	
	/**
	 * 权限组织的基础ID
	 */
	private long baseOrgId;

	/**
	 * 填报主体NUMBER
	 */
	private String org;

	/**
	 * 无权限的父环境业务单元
	 */
	private Set<String> noPermOrgs;

	/**
	 * Set and read only through its getter and setter; nothing in this class uses it.
	 */
	private Set<String> rateOgrs;
	private SpreadManager spreadManager;
	// 不带模板加载
	private boolean withoutTmp;
	/**
	 * 各模板的维度成员
	 */
	private Map<Long, Map<String, String>> comMemMaps;
	/**
	 * These defaults take effect unless a caller changes them: sorting is off and re-collection is
	 * on.
	 */
	private boolean isSort = false;
	private boolean isReCollect = true;
	
	private String userId;
	
	private Map<String, Object> result;
	
	private List<Long> allExcuteTempIds;
	
	/**
	 * Plain counters that callers update through the setters; this class never changes them.
	 */
	private int failacctSum = 0;
	
	private int successacctSum = 0;

	private int tipLogSum = 0;
	
	private Collection<Long> realselectTmp;
	
	private McStatus mc;
	
	/**
	 * Both per-template maps start empty rather than null, so callers can put into them without a
	 * null check unless a setter replaces them.
	 */
	private transient Map<Long, SaveCommandInfo> temCmdInfos = new HashMap<Long, SaveCommandInfo>();
	
	private transient Map<Long, CellSet> temCellSets = new HashMap<Long, CellSet>();

	private boolean hasDim = true;
	
	private boolean ignoreError = false;
	
	private Long group = 0L;
	
	/**
	 * Cache keyed by string and filled by callers; it starts empty.
	 */
	private Map<String, DataTypeAcctCacheInfo> cachemap = new HashMap<>(16);

	/**
	 * The org id is parsed from its toString(), so any id whose text is a valid long is accepted.
	 * init() runs last because it needs the model, fy, period and org already set.
	 */
	public OrgDCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
		super(model, scenario, fy, period);
		this.org = org.number;
		this.orgId = Long.parseLong(org.id.toString());
		this.userId = RequestContext.get().getUserId();	
		init();
	}
	
	private void init() {
		// The org member must exist in the model and must have a parent node, because the parent's
		// currency becomes pc.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelNum(), Long.valueOf(getOrgId()));
		ec = orgNode.getCurrency();
		pc = orgNode.getParent().getCurrency();
		mc = McStatus.getMcStatus(getModelId(), getOrgId(), getScenarioId(), getFyId(), getPeriodId());
	}

	/**
	 * Resolves the currency of every executed template on the first call, caches it, and never
	 * rebuilds it. Each template id must have an entry in getComMemMaps(), or the lookup throws.
	 * Example: a template whose currency member is "USD" gets "USD", while one with no currency or
	 * "EC" gets ec.
	 */
	public SimpleItem getCalCurrency(long tmpId) {
		if (calCurrencys == null) {
			calCurrencys = new HashMap<Long, SimpleItem>(16);

			for (long tmp : getAllExcuteTempIds()) {
				String curnumber = ec;
				if (getComMemMaps().get(tmp).containsKey(DimTypesEnum.CURRENCY.getNumber())
						&& !"EC".equals(getComMemMaps().get(tmp).get(DimTypesEnum.CURRENCY.getNumber()))) {
					curnumber = getComMemMaps().get(tmp).get(DimTypesEnum.CURRENCY.getNumber());
				}
				// "DC" can still be here when getComMemMaps had no entity key at rewrite time.
				// Without a process member it falls back to ec; with one, the currency comes from
				// TransMemberUtil for this org, fiscal year and period.
				if ("DC".equals(curnumber)) {
					// 将币种穿透到指定业务单元，不能获取组织的币种，业务单元可以不在组织体系上
					String pbNum = getComMemMaps().get(tmp).get(DimTypesEnum.PROCESS.getNumber());
					if (StringUtils.isEmpty(pbNum)) {
						curnumber = ec;
					}else{
						Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getModelNum(), getOrgId(),
								pbNum, "DC", getFyId(), getPeriodId());
						curnumber = msg.p2;
					}
				} else if ("PC".equals(curnumber)) {
					// For "PC", the entity row is looked up by org number and model, excluding
					// storagetype "3". The currency number is then read from its parent row.
					QFilter filter1 = new QFilter("number", "=", getOrg());
					QFilter filter2 = new QFilter("model.number", "=", getModelNum());
					QFilter filter3 = new QFilter("storagetype", "!=", "3");
					DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
							"parent.currency", new QFilter[] { filter1, filter2, filter3 });
					filter1 = new QFilter("id", "=", dy.getLong("parent.id"));
					dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "currency.number",
							new QFilter[] { filter1 });
					curnumber = dy.getString("currency.number");
				}
				// The stored id is the currency member found by number in this model, so that
				// number must exist there.
				calCurrencys.put(tmp,
						SimpleItem.newOne(
						MemberReader.findCurrencyMemberByNum(getModelNum(), curnumber).getId(),
						curnumber));
			}
		}
		return calCurrencys.get(tmpId);
	}
	
	/**
	 * 获取各模板的维度成员
	 */
	public Map<Long, Map<String, String>> getComMemMaps() {
		// Built once from DataCollectUtil for the executed templates. setComMemMaps can replace
		// the result, but it does not clear an already built currency cache.
		if (comMemMaps == null) {
			comMemMaps = DataCollectUtil.collectPageSelect(getModelNum(), getOrg(), getAllExcuteTempIds());
			//将币种穿透到指定业务单元的维度替换掉原币
			for (Map.Entry<Long, Map<String, String>> tem2dims : comMemMaps.entrySet()) {
				Map<String, String> dims2memnum = tem2dims.getValue();
				String currencyNum = DimTypesEnum.CURRENCY.getNumber();
				// The rewrite runs only when entity, currency and process are all keys and the
				// currency is "DC" or "PC". The currency is then replaced by the second value of
				// the TransMemberUtil pair.
				if (dims2memnum.keySet().containsAll(EFFECT_CURRENCY_DIM) && TRANS_CURRENCY.contains(dims2memnum.get(currencyNum))) {
					Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getBaseOrgId(),
							dims2memnum.get(DimTypesEnum.PROCESS.getNumber()), dims2memnum.get(currencyNum), 0L, 0L);
					dims2memnum.put(currencyNum, pair.p2);
				}
			}
			/**
			 * 此处要注意： 当一个模板有多个接收主表的时候 
			 * 1.如果取数据进行归集加载,则有可能存在年度、期间、情景缺失的情况； 
			 * 2.如果切换情景维度进行归集加载,则成员父子关系可能不一致；均需要处理
			 */
			for (Map<String, String> map : comMemMaps.values()) {
				if (map.get(DimTypesEnum.YEAR.getNumber()) == null) {
					map.put(DimTypesEnum.YEAR.getNumber(), getFyNum());
				}
				if (map.get(DimTypesEnum.PERIOD.getNumber()) == null) {
					map.put(DimTypesEnum.PERIOD.getNumber(), getPeriodNum());
				}
				if (map.get(DimTypesEnum.SCENARIO.getNumber()) == null) {
					map.put(DimTypesEnum.SCENARIO.getNumber(), getScenariodNum());
				}
				if (map.get(DimTypesEnum.ENTITY.getNumber()) == null) {
					map.put(DimTypesEnum.ENTITY.getNumber(), getOrg());
				}
				// A null or "EC" currency becomes this org's own currency, so later steps never
				// see "EC".
				if(map.get(DimTypesEnum.CURRENCY.getNumber()) == null || "EC".equals(map.get(DimTypesEnum.CURRENCY.getNumber()))) {
					map.put(DimTypesEnum.CURRENCY.getNumber(), getEc());
				}
				// Both year and period are always replaced with the PeriodUtils result, resolved
				// against this context's year and period. An empty Optional throws here.
				Optional<String> specificFy = PeriodUtils.trans2SpecificFy(getModelNum(), getFyNum(),
						map.get(DimTypesEnum.YEAR.getNumber()));
				Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(getModelNum(), getPeriodNum(),
						map.get(DimTypesEnum.PERIOD.getNumber()), true);
				map.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
				map.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());
			}
		}
		return comMemMaps;
	}

	
	public String getPc() {
		return pc;
	}

	public void setComMemMaps(Map<Long, Map<String, String>> comMemMaps) {
		this.comMemMaps = comMemMaps;
	}

	public long getCurrencyId(long tmpId) {
		return (Long) this.getCalCurrency(tmpId).id;
	}

	public String getCurrency(long tmpId) {
		return this.getCalCurrency(tmpId).number;
	}

	public String getEc() {
		return ec;
	}

	public SpreadManager getSpreadManager() {
		return spreadManager;
	}

	public void setSpreadManager(SpreadManager spreadManager) {
		this.spreadManager = spreadManager;
	}

	public void setWithoutTmp(boolean withoutTmp) {
		this.withoutTmp = withoutTmp;
	}

	public boolean isWithoutTmp() {
		return withoutTmp;
	}

	public long getOrgId() {
		return orgId;
	}

	public String getOrg() {
		return org;
	}

	public Set<String> getNoPermOrgs() {
		return noPermOrgs;
	}

	public void setNoPermOrgs(Set<String> noPermOrgs) {
		this.noPermOrgs = noPermOrgs;
	}

	public Set<String> getRateOgrs() {
		return rateOgrs;
	}

	public void setRateOgrs(Set<String> rateOgrs) {
		this.rateOgrs = rateOgrs;
	}

	public boolean isReCollect() {
		return isReCollect;
	}

	public boolean isSort() {
		return isSort;
	}

	public void setReCollect(boolean reCollect) {
		this.isReCollect = reCollect;
	}

	public void setSort(boolean sort) {
		this.isSort = sort;
	}

	public Map<Long, SaveCommandInfo> getTemCmdInfos() {
		return temCmdInfos;
	}
	
	public void setTemCmdInfos(Map<Long, SaveCommandInfo> temCmdInfos) {
		this.temCmdInfos = temCmdInfos;
	}

	public Map<Long, CellSet> getTemCellSets() {
		return temCellSets;
	}

	public void setTemCellSets(Map<Long, CellSet> temCellSets) {
		this.temCellSets = temCellSets;
	}
	
	public String getUserId() {
		return userId;
	}

	/**
	 * Created lazily, so this never returns null.
	 */
	public Map<String, Object> getResult() {
		if(result == null){
			result = new HashMap<>();
		}
		return result;
	}

	public boolean isHasDim() {
		return hasDim;
	}

	public void setHasDim(boolean hasDim) {
		this.hasDim = hasDim;
	}

	public List<Long> getAllExcuteTempIds() {
		return allExcuteTempIds;
	}

	public void setAllExcuteTempIds(List<Long> allExcuteTempIds) {
		this.allExcuteTempIds = allExcuteTempIds;
	}

	public int getFailacctSum() {
		return failacctSum;
	}

	public void setFailacctSum(int failacctSum) {
		this.failacctSum = failacctSum;
	}

	public int getTipLogSum() {
		return tipLogSum;
	}

	public void setTipLogSum(int tipLogSum) {
		this.tipLogSum = tipLogSum;
	}

	public int getSuccessacctSum() {
		return successacctSum;
	}

	public void setSuccessacctSum(int successacctSum) {
		this.successacctSum = successacctSum;
	}

	public Collection<Long> getRealselectTmp() {
		return realselectTmp;
	}

	public void setRealselectTmp(Collection<Long> realselectTmp) {
		this.realselectTmp = realselectTmp;
	}

	public McStatus getMc() {
		return mc;
	}

	public long getBaseOrgId() {
		return baseOrgId;
	}

	public void setBaseOrgId(long baseOrgId) {
		this.baseOrgId = baseOrgId;
	}
	
	public boolean isIgnoreError() {
		return ignoreError;
	}

	public void setIgnoreError(boolean ignoreError) {
		this.ignoreError = ignoreError;
	}

	public Long getGroup() {
		return group;
	}

	public void setGroup(Long group) {
		this.group = group;
	}
	
	public Map<String, DataTypeAcctCacheInfo> getCachemap() {
		return cachemap;
	}

	public void setCachemap(Map<String, DataTypeAcctCacheInfo> cachemap) {
		this.cachemap = cachemap;
	}

	/**
	 * A template qualifies for the currency rewrite only when all three of these dimensions are
	 * keys of its map.
	 */
	private static final List<String> EFFECT_CURRENCY_DIM = Arrays.asList(DimTypesEnum.ENTITY.getNumber(),
			DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.PROCESS.getNumber());
	private static final List<String> TRANS_CURRENCY = Arrays.asList("DC", "PC");
}
