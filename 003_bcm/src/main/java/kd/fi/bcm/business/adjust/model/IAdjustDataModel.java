/*
 * Gives read access to one adjustment data row backed by a DynamicObject: entity and merge ids,
 * string keys such as process and seq, and spread-dimension member ids by key. It also exposes
 * debit, credit, converted amounts, rate and row flags, plus updateDy to persist.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IAdjustDataModel {
    DynamicObject getAdjustDataDy();

    long getEntity();

    long getMerge();

    String getProcess();

    String getGroumnum();

    String getSeq();

    Map<String, Long> getSpreadMembEntry();

    BigDecimal getDebit();

    BigDecimal getCredit();

    BigDecimal getDiffer();

    BigDecimal getSummoney();

    BigDecimal getCvtbeforedebit();

    BigDecimal getCvtbeforecredit();

    BigDecimal getCvtbeforesummoney();

    BigDecimal getRate();

    String getEntryrowtype();

    String getEntrySource();

    boolean isdefaultcurrency();

    //持久化
    DynamicObject updateDy();
}
