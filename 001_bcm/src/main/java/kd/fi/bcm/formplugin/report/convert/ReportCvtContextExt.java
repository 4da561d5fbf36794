/*
 * Conversion context that extends ReportCvtContext. It passes the model, currency, scope and
 * template to the parent and keeps the SpreadManager of the open report alongside them.
 */
package kd.fi.bcm.formplugin.report.convert;

import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.ReportCvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Conversion context of a report open on a page: the scope comes from its template, and the
 * report's spread is kept with it.
 */
public class ReportCvtContextExt extends ReportCvtContext {
    /**
     * Marked transient, so if the context goes through Java serialization this field is skipped
     * and comes back null.
     */
    private final transient SpreadManager report;

    public ReportCvtContextExt(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, SpreadManager report, TemplateModel template) {
        super(modelVo, cvtCurrVo, fixScopeParameter, template);
        this.report = report;
    }

    public SpreadManager getReport() {
        return report;
    }
}
