/*
 * Contract for a currency-conversion context that carries the model, scenario, organisation, year,
 * period and currency members of one conversion, together with its dimension scopes. It also
 * caches account exchange types and change-type change ways, supplies current-period and
 * prior-period rate models, collects value pairs for saving, and offers a generic key-value store.
 * Its two deprecated default flags return false, so only implementations that override them report
 * a special mode.
 */
package kd.fi.bcm.business.convert.ctx;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertFormulaEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;

/**
 * @desc 币种转换上下文接口
 */
public interface ICvtContext {
    String Balance = "balance";
    String ProfitLos = "profitloss";
    String Rights = "rights";//权益
    String Checking_CTX = "checking_ctx";
    String Checking_CTX_ACCT = "checking_ctx_acct";
    String Checking_CTX_HANDLE = "Checking_CTX_HANDLE";
    String Checking_CTX_CvtPathRate = "Checking_CTX_CvtPathRate";
    /**
     * Registers a pair of a string and a string array under a fixed-dimension type, and getScopes
     * returns the registered pairs.
     */
    public void addScope(String dimFixType, Pair<String ,String[]> scope);

    public Collection<Pair<String ,String[]>> getScopes();

    public SimpleVo getCvtCurrencyVo();

    /**
     * 切换 SimpleVo，包括 id，number
     * @param vo
     * @return 原先的 vo
     */
    public SimpleVo switchCvtCurrencyVo(SimpleVo vo);

    /**
     * 获取原币（源币）
     * @return
     */
    public SimpleVo getSrcCurrencyVo();

    public SimpleVo getCvtOrgVo();

    public SimpleVo getCvtYearVo();

    public SimpleVo getCvtPeriodVo();

    public SimpleVo getScenarioVo();

    public SimpleVo getModelVo();

    public String[] getSelectDimKes();

    public String[] getMeasures();

    public String[] getFixDims();

    public Map<String, String> getFixDim2MembNumber();

    /**
     * Exchange types are cached in bulk per account and read back one account at a time by
     * getCvtExchangeOfAccount.
     */
    public void add2cacheAccountCvtExchange(Map<String, ExchangeEnum> exchangeByAccount);

    public void removeHasQueryAccountCvtExchange(Set<String> accounts);

    public ExchangeEnum getCvtExchangeOfAccount(String account);

    /**
     * Change ways are cached per change type in the same way as account exchange types, with a
     * removal method taking a set of change types.
     */
    public void add2CacheChangeTypeChangeWay(Map<String, ChangewayEnum> changeWayByChangeType);

    public void removeHasQueryChangeTypeChangeWay(Set<String> changeTypes);

    public ChangewayEnum getChangeWayOfChangeType(String changeType);

    public void setRateModel(RateModel rateModel);

    /**
     * CvtDataProvider calls getRateModel for current-period rate keys and getPreRateModel for
     * prior-period keys, and it uses the result without a null check.
     */
    public RateModel getRateModel(String currencyType);

    public RateModel getPreRateModel(String currencyType);

    boolean isFirstPeriod();

    public boolean willBeConvert();

    public boolean isForceExec();

    /**
     * Each pair holds a string-array key and a value, and getSaveValPairs returns the collected
     * list.
     */
    public void addSaveValPair(Pair<String[], Object> pair);

    public List<Pair<String[], Object>> getSaveValPairs();

    public DChangeTypeEnum getScenarioInputChangType();

    public String getPrePeriod();

    public String getFyOfPrePeriod();

    public ConvertFormulaEnum getConvertFormulaEnumByType(String groupType);

    public String[] getExchangeTypeFilter();

    public String getRelaWithParentMemb();

    public boolean isNeedMonitorDataStatus();

    public void setNeedMonitorDataStatus(boolean needMonitorDataStatus);

    /**
     * CvtContext4InvElim overrides isConvert4InvElim to return true, while every other
     * implementation inherits false unless it overrides.
     */
    @Deprecated
    default boolean isConvert4Checking(){
        return false;
    }

    @Deprecated
    default boolean isConvert4InvElim(){
        return false;
    }

    /**
     * The store is generic and unchecked: get infers V from the call site, so reading a value as
     * the wrong type fails with a ClassCastException at the caller.
     */
    public <K,V> void put(K key,V val);

    public <K,V> V get(K key);

    public boolean filterRecord(Row row, String... propertyAliases);

    public Object getTemplateId();

    public List<String> getNoClearChangeType();
    
    public String getConvertAudittrial();
    public String getCvtDiffAudittrial();
    
    
    public IDNumberTreeNode getEntityInputTraDif();

    public boolean isConvertAll();
    public String getProcess();
    public boolean checkPcFlowStatusIsSubmit();
    public boolean checkPeriodStatusIsOpen();
}
