/*
 * Report-conversion context whose constructors pass straight to ReportCvtContext, giving the
 * template by id, by model, or not at all.
 */
package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * @desc 报表转换上下文
 */
public class GeneratorContext extends  ReportCvtContext{


    public GeneratorContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, Long templateId) {
        super(modelVo, cvtCurrVo, fixScopeParameter,templateId);
    }

    public GeneratorContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter, TemplateModel model) {
        super(modelVo, cvtCurrVo, fixScopeParameter,model);
    }

    public GeneratorContext(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
    }

    /**
     * Replaces the parent's condition setup entirely because super is not called, so only the
     * scenario-input change type gets initialised.
     */
    @Override
    protected void initCondition() {
        // 只初始化情景录入的变动类型
        initQueryScenarioInputChangeType();
    }
}
