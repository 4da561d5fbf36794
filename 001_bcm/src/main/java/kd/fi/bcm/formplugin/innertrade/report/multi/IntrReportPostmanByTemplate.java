/*
 * A report postman whose tab sort is always TEMPLATE. The template, scenario, year, period,
 * currency and model keys go to the base class in that order. The read-only and consolidation
 * flags are fixed at construction and only read back through their getters.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * Inner trade report tabs of one template, one per entity, opened read-only or not, as a
 * consolidation report or not.
 */
public class IntrReportPostmanByTemplate extends AbstractReportPostman {
    private static final long serialVersionUID = 1L;
    private final boolean readonly;
    private final boolean cslReport;

    public IntrReportPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK,
            Object modelPK, boolean readonly, boolean cslReport) {
        super(TabSort.TEMPLATE, templatePK, scenarioPK, yearPK, periodPK, currencyPK, modelPK);
        this.readonly = readonly;
        this.cslReport = cslReport;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public boolean isCslReport() {
        return cslReport;
    }
}
