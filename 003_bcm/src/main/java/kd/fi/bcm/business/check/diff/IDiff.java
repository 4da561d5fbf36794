/*
 * Contract for a difference dataset used by DiffHandler.balance: it exposes the entries and
 * template, takes the per-group sums through diffProcess, stores the totals, modes and formula
 * parameters, and assigns record types at the end.
 */
package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.model.key.CheckTmpl;

/**
 * @apiNote 所有参与差异数据合集计算的集合都需要实现此接口
 * 【核对、抵消】
 */
public interface IDiff  {

    List<? extends IDiffEntry> getEntries();

    void diffProcess(String group,BigDecimal sumAmtA,BigDecimal sumAmtB,int diffMode);

    void setDifference(BigDecimal difference);
    BigDecimal getDifference();

    void setDifference2(BigDecimal difference2);

    BigDecimal getDifference2();

    boolean isSingleDC();

    void setSingleDC(boolean singleDc);

    Long getModelid();

    void dealRecordTypeEnum();

    CheckTmpl getTmpl();


    void setGroupDiffMap(Map<String, Integer> map);

    void setDiffMode(int diffMode);

    void setParamMap(Map<String, Map<String, String>> paramMap);
}
