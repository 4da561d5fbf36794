/*
 * Contract for calculation contexts: fixed key names for the property map, getters for codes and
 * ids, and access to process and currency rates. It also has optional hooks whose default methods
 * return null or ignore the value, so implementations that do not override them keep no provider
 * or handle.
 */
package kd.fi.bcm.business.formula.calculate.ctx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.business.formula.calculate.INestDataProvider;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;

public interface ICalContext {
	/**
	 * 组织预设参数名称
	 */
	String PREX_ORG = "org";
	/**
	 * 期间预设参数名称
	 */
	String PREX_PERIOD = "period";
	/**
	 * 年份预设参数名称
	 */
	String PREX_YEAR = "year";
	/**
	 * 币别参数预设
	 */
	String PREX_CURRENCY = "currency";
	/**
	 * 场景参数预设
	 */
	String PREX_SCENARIO = "scenario";
	
	/**
	 * 场景ID
	 */
	String SCENARIO_ID = "scenarioId";
	/**
	 * Property keys for member ids, read by CalContext's Long getters.
	 */
	String ORG_ID = "orgId";
	String MODEL_ID = "modelId";
	String YEAR_ID = "yearId";
	String PERIOD_ID = "periodId";
	String CURRENCY_ID = "currencyId";
	
	String PROCESS = "process";
	
	String COMMON_DIMENSION= "commondimension";
	
	String PROCESS_LIST = "processlist";
	

	/**
	 * Interface fields are static and final, so this one rate cache is shared by every context and
	 * is never replaced; entries stay until removed.
	 */
	HashMap<String, RateModel> rateModel = new HashMap<>(8);
	String BP_NUMBER_2_ID = "bp_Number2Id";
	
	/**
	 * Key names for other properties; no getter in this interface reads them.
	 */
	String EC_CURRENCY = "ecCurrency";
	String PC_CURRENCY = "pcCurrency";
	String IS_CALC_COLLECT = "is_calc_collect";
	String IS_CALC_COLLECT_SINGLE = "is_calc_collect_single";
	String IS_CALC_COLLECT_REF_PARAM = "is_calc_collect_ref_param";

	String getCubeNumber();

	String getYear();

	String getPeriod();

	String getOrg();
	
	String getScenario();

	String getCurrency();
	
    String getCommonDimension();
    
    void setCommonDimension(String commonDimension);

	Long getModelId();

	Long getYearId();

	Long getPeriodId();

	Long getOrgId();
	
	Long getScenarioId();

	Long getCurrencyId();

	<T> T getProperty(String key);

	<T> void setProperty(String key, T val);

	void removeProperty(String key);
	
	CalculateService getCalculateService();
	
	/**
	 * Each default setter stores nothing and its getter returns null, so an implementation that
	 * overrides only the setter loses the value.
	 */
	default INestDataProvider getNestDataProvider() {
		return null;
	}
	
	default void setNestDataProvider(INestDataProvider ndp) {
		
	}
	
	default IExternalDataProvider getExternalDataProvider() {
		return null;
	}
	
	default void setExternalDataProvider(IExternalDataProvider ndp) {
		
	}

	default void setFormulaHandle(IFormulaHandle handle) {
	}

	default IFormulaHandle getFormulaHandle() {
		return null;
	}

	/**
	 * In CalContext these are plain properties, so replacing them affects every later reader of
	 * the same context.
	 */
	List<String> getProcessList();

	/**
	 * 此方法用于更换processlist，请小心调用
	 */
	void setProcessList(List<String> processList);

	String getProcess();

	/**
	 * 此方法用于更换process，请小心调用
	 */
	void setProcess(String process);
	
	RateModel getRateModel(String srcCurrencyNum, String tgtCurrencyNum, Boolean isCur);
	
	void addRateModel(String srcCurrencyNum, String tgtCurrencyNum,Boolean isCur,RateModel newrateModel);
	
	Map<String,Long> getBpNumber2Id();
	
	void setBpNumber2Id(Map<String,Long> bpNumber2Id);
	
	boolean isFilled();
	
	/**
	 * 设置默认参数的公式handle
	 */
	default void setDefaultParamHandle(IFormulaHandle handle) {
	}

	default IFormulaHandle getDefaultParamHandle() {
		return null;
	}
    
    /**
     * Contexts report false unless an implementation overrides this.
     */
    default boolean isFromInvest() {
        return false;
    }
    

	default void setCollectResultHandle(ICollectResultHandle handle) {
	}

	default ICollectResultHandle getCollectResultHandle() {
		return null;
	}

}
