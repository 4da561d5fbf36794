/*
 * Conversion context for adjustments that sets the model, target currency and fixed scope directly
 * and skips every constructor-time initialization step.
 */
package kd.fi.bcm.business.convert.ctx;

/**
 * 调整折算上下文
 */
public class CvtContext4Adjust extends CvtContext{

    public CvtContext4Adjust(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        super();

        this.setModelVo(modelVo);
        this.setCvtCurrVo(cvtCurrVo);
        super.setFixScopeParameter(fixScopeParameter);
    }

}
