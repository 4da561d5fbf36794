/*
 * Postman sorted by entity: the entity is the sort member, and each pair names a template with its
 * report id.
 */
package kd.fi.bcm.formplugin.report.postman;

/**
 * Report tabs of one entity, one per template.
 */
public class ReportPostmanByEntity extends AbstractReportPostman {
    private static final long serialVersionUID = 1L;

    public ReportPostmanByEntity(Object entityPK, Object scenarioPK, Object yearPK, Object periodPK, long currencyPK, Object modelPK) {
        super(TabSort.ENTITY, entityPK, scenarioPK, yearPK, periodPK, currencyPK, modelPK);
    }
}
