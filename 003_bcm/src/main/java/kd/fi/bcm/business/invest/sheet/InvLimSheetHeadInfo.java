/*
 * Carries the head of one investment sheet section: a relation type and categorized value fixed at
 * construction, plus a shareholder and an invested company, each set later as an id, number and
 * name. getInvRelationTypeOrder turns the relation type and categorized pair into a position
 * within a list of relation type records supplied by the caller.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class InvLimSheetHeadInfo {

    /**
     * Display name of the relation type, kept apart from the relationType code given to the
     * constructor; null until setRelationTypeName is called.
     */
    private String relationTypeName;

    /**
     * 投关类型,直接或间接
     */
    private String relationType;
    /**
     * 投资类型,能合并或不能合并
     */
    private String categorized;

    /**
     * 股东,单个
     */
    private SimpleItem shareholder;
    /**
     * 被投公司，单个
     */
    private SimpleItem investedCompany;

    public InvLimSheetHeadInfo(String relationType, String categorized) {
        this.relationType = relationType;
        this.categorized = categorized;
    }

    public String getRelationType() {
        return relationType;
    }

    public String getCategorized() {
        return categorized;
    }

    /**
     * shareholder stays null until setShareholder is called, so the three shareholder getters
     * throw NullPointerException before that.
     */
    public long getShareholderId() {
        return shareholder.id;
    }

    public String getShareholderNumber() {
        return shareholder.number;
    }

    public String getShareholderName() {
        return shareholder.name;
    }

    public void setShareholder(long id, String number, String name) {
        this.shareholder = new SimpleItem(id, number, name);
    }

    public String getRelationTypeName() {
        return relationTypeName;
    }

    public void setRelationTypeName(String relationTypeName) {
        this.relationTypeName = relationTypeName;
    }

    /**
     * Same precondition as the shareholder getters: setInvestedCompany must run first.
     */
    public long getInvestedCompanyId() {
        return investedCompany.id;
    }

    public String getInvestedCompanyNumber() {
        return investedCompany.number;
    }

    public String getInvestedCompanyName() {
        return investedCompany.name;
    }

    public void setInvestedCompany(long id, String number, String name) {
        this.investedCompany = new SimpleItem(id, number, name);
    }

    /**
     * Counts from the end of the list: for records [A, B, C] with this head matching A, the
     * reversed copy is [C, B, A] and the result is 2. When nothing matches the result is also 0,
     * the same value a match on C gives.
     */
    public int getInvRelationTypeOrder(List<DynamicObject> relationTypes) {
        int index = 0;
        // Walks a reversed copy, so the caller's list keeps its order.
        List<DynamicObject> reversed = new ArrayList<>(relationTypes);
        Collections.reverse(reversed);
        for (DynamicObject type : reversed) {
            String number = type.getString("invrelationtype.fbasedataid.number");
            String categorized = type.getString("invrelationtype.fbasedataid.categorized");
            // relationType and categorized from the constructor must be non-null here or equals
            // throws; null fields on a record just fail to match.
            if (this.relationType.equals(number) && this.categorized.equals(categorized)) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Holds an id, number and name that are never changed after construction; the outer class
     * reads the fields directly.
     */
    private static class SimpleItem {
        private long id;
        private String number;

        private String name;

        public SimpleItem(long id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;

        }
    }
}
