/*
 * Report postman of tab sort TEMPLATE, built from one template and the scenario, year, period,
 * currency and model ids.
 */
package kd.fi.bcm.formplugin.adjust.model;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * Carries what opens an adjustment report tab from one template: template, scenario, year,
 * period, currency and model, with the entity and report pairs to show.
 */
public class AdjustPostmanByTemplate extends AbstractReportPostman {

    public AdjustPostmanByTemplate(long templateId, Long scenarioId, Long yearId, Long periodId, long currencyId,
            Long modelId) {
        super(TabSort.TEMPLATE, templateId, scenarioId, yearId, periodId, currencyId, modelId);
    }

    public void addEntityAndRptPair(long entityId, long reportId) {
        // Each call adds one entity and report pair through the base class's addPair.
        addPair(entityId, reportId);
    }
}
