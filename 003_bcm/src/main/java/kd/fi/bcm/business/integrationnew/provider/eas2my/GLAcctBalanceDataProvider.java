/*
 * Loads general-ledger balances for integration as two data sets, one from an assistant-balance
 * entity and one from an account-balance entity; the SYSTEM_VERSION custom parameter selects each
 * entity name. queryDataSet builds one QFBuilder from the context (ssid, balance type, and the
 * org, period, currency and account scopes) and reuses it for both queries. Each raw result is
 * joined to currency and org-unit lookups so that ids become numbers, and its columns are renamed
 * to the dimension scope fields. When more than two source dimensions are mapped, accounts already
 * present in assistant balances are left out of the account query.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class GLAcctBalanceDataProvider extends AbstractGLBalanceDataProvider {

	private static final String ASST_TYPE = "asst";
	private static final String ACCT_TYPE = "acct";
	
	public GLAcctBalanceDataProvider(IIntegrateContext ctx) {
		super(ctx);
		
	}

	private String getAccountBalance() {
		// Only the exact string "800" selects the first entity; a null, missing or non-string
		// parameter falls through to the other name.
		if ( "800".equals(_ctx.getCustomParam("SYSTEM_VERSION"))) {
			return "ds_accountbalance";
		}
		return "ds_accountbalance_5l";
	}
	
	private String getAsstBalance() {
		if ("800".equals(_ctx.getCustomParam("SYSTEM_VERSION"))) {
			return "ds_assistbalance";
		}
		return "ds_assistbalance_5f";
	}
	
	@Override
	protected List<DataSet> queryDataSet() {
		// 有辅助维度的,也需要查询ds_accountbalance(未与辅助维度关联的数据),将数据进行合并再处理
		// 查询ds_assistbalance
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("ssid", "=", _ctx.getCustomParam("SYSTEM_SSID")));
		// BalType must be set, because toString is called on it directly.
		builder.add(new QFilter("baltype", "=", _ctx.getCustomParam("BalType").toString()));
		// 添加组织过滤
		DimensionScope dimOrgScope = addFilterByCode(builder, "ds_orgunit", "1");
		// 添加期间过滤
		DimensionScope dimPeriodScope = addFilterByCode(builder, "ds_period", "2");
		// 添加币别过滤
		DimensionScope dimCurrencyScope = addFilterByCode(builder, "ds_currency", "1");
		//添加科目过滤
		DimensionScope dimAccountScope = addFilterByCode(builder, "ds_account", "2");
		// 余额查询字段
		List<String> selectors = getBalanceSelect(ASST_TYPE);
		// 添加所选发生额字段
		Set<String> srcchangettypes = getSrcChangeTypes();
		// The change-type names are used directly as extra column names in the query.
		selectors.addAll(srcchangettypes);
		// 执行查询
		IntegrationUtil.debugSql(log,getAsstBalance(), builder, selectors);
		DataSet ds = QueryServiceHelper.queryDataSet(
				getAlgoKey(), 
				getAsstBalance(), 
				String.join(",", selectors), 
				builder.toArray(), 
				null);
		
		// A failure while logging the filters is swallowed so that it cannot stop the load.
		try {
			log.info("GLAcctBalanceDataProvider--1--" +JSON.toJSONString(builder.toArray()));
		} catch (Exception e) {
		}
		DataSet currencyDs = getCurrencyDs(dimCurrencyScope);
		DataSet orgunitDs = getOrgunitDs(dimOrgScope);
		List<String> actCnySelectors	= getActCnySelectors(ASST_TYPE, srcchangettypes);
		// 设置dimensionScope的field与前面join的名字相同
		List<String> allSelectors		= getAllSelectors(ASST_TYPE, srcchangettypes, dimCurrencyScope, dimOrgScope, dimAccountScope, dimPeriodScope);
		// The first join swaps the currency id for currencyNum; orgunitid stays in that projection
		// so the second join can match on it.
		DataSet resultDs = ds.join(currencyDs)
			.on("currencyid", "currencySoid")
			.select(actCnySelectors.toArray(new String[0]))
		.finish()
		.join(orgunitDs)
		.on("orgunitid", "orgunitSoid")
		.select(allSelectors.toArray(new String[0]))
		.finish();
		
		// 查询ds_accountbalance
		selectors = getBalanceSelect(ACCT_TYPE);
		// 添加所选发生额字段
		Set<String> newSrcchangettypes = turnFsrcchangettypes(srcchangettypes);
		selectors.addAll(newSrcchangettypes);
		// 若有辅助余额,添加科目过滤
		boolean haveThirdDim = isHaveThirdDim();
		// This runs before the account query, so the builder already holds every scope filter; the
		// added "not in" filter then applies only to the account query.
		if(haveThirdDim) {
			addAccountFilter(builder);
		}
		// 执行查询
		IntegrationUtil.debugSql(log, getAccountBalance(), builder, selectors);
		DataSet dsAcct = QueryServiceHelper.queryDataSet(
				getAlgoKey(), 
				getAccountBalance(), 
				String.join(",", selectors), 
				builder.toArray(), 
				null);
		try {
			log.info("GLAcctBalanceDataProvider--2--" +JSON.toJSONString(builder.toArray()));
		} catch (Exception e) {
		}
		actCnySelectors	= getActCnySelectors(ACCT_TYPE, srcchangettypes);
		// 设置dimensionScope的field与前面join的名字相同
		allSelectors		= getAllSelectors(ACCT_TYPE, srcchangettypes, dimCurrencyScope, dimOrgScope, dimAccountScope, dimPeriodScope);
		// The lookup data sets are queried again here instead of reusing the ones from the first
		// join.
		DataSet resultDsAcct = dsAcct.join(getCurrencyDs(dimCurrencyScope))
			.on("currencyid", "currencySoid")
			.select(actCnySelectors.toArray(new String[0]))
		.finish()
		.join(getOrgunitDs(dimOrgScope))
		.on("orgunitid", "orgunitSoid")
		.select(allSelectors.toArray(new String[0]))
		.finish();
		// 两个资源合并
		List<DataSet> results = new ArrayList<>();
		// Assistant results come first and account results second.
		results.add(resultDs);
		results.add(resultDsAcct);
		return results;
	}

	
	/**
	 * 获取所有selectors
	 */
	private List<String> getAllSelectors(
			String type,
			Set<String> srcchangettypes,
			DimensionScope dimCurrencyScope,
			DimensionScope dimOrgScope,
			DimensionScope dimAccountScope,
			DimensionScope dimPeriodScope
		) {
		List<String> allSelectors		= new ArrayList<>();
		// Each number column is renamed to its scope's field. For example, if the currency scope
		// field is "f1", the entry becomes "currencyNum as f1".
		allSelectors.add("currencyNum as " + dimCurrencyScope.field);
		allSelectors.add("orgunitNum as " + dimOrgScope.field);
		allSelectors.add("account as " + dimAccountScope.field);
		allSelectors.add("period as " + dimPeriodScope.field);
		if (ASST_TYPE.equals(type)) {
			allSelectors.add("assistgrpid");
		}
		allSelectors.addAll(srcchangettypes);
		return allSelectors;
	}

	/**
	 * 获取selectors
	 */
	private List<String> getActCnySelectors(String type, Set<String> srcchangettypes) {
		List<String> actCnySelectors = new ArrayList<>();
		actCnySelectors.add("account");
		actCnySelectors.add("currencyid");
		actCnySelectors.add("orgunitid");
		actCnySelectors.add("period");
		if (ASST_TYPE.equals(type)) {
			actCnySelectors.add("assistgrpid");
		}
		actCnySelectors.add("currencySoid");
		actCnySelectors.add("currencyNum");
		actCnySelectors.addAll(srcchangettypes);
		return actCnySelectors;
	}
	
	/**
	 * Lookup of org units in scope, mapping soid to number. The aliases keep the join key from
	 * clashing with the balance's orgunitid column.
	 */
	private DataSet getOrgunitDs(DimensionScope dimOrgScope) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("ssid", "=", _ctx.getCustomParam("SYSTEM_SSID")));
		builder.add("number", "in", dimOrgScope.result);
		List<String> orgunitSelectors = new ArrayList<>();
		orgunitSelectors.add("soid as orgunitSoid");
		orgunitSelectors.add("number as orgunitNum");
		DataSet orgunitDs = QueryServiceHelper.queryDataSet(
				getAlgoKey(), 
				"ds_orgunit", 
				String.join(",",  orgunitSelectors), 
				builder.toArray(), 
				null);
		return orgunitDs;
	}

	/**
	 * Same lookup for currencies, limited to the numbers in the currency scope and the current
	 * ssid.
	 */
	private DataSet getCurrencyDs(DimensionScope dimCurrencyScope) {
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("ssid", "=", _ctx.getCustomParam("SYSTEM_SSID")));
		builder.add("number", "in", dimCurrencyScope.result);
		List<String> currencySelectors = new ArrayList<>();
		currencySelectors.add("soid as currencySoid");
		currencySelectors.add("number as currencyNum");
		DataSet currencyDs = QueryServiceHelper.queryDataSet(
				getAlgoKey(), 
				"ds_currency",
				String.join(",", currencySelectors),
				builder.toArray(), 
				null
		);
		return currencyDs;
	}

	/**
	 * 获取 发生额的科目变动列表
	 */
	private Set<String> getSrcChangeTypes() {
		DimensionScope dimChangeTypeScope = dimensionScopeMap.get("ds_changetype");
		Set<String> srcchangettypes = null;
		// When no change-type scope exists, the set starts empty before getFinalChangeType
		// processes it.
		if(dimChangeTypeScope != null) {
			srcchangettypes = dimChangeTypeScope.result;
		}else {
			srcchangettypes = new HashSet<>();
		}
		// SYSTEM_SSID must hold a Long, or the cast throws ClassCastException.
		srcchangettypes = getFinalChangeType(srcchangettypes, (Long) _ctx.getCustomParam("SYSTEM_SSID"));
		return srcchangettypes;
	}

	/**
	 * 获取所有要从数据库查的字段
	 */
	private List<String> getBalanceSelect(String type) {
		List<String> selectors = new ArrayList<>();
		selectors.add("account");
		selectors.add("currency as currencyid");
		selectors.add("orgunit as orgunitid");
		selectors.add("period");
		// Only assistant balances carry assistgrpid, so the account query leaves it out.
		if (ASST_TYPE.equals(type)) {
			selectors.add("assistgrpid");
		}
		return selectors;
	}

	/**
	 * 增加参数名为account的过滤
	 */
	private void addAccountFilter(QFBuilder builder) {
		List<String> selectorsAsst = new ArrayList<>();
		selectorsAsst.add("account");
		// Queries the assistant balances with the current filters and collects their distinct
		// accounts.
		DataSet asstds = QueryServiceHelper.queryDataSet(getAlgoKey(), getAsstBalance(),
				String.join(",", selectorsAsst), builder.toArray(), null);
		// 获取账户编码列表
		Iterator<Row> iterator = asstds.iterator();
		Set<String> accountSet = new HashSet<>();
		while (iterator.hasNext()) {
			accountSet.add(iterator.next().getString("account"));
		}

		// With no assistant rows, no filter is added and every account stays in the account query.
		if (accountSet.size() > 0) {
			QFilter qf = new QFilter("account", "not in", accountSet);
			builder.add(qf);
		}
	}

	/**
	 * 是否存在第三维度(辅助维度)
	 */
	private boolean isHaveThirdDim() {
		// More than two mapped source dimensions means that at least one assistant dimension
		// exists beyond the first two.
		return _ctx.getMappedRelation().getMultiDimRelaionPair().getSourceDimMap().size() > 2;
	}
}
