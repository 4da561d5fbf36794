/*
 * Concrete calculation context that keeps every value (codes, ids, process data and flags) in the
 * inherited property map under the ICalContext key names. Each getter reads one key and each
 * setter writes one. The constructors fill different subsets, and getters for keys a constructor
 * did not set return null until setProperty supplies them. getRateModel caches exchange-rate
 * models by currency pair in the map shared through ICalContext.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.ctx.CvtContext;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.common.Pair;

/**
 * 计算上下文定义<br>
 *
 */
public class CalContext extends AbstractCalContext {
	
	/**
	 * 按编码设置参数
	 * @param org 组织
	 */
	public CalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
		super(cubeNumber);
		this.setProperty(PREX_ORG, org);
		this.setProperty(PREX_YEAR, year);
		this.setProperty(PREX_PERIOD, period);
		this.setProperty(PREX_SCENARIO, scenario);
		this.setProperty(PREX_CURRENCY, currency);
		
	}

	/**
	 * 按ID设置参数
	 * 
	 * @param modelId 模型ID
	 * @param yearId 年份ID
	 * @param periodId 期间ID
	 * @param scenarioId 场景ID
	 */
	public CalContext(String cubeNumber,Long modelId, Long yearId, Long periodId,  Long scenarioId) {
		// This constructor sets no org or currency id, so getOrgId and getCurrencyId return null
		// for it.
		super(cubeNumber);
		this.setProperty(MODEL_ID, modelId);
		this.setProperty(YEAR_ID, yearId);
		this.setProperty(PERIOD_ID, periodId);
		this.setProperty(SCENARIO_ID, scenarioId);
	}

	/**
	 * Stores a process list and a list of org pairs under "chk_org_list"; no org or currency code
	 * is set.
	 */
	public CalContext(String cubeNumber,List<String> process,List<Pair<String,Long>> orgs, String year, String period, String scenario) {
		super(cubeNumber);
		this.setProcessList(process);
		this.setProperty("chk_org_list", orgs);
		this.setProperty(PREX_YEAR, year);
		this.setProperty(PREX_PERIOD, period);
		this.setProperty(PREX_SCENARIO, scenario);
	}
	
	
	/**
	 * The cube number is null, and every property must be set afterwards.
	 */
	public CalContext() {
		super(null);
	}

	@Override
	public String getYear() {
		return getProperty(PREX_YEAR);
	}
	
	@Override
	public String getPeriod() {
		return getProperty(PREX_PERIOD);
	}

	@Override
	public String getOrg() {
		return getProperty(PREX_ORG);
	}
	
	@Override
	public String getScenario() {
		return getProperty(PREX_SCENARIO);
	}

	@Override
	public String getCurrency() {
		return getProperty(PREX_CURRENCY);
	}
	
	@Override
    public String getCommonDimension() {
        return getProperty(COMMON_DIMENSION);
    }
    
    @Override
    public void setCommonDimension(String commonDimension) {
        setProperty(COMMON_DIMENSION, commonDimension);
    }
	
	@Override
	public Long getYearId() {
		return getProperty(YEAR_ID);
	}
	@Override
	public Long getPeriodId() {
		return getProperty(PERIOD_ID);
	}
	@Override
	public Long getOrgId() {
		return getProperty(ORG_ID);
	}
	
	@Override
	public Long getScenarioId() {
		return getProperty(SCENARIO_ID);
	}
	
	@Override
	public Long getCurrencyId() {
		return getProperty(CURRENCY_ID);
	}
	@Override
	public Long getModelId() {
		return getProperty(MODEL_ID);
	}

	@SuppressWarnings("unchecked")
	public List<String> getProcessList(){
		return (List<String>) this.getProperty(PROCESS_LIST);
	}
	
	public final void setProcessList(List<String> processList) {
		 this.setProperty(PROCESS_LIST, processList);
	}
	
	@Override
	public String getProcess() {
		return this.getProperty(PROCESS);
	}
	
	@Override
	public void setProcess(String process) {
		 this.setProperty(PROCESS,process);
	}
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Long> getBpNumber2Id() {
		return getProperty(BP_NUMBER_2_ID);
	}
	
	@Override
	public void setBpNumber2Id(Map<String,Long> bpNumber2Id) {
		setProperty(BP_NUMBER_2_ID, bpNumber2Id);
	}

	
	@Override
	public boolean isFilled() {
		// The "hasfill" flag counts as false when it was never stored.
		return getProperty("hasfill") == null ? false : (boolean) getProperty("hasfill");
	}
	@Override
	public RateModel getRateModel(String srcCurrencyNum, String tgtCurrencyNum,Boolean isCur) {
		// The cache key is src-tgt, plus "1" when isCur is false: CNY to USD gives "CNY-USD" for
		// true and "CNY-USD1" for false.
		String flag = isCur?"":"1";
		String key = srcCurrencyNum + "-" + tgtCurrencyNum+flag;
		RateModel obj = CalContext.rateModel.get(key);
		if (obj != null)
			return obj;
		// On a cache miss, the source currency is written into the process property before the
		// CvtContext is built from this context. It stays there after the call, replacing any
		// previous process.
		this.setProcess(srcCurrencyNum);
		ICvtContext cvtContext = new CvtContext(this);
		obj =ExchangeQueryService.queryExchange(cvtContext,isCur, tgtCurrencyNum);
		// Stores the queried model, so later calls with the same key from any context skip the
		// query.
		this.addRateModel(srcCurrencyNum,  tgtCurrencyNum, isCur, obj);
		return obj;
	}

	@Override
	public void addRateModel(String srcCurrencyNum, String tgtCurrencyNum,Boolean isCur,RateModel newrateModel){
		// Must build the key exactly as getRateModel does, or cached models would not be found.
		String flag = isCur?"":"1";
		String key = srcCurrencyNum + "-" + tgtCurrencyNum+flag;
		CalContext.rateModel.put(key, newrateModel);
	}
}
