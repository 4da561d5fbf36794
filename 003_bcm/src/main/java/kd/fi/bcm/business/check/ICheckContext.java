/*
 * Declares the state a check run works against. This covers the model and entity being checked,
 * the CheckParam it came from, dimension scopes and field mappings, entity sets split into leaf
 * and non-leaf, check templates grouped by key, and a result slot. Several values come in
 * getter/setter pairs: the parent map, entity currency mapping, org status, monitoring flag, check
 * result and execute type. An implementation therefore holds them as mutable state that is filled
 * during the run, alongside a generic property bag.
 */
package kd.fi.bcm.business.check;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

public interface ICheckContext  {

    boolean isSpptMultRule();

    boolean isSpptDataSort();

    boolean isSpptMyCompany();

    boolean isBatchDiff();

    Set<Long> getCheckRecordIds();

    Pair<Long, String> getModel();

    String[] getSelectField();

    String[] getMeasures();

    void addScope(String scopeName, Pair<String, String[]> scope);

    Collection<Pair<String, String[]>> getScopes();

    List<String> getAllDims();

    List<String> getUserDefineDims();

    CheckParam getCheckParam();

    Map<String, String> getUserDefineNumberMap();

    Map<String, String> getFieldMapped();

    Tuple<Long, String, String> getEntity();

    String getCurrencyNumber();

    boolean isCompany();

    Map<EntityKey, Pair<Long, String>> getParentMap();

    void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap);

    Map<String, List<CheckTmpl>> getCheckTmplMap();

    Map<String, Long>getAllDimNumberIdMapped();

    Map<Long, String>getAllDimIdNumberMapped();

    Map<String, String>getEntCurrencyMapped();

    void setEntCurrencyMapped(Map<String, String> entCurrencyMapped);

    boolean isNeedMonitorDataStatus();

    void setNeedMonitorDataStatus(boolean needMonitorDataStatus);

    Set<String> getLeafEntitySet();

    Set<String> getUnLeafEntitySet();

    boolean isAvailable();

    Map<String, Boolean> getOrgStatus();

    void setOrgStatus(Map<String, Boolean> orgStatus);

    /**
     * getCheckResult together with setCheckResult lets the run record its outcome on the context
     * instead of returning it.
     */
    CheckResult getCheckResult();

    <T> void putProperty(String key, T value);

    <T> T getProperty(String key);

    boolean isIncludeADJ();
    Set<String>getAdjEntitySet();

    Set<String> getNoMerge();

    void setCheckResult(CheckResult checkResult);

    Set<String> getSrptUnLeafEntitySet();

    Set<String> getCsteUnLeafEntitySet();

    Set<Long> getUnLeafEntityIds();

    String getCheckExecuteType();

    void setCheckExecuteType(String checkExecuteType);
    int getBatchSize();

    Map<String,Pair<Long, String>> getSortedOrgByChangeType();

}
