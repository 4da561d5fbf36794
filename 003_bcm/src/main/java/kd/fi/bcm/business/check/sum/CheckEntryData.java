/*
 * Flattens a check header and one of its entries into a string-keyed map that also serves as the
 * typed record. The constructor stores the ids, status flags and the "my"/"op" organization
 * fields, oriented by which header side the entry's company matches. It also stores two net
 * amounts that treat missing values as zero. The direct my/op organization tuples are stored only
 * through their setters. They must be set before genDirectEntityKey or isAbByDirectEntity is
 * called, because both read p2 from them.
 */
package kd.fi.bcm.business.check.sum;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Tuple;

/**
 * Values of mixed types live under fixed string keys, and each getter relies on the generic get to
 * cast to its declared return type.
 */
public class CheckEntryData extends HashMap<String, Object> {

    /**
     * 将表头和分录的dynamicObject转换为键值数据
     *
     * @param header 表头数据
     * @param entry 分录数据
     */
    public CheckEntryData(DynamicObject header, DynamicObject entry) {
        transferDynaObj2Data(header, entry);
    }

    private void transferDynaObj2Data(DynamicObject header, DynamicObject entry) {

        // This is read first because it decides how the organization fields below are oriented.
        String headerOpNumber = header.getString("oppositeentity.number");
        put("headerId", header.get("id"));
        put("mergeLongNumber", header.getString("entity.longnumber"));
        put("status", header.getString("status"));
        put("isautoelim", header.getString("isautoelim"));
        put("checkTmplId", header.getLong("checktmpl.id"));

        put("entryId", entry.getLong("entryid"));
        put("isdiffitem", entry.getBoolean("isdiffitem"));
        put("checkTmplEntryId", entry.getLong("checktmplentry"));

        // Example: the header has my=A and opposite=B. If the entry company is B, then myOrg=A and
        // opOrg=B. If the entry company is A or anything else, the roles swap, giving myOrg=B and
        // opOrg=A. Objects.equals also treats two null numbers as a match.
        if (Objects.equals(headerOpNumber, entry.get("entrycompany.number"))) {
            put("myOrgId", header.getLong("myentity.id"));
            put("myOrgNumber", header.getString("myentity.number"));
            put("myOrgLongNumber", header.getString("myentity.longnumber"));
            put("opOrgId", header.getLong("oppositeentity.id"));
            put("opOrgNumber", header.getString("oppositeentity.number"));
            put("opOrgLongNumber", header.getString("oppositeentity.longnumber"));
        } else {
            put("opOrgId", header.getLong("myentity.id"));
            put("opOrgNumber", header.getString("myentity.number"));
            put("opOrgLongNumber", header.getString("myentity.longnumber"));
            put("myOrgId", header.getLong("oppositeentity.id"));
            put("myOrgNumber", header.getString("oppositeentity.number"));
            put("myOrgLongNumber", header.getString("oppositeentity.longnumber"));
        }

        // Null amounts become zero so the subtractions below always have two operands.
        BigDecimal entrydebit = (entry.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO
                : entry.getBigDecimal("entrydebit"));
        BigDecimal entrycredit = (entry.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO
                : entry.getBigDecimal("entrycredit"));
        BigDecimal entrydebelimval = (entry.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO
                : entry.getBigDecimal("entrydebelimval"));
        BigDecimal entrycreelimval = (entry.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO
                : entry.getBigDecimal("entrycreelimval"));

        // 折算金额 = 贷方 - 借方；抵消金额 = 借方抵消 - 贷方抵消
        put("entryCvtMoney", entrycredit.subtract(entrydebit));
        // Example: credit 100 and debit 30 give a converted amount of 70; debit elimination 50 and
        // credit elimination 20 give an elimination amount of 30.
        put("entryElimMoney", entrydebelimval.subtract(entrycreelimval));
    }

    /**
     * 获取分录对应的核对模板ID
     */
    public Long getCheckTmplId() {
        return get("checkTmplId");
    }

    public String getMergeLongNumber() {
        return get("mergeLongNumber");
    }

    /**
     * 获取当前数据的数据ID
     */
    public Long getHeaderId() {
        return get("headerId");
    }

    /**
     * 获取当前数据的分录ID
     */
    public Long getEntryId() {
        return get("entryId");
    }

    /**
     * 获取当前数据的是否抵消标识
     */
    public String isautoelim() {
        return get("isautoelim");
    }

    /**
     * 获取当前数据的状态
     */
    public String getStatus() {
        return get("status");
    }

    /**
     * 获取核对模板条目ID
     */
    public Long getCheckTmplEntryId() {
        return get("checkTmplEntryId");
    }

    public Boolean isdiffitem() {
        return get("isdiffitem");
    }

    /**
     * 生成直接主体的组织键
     */
    public EntityKey genDirectEntityKey() {
        // Uses p2, the organization number, from each direct tuple. Because EntityKey is
        // unordered, swapping the direct my and op organizations yields an equal key.
        return EntityKey.genKey(getDirectMyOrg().p2, getDirectOpOrg().p2);
    }

    /**
     * 直接主体my组织编码小于op组织编码时返回true
     */
    public Boolean isAbByDirectEntity() {
        // This one depends on direction, unlike the key. Example: my "100" and op "200" give true;
        // reversed or equal numbers give false.
        return getDirectMyOrg().p2.compareTo(getDirectOpOrg().p2) < 0;
    }

    public BigDecimal getEntryCvtMoney() {
        // The constructor always stores a computed value, so the zero default applies only after
        // the entry has been removed.
        return get("entryCvtMoney", BigDecimal.ZERO);
    }

    public BigDecimal getEntryElimMoney() {
        return get("entryElimMoney", BigDecimal.ZERO);
    }

    /**
     * 获取my组织Tuple
     */
    public Tuple<Long, String, String> getMyOrg() {
        // Built from the constructor's orientation, not from the direct tuples set later.
        return Tuple.create(get("myOrgId"), get("myOrgNumber"), get("myOrgLongNumber"));
    }

    /**
     * 获取op组织Tuple
     */
    public Tuple<Long, String, String> getOpOrg() {
        return Tuple.create(get("opOrgId"), get("opOrgNumber"), get("opOrgLongNumber"));
    }

    /**
     * 获取直接主体my组织Tuple
     */
    public Tuple<Long, String, String> getDirectMyOrg() {
        return get("directMyOrgTuple");
    }

    /**
     * 设置直接主体my组织Tuple
     */
    public void setDirectMyOrg(Tuple<Long, String, String> directMyOrg) {
        put("directMyOrgTuple", directMyOrg);
    }

    /**
     * 获取直接主体op组织Tuple
     */
    public Tuple<Long, String, String> getDirectOpOrg() {
        return get("directOpOrgTuple");
    }

    /**
     * 设置直接主体op组织Tuple
     */
    public void setDirectOpOrg(Tuple<Long, String, String> directOpOrg) {
        put("directOpOrgTuple", directOpOrg);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) super.get(key);
    }

    public <T> T get(String key, T defaultVal) {
        // A stored null and a missing key both yield defaultVal.
        return get(key) == null ? defaultVal : get(key);
    }

    public boolean containsKey(String key) {
        // The key is looked up as given, matching the mixed-case keys the values are stored under.
        return super.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(String key) {
        // Returns the removed value cast to the caller's type, or null when the key was absent.
        return (T) super.remove(key);
    }

}
