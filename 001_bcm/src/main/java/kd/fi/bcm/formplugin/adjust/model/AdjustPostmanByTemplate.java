package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * Carries what opens an adjustment report tab from one template: template, scenario, year,
 * period, currency and model, with the entity and report pairs to show.
 */
public class AdjustPostmanByTemplate extends AbstractReportPostman {

    private final long templateId;
    private final Long scenarioId;
    private final Long yearId;
    private final Long periodId;
    private final long currencyId;
    private final Long modelId;
    private final List<long[]> entityAndRptPairs = new ArrayList<>(1);

    public AdjustPostmanByTemplate(long templateId, Long scenarioId, Long yearId, Long periodId, long currencyId,
            Long modelId) {
        this.templateId = templateId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.modelId = modelId;
    }

    public void addEntityAndRptPair(long entityId, long reportId) {
        entityAndRptPairs.add(new long[]{entityId, reportId});
    }
}
