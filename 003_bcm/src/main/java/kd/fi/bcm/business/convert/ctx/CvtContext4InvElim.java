/*
 * Conversion context that behaves exactly like CvtContext, except that it reports itself as an
 * investment-elimination conversion by returning true from isConvert4InvElim.
 */
package kd.fi.bcm.business.convert.ctx;

/**
 * @desc 投资抵消分录生成使用的转换上下文
 */
@Deprecated
public class CvtContext4InvElim extends CvtContext {
    public CvtContext4InvElim(SimpleVo modelVo, SimpleVo cvtCurrVo, FixScopeParameter fixScopeParameter) {
        super(modelVo, cvtCurrVo, fixScopeParameter);
    }

    @Override
    protected void initCondition() {
        super.initCondition();
    }

    @Override
    public boolean isConvert4InvElim() {
        return true;
    }
}
