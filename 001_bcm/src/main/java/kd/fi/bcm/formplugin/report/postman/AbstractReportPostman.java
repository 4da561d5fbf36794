/*
 * Serializable carrier of the keys needed to open report tabs: the sort member, scenario, year,
 * period, currency and model, plus one pair per tab. The tab sort decides how each pair is read.
 * The sort member fills one role (entity or template), and the pair's first element fills the
 * other. getTabKey joins the two into a per-tab key.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * Carries what opens report tabs: model, scenario, year, period and currency, and the member the
 * tabs are sorted by (an entity or a template). Each pair holds the other member of a tab and its
 * report id.
 */
public abstract class AbstractReportPostman implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What the tabs are sorted by, with the entity that holds that member. */
    public enum TabSort {
        /**
         * Each constant carries the entity number of the data that holds its sort member.
         */
        ENTITY("bcm_entitymembertree"), TEMPLATE("bcm_templateentity");

        private final String entityNumber;

        TabSort(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public String getEntityNumber() {
            return entityNumber;
        }
    }

    private final TabSort tabSort;
    private Object sortViewPK;
    private Object scenarioPK;
    private Object yearPK;
    private Object periodPK;
    private Object currencyPK;
    private Object modelPK;
    private final List<Pair<Object, Object>> pairs = new ArrayList<>(4);
    private final List<Long> reportListId = new ArrayList<>(4);

    protected AbstractReportPostman() {
        // The no-argument form defaults to template sorting and leaves every member key null.
        this.tabSort = TabSort.TEMPLATE;
    }

    protected AbstractReportPostman(TabSort tabSort, Object sortViewPK, Object scenarioPK, Object yearPK, Object periodPK,
            Object currencyPK, Object modelPK) {
        this.tabSort = tabSort;
        this.sortViewPK = sortViewPK;
        this.scenarioPK = scenarioPK;
        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.currencyPK = currencyPK;
        this.modelPK = modelPK;
    }

    public TabSort getTabSort() {
        return tabSort;
    }

    public boolean isSortByEntity() {
        return tabSort == TabSort.ENTITY;
    }

    public Object getSortViewPK() {
        return sortViewPK;
    }

    public Object getScenarioPK() {
        return scenarioPK;
    }

    public Object getYearPK() {
        return yearPK;
    }

    public Object getPeriodPK() {
        return periodPK;
    }

    public Object getCurrencyPK() {
        return currencyPK;
    }

    public Object getModelPK() {
        return modelPK;
    }

    /** The entity of the tab of the pair; with entity sorting it is the sort member. */
    public Object getEntityPK(Pair<Object, Object> pair) {
        // With sort member 9 and pair (5, 0), entity sorting gives entity 9 while template sorting
        // gives 5. A null pair gives null under template sorting.
        return isSortByEntity() ? sortViewPK : pair == null ? null : pair.p1;
    }

    /** The template of the tab of the pair; with template sorting it is the sort member. */
    public Object getTemplatePK(Pair<Object, Object> pair) {
        return isSortByEntity() ? (pair == null ? null : pair.p1) : sortViewPK;
    }

    /** Key of the tab of the pair: "template|entity". */
    public String getTabKey(Pair<Object, Object> pair) {
        // For template sort member 7 and pair (3, 0), the key is "7|3". A missing member appears
        // as "null" through string concatenation.
        return getTemplatePK(pair) + "|" + getEntityPK(pair);
    }

    public void addPair(Object member, Object reportId) {
        // Pairs are appended in call order with no check for repeats.
        pairs.add(new Pair<>(member, reportId));
    }

    public List<Pair<Object, Object>> getPairs() {
        return pairs;
    }

    public void addReportListId(long id) {
        reportListId.add(id);
    }

    public List<Long> getReportListId() {
        return reportListId;
    }
}
